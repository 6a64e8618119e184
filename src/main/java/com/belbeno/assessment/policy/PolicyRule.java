/*
 * Models one rule of a configuration policy and binds it to XML through JAXB annotations placed on
 * its accessors. The rule's checks sit in a map ordered by check ID, next to its CCE item IDs and
 * names, role, severity, rationales, remediations and a set of selected checks.
 * PolicyCheckIDListAdapter turns the check-ID key set into an array of PolicyCheckID elements and
 * back. PolicyComplexCheckAdapter does the same for the selected checks, keeping only the first
 * one on read. hasDifferences drives findDifferences, which reports a changed rule to a walker.
 * setPolicyID pushes a new policy and silo ID down into every contained check.
 */
package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.platforms.PlatformsArrayAdapter;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.framework.plugin.IDescriptor;
import com.belbeno.memory.ObjectTracker;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <code>PolicyRule</code> represents a policy rule within configuration policy. 
 * 
 */
@XmlRootElement(name = "PolicyRule")
public class PolicyRule extends PolicyWeightedItem<PolicyRuleID> implements Comparable<PolicyRule>, IDescriptor<String>
{
    public PolicyRule()
    {
    }

    /**
     * Copies a rule field by field. Each check is rebuilt through the PolicyCheck copy constructor
     * and keyed by the copy's own ID. The policy and parent item are shared by reference, and a
     * null source throws IllegalArgumentException.
     */
    public PolicyRule(final PolicyRule policyRule)
    {
        if(policyRule == null)
            throw new IllegalArgumentException("The policy rule parameter cannot be null");

        setTypedID(new PolicyRuleID(policyRule.getTypedID()));

        if(policyRule.getPolicy() != null)
            setPolicy(policyRule.getPolicy());

        if(policyRule.getParentItem() != null)
            setParentItem(policyRule.getParentItem());

        setTitle(policyRule.getTitle());
        setDescription(policyRule.getDescription());
        setWeight(policyRule.getWeight());

        // addAll puts the source's elements into this rule's own sets, so later edits to the
        // source's CCE sets do not reach the copy.
        m_cceItemIDs.addAll(policyRule.getCCEItemIDs());
        m_cceItemNames.addAll(policyRule.getCCEItemNames());

        setPlatforms(policyRule.getPlatforms());

        for (PolicyCheck policyCheck : policyRule.getPolicyChecks())
        {
            PolicyCheck pc = new PolicyCheck(policyCheck);
            m_policyChecks.put(pc.getID(), pc);
        }

        m_role = policyRule.getRole();
        m_severity = policyRule.getSeverity();

        // Fresh lists keep rationale and remediation edits on the copy from reaching the source.
        m_rationales = new ArrayList<String>(policyRule.getRationales());
        m_remediations = new ArrayList<String>(policyRule.getRemediations());

        setPolicySelectedChecks(policyRule.getPolicySelectedChecks());
    }

    /**
     * Sets only the typed ID, so policy, parent item and platforms keep their inherited defaults.
     */
    public PolicyRule(PolicyID policyID, String ID, String version, IPolicyItemParent parentItem)
    {
        setTypedID(new PolicyRuleID(policyID, ID, version));
    }

    public PolicyRule(Policy policy, String ID, String version, IPolicyItemParent parentItem)
    {
        this(policy, ID, version, parentItem, null);
    }

    /**
     * policy must be non-null because its typed ID is read to build the rule ID. weight is passed
     * to the superclass unchanged, and null is allowed. Platforms start as an empty list.
     */
    public PolicyRule(Policy policy, String ID, String version, IPolicyItemParent parentItem, BigDecimal weight)
    {
        super(policy, parentItem, weight);
        setTypedID(new PolicyRuleID(policy.getTypedID(), ID, version));
        setPlatforms(Collections.<String>emptyList());
    }


    public PolicyRule(PolicyID policyID, String ID, String version)
    {
        setTypedID(new PolicyRuleID(policyID, ID, version));
    }

    /**
     * Returns a new HashSet of the map's values. Changes to the returned set do not touch the
     * rule, and the ID ordering is lost.
     */
    @XmlTransient
    public Collection<PolicyCheck> getPolicyChecks()
    {
        return new HashSet<PolicyCheck>(m_policyChecks.values());
    }

    /**
     * Merges rather than replaces: existing checks stay, and a check whose ID is already present
     * overwrites the old entry.
     */
    public void setPolicyChecks(Collection<PolicyCheck> policyChecks)
    {
        if (policyChecks == null)
            throw new IllegalArgumentException("The policy checks parameter cannot be null");

        for (PolicyCheck policyCheck : policyChecks)
            m_policyChecks.put(policyCheck.getID(), policyCheck);
    }

    /**
     * Each ID gets a placeholder PolicyCheck built from the ID alone, replacing any check already
     * stored under that ID. On XML read, the adapter's TreeSet reaches the rule through this
     * setter.
     */
    public void setPolicyCheckIDs(Set<PolicyCheckID> policyCheckIDs)
    {
        if (policyCheckIDs == null)
            throw new IllegalArgumentException("The policy check ID parameters cannot be null");

        for (PolicyCheckID policyCheckID : policyCheckIDs)
            m_policyChecks.put(policyCheckID, new PolicyCheck(policyCheckID));
    }

    public void addPolicyCheck(PolicyCheck policyCheck)
    {
        if(policyCheck == null)
            throw new IllegalArgumentException("The policy check parameter cannot be null"); 

        m_policyChecks.put(policyCheck.getID(), policyCheck);
    }
    
    /**
     * A null argument is ignored, and the given checks are added to whatever set is already held.
     */
    public void setPolicySelectedChecks(final Set<PolicyCheckAndComplexCheck> selectedCheckProxy){
        if (selectedCheckProxy == null)
            return;

        m_policySelectedChecks.addAll(selectedCheckProxy);
    }

    @XmlElement(name = "selected-checks")
    @XmlJavaTypeAdapter(value=PolicyComplexCheckAdapter.class)
    public Set<PolicyCheckAndComplexCheck> getPolicySelectedChecks(){
    	return m_policySelectedChecks;
    }
    
    /**
     * Returns null when no check is selected. Otherwise it returns the first element the HashSet
     * iterator yields, which is the only element after an XML read.
     */
    @XmlTransient
    public PolicyCheckAndComplexCheck getPolicySelectedCheck(){
    	if (m_policySelectedChecks == null){
    		return null;
    	}
    	if(m_policySelectedChecks.isEmpty()){
    		return null;
    	}
    	return m_policySelectedChecks.iterator().next();
    }
    
    /**
     * Kept out of XML. The flag is also not used by equals, hashCode or hasDifferences.
     */
    @XmlTransient
    public void setDependencyRule(boolean isDependent){
    	m_isDependencyRule = isDependent;
    }

    public boolean isDependencyRule(){
    	return m_isDependencyRule; 
    }

    /**
     * Returns the live key set of the TreeMap in PolicyCheckID order, so removing an ID through it
     * also removes that check.
     */
    @XmlElement(name = "policy-check-ids")
    @XmlJavaTypeAdapter(value=PolicyCheckIDListAdapter.class)
    public Set<PolicyCheckID> getPolicyCheckIDs()
    {
        return m_policyChecks.keySet();
    }

    /**
     * Returns null when no check is stored under the given ID.
     */
    public PolicyCheck getPolicyCheck(PolicyCheckID policyCheckID)
    {
        if(policyCheckID == null)
            throw new IllegalArgumentException("The policy check ID parameter cannot be null");

        return m_policyChecks.get(policyCheckID);
    }

    /**
     * Returns false when the ID is already present.
     */
    public boolean addCCEItemID(CCEItem.CCEItemID cceItemID)
    {
        if(cceItemID == null)
            throw new IllegalArgumentException("CCE item ID cannot be null for rule: " + getID());

        return m_cceItemIDs.add(cceItemID);
    }

    /**
     * Read-only view; add IDs through addCCEItemID or replace the whole set with setCCEItemIDs.
     */
    @XmlTransient
    public Set<CCEItem.CCEItemID> getCCEItemIDs()
    {
        return Collections.unmodifiableSet(m_cceItemIDs);
    }

    public boolean addCCEItemName(String name)
    {
        if(name == null)
            throw new IllegalArgumentException("CCE item name cannot be null for rule: " + getID());

        return m_cceItemNames.add(name);
    }

    /**
     * Stores the caller's set itself, so later edits by the caller show up here. addCCEItemID then
     * writes into that same set.
     */
    public void setCCEItemIDs(Set<CCEItem.CCEItemID> cceItemIDs)
    {
        if(cceItemIDs == null)
            throw new IllegalArgumentException("The cceItemIDs parameter cannot be null.");

        m_cceItemIDs = cceItemIDs;
    }

    /**
     * Unlike getCCEItemIDs, this returns the live, modifiable set.
     */
    public Set<String> getCCEItemNames()
    {
        return m_cceItemNames;
    }

    public void setRole(PolicyRuleRole role)
    {
        m_role = role;
    }

    @XmlAttribute(name = "role")
    public PolicyRuleRole getRole()
    {
        return m_role;
    }

    /**
     * The severity attribute is mapped through the setter, while role is mapped through its
     * getter.
     */
    @XmlAttribute(name = "severity")
    public void setSeverity(PolicyRuleSeverity severity)
    {
        m_severity = severity;
    }

    public PolicyRuleSeverity getSeverity()
    {
        return m_severity;
    }

    public void setRationales(List<String> rationales)
    {
        m_rationales = rationales;
    }

    public List<String> getRationales()
    {
        return m_rationales;
    }

    public void setRemediations(List<String> remediations)
    {
        m_remediations = remediations;
    }

    public List<String> getRemediations()
    {
        return m_remediations;
    }

    /**
     * Orders by policy first, then by rule ID ignoring case, so "R1" and "r1" under the same
     * policy compare as 0. Both rules need a non-null policy.
     */
    @Override
    public int compareTo(PolicyRule policyRule)
    {
        int result = this.getPolicy().compareTo(policyRule.getPolicy());

        if(result == 0)
            result = this.getID().compareToIgnoreCase(policyRule.getID());

        return result;      
    }

    /**
     * The rule ID lives in the typed ID fixed at construction, so this always throws.
     */
    @Override
    public void setID(String id)
    {
        throw new UnsupportedOperationException("Unable to set the rule ID. The ID has already been set: " + getID());
    }

    /**
     * Name is an alias for the title, and setName rejects null.
     */
    @XmlTransient
    public String getName()
    {
        return super.getTitle();
    }

    public void setName(String name)
    {
        if(name == null)
            throw new IllegalArgumentException("The name cannot be null.");

        setTitle(name);
    }

    /**
     * Beyond the superclass checks, compares severity, role, the full check map (keys and
     * PolicyCheck values), rationales and remediations. CCE sets, selected checks and the
     * dependency flag are not compared here. Any argument that is not a PolicyRule throws
     * IllegalArgumentException.
     */
    @Override
    public boolean hasDifferences(BasePolicyObject<? extends BasePolicyObjectID> basePolicyObj)
    {
        if(basePolicyObj == null)
            throw new IllegalArgumentException("The base policy object parameter cannot be null");

        if(basePolicyObj instanceof PolicyRule)
        {
            PolicyRule policyRule = (PolicyRule)basePolicyObj;

            return super.hasDifferences(policyRule) ||
                !m_severity.equals(policyRule.getSeverity()) ||
                !m_role.equals(policyRule.getRole()) ||         
                !m_policyChecks.equals(policyRule.m_policyChecks) ||
                !m_rationales.equals(policyRule.m_rationales) ||
                !m_remediations.equals(policyRule.m_remediations);
        }
        else
        {
            throw new IllegalArgumentException("The object to compare against is not an instance of PolicyRule");
        }
    }

    @Override
    public void findDifferences(BasePolicyObject<? extends BasePolicyObjectID> basePolicyObject, IPolicyChangeWalker walker)
    {
        if(basePolicyObject == null)
            throw new IllegalArgumentException("The base policy object parameter cannot be null");

        if(walker == null)
            throw new IllegalArgumentException("The walker parameter cannot be null");

        // The walker is told only when a difference exists, with this rule first and the compared
        // object second.
        if(hasDifferences(basePolicyObject))
            walker.changedPolicyObject(this, basePolicyObject);
    }

    @Override
    public PolicyItem.PolicyItemType getItemType()
    {
        return PolicyItem.PolicyItemType.RULE;
    }

    @Override
    @XmlElement(name="PolicyRuleID")
    public PolicyRuleID getTypedID()
    {
        return super.getTypedID();
    }

    @Override
    public void setTypedID(PolicyRuleID id)
    {
        super.setTypedID(id);
    }

    /**
     * Role, severity and weight may be null on both sides. Checks are compared as value sets,
     * ignoring map keys. CCE data, selected checks and the dependency flag play no part in
     * equality.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        if (!(obj instanceof PolicyRule))
            return false;

        PolicyRule pr = (PolicyRule) obj;

        if (!super.equals(obj))
            return false;

        if (!ObjectUtils.equalsOrNull(getRole(), pr.getRole()))
            return false;

        if (!ObjectUtils.equalsOrNull(getSeverity(), pr.getSeverity()))
            return false;

        if (!ObjectUtils.equalsOrNull(getWeight(), pr.getWeight()))
            return false;

        if (!getPolicyChecks().equals(pr.getPolicyChecks()))
            return false;

        if (!getRationales().equals(pr.getRationales()))
            return false;

        if (!getRemediations().equals(pr.getRemediations()))
            return false;

        return true;
    }

    /**
     * Hashes the same fields equals compares, so equal rules produce equal hash codes.
     */
    @Override
    public int hashCode()
    {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.appendSuper(super.hashCode());
        hcb.append(getRole());
        hcb.append(getSeverity());
        hcb.append(getWeight());
        hcb.append(getPolicyChecks());
        hcb.append(getRationales());
        hcb.append(getRemediations());
        return hcb.toHashCode();
    }

    @Override
    public String toString()
    {
        return getTypedID().toString();
    }

    /**
     * After the superclass update, each map key has its silo ID overwritten in place and each
     * check receives the new policy ID. policyID must be non-null.
     */
    @Override
    public void setPolicyID(PolicyID policyID)
    {
        super.setPolicyID(policyID);

        for(Map.Entry<PolicyCheckID, PolicyCheck> entry : m_policyChecks.entrySet())
        {
            PolicyCheckID policyCheckID = entry.getKey();
            policyCheckID.setSiloID(policyID.getSiloID());
            PolicyCheck policyCheck = entry.getValue();
            policyCheck.setPolicyID(policyID);
        }
    }

    @Override
    public List<String> getPlatforms()
    {
        return super.getPlatforms();
    }

    /**
     * Platforms are written as a "Platforms" element through PlatformsArrayAdapter.
     */
    @Override
    @XmlElement(name="Platforms")
    @XmlJavaTypeAdapter(PlatformsArrayAdapter.class)
    public void setPlatforms(List<String> platforms)
    {
        super.setPlatforms(platforms);
    }

    /**
     * The TreeMap keeps IDs in PolicyCheckID order, and a second check with an equal ID replaces
     * the first.
     */
    private Map<PolicyCheckID, PolicyCheck> m_policyChecks = new TreeMap<PolicyCheckID, PolicyCheck>();

    /**
     * Not final because setCCEItemIDs swaps in the caller's set.
     */
    private Set<CCEItem.CCEItemID> m_cceItemIDs = new HashSet<CCEItem.CCEItemID>();
    private final Set<String> m_cceItemNames = new HashSet<String>();

    /**
     * New rules start scored (FULL) with UNKNOWN severity.
     */
    private PolicyRuleRole m_role = PolicyRuleRole.FULL;
    private PolicyRuleSeverity m_severity = PolicyRuleSeverity.UNKNOWN;

    private boolean m_isDependencyRule  = false;

    private List<String> m_rationales = new ArrayList<String>();
    private List<String> m_remediations = new ArrayList<String>();

    /**
     * After an XML read this holds at most one entry.
     */
    private Set<PolicyCheckAndComplexCheck> m_policySelectedChecks = new HashSet<PolicyCheckAndComplexCheck>();

    /**
     * JAXB carrier writing the IDs as repeated PolicyCheckID elements. The no-argument constructor
     * lets JAXB create it when reading.
     */
    private static class PolicyCheckIDArray
    {
        @XmlElement(name="PolicyCheckID")
        private PolicyCheckID[] m_policyCheckIDs;

        public PolicyCheckIDArray(Set<PolicyCheckID> policyCheckIDs)
        {
            // The array is sized to the set and then filled, so elements follow the set's
            // iteration order, which is TreeMap key order when marshalling getPolicyCheckIDs.
            m_policyCheckIDs = new PolicyCheckID[policyCheckIDs.size()];
            policyCheckIDs.toArray(m_policyCheckIDs);
        }

        public PolicyCheckIDArray() {}
    }

    /**
     * JAXB carrier writing each selected check as a "selected-check" element.
     */
    private static class PolicyComplexChecksType{
    	 @XmlElement(name = "selected-check")
    	 private PolicyCheckAndComplexCheck[] m_complexCheck;
    	    
    	 public PolicyComplexChecksType(Set<PolicyCheckAndComplexCheck> checks){
    		 m_complexCheck = new PolicyCheckAndComplexCheck[checks.size()];
             checks.toArray(m_complexCheck);
    	 }
    	 
    	 public PolicyComplexChecksType(){}
    	 
    	 public PolicyCheckAndComplexCheck[] getComplexCheckProxy(){
    		 return m_complexCheck;
    	 }
    }
    
    private static class PolicyCheckIDListAdapter extends XmlAdapter<PolicyCheckIDArray, Set<PolicyCheckID>>
    {
        @Override
        public Set<PolicyCheckID> unmarshal(PolicyCheckIDArray v) throws Exception
        {
            // An element with no PolicyCheckID children leaves the array null and yields an empty
            // TreeSet.
            Set<PolicyCheckID> policyCheckIDs = new TreeSet<PolicyCheckID>();

            if(v.m_policyCheckIDs != null)
                for(PolicyCheckID policyCheckID : v.m_policyCheckIDs)
                    policyCheckIDs.add(ObjectTracker.getSharedReference(policyCheckID));
                
            return policyCheckIDs;
        }

        @Override
        public PolicyCheckIDArray marshal(Set<PolicyCheckID> v) throws Exception
        {
            return new PolicyCheckIDArray(v);
        }
    }
    
    private static class PolicyComplexCheckAdapter extends XmlAdapter<PolicyComplexChecksType, Set<PolicyCheckAndComplexCheck>>{
    	
    	@Override
		public Set<PolicyCheckAndComplexCheck> unmarshal(final PolicyComplexChecksType v) throws Exception{
    		final PolicyCheckAndComplexCheck[] check = v.getComplexCheckProxy();
			// an empty selected-checks element carries no check
			if (check == null || check.length == 0)
				return Collections.<PolicyCheckAndComplexCheck>emptySet();
			// Only the first element survives: three selected-check elements read back as a set
			// holding the first alone.
			return Collections.singleton(check[0]);
		}

		@Override
		public PolicyComplexChecksType marshal(final Set<PolicyCheckAndComplexCheck> v) throws Exception{
			// Writing keeps every element of the set.
			return new PolicyComplexChecksType(v);
		}
    	
    }
}
