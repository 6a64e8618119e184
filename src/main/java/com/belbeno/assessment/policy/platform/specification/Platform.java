package com.belbeno.assessment.policy.platform.specification;

import com.belbeno.model.scap.jaxb.cpe20.PlatformType;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The newer version of the CPE specifications has a bit more structure than the older version. When a target platform is described, it may be described
 * using this more complex structure which is known as a 'Platform' -- mapping to the 'platform' XML element in the document object model.
 * 
 * Note that all such XML elements are bound to this particular Java class alone. There is no subclass binding because all of these XML elements have the same structure therefore a
 * single representative class and set of properties suffices.
 */
@XmlRootElement(name = "platform")
public class Platform
{
    /**
     * Default constructor.
     */
    public Platform()
    {
        super();

        // This constructor exists for JAXB and leaves the logical test null. Until it is set,
        // getAllPlatformCheckReference throws NullPointerException.
        m_id = null;
        m_platformLogicalTest = null;

        return;
    }

    /**
     * Constructor.
     * 
     * @param platform The 'platform' from which to initialise. May not be <code>null</code>.
     */
    public Platform(com.belbeno.model.scap.jaxb.cpe23.language.Platform platform)
    {
        super();

        // From the newer CPE language model the id is copied as is and the whole logical test tree
        // is converted, including check-fact-refs.
        m_id = platform.getId();
        m_platformLogicalTest = new PlatformLogicalTest(platform.getLogicalTest());

        return;
    }

    /**
     * Constructor.
     * 
     * @param platform The 'platform' from which to initialise. May not be <code>null</code>.
     */
    public Platform(PlatformType platform)
    {
        super();

        m_id = platform.getId();
        // From the older model the conversion goes through the LogicalTestType constructor, which
        // never produces platform check references.
        m_platformLogicalTest = new PlatformLogicalTest(platform.getLogicalTest());

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing the 'platform'. It may be a
     * unique asset identifier e.g. "ALPHA001" or a name e.g. "alpha" etc.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setID(String)
     */
    public String getID()
    {
        return m_id;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can ever be made to the target. It is an unbounded String describing the 'platform'. It may be a
     * unique asset identifier e.g. "ALPHA001" or a name e.g. "alpha" etc.
     * 
     * @param id The property. May be <code>null</code>.
     * 
     * @see #getID()
     */
    @XmlTransient
    public void setID(String id)
    {
        // The setter is excluded from binding, so the "id" attribute is read and written through
        // the annotated field instead.
        m_id = id;

        return;
    }

    /**
     * A property of this type will always exist.
     * 
     * @return The property. May not be <code>null</code>.
     * 
     * @see #setPlatformLogicalTest(PlatformLogicalTest)
     */
    public PlatformLogicalTest getPlatformLogicalTest()
    {
        return m_platformLogicalTest;
    }

    /**
     * A property of this type must be set.
     * 
     * @param platformLogicalTest The property. May not be <code>null</code>.
     * 
     * @see #getPlatformLogicalTest()
     */
    @XmlElement(name = "platform-logical-test")
    public void setPlatformLogicalTest(PlatformLogicalTest platformLogicalTest)
    {
        // The logical test is bound as an element through this setter and its getter, because the
        // field itself carries no annotation.
        m_platformLogicalTest = platformLogicalTest;

        return;
    }

    /**
     * A convenience method that returns all of the 'platform-check-reference' elements belonging to this particular instance, including those of nested tests; otherwise, if no
     * such elements, then an empty list is returned.
     * 
     * @return See above.
     */
    public List<PlatformCheckReference> getAllPlatformCheckReference()
    {
        /*
         * Defer and delegate.
         */
        return m_platformLogicalTest.getAllPlatformCheckReference();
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
     * @see #getID()
     */
    @XmlAttribute(name = "id")
    private String m_id;

    /**
     * This property's meaning is summarised elsewhere. May not be <code>null</code>.
     * 
     * @see #getPlatformLogicalTest()
     */
    private PlatformLogicalTest m_platformLogicalTest;
}
