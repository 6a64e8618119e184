package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.framework.plugin.oval.variables.OvalVariableQuery;
import com.belbeno.framework.plugin.vulnck.QueryCollection;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Common attributes of an OVAL state entity and the entity_check rule applied across items;
 * subclasses decide how one existing item is compared in evaluate. Equality and hash cover every
 * stored attribute except the query, which is derived from var_ref.
 */
public abstract class OvalEntityBaseType
{
    /**
     * Values are stored as given, with no null checks; the factory fills absent attributes with
     * defaults before calling this.
     */
    public OvalEntityBaseType(
        String name,
        OvalCheckEnumeration entityCheck,
        OvalDataTypeEnumeration dataType,
        OvalOperationEnumeration operation,
        OvalBooleanEnumeration mask,
        String variableReference,
        OvalCheckEnumeration variableCheck,
        boolean nil) throws CheckParseException
    {
        m_name = name;
        m_entityCheck = entityCheck;
        m_dataType = dataType;
        m_operation = operation;
        m_mask = mask;
        m_variableReference = variableReference;
        // Must follow the assignment of m_variableReference, since isVariableReferenceSet reads
        // that field. An empty or null var_ref leaves the query null.
        m_variableReferenceQuery = isVariableReferenceSet() ? new OvalVariableQuery(m_variableReference) : null;
        m_variableCheck = variableCheck;
        m_nil = nil;
    }

    /**
     * Gets the 'name' attribute, if any.
     * <p>
     * This optional attribute specifies the name of the entity that is being compared. Any valid OVAL object entity may
     * be omitted from an OVAL state.
     * 
     * @return A string value for the name attribute
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Gets the 'datatype' attribute value.
     * <p>
     * This optional attribute specifies the type of data being compared for the entity represented by the 'name'
     * attribute in the parent OVAL state. This attribute is omitted when the element being defined does not represent a
     * simple data entity in the OVAL state.
     * 
     * @return An {@link OvalDataTypeEnumeration} enumeration value for the data type.
     */
    public OvalDataTypeEnumeration getDataType()
    {
        return m_dataType;
    }

    /**
     * Gets the 'operation' attribute value.
     * <p>
     * This optional attribute specifies the operation used to compare the object entity with the state entity.
     * 
     * @return An {@link OvalOperationEnumeration} enumeration value for the operation.
     */
    public OvalOperationEnumeration getOperation()
    {
        return m_operation;
    }

    /**
     * Gets the 'mask' attribute value.
     * <p>
     * This optional attribute specifies whether or not a state entity should be interpreted as a mask.
     * 
     * @return An {@link OvalBooleanEnumeration} enumeration value for the mask.
     */
    public OvalBooleanEnumeration getMask()
    {
        return m_mask;
    }

    /**
     * Gets the 'var_ref' attribute pointing to the variable and its actual value.
     * <p>
     * This optional attribute specifies the id of the variable being referenced that will be compared with this entity.
     * Any valid OVAL state entity may reference a variable. When this attribute is specified the value of the element
     * becomes just a place-holder.
     * 
     * @return Value for the variable reference (var_ref attribute), empty or NULL if unset.
     */
    public String getVariableReference()
    {
        return m_variableReference;
    }

    /**
     * Tests if variable reference was specified.
     * 
     * @return {@code true} if variable reference specified, otherwise {@code false}
     */
    public boolean isVariableReferenceSet()
    {
        return m_variableReference != null && !m_variableReference.isEmpty();
    }

    /**
     * Null whenever isVariableReferenceSet is false.
     */
    public OvalVariableQuery getVariableReferenceQuery()
    {
        return m_variableReferenceQuery;
    }

    /**
     * Gets the 'var_check' attribute value.
     * <p>
     * This optional attribute specifies how individual entities found on the system are compared against the variables
     * that match the value of 'var_ref'. The default value for this attribute is all.
     * 
     * @return An {@link OvalCheckEnumeration} enumeration value for the variable check.
     */
    public OvalCheckEnumeration getVariableCheck()
    {
        return m_variableCheck;
    }

    /**
     * Tests if the state entity is specified with 'xsi:nil="true"' attribute.
     * 
     * @return {@code true} if the state entity is specified with xsi:nil attribute, otherwise {@code false}
     */
    public boolean isNil()
    {
        return m_nil;
    }

    /**
     * Adds required queries to the collection.
     * 
     * @param queryCollection The collection to add required queries.
     */
    public void addQueries(QueryCollection queryCollection)
    {
        // Guards against adding the null query that exists when no var_ref was given.
        if (isVariableReferenceSet())
        {
            queryCollection.add(m_variableReferenceQuery);
        }
    }

    /**
     * Tests if the matching elements meet the condition of the state and parent object definition.
     * 
     * @param checkContext The check state containing query results.
     * @param itemEntityIterable Entity elements to test against this entity state.
     * @return {@code True} if the entity condition is met, otherwise {@code false}.
     * @throws TestException On any error.
     */
    public boolean matches(
        OvalCheckContext checkContext,
        Iterable<OvalItemEntity> itemEntityIterable) throws TestException
    {
        // Counts every item, including those whose status is not EXISTS; such items count as
        // non-matching. Example: 3 items with 1 match gives ALL false, AT_LEAST_ONE true, ONLY_ONE
        // true, NONE_* false. With no items, ALL and NONE_* are true, while AT_LEAST_ONE and
        // ONLY_ONE are false.
        int itemsCount = 0;
        int itemsMatch = 0;
        for (OvalItemEntity itemEntity : itemEntityIterable)
        {
            itemsCount += 1;
            if (matches(checkContext, itemEntity))
            {
                itemsMatch += 1;
            }
        }

        switch (getEntityCheck())
        {
            case ALL:
                return itemsCount == itemsMatch;
            case AT_LEAST_ONE:
                return itemsMatch != 0;
            // Both require that no item matches; they are not told apart here.
            case NONE_EXIST:
            case NONE_SATISFY:
                return itemsMatch == 0;
            case ONLY_ONE:
                return itemsMatch == 1;
        }

        // Reached for any check value not listed in the switch.
        return false;
    }

    /**
     * Gets the 'entity_check' attribute value.
     * <p>
     * This optional attribute specifies how individual item entities found on the system are compared against a state
     * entity. The default value for this attribute is all.
     * 
     * @return An {@link OvalCheckEnumeration} enumeration value for the entity check or the variable check.
     */
    public OvalCheckEnumeration getEntityCheck()
    {
        return m_entityCheck;
    }

    /**
     * Gets an exception for the unsupported operation.
     * 
     * @return The generated exception.
     */
    protected TestException getOperationNotSupportedException()
    {
        // The message names the data type, not the operation, so m_dataType must be non-null here.
        return new TestException(String.format(OVAL_OPERATION_NOT_SUPPORTED_FORMAT, m_dataType.getValue()));
    }

    /**
     * Evaluates the itemEntity against this entity state.
     * 
     * @param checkContext The check state containing query results for this context.
     * @param itemEntity The existing item entity to evaluate.
     * @return {@code True} if the item entity matches this entity state, otherwise {@code false}.
     * @throws TestException On any error.
     */
    protected abstract boolean evaluate(OvalCheckContext checkContext, OvalItemEntity itemEntity)
        throws TestException;

    /**
     * Tests if the itemEntity meets the condition of the state.
     * 
     * @param checkContext The check state containing query results for this context.
     * @param itemEntity The item entity to test against this entity state.
     * @return {@code True} if the state condition is met, otherwise {@code false}.
     * @throws TestException On any error.
     */
    public boolean matches(
        OvalCheckContext checkContext,
        OvalItemEntity itemEntity) throws TestException
    {
        // Only EXISTS items reach evaluate; every other status is a non-match, so subclasses never
        // see missing or errored items.
        switch (itemEntity.getStatus())
        {
            case EXISTS:
                return evaluate(checkContext, itemEntity);
            default:
                return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Appends the same fields that equals compares, keeping hash and equality consistent.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(m_name);
        hashCodeBuilder.append(m_dataType);
        hashCodeBuilder.append(m_operation);
        hashCodeBuilder.append(m_mask);
        hashCodeBuilder.append(m_variableReference);
        hashCodeBuilder.append(m_variableCheck);
        hashCodeBuilder.append(m_nil);
        hashCodeBuilder.append(m_entityCheck);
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

        // Any subclass passes this test, so two different entity types with the same attributes
        // are equal here. Subclasses add their own type check in equals.
        if (anObject instanceof OvalEntityBaseType)
        {
            final OvalEntityBaseType peer = (OvalEntityBaseType)anObject;
            return Objects.equals(m_name, peer.m_name) &&
                Objects.equals(m_dataType, peer.m_dataType) &&
                Objects.equals(m_operation, peer.m_operation) &&
                Objects.equals(m_mask, peer.m_mask) &&
                Objects.equals(m_variableReference, peer.m_variableReference) &&
                Objects.equals(m_variableCheck, peer.m_variableCheck) &&
                Objects.equals(m_nil, peer.m_nil) &&
                Objects.equals(m_entityCheck, peer.m_entityCheck);
        }

        return false;
    }

    private static final String OVAL_OPERATION_NOT_SUPPORTED_FORMAT = "OVAL operation not supported for %s data type.";

    private final String m_name;
    private final OvalDataTypeEnumeration m_dataType;
    private final OvalOperationEnumeration m_operation;
    private final OvalBooleanEnumeration m_mask;
    private final String m_variableReference;
    private final OvalVariableQuery m_variableReferenceQuery;
    private final OvalCheckEnumeration m_variableCheck;
    private final boolean m_nil;
    private final OvalCheckEnumeration m_entityCheck;
}
