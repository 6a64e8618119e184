/*
 * Reads metadata references from an element and from its direct children into an ordered,
 * duplicate-free, read-only set. Each Metadata element becomes a source and id pair. An element
 * without an id aborts the whole parse.
 */
package com.belbeno.framework.plugin.vulnck;

import com.belbeno.framework.plugin.ICheckParseContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses the Metadata references of a check: <Metadata source="CVE" id="CVE-2020-1234"/>, either
 * the element itself or the Metadata children of the given element.
 */
public class MetaDataParser
{
    public Set<IMetaData> parseMetaData(ICheckParseContext ctx, Element eElem) throws MetaDataParseException
    {
        Set<IMetaData> metaData = new LinkedHashSet<>();
        // The given element is taken itself when it is a Metadata tag, and its children are still
        // scanned afterwards.
        if (METADATA_TAG_NAME.equals(eElem.getTagName()))
        {
            metaData.add(parseReference(eElem));
        }
        // Only direct children are examined. Two children with equal source and id yield one
        // entry, because the record has value equality.
        for (Node child = eElem.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && METADATA_TAG_NAME.equals(((Element) child).getTagName()))
            {
                metaData.add(parseReference((Element) child));
            }
        }
        // The set is shared through the parse context's intern pool, so it must not change.
        return Collections.unmodifiableSet(metaData);
    }

    private static IMetaData parseReference(Element eMetaData) throws MetaDataParseException
    {
        // getAttribute cannot tell a missing id from an empty one, so hasAttribute is tested. The
        // source is not checked and may be missing.
        if (!eMetaData.hasAttribute("id"))
        {
            throw new MetaDataParseException("Metadata reference without an id.", eMetaData);
        }
        return new MetaData(eMetaData.getAttribute("source"), eMetaData.getAttribute("id"));
    }

    /** A reference (source such as "CVE", and its id); value equality for interning. */
    private record MetaData(String source, String id) implements IMetaData
    {
    }

    private static final String METADATA_TAG_NAME = "Metadata";
}
