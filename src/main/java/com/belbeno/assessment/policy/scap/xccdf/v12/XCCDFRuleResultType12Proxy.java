/*
 * Builds the result record for one rule within an XCCDF 1.2 test result, starting from an empty
 * RuleResultType created by the shared object factory. Callers set the rule id, status, severity,
 * weight and role one by one, attach overrides, and copy idents and fixes from the rule proxy
 * through setMetaData. Checks are not copied from the rule as they are. addCheck creates a fresh
 * check, and addComplexCheck rebuilds a whole complex-check tree. In both cases every content
 * reference points at an ARF report through an href of '#' plus the report id.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.XCCDFComplexCheck12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.model.scap.jaxb.xccdf12.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;
import com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType;
import com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;
import com.belbeno.model.scap.jaxb.xccdf12.RuleResultType;

import java.math.BigDecimal;

public class XCCDFRuleResultType12Proxy extends BaseXCCDFProxy<RuleResultType> implements IXCCDFRuleResultTypeProxy<RuleResultType>
{
    public XCCDFRuleResultType12Proxy()
    {
        // ms_objectFactory is static, so it is ready here even though it is declared at the end of
        // the class.
        super(ms_objectFactory.createRuleResultType());
    }

    @Override
    public void setRuleID(String ruleID)
    {
        m_item.setIdref(ruleID);
    }

    @Override
    public void setResultStatus(String status)
    {
        m_item.setResult(status);
    }

    @Override
    public void setRuleSeverity(String severity)
    {
        m_item.setSeverity(severity);
    }

    @Override
    public void setRuleWeight(BigDecimal weight)
    {
        m_item.setWeight(weight);
    }

    @Override
    public void setRuleRole(String role)
    {
        m_item.setRole(role);
    }

    @Override
    public void addOverrideTypeProxy(IXCCDFOverrideTypeProxy<?> overrideTypeProxy)
    {
        // Only the underlying OverrideType is stored; a proxy wrapping any other type fails the
        // cast.
        m_item.getOverrides().add((OverrideType) overrideTypeProxy.getProxiedItem());
    }

    @Override
    public void setMetaData(IXCCDFRuleItemProxy<?> ruleProxy)
    {
        // The proxy must wrap a 1.2 Rule; idents and fixes are appended, so calling this twice
        // duplicates them.
        Rule rule = (Rule)ruleProxy.getProxiedItem();
        m_item.getIdents().addAll(rule.getIdents());
        m_item.getFixes().addAll(rule.getFixes());
    }

    @Override
    public void addComplexCheck(String system, String arfReportID, IXCCDFCheckProxy checkProxy)
    {
        // Only complex-check proxies are handled; any other check proxy leaves the result
        // unchanged.
        if (checkProxy instanceof XCCDFComplexCheck12Proxy) {
            ComplexCheckType resultComplexCheck = createResultComplexCheck(
                ((XCCDFComplexCheck12Proxy)checkProxy).getCheck(), arfReportID);
            m_item.setComplexCheck(resultComplexCheck);
        }
    }

    @Override
    public void addCheck(String system, String arfReportID, String def, Boolean negate, String selector)
    {
        CheckType checkType = new CheckType();
        CheckContentRefType checkContentRefType = new CheckContentRefType();
        checkType.getCheckContentReves().add(checkContentRefType);
        checkType.setSystem(system);
        checkType.setSelector(selector);

        // With report id r1 and definition d, the reference gets href '#r1' and name 'd'.
        checkContentRefType.setHref("#" + arfReportID);
        checkContentRefType.setName(def);

        // A null negate leaves the flag unset rather than writing false.
        if (negate != null) checkType.setNegate(negate);

        m_item.getChecks().add(checkType);
    }

    /**
     * Copies a complex check recursively, keeping its operator, nesting and order; a negate flag
     * is written only when it is true, and entries that are neither checks nor complex checks are
     * dropped.
     */
    private ComplexCheckType createResultComplexCheck(ComplexCheckType complexCheck, String arfReportID)
    {
        ComplexCheckType resultComplexCheckType = ms_objectFactory.createComplexCheckType();
        resultComplexCheckType.setOperator(complexCheck.getOperator());
        if (complexCheck.isNegate()) {
            resultComplexCheckType.setNegate(complexCheck.isNegate());
        }

        for (Object object : complexCheck.getChecksAndComplexChecks()) {
            if (object instanceof ComplexCheckType) {
                resultComplexCheckType.getChecksAndComplexChecks().add(
                    createResultComplexCheck((ComplexCheckType)object, arfReportID));

            } else if (object instanceof CheckType) {
                // Only the system, a true negate flag and the content-reference names are carried
                // over from each plain check; each reference's href is replaced by '#' plus the
                // report id.
                CheckType resultCheckType = ms_objectFactory.createCheckType();
                CheckType check = (CheckType)object;
                resultCheckType.setSystem(check.getSystem());
                if (check.isNegate()) resultCheckType.setNegate(check.isNegate());
                for (CheckContentRefType ref : check.getCheckContentReves()) {
                    CheckContentRefType resultRefType = ms_objectFactory.createCheckContentRefType();
                    resultRefType.setHref("#" + arfReportID);
                    resultRefType.setName(ref.getName());
                    resultCheckType.getCheckContentReves().add(resultRefType);
                }
                resultComplexCheckType.getChecksAndComplexChecks().add(resultCheckType);
            }
        }
        return resultComplexCheckType;
    }
    private static final ObjectFactory ms_objectFactory = new ObjectFactory();
}
