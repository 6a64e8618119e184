/*
 * Holds one immutable string as a leaf of the document tree; it refuses children, and
 * DocumentExporter writes its text as the content of a Text element.
 */
package com.belbeno.doc;

import java.util.Collections;

/**
 * A run of text; a leaf element.
 */
public class Text implements IDocElement
{
    public static final String TAG_NAME = "Text";

    public Text(String text)
    {
        // Null becomes the empty string, so getText never returns null and the exporter's regex
        // never receives null.
        m_text = text == null ? "" : text;
    }

    public String getText()
    {
        return m_text;
    }

    @Override
    public void addChild(IDocElement child)
    {
        throw new UnsupportedOperationException("A text element cannot have children.");
    }

    @Override
    public java.util.List<IDocElement> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public String getTagName()
    {
        return TAG_NAME;
    }

    private final String m_text;
}
