/*
 * JAXB binding of a deprecation element, read as part of a Cpe23Item. The date attribute and the
 * deprecated-by children go straight into the fields.
 */
package com.belbeno.model.scap.jaxb.cpe23.dictionary.extension;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A deprecation element: when the item was deprecated and by which names.
 */
@XmlType(name = "deprecationType")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeprecationType
{
    @XmlElement(name = "deprecated-by")
    private List<DeprecatedInfoType> m_deprecatedBies;
    /**
     * Bound as xsd:dateTime into an XMLGregorianCalendar, which has a time zone only when the text
     * carries one. The field is null when the attribute is absent.
     */
    @XmlAttribute(name = "date")
    @XmlSchemaType(name = "dateTime")
    private XMLGregorianCalendar m_date;

    public List<DeprecatedInfoType> getDeprecatedBies()
    {
        // Created lazily, as in Cpe23Item, so the getter never returns null and callers add to the
        // stored list itself.
        if (m_deprecatedBies == null)
        {
            m_deprecatedBies = new ArrayList<>();
        }
        return m_deprecatedBies;
    }

    public XMLGregorianCalendar getDate()
    {
        return m_date;
    }
}
