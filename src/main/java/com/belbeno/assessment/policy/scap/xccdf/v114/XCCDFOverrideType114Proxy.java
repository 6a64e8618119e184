/*
 * Creates a fresh OverrideType from the shared static factory at construction and fills its fields
 * through setters. The remark becomes a TextType element, and the time becomes an XML calendar
 * built by the inherited datatype factory.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.BaseXCCDFProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.model.scap.jaxb.xccdf114.ObjectFactory;
import com.belbeno.model.scap.jaxb.xccdf114.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf114.TextType;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * {@link IXCCDFOverrideTypeProxy} implementation for XCCDF version 1.1.4.
 */
public class XCCDFOverrideType114Proxy extends BaseXCCDFProxy<OverrideType> implements IXCCDFOverrideTypeProxy<OverrideType>{

    /**
     * Basic constructor
     */
    public XCCDFOverrideType114Proxy() {
        super(ms_objectFactory.createOverrideType());
    }
    
    @Override
    public void setAuthority(String value) {
        m_item.setAuthority(value);
    }

    @Override
    public void setNewResult(String value) {
        m_item.setNewResult(value);
    }

    @Override
    public void setOldResult(String value) {
        m_item.setOldResult(value);
    }

    @Override
    public void setRemark(String value) {
        // Each call wraps the text in a new TextType, replacing any previous remark.
        TextType tt = ms_objectFactory.createTextType();
        tt.setValue(value);
        m_item.setRemark(tt);
    }

    @Override
    public void setTime(Date date) {
        // Rejected up front with a clear message; date.getTime() below would otherwise throw
        // NullPointerException.
        if (date == null) {
            throw new IllegalArgumentException("The date parameter cannot be null");
        }
        // Copying the milliseconds keeps the exact instant; the calendar itself uses the default
        // time zone.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(date.getTime());
        m_item.setTime(ms_datatypeFactory.newXMLGregorianCalendar(gc));
    }

    private static final ObjectFactory ms_objectFactory = new ObjectFactory();
}
