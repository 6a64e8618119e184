/*
 * JAXB binding of a deprecated-by element. Its name and type attributes are bound straight to the
 * fields and read through getters.
 */
package com.belbeno.model.scap.jaxb.cpe23.dictionary.extension;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A deprecated-by element: the CPE 2.3 name that replaces the item and the deprecation type.
 */
@XmlType(name = "deprecatedInfoType")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeprecatedInfoType
{
    /**
     * Both attributes are optional, so either getter can return null.
     */
    @XmlAttribute(name = "name")
    private String m_name;
    @XmlAttribute(name = "type")
    private String m_type;

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }
}
