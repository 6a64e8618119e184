/*
 * Abstract base for XCCDF 1.2 item proxies that forwards the attributes shared by values, groups
 * and rules to the wrapped ItemType. Version strings are wrapped in VersionType objects. getTitle
 * and getDescription pull the first plain-text piece from mixed content. cloneItemHelper copies
 * the shared fields for subclasses building a clone.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.model.scap.jaxb.xccdf12.Group;
import com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.ItemType;
import com.belbeno.model.scap.jaxb.xccdf12.ReferenceType;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;
import com.belbeno.model.scap.jaxb.xccdf12.TextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.VersionType;
import com.belbeno.model.scap.jaxb.xccdf12.WarningType;

import java.util.List;

/**
 * An abstract implementation of <code>BaseXCCDFItemProxy</code> that
 * pre-implements behavior common to Value, Group, and Rule items. 
 * 
 * @see com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFItemProxy
 *
 * @param <T> extension of the <code>ItemType</code> class that represents the proxied item.
 */
public abstract class XCCDFItem12Proxy<T extends ItemType> extends BaseXCCDFItemProxy<T> {

	/**
	 * Constructs abstract proxy on the <code>ItemType</code> instance.
	 * 
	 * @param item to be proxied.
	 * @param parent of the proxied item.
	 */
	public XCCDFItem12Proxy(T item, IXCCDFGroupItemProxy<?> parent) {
		super(item, parent);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IXCCDFGroupItemProxy<Group> getParent() {
		// The cast is unchecked, so the parent's actual type is not verified here.
		return (IXCCDFGroupItemProxy<Group>) super.getParent();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAbstract(boolean value) {
		m_item.setAbstract(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAbstract() {
		return m_item.isAbstract();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVersion(String version) {
		// A null version still yields a VersionType holding a null value, rather than clearing the
		// field.
		VersionType versionType = new VersionType();
		versionType.setValue(version);
		m_item.setVersion(versionType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {
		VersionType vt = m_item.getVersion();
		// With no version element the result is null, not an empty string.
		if(vt != null)
			return vt.getValue();
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExtends(String extendsID) {
		m_item.setExtends(extendsID);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtends() {
		return m_item.getExtends();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<HtmlTextWithSubType> getDescriptions() {
		return m_item.getDescriptions();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ReferenceType> getReferences() {
		return m_item.getReferences();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TextWithSubType> getTitles() {
		return m_item.getTitles();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TextType> getQuestions() {
		return m_item.getQuestions();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<WarningType> getWarnings() {
		return m_item.getWarnings();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHidden(boolean value) {
		m_item.setHidden(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isHidden() {
		return m_item.isHidden();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProhibitChanges(boolean value) {
		m_item.setProhibitChanges(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isProhibitChanges() {
		return m_item.isProhibitChanges();
	}
	
	@Override
	public String getTitle() {
		// Titles are tried in list order regardless of language. Within each title, nested
		// elements are skipped until a String piece is found. Example: content [sub element, "Disk
		// check"] gives "Disk check". No string in any title gives null.
		for(TextWithSubType twst : m_item.getTitles()) {
			for(Object o : twst.getContent()) {
				if (o instanceof String) {
					return (String)o;
				}
			}
		}
		return null;
	}
	
	@Override
	public String getDescription() {
		// Same scan as getTitle, over descriptions: the first String content piece of the first
		// description that has one.
		for(HtmlTextWithSubType htwst : m_item.getDescriptions()) {
			for(Object o : htwst.getContent()) {
				if (o instanceof String) {
					return (String)o;
				}
			}
		}
		return null;
	}
		
	/**
	 * Shallow copy: the list fields are filled with the original's element objects, so clone and
	 * original share titles, descriptions and the rest.
	 */
	protected void cloneItemHelper(T clone, T orig){
		clone.getDescriptions().addAll(orig.getDescriptions());
		clone.getQuestions().addAll(orig.getQuestions());
		clone.getReferences().addAll(orig.getReferences());
		clone.getStatuses().addAll(orig.getStatuses());
		clone.getTitles().addAll(orig.getTitles());
		clone.getWarnings().addAll(orig.getWarnings());
		clone.setProhibitChanges(orig.isProhibitChanges());
		clone.setHidden(orig.isHidden());
		// This is the item's own setter, so the clone takes the original's VersionType object
		// itself.
		clone.setVersion(orig.getVersion());
		
		clone.setLang(orig.getLang());
		// The clone keeps the original's id; this method does not change it.
		clone.setId(orig.getId());
		clone.setHidden(orig.isHidden());
		clone.setExtends(orig.getExtends());
		clone.setClusterId(orig.getClusterId());
		clone.setAbstract(orig.isAbstract());
		clone.setProhibitChanges(orig.isProhibitChanges());
	}
}
