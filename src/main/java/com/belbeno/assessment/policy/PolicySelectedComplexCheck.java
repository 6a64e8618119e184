package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFCheck114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFCheck12Proxy;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.jaxb.xccdf114.CheckType;
import com.belbeno.model.scap.jaxb.xccdf114.ComplexCheckType;
import com.belbeno.nex.domain.policy.PolicyCheckID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Local representation of the XCCDF "Compound Test" entity from the XCCDF spec.
 * <blockquote>
 *    "A complexCheck is itself a check that is checking the output from other check
 *     tests. Similar to the idea of grouping tests together with the group
 *     element, a complexCheck provides a way to put together matching elements
 *     of tests. This gives you the ability to perform multiple checks on the
 *     same resource."
 * </blockquote>
 *
 */
@XmlRootElement(name="SelectedComplexCheck")
public class PolicySelectedComplexCheck extends PolicyCheckAndComplexCheck
{
    /**
     * Create a new instance of the Selected Complex Check.
     */
    public PolicySelectedComplexCheck()
    {}

    /**
     * Construct an instance of PolicySelectedComplexCheck using
     * the version 1.1.4 proxy-specified XCCDF ComplexCheckType.
     *
     * @param selectedCheckProxy the XCCDF 1.1.4 check type specification
     * @param selectedPolicyCheckIDs the Map of Ref ID and Href pairs to Policy Check IDs that were selected
     */
    public PolicySelectedComplexCheck(
            XCCDFComplexCheck114Proxy selectedCheckProxy,
            Map<Pair<String, String>, PolicyCheckID> selectedPolicyCheckIDs
        )
    {
        // The operator and negate flag are taken from the XCCDF element as is. Only the child
        // references below are filtered by the selection map.
        m_operator = selectedCheckProxy.getOperator();
        m_negate = selectedCheckProxy.getNegate();

        // The list mixes plain checks and nested complex checks. An element of any other type is
        // skipped without error.
        for(Object object :
            selectedCheckProxy.getCheck()
                .getChecksAndComplexChecks())
        {
            if(object instanceof CheckType)
            {
                XCCDFCheck114Proxy check = new XCCDFCheck114Proxy((CheckType)object);
                // One check can carry several content references, and each one found in the map
                // becomes its own child. A single check may therefore add several entries or none.
                // The lookup relies on Pair equality of the ref ID and href.
                for(Pair<String, String> ref : check.getCheckContentReferences())
                {
                    //if contained in the set, add it to the list.
                    if(selectedPolicyCheckIDs.containsKey(ref))
                    {
                        // On this 1.1.4 path, the two boolean flags that the 1.2 constructor takes
                        // from the check are always false.
                        PolicySelectedCheck childCheck =
                            new PolicySelectedCheck(
                                    selectedPolicyCheckIDs.get(ref),
                                    false,
                                    false);

                        m_selectedChecks.add(childCheck);
                    }
                }
            }
            else if(object instanceof ComplexCheckType)
            {
                XCCDFComplexCheck114Proxy proxy =
                    new XCCDFComplexCheck114Proxy((ComplexCheckType)object);

                // Nested complex checks are built recursively with the same selection map. They
                // are added even when none of their references were selected, so a child may end
                // up with empty lists.
                PolicySelectedComplexCheck childComplexCheck =
                    new PolicySelectedComplexCheck(
                            proxy,
                            selectedPolicyCheckIDs
                    );

                m_selectedComplexChecks.add(childComplexCheck);
            }
        }
    }

    /**
     * Construct an instance of PolicySelectedComplexCheck using
     * the version 1.2 spec-compatible version of an {@link XCCDFComplexCheck12Proxy}.
     *
     * @param complexCheckProxy the proxy object.
     * @param selectedPolicyCheckIDs The collection of check IDs to be included.
     */
    public PolicySelectedComplexCheck(
            XCCDFComplexCheck12Proxy complexCheckProxy,
            Map<Pair<String, String>, PolicyCheckID> selectedPolicyCheckIDs
        )
    {
        m_operator = complexCheckProxy.getOperator();
        m_negate = complexCheckProxy.getNegate();

        for(Object object :
            complexCheckProxy.getCheck()
                .getChecksAndComplexChecks())
        {
            if(object instanceof com.belbeno.model.scap.jaxb.xccdf12.CheckType)
            {
                XCCDFCheck12Proxy check =
                        new XCCDFCheck12Proxy((com.belbeno.model.scap.jaxb.xccdf12.CheckType)object);

                for(Pair<String, String> ref : check.getCheckContentReferences())
                {
                    //if contained in the set, add it to the list.
                    if(selectedPolicyCheckIDs.containsKey(ref))
                    {
                        // Unlike the 1.1.4 path, the child here keeps the check's own negate and
                        // multi-check values.
                        PolicySelectedCheck childCheck =
                            new PolicySelectedCheck(
                                    selectedPolicyCheckIDs.get(ref),
                                    check.getNegate(),
                                    check.getMultiCheck());

                        m_selectedChecks.add(childCheck);
                    }
                }
            }
            else if(object instanceof com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType)
            {
                XCCDFComplexCheck12Proxy proxy =
                    new XCCDFComplexCheck12Proxy(
                            (com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType)object);

                PolicySelectedComplexCheck childComplexCheck =
                    new PolicySelectedComplexCheck(
                            proxy,
                            selectedPolicyCheckIDs
                    );

                m_selectedComplexChecks.add(childComplexCheck);
            }
        }
    }

    /**
     * Return a List of {@link PolicySelectedCheck} objects representing
     * the selected check references in this complex check.
     *
     * @return a List of {@link PolicySelectedCheck} objects.
     */
    public List<PolicySelectedCheck> getSelectedPolicyChecks()
    {
        // This returns the backing list itself. Changes made by the caller alter this object and
        // therefore its equals and hashCode.
        return m_selectedChecks;
    }


    /**
     * Seeding function used by JAXB.
     *
     * @param selectedChecks used to seed the Selected Check list.
     */
    @XmlElement(name="SelectedCheck")
    public void setSelectedPolicyChecks(List<PolicySelectedCheck> selectedChecks)
    {
        // This appends rather than replaces, so a second call accumulates entries. A null list
        // throws NullPointerException from addAll.
        this.m_selectedChecks.addAll(selectedChecks);
    }

    /**
     * Return a List of {@link PolicySelectedComplexCheck} objects representing
     * the selected complex checks in this complex check.
     *
     * @return a List of {@link PolicySelectedComplexCheck} objects.
     */
    public List<PolicySelectedComplexCheck> getSelectedPolicyComplexChecks()
    {
        return m_selectedComplexChecks;
    }

    /**
     * Seeding function used by JAXB.
     *
     * @param selectedComplexChecks used to seed the Selected Complex Check list
     */
    @XmlElement(name="SelectedComplexCheck")
    public void setSelectedPolicyComplexChecks(List<PolicySelectedComplexCheck> selectedComplexChecks)
    {
        // Like setSelectedPolicyChecks, this appends to the existing list rather than replacing
        // it.
        this.m_selectedComplexChecks.addAll(selectedComplexChecks);
    }

    /**
     * Fetch this instances negate value.
     *
     * @return returns the negate value of this complex check.
     */
    @Override
    public boolean getNegate()
    {
        return m_negate;
    }

    /**
     * Seeding function used by JAXB.
     *
     * @param negate sets the negate value for this complex check.
     */
    @XmlAttribute(name="negate")
    public void setNegate(boolean negate)
    {
        m_negate = negate;
    }

    /**
     * Fetch the operator.
     *
     * @return returns the boolean operator for this complex check.
     */
    public PolicyComplexCheckOperatorEnumeration getOperator()
    {
        return m_operator;
    }

    /**
     * Seeding function used by JAXB.
     *
     * @param operator the operator value to set.
     */
    @XmlAttribute(name="operator")
    public void setOperator(PolicyComplexCheckOperatorEnumeration operator)
    {
        m_operator = operator;
    }
    
    /**
     * Flag to indicate if this is a complex check.
     * Simply returns true for this implementation.
     * 
     * @return true.
     */
    @Override
    @XmlTransient
    public boolean isComplexCheck()
    {
        return true;
    }
    

    /**
     * Equality covers both child lists in order, plus negate and operator. Two checks holding the
     * same children in a different order are not equal. No superclass state is compared.
     */
    @Override
    public boolean equals(Object anObject)
    {
        if(anObject instanceof PolicySelectedComplexCheck)
        {
            PolicySelectedComplexCheck peer = (PolicySelectedComplexCheck)anObject;
            return (
                Objects.equals(m_selectedChecks, peer.m_selectedChecks) &&
                Objects.equals(m_selectedComplexChecks, peer.m_selectedComplexChecks) &&
                Objects.equals(m_negate, peer.m_negate) &&
                Objects.equals(m_operator, peer.m_operator)
            );
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // This hashes the same four fields as equals, so equal objects hash alike. The lists are
        // mutable, so changing them after the object is placed in a hash-based collection makes it
        // unfindable there.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(m_selectedChecks);
        hashCodeBuilder.append(m_selectedComplexChecks);
        hashCodeBuilder.append(m_negate);
        hashCodeBuilder.append(m_operator);
        return hashCodeBuilder.toHashCode();
    }

    /**
     * List of selected check instances.
     */
    private final List<PolicySelectedCheck> m_selectedChecks = new ArrayList<>();

    /**
     * List of selected complex check instances.
     */
    private final List<PolicySelectedComplexCheck> m_selectedComplexChecks =
            new ArrayList<>();

    /**
     * The negation operator.
     */
    private boolean m_negate;

    /**
     * The boolean operator.
     */
    private PolicyComplexCheckOperatorEnumeration m_operator;
}
