/*
 * JAXB binding of cpe23-item. JAXB binds the fields themselves, which hold the name attribute and
 * any deprecation children.
 */
package com.belbeno.model.scap.jaxb.cpe23.dictionary.extension;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The cpe23-item element: the CPE 2.3 name of a dictionary item and its deprecations.
 */
@XmlRootElement(name = "cpe23-item")
@XmlAccessorType(XmlAccessType.FIELD)
public class Cpe23Item
{
    @XmlElement(name = "deprecation")
    private List<DeprecationType> m_deprecations;
    /**
     * required only marks the attribute in the schema mapping. When the item is read through
     * unmarshal(Element), which skips validation, a missing name leaves m_name null.
     */
    @XmlAttribute(name = "name", required = true)
    private String m_name;

    public List<DeprecationType> getDeprecations()
    {
        // The list is created on first access, so callers always get a live list, never null, and
        // adding to it changes the item.
        if (m_deprecations == null)
        {
            m_deprecations = new ArrayList<>();
        }
        return m_deprecations;
    }

    public String getName()
    {
        return m_name;
    }
}
