/*
 * Wraps an XCCDF 1.2 ComplexCheckType behind IXCCDFCheckProxy, exposing a check group's operator,
 * negate flag, check system, exports and content references. The children come as one mixed list
 * of CheckType and ComplexCheckType entries, scanned in order on every query. Plain checks are
 * read directly, and nested groups are handled by wrapping them in a new proxy and recursing. No
 * state is kept besides the wrapped element, so results follow its current content.
 */
package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.jaxb.xccdf12.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckExportType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;
import com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType;

import java.util.ArrayList;
import java.util.List;

public class XCCDFComplexCheck12Proxy implements IXCCDFCheckProxy {
    private final ComplexCheckType m_complexCheck;

    public XCCDFComplexCheck12Proxy(final ComplexCheckType complexCheckType) {
        this.m_complexCheck = complexCheckType;
    }

    /**
     * Returns the wrapped element itself rather than a copy.
     */
    public ComplexCheckType getCheck() {
        return m_complexCheck;
    }

    @Override
    public PolicyComplexCheckOperatorEnumeration getOperator() {
        // The operator string of the group is converted to the policy enumeration on each call.
        return PolicyComplexCheckOperatorEnumeration.fromString(this.m_complexCheck.getOperator());
    }

    /**
     * The first child that is a check or a nested group settles the answer, even when a nested
     * group yields null. For [complex(empty), check(system B)] the result is null. An empty child
     * list also gives null.
     */
    @Override
    public String getCheckSystem() {
        final List<Object> checkAndComplexChecks = this.m_complexCheck.getChecksAndComplexChecks();

        for (Object checkOrComplexCheck : checkAndComplexChecks) {
            if (checkOrComplexCheck instanceof CheckType) {
                return ((CheckType) checkOrComplexCheck).getSystem();
            }
            if (checkOrComplexCheck instanceof ComplexCheckType) {
                XCCDFComplexCheck12Proxy complexCheckProxy = new XCCDFComplexCheck12Proxy((ComplexCheckType) checkOrComplexCheck);
                return complexCheckProxy.getCheckSystem();
            }
        }

        return null;
    }

    @Override
    public List<Pair<String, String>> getCheckExportValues() {
        // A fresh list per call, filled in depth-first order.
        final List<Pair<String, String>> exportValues = new ArrayList<>();

        final List<Object> checkAndComplexChecks = this.m_complexCheck.getChecksAndComplexChecks();

        for (Object checkOrComplexCheck : checkAndComplexChecks) {
            if (checkOrComplexCheck instanceof CheckType) {
                final List<CheckExportType> exports = ((CheckType) checkOrComplexCheck).getCheckExports();

                for (CheckExportType export : exports) {
                    // Each export becomes a (value id, export name) pair.
                    exportValues.add(new Pair(export.getValueId(), export.getExportName()));
                }
            }
            if (checkOrComplexCheck instanceof ComplexCheckType) {
                XCCDFComplexCheck12Proxy complexCheckProxy = new XCCDFComplexCheck12Proxy((ComplexCheckType) checkOrComplexCheck);

                // A nested group's pairs land at its position, so [check(x), complex[check(y)]]
                // gives x then y.
                exportValues.addAll(complexCheckProxy.getCheckExportValues());

            }
        }

        return exportValues;
    }

    @Override
    public List<Pair<String, String>> getCheckContentReferences() {
        final List<Pair<String, String>> contentRefs = new ArrayList<>();

        final List<Object> checkAndComplexChecks = this.m_complexCheck.getChecksAndComplexChecks();

        for (Object checkOrComplexCheck : checkAndComplexChecks) {
            if (checkOrComplexCheck instanceof CheckType) {
                // Content references are read from the child check and kept in its order.
                List<CheckContentRefType> refs = ((CheckType) checkOrComplexCheck).getCheckContentReves();

                // Each reference becomes (href, name), as XCCDFCheck*Proxy gives them.
                for (CheckContentRefType ref : refs) {
                    String href = ref.getHref();
                    String name = ref.getName();

                    Pair<String, String> checkRef = new Pair(href, name);

                    contentRefs.add(checkRef);
                }
            }
            if (checkOrComplexCheck instanceof ComplexCheckType) {
                final XCCDFComplexCheck12Proxy complexCheckProxy = new XCCDFComplexCheck12Proxy((ComplexCheckType) checkOrComplexCheck);

                // Nested groups add their references at their place in the list, recursively.
                contentRefs.addAll(complexCheckProxy.getCheckContentReferences());
            }
        }

        return contentRefs;
    }

    @Override
    public boolean getNegate() {
        // Reports only this group's negate flag, not those of its children.
        return this.m_complexCheck.isNegate();
    }

    @Override
    public boolean getMultiCheck() {
        // Always false for a complex check.
        return false;
    }

    @Override
    public String getSelector() {
        // No selector is provided for complex checks.
        return null;
    }
}
