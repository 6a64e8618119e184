package com.belbeno.model.scap;

import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;

/**
 * Reads and writes SCAP content of one schema, validating it against the schema where the
 * validator has one.
 *
 * @param <T> the type of the unmarshalled content
 */
public interface IValidator<T>
{
    /**
     * Unmarshals a whole document, validating it when the validator has a schema.
     */
    T unmarshal(Reader reader) throws ValidatorException;

    /**
     * Unmarshals a whole document; {@code validate} false skips schema validation.
     */
    T unmarshal(Reader reader, boolean validate) throws ValidatorException;

    /**
     * Unmarshals a DOM element, such as extension content held in an xsd:any, without validation.
     */
    T unmarshal(Element element) throws ValidatorException;

    /**
     * Writes the content as a document to the writer, which is flushed but not closed.
     */
    void marshal(Object content, Writer writer) throws ValidatorException;

    /**
     * Feeds the content as a whole document, startDocument to endDocument, to the handler.
     */
    void marshall(Object content, ContentHandler handler) throws ValidatorException;
}
