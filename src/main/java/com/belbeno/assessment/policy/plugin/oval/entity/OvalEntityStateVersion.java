package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * This class represents an OVAL entity with a data type of 'version'.
 */
public class OvalEntityStateVersion extends OvalEntityStateSimpleBaseType<String> {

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
  public OvalEntityStateVersion(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask, String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException {
    super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
  }

  /**
   * Compares the value to the input by splitting them into version parts delimited by a non-digit (example: .). If the
   * number of version parts don't match for the value and the input, the missing version part in either the value or
   * the input is taken to be a zero. Returns the difference between the input and the value. 0 (zero) if the versions
   * are equal. If the input is lower, a negative value is returned. If the input is higher, a positive value is
   * returned.
   * 
   * @param value The version entity to compare with.
   * @param input The version input to compare.
   * 
   * @return The difference between the input and the value.
   * 
   * @throws TestException Thrown if the value or input is not a version data type.
   */
  private static int compare(String value, String input) throws TestException {

    // Check for the same value.
    if (value.equals(input)) {
      // Identical strings are equal before any format check, so even non-version text compares
      // equal to itself.
      return 0;
    } else if (!PATTERN_VERSION.matcher(value).matches()) {
      // The version format is digit runs, each separated by exactly one non-digit, such as "1.2.3"
      // or "10-4". "1..2", ".1" and "1." are rejected.
      throw new TestException("The entity value does not conform to the version format");
    } else if (!PATTERN_VERSION.matcher(input).matches()) {
      throw new TestException("The input item's value does not conform to the version format");
    } else {

      // Split the versions into parts. seperated by a non-decimal digit.
      String[] valueVerParts = value.split("\\D");
      // Because the format was checked, splitting on single non-digits yields no empty parts.
      String[] inputVerParts = input.split("\\D");

      // Create a list from the array so we can modify the lengths if needed.
      List<String> listValueParts = new ArrayList<>(Arrays.asList(valueVerParts));
      List<String> listInputParts = new ArrayList<>(Arrays.asList(inputVerParts));

      // Get the lengths for the value and the input.
      int valueLen = listValueParts.size();
      int inputLen = listInputParts.size();

      // If the size of the value and the input are not equal, pad zeros where needed.
      if (valueLen != inputLen) {
        // The shorter list gets trailing zeros, so "1.2" and "1.2.0" compare equal.
        padZero((valueLen - inputLen) > 0 ? listInputParts : listValueParts, Math.abs(valueLen - inputLen));
      }

      // Compare each version part of the value to the input version part.
      for (int i = 0; i < listValueParts.size(); i++) {
        // Parts are compared as numbers, not text, so "1.10" is higher than "1.9".
        BigInteger currValue = new BigInteger(listValueParts.get(i));
        BigInteger currInput = new BigInteger(listInputParts.get(i));

        if (!currValue.equals(currInput)) {
          // The sign is input minus value. For value "1.2" and input "1.3" this returns 1, meaning
          // the item is higher.
          return currInput.compareTo(currValue);
        }
      }

      return 0;
    }
  }

  /**
   * Adds zeros to a version string.
   * 
   * @param list Version parts in a list.
   * @param numPartToPad Number of zeros to add.
   */
  private static void padZero(List<String> list, int numPartToPad) {
    for (int i = 0; i < numPartToPad; i++) {
      list.add("0");
    }
  }

  /**
   * Directs the type cast to the correct data type based upon the requirements of the {@link OvalEntityStateVersion}
   * specialty.
   * 
   * @param value The source value to cast.
   * 
   * @return - Java data type cast.
   */
  @Override
  protected String cast(String value) {
    // The text is kept as is. Validation waits for compare, so a malformed version fails only when
    // it is evaluated.
    return value;
  }

  /**
   * Evaluates the item entity against the value associated with the entity.
   * 
   * @param checkContext - The per check context of Oval objects and states. Cannot be null.
   * @param value The entity value.
   * @param input The input item entity value.
   * 
   * @return - true, if the entity matched the item entity; otherwise, false.
   * 
   * @throws TestException Thrown if a version is malformed or the OvalOperation is invalid.
   */
  @Override
  protected boolean evaluate(OvalCheckContext checkContext, String value, String input) throws TestException {

    // Evaluation the item values based upon the state operation.
    switch (getOperation()) {
      case EQUALS:
        return compare(value, input) == 0;
      case NOT_EQUAL:
        return compare(value, input) != 0;
      case GREATER_THAN:
        // Results read as item against state: GREATER_THAN holds when the item's version exceeds
        // the state's version.
        return compare(value, input) > 0;
      case GREATER_THAN_OR_EQUAL:
        return compare(value, input) >= 0;
      case LESS_THAN:
        return compare(value, input) < 0;
      case LESS_THAN_OR_EQUAL:
        return compare(value, input) <= 0;
      default:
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
    // The extra type check keeps a string entity with the same name and value from equalling a
    // version entity.
    return (super.equals(anObject) && anObject instanceof OvalEntityStateVersion);
  }

  //**************************************************************************************************
  // REGION: Private Members:
  //**************************************************************************************************

  // A pattern for versions.
  private static final Pattern PATTERN_VERSION = Pattern.compile("^(\\d+\\D)*\\d+$");

  //**************************************************************************************************
  // ENDREGION: Private Members:
  //**************************************************************************************************
}
