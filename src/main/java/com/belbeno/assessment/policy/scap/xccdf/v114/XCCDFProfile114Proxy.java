/*
 * Wraps an XCCDF 1.1.4 Profile, passing scalar and list properties through to it and keeping four
 * inherited maps that index its select, refine-rule, refine-value and set-value entries by idref.
 * The maps are filled once by init() in the constructor and returned directly by their getters.
 * Edits to the profile's entry list after construction do not show up in them, and edits to the
 * maps do not reach the profile. setPlatforms copies the profile's platform idrefs as strings into
 * a Policy.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProfileProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFGroupOrRuleSelector;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFRuleOverride;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFSimpleValue;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFValueSelector;
import com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.Profile;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileRefineRuleType;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileRefineValueType;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileSelectType;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileSetValueType;
import com.belbeno.model.scap.jaxb.xccdf114.ReferenceType;
import com.belbeno.model.scap.jaxb.xccdf114.TextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.URIidrefType;
import com.belbeno.model.scap.jaxb.xccdf114.VersionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * XCCDF Profile implementation for XCCDF version 1.1.4.
 */
public class XCCDFProfile114Proxy extends BaseXCCDFProfileProxy<Profile> {
    
    /**
     * Basic constructor 
     * @param profile
     */
	public XCCDFProfile114Proxy(Profile profile) {
		super(profile);
		// Indexing happens once, here; nothing later rebuilds the maps from the profile.
		init();
	}
	
	@Override
	public void setItemID(String itemID) {
	    // Profiles keep their ID under their own property, distinct from the one the item proxies
	    // use.
	    m_item.setMProfileTypeID(itemID);
    }

    @Override
    public String getItemID() {
        return m_item.getMProfileTypeID();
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
    public void setExtends(String value) {
        m_item.setExtends(value);
    }

    @Override
    public String getExtends() {
        return m_item.getExtends();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<URIidrefType> getPlatforms() {
        // The profile's own platform list, so a resolver can add inherited platforms to it.
        return m_item.getPlatforms();
    }

    @Override
    public List<Object> getSelectsAndSetValuesAndRefineValues() {
        return m_item.getSelectsAndSetValuesAndRefineValues();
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
    public void setVersion(String version) {
        // Replaces any existing version element with a new one holding only this value.
        VersionType versionType = new VersionType();
        versionType.setValue(version);
        m_item.setVersion(versionType);
    }

    @Override
    public String getVersion() {
        String version = null;
        VersionType versionType = m_item.getVersion();
        // Null when the profile has no version element.
        if (versionType != null) {
            version = versionType.getValue();
        }
        return version;
    }

    @Override
    public Map<String, XCCDFGroupOrRuleSelector> getGroupOrRuleSelectors() {
        // The map built by init(), not a copy; callers share it with this proxy.
        return m_groupOrRuleSelectors;
    }

    @Override
    public Map<String, XCCDFRuleOverride> getGroupOrRuleOverrides() {
        return m_groupOrRuleOverrides;
    }

    @Override
    public Map<String, XCCDFValueSelector> getValueSelectors() {
        return m_valueSelectors;
    }

    @Override
    public Map<String, XCCDFSimpleValue> getValues() {
        return m_values;
    }

	@Override
	public String getTitle() {
	    // Same first-text-fragment scan as for items: element entries in a title's mixed content
	    // are skipped, and null means no title holds text.
	    for (TextWithSubType twst : m_item.getTitles() ) {
	        for (Object o : twst.getContent() ) {
	            if (o instanceof String) {
                    return (String) o;
                }               
	        }
	    }
	    return null;
	}	
	
	@Override
	public String getDescription() {
        // Returns only the first text fragment of the first description that has one, not the full
        // HTML text.
        for (HtmlTextWithSubType htwst : m_item.getDescriptions()) {
            for (Object o : htwst.getContent()) {
                if (o instanceof String) {
                    return (String) o;
                }
            }
        }
		return null;
	}

    private void init() {
        // Index the profile's selects, refines and set-values by idref
        // so the current settings can be looked up directly.
        for (Object o : getSelectsAndSetValuesAndRefineValues()) {
            // Keys are idrefs, so a later entry for the same idref replaces an earlier one: select
            // R1 selected=true followed by select R1 selected=false leaves R1 mapped to false.
            // Entries of any other type are ignored.
            if (o instanceof ProfileSelectType) {
                ProfileSelectType pst = (ProfileSelectType)o;
                XCCDFGroupOrRuleSelector selector = new XCCDFGroupOrRuleSelector(pst.getIdref(), pst.isSelected());
                m_groupOrRuleSelectors.put(pst.getIdref(), selector);
            }
            else if (o instanceof ProfileRefineRuleType) {
                ProfileRefineRuleType prrt = (ProfileRefineRuleType)o;
                // A refine-rule entry keeps its selector, weight, role and severity together under
                // the rule's idref.
                XCCDFRuleOverride selector = new XCCDFRuleOverride(prrt.getIdref(), prrt.getSelector(), prrt.getWeight(), prrt.getRole(), prrt.getSeverity());
                m_groupOrRuleOverrides.put(prrt.getIdref(), selector);
            }
            else if (o instanceof ProfileRefineValueType) {
                ProfileRefineValueType prvt = (ProfileRefineValueType)o;
                // A refine-value entry records which selector and operator apply to the value
                // idref.
                XCCDFValueSelector selector = new XCCDFValueSelector(prvt.getIdref(), prvt.getSelector(), prvt.getOperator());
                m_valueSelectors.put(prvt.getIdref(), selector);
            }
            else if (o instanceof ProfileSetValueType) {
                ProfileSetValueType psvt = (ProfileSetValueType)o;
                // A set-value entry stores the literal value to use for its idref.
                XCCDFSimpleValue selector = new XCCDFSimpleValue(psvt.getIdref(), psvt.getValue());
                m_values.put(psvt.getIdref(), selector);
            }
        }
    }

 
	@Override
    public void setPlatforms(Policy policy) {
	    // Builds a new list of idref strings in the profile's platform order and hands it to the
	    // policy; a platform with no idref throws NullPointerException at toString().
	    ArrayList<String> platforms = new ArrayList<String>();
	    for (URIidrefType idrefType : m_item.getPlatforms()) {
            platforms.add(idrefType.getIdref().toString());
        }
	    policy.setPlatforms(platforms);
    }    
}
