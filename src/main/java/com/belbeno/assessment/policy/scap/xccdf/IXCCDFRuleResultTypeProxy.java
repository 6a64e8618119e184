/*
 * Setters that fill one rule result on a proxied item: rule ID, status, severity, weight and role,
 * plus any overrides, checks and complex checks.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.scap.ISCAPProxy;

import java.math.BigDecimal;

public interface IXCCDFRuleResultTypeProxy<T> extends ISCAPProxy<T>
{
	void setRuleID(String value);

	void setResultStatus(String value);

	void setRuleSeverity(String value);

	void setRuleWeight(BigDecimal value);

	void setRuleRole(String value);

	void addOverrideTypeProxy(IXCCDFOverrideTypeProxy<?> overrideTypeProxy);

	/**
	 * Rule metadata comes from a rule item proxy rather than from separate values.
	 */
	void setMetaData(IXCCDFRuleItemProxy<?> proxy);

	void addComplexCheck(String name, String operator, IXCCDFCheckProxy checkResultProxy);

	void addCheck(String status, String name, String system, Boolean multicheck, String text);
}
