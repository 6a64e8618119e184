/*
 * Parses a single field entity element with the base factory's loop and changes three rules:
 * entity_check is parsed instead of rejected, a name attribute is allowed and ignored, and the
 * record datatype is refused.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A factory to create OVAL field from XML representation.
 */
public class OvalEntityFieldFactory extends OvalEntityFactory
{
    /**
     * The result must be a simple entity state; any other type built by the base switch is
     * rejected here instead of being returned.
     */
    public static OvalEntityStateSimpleBaseType<?> parseEntity(Element element) throws CheckParseException
    {
        OvalEntityBaseType entity = THIS.parse(element);
        if (!(entity instanceof OvalEntityStateSimpleBaseType))
        {
            throw new TestParseException("OVAL data type is not allowed to use in the element: ", element);
        }

        return (OvalEntityStateSimpleBaseType<?>)entity;
    }

    @Override
    protected OvalCheckEnumeration getEntityCheck(
        Node attribute,
        Element element) throws CheckParseException
    {
        return OvalCheckEnumeration.parseNodeValue(attribute, element);
    }

    @Override
    protected boolean isDataTypeAllowed(OvalDataTypeEnumeration dataType)
    {
        return !dataType.equals(OvalDataTypeEnumeration.RECORD);
    }

    /**
     * Empty so that a name attribute is accepted; the entity's name still comes from the element's
     * node name.
     */
    @Override
    protected void checkName(
        Node attribute,
        Element element) throws CheckParseException
    {
    }

    protected OvalEntityFieldFactory()
    {
    }

    private static final OvalEntityFieldFactory THIS = new OvalEntityFieldFactory();
}
