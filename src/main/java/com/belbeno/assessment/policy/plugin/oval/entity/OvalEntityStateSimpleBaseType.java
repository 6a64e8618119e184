package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.framework.plugin.oval.variables.OvalVariableQuery;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;

/**
 * Simple base type from which all string-based OVAL entities state types are derived.
 * 
 * @param <T> The type of the state entity value.
 */
public abstract class OvalEntityStateSimpleBaseType<T> extends OvalEntityBaseType {

  /**
   * The format takes the raw text first and the data type's value second, in the order
   * getTranslationError passes them.
   */
  private static final String TRANSLATION_ERROR = "OVAL entity value (%s) could not be translated into %s data type.";

  /**
   * The simple value bound to this state entity.
   */
  private final T m_value;

  /**
   * Creates a new object with the specified arguments.
   * 
   * @param name              The name of element.
   * @param entityCheck       The check for entity.  Only applicable to OVAL state elements.
   * @param dataType          The data type of the entity.
   * @param operation         The operation of the entity.
   * @param mask              The mask of the entity.
   * @param variableReference The variable ID reference of the entity.  Optional.
   * @param variableCheck     The variable check enumeration associated with this entity.
   * @param nil               true if nil is specified; false otherwise.
   * @param element           The element that defines this entity.
   * 
   * @throws CheckParseException Thrown if an exception occurred while parsing 
   */
  public OvalEntityStateSimpleBaseType(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask, String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException {
    super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil);

    // If the variable reference and nil are not set, set the simple value.
    if (!isVariableReferenceSet() && !isNil()) {
      // cast runs while this superclass constructor is still executing, so a subclass override
      // must not rely on its own instance fields, which are not yet assigned. The element text is
      // read only here; with a variable reference or nil it is never touched and the value stays
      // null.
      m_value = cast(element.getTextContent());
    } else {
      m_value = null;
    }
  }

  /**
   * Resolves the single value for this {@link OvalEntityStateSimpleBaseType}. If this
   * {@link OvalEntityStateSimpleBaseType} was defined with a variable reference, then a
   * {@link TestException} is thrown stating that this needs to be resolved at runtime using the
   * {@link #resolve(OvalCheckContext)} method.
   * 
   * @return - A single value.
   * 
   * @throws TestException Thrown if the value is nil or a variable reference was used.
   * @see #resolve(OvalCheckContext)
   */
  public T resolve() throws TestException {

    // Check for null values.
    if (isNil()) {
      // Nil is tested before the variable reference, so an entity that is both nil and
      // variable-referenced reports the nil error.
      throw new TestException("OVAL entity with nil value cannot be resolved.");
    }

    // Check for a variable reference.
    if (isVariableReferenceSet()) {
      throw new TestException("OVAL entity with variable reference must be resolved at runtime.");
    }

    return m_value;
  }

  /**
   * Resolves the value(s) for this state entity. This method should be used when the
   * state entity was defined with a variable reference. When these are evaluated, the values
   * associated with the variable reference will be used instead of the original value.
   * 
   * @param checkContext - The per check context of Oval objects and states. Cannot be null.
   * 
   * @return - A list of values that are used to evaluate against an Item.
   * 
   * @throws TestException Thrown if the entity value is nil or cannot be resolved.
   * @see #resolve()
   */
  public List<T> resolve(OvalCheckContext checkContext) throws TestException {

    // Check for null values.
    if (isNil()) {
      throw new TestException("OVAL entity with nil value cannot be resolved.");
    }

    // With a variable, every resolved value passes through cast, so a subclass's translation
    // failure surfaces here for each value. An empty variable yields an empty list, and evaluate
    // then fails under every variable check.
    List<T> values;

    // Check for a variable reference.
    if (isVariableReferenceSet()) {

      // Query the Id to get Variable object it references.
      OvalVariableQuery query = getVariableReferenceQuery();

      // Resolve the variable into a list of values.
      List<String> queryValues = checkContext.resolveVariable(query);

      // Cast to T.
      values = new ArrayList<>(queryValues.size());
      for (String queryValue : queryValues) {
        values.add(cast(queryValue));
      }
    } else {

      // Check for null.
      if (m_value == null) {
        // A static entity normally has a value from the constructor; this guards a null that cast
        // itself produced.
        throw new TestException("OVAL entity with null value cannot be resolved.");
      }

      // This state defined the value explicitly.
      values = Arrays.asList(m_value);
    }

    // Return the unmodifiable values.
    return Collections.unmodifiableList(values);
  }

  /**
   * Constructs an {@link IllegalArgumentException} for a translation operation that failed. This is controlled by
   * dynamic objects passed into the OVAL Check at runtime.
   * 
   * @param value The explicitly defined value of the element.
   */
  protected IllegalArgumentException getTranslationError(String value) {
    return new IllegalArgumentException(String.format(TRANSLATION_ERROR, value, getDataType().getValue()));
  }

  /**
   * Directs the type cast to the correct data type based upon the requirements of the {@link OvalEntityStateSimpleBaseType}
   * specialty.
   * 
   * @param value The source value to cast.
   * 
   * @return - Java data type cast.
   */
  protected abstract T cast(String value);

  /**
   * Evaluates the item entity against the value associated with the entity.
   * 
   * @param checkContext - The per check context of Oval objects and states. Cannot be null.
   * @param value The entity value.
   * @param input The input item entity value.
   * 
   * @return - true, if the entity matched the item entity; otherwise, false.
   * 
   * @throws TestException Thrown if the OvalOperation is invalid.
   */
  protected abstract boolean evaluate(OvalCheckContext checkContext, T value, T input) throws TestException;

  /**
   * Compares this state entity with the item. The state entity can be defined with a static or non-static value. The
   * latter is specified with a variable reference ID. An item can have zero or more item entites. The item entity with
   * the same name as the state entity is used in evaluating the state entity.
   * 
   * NOTE: The operation and data type attributes of the item entity are ignored. The value inside the item entity is
   * cast to the data type of this state entity.
   * 
   * @param checkContext - The per check context of Oval objects and states. Cannot be null.
   * @param itemEntity The item entity to compare with.
   * 
   * @return True, if the state entity matched against the item entity; otherwise false.
   * 
   * @throws TestException Thrown if the entity value cannot be resolved or evaluated.
   */
  @Override
  protected boolean evaluate(OvalCheckContext checkContext, OvalItemEntity itemEntity) throws TestException {

    // Resolve the value(s) of this entity.
    List<T> values = resolve(checkContext);

    // Cast the input string to the Java data type.
    T input = cast(itemEntity.getValue());

    // Evaulation the item values based upon the state operation.
    int matches = 0;
    // Every value is tested even after a match, because the count feeds the variable check below
    // and each matching value is recorded.
    for (T value : values) {

      // Check for a match.
      if (evaluate(checkContext, value, input)) {

        // Add the variable value to the per check context to access later.
        if (isVariableReferenceSet()) {
          // History is kept only for variable-backed entities and only for values that matched. It
          // stores the resolved value's toString, so for a pattern-match string entity this is the
          // translated Java pattern, not the variable's raw text.
          String variableID = getVariableReference();
          String variableValue = value.toString();
          checkContext.addItemVariableHistory(variableID, variableValue);
        }

        // Increment the number of matches.
        matches++;
      }
    }

    // Check the number of matches with the variable check specified for this entity.
    switch (getVariableCheck()) {
      // Every check needs at least one resolved value, so an empty list never matches. Example
      // with three values and two matches: ALL false, AT_LEAST_ONE true, ONLY_ONE false,
      // NONE_EXIST and NONE_SATISFY false.
      case ALL:
        return (!values.isEmpty() && matches == values.size()); //ALL -> all matched && at least one value.
      case AT_LEAST_ONE:
        return (!values.isEmpty() && matches >= 1); //AT_LEAST_ONE -> 1 or more of the values matched && at least one value.
      // NONE_EXIST and NONE_SATISFY are evaluated identically: no resolved value may match.
      case NONE_EXIST:
      case NONE_SATISFY:
        return (!values.isEmpty() && matches == 0); //NONE_EXIST -> none of the values matched && at least one value.
      case ONLY_ONE:
        return (!values.isEmpty() && matches == 1); //ONLY_ONE -> only one value matched && at least one value.
      // Any other variable check counts as no match rather than raising an error.
      default:
        return false;
    }
  }

  @Override
  public int hashCode() {
    // The simple value is combined with the base hash so that objects equal under equals, which
    // compares both, hash alike.
    HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
    hashCodeBuilder.append(m_value);
    hashCodeBuilder.appendSuper(super.hashCode());
    return hashCodeBuilder.toHashCode();
  }

  @Override
  public boolean equals(Object anObject) {

    // Compare the base entity and then the simple values.
    if (super.equals(anObject) && anObject instanceof OvalEntityStateSimpleBaseType<?>) {
      @SuppressWarnings("unchecked")
      OvalEntityStateSimpleBaseType<T> peer = (OvalEntityStateSimpleBaseType<T>) anObject;
      // Peers of any subclass with equal values pass here; each subclass narrows the type in its
      // own equals.
      return Objects.equals(m_value, peer.m_value);
    } else {
      return false;
    }
  }
}
