/*
 * Wraps one XCCDF 1.1.4 item held in the inherited m_item and passes each property read or write
 * straight through to it, so the proxy keeps no copy of its own. The version is the one property
 * converted, between a plain string and a VersionType element. List getters hand back whatever
 * list the item returns, so callers that add to them change the item itself. getTitle and
 * getDescription pick the first plain text fragment out of mixed content, and cloneItemHelper
 * gives subclass clone methods the shared part of a field-by-field copy.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.model.scap.jaxb.xccdf114.Group;
import com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.ItemType;
import com.belbeno.model.scap.jaxb.xccdf114.ReferenceType;
import com.belbeno.model.scap.jaxb.xccdf114.TextType;
import com.belbeno.model.scap.jaxb.xccdf114.TextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.VersionType;
import com.belbeno.model.scap.jaxb.xccdf114.WarningType;

import java.util.List;

/**
 * Base implementation of the {@link IXCCDFItemProxy} interface 
 * for XCCDF version 1.1.4
 */
public abstract class XCCDFItem114Proxy<T extends ItemType> extends BaseXCCDFItemProxy<T> {

	/**
	 * Basic constructor
	 * @param item
	 * @param parent
	 */
	public XCCDFItem114Proxy(T item, IXCCDFGroupItemProxy<?> parent) {
		super(item, parent);
	}

	@Override
    @SuppressWarnings("unchecked")
	public IXCCDFGroupItemProxy<Group> getParent() {
		// Generics are erased, so this cast checks nothing at runtime; it only narrows the
		// declared type of the parent, which the constructor accepted with a wildcard.
		return (IXCCDFGroupItemProxy<Group>) super.getParent();
	}

	@Override
	public void setItemID(String itemID) {
		m_item.setMItemTypeID(itemID);
	}

	@Override
	public String getItemID() {
		return m_item.getMItemTypeID();
	}

	@Override
	public void setAbstract(boolean value) {
		m_item.setAbstract(value);
	}

	@Override
	public boolean isAbstract() {
		return m_item.isAbstract();
	}

	@Override
	public void setVersion(String version) {
		// A fresh VersionType replaces any version element the item already had, rather than
		// updating its value in place.
		VersionType vt = new VersionType();
		vt.setValue(version);
		m_item.setVersion(vt);
	}

	@Override
	public String getVersion() {
		VersionType vt = m_item.getVersion();
		String returnVal = null;
		// An item with no version element yields null instead of failing.
		if (vt != null) {
			returnVal = vt.getValue();
		}
		return returnVal;
	}

	@Override
	public void setExtends(String itemID) {
		m_item.setExtends(itemID);
	}

	@Override
	public String getExtends() {
		return m_item.getExtends();
	}

	@Override
	public List<HtmlTextWithSubType> getDescriptions() {
		return m_item.getDescriptions();
	}

	@Override
	public List<ReferenceType> getReferences() {
		return m_item.getReferences();
	}

	@Override
	public List<TextWithSubType> getTitles() {
		return m_item.getTitles();
	}

	@Override
	public List<TextType> getQuestions() {
		return m_item.getQuestions();
	}

	@Override
	public List<WarningType> getWarnings() {
		return m_item.getWarnings();
	}

	@Override
	public void setHidden(boolean value) {
		m_item.setHidden(value);
	}

	@Override
	public boolean isHidden() {
		return m_item.isHidden();
	}

	@Override
	public void setProhibitChanges(boolean value) {
		m_item.setProhibitChanges(value);
	}

	@Override
	public boolean isProhibitChanges() {
		return m_item.isProhibitChanges();
	}

	@Override
	public String getTitle() {
		// first plain text content of the first title that has any
	    for (TextWithSubType twst : m_item.getTitles() ) {
	        for (Object o : twst.getContent() ) {
	            // Content mixes text with element objects and non-String entries are skipped, so a
	            // title whose content is [element, "Audit"] yields "Audit", and null comes back
	            // when no title holds any text.
	            if (o instanceof String) {
                    return (String) o;
                }	            
	        }
	    }
	    return null;		
	}

	@Override
	public String getDescription() {
		// Only the first text fragment is returned: for a description whose content is ["Check ",
		// element, " setting"], the result is "Check ", not the whole text.
		for (HtmlTextWithSubType htwst : m_item.getDescriptions()) {
			for (Object o : htwst.getContent()) {
				if (o instanceof String) {
					return (String) o;
				}
			}
		}
		return null;
	}
	
	/**
	 * addAll copies element references, so clone and original share the same description, title,
	 * warning and other child objects afterwards; entries already in the clone's lists stay ahead
	 * of the copied ones.
	 */
	protected void cloneItemHelper(T clone, T orig) {
	    clone.getDescriptions().addAll(orig.getDescriptions());
	    clone.getQuestions().addAll(orig.getQuestions());
	    clone.getReferences().addAll(orig.getReferences());
	    clone.getStatuses().addAll(orig.getStatuses());
	    clone.getTitles().addAll(orig.getTitles());
	    clone.getWarnings().addAll(orig.getWarnings());
	    clone.setProhibitChanges(orig.isProhibitChanges());
	    clone.setHidden(orig.isHidden());
	    clone.setVersion(orig.getVersion());
	    clone.setMItemTypeID(orig.getMItemTypeID());
	    clone.setLang(orig.getLang());
	    clone.setId(orig.getId());
	    clone.setHidden(orig.isHidden());
	    clone.setExtends(orig.getExtends());
	    clone.setClusterId(orig.getClusterId());
	    clone.setAbstract(orig.isAbstract());
	    clone.setProhibitChanges(orig.isProhibitChanges());
	}	
}
