/*
 * Wraps a non-null XCCDF 1.1.4 check element and exposes its system, content references, exports
 * and selector as plain values through the check proxy interface.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.PolicyComplexCheckOperatorEnumeration;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.jaxb.xccdf114.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf114.CheckExportType;
import com.belbeno.model.scap.jaxb.xccdf114.CheckType;

import java.util.ArrayList;
import java.util.List;

/**
 * SCAP check object.
 */
public class XCCDFCheck114Proxy implements IXCCDFCheckProxy {

    private final CheckType m_check;

    public XCCDFCheck114Proxy(final CheckType check) {
        // Null is rejected here so every getter can dereference m_check without checking.
        if (check == null) {
            throw new IllegalArgumentException("Check cannot be null.");
        }
        m_check = check;
    }

    @Override
    public String getCheckSystem() {
        return m_check.getSystem();
    }

    @Override
    public List<Pair<String, String>> getCheckContentReferences() {
        // Each pair is (href, name), collected into a new list on each call, so changing the
        // result does not alter the check.
        final List<Pair<String, String>> references = new ArrayList<>();
        for (final CheckContentRefType ccrt : m_check.getCheckContentReference()) {
            references.add(new Pair<>(ccrt.getHref(), ccrt.getName()));
        }
        return references;
    }

    @Override
    public List<Pair<String, String>> getCheckExportValues() {
        final List<Pair<String, String>> values = new ArrayList<>();
        for (final CheckExportType cet : m_check.getCheckExports()) {
            // Each pair is (value ID, export name), in the check's export order.
            values.add(new Pair<>(cet.getValueId(), cet.getExportName()));
        }
        return values;
    }

    @Override
    public boolean getNegate() {
        // Negation, multi-check and a complex operator are not read from the check: these three
        // getters return false, false and null for every 1.1.4 check.
        return false;
    }

    @Override
    public boolean getMultiCheck() {
        return false;
    }

    @Override
    public PolicyComplexCheckOperatorEnumeration getOperator() {
        return null;
    }

    @Override
    public String getSelector() {
        return m_check.getSelector();
    }
}
