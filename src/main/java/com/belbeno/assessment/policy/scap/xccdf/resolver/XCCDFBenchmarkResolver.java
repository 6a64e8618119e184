package com.belbeno.assessment.policy.scap.xccdf.resolver;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFProfileProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFSelectableItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFValueItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;

/**
 * The counter gives cloned items unique ID suffixes. Those IDs depend on every rename made since
 * the last reset.
 */
public abstract class XCCDFBenchmarkResolver {

	private static final String XCCDF_RULE_UNKNOWN_SEVERITY = "unknown";
	private static final String XCCDF_RULE_FULL_ROLE = "full";

	private int m_counter = 0;

	public abstract <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(Object benchmarkObject);

	/**
	 * Resolves a profile that extends another profile.
	 * @param benchmarkProxy is the xccdf benchmark that contains the extending profile.
	 * @param extendingProfileProxy extending profile
	 * @param extendedProfileProxy extended profile
	 */
	public <T, S> void resolveProfile(final IXCCDFBenchmarkProxy<T, S> benchmarkProxy,
			final IXCCDFProfileProxy<S> extendingProfileProxy, 
			final IXCCDFProfileProxy<S> extendedProfileProxy) {

		// get default language for difference items we need to check
		String defaultLang = benchmarkProxy.getLang();

		// update descriptions
		List<?> descriptionProxyList = resolveObjects(extendingProfileProxy.getDescriptions(), extendedProfileProxy.getDescriptions(), defaultLang);
		// resolveObjects returns either the extended list itself or a new copy, never this list,
		// so clearing it first does not empty the result.
		extendingProfileProxy.getDescriptions().clear();
		extendingProfileProxy.getDescriptions().addAll(descriptionProxyList);

		// update references
		List<?> referenceList = resolveObjects(extendingProfileProxy.getReferences(), extendedProfileProxy.getReferences(), "none");
		// References with no language are all keyed "none". Any reference object without a public
		// getLang method makes getKey throw IllegalStateException.
		extendingProfileProxy.getReferences().clear();
		extendingProfileProxy.getReferences().addAll(referenceList);

		// update titles
		List<?> titleList = resolveObjects(extendingProfileProxy.getTitles(), extendedProfileProxy.getTitles(), defaultLang);
		extendingProfileProxy.getTitles().clear();
		extendingProfileProxy.getTitles().addAll(titleList);

		// Platforms are inherited only when the extending profile has none; otherwise the extended
		// ones are ignored.
		if(extendingProfileProxy.getPlatforms().isEmpty()) {
			extendingProfileProxy.getPlatforms().addAll(extendedProfileProxy.getPlatforms());
		}

		// update selects and values
		extendingProfileProxy.getSelectsAndSetValuesAndRefineValues().addAll(0, extendedProfileProxy.getSelectsAndSetValuesAndRefineValues());
		// By this point the extended entries sit in front of the extending ones, and
		// resolveSelects receives them in that order.
		List<Object> selectsList = new ArrayList<Object>(extendingProfileProxy.getSelectsAndSetValuesAndRefineValues());
		// Every element is in the copy, so this empties the live list before it is refilled with
		// the resolved entries.
		extendingProfileProxy.getSelectsAndSetValuesAndRefineValues().removeAll(selectsList);
		List<Object> resolvedSelectsList = resolveSelects(selectsList);
		extendingProfileProxy.getSelectsAndSetValuesAndRefineValues().addAll(resolvedSelectsList);

		// clear extends attribute
		extendingProfileProxy.setExtends(null);
	}

	/**
	 * Resolves a benchmark item or creates a new benchmark item based on accordance with the specifications of that item type.
	 * 
	 * @param benchmarkProxy is the xccdf benchmark that contains the extending item.
	 * @param extendingItemProxy is the extending xccdf item.
	 * @param extendedItemProxy is the extended xccdf item.
	 * 
	 * @return a List of new items or null if no new items were created.
	 * @throws XCCDFParsingException
	 */
	public <T, S> List<IXCCDFItemProxy<?>> getResolvedItems(final IXCCDFBenchmarkProxy<T, S> benchmarkProxy,
			final IXCCDFItemProxy<?> extendingItemProxy, final IXCCDFItemProxy<?> extendedItemProxy) throws XCCDFParsingException {

		// Stays null for Value items and for any other type, so callers must allow a null result.
		List<IXCCDFItemProxy<?>> items = null;

		// Types are compared ignoring case. Group and Rule share resolveItem, which branches on
		// the type again.
		if(extendingItemProxy.getType().equalsIgnoreCase("Group")) {
			items = resolveItem(benchmarkProxy, (IXCCDFSelectableItemProxy<?>)extendingItemProxy, (IXCCDFSelectableItemProxy<?>)extendedItemProxy);
		}
		else if(extendingItemProxy.getType().equalsIgnoreCase("Rule")) {
			items = resolveItem(benchmarkProxy, (IXCCDFSelectableItemProxy<?>)extendingItemProxy, (IXCCDFSelectableItemProxy<?>)extendedItemProxy);
		}
		else if(extendingItemProxy.getType().equalsIgnoreCase("Value")) {
			resolveValueType(benchmarkProxy, (IXCCDFValueItemProxy<?>)extendingItemProxy, (IXCCDFValueItemProxy<?>)extendedItemProxy);
		}

		return items;
	}

	/**
	 * Makes the id of an item unique by appending the internal item counter to it.
	 * 
	 * @param itemProxy is the xccdf item to rename
	 */
	public void renameItem(final IXCCDFItemProxy<?> itemProxy) {
		// Post-increment: "rule1" with the counter at 3 becomes "rule1-3", and the counter moves
		// to 4.
		itemProxy.setItemID(itemProxy.getItemID() + "-" + m_counter++);
	}

	/**
	 * Resets the internal item counter.
	 */
	public void reset() {
		// After a reset, suffixes start again at 0 and can repeat earlier ones.
		this.m_counter = 0;
	}

	/*
	 * Terminology:
	 *	item: group, rule or value.
	 *	object: item or all other XCCDF objects.
	 */

	/** 
	 * Here all the non-nested objects that have an equivalent in the extended list are updated.
	 * 
	 * @param <U> type of the extending list and extended list
	 * @param extendingList is the list of objects of the extending profile or item
	 * @param extendedList is the list of objects of the extended profile or item
	 * @param defaultKey is the key used for objects that have no language set
	 * 
	 * @return the extended list updated with the extending list
	 */
	private <U> List<U> resolveObjects(final List<U> extendingList, final List<U> extendedList, final String defaultKey) {
		// Returns the extended list itself, not a copy, so the caller shares its elements.
		if(extendingList.isEmpty()) return extendedList;

		// Works on a copy so the extended profile or item keeps its own list unchanged.
		List<U> extendedValues = new ArrayList<U>(extendedList);
		Map<String, U> extendedValueKeyMap = new HashMap<String, U>(extendedValues.size());

		// If two extended objects share a key, the later one stays in the map and is the one an
		// override replaces.
		for(U extendedValue:extendedValues) {
			String key = getKey(extendedValue, defaultKey);
			extendedValueKeyMap.put(key, extendedValue);
		}
		for(U extendingValue:extendingList) {
			String key = getKey(extendingValue, defaultKey);
			// Example: extended [A(en), B(fr)], extending [C(en), D(de)] gives [A, B, D]. If C has
			// override=true, it gives [C, B, D].
			if(extendedValueKeyMap.containsKey(key)) {
				// the keys are present in both objects
				if(isOverride(extendingValue)) {
					// if override is set to true we replace the extended object with the extending object
					int index = extendedValues.indexOf(extendedValueKeyMap.get(key));
					// Replacing at the same index keeps the overridden object in its original
					// position.
					extendedValues.remove(index);
					extendedValues.add(index, extendingValue);
				}
			}
			else {
				// The objects are different, so we add the extending object
				extendedValues.add(extendingValue);
			}
		}

		return extendedValues;
	}

	/**
	 * Resolves an extended item and adds it to the extending item.
	 * 
	 * @param benchmarkProxy is the benchmark that contains the extending item
	 * @param extendingItemProxy extending item
	 * @param extendedItemProxy extended item
	 * 
	 * @return a List of new items or null if no new items were created.
	 * @throws XCCDFParsingException
	 */
	private <T, S> List<IXCCDFItemProxy<?>> resolveItem(final IXCCDFBenchmarkProxy<T, S> benchmarkProxy, 
			final IXCCDFSelectableItemProxy<?> extendingItemProxy, 
			final IXCCDFSelectableItemProxy<?> extendedItemProxy) throws XCCDFParsingException {

		// get default language for difference items we need to check
		String defaultLang = benchmarkProxy.getLang();

		// adds all non-nested arguments
		resolveItemType(benchmarkProxy, extendingItemProxy, extendedItemProxy);

		// update nested objects
		extendingItemProxy.getConflicts().addAll(0, extendedItemProxy.getConflicts());
		// As with conflicts, the extended entries go in front of the extending item's own entries.
		extendingItemProxy.getPlatforms().addAll(0, extendedItemProxy.getPlatforms());
		extendingItemProxy.getRationales().addAll(0, extendedItemProxy.getRationales());
		extendingItemProxy.getRequires().addAll(0, extendedItemProxy.getRequires());

		// A weight equal to 1 counts as unset, so an explicit 1 is replaced too. compareTo ignores
		// scale, so 1.00 also matches.
		if(extendingItemProxy.getWeight().compareTo(new BigDecimal(1.0)) == 0) {
			extendingItemProxy.setWeight(extendedItemProxy.getWeight());
		}

		// Only group resolution creates items; rules leave this null.
		List<IXCCDFItemProxy<?>> addedItems = null;

		if(extendingItemProxy.getType().equalsIgnoreCase("Group")) {
			// Get the group proxies
			IXCCDFGroupItemProxy<?> extendingGroupProxy = (IXCCDFGroupItemProxy<?>)extendingItemProxy;
			IXCCDFGroupItemProxy<?> extendedGroupProxy = (IXCCDFGroupItemProxy<?>)extendedItemProxy;

			addedItems = resolveGroup(extendingGroupProxy, extendedGroupProxy);

		} else if(extendingItemProxy.getType().equalsIgnoreCase("Rule")) {
			// Get the rule proxies
			IXCCDFRuleItemProxy<?> extendingRuleProxy = (IXCCDFRuleItemProxy<?>)extendingItemProxy;
			IXCCDFRuleItemProxy<?> extendedRuleProxy = (IXCCDFRuleItemProxy<?>)extendedItemProxy;

			resolveRule(defaultLang, extendingRuleProxy, extendedRuleProxy);
		}

		return addedItems;
	}

	/**
	 * Resolves an xccdf group by adding the extended group items to the extending group item.
	 * 
	 * @param extendingGroupProxy is the group that extends another group
	 * @param extendedGroupProxy is the group that is extended by another group
	 * @return a list of added item proxies, or null when a child item of the extended group is null.
	 * @throws XCCDFParsingException 
	 */
	private List<IXCCDFItemProxy<?>> resolveGroup(final IXCCDFGroupItemProxy<?> extendingGroupProxy, 
			final IXCCDFGroupItemProxy<?> extendedGroupProxy) throws XCCDFParsingException {
		List<IXCCDFItemProxy<?>> addedItems = new ArrayList<IXCCDFItemProxy<?>>();

		// Create a queue.
		LinkedList<IXCCDFItemProxy<?>> itemProxyList= new LinkedList<IXCCDFItemProxy<?>>(extendedGroupProxy.getItemProxies());
		// The queue holds only the extended group's direct children; deeper children are handled
		// by renameGroupChildren.
		List<IXCCDFItemProxy<?>> childProxyList = new ArrayList<IXCCDFItemProxy<?>>();

		IXCCDFItemProxy<?> itemProxy, clonedItemProxy;
		IXCCDFGroupItemProxy<?> groupProxy;

		while(!itemProxyList.isEmpty()) {
			// Remove the first element from the queue
			itemProxy = itemProxyList.remove();

			// A null child stops the whole group with null and prepends nothing. Renames already
			// made still advanced the counter.
			if(itemProxy == null) {
				return null;
			}

			// Clone each child proxy
			clonedItemProxy = itemProxy.cloneProxy();

			// Checks the original item's type and casts the clone to a group on that basis.
			if(itemProxy.getType().equalsIgnoreCase("Group")) {
				// If the object is a group, we adjust the IDs of the children of that group
				groupProxy = (IXCCDFGroupItemProxy<?>) clonedItemProxy;
				// This runs before the group's own ID is renamed below.
				groupProxy.renameGroupChildren(this);
			}

			// Clones need new IDs because the originals stay in the extended group.
			renameItem(clonedItemProxy);
			childProxyList.add(clonedItemProxy);
		}

		// add the cloned children to the beginning of the extending group
		extendingGroupProxy.prependItemProxies(childProxyList);
		// The returned list holds the same clone instances that were prepended.
		addedItems.addAll(childProxyList);

		return addedItems;
	}

	/**
	 * Resolves an xccdf rule.
	 * 
	 * @param defaultLang is the default key used to resolve the fix texts.
	 * @param extendingRuleProxy is the rule that extends another rule
	 * @param extendedRuleProxy is the rule that is extended by another rule
	 */
	private void resolveRule(String defaultLang, final IXCCDFRuleItemProxy<?> extendingRuleProxy,
			final IXCCDFRuleItemProxy<?> extendedRuleProxy) {
		// Fixes and idents are prepended, so the inherited entries come first.
		extendingRuleProxy.getFixes().addAll(0, extendedRuleProxy.getFixes());
		extendingRuleProxy.getIdents().addAll(0, extendedRuleProxy.getIdents());
		// Checks are not merged: the extended rule's checks are inherited only when the extending
		// rule has none of its own.
		if(extendingRuleProxy.getChecks().isEmpty())
			extendingRuleProxy.getChecks().addAll(extendedRuleProxy.getChecks());
		if(extendingRuleProxy.getComplexCheck() == null)
			extendingRuleProxy.setComplexCheck(extendedRuleProxy.getComplexCheck());

		// "unknown" severity and "full" role count as unset. The comparisons are exact and
		// case-sensitive.
		if(extendingRuleProxy.getSeverity().equals(XCCDF_RULE_UNKNOWN_SEVERITY))
			extendingRuleProxy.setSeverity(extendedRuleProxy.getSeverity());
		if(extendingRuleProxy.getRole().equals(XCCDF_RULE_FULL_ROLE))
			extendingRuleProxy.setRole(extendedRuleProxy.getRole());

		extendingRuleProxy.getProfileNotes().addAll(0, extendedRuleProxy.getProfileNotes());

		// Fix texts are merged by language key, like titles.
		List<?> fixTextsList = resolveObjects(extendingRuleProxy.getFixtexts(), extendedRuleProxy.getFixtexts(), defaultLang);
		extendingRuleProxy.getFixtexts().clear();
		extendingRuleProxy.getFixtexts().addAll(fixTextsList);
	}

	/**
	 * Resolves an xccdf value.
	 * 
	 * @param benchmarkProxy
	 * @param extendingValueProxy
	 * @param extendedValueProxy
	 */
	private <T, S> void resolveValueType(final IXCCDFBenchmarkProxy<T, S> benchmarkProxy,
			final IXCCDFValueItemProxy<?> extendingValueProxy,
			final IXCCDFValueItemProxy<?> extendedValueProxy) {

		// adds all non-nested arguments
		resolveItemType(benchmarkProxy, extendingValueProxy, extendedValueProxy);

		// update nested objects
		extendingValueProxy.getChoices().addAll(0, extendedValueProxy.getChoices());
		// Like choices, each list gets the extended entries in front of the extending ones.
		extendingValueProxy.getSources().addAll(0, extendedValueProxy.getSources());
		extendingValueProxy.getDefaults().addAll(0, extendedValueProxy.getDefaults());
		extendingValueProxy.getLowerBounds().addAll(0, extendedValueProxy.getLowerBounds());
		extendingValueProxy.getUpperBounds().addAll(0, extendedValueProxy.getUpperBounds());
		extendingValueProxy.getMatches().addAll(0, extendedValueProxy.getMatches());

		// A null operator or interface hint counts as unset.
		if(extendingValueProxy.getOperator() == null)
			extendingValueProxy.setOperator(extendedValueProxy.getOperator());
		if(extendingValueProxy.getInterfaceHint() == null)
			extendingValueProxy.setInterfaceHint(extendedValueProxy.getInterfaceHint());
		// A false value takes the extended one, so once either side is true the result is true.
		if(extendingValueProxy.isInteractive() == false)
			extendingValueProxy.setInteractive(extendedValueProxy.isInteractive());
	}

	/**
	 * Here all the non-nested objects that have an equivalent in the extended item are updated.
	 * These objects are: attributes, title, description, questions, warnings and references.
	 * 
	 * @param benchmarkProxy
	 * @param extendingItemProxy
	 * @param extendedItemProxy
	 */
	private <T, S> void resolveItemType(final IXCCDFBenchmarkProxy<T, S> benchmarkProxy,
			final IXCCDFItemProxy<?> extendingItemProxy,
			final IXCCDFItemProxy<?> extendedItemProxy) {

		// get default language for difference items we need to check
		String defaultLang = benchmarkProxy.getLang();

		// update descriptions
		List<?> descriptionProxyList = resolveObjects(extendingItemProxy.getDescriptions(), extendedItemProxy.getDescriptions(), defaultLang);
		extendingItemProxy.getDescriptions().clear();
		extendingItemProxy.getDescriptions().addAll(descriptionProxyList);

		// update references
		List<?> referenceList = resolveObjects(extendingItemProxy.getReferences(), extendedItemProxy.getReferences(), "none");
		extendingItemProxy.getReferences().clear();
		extendingItemProxy.getReferences().addAll(referenceList);

		// update titles
		List<?> titleList = resolveObjects(extendingItemProxy.getTitles(), extendedItemProxy.getTitles(), defaultLang);
		extendingItemProxy.getTitles().clear();
		extendingItemProxy.getTitles().addAll(titleList);

		// update questions
		List<?> questionsList = resolveObjects(extendingItemProxy.getQuestions(), extendedItemProxy.getQuestions(), defaultLang);
		extendingItemProxy.getQuestions().clear();
		extendingItemProxy.getQuestions().addAll(questionsList);

		// update warnings
		List<?> warningsList = resolveObjects(extendingItemProxy.getWarnings(), extendedItemProxy.getWarnings(), defaultLang);
		extendingItemProxy.getWarnings().clear();
		extendingItemProxy.getWarnings().addAll(warningsList);

		// Like interactive: a true value on either side makes the result true. The same applies to
		// hidden below.
		if(extendingItemProxy.isProhibitChanges() == false) {
			extendingItemProxy.setProhibitChanges(extendedItemProxy.isProhibitChanges());
		}

		if(extendingItemProxy.isHidden() == false) {
			extendingItemProxy.setHidden(extendedItemProxy.isHidden());
		}

		// A null version counts as unset and is inherited.
		if(extendingItemProxy.getVersion() == null) {
			extendingItemProxy.setVersion(extendedItemProxy.getVersion());
		}

		// clear extends attribute
		extendingItemProxy.setExtends(null);
	}

	/**
	 * Retrieves the xml:lang tag from the XCCDF object using reflection. If the tag is not set the
	 * default key is returned.
	 * 
	 * @param xccdfObj is the xccdf object for which the xml:lang tag needs to be retrieved
	 * @param defaultKey is the default xml:lang tag
	 * @return the xml:lang tag of the object or the default key
	 */
	private String getKey(final Object xccdfObj, final String defaultKey) {
		try {
			// Needs a public no-argument getLang returning a String. Reflection failures become an
			// unchecked IllegalStateException, and a null language gives defaultKey.
			String lang = (String)MethodUtils.invokeExactMethod(xccdfObj, "getLang", (Object[])null);
			if(lang == null) lang = defaultKey;
			return lang;
		} 
		catch (NoSuchMethodException nsme){
			throw new IllegalStateException("Cannot inovoke method getLang on object " + xccdfObj, nsme);
		} catch (IllegalAccessException iae) {
			throw new IllegalStateException("Cannot inovoke method getLang on object " + xccdfObj, iae);
		} catch (InvocationTargetException ite) {
			throw new IllegalStateException("Cannot inovoke method getLang on object " + xccdfObj, ite);
		}
	}

	/**
	 * Returns the value of the override attribute. i.e.:
	 * <profile id="base" extends="another">
	 *   <title override="true">This title overwrites the one in the profile being extended</title>
	 * </profile>
	 * 
	 * @param xccdfObj is the object for which the override attribute is needed
	 * @return the value of the override attribute
	 */
	private boolean isOverride(final Object xccdfObj) {
		try {
			// The result is unboxed, so the target's isOverride must return a boolean or a
			// non-null Boolean.
			return (Boolean) MethodUtils.invokeExactMethod(xccdfObj, "isOverride", (Object[])null);
		} 
		catch (NoSuchMethodException nsme) {
			throw new IllegalStateException("Cannot inovoke method isOverride on object " + xccdfObj, nsme);
		} catch (IllegalAccessException iae) {
			throw new IllegalStateException("Cannot inovoke method isOverride on object " + xccdfObj, iae);
		} catch (InvocationTargetException ite) {
			throw new IllegalStateException("Cannot inovoke method isOverride on object " + xccdfObj, ite);
		}
	}

	/**
	 * Template method to resolve selects and values
	 * 
	 * @param selects is a List of XCCDF select objects and XCCDF setValues and XCCDF refineValue
	 * @return the resolved selects and values
	 */
	protected abstract List<Object> resolveSelects(List<Object> selects);
}
