package com.belbeno.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Escapes the five XML special characters, so the result fits in text and in quoted attributes.
     */
    public static String xmlEscape(String s) {
        StringBuilder buf = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&apos;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Trims and replaces every run of whitespace with one space.
     */
    public static String collapseWhitespace(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }

    /**
     * Joins the string forms of the items with the separator.
     */
    public static String join(Object[] items, String separator) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(items[i]);
        }
        return buf.toString();
    }

    /**
     * Parses the XML text (not namespace aware) and returns its root element.
     */
    public static Element getDocumentElement(String xml) throws IOException, SAXException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
}
