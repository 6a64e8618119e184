package com.belbeno.assessment.policy;

import com.belbeno.memory.ObjectTracker;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A policy item holding a typed value together with its operator
 *
 */
@XmlRootElement(name = "PolicyValue")
public class PolicyValue extends PolicyItem<PolicyValueID> {
    /**
     * Create a policy value item
     *
     * @param policyValue           the policy value to copy
     */
    public PolicyValue(final PolicyValue policyValue) {
        // A copy needs a source to read from, so null is rejected before any field is touched.
        if (policyValue == null) {
            throw new IllegalArgumentException("The policy value parameter cannot be null");
        }
        //Set the typed ID
        setTypedID(new PolicyValueID(policyValue.getTypedID()));
        //Set the type
        if (policyValue.getType() != null) {
            // The type is copied first because the setValue and setOperator calls below check
            // their argument against m_type.
            setType(policyValue.getType());
        }
        //Set the value
        if (policyValue.getValue() != null) {
            setValue(policyValue.getValue());
        }
        //If there is a parent then set it
        if (policyValue.getParentItem() != null) {
            setParentItem(policyValue.getParentItem());
        }
        //Set the policy
        if (policyValue.getPolicy() != null) {
            setPolicy(policyValue.getPolicy());
        }
        //Set the operator type
        if (policyValue.getOperator() != null) {
            setOperator(policyValue.getOperator());
        }
        //Set the description
        setDescription(policyValue.getDescription());
        setTitle(policyValue.getTitle());

        //Set the selectors
        setSelectors(policyValue.getSelectors());

        //Set the variable IDs
        setVariableIDs(policyValue.getVariableIDs());
    }

    /**
     * Create a policy value item
     *
     * @param policy                the policy for the policy value
     * @param ID                    the ID of the policy value
     * @param parentItem            the parent of the policy value container (optional)
     * @param type                  the policy value type
     * @param operator              the operator type
     * @param value                 the value of the policy container
     */
    public PolicyValue(final Policy policy,
                       final String ID,
                       final IPolicyItemParent parentItem,
                       final PolicyValueType type,
                       final PolicyOperatorType operator,
                       final String value) {
        // Delegates with a null version.
        this(policy, ID, null, parentItem, type, operator, value);
    }

    /**
     * Create a policy value item
     *
     * @param policy                the policy for the policy value
     * @param ID                    the ID of the policy value
     * @param version               the version for the policy value
     * @param parentItem            the parent of the policy value container (optional)
     * @param type                  the policy value type
     * @param operator              the operator type
     * @param value                 the value of the policy container
     */
    public PolicyValue(final Policy policy,
                       final String ID,
                       final String version,
                       final IPolicyItemParent parentItem,
                       final PolicyValueType type,
                       final PolicyOperatorType operator,
                       final String value) {
        super(policy, parentItem);
        // Type and operator are checked before anything is set, because setOperator and setValue
        // both read m_type.
        if (type == null) {
            throw new IllegalArgumentException("The type parameter cannot be null");
        }
        if (operator == null) {
            throw new IllegalArgumentException("The operator parameter cannot be null");
        }
        // The type must be in place before the operator. setOperator rejects operators the type
        // does not list, and setValue rejects values the type cannot parse.
        setType(type);
        //This will throw an exception if the 2 are incompatible
        setOperator(operator);
        // The ID is built from the policy's own ID, so a null policy fails here with a
        // NullPointerException.
        setTypedID(new PolicyValueID(policy.getTypedID(), ID, version));

        //Set the value of the policy value container
        //Setting it after the type is set since the value relies on the type being correct
        setValue(value);
    }

    /**
     * Get the type of this policy value
     *
     * @return the type
     */
    @XmlTransient
    public PolicyValueType getType() {
        return m_type;
    }

    /**
     * Set the type for this policy value
     *
     * @param policyValueType the type for this policy value
     */
    public void setType(final PolicyValueType policyValueType) {
        // The type is stored without checking the current operator or value. Those are checked
        // only in their own setters.
        m_type = policyValueType;
    }

    /**
     * Get the operator type for this policy value
     *
     * @return the operator type
     */
    @XmlTransient
    public PolicyOperatorType getOperator() {
        return m_operator;
    }

    /**
     * Set the operator for this policy value
     *
     * @param operatorType the operator type
     */
    public void setOperator(final PolicyOperatorType operatorType) {
        if (operatorType == null) {
            throw new IllegalArgumentException("The operator type parameter cannot be null");
        }

        //Before we set the operator make sure it is valid for the given type
        if (!m_type.isValidOperator(operatorType)) {
            throw new IllegalArgumentException("The type " + m_type.getDisplayName() + " cannot be used with the operator " + operatorType.getDisplayName());
        }

        m_operator = operatorType;
    }

    /**
     * Get the value of this policy value item
     *
     * @return the value
     */
    public String getValue() {
        return m_value;
    }

    /**
     * Set the list of variables required for the policy value to be resolved.
     *
     * @param variableIDs The list of variable IDs (a copy of the set will be made)
     *                                    If null, than no variables are required
     */
    public void setVariableIDs(Set<String> variableIDs) {
        // A non-null set replaces the field with a new copy, so later changes to the caller's set
        // do not reach this value. Null replaces the field with a new empty set instead.
        if (variableIDs != null) {
            m_variableIDs = new HashSet<>(variableIDs);
        } else {
            m_variableIDs = new HashSet<>();
        }
    }

    /**
     * Add the variableID that is required for the policy value to be resolved
     *
     * @param variableID   The variable ID to add; null or empty IDs are not added.
     */
    public void addVariableID(String variableID) {
        // Null and empty IDs are ignored. A duplicate ID is absorbed by the set.
        if (variableID != null && !variableID.isEmpty()) {
            m_variableIDs = new HashSet<>(m_variableIDs);
            m_variableIDs.add(variableID);
        }
    }

    /**
     * Get the variables that are required to resolve this value
     *
     * @return the required variables (not null)
     */
    @XmlTransient
    public Set<String> getVariableIDs() {
        // This is a read-only view of the current set. It does not show a replacement made by
        // addVariableID or setVariableIDs.
        return Collections.unmodifiableSet(m_variableIDs);
    }

    /**
     * Parse the string as a list of variableIDs delimited by the SEPARATOR
     *
     * @param str   The string to parse
     * @return      The parsed VariableIDs.  If the string is empty or null an empty set is returned
     */
    public static Set<String> parseVariableIDsFromString(String str) {
        // Always returns a new mutable set, never null. Empty pieces are dropped and no trimming
        // is done. For example, ",a,,b" gives {a, b}, and "a, b" gives {"a", " b"}.
        Set<String> variableIDs = new HashSet<>();
        if (str != null && !str.isEmpty()) {
            for (String variableID: str.split(SEPARATOR)) {
                if (!variableID.isEmpty()) {
                    variableIDs.add(variableID);
                }
            }
        }
        return variableIDs;
    }

    /**
     * Conver the set of variableIDs to a comma separated list
     *
     * @param variableIDs   the set of variableIDs
     * @return              the comma separated list, null if the set is null or empty
     */
    public static String convertVariableIDsToString(Set<String> variableIDs) {
        // Null and empty sets both give null. The joined order follows the set's iteration order,
        // so it is not stable between sets.
        if (variableIDs == null) {
            return null;
        }
        return variableIDs.isEmpty() ? null : StringUtils.join(variableIDs.toArray(), SEPARATOR);
    }

    /**
     * This will set the selectors that should be used to prime the variable when resolving.  The keys
     * will be used to find the variables and the selectors will be used to populate the variables prior
     * to resolving.  A copy of the map will be made.   If null, then no selectors will be set.
     *
     * @param selectors            the selector data, if null the current entries are cleared
     */
    public void setSelectors(Map<String, String> selectors) {
        // Non-null input is copied into a new map, so the copy constructor's source and target do
        // not share selectors. Null empties the existing map.
        if (selectors != null) {
            m_selectors = new HashMap<>(selectors);
        } else {
            m_selectors.clear();
        }
    }

    /**
     * Add the given selectors to the selectors of this value.
     *
     * @param selectors the selectors to add (not null)
     */
    public void addSelectors(Map<String, String> selectors) {
        // putAll overwrites the value of any key that is already present.
        if (selectors == null) {
            throw new IllegalArgumentException("The selectors parameter cannot be null");
        }
        m_selectors.putAll(selectors);
    }

    /**
     * This will return the map of selectors for this value item.  If there are no selectors
     * then an empty map will be returned.
     *
     * @return selectors map
     */
    @XmlTransient
    public Map<String, String> getSelectors() {
        // This is a read-only view of the current map. It shows later addSelectors calls, but not
        // a replacement made by setSelectors.
        return Collections.unmodifiableMap(m_selectors);
    }

    /**
     * Query if there are selectors for this value.
     * @return true if there are selectors, otherwise false.
     */
    public boolean hasSelectors() {
        return !m_selectors.isEmpty();
    }

    /**
     * Set the value for this policy value item
     *
     * @param value the value
     */
    public void setValue(final String value) {
        // Only null is rejected here. An empty string goes on to the type check, where STRING
        // accepts it and NUMBER and BOOLEAN reject it.
        if (value == null) {
            throw new IllegalArgumentException("The policy value cannot be null or empty for " + getID());
        }

        //Before we set the value make sure it is valid
        if (!m_type.isValidValue(value)) {
            throw new IllegalArgumentException("The type " + m_type.getDisplayName() + " cannot be used with the value \"" + value + "\" for " + getID());
        }

        m_value = value;
    }

    /**
     * Take the policy value passed in and compare the data elements (operator, type, value,
     * selectors and variable IDs) and return true if they are different, otherwise false.
     *
     * @param policyValue    the policy value to check
     * @return if the policy value is different
     */
    public boolean isValueDifferent(final PolicyValue policyValue) {
        if (policyValue == null) {
            throw new IllegalArgumentException("The policy value parameter cannot be null");
        }
        // This compares only operator, type, value, selectors and variable IDs, all by content. It
        // assumes operator, type and value are non-null on this object.
        return ((!m_operator.equals(policyValue.getOperator())) ||
                (!m_type.equals(policyValue.getType())) ||
                (!m_value.equals(policyValue.getValue())) ||
                (!m_selectors.equals(policyValue.getSelectors())) ||
                (!m_variableIDs.equals(policyValue.m_variableIDs)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDifferences(final BasePolicyObject<? extends BasePolicyObjectID> basePolicyObj) {
        if (basePolicyObj == null) {
            throw new IllegalArgumentException("The base policy object parameter cannot be null");
        }
        // Any other object type is an error here, not simply a difference.
        if (basePolicyObj instanceof PolicyValue) {
            final PolicyValue policyValue = (PolicyValue)basePolicyObj;

            //Check the base object and the policy value
            return (super.hasDifferences(policyValue) ||
                    isValueDifferent(policyValue));
        } else {
            throw new IllegalArgumentException("Can only check for differences of type PolicyValue");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void findDifferences(final BasePolicyObject<? extends BasePolicyObjectID> basePolicyObject, final IPolicyChangeWalker walker) {
        if (basePolicyObject == null) {
            throw new IllegalArgumentException("The base policy object parameter cannot be null");
        }
        if (walker == null) {
            throw new IllegalArgumentException("The walker parameter cannot be null");
        }
        // The walker is called only when a difference exists. It receives this object first and
        // the compared object second.
        if (hasDifferences(basePolicyObject)) {
            walker.changedPolicyObject(this, basePolicyObject);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PolicyItemType getItemType() {
        return PolicyItemType.VALUE;
    }

    /** {@inheritDoc} */
    @Override
    @XmlElement(name = "PolicyValueID")
    public PolicyValueID getTypedID() {
        return super.getTypedID();
    }

    /** {@inheritDoc} */
    @Override
    public void setTypedID(PolicyValueID id) {
        super.setTypedID(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (!(obj instanceof PolicyValue)) {return false;}
        PolicyValue pv =  (PolicyValue)obj;
        boolean result =
                super.equals(obj)
                        && getType().equals(pv.getType())
                        && getOperator().equals(pv.getOperator())
                        && getValue().equals(pv.getValue())
                        && m_variableIDs.equals(pv.m_variableIDs)
                        && m_selectors.equals(pv.m_selectors);

        return result;
    }
    @Override
    public int hashCode() {
        // The fields match those used in equals, so equal values produce equal hashes.
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.appendSuper(super.hashCode());
        hcb.append(getType());
        hcb.append(getOperator());
        hcb.append(getValue());
        hcb.append(m_variableIDs);
        hcb.append(m_selectors);
        return hcb.toHashCode();
    }

    /**
     * This adapter is used to marshall and unmarshall the {@link PolicyValueType}
     * to the string value of the type.
     *
     */
    private static class TypeAdapter extends XmlAdapter<String, PolicyValueType> {

        /** {@inheritDoc} */
        @Override
        public PolicyValueType unmarshal(final String v) throws Exception {
            // Matching ignores case. An unknown name gives null rather than an exception.
            return PolicyValueType.getType(v);
        }

        /** {@inheritDoc} */
        @Override
        public String marshal(final PolicyValueType v) throws Exception {
            // Writes the display name, for example "number", which is the same form getType reads
            // back.
            return v.getDisplayName();
        }

    }

    /**
     * This adapter is used to marshall and unmarshall the {@link PolicyOperatorType}
     * to the string value of the operator type.
     *
     */
    private static class OperatorAdapter extends XmlAdapter<String, PolicyOperatorType> {

        /** {@inheritDoc} */
        @Override
        public PolicyOperatorType unmarshal(final String v) throws Exception {
            return PolicyOperatorType.getOperator(v);
        }

        /** {@inheritDoc} */
        @Override
        public String marshal(final PolicyOperatorType v) throws Exception {
            return v.getDisplayName();
        }

    }

    /**
     * This adapter is used to marshall and unmarshall the set of variable IDs
     * into a single string delimited with a comma.
     *
     */
    private static class VariablesAdapter extends XmlAdapter<String, Set<String>> {
        /** {@inheritDoc} */
        @Override
        public Set<String> unmarshal(final String v) throws Exception {
            // A missing or empty attribute gives an empty set, never null.
            Set<String> variableIDs = parseVariableIDsFromString(v);

            // Make sure the string variable IDs within the set are exactly the same instance
            Set<String> sharedVariableIDs = new HashSet<>(variableIDs.size());
            for (String variableID : variableIDs) {
                sharedVariableIDs.add(ObjectTracker.getSharedReference(variableID));
            }

            return ObjectTracker.getSharedReference(sharedVariableIDs);
        }

        /** {@inheritDoc} */
        @Override
        public String marshal(final Set<String> v) throws Exception {
            // An empty set marshals to null, so JAXB leaves the variableID attribute out.
            return convertVariableIDsToString(v);
        }
    }

    /** This is needed for JAXB */
    private PolicyValue() {
        // Until unmarshalling fills them, type, operator and value stay null, while selectors and
        // variable IDs start as empty collections.
        super();
    }

    /** The type of this policy value container */
    @XmlAttribute(name="type")
    @XmlJavaTypeAdapter(TypeAdapter.class)
    private PolicyValueType m_type;

    /** The type of operation for this policy value container */
    @XmlAttribute(name="operator")
    @XmlJavaTypeAdapter(OperatorAdapter.class)
    private PolicyOperatorType m_operator;

    /** The optional selectors for this value. */
    private Map<String, String> m_selectors = new HashMap<>();

    /** The value of this policy value container */
    private String m_value;

    /** The required variable keys for the value to be resolved */
    @XmlAttribute(name="variableID")
    @XmlJavaTypeAdapter(VariablesAdapter.class)
    private Set<String> m_variableIDs = new HashSet<>();

    /** The separator for variable IDs when converted to strings */
    private static final String SEPARATOR = ",";
}
