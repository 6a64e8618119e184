/*
 * Wraps an XCCDF 1.1.4 Rule, adding rule-level properties such as fixes, idents, checks, severity
 * and role to the selectable-item behavior it inherits. Idents are filtered by system URI to
 * gather identifier values, and checks are wrapped into new proxy objects on each request.
 * cloneProxy builds a field-by-field copy of the rule under a new proxy with the same parent.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.XCCDFComplexCheck114Proxy;
import com.belbeno.assessment.policy.scap.cce.CCESystemType;
import com.belbeno.assessment.policy.scap.cce.CCEVersions;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.model.scap.jaxb.xccdf114.CheckType;
import com.belbeno.model.scap.jaxb.xccdf114.ComplexCheckType;
import com.belbeno.model.scap.jaxb.xccdf114.FixTextType;
import com.belbeno.model.scap.jaxb.xccdf114.FixType;
import com.belbeno.model.scap.jaxb.xccdf114.Group;
import com.belbeno.model.scap.jaxb.xccdf114.IdentType;
import com.belbeno.model.scap.jaxb.xccdf114.ProfileNoteType;
import com.belbeno.model.scap.jaxb.xccdf114.Rule;
import com.belbeno.model.scap.jaxb.xccdf114.URIidrefType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * XCCDF Rule implementation
 */
public class XCCDFRuleItem114Proxy extends XCCDFSelectedItem114Proxy<Rule> implements IXCCDFRuleItemProxy<Rule> {

	/**
	 * Basic constructor
	 * @param item
	 * @param parent
	 */
	public XCCDFRuleItem114Proxy(Rule item, IXCCDFGroupItemProxy<Group> parent) {
		super(item, parent);
	}

	@Override
	public String getType() {
		// Fixed type label for rules, independent of the wrapped element.
		return "Rule";
	}

	@Override
	public List<FixType> getFixes() {
		return m_item.getFixes();
	}

	@Override
	public List<IdentType> getIdents() {
	    return m_item.getIdents();
	}

	@Override
	public List<CheckType> getChecks() {
	    return m_item.getChecks();
	}
	
	@Override
	public <T> void setComplexCheck(T complexCheck) {
		// The generic parameter is unchecked, so anything other than a ComplexCheckType throws
		// ClassCastException here.
		m_item.setComplexCheck((ComplexCheckType)complexCheck);
	}

	@Override
    public ComplexCheckType getComplexCheck() {
	    return m_item.getComplexCheck();
	}
	
	@Override
    public void setSeverity(String severity) {
	    this.m_item.setSeverity(severity);
    }

    @Override
    public String getSeverity() {
        return this.m_item.getSeverity();
    }

    @Override
    public void setRole(String role) {
        this.m_item.setRole(role);
    }

    @Override
    public String getRole() {
        return this.m_item.getRole();
    }
    
    @Override
    public List<ProfileNoteType> getProfileNotes() {
    	return m_item.getProfileNotes();
    }

	@Override
    public List<FixTextType> getFixtexts() {
	    return m_item.getFixtexts();
    }
	
    @Override
    public Set<String> getCCEs() {
        Set<String> cces = new HashSet<String>();
        for (IdentType it : m_item.getIdents()) {
            String identSystem = it.getSystem();
            // Calling equals on the constant tolerates idents with no system; the set drops
            // repeats, so a value listed twice under the CCE 5 system appears once.
            if (CCEVersions.CCE_5.getSystemURI().equals(identSystem)) {
                cces.add(it.getValue());
            }
        }
        return cces;
    }
    
	@Override
    public List<IXCCDFCheckProxy> getCheckProxies() {
		List<IXCCDFCheckProxy> checkProxies = new ArrayList<IXCCDFCheckProxy>();
		// A new list of new proxies on every call: one per simple check in list order, then the
		// complex check last if the rule has one.
		for (CheckType ct : m_item.getChecks()) {
			checkProxies.add( new XCCDFCheck114Proxy(ct) );
		}
		if (m_item.getComplexCheck() != null) {
			checkProxies.add(new XCCDFComplexCheck114Proxy(m_item.getComplexCheck()));
		}
	    return checkProxies;
    }
	
	@Override
    public Set<String> getIdentTypeValues(CCESystemType systemType) {
	    Set<String> results = new HashSet<String>();
        for (IdentType it : getIdents()) {
            // Unlike getCCEs, this compares from the ident's side, so an ident with a null system
            // throws NullPointerException.
            if (it.getSystem().equals(systemType.getSystemURI())) {
                results.add(it.getValue());
            }
        }
        return results;
    }
	
    @Override
    public Rule cloneProxiedItem() {
        // Starts from a blank Rule, lets the superclass chain copy the common item and selectable
        // fields, then adds the rule fields; child objects are shared with the original, not
        // duplicated.
        Rule clone = new Rule();
        Rule orig = getProxiedItem();
        super.cloneItemHelper(clone, orig);
        // rule specific values
        clone.getIdents().addAll(orig.getIdents());
        clone.getProfileNotes().addAll(orig.getProfileNotes());
        clone.getFixtexts().addAll(orig.getFixtexts());
        clone.getFixes().addAll(orig.getFixes());
        clone.getChecks().addAll(orig.getChecks());
        clone.setImpactMetric(orig.getImpactMetric());
        clone.setComplexCheck(orig.getComplexCheck());
        clone.setRole(orig.getRole());
        clone.setSeverity(orig.getSeverity());
        clone.setMultiple(orig.isMultiple());
        return clone;
    }
    
    @Override
    public IXCCDFItemProxy<Rule> cloneProxy() {
        Rule clonedItem = this.cloneProxiedItem();
        // The new proxy gets this proxy's parent, so both report the same group.
        IXCCDFItemProxy<Rule> clone = new XCCDFRuleItem114Proxy(clonedItem, this.getParent());
        return clone;
    }
    
    @Override
    public void setPlatforms(PolicyRule policyRule) {
        // Platform idrefs become strings, in order, in a new list handed to the policy rule; a
        // platform with no idref throws NullPointerException.
        ArrayList<String> platforms = new ArrayList<String>();
        for (URIidrefType idrefType : m_item.getPlatforms()) {
            platforms.add(idrefType.getIdref().toString());
        }
        policyRule.setPlatforms(platforms);
    }   
}
