package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityBaseType;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityStateFactory;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.framework.plugin.vulnck.QueryCollection;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;
import com.belbeno.plugin.vulnck.TestParseException;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The OVAL state type represents the input used by OVAL for analysis using a test. For each test,
 * zero or one OVAL states can be referenced. When several OVAL item are found, each one of them is
 * verified using the OVAL state with the same ID. During the evaluation of an OVAL item, OVAL
 * entities are verified using logical functions (AND, ONE, OR, XOR). If at least one OVAL item
 * fulfills the state, the test returns true. If none of the OVAL items fulfill the state or if no
 * OVAL items were found, the test returns false.
 * 
 */
public abstract class OvalState implements IOvalState {
	
	// OVAL state attribute and element names constants:

	// OVAL state name suffix.
	private static final String STATE_SUFFIX = "_state";

	// OVAL state attributes.
	private static final String ID_ATTRIBUTE = "id";
	private static final String VERSION_ATTRIBUTE = "version";
	private static final String OPERATOR_ATTRIBUTE = "operator";
	private static final String COMMENT_ATTRIBUTE = "comment";
	private static final String DEPRECATED_ATTRIBUTE = "deprecated";
	public static final String SCHEMA_NAMESPACE_ATTRIBUTE = "schema_namespace";

	/**
	 * The OVAL state name.
	 */
	private final String m_name;

	/**
	 * The OVAL state identifier.
	 */
	private String m_id;

	/**
	 * The OVAL state version.
	 */
	private String m_version;

	/**
	 * Create a new OVAL state from a state element.
	 * 
	 * @param parseContext A check content.
	 * @param element A state element.
	 * @param expectedChildNodeNames The expected OVAL entity element names.
	 * @param requiredChildNodeNames The required OVAL entity element names.
	 * @throws CheckParseException if there is a problem parsing the check data.
	 */
	public OvalState(final ICheckParseContext parseContext, final Element element,
	    final Set<String> expectedChildNodeNames, final Set<String> requiredChildNodeNames)
	    throws CheckParseException {
		// Set the OVAL state name.
		final String tagName = element.getTagName();
		// The tag must end in "_state", and the state name is the tag with that suffix removed.
		// For example, "file_state" gives "file". Any other tag is rejected at the else branch.
		if (tagName.endsWith(STATE_SUFFIX)) {
			m_name = tagName.substring(0, tagName.length() - STATE_SUFFIX.length());

			// Get the OVAL state configuration attributes.
			final NamedNodeMap namedNodeMap = element.getAttributes();
			// Every attribute must be one of the six known names. A single unknown attribute
			// rejects the whole state.
			for (int index = 0; index < namedNodeMap.getLength(); ++index) {
				final Node attribute = namedNodeMap.item(index);
				final String nodeName = attribute.getNodeName();
				switch (nodeName) {
				case ID_ATTRIBUTE:
					m_id = attribute.getNodeValue();
					break;
				case VERSION_ATTRIBUTE:
					m_version = attribute.getNodeValue();
					break;
				case OPERATOR_ATTRIBUTE:
					// The fields declared at the bottom of the class are initialized before this
					// constructor body runs. So the operator stays AND and deprecated stays FALSE
					// when their attributes are absent, and m_entities is already an empty list
					// here.
					m_operator = OvalOperatorEnumeration.parseNodeValue(attribute, element);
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
					throw new TestParseException("OVAL state attribute not supported: "
					    + nodeName, element);
				}
			}
			// Only id, version and schema_namespace are required. Operator, comment and deprecated
			// keep their defaults.
			if (m_id == null) {
				throw new TestParseException("OVAL state id not specified.", element);
			}
			if (m_version == null) {
				throw new TestParseException("OVAL state version not specified.", element);
			}
			if (m_namespace == null) {
				throw new TestParseException("OVAL state namespace not specified.", element);
			}

			// Parse the OVAL state entities.
			final NodeList nodeList = element.getChildNodes();
			// Only element children are entities; text, whitespace and comment nodes are skipped.
			// Each element name must be in the expected set or parsing fails.
			for (int index = 0; index < nodeList.getLength(); ++index) {
				final Node childNode = nodeList.item(index);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					final String childNodeName = childNode.getNodeName();
					if (!expectedChildNodeNames.contains(childNodeName)) {
						throw new TestParseException("OVAL state child node " + childNodeName
						    + " unexpected.", element);
					}
					final OvalEntityBaseType entity =
					    OvalEntityStateFactory.parseEntity(parseContext, (Element) childNode);
					// An entity equal to one already parsed is dropped. Document order is kept and
					// a duplicate counts once during evaluation.
					if (!m_entities.contains(entity)) {
						m_entities.add(entity);
					}
				}
			}
			// This runs only after all children are parsed, so a required entity can appear
			// anywhere among them. Each one is looked up by entity name.
			for (final String requiredChildNodeName : requiredChildNodeNames) {
				if (!hasEntity(requiredChildNodeName)) {
					throw new TestParseException("OVAL state child node " + requiredChildNodeName
					    + " missing.", element);
				}
			}
		} else {
			throw new TestParseException("OVAL state not specified.", element);
		}
	}

	/**
	 * Add the OVAL state offline data gathering queries for the entities.
	 * 
	 * @param queryCollection A query collection.
	 */
	protected void addEntityQueries(final QueryCollection queryCollection) {
		for (final OvalEntityBaseType entity : m_entities) {
			entity.addQueries(queryCollection);
		}
	}

	/**
	 * Add the OVAL state offline data gathering queries for external evaluator types.
	 * 
	 * @param queryCollection A query collection.
	 */
	protected void addEvaluatorQueries(final QueryCollection queryCollection) {
		// Do nothing by default.
	}

	/**
	 * Get an OVAL entity.
	 * 
	 * @param name The entity name.
	 * @return The entity that matches the given name.
	 * @throws NoSuchElementException if no entity matches the given name.
	 */
	protected OvalEntityBaseType getEntity(final String name) {
		// This returns the first entity with the name in document order. Call hasEntity first to
		// avoid the NoSuchElementException.
		for (final OvalEntityBaseType entity : m_entities) {
			final String entityName = entity.getName();
			if (name.equals(entityName)) {
				return entity;
			}
		}
		throw new NoSuchElementException();
	}

	/**
	 * Determine if there is OVAL entity with a specific name.
	 * 
	 * @param name The entity name.
	 * @return true if there is OVAL entity with the given name or false if not.
	 */
	protected boolean hasEntity(final String name) {
		for (final OvalEntityBaseType entity : m_entities) {
			final String entityName = entity.getName();
			if (name.equals(entityName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the OVAL entities.
	 * 
	 * @return The list of OVAL entities.
	 */
	public List<OvalEntityBaseType> getEntities() {
		// This is the internal list itself. Changing it changes evaluation, equals and hashCode.
		return m_entities;
	}

	/**
	 * Get the OVAL state name.
	 * 
	 * @return The OVAL state name.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Get the ID of the state to be verified.
	 * 
	 * @return An ID.
	 */
	public String getID() {
		return m_id;
	}

	/**
	 * Get the OVAL state version.
	 * 
	 * @return The OVAL state version.
	 */
	public String getVersion() {
		return m_version;
	}

	/**
	 * Get the OVAL operator.
	 * 
	 * @return An OVAL operator.
	 */
	public OvalOperatorEnumeration getOperator() {
		return m_operator;
	}

	/**
	 * Get the OVAL state comment.
	 * 
	 * @return An OVAL state comment.
	 */
	public String getComment() {
		return m_comment;
	}

	/**
	 * Get the OVAL state namespace.
	 * 
	 * @return An OVAL definition schema URL.
	 */
	public String getNamespace() {
		return m_namespace;
	}

	/**
	 * Get the OVAL state deprecated flag.
	 * 
	 * @return The OVAL state deprecated flag.
	 */
	public boolean isDeprecated() {
		// This is false unless the attribute was "true", because the field defaults to FALSE.
		return m_deprecated.equals(OvalBooleanEnumeration.TRUE);
	}

	/**
	 * Add the entity and evaluator queries of this OVAL state to a query collection.
	 * 
	 * @param queryCollection A query to gather the required information from the target host.
	 */
	public void addQueries(final QueryCollection queryCollection) {
		// Entity queries are always added before evaluator queries.
		addEntityQueries(queryCollection);
		addEvaluatorQueries(queryCollection);
	}

	/**
	 * Test if an item fulfills the state with its entities.
	 * 
	 * @param checkContext The check context.
	 * @param item The OVAL item.
	 * @return true if the state matches the item, otherwise false.
	 */
	@Override
	public boolean evaluate(final OvalCheckContext checkContext, final OvalItem item)
	    throws Exception {
		// Verify each item entity.
		int entitiesMatch = 0;
		// A state entity missing from the item throws instead of counting as a non-match. With no
		// state entities the count stays 0, so AND returns true and ONE, OR and XOR return false.
		for (final OvalEntityBaseType stateEntity : m_entities) {
			final String stateEntityName =  stateEntity.getName();

			// Associate the item and the entities in the check context.
			if (!item.hasEntity(stateEntityName)) 
				throw new TestException("The OVAL item did not provide an OVAL entity described in the OVAL state.");
			
			// The item is set for each entity and always unset in finally. forgetItem runs on a
			// non-match or a failure, so it always precedes that unsetItem.
			checkContext.setItem(item);
			try {
				// Verify each item entity.
				final Iterable<OvalItemEntity> itemEntityIterable = item.getEntities(stateEntityName);
				if(stateEntity.matches(checkContext, itemEntityIterable)) 
					++entitiesMatch;
				else 
					checkContext.forgetItem();
			} catch(Exception exception) {
				// Forget the item before passing the failure on.
				checkContext.forgetItem();
				throw exception;
			} finally {
				checkContext.unsetItem();
			}
		}

		// Return the matching using the OVAL operator and the entity count.
		switch (m_operator) {
		// With 3 entities of which 2 match, AND is false, ONE is false, OR is true and XOR is
		// false.
		case AND:
			// All entity elements match.
			return entitiesMatch == m_entities.size();
		case ONE:
			// One entity element matches.
			return entitiesMatch == 1;
		case OR:
			// At least one entity element matches.
			return entitiesMatch != 0;
		case XOR:
			// An odd number of entity element matches.
			return (entitiesMatch & 1) == 1;
		// Any operator not handled above never matches.
		default:
			return false;
		}
	}

	/**
	 * Get the hash code for this OVAL state.
	 * 
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// This uses the same seven fields as equals; keep the two in step. m_name is in neither,
		// so states with different tag names but equal fields are equal.
		final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(m_id);
		hashCodeBuilder.append(m_version);
		hashCodeBuilder.append(m_operator);
		hashCodeBuilder.append(m_comment);
		hashCodeBuilder.append(m_deprecated);
		hashCodeBuilder.append(m_entities);
		hashCodeBuilder.append(m_namespace);
		return hashCodeBuilder.toHashCode();
	}

	/**
	 * Check if this OVAL state equals another OVAL state.
	 * 
	 * @param anObject An OVAL state.
	 * @return true if this OVAL state equals the other OVAL state or false if not.
	 */
	@Override
	public boolean equals(final Object anObject) {
		// Peers definitely cannot be null.
		if (anObject == null) 
			return false;

		// Check reference equality.
		if (anObject == this) 
			return true;

		// Check content equality.
		if (anObject instanceof OvalState) {
			// Any two OvalState subclasses with equal fields compare equal, whatever their
			// concrete type.
			final OvalState peer = (OvalState)anObject;
			return Objects.equals(m_id, peer.m_id) &&
				Objects.equals(m_version, peer.m_version) &&
				Objects.equals(m_operator, peer.m_operator) &&
				Objects.equals(m_comment, peer.m_comment) &&
				Objects.equals(m_deprecated, peer.m_deprecated) &&
				Objects.equals(m_entities, peer.m_entities) &&
				Objects.equals(m_namespace, peer.m_namespace);
		} else {
			// Not an OvalState.
			return false;
		}
	}

	/**
	 * The OVAL operator.
	 */
	private OvalOperatorEnumeration m_operator = OvalOperatorEnumeration.AND;

	/**
	 * The OVAL state comment.
	 */
	private String m_comment;

	/**
	 * The OVAL state deprecated flag.
	 */
	private OvalBooleanEnumeration m_deprecated = OvalBooleanEnumeration.FALSE;

	/**
	 * The OVAL definition schema.
	 */
	private String m_namespace;

	/**
	 * The OVAL entities.
	 */
	private final List<OvalEntityBaseType> m_entities = new LinkedList<>();
}
