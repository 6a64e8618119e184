/*
 * Reads and writes JAXB-bound SCAP content for one context path, validating against an optional
 * set of XSDs. The constructor fetches or builds the JAXBContext and the Schema and keeps them in
 * static concurrent maps. The contexts are keyed by context path and the schemas by the ordered
 * list of XSD URLs, so later validators for the same schema reuse them. Every read or write
 * creates its own Unmarshaller or Marshaller from the shared context. Reads go through a SAX
 * parser that loads no external entities or DTDs, while resolveDTD serves the XSDs' own DTD
 * references from the class path. JAXB, SAX and parser failures all surface as ValidatorException.
 */
package com.belbeno.model.scap;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * JAXB validator for the packages of a context path, validating against the given XSDs. Without
 * XSDs it reads and writes without validation. Contexts and schemas are built once and shared.
 *
 * @param <T> the type of the unmarshalled content
 */
public class JAXBSchemaValidator<T> implements IValidator<T>
{
    /**
     * @param contextPath ':'-separated packages of the JAXB classes
     * @param schemas the XSDs to validate against, or null for no validation
     * @throws JAXBException if the context or the schemas cannot be loaded
     */
    public JAXBSchemaValidator(String contextPath, URL[] schemas) throws JAXBException
    {
        m_context = getContext(contextPath);
        // With null schemas m_schema stays null, and every Unmarshaller or Marshaller given that
        // null has validation turned off.
        m_schema = (schemas == null) ? null : getSchema(schemas);
    }

    @Override
    public T unmarshal(Reader reader) throws ValidatorException
    {
        return unmarshal(reader, true);
    }

    @Override
    public T unmarshal(Reader reader, boolean validate) throws ValidatorException
    {
        try
        {
            // A new Unmarshaller is created per call because Unmarshallers are not thread-safe,
            // while the shared JAXBContext is. This lets one validator serve concurrent reads.
            Unmarshaller unmarshaller = m_context.createUnmarshaller();
            if (validate)
            {
                // For a validator without XSDs this sets null, so validate=true then reads the
                // content without validating it.
                unmarshaller.setSchema(m_schema);
            }
            // The explicit SAXSource makes JAXB parse through the reader from newXmlReader rather
            // than its own parser. result then unwraps any JAXBElement.
            return result(unmarshaller.unmarshal(new SAXSource(newXmlReader(), new InputSource(reader))));
        }
        catch (JAXBException | SAXException | ParserConfigurationException e)
        {
            // SAXException covers both malformed XML and a parser that rejects one of the features
            // set in newXmlReader. All three exception types become a checked ValidatorException
            // that keeps the cause.
            throw new ValidatorException(e);
        }
    }

    @Override
    public T unmarshal(Element element) throws ValidatorException
    {
        // An element is a fragment of a validated document (often extension content the schemas
        // do not declare), so it is not validated again.
        try
        {
            return result(m_context.createUnmarshaller().unmarshal(element));
        }
        catch (JAXBException e)
        {
            throw new ValidatorException(e);
        }
    }

    @Override
    public void marshal(Object content, Writer writer) throws ValidatorException
    {
        try
        {
            // The marshaller carries m_schema, so content that breaks the XSDs fails here as a
            // JAXBException instead of being written.
            createMarshaller().marshal(content, writer);
            // Flushing without closing leaves the caller's writer open for more output. An
            // IOException from the flush is wrapped the same way as a marshalling error.
            writer.flush();
        }
        catch (JAXBException | IOException e)
        {
            throw new ValidatorException(e);
        }
    }

    @Override
    public void marshall(Object content, ContentHandler handler) throws ValidatorException
    {
        try
        {
            createMarshaller().marshal(content, handler);
        }
        catch (JAXBException e)
        {
            throw new ValidatorException(e);
        }
    }

    /**
     * A validator for a supported schema, validating against its XSDs.
     */
    static IValidator<Object> forSchema(SupportedSchema schema) throws ValidatorException
    {
        try
        {
            // getRelativeSchemaPaths throws IllegalStateException when an XSD is missing from the
            // class path. That exception is unchecked and passes through here uncaught.
            return new JAXBSchemaValidator<>(schema.getClasspath(), schema.getRelativeSchemaPaths());
        }
        catch (JAXBException e)
        {
            throw new ValidatorException(e);
        }
    }

    private Marshaller createMarshaller() throws JAXBException
    {
        Marshaller marshaller = m_context.createMarshaller();
        marshaller.setSchema(m_schema);
        return marshaller;
    }

    @SuppressWarnings("unchecked")
    private T result(Object unmarshalled)
    {
        // Elements bound through @XmlElementDecl come back wrapped in a JAXBElement.
        return (T) JAXBIntrospector.getValue(unmarshalled);
    }

    /**
     * A namespace-aware parser that fetches no external entities or DTDs from the content.
     */
    private static XMLReader newXmlReader() throws SAXException, ParserConfigurationException
    {
        // A new factory and reader are built on every call, because an XMLReader cannot be shared
        // between threads.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newSAXParser().getXMLReader();
    }

    private static JAXBContext getContext(String contextPath) throws JAXBException
    {
        // This is check-then-build, so two threads may both build a context for the same path.
        // putIfAbsent keeps the first one in the map, and each caller returns the context it built
        // itself.
        JAXBContext context = ms_contexts.get(contextPath);
        if (context == null)
        {
            // JAXBContext.newInstance(String) alone would use the thread context class loader.
            // Passing this class's loader finds the generated packages on the loader that holds
            // this class.
            context = JAXBContext.newInstance(contextPath, JAXBSchemaValidator.class.getClassLoader());
            ms_contexts.putIfAbsent(contextPath, context);
        }
        return context;
    }

    private static Schema getSchema(URL[] schemas) throws JAXBException
    {
        // The key keeps the URLs' order, so the same XSDs listed in another order build and cache
        // a second Schema.
        List<String> key = new ArrayList<>();
        for (URL url : schemas)
        {
            key.add(url.toExternalForm());
        }
        Schema schema = ms_schemas.get(key);
        if (schema == null)
        {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The resolver must be set before newSchema, because the XSDs' DTD references are
            // resolved while the schemas compile.
            factory.setResourceResolver(JAXBSchemaValidator::resolveDTD);
            Source[] sources = new Source[key.size()];
            for (int i = 0; i < sources.length; i++)
            {
                // Each source gets only a system ID. The factory therefore opens the URL itself,
                // and relative includes and imports inside the XSD resolve against that URL.
                sources[i] = new StreamSource(key.get(i));
            }
            try
            {
                schema = factory.newSchema(sources);
            }
            catch (SAXException e)
            {
                // Wrapping the SAXException as a JAXBException leaves the constructor with a
                // single checked failure type.
                throw new JAXBException("Cannot load the schemas " + key, e);
            }
            // As in getContext, a concurrent build may lose the race. The first schema stays in
            // the map, and this caller still returns its own.
            ms_schemas.putIfAbsent(key, schema);
        }
        return schema;
    }

    /**
     * common/xml.xsd names XMLSchema.dtd (which names datatypes.dtd), present only beside the XCCDF
     * schemas: read them from there. Anything else resolves as usual.
     */
    private static LSInput resolveDTD(String type, String namespace, String publicId, String systemId, String baseURI)
    {
        // Returning null tells the schema factory to resolve the resource its default way. This
        // covers everything else, including the XSDs themselves.
        if (systemId == null || !(systemId.endsWith("XMLSchema.dtd") || systemId.endsWith("datatypes.dtd")))
        {
            return null;
        }
        URL dtd = JAXBSchemaValidator.class.getClassLoader()
                .getResource(DTD_DIRECTORY + systemId.substring(systemId.lastIndexOf('/') + 1));
        if (dtd == null)
        {
            // When the DTD is not on the class path, resolution falls back to the default.
            return null;
        }
        try
        {
            DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
            LSInput input = ls.createLSInput();
            input.setPublicId(publicId);
            // Only the system ID is set, so the parser opens the class path URL itself.
            input.setSystemId(dtd.toExternalForm());
            return input;
        }
        catch (ReflectiveOperationException e)
        {
            // The registry fails only through reflection. The cause is kept in an unchecked
            // exception because the resolver's signature allows no checked one.
            throw new IllegalStateException("No DOM load and save implementation", e);
        }
    }

    private static final String DTD_DIRECTORY = "schemas/xccdf/1.2/";

    /**
     * Both caches are shared by every instance and live as long as the class; entries are never
     * removed.
     */
    private static final Map<String, JAXBContext> ms_contexts = new ConcurrentHashMap<>();
    private static final Map<List<String>, Schema> ms_schemas = new ConcurrentHashMap<>();

    private final JAXBContext m_context;
    /**
     * Null when the validator has no XSDs.
     */
    private final Schema m_schema;
}
