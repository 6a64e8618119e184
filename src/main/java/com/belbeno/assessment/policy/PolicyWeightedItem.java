package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;

import java.math.BigDecimal;

/**
 * Base class for policy items that carry a point weight
 *
 * @param <T> the typed id
 */
public abstract class PolicyWeightedItem<T extends BasePolicyItemID> extends PolicyItem<T> {

    /**
     * This will create a policy item with the default weight.
     *
     * @param policy an instance of a {@link Policy}
     * @param ID the ID of the item (not used)
     * @param version The version (not used)
     * @param parentItem the parent (can be null)
     */
    public PolicyWeightedItem(final Policy policy,
                              final String ID,
                              final String version,
                              final IPolicyItemParent parentItem)
    {
        // Delegate
        super(policy, parentItem);
    }

    /**
     * A null weight falls back to the default of 1.00.
     */
    public PolicyWeightedItem(final Policy policy,
                              final IPolicyItemParent parentItem,
                              final BigDecimal weight)
    {
        super(policy, parentItem);
        setWeight(weight);
    }

    /**
     * Set the point weight for this item.  If null, the default weight is used.
     *
     * @param weight the weight for this item
     */
    public void setWeight(BigDecimal weight) {
        if (weight == null) {
            m_weight = DEFAULT_WEIGHT;
        } else {
            // The weight is rescaled to two places with no rounding mode. 1.5 becomes 1.50, but
            // 0.125 would need rounding and throws ArithmeticException.
            m_weight = weight.setScale(DEFAULT_WEIGHT.scale());
        }
    }

    /**
     * Get the point weight for this rule.  If it is null, then it will be set with the default of 1
     *
     * @return the weight for this rule
     */
    public BigDecimal getWeight() {
        // Never null, because the field starts at the default and setWeight maps null to the
        // default.
        return m_weight;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasDifferences(final BasePolicyObject<? extends BasePolicyObjectID> basePolicyObject) {
        if (basePolicyObject == null) {
            throw new IllegalArgumentException("The base policy object parameter cannot be null");
        }

        // equals on BigDecimal counts scale as a difference, but setWeight normalises every weight
        // to two places. That is why 1 and 1.0 compare as equal, both being stored as 1.00.
        if (basePolicyObject instanceof PolicyWeightedItem) {
            final PolicyWeightedItem<? extends BasePolicyItemID> policyWeightedItem = (PolicyWeightedItem<? extends BasePolicyItemID>)basePolicyObject;
            //Since we have weight do the base compare first then compare item specifics
            return (super.hasDifferences(basePolicyObject) ||
                    !m_weight.equals(policyWeightedItem.getWeight()));
        } else {
            throw new IllegalArgumentException("Can only compare differences of type PolicyWeightedItem");
        }
    }

    /**
     * Protected empty constructor for JAXB
     */
    protected PolicyWeightedItem() {
        // Empty constructor for JAXB
        super();
    }

    /** The point value weight for this item */
    private BigDecimal m_weight = DEFAULT_WEIGHT;

    /** Default the weight */
    private static final BigDecimal DEFAULT_WEIGHT = new BigDecimal(1).setScale(2);
}
