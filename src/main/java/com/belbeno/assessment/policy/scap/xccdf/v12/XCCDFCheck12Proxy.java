/*
 * Exposes an XCCDF 1.2 check element through IXCCDFCheckProxy, reading its attributes directly and
 * turning its content references and exports into lists of string pairs.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.PolicyComplexCheckOperatorEnumeration;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.jaxb.xccdf12.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckExportType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the <code>IXCCDFCheckProxy</code> interface for XCCDF 1.2 benchmarks.
 *
 */
public class XCCDFCheck12Proxy implements IXCCDFCheckProxy {

	private final CheckType m_check;
	
	/**
	 * Constructs a proxy for the <code>Check</code> element. 
	 * 
	 * @param check to be proxied.
	 */
	public XCCDFCheck12Proxy(CheckType check){
		// Rejecting null here lets every getter dereference the check without its own test.
		if (check == null) throw new IllegalArgumentException("Check cannot be null.");
		m_check = check;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCheckSystem() {
		return m_check.getSystem();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Pair<String,String>> getCheckContentReferences() {
		// A new list is built on each call, with pairs ordered as the references appear, each
		// holding the href first and the name second.
		List<Pair<String,String>> references = new ArrayList<>();
		for(CheckContentRefType ccrt : m_check.getCheckContentReves()) {
			references.add(new Pair<>(ccrt.getHref(), ccrt.getName()));
		}
		return references;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Pair<String,String>> getCheckExportValues() {
		List<Pair<String,String>> values = new ArrayList<>();
		for(CheckExportType cet: m_check.getCheckExports()) {
			// Each pair holds the value id first and the export name second, in the order the
			// exports appear.
			values.add(new Pair<>(cet.getValueId(), cet.getExportName()));
		}
		return values;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getNegate() {
		return m_check.isNegate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getMultiCheck() {
		return m_check.isMultiCheck();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PolicyComplexCheckOperatorEnumeration getOperator() {
		// This proxy supplies no operator, so callers get null and must handle it.
		return null;
	}
	
	@Override
	public String getSelector() {
		return m_check.getSelector();
	}

}
