/*
 * Adds the fields shared by selectable XCCDF 1.1.4 items (platforms, conflicts, requirements,
 * rationales, weight and the selected flag) on top of the base item proxy. Conflicts and
 * requirements can also be read as plain idref strings. cloneItemHelper extends the base copy with
 * these fields, so subclass clone methods get both.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFSelectableItemProxy;
import com.belbeno.model.scap.jaxb.xccdf114.Group;
import com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.IdrefListType;
import com.belbeno.model.scap.jaxb.xccdf114.IdrefType;
import com.belbeno.model.scap.jaxb.xccdf114.OverrideableURIidrefType;
import com.belbeno.model.scap.jaxb.xccdf114.SelectableItemType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation for items which are selectable. Any 
 * XCCDF item which has a selected flag. 
 */
public abstract class XCCDFSelectedItem114Proxy<T extends SelectableItemType> extends XCCDFItem114Proxy<T> implements IXCCDFSelectableItemProxy<T> {

    /**
     * Basic constructor
     * @param item
     * @param parent
     */
	public XCCDFSelectedItem114Proxy(T item, IXCCDFGroupItemProxy<Group> parent) {
		super(item, parent);
	}

	@Override
	public List<OverrideableURIidrefType> getPlatforms() {
        // The item's own platform list; here its elements are OverrideableURIidrefType, unlike the
        // profile's URIidrefType.
        return m_item.getPlatforms();
    }

	@Override
	public List<IdrefType> getConflicts() {
		return m_item.getConflicts();
	}
	
	@Override
	public List<HtmlTextWithSubType> getRationales() {
		return m_item.getRationales();
	}

	@Override
	public List<IdrefListType> getRequires() {
		return m_item.getRequires();
	}

	@Override
	public void setWeight(BigDecimal weight) {
	    m_item.setWeight(weight);
		
	}

	@Override
	public BigDecimal getWeight() {
		return m_item.getWeight();
	}

	@Override
	public void setSelected(Boolean value) {
		m_item.setSelected(value);		
	}

	@Override
	public boolean isSelected() {
	    return m_item.isSelected();
	}
	
	@Override
    public List<String> getConflictsAsStrings() {
	    List<IdrefType> itemConflicts = getConflicts();
	    // One idref string per conflict, in list order; presizing only avoids regrowth.
	    List<String> conflicts = new ArrayList<String>(itemConflicts.size());
	    for (IdrefType idref : itemConflicts) {
	        conflicts.add(idref.getIdref());
	    }
        return conflicts;
    }

    @Override
    public List<String> getRequiresAsStrings() {
        List<IdrefListType> itemRequires = getRequires();
        List<String> requires = new ArrayList<String>(itemRequires.size());
        // Each requires entry can hold several idrefs, and all are flattened into one list:
        // entries [A, B] and [C] give [A, B, C]. The initial capacity counts entries, not idrefs,
        // so the list may grow.
        for (IdrefListType idref : itemRequires) {
            requires.addAll(idref.getIdreves());
        }
        return requires;
    }

    @Override
    protected void cloneItemHelper(T clone, T orig) {
        // Base fields are copied first; as in the base step, child objects end up shared by
        // reference between clone and original.
        super.cloneItemHelper(clone, orig);
        // selected item specific values
        clone.getConflicts().addAll(orig.getConflicts());
        clone.getPlatforms().addAll(orig.getPlatforms());
        clone.getRationales().addAll(orig.getRationales());
        clone.getRequires().addAll(orig.getRequires());
        clone.setSelected(orig.isSelected());
        clone.setWeight(orig.getWeight());
    }
}
