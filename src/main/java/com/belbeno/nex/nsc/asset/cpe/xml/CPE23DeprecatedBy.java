/*
 * JAXB holder for one replacement CPE name and its deprecation type, both written as attributes
 * read directly from the fields.
 */
package com.belbeno.nex.nsc.asset.cpe.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The CPE 2.3 name that replaces a deprecated one, and why.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CPE23DeprecatedBy
{
    /**
     * No checks are done; either argument may be null, in which case JAXB leaves that attribute
     * out.
     */
    public CPE23DeprecatedBy(CPEDeprecationTypeEnumeration type, String name)
    {
        m_type = type;
        m_name = name;
    }

    // For JAXB.
    private CPE23DeprecatedBy()
    {
    }

    @XmlAttribute(name = "type")
    private CPEDeprecationTypeEnumeration m_type;
    @XmlAttribute(name = "name")
    private String m_name;
}
