package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.lang.Pair;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Represents an individual string-based OVAL entity state.
 */
public class OvalEntityStateString extends OvalEntityStateSimpleBaseType<String> {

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
  public OvalEntityStateString(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask, String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException {
    super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
  }

  /**
   * Resolves the value(s) for this OvalEntityStateString. This method should be used when the
   * OvalEntityStateString was defined with a variable reference. When these are evaluated, the values
   * associated with the variable reference will be used instead of the original value.
   *
   * @param checkContext - The per check context of Oval objects and states. Cannot be null.
   * @return - A list of values that are used to evaluate against an Item.
   *
   * @throws TestException Thrown if the entity value is nil or cannot be resolved.
   * @see #resolve()
   */
  @Override
  public List<String> resolve(OvalCheckContext checkContext) throws TestException {

    // Resolve the values base upon the variable reference (if applicable).
    List<String> values = super.resolve(checkContext);

    // Evaluation and transform pattern-match entity values.
    switch (getOperation()) {
      // Translation runs after variable resolution, so both static and variable-supplied patterns
      // have POSIX classes rewritten before evaluate compiles them. This returned list is what
      // evaluate iterates and what the variable history records.
      case PATTERN_MATCH:
        List<String> javaPatterns = new ArrayList<>(values.size());
        for (String posixPattern : values) {

          // Substitute the POSIX regular expression character classes with their Java equivalents.
          StringBuilder javaPatternBuilder = new StringBuilder(posixPattern);
          // Tokens are replaced wherever they occur, and the surrounding brackets stay, so
          // "[[:digit:]]+" becomes "[\p{Digit}]+".
          for (Pair<String, String> styles : CHARACTER_CLASSES) {

            // Get the POSIX and Java style character classes.
            String posixStyle = styles.getA();
            String javaStyle = styles.getB();

            // Search for and replace the character class in the character buffer.
            int index = 0;
            // The search resumes where the replacement starts. It ends only because no Java
            // replacement contains its own POSIX token, a rule every new table entry must keep.
            while ((index = javaPatternBuilder.indexOf(posixStyle, index)) != -1) {
              javaPatternBuilder.replace(index, index + posixStyle.length(), javaStyle);
            }
          }

          // Add the translated, Java character class supported pattern.
          javaPatterns.add(javaPatternBuilder.toString());
        }

        // Return the Java-style pattern matches.
        return javaPatterns;
      // Every other operation uses the resolved values unchanged.
      default:
        break;
    }

    // Return the unmodified values.
    return values;
  }

  /**
   * Casts the <tt>String</tt> value to the correct data type based upon the requirements of the
   * {@link OvalEntityStateString} specialty.
   *
   * @param value The source value to cast.
   * @return - Java data type cast.
   */
  @Override
  protected String cast(String value) {
    // Because this {@link OvalEntityStateString} contains Java strings by default,
    // we do not need to translate the source value to a string.  Java strings
    // are the default for all text.  It is added for clarity.
    return value;
  }

  /**
   * Evalulate the input (item) entity value against the input (state) entity value.
   *
   * @param checkContext The per-check context of OVAL state and values.
   * @param value        The plug-in safe, Java style entity value to evaluate against the input item value.
   * @param input        The plug-in safe, Java style input item value to evaluate against the entity value.
   * @return - True, if the entry is a match; otherwise false.
   */
  @Override
  protected boolean evaluate(OvalCheckContext checkContext, String value, String input) throws TestException {

    // Evaluation the item value.
    switch (getOperation()) {
      case PATTERN_MATCH:
        // The pattern is compiled on every call with the context's flags. find() accepts a match
        // anywhere in the input, so a pattern needs its own anchors to match the whole string.
        Pattern pattern = Pattern.compile(value, checkContext.getPatternFlags());
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
      case CASE_INSENSITIVE_EQUALS:
        return value.equalsIgnoreCase(input);
      case CASE_INSENSITIVE_NOT_EQUAL:
        return !value.equalsIgnoreCase(input);
      case EQUALS:
        return value.equals(input);
      case NOT_EQUAL:
        return !value.equals(input);
      default:
        // Ordering operations such as GREATER_THAN are not defined for strings and raise an error
        // instead of returning false.
        throw getOperationNotSupportedException();
    }
  }

  /**
   * Compares another object with this object for equality.
   *
   * @param anObject The object to compare for equality.
   * @return - true, if the objects are equal; otherwise false.
   */
  @Override
  public boolean equals(Object anObject) {
    // The extra type check keeps a version entity with the same name and value from equalling a
    // string entity.
    return (super.equals(anObject) && anObject instanceof OvalEntityStateString);
  }

  //**************************************************************************************************
  // REGION: Private Members:
  //**************************************************************************************************

  /**
   * A list of POSIX 1003.2 regular expression character classes and their Java regular
   * expression character class equivalents.
   */
  private static final List<Pair<String, String>> CHARACTER_CLASSES;

  // Initialize the static members.
  static {
    // Each entry maps a bracket class name to the Java class that replaces it. [:word:] maps to \w
    // rather than to a \p class.
    CHARACTER_CLASSES = new LinkedList<>();
    CHARACTER_CLASSES.add(new Pair<>("[:alnum:]", "\\p{Alnum}"));
    CHARACTER_CLASSES.add(new Pair<>("[:alpha:]", "\\p{Alpha}"));
    CHARACTER_CLASSES.add(new Pair<>("[:ascii:]", "\\p{ASCII}"));
    CHARACTER_CLASSES.add(new Pair<>("[:blank:]", "\\p{Blank}"));
    CHARACTER_CLASSES.add(new Pair<>("[:cntrl:]", "\\p{Cntrl}"));
    CHARACTER_CLASSES.add(new Pair<>("[:digit:]", "\\p{Digit}"));
    CHARACTER_CLASSES.add(new Pair<>("[:graph:]", "\\p{Graph}"));
    CHARACTER_CLASSES.add(new Pair<>("[:lower:]", "\\p{Lower}"));
    CHARACTER_CLASSES.add(new Pair<>("[:print:]", "\\p{Print}"));
    CHARACTER_CLASSES.add(new Pair<>("[:punct:]", "\\p{Punct}"));
    CHARACTER_CLASSES.add(new Pair<>("[:space:]", "\\p{Space}"));
    CHARACTER_CLASSES.add(new Pair<>("[:upper:]", "\\p{Upper}"));
    CHARACTER_CLASSES.add(new Pair<>("[:word:]", "\\w"));
    CHARACTER_CLASSES.add(new Pair<>("[:xdigit:]", "\\p{XDigit}"));
  }

  //**************************************************************************************************
  // ENDREGION: Private Members:
  //**************************************************************************************************
}
