/*
 * Adds an operator string to the ID and selector pair, kept as given and returned by getOperator.
 */
package com.belbeno.assessment.policy.scap.xccdf;

public class XCCDFValueSelector extends XCCDFSimpleValue{

	private final String m_operator;
	
	public XCCDFValueSelector(final String ID, final String selector, final String operator) {
		super(ID, selector);
		this.m_operator = operator;
	}

	public String getOperator(){
		return m_operator;
	}
}
