/*
 * Holds the tag name and the ordered child list shared by every container element; subclasses only
 * choose the tag name, while Text implements IDocElement directly as a leaf.
 */
package com.belbeno.doc;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base of the container elements: keeps the children in the order they were added.
 */
public abstract class DocElement implements IDocElement
{
    protected DocElement(String tagName)
    {
        m_tagName = tagName;
    }

    @Override
    public void addChild(IDocElement child)
    {
        // Refusing null keeps every child list free of nulls, so DocumentExporter can recurse
        // without checks.
        if (child == null)
            throw new IllegalArgumentException("The child element cannot be null.");
        m_children.add(child);
    }

    @Override
    public java.util.List<IDocElement> getChildren()
    {
        // The view is read-only but live: children added later show up in it.
        return Collections.unmodifiableList(m_children);
    }

    @Override
    public String getTagName()
    {
        return m_tagName;
    }

    private final String m_tagName;
    private final java.util.List<IDocElement> m_children = new ArrayList<>();
}
