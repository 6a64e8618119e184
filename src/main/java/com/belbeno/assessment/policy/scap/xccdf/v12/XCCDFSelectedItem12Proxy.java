/*
 * Supplies the parts shared by XCCDF 1.2 items that can be selected, on top of the general item
 * proxy: platforms, conflicts, rationales, requirements, weight and the selected flag, each read
 * or written directly on the wrapped item. Two helpers flatten id references into plain strings.
 * cloneItemHelper extends the parent's copy step, so subclasses that build a clone get these
 * fields copied too.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFSelectableItemProxy;
import com.belbeno.model.scap.jaxb.xccdf12.Group;
import com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.IdrefListType;
import com.belbeno.model.scap.jaxb.xccdf12.IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideableCPE2IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.SelectableItemType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class XCCDFSelectedItem12Proxy<T extends SelectableItemType> extends XCCDFItem12Proxy<T> implements IXCCDFSelectableItemProxy<T>
{
    public XCCDFSelectedItem12Proxy(T item, IXCCDFGroupItemProxy<Group> parent)
    {
        super(item, parent);
    }

    @Override
    public List<OverrideableCPE2IdrefType> getPlatforms()
    {
        return m_item.getPlatforms();
    }

    @Override
    public List<IdrefType> getConflicts()
    {
        return m_item.getConflicts();
    }

    @Override
    public List<HtmlTextWithSubType> getRationales()
    {
        return m_item.getRationales();
    }

    @Override
    public List<IdrefListType> getRequires()
    {
        return m_item.getRequires();
    }

    @Override
    public void setWeight(BigDecimal weight)
    {
        m_item.setWeight(weight);
    }

    @Override
    public BigDecimal getWeight()
    {
        return m_item.getWeight();
    }

    @Override
    public void setSelected(Boolean value)
    {
        m_item.setSelected(value);
    }

    @Override
    public boolean isSelected()
    {
        return m_item.isSelected();
    }

    @Override
    public List<String> getConflictsAsStrings()
    {
        // One string per conflict, in the same order.
        List<IdrefType> itemConflicts = getConflicts();
        List<String> conflicts = new ArrayList<>(itemConflicts.size());
        for (IdrefType idref : itemConflicts) {
            conflicts.add(idref.getIdref());
        }
        return conflicts;
    }

    @Override
    public List<String> getRequiresAsStrings()
    {
        List<IdrefListType> itemRequires = getRequires();
        // Each requires entry can hold several ids and all of them are added, so entries with two
        // ids and one id give three strings; the initial capacity counts entries, not ids, and the
        // list grows as needed.
        List<String> requires = new ArrayList<>(itemRequires.size());
        for (IdrefListType idref : itemRequires) {
            requires.addAll(idref.getIdreves());
        }
        return requires;
    }

    @Override
    protected void cloneItemHelper(T clone, T orig)
    {
        // The parent's fields are copied first; the lists then get the original's elements added,
        // not copies of them.
        super.cloneItemHelper(clone, orig);
        clone.getConflicts().addAll(orig.getConflicts());
        clone.getPlatforms().addAll(orig.getPlatforms());
        clone.getRationales().addAll(orig.getRationales());
        clone.getRequires().addAll(orig.getRequires());
        clone.setSelected(orig.isSelected());
        clone.setWeight(orig.getWeight());
    }
}
