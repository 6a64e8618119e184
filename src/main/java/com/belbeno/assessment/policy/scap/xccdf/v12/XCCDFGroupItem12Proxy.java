/*
 * Proxies an XCCDF 1.2 Group and manages its children, which the group keeps in two lists: values,
 * and groups and rules together. getItemProxies builds new child proxies on each call, each with
 * this proxy as parent. prependItemProxies and cloneProxy map proxies back to those lists by the
 * case-insensitive getType string. cloneProxy copies a whole subtree by cloning each child proxy
 * in turn, and renameGroupChildren walks every descendant breadth-first, passing each to the
 * resolver.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.scap.xccdf.resolver.XCCDFBenchmarkResolver;
import com.belbeno.model.scap.jaxb.xccdf12.Group;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideableCPE2IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;
import com.belbeno.model.scap.jaxb.xccdf12.SelectableItemType;
import com.belbeno.model.scap.jaxb.xccdf12.Value;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An implementation of <code>IXCCDFGroupItemProxy</code> for <code>Group</code> items. 
 *
 */
public class XCCDFGroupItem12Proxy extends XCCDFSelectedItem12Proxy<Group> implements IXCCDFGroupItemProxy<Group> {

	/**
	 * Constructs proxy on the <code>Group</code> item.
	 * 
	 * @param item to be proxied.
	 * @param parent of the proxied item.
	 */
	public XCCDFGroupItem12Proxy(Group item, IXCCDFGroupItemProxy<Group> parent) {
		super(item, parent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType() {
		return "Group";
	}

	@Override
	public void setItemID(String itemID) {
		m_item.setMGroupTypeID(itemID);
	}

	@Override
	public String getItemID() {
		return m_item.getMGroupTypeID();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IXCCDFItemProxy<?>> getItemProxies() throws XCCDFParsingException {
		// Values come first, then groups and rules in document order. An entry in the
		// groups-and-rules list that is neither Group nor Rule gets no proxy.
		List<IXCCDFItemProxy<?>> items = new ArrayList<>();
		for (Value value: m_item.getValues()){
			items.add(new XCCDFValueItem12Proxy(value, this));
		}
		for (SelectableItemType sit : m_item.getGroupsAndRules()){
			if (sit instanceof Group) {
				items.add(new XCCDFGroupItem12Proxy((Group) sit, this));
			} else if (sit instanceof Rule) {
				items.add(new XCCDFRuleItem12Proxy((Rule)sit, this));
			}
		}
		return items;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prependItemProxies(List<IXCCDFItemProxy<?>> itemProxies) {
		// Proxies whose type is not Group, Rule or Value are ignored.
		List<SelectableItemType> sits = new ArrayList<>();
		List<Value> values = new ArrayList<>();
		for(IXCCDFItemProxy<?> itemProxy : itemProxies) {
			if (itemProxy.getType().equalsIgnoreCase("Group") || itemProxy.getType().equalsIgnoreCase("Rule")) {
				SelectableItemType sit = (SelectableItemType) itemProxy.getProxiedItem();
				sits.add(sit);
			} else if (itemProxy.getType().equalsIgnoreCase("Value")) {
				Value value = (Value) itemProxy.getProxiedItem();
				values.add(value);
			}
		}
		// Inserting at index 0 keeps the given order ahead of existing children: existing [r1]
		// with prepended [g1, r2] becomes [g1, r2, r1].
		m_item.getGroupsAndRules().addAll(0, sits);
		m_item.getValues().addAll(0, values);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Group cloneProxiedItem() {
		Group clone = new Group();
		Group orig = getProxiedItem();
		super.cloneItemHelper(clone, orig);
		clone.setMGroupTypeID(orig.getMGroupTypeID());
		// These child lists hold the original child objects, not copies, so on its own this clone
		// shares its children with the original.
		clone.getGroupsAndRules().addAll(orig.getGroupsAndRules());
		clone.getValues().addAll(orig.getValues());
		clone.setSignature(orig.getSignature());
		return clone;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IXCCDFGroupItemProxy<Group> cloneProxy() throws XCCDFParsingException {
		Group clonedItem = cloneProxiedItem();
		// The clone gets the same parent proxy but is not added to any parent's child lists here.
		IXCCDFGroupItemProxy<Group> clone = new XCCDFGroupItem12Proxy(clonedItem, getParent());

		// cloneProxiedItem simply copies item references.
		// Need to copy children proxies, so the clone's lists are refilled with the copies.
		List<IXCCDFItemProxy<?>> childProxies = clone.getItemProxies();
		clonedItem.getGroupsAndRules().clear();
		clonedItem.getValues().clear();
		for (IXCCDFItemProxy<?> itemProxy : childProxies) {
			// For a Group child this recurses into cloneProxy, so the whole subtree is copied.
			IXCCDFItemProxy<?> itemCloneProxy = itemProxy.cloneProxy();
			if (itemCloneProxy.getType().equalsIgnoreCase("Group") || itemCloneProxy.getType().equalsIgnoreCase("Rule")) {
				clonedItem.getGroupsAndRules().add((SelectableItemType) itemCloneProxy.getProxiedItem());
			} else if (itemCloneProxy.getType().equalsIgnoreCase("Value")) {
				clonedItem.getValues().add((Value) itemCloneProxy.getProxiedItem());
			}
		}
	
		return clone;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void renameGroupChildren(XCCDFBenchmarkResolver resolver) throws XCCDFParsingException {
		LinkedList<IXCCDFItemProxy<?>> childList = new LinkedList<IXCCDFItemProxy<?>>(getItemProxies());
		while(!childList.isEmpty()) {
			// Taking from the head and appending grandchildren at the tail gives breadth-first
			// order. A group is renamed before its own children are listed.
			IXCCDFItemProxy<?> child = childList.remove();
			if (child == null)
				continue;
			resolver.renameItem(child);
			if (child.getType().equalsIgnoreCase("Group")) {
				@SuppressWarnings("unchecked")
				IXCCDFGroupItemProxy<Group> groupChild = (IXCCDFGroupItemProxy<Group>) child;
				childList.addAll(groupChild.getItemProxies());
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeItem(IXCCDFItemProxy<?> itemProxy) {
		// Only the groups-and-rules list is searched, matching the proxied item by equals. The
		// result tells whether an entry was removed.
		return m_item.getGroupsAndRules().remove(itemProxy.getProxiedItem());
	}
	
	@Override
	public void setPlatforms(PolicyGroup policyGroup) {
		ArrayList<String> platforms = new ArrayList<>();
		// Each platform idref is converted with toString, keeping their order, and the list
		// replaces the policy group's platforms.
		for (OverrideableCPE2IdrefType idrefType : m_item.getPlatforms()) {
			platforms.add(idrefType.getIdref().toString());
		}
		policyGroup.setPlatforms(platforms);
	}

}
