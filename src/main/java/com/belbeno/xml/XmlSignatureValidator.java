package com.belbeno.xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Validates the XML signatures (ds:Signature) of a document against the public key that each
 * signature's own KeyInfo carries (KeyValue or X509 certificate). This proves the signed content
 * is unchanged; it does not establish trust in the key.
 */
public class XmlSignatureValidator
{
    /**
     * @return true when the document holds at least one signature and every signature validates.
     * @throws XMLSignatureException when the file cannot be parsed, a signature is malformed or
     *                               its KeyInfo holds no usable key.
     */
    public static boolean validateXMLSignature(Path xmlFile) throws IOException, XMLSignatureException
    {
        Document document;
        try (InputStream input = Files.newInputStream(xmlFile))
        {
            document = XmlDocumentBuilder.createXmlDocument(XmlDocumentBuilder.createDocumentBuilder(true), new InputSource(input), false);
        }
        catch (SAXException e)
        {
            throw new XMLSignatureException("Unable to parse " + xmlFile + ": " + e.getMessage(), e);
        }

        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0)
            return false;

        // Same-document references ("#id") resolve through ID attributes, which a document without
        // a DTD does not declare: register every id/Id attribute.
        NodeList elements = document.getElementsByTagName("*");
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        for (int i = 0; i < signatures.getLength(); i++)
        {
            DOMValidateContext context = new DOMValidateContext(KEY_INFO_SELECTOR, signatures.item(i));
            for (int j = 0; j < elements.getLength(); j++)
            {
                Element element = (Element)elements.item(j);
                for (String idName : ID_ATTRIBUTES)
                {
                    if (element.hasAttributeNS(null, idName))
                        context.setIdAttributeNS(element, null, idName);
                }
            }
            try
            {
                if (!factory.unmarshalXMLSignature(context).validate(context))
                    return false;
            }
            catch (MarshalException e)
            {
                throw new XMLSignatureException("Malformed XML signature in " + xmlFile + ": " + e.getMessage(), e);
            }
        }
        return true;
    }

    private static final String[] ID_ATTRIBUTES = { "id", "Id" };

    // Picks the first key in KeyInfo that fits the signature algorithm.
    private static final KeySelector KEY_INFO_SELECTOR = new KeySelector()
    {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException
        {
            if (keyInfo != null)
            {
                for (Object info : keyInfo.getContent())
                {
                    try
                    {
                        if (info instanceof KeyValue && fits(((KeyValue)info).getPublicKey(), method))
                            return result(((KeyValue)info).getPublicKey());
                    }
                    catch (KeyException e)
                    {
                        throw new KeySelectorException(e);
                    }
                    if (info instanceof X509Data)
                    {
                        for (Object data : ((X509Data)info).getContent())
                        {
                            if (data instanceof X509Certificate && fits(((X509Certificate)data).getPublicKey(), method))
                                return result(((X509Certificate)data).getPublicKey());
                        }
                    }
                }
            }
            throw new KeySelectorException("The signature's KeyInfo holds no key for " + method.getAlgorithm());
        }

        private boolean fits(PublicKey key, AlgorithmMethod method)
        {
            String algorithm = method.getAlgorithm().toLowerCase();
            switch (key.getAlgorithm())
            {
                case "RSA":
                    return algorithm.contains("rsa");
                case "EC":
                    return algorithm.contains("ecdsa");
                case "DSA":
                    return algorithm.contains("dsa") && !algorithm.contains("ecdsa");
                default:
                    return false;
            }
        }

        private KeySelectorResult result(PublicKey key)
        {
            return () -> key;
        }
    };
}
