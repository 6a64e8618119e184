/*
 * Wraps an XCCDF 1.1.4 Group so callers can walk, extend, copy and rename its subtree of values,
 * groups and rules. Child proxies are built on demand from the group's lists, with this proxy as
 * parent. cloneProxy and renameGroupChildren recurse through those child proxies, while
 * prependItemProxies and removeItem change the wrapped group's lists directly.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.scap.xccdf.resolver.XCCDFBenchmarkResolver;
import com.belbeno.model.scap.jaxb.xccdf114.Group;
import com.belbeno.model.scap.jaxb.xccdf114.Rule;
import com.belbeno.model.scap.jaxb.xccdf114.SelectableItemType;
import com.belbeno.model.scap.jaxb.xccdf114.URIidrefType;
import com.belbeno.model.scap.jaxb.xccdf114.Value;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * SCAP group item.
 */
public class XCCDFGroupItem114Proxy extends XCCDFSelectedItem114Proxy<Group> implements IXCCDFGroupItemProxy<Group> {

    public XCCDFGroupItem114Proxy(final Group item, final IXCCDFGroupItemProxy<Group> parent) {
        super(item, parent);
    }

    @Override
    public String getType() {
        return "Group";
    }

    @Override
    public List<IXCCDFItemProxy<?>> getItemProxies() throws XCCDFParsingException {
        // Only direct children are wrapped: values first, then groups and rules in document order,
        // with other selectable types skipped.
        final List<IXCCDFItemProxy<?>> items = new ArrayList<>();

        // Values come first, followed by groups and rules
        for (final Value value : m_item.getValues()) {
            items.add(new XCCDFValueItem114Proxy(value, this));
        }

        for (final SelectableItemType sit: m_item.getGroupsAndRules()) {
            if (sit instanceof Group) {
                items.add(new XCCDFGroupItem114Proxy((Group) sit, this));
            }
            else if (sit instanceof Rule) {
                items.add(new XCCDFRuleItem114Proxy((Rule) sit, this));
            }
        }

        return items;
    }

    @Override
    public void prependItemProxies(final List<IXCCDFItemProxy<?>> itemProxies) {
        final List<SelectableItemType> sits = new ArrayList<>();
        final List<Value> values = new ArrayList<>();

        for (final IXCCDFItemProxy<?> itemProxy : itemProxies) {
            // Types are compared ignoring case, and items of any other type are dropped without
            // error.
            if (itemProxy.getType().equalsIgnoreCase("Group") || itemProxy.getType().equalsIgnoreCase("Rule")) {
                SelectableItemType sit = (SelectableItemType) itemProxy.getProxiedItem();
                sits.add(sit);
            }
            else if (itemProxy.getType().equalsIgnoreCase("Value")) {
                Value value = (Value) itemProxy.getProxiedItem();
                values.add(value);
            }
        }

        // Inserting at index 0 keeps the given items in order ahead of the existing children:
        // existing [R1] with prepended [G2, R3] gives [G2, R3, R1]. Values are placed the same way
        // in their own list.
        m_item.getGroupsAndRules().addAll(0, sits);
        m_item.getValues().addAll(0, values);
    }

    @Override
    public Group cloneProxiedItem() {
        final Group clone = new Group();
        final Group orig = getProxiedItem();
        super.cloneItemHelper(clone, orig);
        // The child lists receive the same element objects as the original, so this copy on its
        // own is shallow; cloneProxy replaces them with deep copies.
        clone.getGroupsAndRules().addAll(orig.getGroupsAndRules());
        clone.getValues().addAll(orig.getValues());
        clone.setSignature(orig.getSignature());
        return clone;
    }

    @Override
    public IXCCDFGroupItemProxy<Group> cloneProxy() throws XCCDFParsingException {
        final Group clonedItem = cloneProxiedItem();
        final IXCCDFGroupItemProxy<Group> clone = new XCCDFGroupItem114Proxy(clonedItem, getParent());

        // The child proxies are read from the clone's copied lists, so they must be taken before
        // those lists are cleared below, or there would be no children to clone.
        final List<IXCCDFItemProxy<?>> childProxies = clone.getItemProxies();

        // After the clone we must clear the clone's items so that we can instead clone the children
        clonedItem.getGroupsAndRules().clear();
        clonedItem.getValues().clear();

        for (final IXCCDFItemProxy<?>  itemProxy : childProxies) {
            // Each child clones itself, recursing through nested groups, and the copy goes into
            // the matching list of the cloned group, keeping the original order.
            IXCCDFItemProxy<?> itemCloneProxy = itemProxy.cloneProxy();

            if (itemCloneProxy.getType().equalsIgnoreCase("Group") || itemCloneProxy.getType().equalsIgnoreCase("Rule")) {
                clonedItem.getGroupsAndRules().add((SelectableItemType) itemCloneProxy.getProxiedItem());
            }
            else if (itemCloneProxy.getType().equalsIgnoreCase("Value")) {
                clonedItem.getValues().add((Value) itemCloneProxy.getProxiedItem());
            }
        }

        return clone;
    }

    @Override
    public void renameGroupChildren(final XCCDFBenchmarkResolver resolver) throws XCCDFParsingException {
        // Breadth-first walk over every descendant: each item is renamed by the resolver before a
        // group's children are queued, so children are read after their parent has been renamed.
        final LinkedList<IXCCDFItemProxy<?>> childList = new LinkedList<>(getItemProxies());
        while(!childList.isEmpty()) {
            IXCCDFItemProxy<?> child = childList.remove();
            // Null entries are skipped rather than passed to the resolver.
            if(child == null) {
                continue;
            }
            resolver.renameItem(child);

            if(child.getType().equalsIgnoreCase("Group")) {
                IXCCDFGroupItemProxy<Group> groupChild = (IXCCDFGroupItemProxy<Group>) child;
                childList.addAll(groupChild.getItemProxies());
            }
        }
    }

    @Override
    public boolean removeItem(final IXCCDFItemProxy<?> itemProxy) {
        // Only direct groups and rules are searched; values and nested items are not removed here.
        return m_item.getGroupsAndRules().remove(itemProxy.getProxiedItem());
    }

    @Override
    public void setPlatforms(final PolicyGroup policyGroup) {
        // Unlike the benchmark, a group always sets a platform list, which is empty when it has no
        // platform references.
        ArrayList<String> platforms = new ArrayList<>();
        for (URIidrefType idrefType: m_item.getPlatforms()) {
            platforms.add(idrefType.getIdref().toString());
        }
        policyGroup.setPlatforms(platforms);
    }
}
