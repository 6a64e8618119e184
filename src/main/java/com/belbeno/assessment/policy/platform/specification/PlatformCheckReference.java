package com.belbeno.assessment.policy.platform.specification;

import com.belbeno.model.scap.jaxb.cpe23.language.CheckFactRef;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The newer version of the CPE specifications has a bit more structure than the older version. When a target platform is described, it may be described using this
 * more complex structure which is known as a 'Platform' -- mapping to the 'platform' XML element in the document object model. In the CPE language specification, this is the
 * 'check-fact-ref' (aka 'CheckFactRef'). Here it becomes an XML element referred to as 'platform-check-reference'.
 * 
 * Note that all such XML elements are bound to this particular Java class alone. There is no subclass binding because all of these XML elements have the same structure therefore a
 * single representative class and set of properties suffices.
 */
@XmlRootElement(name = "platform-check-reference")
public class PlatformCheckReference
{
    /**
     * Default constructor.
     */
    public PlatformCheckReference()
    {
        super();

        // This constructor exists for JAXB, and all three attributes start null.
        m_system = null;
        m_href = null;
        m_idref = null;

        return;
    }

    /**
     * Constructor.
     * 
     * @param checkFactRef The 'check-fact-ref' from which to initialise. May not be <code>null</code>.
     */
    public PlatformCheckReference(CheckFactRef checkFactRef)
    {
        super();

        // Values are copied exactly as given, with no normalization, so equality later depends on
        // the exact strings.
        m_system = checkFactRef.getSystem();
        m_href = checkFactRef.getHref();
        m_idref = checkFactRef.getIdRef();

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing the system in which the
     * platform check result appears. The prototypical usage is an OVAL Document.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setSystem(String)
     */
    public String getSystem()
    {
        return m_system;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing the system in which the
     * platform check result appears. The prototypical usage is an OVAL Document.
     * 
     * @param system The property. May be <code>null</code>.
     * 
     * @see #getSystem()
     */
    public void setSystem(String system)
    {
        m_system = system;

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing a document reference (usually
     * by URL) to the corresponding human-readable check description and any summarized check results that may have been generated from its evaluation.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setHRef(String)
     */
    public String getHRef()
    {
        return m_href;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing a document reference (usually
     * by URL) to the corresponding human-readable check description and any summarized check results that may have been generated from its evaluation.
     * 
     * @param href The property. May be <code>null</code>.
     * 
     * @see #getHRef()
     */
    public void setHRef(String href)
    {
        m_href = href;

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing a unique identifier of a
     * platform check result produced by an automated check system contained in the accompanying document.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setIdRef(String)
     */
    public String getIdRef()
    {
        return m_idref;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing a unique identifier of a
     * platform check result produced by an automated check system contained in the accompanying document.
     * 
     * @param idref The property. May be <code>null</code>.
     * 
     * @see #getIdRef()
     */
    public void setIdRef(String idref)
    {
        m_idref = idref;

        return;
    }

    /**
     * hashCode and equals use the same three fields, so equal references hash alike. Both must
     * change together if a field is added.
     */
    @Override
    public int hashCode()
    {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        
        // Two references whose fields are all null are equal and produce the same hash, because
        // nulls are handled on both sides.
        hashCodeBuilder.append(m_href);
        hashCodeBuilder.append(m_system);
        hashCodeBuilder.append(m_idref);
        
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public boolean equals(Object anObject)
    {
        if (anObject == null)
        {
            return false;
        }

        if (anObject == this)
        {
            return true;
        }

        // The instanceof check also accepts subclasses of this class as peers.
        if (anObject instanceof PlatformCheckReference)
        {
            PlatformCheckReference peer = (PlatformCheckReference) anObject;

            return Objects.equals(m_href, peer.m_href) && Objects.equals(m_system, peer.m_system) && Objects.equals(m_idref, peer.m_idref);
        }

        return false;
    }

    @Override
    public String toString()
    {
        // The system value is left out, so two references that differ only in system print the
        // same text while still being unequal. A null href prints as "null", as in "null/"
        // followed by the idref.
        return m_href + '/' + m_idref;
    }

    /*
     * PRIVATE
     */

    /*
     * PROPERTIES
     */

    /**
     * This property's meaning is summarised elsewhere. May be <code>null</code>.
     * 
     * @see #getSystem()
     */
    @XmlAttribute(name = "system")
    private String m_system;

    /**
     * This property's meaning is summarised elsewhere. May be <code>null</code>.
     * 
     * @see #getHRef()
     */
    @XmlAttribute(name = "href")
    private String m_href;

    /**
     * This property's meaning is summarised elsewhere. May be <code>null</code>.
     * 
     * @see #getIdRef()
     */
    @XmlAttribute(name = "idref")
    private String m_idref;
}
