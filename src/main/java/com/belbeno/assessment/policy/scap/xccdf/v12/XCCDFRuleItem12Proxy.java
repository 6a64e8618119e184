/*
 * Wraps an XCCDF 1.2 Rule so callers can read and edit it through the rule-item proxy interface,
 * mostly by passing calls straight to the wrapped Rule that the parent proxy classes hold. On top
 * of plain access it derives views: CCE identifiers picked from the idents, a list of check
 * proxies built from the rule's simple and complex checks, and platform id strings handed to a
 * PolicyRule. Cloning runs in two steps. cloneProxiedItem copies the Rule field by field, with
 * inherited fields handled by cloneItemHelper, and cloneProxy wraps that copy in a new proxy under
 * the same parent.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.XCCDFComplexCheck12Proxy;
import com.belbeno.assessment.policy.scap.cce.CCESystemType;
import com.belbeno.assessment.policy.scap.cce.CCEVersions;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;
import com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType;
import com.belbeno.model.scap.jaxb.xccdf12.FixTextType;
import com.belbeno.model.scap.jaxb.xccdf12.FixType;
import com.belbeno.model.scap.jaxb.xccdf12.Group;
import com.belbeno.model.scap.jaxb.xccdf12.IdentType;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideableCPE2IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileNoteType;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XCCDFRuleItem12Proxy extends XCCDFSelectedItem12Proxy<Rule> implements IXCCDFRuleItemProxy<Rule>
{
    public XCCDFRuleItem12Proxy(Rule item, IXCCDFGroupItemProxy<Group> parent)
    {
        super(item, parent);
    }

    @Override
    public void setItemID(String itemID)
    {
        // The id is stored in the Rule's own id field, which is the field cloneProxiedItem copies
        // to clones.
        m_item.setMRuleTypeID(itemID);
    }

    @Override
    public String getItemID()
    {
        return m_item.getMRuleTypeID();
    }

    @Override
    public String getType()
    {
        return "Rule";
    }

    @Override
    public List<FixType> getFixes()
    {
        return m_item.getFixes();
    }

    @Override
    public List<IdentType> getIdents()
    {
        return m_item.getIdents();
    }

    @Override
    public List<CheckType> getChecks()
    {
        return m_item.getChecks();
    }

    @Override
    public <T> void setComplexCheck(T complexCheck)
    {
        // The generic argument exists only to satisfy the interface; anything that is not a
        // ComplexCheckType fails here with ClassCastException, while null passes through to the
        // setter.
        m_item.setComplexCheck((ComplexCheckType)complexCheck);
    }

    @Override
    public ComplexCheckType getComplexCheck()
    {
        return m_item.getComplexCheck();
    }

    @Override
    public void setSeverity(String severity)
    {
        m_item.setSeverity(severity);
    }

    @Override
    public String getSeverity()
    {
        return m_item.getSeverity();
    }

    @Override
    public void setRole(String role)
    {
        m_item.setRole(role);
    }

    @Override
    public String getRole()
    {
        return m_item.getRole();
    }

    @Override
    public List<ProfileNoteType> getProfileNotes()
    {
        return m_item.getProfileNotes();
    }

    @Override
    public List<FixTextType> getFixtexts()
    {
        return m_item.getFixtexts();
    }

    @Override
    public Set<String> getCCEs()
    {
        // Only idents whose system equals the CCE 5 system URI are kept; an ident with a null
        // system is skipped because equals is called on the constant, and repeated values collapse
        // to one entry in the set.
        Set<String> cces = new HashSet<>();
        for (IdentType it : m_item.getIdents()) {
            String identSystem = it.getSystem();
            if (CCEVersions.CCE_5.getSystemURI().equals(identSystem)) {
                cces.add(it.getValue());
            }
        }
        return cces;
    }

    @Override
    public List<IXCCDFCheckProxy> getCheckProxies()
    {
        List<IXCCDFCheckProxy> checkProxies = new ArrayList<>();

        // Plain checks come first, in the rule's order, and then at most one complex check is
        // appended, so a rule with two checks and a complex check yields three proxies with the
        // complex one last.
        for (CheckType ct : m_item.getChecks()) {
            checkProxies.add(new XCCDFCheck12Proxy(ct));
        }

        ComplexCheckType complexCheckType = m_item.getComplexCheck();
        if (complexCheckType != null) {
            checkProxies.add(new XCCDFComplexCheck12Proxy(complexCheckType));
        }
        return checkProxies;
    }

    @Override
    public Set<String> getIdentTypeValues(CCESystemType systemType)
    {
        Set<String> results = new HashSet<>();
        // Unlike getCCEs, the system to match is chosen by the caller, and the idents are read
        // through getIdents.
        for (IdentType it : getIdents()) {
            if (it.getSystem().equals(systemType.getSystemURI())) {
                results.add(it.getValue());
            }
        }
        return results;
    }

    @Override
    public Rule cloneProxiedItem()
    {
        // The copy is shallow: each list receives the same element objects as the original, and
        // the complex check object is shared, so editing an ident or check through one rule shows
        // in the other.
        Rule clone = new Rule();
        Rule orig = getProxiedItem();
        // Inherited fields are filled first by the chained helpers; the lines below cover only
        // what a Rule adds.
        super.cloneItemHelper(clone, orig);
        clone.setMRuleTypeID(orig.getMRuleTypeID());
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
    public IXCCDFItemProxy<Rule> cloneProxy()
    {
        Rule clonedItem = cloneProxiedItem();
        // The new proxy is attached to the same parent proxy as this one.
        IXCCDFItemProxy<Rule> clone = new XCCDFRuleItem12Proxy(clonedItem, getParent());
        return clone;
    }

    @Override
    public void setPlatforms(PolicyRule policyRule)
    {
        // Each platform idref is turned into a string with toString, in the order listed, and the
        // finished list is handed to the PolicyRule in one call; a rule with no platforms passes
        // an empty list.
        ArrayList<String> platforms = new ArrayList<String>();

        for(OverrideableCPE2IdrefType idrefType : this.m_item.getPlatforms()) {
            Object id = idrefType.getIdref();
            platforms.add(id.toString());
        }

        policyRule.setPlatforms(platforms);
    }

}
