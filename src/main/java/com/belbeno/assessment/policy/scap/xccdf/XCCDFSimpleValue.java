/*
 * Pairs a typed string ID with a selector string; getValue returns that selector, not the ID, and
 * nothing here checks either value.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

public class XCCDFSimpleValue extends TypeSafeStringID
{
    private final String m_selector;


    public XCCDFSimpleValue(final String ID, final String selector)
    {
        super(ID);
        this.m_selector = selector;
    }

    public String getValue()
    {
        return m_selector;
    }
}
