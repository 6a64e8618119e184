/*
 * Builds a fresh DOM mirroring the element tree, then serializes it with an identity Transformer
 * to the caller's writer; the fragment and indent flags become the transformer's output
 * properties.
 */
package com.belbeno.doc;

import com.belbeno.xml.XmlDocumentBuilder;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a document element tree as XML: one element per IDocElement, named by its tag name, with
 * the text of a Text element as content. DocElementUtils.createDocElement reads it back.
 */
public class DocumentExporter
{
    /**
     * @param format   the output format: "" or "xml" (the only one supported).
     * @param fragment true to omit the XML declaration.
     * @param indent   true to put each element on its own, indented line.
     */
    public static void export(IDocElement element, Writer writer, String format, boolean fragment, boolean indent) throws DocumentExportException, IOException
    {
        // Null, empty and "xml" in any case pass, so "XML" is accepted; anything else is refused
        // before any output is written.
        if (format != null && !format.isEmpty() && !"xml".equalsIgnoreCase(format))
            throw new DocumentExportException("Unsupported export format: " + format);
        try
        {
            Document document = XmlDocumentBuilder.createDocumentBuilder(false).newDocument();
            // toXml recurses over the whole tree, so the DOM is complete before the transformer
            // writes a single character.
            document.appendChild(toXml(document, element));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, fragment ? "yes" : "no");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            // Sets the indent width to two spaces for transformers that recognise this property.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        }
        catch (TransformerException e)
        {
            // The transformer wraps writer failures; unwrapping keeps an I/O error an IOException
            // for the caller instead of an export failure.
            if (e.getCause() instanceof IOException)
                throw (IOException)e.getCause();
            throw new DocumentExportException("Unable to export the document: " + e.getMessage(), e);
        }
        // Flushing pushes all buffered output to the writer's target before returning; the writer
        // is left open for the caller to close.
        writer.flush();
    }

    private static Element toXml(Document document, IDocElement element)
    {
        Element xml = document.createElement(element.getTagName());
        if (element instanceof Text)
            // Characters XML 1.0 cannot carry (control characters in command output) would make
            // the export unreadable, so they are dropped.
            xml.setTextContent(INVALID_XML_CHARS.matcher(((Text)element).getText()).replaceAll(""));
        // Children are appended in list order, so the XML keeps the tree's order; Text has no
        // children, which ends the recursion.
        for (IDocElement child : element.getChildren())
            xml.appendChild(toXml(document, child));
        return xml;
    }

    private static final java.util.regex.Pattern INVALID_XML_CHARS = java.util.regex.Pattern.compile("[^\\t\\n\\r\\x{20}-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]");
}
