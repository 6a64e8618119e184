/*
 * JAXB holder for a deprecation entry: the date attribute and one deprecated-by element per
 * replacing name, read directly from the fields.
 */
package com.belbeno.nex.nsc.asset.cpe.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A deprecation of a CPE 2.3 name: its date (xsd:dateTime text) and the replacing names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CPE23Deprecation
{
    public CPE23Deprecation(String date, List<CPE23DeprecatedBy> deprecatedBy)
    {
        m_date = date;
        // The given list is kept, not copied, so later changes to it show up in the marshalled
        // output.
        m_deprecatedBy = deprecatedBy;
    }

    // For JAXB.
    private CPE23Deprecation()
    {
        // Starts empty so that an entry without deprecated-by elements still has a list.
        m_deprecatedBy = new ArrayList<>();
    }

    @XmlAttribute(name = "date")
    private String m_date;
    @XmlElement(name = "deprecated-by")
    private List<CPE23DeprecatedBy> m_deprecatedBy;
}
