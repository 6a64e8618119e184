/*
 * Compares epoch:version-release strings from a state against item values for the six ordering
 * operations. compare splits each string with a regular expression into epoch, version and
 * release, then compares the epochs as ints, then the versions, then the releases through
 * compareVer. compareVer breaks each part into runs of letters or digits, strips leading zeros
 * from digit runs and walks the runs pairwise. Every comparison returns a positive number when the
 * input is greater than the state value, so GREATER_THAN means the item is the later one.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.assessment.policy.plugin.oval.common.OvalBooleanEnumeration;
import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class OvalEntityStateEvrString extends OvalEntityStateSimpleBaseType<String>
{
	public OvalEntityStateEvrString(String name, OvalCheckEnumeration entityCheck, OvalDataTypeEnumeration dataType, OvalOperationEnumeration operation, OvalBooleanEnumeration mask,
			String variableReference, OvalCheckEnumeration variableCheck, boolean nil, Element element) throws CheckParseException
	{
		super(name, entityCheck, dataType, operation, mask, variableReference, variableCheck, nil, element);
	}
	
	private static int compare(String value, String input) throws TestException
	{
		// Identical strings return 0 before any format check, so two equal strings compare equal
		// even if they do not match the pattern.
		if (value.equals(input)) return 0;
		Matcher mValue = PATTERN_EVRSTRING.matcher(value);
		Matcher mInput = PATTERN_EVRSTRING.matcher(input);
		
		if (!mValue.matches())
		{
			throw new TestException("The entity value does not conform to the EVR string format: " + value);
		}
		else if (!mInput.matches())
		{
			throw new TestException("The input item's value does not conform to the EVR string format: " + input);
		}
		
		// An epoch such as "a" in "a:1-1" passes the pattern but fails Integer.parseInt here and
		// is reported as a TestException.
		int epochValue; 
		int epochInput;
		try
		{
			epochValue = Integer.parseInt(mValue.group(1));
			epochInput = Integer.parseInt(mInput.group(1));
		}
		catch (NumberFormatException e)
		{
			throw new TestException("Epoch number must be an int: " + e.getMessage());
		}
		// Compare epoch first
		if (epochValue != epochInput)
		{
			return epochInput - epochValue;
		}
		// Compare version
		String valueVersion = mValue.group(2);
		String valueRelease = mValue.group(3);
		String inputVersion = mInput.group(2);
		String inputRelease = mInput.group(3);
		// Example: "0:1.2-3" against input "0:1.10-3" has equal epochs, then compareVer("1.2",
		// "1.10") returns 10 - 2 = 8, so the input is greater and the release is never examined.
		int versionResult = compareVer(valueVersion, inputVersion);
		// Return non-0 value. But if version result is 0, compare and return release value. 
		return versionResult != 0 ? versionResult : compareVer(valueRelease, inputRelease);
	}

	private static int compareVer(String value, String input) {
		if (value.equals(input)) return 0;
		// Splitting on non-word characters separates at ".", "-" and similar; empty pieces from
		// adjacent separators yield no runs in splitNumLetter and so vanish.
		String[] valueVersionParts = value.split("\\W");
		String[] inputVersionParts = input.split("\\W");
		
		List<String> listValueParts = new ArrayList<String>(Arrays.asList(valueVersionParts));
		List<String> listInputParts = new ArrayList<String>(Arrays.asList(inputVersionParts));
		
		listValueParts = splitNumLetter(listValueParts);
		listInputParts = splitNumLetter(listInputParts);
		listValueParts = removeLeadZero(listValueParts);
		listInputParts = removeLeadZero(listInputParts);
		
		// The loop only covers the segments both lists have; when those tie, the longer list is
		// greater, e.g. value "1.2" and input "1.2.1" give 3 - 2 = 1.
		for (int i = 0; i != listValueParts.size() && i != listInputParts.size(); i++)
		{
			// Input and value segment are both letters. Compare them first.
			if (PATTERN_LETTER_ONLY.matcher(listValueParts.get(i)).matches() && PATTERN_LETTER_ONLY.matcher(listInputParts.get(i)).matches())
			{
				// Letter runs use String.compareTo, which is case-sensitive, so "B" sorts before
				// "a".
				int res = listInputParts.get(i).compareTo(listValueParts.get(i));
				if (res != 0) return res;
			}
			// Input and value segment are both numbers. Compare them first.
			else if (PATTERN_NUM_ONLY.matcher(listValueParts.get(i)).matches() && PATTERN_NUM_ONLY.matcher(listInputParts.get(i)).matches())
			{
				int val = Integer.parseInt(listValueParts.get(i));
				int in = Integer.parseInt(listInputParts.get(i));
				// Numeric runs compare as ints after leading zeros were removed, so "010" and "10"
				// are equal.
				int res = in - val;
				if (res != 0) return res;
			}
			// Value is number and input is letter. Input is less than value. 
			else if (PATTERN_NUM_ONLY.matcher(listValueParts.get(i)).matches())
			{
				return -1;
			}
			// Otherwise return 1.
			else
			{
				// Reached when the value segment is letters and the input segment is digits, so
				// the input counts as greater.
				return 1;
			}
		}
		
		// The length of segment list is different. The longer segment first.
		return listInputParts.size() - listValueParts.size();
	}

	/**
	 * Keeps only maximal letter or digit runs from each piece, so "4hMM" becomes "4" and "hMM",
	 * and characters such as "_" that survive the \W split are dropped.
	 */
	private static List<String> splitNumLetter(List<String> list)
	{
		List<String> newlist = new ArrayList<String>();
		for (int i = 0; i != list.size(); i++)
		{
			Matcher m = PATTERN_SPLIT_NUM_LETTER.matcher(list.get(i));
			while(m.find())
			{
				newlist.add(m.group());
			}
		}
		return newlist;
	}

	/**
	 * Edits the list in place; compareVer only passes the fresh lists built by splitNumLetter.
	 */
	private static List<String> removeLeadZero(List<String> list)
	{
		for(int i = 0; i!=list.size(); i++)
		{
			// There is no concept for "leading" zero for a letter, so we
			// skip.
			if (!PATTERN_LETTER_ONLY.matcher(list.get(i)).matches())
			{
				if (list.get(i).startsWith("0"))
				{
					// If entire string contains only 0, replace it with one
					// 0.
					if (PATTERN_ZERO_ONLY.matcher(list.get(i)).matches())
					{
						// "000" becomes "0" rather than an empty string, which Integer.parseInt in
						// compareVer could not read.
						list.set(i, PATTERN_CONSECUTIVE_ZERO.matcher(list.get(i)).replaceFirst("0"));
					}
					else
					{
						// A run starting with zeros loses that leading zero run, so "007" becomes
						// "7".
						list.set(i, PATTERN_CONSECUTIVE_ZERO.matcher(list.get(i)).replaceFirst(""));
					}
				}
			}
		}
		return list;
	}

	@Override
	protected String cast(String value)
	{
		return value;
	}

	@Override
	protected boolean evaluate(OvalCheckContext checkContext, String value, String input) throws TestException
	{
		// All six operations share compare, so their results stay consistent with each other; any
		// other operation throws.
		switch (getOperation())
		{
			case EQUALS:
				return compare(value, input) == 0;
			case NOT_EQUAL:
				return compare(value, input) != 0;
			case GREATER_THAN:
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
	
	@Override
	public boolean equals(Object anObject)
	{
		return super.equals(anObject) && anObject instanceof OvalEntityStateEvrString;
	}

	/* Matches: 2:3.0-4hMMyEWB345x$xV */
	/* Non Matches: 2:3.0-4hMM yEWB345x$xV */
	private static final Pattern PATTERN_EVRSTRING = Pattern.compile("^(\\S+):(\\S+)-(\\S+)$");
	private static final Pattern PATTERN_NUM_ONLY = Pattern.compile("^[0-9]+$");
	private static final Pattern PATTERN_LETTER_ONLY = Pattern.compile("^[a-zA-Z]+$");
	private static final Pattern PATTERN_ZERO_ONLY = Pattern.compile("^0+$");
	private static final Pattern PATTERN_SPLIT_NUM_LETTER = Pattern.compile("[a-zA-Z]+|\\d+");
	private static final Pattern PATTERN_CONSECUTIVE_ZERO = Pattern.compile("0+");
}
