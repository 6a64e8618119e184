/*
 * Binds, for JAXB with field access, the CPE 2.3 name attribute and the deprecation elements of
 * one dictionary item. The class has no getters, so code outside it reaches this data only through
 * marshalling.
 */
package com.belbeno.nex.nsc.asset.cpe.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The CPE 2.3 extension of a CPE dictionary item: its CPE 2.3 name and deprecations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CPE23Item
{
    /**
     * Keeps the given list as is, so a null deprecations argument stays null, unlike with the JAXB
     * constructor.
     */
    public CPE23Item(String name, List<CPE23Deprecation> deprecations)
    {
        m_name = name;
        m_deprecations = deprecations;
    }

    // For JAXB.
    private CPE23Item()
    {
        // Starts with an empty list, so an item with no deprecation elements is unmarshalled with
        // an empty list rather than null.
        m_deprecations = new ArrayList<>();
    }

    @XmlAttribute(name = "name")
    private String m_name;
    @XmlElement(name = "deprecation")
    private List<CPE23Deprecation> m_deprecations;
}
