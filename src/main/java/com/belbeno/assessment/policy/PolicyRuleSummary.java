/*
 * Holds, for one policy rule, its title, description and counts of compliant and non-compliant
 * assets. Two predicates on those counts report an empty summary or full compliance.
 */
package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyRuleID;

/**
 * Summary of asset compliance counts for a policy rule.
 */
public class PolicyRuleSummary {
    public PolicyRuleSummary(PolicyRuleID policyRuleID) {
        m_policyRuleID = policyRuleID;
    }

    public PolicyRuleID getPolicyRuleID() {
        return m_policyRuleID;
    }

    public void setPolicyRuleTitle(String policyRuleTitle) {
        m_policyRuleTitle = policyRuleTitle;
    }

    /**
     * Falls back to the rule's own ID when no title has been set.
     */
    public String getPolicyRuleTitle() {
        if(m_policyRuleTitle == null)
            return this.m_policyRuleID.getID();
        else
            return m_policyRuleTitle;
    }

    public void setDescription(String description) {
        this.m_description = description;
    }

    public String getDescription() {
        return m_description;
    }

    /**
     * Empty when the two counts sum to zero, as with 0 compliant and 0 non-compliant.
     */
    public boolean isEmptySummary() {
        return m_numCompliantAssets + m_numNonCompliantAssets == 0;
    }

    /**
     * Requires at least one compliant asset, so a 0/0 summary is empty but not all-compliant.
     */
    public boolean isAllAssetsCompliant() {
        return m_numCompliantAssets > 0 && m_numNonCompliantAssets == 0;
    }

    public void setCompliantAssets(int compliant) {
        m_numCompliantAssets = compliant;
    }

    public void setNonCompliantAssets(int notCompliant) {
        m_numNonCompliantAssets = notCompliant;
    }

    public int getNonCompliantAssets() {
        return m_numNonCompliantAssets;
    }

    public int getCompliantAssets() {
        return m_numCompliantAssets;
    }

    private int m_numCompliantAssets;
    private int m_numNonCompliantAssets;
    private String m_policyRuleTitle;
    private String m_description;
    private PolicyRuleID m_policyRuleID;
}
