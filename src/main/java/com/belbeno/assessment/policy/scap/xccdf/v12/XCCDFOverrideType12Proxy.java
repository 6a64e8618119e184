/*
 * Builds a new XCCDF 1.2 override record and fills its authority, old and new results, remark and
 * time through setters.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * An implementation of <code>IXCCDFOverrideTypeProxy</code> for XCCDF 1.2
 * benchmarks.
 *
 */
public class XCCDFOverrideType12Proxy extends BaseXCCDFProxy<OverrideType> implements IXCCDFOverrideTypeProxy<OverrideType> {

	/**
	 * One factory, shared by all instances, creates the override and its remark text objects.
	 */
	private static final ObjectFactory ms_objectFactory = new ObjectFactory();
	
	/**
	 * Creates an <code>OverrideType</code> instance and proxies it.
	 */
	public XCCDFOverrideType12Proxy() {
		super(ms_objectFactory.createOverrideType());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAuthority(String authority) {
		m_item.setAuthority(authority);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setNewResult(String result) {
		m_item.setNewResult(result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOldResult(String result) {
		m_item.setOldResult(result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRemark(String remark) {
		// The remark string is wrapped in a new TextType, replacing any earlier remark.
		TextType tt = ms_objectFactory.createTextType();
		tt.setValue(remark);
		m_item.setRemark(tt);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTime(Date date) {
		if (date == null)
			throw new IllegalArgumentException("The date parameter cannot be null");
		
		// A calendar in the default time zone is set to the date's instant, then converted with
		// the inherited datatype factory. The instant is kept, and the default zone's offset is
		// attached.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(date.getTime());
		m_item.setTime(ms_datatypeFactory.newXMLGregorianCalendar(gc));
	}

}
