/*
 * Adds a BigDecimal weight to the ID and selector pair; the weight is stored as passed, null
 * included, and is never recomputed here.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import java.math.BigDecimal;

public class XCCDFWeightedItemOverride extends XCCDFSimpleValue
{
    private final BigDecimal m_weight;

    public XCCDFWeightedItemOverride(final String ID, final String selector, final BigDecimal weight)
    {
        super(ID, selector);
        this.m_weight = weight;
    }

    public BigDecimal getWeight()
    {
        return this.m_weight;
    }
}
