/*
 * Creates a new RuleResultType from a shared static factory and fills it as a rule is evaluated:
 * rule ID, result status, severity, weight and role, override objects taken from override proxies,
 * idents and fixes copied from the evaluated rule, and check entries that point into an ARF report
 * by ID.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.model.scap.jaxb.xccdf114.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf114.CheckType;
import com.belbeno.model.scap.jaxb.xccdf114.ObjectFactory;
import com.belbeno.model.scap.jaxb.xccdf114.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf114.Rule;
import com.belbeno.model.scap.jaxb.xccdf114.RuleResultType;

import java.math.BigDecimal;

/**
 * {@link IXCCDFRuleResultTypeProxy} implementation for XCCDF version 1.1.4
 */
public class XCCDFRuleResultType114Proxy extends BaseXCCDFProxy<RuleResultType> implements IXCCDFRuleResultTypeProxy<RuleResultType> {

    /**
     * Basic constructor
     */
    public XCCDFRuleResultType114Proxy() {
        super(ms_objectFactory.createRuleResultType());
    }
    
    @Override
    public void setMetaData(IXCCDFRuleItemProxy<?> ruleProxy) {
	    // The proxied item must be a 1.1.4 Rule or this cast throws ClassCastException; idents and
	    // fixes are appended, so calling this twice lists them twice.
	    Rule rule = (Rule)ruleProxy.getProxiedItem();
	    m_item.getIdents().addAll(rule.getIdents());
	    m_item.getFixes().addAll(rule.getFixes());
    }

    @Override
    public void setRuleID(String ruleID) {
        m_item.setIdref(ruleID);
    }

    @Override
    public void setResultStatus(String status) {
        m_item.setResult(status);
    }

    @Override
    public void addOverrideTypeProxy(IXCCDFOverrideTypeProxy<?> overrideTypeProxy) {
        // The override proxy must wrap a 1.1.4 OverrideType; that object itself is added, not a
        // copy.
        m_item.getOverrides().add((OverrideType)overrideTypeProxy.getProxiedItem());
    }

    @Override
    public void addComplexCheck(String string, String arfReportID, IXCCDFCheckProxy checkProxy) {

    }

    @Override
    public void addCheck(String system, String arfReportID, String def, Boolean negate, String selector) {
        // Each call adds one check with a single content reference; for arfReportID "r1" and def
        // "def:1" the reference gets href "#r1" and name "def:1", a fragment link within the same
        // document.
        CheckType checkType = new CheckType();
        CheckContentRefType checkContentRefType = new CheckContentRefType();
        checkType.getCheckContentReference().add(checkContentRefType);
        checkType.setSystem(system);
        checkType.setSelector(selector);
        checkContentRefType.setHref("#" + arfReportID);
        checkContentRefType.setName(def);
        m_item.getChecks().add(checkType);
    }

    @Override
    public void setRuleSeverity(String value) {
	    // Severity, weight and role are stored on the result as given, with no validation.
	    m_item.setSeverity(value);	    
    }

    @Override
    public void setRuleWeight(BigDecimal value) {
	    m_item.setWeight(value);
    }

    @Override
    public void setRuleRole(String value) {
        m_item.setRole(value);        
    }


    private static final ObjectFactory ms_objectFactory = new ObjectFactory();
}
