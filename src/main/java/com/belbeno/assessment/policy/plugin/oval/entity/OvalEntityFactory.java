/*
 * Turns one OVAL state entity XML element into a typed entity state object. parse copies each
 * non-namespace attribute into a local value that starts at a fixed default, asks
 * isDataTypeAllowed whether the resulting datatype may be used, and then builds the concrete class
 * that matches that datatype, handing the element on to its constructor. Most attributes are read
 * through a protected hook, so a subclass changes which attributes are accepted, and how they are
 * read, by overriding hooks rather than the loop. Callers reach the logic through the static
 * parseEntity, which uses one shared instance that holds no fields.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class OvalEntityFactory
{
    /**
     * Static entry point that delegates to the shared base instance, so calling it through a
     * subclass name still applies the base factory's rules, in which the entity_check and name
     * attributes are rejected.
     */
    public static OvalEntityBaseType parseEntity(
        ICheckParseContext parseContext,
        Element element) throws CheckParseException
    {
        return THIS.parse(parseContext, element);
    }

    /**
     * Protected so that only this package and subclasses create instances; subclasses reuse parse
     * and override the hooks.
     */
    protected OvalEntityFactory()
    {
    }

    /**
     * This implementation does not use the parse context; it only passes the element on, and the
     * method exists as an overridable step that receives the context.
     */
    protected OvalEntityBaseType parse(
        ICheckParseContext parseContext,
        Element element) throws CheckParseException
    {
        return parse(element);
    }

    /**
     * The attribute loop only fills locals, and the object is built at the end, so the result
     * never depends on the order in which the DOM reports attributes. Any hook may throw, and a
     * failure stops parsing before any entity is built.
     */
    protected OvalEntityBaseType parse(Element element) throws CheckParseException
    {
        // The entity name is the element's own node name, with any prefix included; a name
        // attribute never supplies it.
        String name = element.getNodeName();
        // Defaults for omitted attributes are datatype string, entity_check and var_check all,
        // mask false, operation equals, an empty var_ref and nil false. The built entity treats an
        // empty var_ref as unset, so no variable query is created for it or added by addQueries.
        OvalDataTypeEnumeration dataType = DATATYPE_ATTRIBUTE_DEFAULT;
        OvalCheckEnumeration entityCheck = ENTITY_CHECK_ATTRIBUTE_DEFAULT;
        OvalBooleanEnumeration mask = MASK_ATTRIBUTE_DEFAULT;
        OvalOperationEnumeration operation = OPERATION_ATTRIBUTE_DEFAULT;
        OvalCheckEnumeration variableCheck = VARIABLE_CHECK_ATTRIBUTE_DEFAULT;
        String variableReference = VARIABLE_REFERENCE_ATTRIBUTE_DEFAULT;
        boolean nil = false;

        NamedNodeMap namedNodeMap = element.getAttributes();
        for (int index = 0; index < namedNodeMap.getLength(); ++index)
        {
            Node attribute = namedNodeMap.item(index);

            String nodeName = attribute.getNodeName();
            // Only prefixed namespace declarations such as xmlns:ind are skipped; every other
            // attribute must match one of the cases below.
            if (!nodeName.startsWith(XMLNS))
            {
                // Matching uses the exact node name, case included, so an attribute written as
                // 'Datatype', or a nil attribute with a different prefix, falls to the default
                // case and fails.
                switch (nodeName)
                {
                    case DATATYPE_ATTRIBUTE:
                        dataType = getDataType(attribute, element);
                        break;
                    case ENTITY_CHECK_ATTRIBUTE:
                        entityCheck = getEntityCheck(attribute, element);
                        break;
                    case MASK_ATTRIBUTE:
                        mask = getMask(attribute, element);
                        break;
                    // The name attribute does not set the name; the hook only decides whether the
                    // attribute is permitted, and the base version throws.
                    case NAME_ATTRIBUTE:
                        checkName(attribute, element);
                        break;
                    case OPERATION_ATTRIBUTE:
                        operation = getOperation(attribute, element);
                        break;
                    case VARIABLE_CHECK_ATTRIBUTE:
                        variableCheck = getVariableCheck(attribute, element);
                        break;
                    case VARIABLE_REFERENCE_ATTRIBUTE:
                        variableReference = getVariableReference(attribute, element);
                        break;
                    // Only the exact text 'true' sets nil; a value such as '1' or 'TRUE' leaves it
                    // false and raises no error.
                    case XSI_NIL:
                        nil = XSI_NIL_TRUE.equals(attribute.getNodeValue());
                        break;
                    default:
                        // Any attribute not listed above, including an xmlns declaration without a
                        // prefix, makes the whole element fail to parse.
                        throw getAttributeNotSupportedException(attribute, element);
                }
            }
        }

        OvalEntityBaseType entityState = null;
        // The allowed check runs before construction, so a datatype that a subclass forbids is
        // reported as not allowed instead of being built; the base factory permits every datatype.
        if (!isDataTypeAllowed(dataType))
        {
            throw new TestParseException("OVAL data type is not allowed to use: " + dataType, element);
        }

        // Each case builds the state class for its datatype from the same nine arguments, for
        // example datatype='int' yields an OvalEntityStateInt. The element is passed to the
        // constructor, which may itself throw CheckParseException.
        switch (dataType)
        {
            case BINARY:
                entityState = new OvalEntityStateBinary(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case BOOLEAN:
                entityState = new OvalEntityStateBoolean(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case FLOAT:
                entityState = new OvalEntityStateFloat(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case INT:
                entityState = new OvalEntityStateInt(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case IPV4_ADDRESS:
                entityState = new OvalEntityStateIPv4Address(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case IPV6_ADDRESS:
                entityState = new OvalEntityStateIPv6Address(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case RECORD:
                entityState = new OvalEntityStateRecord(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case STRING:
                entityState = new OvalEntityStateString(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case VERSION:
                entityState = new OvalEntityStateVersion(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case EVR_STRING:
                entityState = new OvalEntityStateEvrString(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case FILESET_REVISION:
                entityState = new OvalEntityStateFilesetRevision(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            case IOS_VERSION:
                entityState = new OvalEntityStateIOSVersion(
                    name,
                    entityCheck,
                    dataType,
                    operation,
                    mask,
                    variableReference,
                    variableCheck,
                    nil,
                    element);
                break;
            // A datatype without a case here is rejected even though isDataTypeAllowed accepted
            // it.
            default:
                throw new TestParseException("OVAL data type not implemented: " + dataType, element);
        }

        return entityState;
    }

    protected OvalDataTypeEnumeration getDataType(
        Node attribute,
        Element element) throws CheckParseException
    {
        return OvalDataTypeEnumeration.parseNodeValue(attribute, element);
    }

    /**
     * Hook for subclasses to forbid datatypes; returning false makes parse throw before any object
     * is built.
     */
    protected boolean isDataTypeAllowed(OvalDataTypeEnumeration dataType)
    {
        return true;
    }

    /**
     * Under the base rule entity_check is not accepted, so reading it throws the same
     * unsupported-attribute error as an unknown attribute.
     */
    protected OvalCheckEnumeration getEntityCheck(
        Node attribute,
        Element element) throws CheckParseException
    {
        throw getAttributeNotSupportedException(attribute, element);
    }

    protected OvalBooleanEnumeration getMask(
        Node attribute,
        Element element) throws CheckParseException
    {
        return OvalBooleanEnumeration.parseNodeValue(attribute, element);
    }

    /**
     * The same base rule applies to the name attribute; a subclass that accepts it overrides this
     * with a method that returns normally.
     */
    protected void checkName(
        Node attribute,
        Element element) throws CheckParseException
    {
        throw getAttributeNotSupportedException(attribute, element);
    }

    protected OvalOperationEnumeration getOperation(
        Node attribute,
        Element element) throws CheckParseException
    {
        return OvalOperationEnumeration.parseNodeValue(attribute, element);
    }

    protected OvalCheckEnumeration getVariableCheck(
        Node attribute,
        Element element) throws CheckParseException
    {
        return OvalCheckEnumeration.parseNodeValue(attribute, element);
    }

    /**
     * The value is returned as raw text without parsing; an empty value behaves the same as an
     * omitted var_ref.
     */
    protected String getVariableReference(
        Node attribute,
        Element element) throws CheckParseException
    {
        return attribute.getNodeValue();
    }

    /**
     * The exception is returned rather than thrown, so callers write the throw themselves and a
     * switch branch can end with it.
     */
    protected CheckParseException getAttributeNotSupportedException(
        Node attribute,
        Element element)
    {
        return new TestParseException("OVAL object attribute not supported: " + attribute.getNodeName(), element);
    }

    /**
     * Shared instance used by the static entry point. Because it is private, subclasses declare
     * their own instance under the same name.
     */
    private static final OvalEntityFactory THIS = new OvalEntityFactory();
    private static final OvalDataTypeEnumeration DATATYPE_ATTRIBUTE_DEFAULT = OvalDataTypeEnumeration.STRING;
    private static final OvalCheckEnumeration ENTITY_CHECK_ATTRIBUTE_DEFAULT = OvalCheckEnumeration.ALL;
    private static final OvalBooleanEnumeration MASK_ATTRIBUTE_DEFAULT = OvalBooleanEnumeration.FALSE;
    private static final OvalOperationEnumeration OPERATION_ATTRIBUTE_DEFAULT = OvalOperationEnumeration.EQUALS;
    private static final OvalCheckEnumeration VARIABLE_CHECK_ATTRIBUTE_DEFAULT = OvalCheckEnumeration.ALL;
    private static final String VARIABLE_REFERENCE_ATTRIBUTE_DEFAULT = "";

    private static final String ENTITY_CHECK_ATTRIBUTE = "entity_check";
    private static final String DATATYPE_ATTRIBUTE = "datatype";
    private static final String MASK_ATTRIBUTE = "mask";
    private static final String OPERATION_ATTRIBUTE = "operation";
    private static final String VARIABLE_CHECK_ATTRIBUTE = "var_check";
    private static final String VARIABLE_REFERENCE_ATTRIBUTE = "var_ref";

    private static final String NAME_ATTRIBUTE = "name";

    private static final String XMLNS = "xmlns:";
    private static final String XSI_NIL_TRUE = "true";
    private static final String XSI_NIL = "xsi:nil";
}
