package com.belbeno.assessment.policy.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Utility methods shared by check services.
 */
public final class CheckServiceUtils {

    /**
     * Returns the DOM tree as a formatted String.
     * @param domNode The node
     * @return a formatted string
     * @throws TransformerException if a problem occurred
     */
    public static String getDomString(Node domNode) throws TransformerException {
        // since a single xformer object is not thread safe, instead of caching the
        // the object, I am going to created one on demand... not that this 
        // happens often
        Transformer trans = getTransformer();
        // The output has no XML declaration and is indented.
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter sw = new StringWriter();
        // Writes into an in-memory buffer, so the whole serialized tree is held as one String.
        trans.transform(new DOMSource(domNode), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Returns the framework version as stored in the properties file for the plugin and framework library.
     * @param clazz The class.  Used to compute the resource name.
     * @param filename The property filename, minus the extension.
     * @param prop The name of the property whose value is a version number.
     * @return The int version number of the framework.
     * @throws IOException when the properties resource cannot be read
     */
    public static int getFrameworkVersion(Class<?> clazz, String filename, String prop) throws IOException {
        // The resource name is resolved relative to the package of clazz unless filename starts
        // with a slash.
        InputStream s = null;
        String verString = null;

        try {
            Properties p = new Properties();

            String propFileName = filename + ".properties";
            s = clazz.getResourceAsStream(propFileName);
            // A missing resource or property raises an unchecked RuntimeException, not an
            // IOException.
            if (s == null) {
                throw new RuntimeException("Failed to load resource file: " + propFileName);
            }
            p.load(s);
            verString = p.getProperty(prop);
            if (verString == null) {
                throw new RuntimeException("Failed to load property: " + prop);
            }
        }
        finally {
            // Runs even when load or the property lookup throws, so the stream is always closed
            // once opened.
            if (s != null) {
                s.close();
            }
        }

        // A value that is not a plain decimal integer throws NumberFormatException.
        return Integer.parseInt(verString);
    }

    private CheckServiceUtils() {
        // utility class - disable construction
    }

    /**
     * Creates a new transformer object, lazily creating the shared factory.
     * @return a transformer object
     * @throws TransformerConfigurationException if cannot create a transformer
     */
    private static Transformer getTransformer() throws TransformerConfigurationException {
        // The factory is created on first use and then reused. Only the Transformer is created per
        // call.
        if (ms_transfac == null) {
            ms_transfac = TransformerFactory.newInstance();
        }
        return ms_transfac.newTransformer();
    }

    private static TransformerFactory ms_transfac = null;
}
