package com.belbeno.assessment.policy;

import com.google.common.base.Objects;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.user.User;
import com.belbeno.util.ObjectUtils;

import java.util.Date;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Overrides sort by submission date, newest first. The state starts as UNDER_REVIEW.
 */
public abstract class BasePolicyOverride implements Comparable<BasePolicyOverride>
{
    /**
     * Unique identifier for a policy override.
     */
    public static class PolicyOverrideID extends TypeSafeLongID
    {
        /**
         * Constructor for the provided parameter.
         * 
         * @param overrideID the override ID; it must be positive
         */
        public PolicyOverrideID(Long overrideID)
        {
            // super must be the first statement, so validation runs after it. A null Long fails
            // with NullPointerException when it is unboxed in the check.
            super(overrideID);

            // Zero and negative values are rejected, so the smallest valid ID is 1.
            if ((overrideID <= 0))
            {
                throw new IllegalArgumentException("Invalid override ID specified");
            }
        }
    }

    public void setOldResultType(PolicyCheckResultType oldResultType)
    {
        m_oldResultType = oldResultType;
    }

    public PolicyCheckResultType getOldResultType()
    {
        return m_oldResultType;
    }

    public void setNewResultType(PolicyCheckResultType newResultType)
    {
        m_newResultType = newResultType;
    }

    public PolicyCheckResultType getNewResultType()
    {
        return m_newResultType;
    }

    public void setSubmittedUser(User submittedUser)
    {
        m_submittedUser = submittedUser;
    }

    public User getSubmittedUser()
    {
        return m_submittedUser;
    }

    public void setApprovedUser(User approvedUser)
    {
        m_approvedUser = approvedUser;
    }

    public User getApprovedUser()
    {
        return m_approvedUser;
    }

    public void setRemark(String remark)
    {
        m_remark = remark;
    }

    public String getRemark()
    {
        return m_remark;
    }

    public void setSubmittedDate(Date submittedDate)
    {
        m_submittedDate = submittedDate;
    }

    public Date getSubmittedDate()
    {
        return m_submittedDate;
    }

    public void setApprovedDate(Date approvedDate)
    {
        m_approvedDate = approvedDate;
    }

    public Date getApprovedDate()
    {
        return m_approvedDate;
    }

    public void setExpiredDate(Date expiredDate)
    {
        m_expiredDate = expiredDate;
    }

    public Date getExpiredDate()
    {
        return m_expiredDate;
    }

    public boolean isApproved()
    {
        return VulnerabilityExceptionState.APPROVED.equals(m_state);
    }

    public boolean isRejected()
    {
        return VulnerabilityExceptionState.REJECTED.equals(m_state);
    }

    public boolean isUnderReview()
    {
        return VulnerabilityExceptionState.UNDER_REVIEW.equals(m_state);
    }

    public boolean isDeleted()
    {
        return VulnerabilityExceptionState.DELETED.equals(m_state);
    }

    public boolean isExpired()
    {
        // A null expiry date means the override never expires. The check compares against the
        // current clock on each call.
        return m_expiredDate == null ? false : m_expiredDate.before(new Date());
    }

    public VulnerabilityExceptionState getState()
    {
        return m_state;
    }

    /**
     * Sets the new state of this policy override.
     * 
     * @param state
     *            is the new state of this policy override.
     * @throws IllegalArgumentException
     *             is thrown when state parameter is null.
     */
    public void setState(VulnerabilityExceptionState state)
    {
        if (state == null)
        {
            throw new IllegalArgumentException("State cannot be null.");
        }

        m_state = state;
    }

    /**
     * This is an optional reason for why a vulnerability exception set to a state of under_review was left in that
     * state.
     * 
     * @param reviewReason is an optional reason for why a vulnerability exception was left in under_review.
     */
    public void setReviewReason(String reviewReason)
    {
        m_reviewReason = reviewReason;
    }

    /**
     * This is an optional reason for why a vulnerability exception exists in an under_review state.
     * 
     * @return an optional reason for why a vulnerability exception exists in an under_review state.
     */
    public String getReviewReason()
    {
        return m_reviewReason;
    }

    /**
     * @param policyOverrideID the policy override ID for this policy override instance.
     */
    public void setPolicyOverrideID(PolicyOverrideID policyOverrideID)
    {
        if (policyOverrideID == null)
        {
            throw new IllegalArgumentException("Policy override ID cannot be null.");
        }

        m_policyOverrideID = policyOverrideID;
    }

    /**
     * @return the ID for this policy override. Returns null if an ID has not been set
     *         using the {@link BasePolicyOverride#setPolicyOverrideID} method call.
     */
    public PolicyOverrideID getPolicyOverrideID()
    {
        return m_policyOverrideID;
    }

    public void setAssetID(AssetID assetID)
    {
        m_assetID = assetID;
    }

    public AssetID getAssetID()
    {
        return m_assetID;
    }

    /**
     * @return true if the scope of this override is all the devices within a silo.
     */
    public boolean isGlobal()
    {
        // getScope must not return null, or these scope checks throw.
        return getScope().equals(VulnerabilityExceptionScope.ALL_DEVICE);
    }

    public boolean isSingleDevice()
    {
        return getScope().equals(VulnerabilityExceptionScope.SINGLE_DEVICE);
    }

    public boolean isSingleInstance()
    {
        return getScope().equals(VulnerabilityExceptionScope.INSTANCE_ON_DEVICE);
    }

    /**
     * Returns the scope of this override. Override scopes can be for a single instance on a
     * device, a single device for one or more instances, or all device within a silo for one
     * or more instances.
     *
     * @return is the scope of this override.
     */
    public abstract VulnerabilityExceptionScope getScope();

    /**
     * This can be used to indicate which rule in a given policy or composite policy that this override
     * applies to.
     *
     * @return the identifier for the rule this override applies to or null if this override applies to the policy.
     */
    public PolicyRuleID getPolicyRuleID()
    {
        return m_policyRuleID;
    }

    /**
     * Associates the given identifier to indicate which rule in any given policy this override
     * applies to.
     */
    public void setPolicyRuleID(PolicyRuleID policyRuleID)
    {
        m_policyRuleID = policyRuleID;
    }

    @Override
    public int compareTo(BasePolicyOverride o)
    {
        // The operands are swapped so that sorting puts the latest submission first. Both
        // submitted dates must be non-null.
        return o.getSubmittedDate().compareTo(getSubmittedDate());
    }

    protected void init(User submittedUser, PolicyCheckResultType oldResultType, PolicyCheckResultType newResultType, String remark)
    {
        // All arguments are validated before any field is set, so a rejected call leaves the
        // override unchanged.
        if (submittedUser == null)
        {
            throw new IllegalArgumentException("Submitted user cannot be null.");
        }

        if (oldResultType == null)
        {
            throw new IllegalArgumentException("Previous result type cannot be null.");
        }

        if (newResultType == null)
        {
            throw new IllegalArgumentException("Result type cannot be null.");
        }

        if (remark == null)
        {
            throw new IllegalArgumentException("Remark cannot be null.");
        }

        setSubmittedUser(submittedUser);
        setOldResultType(oldResultType);
        setNewResultType(newResultType);
        setRemark(remark);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof BasePolicyOverride))
        {
            return false;
        }

        BasePolicyOverride override = (BasePolicyOverride) obj;

        // Identity is the asset, both result types, submission date, submitter and rule. State,
        // remark, approval, expiry and override ID are ignored. Result types, submitted date and
        // submitter must be non-null, while asset and rule ID may be null.
        return ObjectUtils.equalsOrNull(m_assetID, override.m_assetID) &&
                m_newResultType.equals(override.m_newResultType) &&
                m_oldResultType.equals(override.m_oldResultType) &&
                m_submittedDate.equals(override.getSubmittedDate()) &&
                m_submittedUser.getUserID() == override.m_submittedUser.getUserID() &&
                m_submittedUser.getUserName().equals(override.m_submittedUser.getUserName()) && 
                Objects.equal(m_policyRuleID, override.m_policyRuleID);
    }

    @Override
    public int hashCode()
    {
        // Uses exactly the fields compared in equals, so equal overrides hash alike.
        HashCodeBuilder hcb = new HashCodeBuilder();

        hcb.append(m_assetID);
        hcb.append(m_newResultType);
        hcb.append(m_oldResultType);
        hcb.append(m_submittedDate);
        hcb.append(m_submittedUser.getUserID());
        hcb.append(m_submittedUser.getUserName());
        hcb.append(m_policyRuleID);

        return hcb.toHashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Device ID: ").append(m_assetID).append(' ');
        sb.append("New result: ").append(m_newResultType).append(' ');
        sb.append("Old result: ").append(m_oldResultType).append(' ');
        sb.append("Remark: ").append(m_remark).append(' ');
        sb.append("Submitted date: ").append(m_submittedDate).append(' ');
        // Requires a non-null submitter, which init enforces.
        sb.append("User: ").append(m_submittedUser.getUserName());

        return sb.toString();
    }

    private PolicyCheckResultType m_oldResultType;
    private PolicyCheckResultType m_newResultType;
    private User m_submittedUser;
    private User m_approvedUser;
    private String m_remark;
    private Date m_submittedDate;
    private Date m_approvedDate;
    private Date m_expiredDate;
    /**
     * New overrides start under review, and setState never allows null.
     */
    private VulnerabilityExceptionState m_state = VulnerabilityExceptionState.UNDER_REVIEW;
    private String m_reviewReason;
    private PolicyOverrideID m_policyOverrideID;
    private AssetID m_assetID;
    /**
     * Visible to subclasses. Null means the override applies to the policy rather than to one
     * rule.
     */
    protected PolicyRuleID m_policyRuleID;
}
