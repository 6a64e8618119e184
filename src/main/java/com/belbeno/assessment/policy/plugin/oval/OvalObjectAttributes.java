/*
 * Parses the attributes shared by OVAL object elements. The name is the tag minus its _object
 * suffix, and id, version, comment, deprecated and schema_namespace are read from attributes. Any
 * other attribute is rejected, and id, version and namespace are required. The parsed values back
 * the IOvalObject getters, and equals and hashCode compare all of them except the name.
 */
package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Abstract implementation of an OVAL object containing common properties.
 */
public abstract class OvalObjectAttributes extends OvalObjectProof implements IOvalObject {
    
    private static final String OBJECT_SUFFIX = "_object";
    private static final String ID_ATTRIBUTE = "id";
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String COMMENT_ATTRIBUTE = "comment";
    private static final String DEPRECATED_ATTRIBUTE = "deprecated";
    public static final String SCHEMA_NAMESPACE_ATTRIBUTE = "schema_namespace";
    /**
     * Tag name with the _object suffix removed, set once in the constructor.
     */
    private final String m_name;
    private String m_id;
    private String m_version;
    private String m_comment;

    /**
     * Constructor
     * @param parseContext used for parsing operations
     * @param element used to derive common properties
     * @throws CheckParseException if an error occurs parsing the object
     */
    public OvalObjectAttributes(ICheckParseContext parseContext, Element element) throws CheckParseException {
        String tagName = element.getTagName();
        if (tagName.endsWith(OBJECT_SUFFIX)) {
            // For example, the tag file_object gives the name file; a tag without the suffix is
            // rejected before any attribute is read.
            m_name = tagName.substring(0, tagName.length() - OBJECT_SUFFIX.length());
        }
        else {
            throw new TestParseException("OVAL object not specified.", element);
        }

        NamedNodeMap namedNodeMap = element.getAttributes();
        // Attributes are read in DOM order, and the first one whose name is not among the five
        // known ones aborts the parse.
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            Node attribute = namedNodeMap.item(i);
            String nodeName = attribute.getNodeName();
            switch (nodeName) {
                case ID_ATTRIBUTE:
                    m_id = attribute.getNodeValue();
                    break;
                case VERSION_ATTRIBUTE:
                    m_version = attribute.getNodeValue();
                    break;
                case COMMENT_ATTRIBUTE:
                    m_comment = attribute.getNodeValue();
                    break;
                case DEPRECATED_ATTRIBUTE:
                    m_deprecated = OvalBooleanEnumeration.parseNodeValue(attribute, element);
                    break;
                case SCHEMA_NAMESPACE_ATTRIBUTE:
                    m_namespace = attribute.getNodeValue();
                    break;
                default:
                    throw new TestParseException("OVAL object attribute not supported: " + nodeName, element);
            }
        }

        // Checks run in this order, so only the first missing required attribute is reported;
        // comment and deprecated are optional.
        if (m_id == null) {
            throw new TestParseException("OVAL object id not specified.", element);
        }
        else if (m_version == null) {
            throw new TestParseException("OVAL object version not specified.", element);
        }
        else if (m_namespace == null) {
            throw new TestParseException("OVAL object namespace not specified.", element);
        }
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public String getVersion() {
        return m_version;
    }

    @Override
    public String getComment() {
        return m_comment;
    }

    public String getNamespace() {
        return m_namespace;
    }

    @Override
    public boolean isDeprecated() {
        // True only when the deprecated attribute parsed to TRUE; when the attribute is absent the
        // field keeps FALSE.
        return m_deprecated.equals(OvalBooleanEnumeration.TRUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same five fields as equals, which keeps the two consistent; the name from the
        // tag is in neither, so elements with different tags but identical attributes hash and
        // compare alike.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(m_id);
        hashCodeBuilder.append(m_version);
        hashCodeBuilder.append(m_comment);
        hashCodeBuilder.append(m_deprecated);
        hashCodeBuilder.append(m_namespace);
        return hashCodeBuilder.toHashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }

        if (anObject == this) {
            return true;
        }

        // Any OvalObjectAttributes subclass can match, so equality does not depend on the concrete
        // class.
        if (anObject instanceof OvalObjectAttributes) {
            OvalObjectAttributes peer = (OvalObjectAttributes) anObject;
            return (Objects.equals(m_id, peer.m_id) && Objects.equals(m_version, peer.m_version) && Objects.equals(m_comment, peer.m_comment) &&
                Objects.equals(m_deprecated, peer.m_deprecated) && Objects.equals(m_namespace, peer.m_namespace));
        }
        else {
            return false;
        }
    }

    /**
     * This initializer runs before the constructor body, so an element without a deprecated
     * attribute leaves the field FALSE.
     */
    private OvalBooleanEnumeration m_deprecated = OvalBooleanEnumeration.FALSE;
    /**
     * Set only from schema_namespace; after a successful constructor it is never null.
     */
    private String m_namespace;
}
