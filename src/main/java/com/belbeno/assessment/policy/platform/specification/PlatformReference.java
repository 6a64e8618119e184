package com.belbeno.assessment.policy.platform.specification;

import com.belbeno.model.scap.jaxb.cpe20.FactRefType;
import com.belbeno.model.scap.jaxb.cpe23.language.FactRef;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The newer version of the CPE specifications has a bit more structure than the older version. When a target platform is described, it may be described using this
 * more complex structure which is known as a 'Platform' -- mapping to the 'platform' XML element in the document object model. In the CPE language specifications, this is the
 * 'fact-ref' (aka 'FactRef'). Here it becomes an XML element referred to as 'platform-reference'.
 * 
 * Note that all such XML elements are bound to this particular Java class alone. There is no subclass binding because all of these XML elements have the same structure therefore a
 * single representative class and set of properties suffices.
 */
@XmlRootElement(name = "platform-reference")
public class PlatformReference
{
    /**
     * Default constructor.
     */
    public PlatformReference()
    {
        super();

        // This constructor exists for JAXB, and the name starts null.
        m_name = null;

        return;
    }

    /**
     * Constructor.
     * 
     * @param factRef The 'fact-ref' from which to initialize. May not be <code>null</code>.
     */
    public PlatformReference(FactRef factRef)
    {
        super();

        // The name from the newer model's fact-ref is copied unchanged.
        m_name = factRef.getName();

        return;
    }

    /**
     * Constructor.
     * 
     * @param factRef The 'fact-ref' from which to initialize. May not be <code>null</code>.
     */
    public PlatformReference(FactRefType factRef)
    {
        super();

        // The older model's fact-ref has the same single name field, so both sources map onto this
        // one class.
        m_name = factRef.getName();

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. It is an unbounded String describing the identifier of a platform
     * 'fact' such as a CPE Uniform Resource Identifier (URI).
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setName(String)
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. It is an unbounded String describing the identifier of a platform
     * 'fact' such as a CPE Uniform Resource Identifier (URI).
     * 
     * @param name The property. May be <code>null</code>.
     * 
     * @see #getName()
     */
    public void setName(String name)
    {
        // This class does not override equals or hashCode, so two references with the same name
        // compare by identity, unlike PlatformCheckReference.
        m_name = name;

        return;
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
     * @see #getName()
     */
    @XmlAttribute(name = "name")
    private String m_name;
}
