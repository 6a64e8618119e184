package com.belbeno.assessment.policy.platform.specification;

import com.belbeno.model.scap.jaxb.cpe20.FactRefType;
import com.belbeno.model.scap.jaxb.cpe20.LogicalTestType;
import com.belbeno.model.scap.jaxb.cpe23.language.CheckFactRef;
import com.belbeno.model.scap.jaxb.cpe23.language.FactRef;
import com.belbeno.model.scap.jaxb.cpe23.language.LogicalTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The newer version of the CPE specifications has a bit more structure than the older version. When a target platform is described, it may be described
 * using this more complex structure which is known as a 'Platform' -- mapping to the 'platform' XML element in the document object model. This particular class maps to the
 * 'platform-logical-test' elements in the document object model and is one of the key structural components of that structure.
 * 
 * Note that all such XML elements are bound to this particular Java class alone. There is no subclass binding because all of these XML elements have the same structure therefore
 * a single representative class and set of properties suffices.
 */
@XmlRootElement(name = "platform-logical-test")
public class PlatformLogicalTest
{
    /**
     * Default constructor.
     */
    public PlatformLogicalTest()
    {
        super();

        // This constructor exists for JAXB: no operator, not negated, and all three lists null.
        m_operator = null;
        m_isNegate = false;
        m_platformCheckReferences = null;
        m_platformReferences = null;
        m_platformTests = null;

        return;
    }

    /**
     * Constructor.
     * 
     * @param test The 'platform-logical-test' from which to initialize. May not be <code>null</code>.
     */
    public PlatformLogicalTest(LogicalTest test)
    {
        super();

        // The operator is stored as raw text without validation. getTypedOperator later matches it
        // case-sensitively against the constant names AND and OR, not against their lowercase
        // values.
        m_operator = test.getOperator();
        m_isNegate = test.isNegate();

        List<CheckFactRef> checkFactReves = test.getCheckFactReves();

        // An empty source list is stored as null, not as an empty list, so every list getter here
        // can return null and callers must check for it.
        if (checkFactReves.isEmpty() == true)
        {
            m_platformCheckReferences = null;
        }
        else
        {
            m_platformCheckReferences = new ArrayList<>();

            for (CheckFactRef checkFactRef : checkFactReves)
            {
                m_platformCheckReferences.add(new PlatformCheckReference(checkFactRef));
            }
        }

        List<FactRef> factReves = test.getFactReves();

        if (factReves.isEmpty() == true)
        {
            m_platformReferences = null;
        }
        else
        {
            m_platformReferences = new ArrayList<>();

            for (FactRef factRef : factReves)
            {
                m_platformReferences.add(new PlatformReference(factRef));
            }
        }

        List<LogicalTest> logicalTests = test.getLogicalTests();

        if (logicalTests.isEmpty() == true)
        {
            m_platformTests = null;
        }
        else
        {
            m_platformTests = new ArrayList<>();

            for (LogicalTest logicalTest : logicalTests)
            {
                // Nested tests are converted recursively, which mirrors the source tree; the depth
                // is limited only by the source document.
                m_platformTests.add(new PlatformLogicalTest(logicalTest));
            }
        }

        return;
    }

    /**
     * Constructor.
     * 
     * @param test The 'platform-logical-test' from which to initialize. May not be <code>null</code>.
     */
    public PlatformLogicalTest(LogicalTestType test)
    {
        super();

        // The same raw operator rule applies as in the other constructor: nothing is checked until
        // getTypedOperator is called.
        m_operator = test.getOperator();
        m_isNegate = test.isNegate();
        // The older CPE model used here has no check-fact-refs, so this list is always null for
        // tests built from it.
        m_platformCheckReferences = null;

        List<FactRefType> factReves = test.getFactReves();

        if (factReves.isEmpty() == true)
        {
            m_platformReferences = null;
        }
        else
        {
            m_platformReferences = new ArrayList<>();

            for (FactRefType factRef : factReves)
            {
                m_platformReferences.add(new PlatformReference(factRef));
            }
        }

        List<LogicalTestType> logicalTests = test.getLogicalTests();

        if (logicalTests.isEmpty() == true)
        {
            m_platformTests = null;
        }
        else
        {
            m_platformTests = new ArrayList<>();

            for (LogicalTestType logicalTest : logicalTests)
            {
                m_platformTests.add(new PlatformLogicalTest(logicalTest));
            }
        }

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. It is an unbounded String describing the 'operator' type of the
     * 'PlatformLogicalTest'.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setOperator(String)
     */
    public String getOperator()
    {
        return m_operator;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. It is an unbounded String describing the 'operator' type of the
     * 'PlatformLogicalTest'.
     * 
     * @param operator The property. May be <code>null</code>.
     * 
     * @see #getOperator()
     */
    @XmlTransient
    public void setOperator(String operator)
    {
        // The setter is excluded from binding, so the "operator" attribute is bound through the
        // field.
        m_operator = operator;

        return;
    }

    /**
     * This property is <code>false</code> by default and a Boolean value indicating whether the result of a 'PlatformLogicalTest' will be negated or not. A logical negation is
     * equivalent to applying a logical 'NOT' operator of a logical expression before using it in some broader evaluation context.
     * 
     * @return The property.
     * 
     * @see #setIsNegate(boolean)
     */
    public boolean getIsNegate()
    {
        return m_isNegate;
    }

    /**
     * This property is <code>false</code> by default and a Boolean value indicating whether the result of a 'PlatformLogicalTest' should be negated or not. A logical negation is
     * equivalent to applying a logical 'NOT' operator of a logical expression before using it in some broader evaluation context.
     * 
     * @param isNegate The property.
     * 
     * @see #getIsNegate()
     */
    @XmlTransient
    public void setIsNegate(boolean isNegate)
    {
        // The setter is excluded from binding, so the "isNegate" attribute is bound through the
        // field.
        m_isNegate = isNegate;

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. A value of type List<PlatformCheckReference> will be found if
     * check-system elements are used to reference check systems (such as OVAL Definitions). This list will be rendered in the order in which it was specified.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setPlatformCheckReferences(List)
     */
    public List<PlatformCheckReference> getPlatformCheckReferences()
    {
        return m_platformCheckReferences;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. A value of type List<PlatformCheckReference> will be found if
     * check-system elements are used to reference check systems (such as OVAL Definitions). This list will be rendered in the order in which it was specified.
     * 
     * @param platformCheckReferences The property. May be <code>null</code>.
     * 
     * @see #getPlatformCheckReferences()
     */
    @XmlElement(name = "platform-check-reference")
    public void setPlatformCheckReferences(List<PlatformCheckReference> platformCheckReferences)
    {
        // Each list element is bound through its setter and getter pair, because the list fields
        // carry no annotation.
        m_platformCheckReferences = platformCheckReferences;

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. A value of type List<PlatformReference> will be found if
     * platform-fact-references are used to specify an inline reference to an identifier of a platform application, operating system, hardware device, etc. This list will be
     * rendered in the order in which it was specified.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setPlatformReferences(List)
     */
    public List<PlatformReference> getPlatformReferences()
    {
        return m_platformReferences;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. A value of type List<PlatformReference> will be found if
     * platform-fact-references are used to specify an inline reference to an identifier of a platform application, operating system, hardware device, etc. This list will be
     * rendered in the order in which it was specified.
     * 
     * @param platfomrReferences The property. May be <code>null</code>.
     * 
     * @see #getPlatformReferences()
     */
    @XmlElement(name = "platform-reference")
    public void setPlatformReferences(List<PlatformReference> platfomrReferences)
    {
        m_platformReferences = platfomrReferences;

        return;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. A value of type List<PlatformLogicalTest> will be found if nested
     * platform-test elements are used to specify further nesting of Boolean logical operations as part of this platform check. This list will be rendered in the order in which it
     * was specified.
     * 
     * @return The property. May be <code>null</code>.
     * 
     * @see #setPlatformTests(List)
     */
    public List<PlatformLogicalTest> getPlatformTests()
    {
        return m_platformTests;
    }

    /**
     * This property may be <code>null</code> in the case where no meaningful mapping can be made to the target. A value of type List<PlatformLogicalTest> will be found if nested
     * platform-test elements are used to specify further nesting of Boolean logical operations as part of this platform check. This list will be rendered in the order in which it
     * was specified.
     * 
     * @param platformTests The property. May be <code>null</code>.
     * 
     * @see #getPlatformTests()
     */
    @XmlElement(name = "platform-test")
    public void setPlatformTests(List<PlatformLogicalTest> platformTests)
    {
        m_platformTests = platformTests;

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
        // Collection is depth-first: this test's own references come first, then each nested
        // test's references in list order, and duplicates are kept. Example: own [a], nested tests
        // [{b}, {c, nested {d}}] gives [a, b, c, d]. Platform references are not included.
        List<PlatformCheckReference> resultList = new ArrayList<>();

        if (m_platformCheckReferences != null)
        {
            resultList.addAll(m_platformCheckReferences);
        }

        if (m_platformTests != null)
        {
            for (PlatformLogicalTest platformTest : m_platformTests)
            {
                resultList.addAll(platformTest.getAllPlatformCheckReference());
            }
        }

        if (resultList.isEmpty())
        {
            // The empty result is the shared immutable empty list, while a non-empty result is a
            // new ArrayList, so callers must not add to the result.
            return Collections.emptyList();
        }

        return resultList;
    }

    /**
     * A convenience method that will return the operator that corresponds exactly to this particular instance. A case sensitive match of the 'operator' against the names of the
     * 'PlatformOperatorEnumeration' constants is required.
     * 
     * @return A valid 'PlatformOperatorEnumeration' instance.
     * 
     * @throws IllegalArgumentException Thrown if the 'PlatformOperatorEnumeration' could not be determined based on the specified operator.
     * @throws NullPointerException Thrown if the 'operator' is <code>null</code>.
     */
    public PlatformOperatorEnumeration getTypedOperator()
    {
        /*
         * Defer and delegate.
         */
        return PlatformOperatorEnumeration.valueOf(m_operator);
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
     * @see #getOperator()
     */
    @XmlAttribute(name = "operator")
    private String m_operator;

    /**
     * This property's meaning is summarised elsewhere.
     * 
     * @see #getIsNegate()
     */
    @XmlAttribute(name = "isNegate")
    private boolean m_isNegate;

    /**
     * This property's meaning is summarised elsewhere. May be <code>null</code>.
     * 
     * @see #getPlatformCheckReferences()
     */
    private List<PlatformCheckReference> m_platformCheckReferences;

    /**
     * This property's meaning is summarised elsewhere. May be <code>null</code>.
     * 
     * @see #getPlatformReferences()
     */
    private List<PlatformReference> m_platformReferences;

    /**
     * This property's meaning is summarised elsewhere. May be <code>null</code>.
     * 
     * @see #getPlatformTests()
     */
    private List<PlatformLogicalTest> m_platformTests;
}
