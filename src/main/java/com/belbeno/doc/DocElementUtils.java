/*
 * Rebuilds an IDocElement tree from the XML that DocumentExporter writes: the markup is parsed to
 * a DOM, then each element is mapped by tag name to a new document element, and its element
 * children are converted recursively and added in order.
 */
package com.belbeno.doc;

import com.belbeno.xml.XmlDocumentBuilder;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocElementUtils
{
    /**
     * Reads back what DocumentExporter wrote. Text that is not markup (does not start with '<')
     * becomes a single Text element.
     *
     * @throws SAXException when the markup is malformed or names an unknown element.
     */
    public static IDocElement createDocElement(String text) throws SAXException, IOException
    {
        // A null text also lands here and becomes an empty Text, since Text turns null into "";
        // leading whitespace is ignored only for this test.
        if (text == null || !text.trim().startsWith("<"))
            return new Text(text);
        Element root = XmlDocumentBuilder.createXmlDocument(XmlDocumentBuilder.createDocumentBuilder(false), new InputSource(new StringReader(text)), false).getDocumentElement();
        return toDocElement(root);
    }

    private static IDocElement toDocElement(Element xml) throws SAXException
    {
        IDocElement element;
        switch (xml.getTagName())
        {
            case Text.TAG_NAME:
                // A Text element returns at once with all its descendant text, so nothing nested
                // in it becomes a child.
                return new Text(xml.getTextContent());
            case "Paragraph":
                element = new Paragraph();
                break;
            case "List":
                element = new List();
                break;
            case "OrderedList":
                element = new OrderedList();
                break;
            case "ListItem":
                // Items and rows start empty here; their contents arrive through the child loop
                // below, in document order.
                element = new ListItem(null);
                break;
            case "Table":
                element = new Table();
                break;
            case "TableRow":
                element = new TableRow(null);
                break;
            case "TableCell":
                element = new TableCell();
                break;
            default:
                throw new SAXException("Unknown document element: " + xml.getTagName());
        }
        // Only element nodes count: whitespace text from indented output, comments and other nodes
        // between elements are skipped, so indented and compact exports read back the same.
        for (Node child = xml.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
                element.addChild(toDocElement((Element)child));
        }
        return element;
    }
}
