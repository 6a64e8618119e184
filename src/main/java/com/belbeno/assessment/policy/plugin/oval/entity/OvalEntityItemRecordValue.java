/*
 * Builds, from a record item element, a map from each lowercased field name to the field values
 * found under that name, each value wrapped as an existing string item entity. Fields that repeat
 * a name are kept together in one list, in document order. equals and hashCode both work on that
 * map alone, so two records are equal when they hold equal item entities under the same names in
 * the same order.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.framework.plugin.oval.result.OvalStatusEnumeration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds multiple field entity and their attributes collected from the machine.
 */
public class OvalEntityItemRecordValue extends OvalEntityRecordValue
{
    public OvalEntityItemRecordValue(Element element)
    {
        NodeList nodeList = element.getChildNodes();
        for (int index = 0; index < nodeList.getLength(); ++index)
        {
            Node childNode = nodeList.item(index);
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String childNodeNameWithNS = childNode.getNodeName();
                // Drops any namespace prefix, so 'oval-sc:field' becomes 'field'. A name with no
                // colon stays whole, because indexOf returns -1 and the substring then starts at
                // 0.
                String childNodeName = childNodeNameWithNS.substring(childNodeNameWithNS.indexOf(":") + 1);
                switch (childNodeName)
                {
                    case FIELD_ENTITY_NAME:
                        // Every field must carry a name attribute; without one the constructor
                        // throws and no record is built.
                        Node nameAttribute = childNode.getAttributes().getNamedItem(NAME_ATTRIBUTE);

                        if (nameAttribute == null)
                        {
                            throw new IllegalArgumentException(
                                "The EntityStateRecord contains a field without a name attribute.");
                        }

                        // Lowercasing merges names that differ only in case, so fields named
                        // 'Path' and 'path' end up in the same list.
                        String name = nameAttribute.getNodeValue().toLowerCase();
                        List<OvalItemEntity> insertedEntities = m_entityItemField.get(name);

                        // Each value is stored as a string entity with status EXISTS whatever its
                        // text, so an empty field gives an empty-string value rather than a
                        // missing one.
                        OvalItemEntity itemFieldEntity = new OvalItemEntity(
                            FIELD_ENTITY_NAME,
                            OvalDataTypeEnumeration.STRING,
                            OvalStatusEnumeration.EXISTS,
                            ((Element)childNode).getTextContent());

                        if (insertedEntities == null)
                        {
                            List<OvalItemEntity> itemEntities = new LinkedList<OvalItemEntity>();
                            itemEntities.add(itemFieldEntity);

                            m_entityItemField.put(name, itemEntities);
                        }
                        else
                        {
                            insertedEntities.add(itemFieldEntity);
                        }
                        break;
                    // Text and comment children are passed over by the node-type check above; any
                    // element other than a field stops construction.
                    default:
                        throw new IllegalArgumentException(
                            String.format(
                                "The record entity value contains element %s which is not a field entity",
                                childNodeName));
                }
            }
        }
    }

    /**
     * Returns the map itself, so changes a caller makes are seen by equals and hashCode.
     */
    public Map<String, List<OvalItemEntity>> getEntityItemField()
    {
        return m_entityItemField;
    }

    /**
     * Constructs an XML field entity from the given name and value
     * @param name Name of the field
     * @param value Value of the field
     * @return A string represents the constructed XML
     */
    public static String constructFieldEntity(String name, String value)
    {
        // The name and value are placed into the markup as given, so the caller supplies text that
        // is already valid XML in those positions.
        return String.format("<oval-sc:field name='%s'>%s</oval-sc:field>", name, value);
    }

    @Override
    public int hashCode()
    {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(m_entityItemField);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public boolean equals(Object anObject)
    {
        if (anObject == null || !(anObject instanceof OvalEntityItemRecordValue))
        {
            return false;
        }

        final OvalEntityItemRecordValue otherRecord = (OvalEntityItemRecordValue)anObject;
        final Map<String, List<OvalItemEntity>> otherItemField = otherRecord.getEntityItemField();

        // List equality depends on order, so the same values in a different document order make
        // two records unequal.
        return m_entityItemField.equals(otherItemField);
    }

    private final Map<String, List<OvalItemEntity>> m_entityItemField = new HashMap<String, List<OvalItemEntity>>();
}
