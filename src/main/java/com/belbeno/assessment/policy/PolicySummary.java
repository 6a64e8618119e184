package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.node.NodeID;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *         <p>
 *         Class for containing the simple summary of a instance of Policy executed against a particular set of
 *         nodes.
 *         </p>
 */
public class PolicySummary implements Comparable<PolicySummary>
{
    /**
     * Return a Category ID
     *
     * @return the category ID
     */
    public PolicyCategoryID getPolicyCategoryID()
    {
        return m_policyCategoryID;
    }
    
    /**
     * Sets the category ID
     *
     * @param policyCategoryID the category ID
     */
    public void setPolicyCategoryID(PolicyCategoryID policyCategoryID)
    {
        this.m_policyCategoryID = policyCategoryID;
    }

    /**
     * Create an instance of PolicySummary using the Policy.
     *
     * @param policy The policy that this summary was generated for.
     */
    public PolicySummary(Policy policy)
    {
        // Built this way, m_policyID stays null and getPolicyID answers from the policy instead.
        if (policy == null)
        {
            throw new IllegalArgumentException("Policy cannot be null.");
        }
        m_policy = policy;
        // The category is copied once here; later changes on the policy are not reflected.
        m_policyCategoryID = policy.getPolicyCategoryID(); 
    }


    /**
     * Create an instance of PolicySummary using the policy ID.
     *
     * @param policyID the ID of the policy
     * @param policyTitle the title of the policy
     * @param category the ID of the category of the policy
     */
    public PolicySummary(PolicyID policyID, String policyTitle, PolicyCategoryID category)
    {
        if (policyID == null)
        {
            throw new IllegalArgumentException("Policy ID cannot be null.");
        }

        // No policy object is attached, so setPolicyID stays allowed until setPolicy is called.
        m_policyID = policyID;
        m_policyTitle = policyTitle;
        m_policyCategoryID = category;
    }
    
    /**
     * Create an instance of PolicySummary using the policy ID.
     *
     * @param policyID the ID of the policy
     * @param policyTitle the title of the policy
     */
    public PolicySummary(PolicyID policyID, String policyTitle)
    {
        // This form leaves the category null.
        if (policyID == null)
        {
            throw new IllegalArgumentException("Policy ID cannot be null.");
        }

        m_policyID = policyID;
        m_policyTitle = policyTitle;
    }
    
    /**
     * Add the other policy summary's counts and node IDs to this one.
     *
     * @param otherPolicySummary the policy summary to add to this one.
     */
    public void addPolicySummary(PolicySummary otherPolicySummary)
    {
        if (otherPolicySummary == null)
        {
            throw new IllegalArgumentException("Cannot add a null policy summary");
        }

        // Each sum goes through its setter, so a total that wraps past Integer.MAX_VALUE to a
        // negative value throws. Counts added before the throw stay added. Title, IDs and date of
        // the other summary are not merged.
        setAssetsPassedCount(m_assetsPassedCount + otherPolicySummary.getAssetsPassedCount());
        setAssetsFailedCount(m_assetsFailedCount + otherPolicySummary.getAssetsFailedCount());
        setRulesPassedCount(m_rulesPassedCount + otherPolicySummary.getRulesPassedCount());
        setRulesFailedCount(m_rulesFailedCount + otherPolicySummary.getRulesFailedCount());
        setRulesNACount(m_rulesNACount + otherPolicySummary.getRulesNACount());

        // Node IDs merge as a set union, so a node present in both summaries appears once. The
        // counts above are simply added.
        addNodeIDs(otherPolicySummary.getNodeIDs());
    }

    /**
     * Get the benchmark ID of the policy.
     *
     * @return the benchmark ID of the policy.
     */
    public String getBenchmarkID() {
        return getPolicyID().getPolicyBenchmarkID().getID();
    }
    
    /**
     * Get the policy used to generate this summary.
     *
     * @return the policy.
     */
    public Policy getPolicy()
    {
        return m_policy;
    }

    /**
     * Sets the policy for this policy summary.
     *
     * @param policy the policy used to generate this summary.
     */
    public void setPolicy(Policy policy)
    {
        if (policy == null)
        {
            throw new IllegalArgumentException("Policy cannot be null.");
        }

        this.m_policy = policy;
    }
    
    /**
     * Fetches the policy ID instance.
     *
     * @return The policy ID instance if assigned. May return null.
     */
    public PolicyID getPolicyID()
    {
        // An attached policy takes precedence over any ID set earlier with setPolicyID.
        if(m_policy != null)
        {
            return m_policy.getTypedID();
        }

        return m_policyID;
    }

    /**
     * Set the Policy ID instance.
     *
     * @param policyID the ID of the policy
     *
     * @throws IllegalArgumentException if the policy has already been set.
     */
    public void setPolicyID(PolicyID policyID)
    {
        // Once a policy is attached, the ID comes from it, so an explicit ID is refused. Calling
        // setPolicy after setPolicyID is still allowed, and the policy's ID then wins.
        if(m_policy != null)
        {
            throw new IllegalArgumentException(
                "Policy is already set for this object."
            );
        }

        if(policyID == null)
        {
            throw new IllegalArgumentException(
                "Policy ID cannot be null."
            );
        }

        this.m_policyID = policyID;
    }

    /**
     * The surrogate ID for the policy used to generate this summary.
     *
     * @return policy surrogate ID
     */
    public PolicySurrogateID getPolicySurrogateID()
    {
        return m_policySurrogateID;
    }

    /**
     * Return a title for the policy
     *
     * @return the policy title
     */
    public String getPolicyTitle()
    {
        return m_policyTitle;
    }
    
    /**
     * Sets the policy surrogate ID for the policy used to generate this summary.
     *
     * @param policySurrogateID the surrogate ID for the policy.
     */
    public void setPolicySurrogateID(PolicySurrogateID policySurrogateID)
    {
        this.m_policySurrogateID = policySurrogateID;
    }
    
    /**
     * Sets the policy title
     *
     * @param policyTitle the title of the policy
     */
    public void setPolicyTitle(String policyTitle)
    {
        m_policyTitle = policyTitle;
    }

    /**
     * Gets the flag to indicate if all the rules for this policy are not applicable or if the policy is empty.
     *
     * @return true if all the rules in the policy are NA or if the rules are empty, otherwise false.
     */
    public boolean isNotApplicable()
    {
        // An empty policy also counts as not applicable, which keeps the rule ratio from dividing
        // by zero.
        return isOnlyNotApplicable() || isEmptyPolicy();
    }

    /**
     * Flag to indicate if all the rules in the policy are not applicable.
     *
     * @return true if all the rules are not applicable, otherwise false.
     */
    private boolean isOnlyNotApplicable()
    {
        // For example, 0 passed, 0 failed and 3 NA gives true; any pass or fail makes it false.
        return m_rulesFailedCount == 0 && m_rulesPassedCount == 0 && m_rulesNACount > 0;
    }

    /**
     * Flag to indicate if the rules are empty.
     *
     * @return true if all the rules are empty, otherwise false.
     */
    private boolean isEmptyPolicy()
    {
        return (m_rulesFailedCount + m_rulesPassedCount + m_rulesNACount) == 0;
    }

    /**
     * Gets the fraction of rules that are compliant.
     *
     * @return the fraction of the rules that passed or were not applicable, or -1 if the policy is not applicable.
     */
    public float getRuleCompliancePercentage()
    {
        // if the policy is NA or empty, then all rules are NA.
        if (isNotApplicable())
        {
            // -1 is a sentinel that callers must check before treating the value as a ratio.
            return -1;
        }

        // NA rules count as compliant. The result is a fraction from 0 to 1, not scaled to 100.
        // For example, 6 passed, 2 failed and 2 NA gives 8 / 10 = 0.8. The denominator is never
        // zero here because the empty case returned above.
        return (float)(m_rulesPassedCount + m_rulesNACount) / (float)(m_rulesPassedCount + m_rulesFailedCount + m_rulesNACount);
    }
    
    /**
     * Returns true if the assets are fully compliant
     * 
     * @return true if the assets are fully compliant
     */
    public boolean isAssetsCompliant() {
        // This is true exactly when no asset failed, including when there are no assets at all.
        return m_assetsPassedCount == m_assetsFailedCount + m_assetsPassedCount;
    }

    /**
     * Gets the fraction of assets that are compliant.
     *
     * @return fraction of assets that are compliant, or 0 if there are no assets.
     */
    public float getAssetCompliancePercentage()
    {
        if (m_assetsFailedCount + m_assetsPassedCount == 0)
        {
            // This guards against 0/0, which would give NaN. For the same empty case this reports
            // 0 while isAssetsCompliant reports true.
            return 0.0f;
        }

        // For example, 3 passed and 1 failed gives 0.75.
        return (float) m_assetsPassedCount / (float) (m_assetsFailedCount + m_assetsPassedCount);
    }

    /**
     * Gets the number of completed assessments that passed their policy assessment.
     *
     * @return the number of assessments that successfully passed.
     */
    public int getAssetsPassedCount()
    {
        return m_assetsPassedCount;
    }

    /**
     * Sets the number of completed assessments that passed their policy assessment.
     *
     * @param assetsPassedCount the number of assessments that successfully passed.
     */
    public void setAssetsPassedCount(int assetsPassedCount)
    {
        // All count setters reject negatives. The increment methods below do not go through this
        // check.
        if (assetsPassedCount < 0)
        {
            throw new IllegalArgumentException("Assets passed count cannot be less than 0.");
        }

        this.m_assetsPassedCount = assetsPassedCount;
    }

    /**
     * Gets the number of assessments that failed to pass their policy assessment.
     *
     * @return the number of failed assessments
     */
    public int getAssetsFailedCount()
    {
        return m_assetsFailedCount;
    }

    /**
     * Sets the number of assessments that failed to pass their policy assessment.
     *
     * @param assetsFailedCount the number of failed assessments
     */
    public void setAssetsFailedCount(int assetsFailedCount)
    {
        if (assetsFailedCount < 0)
        {
            throw new IllegalArgumentException("Assets falied count cannot be less than 0.");
        }

        this.m_assetsFailedCount = assetsFailedCount;
    }

    public int getRulesPassedCount()
    {
        return m_rulesPassedCount;
    }

    public void setRulesPassedCount(int rulesPassedCount)
    {
        if (rulesPassedCount < 0)
        {
            throw new IllegalArgumentException("Rules passed count cannot be less than 0.");
        }
        this.m_rulesPassedCount = rulesPassedCount;
    }

    public int getRulesFailedCount()
    {
        return m_rulesFailedCount;
    }

    public void setRulesFailedCount(int rulesFailedCount)
    {
        if (rulesFailedCount < 0)
        {
            throw new IllegalArgumentException("Rules falied count cannot be less than 0.");
        }
        this.m_rulesFailedCount = rulesFailedCount;
    }

    public int getRulesNACount()
    {
        return m_rulesNACount;
    }
    
    public void setRulesNACount(int rulesNACount)
    {
        if (rulesNACount < 0)
        {
            throw new IllegalArgumentException("Rules not appliocable count cannot be less than 0.");
        }
        this.m_rulesNACount = rulesNACount;
    }

    /**
     * Increase the pass count for assets
     */
    public void incrementAssetPassCount()
    {
        m_assetsPassedCount++;
    }
    
    /**
     * Increase the fail count for assets
     */
    public void incrementAssetFailCount()
    {
        m_assetsFailedCount++;
    }
    
    /**
     * Used to set the date for all node assessments generated against this policy.
     * The time of day is stripped off of the incoming date prior to assignment.
     *
     * @param date The date to assign to all child node assessments.
     */
    public void setDate(Date date)
    {
        if(date == null)
        {
            // A null date leaves any previously stored date unchanged.
            return;
        }
        
        // Calendar.getInstance uses the JVM default time zone, so the stored value is midnight in
        // that zone, not UTC midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        m_date = cal.getTime();
    }
    
    /**
     * Gets the date that this assessment was taken.
     *
     * @return the date of this assessment. Previously stripped down version.
     */
    public Date getDate()
    {
        return m_date;
    }
    
    /**
     * Returns the total number of rules that were defined in this policy.
     *
     * @return The total number of rules in this policy.
     */
    public int getTotalNumberRules()
    {
        return m_rulesPassedCount + m_rulesFailedCount + m_rulesNACount;
    }

    /**
     * Evaluate all the rules to see if they have passed. If the sum of the
     * Passed and NA counts equals the total number of rules
     * then it is assumed that all rules have passed.
     *
     * @return true if all rules have passed, otherwise false.
     */
    public boolean isRuleCompliant()
    {
        // This is true whenever no rule failed, including a policy with no rules.
        int passRulesTotal = m_rulesPassedCount + m_rulesNACount;
        return passRulesTotal == getTotalNumberRules();
    }

    /**
     * Determine the policy result type based on the rules that have
     * failed, passed or have been deemed not applicable.
     *
     * @return Not applicable if all rules are NA otherwise pass or fail.
     */
    public PolicyResultType getPolicyResultType()
    {
        // This test must come first, because an empty policy also satisfies isRuleCompliant and
        // would otherwise be reported as PASS.
        if (isNotApplicable())
        {
            return PolicyResultType.NOT_APPLICABLE;
        }

        else if (isRuleCompliant())
        {
            return PolicyResultType.PASS;
        }

        return PolicyResultType.FAIL;
    }

    /**
     * Add a Node ID to the collection to indicate this policy summary applies to it.
     *
     * @param nodeID The NodeID associated to this policy summary.
     */
    public void addNodeID(NodeID nodeID)
    {
        if (nodeID == null)
        {
            throw new IllegalArgumentException("Cannot add a null nodeID");
        }

        // IDs are kept in a TreeSet, so duplicates are ignored and NodeID ordering decides both
        // equality and iteration order.
        m_nodes.add(nodeID);
    }

    /**
     * Add a Node ID collection to indicate this policy summary applies to it.
     *
     * @param nodeIDs The NodeIDs associated to this policy summary.
     */
    public void addNodeIDs(Collection<NodeID> nodeIDs)
    {
        if (nodeIDs == null)
        {
            throw new IllegalArgumentException("The collection of node IDs cannot be null");
        }

        // A null element inside the collection makes the TreeSet throw NullPointerException.
        m_nodes.addAll(nodeIDs);
    }

    /**
     * Gets the last node ID in the collection of node IDs.
     *
     * @return the last node ID in the collection, or null if no node IDs are present.
     */
    public NodeID getLastNode()
    {
        if (!m_nodes.isEmpty())
        {
            // This is the greatest NodeID in the set's sort order, not the most recently added
            // one.
            return m_nodes.last();
        }

        return null;
    }

    /**
     * Gets the list of Node IDs that this summary applies to.
     *
     * @return the list of node ID objects
     */
    public Set<NodeID> getNodeIDs()
    {
        // This returns the live set, so callers that modify it change this summary's nodes.
        return m_nodes;
    }
    
    /**
     * Compares this object with the specified Policy summary for order.  Returns a negative integer, zero, or a
     * positive integer as this object is less than, equal to, or greater than the specified object.
     *
     * @param policySummary the object to be compared.
     *
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the
     *         specified object.
     */
    @Override
    public int compareTo(PolicySummary policySummary)
    {
        if (policySummary == null)
        {
            // A null argument compares as equal instead of throwing.
            return 0;
        }

        //if the other summary has more assets involved, this one sorts after it.
        if ((policySummary.getAssetsPassedCount() + policySummary.getAssetsFailedCount() >
                getAssetsPassedCount() + getAssetsFailedCount()))
        {
            // Ordering is by total asset count, largest first. With 5 assets in the other and 3 in
            // this one, this summary sorts after it.
            return 1;
        }

        //if this summary has more assets involved, it sorts first.
        if ((policySummary.getAssetsPassedCount() + policySummary.getAssetsFailedCount() <
                getAssetsPassedCount() + getAssetsFailedCount()))
        {
            return -1;
        }

        //Otherwise compare on the benchmark IDs.
        return policySummary.getPolicyID().getPolicyBenchmarkID().getID().compareToIgnoreCase(getPolicyID().getPolicyBenchmarkID().getID());
    }

    /**
     * The Policy ID that has been assessed and from which this summary has been constructed.
     */
    private PolicyID m_policyID;
    
    /**
     * The surrogate ID for the policy.
     */
    private PolicySurrogateID m_policySurrogateID;
    
    /**
     * The title for the policy
     */
    private String m_policyTitle;
    
    /**
     * The policy category ID
     */
    private PolicyCategoryID m_policyCategoryID;
    
    /**
     * The number of assets that have passed their assessments
     */
    private int m_assetsPassedCount;
    
    /**
     * The number of assets that have failed their assessments
     */
    private int m_assetsFailedCount;
    
    /**
     * The number of rules that passed
     */
    private int m_rulesPassedCount;
    
    /**
     * The number of rules that failed
     */
    private int m_rulesFailedCount;

    /**
     * The number of rules that are not applicable
     */
    private int m_rulesNACount;
    
    /**
     * The date that these assessments were generated, with the time of day stripped.
     */
    private Date m_date;
    
    /**
     * When set, this policy's ID overrides m_policyID in getPolicyID.
     */
    private Policy m_policy;
    
    /**
     * The node IDs that this summary applies to.
     */
    private SortedSet<NodeID> m_nodes = new TreeSet<>();
}
