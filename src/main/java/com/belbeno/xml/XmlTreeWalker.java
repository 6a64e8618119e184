package com.belbeno.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks the elements under a root element, keeping a current element that each getNextElement
 * call moves to the element it returns (and leaves in place when it returns null).
 */
public class XmlTreeWalker
{
    public static final int NEXT_SIBLING = 4;
    public static final int FIRST_CHILD = 8;

    public XmlTreeWalker(Element root)
    {
        m_root = root;
        m_current = root;
    }

    /**
     * Returns the value of path ("@name": an attribute of the current element), or null when absent.
     */
    public String getElementData(String path, boolean trim)
    {
        if (!path.startsWith("@"))
            throw new IllegalArgumentException("Unsupported element data path: " + path);
        String value = getAttributeValue(m_current, path.substring(1));
        return value != null && trim ? value.trim() : value;
    }

    /**
     * Next element named name (any when null) in document order under the root.
     */
    public Element getNextElement(String name)
    {
        return getNextElement(name, true);
    }

    /**
     * Next element named name (any when null) in document order under the root; with descend
     * false the children of the current element are skipped.
     */
    public Element getNextElement(String name, boolean descend)
    {
        Node node = m_current;
        while ((node = following(node, descend)) != null)
        {
            descend = true;
            if (matches(node, name))
                return m_current = (Element)node;
        }
        return null;
    }

    /**
     * With FIRST_CHILD, the first child element of the current element named name (any when null);
     * with NEXT_SIBLING, the next such sibling of the current element.
     */
    public Element getNextElement(String name, int flags)
    {
        Node node;
        if ((flags & FIRST_CHILD) != 0)
            node = m_current.getFirstChild();
        else if ((flags & NEXT_SIBLING) != 0)
            node = m_current == m_root ? null : m_current.getNextSibling();
        else
            throw new IllegalArgumentException("Unsupported walk flags: " + flags);
        for (; node != null; node = node.getNextSibling())
        {
            if (matches(node, name))
                return m_current = (Element)node;
        }
        return null;
    }

    /**
     * Returns the attribute's value, or null when the element does not have it.
     */
    public static String getAttributeValue(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private Node following(Node node, boolean descend)
    {
        if (descend && node.getFirstChild() != null)
            return node.getFirstChild();
        for (; node != m_root; node = node.getParentNode())
        {
            if (node.getNextSibling() != null)
                return node.getNextSibling();
        }
        return null;
    }

    private static boolean matches(Node node, String name)
    {
        return node instanceof Element && (name == null || name.equals(((Element)node).getTagName()));
    }

    private final Element m_root;
    private Element m_current;
}
