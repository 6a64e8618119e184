/*
 * Adapts an XCCDF 1.2 Profile for the base profile proxy, forwarding its attributes and text and
 * indexing its entries. At construction, init sorts the profile's select, refine-rule,
 * refine-value and set-value entries into four maps keyed by idref. The getters hand out those map
 * objects themselves. init runs only from the constructor, so entries added to the profile
 * afterwards do not reach the maps through this class.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProfileProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFGroupOrRuleSelector;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFRuleOverride;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFSimpleValue;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFValueSelector;
import com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideableCPE2IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.Profile;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileRefineRuleType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileRefineValueType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileSelectType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileSetValueType;
import com.belbeno.model.scap.jaxb.xccdf12.ReferenceType;
import com.belbeno.model.scap.jaxb.xccdf12.TextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.VersionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An extension of <code>BaseXCCDFProfileProxy</code> that implements behaviors for an
 * XCCDF <code>Profile</code> instance.
 * 
 * See the XCCDF specification for further details.
 *
 */
public class XCCDFProfile12Proxy extends BaseXCCDFProfileProxy<Profile> {
	
	/**
	 * Proxies the provided <code>Profile</code> instance.
	 * @param profile to proxy.
	 */
	public XCCDFProfile12Proxy(Profile profile) {
		super(profile);
		
		// The four maps are inherited, so init can fill them only after the base constructor has
		// run.
		init();
	}

	@Override
	public void setItemID(String itemID) {
		m_item.setMProfileTypeID(itemID);
	}

	@Override
	public String getItemID() {
		return m_item.getMProfileTypeID();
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
	@SuppressWarnings("unchecked")
	public List<OverrideableCPE2IdrefType> getPlatforms() {
		// The profile's own platform list, so a resolver can add inherited platforms to it.
		return m_item.getPlatforms();
	}

	@Override
	public List<Object> getSelectsAndSetValuesAndRefineValues() {
		// Returns the profile's mixed entry list in document order; init reads it and tells the
		// entry kinds apart by class.
		return m_item.getSelectsAndSetComplexValuesAndSetValues();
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
	public void setVersion(String version) {
		// As for items, a null version is stored as a VersionType holding null.
		VersionType versionType = new VersionType();
		versionType.setValue(version);
		m_item.setVersion(versionType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {
		String version = null;
		VersionType versionType = m_item.getVersion();
		if (versionType != null) {
			version = versionType.getValue();
		}
		return version;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, XCCDFGroupOrRuleSelector> getGroupOrRuleSelectors(){
		// The map itself is returned, so a caller's changes alter this proxy's state.
		return m_groupOrRuleSelectors;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, XCCDFRuleOverride> getGroupOrRuleOverrides(){
		return m_groupOrRuleOverrides;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, XCCDFValueSelector> getValueSelectors(){
		return m_valueSelectors;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, XCCDFSimpleValue> getValues() {
		return m_values;
	}

	@Override
	public String getTitle() {
		// Returns the first String content piece of the first title that has one, skipping nested
		// elements, or null.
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
	 * Fills the selector, override and value maps from the profile's entries.
	 */
	private void init() {
		// Entries are read in order and put replaces, so for a repeated idref within one kind the
		// last entry wins. Example: select x selected, then select x deselected, leaves x mapped
		// to deselected. Entries of any other class are skipped.
		for(Object o : getSelectsAndSetValuesAndRefineValues()) {
			if (o instanceof ProfileSelectType) {
				ProfileSelectType pst = (ProfileSelectType)o;
				XCCDFGroupOrRuleSelector selector = new XCCDFGroupOrRuleSelector(pst.getIdref(), pst.isSelected());
				m_groupOrRuleSelectors.put(pst.getIdref(), selector);
			} else if (o instanceof ProfileRefineRuleType) {
				ProfileRefineRuleType prrt = (ProfileRefineRuleType) o;
				// A refine-rule entry becomes an override carrying its selector, weight, role and
				// severity, keyed by its idref.
				XCCDFRuleOverride selector = new XCCDFRuleOverride(prrt.getIdref(), prrt.getSelector(), prrt.getWeight(), prrt.getRole(), prrt.getSeverity());
				m_groupOrRuleOverrides.put(prrt.getIdref(), selector);
			} else if (o instanceof ProfileRefineValueType) {
				ProfileRefineValueType prvt = (ProfileRefineValueType)o;
				// A refine-value entry keeps its selector and operator; no value is looked up
				// here.
				XCCDFValueSelector selector = new XCCDFValueSelector(prvt.getIdref(), prvt.getSelector(), prvt.getOperator());
				m_valueSelectors.put(prvt.getIdref(), selector);
			} else if (o instanceof ProfileSetValueType) {
				ProfileSetValueType psvt = (ProfileSetValueType) o;
				// A set-value entry maps its idref straight to its literal value.
				XCCDFSimpleValue selector = new XCCDFSimpleValue(psvt.getIdref(), psvt.getValue());
				m_values.put(psvt.getIdref(), selector);
			}
		}
	}

	@Override
	public void setPlatforms(Policy policy) {
		ArrayList<String> platforms = new ArrayList<>();
		// Each platform idref is turned into a string with toString, in order, and the list
		// replaces the policy's platforms.
		for (OverrideableCPE2IdrefType idrefType : m_item.getPlatforms()) {
			platforms.add(idrefType.getIdref().toString());
		}
		policy.setPlatforms(platforms);
	}

}
