/*
 * Holds a rule override: the ID, selector and weight of the parent class plus a role and a
 * severity, both stored as given and returned unchanged.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import java.math.BigDecimal;

public class XCCDFRuleOverride extends XCCDFWeightedItemOverride {
	private final String m_role;
	private final String m_severity;

	public XCCDFRuleOverride(final String ID, final String selector, final BigDecimal weight, final String role, final String severity) {
		super(ID, selector, weight);
		this.m_role = role;
		this.m_severity = severity;
	}

	public String getRole() {
		return this.m_role;
	}

	public String getSeverity() {
		return this.m_severity;
	}

}
