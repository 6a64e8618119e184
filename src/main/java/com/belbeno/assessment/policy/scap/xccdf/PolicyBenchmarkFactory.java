/*
 * Turns a JAXB XCCDF benchmark, either the 1.1.4 or the 1.2 model, into a PolicyBenchmark holding
 * one Policy for each non-abstract profile. createPolicyBenchmark picks a version-specific
 * resolver that wraps the benchmark in proxies. benchmarkSanityCheck then indexes every item by ID
 * into a shared map and resolves item extensions, and profileSanityCheck rejects duplicate or
 * cyclic profile extensions before resolving them. getPolicies walks the item tree once per
 * profile, keeping the groups, rules and values that the profile selects, and turns each rule's
 * checks into policy checks validated against the supplied OVAL content. CCE enrichment only runs
 * once init has stored the shared static CCE map.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import com.google.common.base.Strings;
import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyCheckAndComplexCheck;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItemParentType;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleRole;
import com.belbeno.assessment.policy.PolicyRuleSeverity;
import com.belbeno.assessment.policy.PolicySelectedCheck;
import com.belbeno.assessment.policy.PolicySelectedComplexCheck;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.assessment.policy.XCCDFComplexCheck114Proxy;
import com.belbeno.assessment.policy.XCCDFComplexCheck12Proxy;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.xccdf.resolver.XCCDFBenchmarkResolver;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFBenchmark114Resolver;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFBenchmark12Resolver;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeList;
import com.belbeno.model.scap.jaxb.oval511.Definition;
import com.belbeno.model.scap.jaxb.oval511.DefinitionsType;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;
import com.belbeno.model.scap.jaxb.xccdf114.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.FixTextType;
import com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.sun.org.apache.xerces.internal.dom.ElementNSImpl;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Creates policy benchmarks from XCCDF benchmarks.
 */
public class PolicyBenchmarkFactory {

	/**
	 * The default CCE platform name to use when enriching an assessment with CCE data.
	 */
	public static final String DEFAULT_CCE_PLATFORM_NAME = "n/a";
		
	/**
	 * Check system URIs compared by exact string equality with each check's system. A supported
	 * check has every local content reference validated against the OVAL definitions map. A check
	 * system found in neither set makes parsePolicyRuleChecks throw, unless the rule is global.
	 */
	@SuppressWarnings("WeakerAccess")
    public static final Set<String> SUPPORTED_CHECK_SYSTEMS = new HashSet<>();
	
	/**
	 * A check with one of these systems is tolerated rather than rejected. Its first local
	 * reference becomes a policy check without validation, and the check is counted for an info
	 * log message.
	 */
	public static final Set<String> UNSUPPORTED_CHECK_SYSTEMS = new HashSet<>();
	
    /**
     * ID given to the profile that is synthesized when a benchmark declares no profiles, so that
     * such a benchmark still yields one policy.
     */
    private static final String DEFAULT_PROFILE_NAME = "Default";
	
	/**
	 * Initialize the supported and unsupported check systems.
	 */
	static {
		SUPPORTED_CHECK_SYSTEMS.add("http://oval.mitre.org/XMLSchema/oval-definitions-5");

		UNSUPPORTED_CHECK_SYSTEMS.add("http://scap.nist.gov/schema/ocil/2");
	}
	
	/**
	 * The set of CPE items (platform models) for use by all policy benchmark factory instances.
	 */
	private static Set<CPEItem> ms_cpeItems = null;
	
	/**
	 * The CCE item IDs keyed by CCE name, for use by all policy benchmark factory instances.
	 */
	private static Map<String, Set<CCEItem.CCEItemID>> ms_cceItems = null;
	
	/**
	 * Initialize the policy benchmark factory with the CPE and CCE items for all factories to share.
	 * @param cpeItems a non-null set of CPE items to use when creating assessment benchmarks.
	 * @param cceItems A non-null map of CCE item IDs keyed by CCE name.
	 */
	public static void init(Set<CPEItem> cpeItems, Map<String, Set<CCEItem.CCEItemID>> cceItems) {
		// Both shared fields are replaced on each call, so a later init changes what every factory
		// instance sees.
		ms_cpeItems = Objects.requireNonNull(cpeItems, "The CPE items cannot be null.");
		ms_cceItems = Objects.requireNonNull(cceItems, "The set of cce items cannot be null.");
	}
	
	/**
	 * @param benchmark The xccdf element from which to create a policy benchmark.
	 * @param resourcePath The resource path used for the sources of the policy checks.
	 * @param siloID A non-null silo ID, which will be associated with the policy benchmark.
	 * @param ovalDefinitions A non-null map of oval definition objects that may be referenced from the
	 * generated policy benchmark.
	 * @param <T> The type of the benchmark.
	 * @return the resulting policy benchmark.
	 * @throws XCCDFParsingException thrown if an error occurs in benchmark parsing.
	 */
	public <T, S> PolicyBenchmark createPolicyBenchmark(T benchmark, String resourcePath, SiloID siloID,
			Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions, List<CpeList> cpeDictionaries)
			throws XCCDFParsingException {
		if (benchmark == null) {
			throw new IllegalArgumentException("Benchmark cannot be null.");
		}
		
		if (resourcePath == null) {
			throw new IllegalArgumentException("The resource path parameter cannot be null");
		}
		
		if (ovalDefinitions == null) {
			throw new IllegalArgumentException("The oval definitions map parameter cannot be null");
		}
		
		// Only the two JAXB benchmark classes select a resolver. The same resolver later resolves
		// item and profile extensions during the sanity checks.
		XCCDFBenchmarkResolver resolver = null;
		if (benchmark instanceof Benchmark) {
			resolver = new XCCDFBenchmark114Resolver();
		} else if (benchmark instanceof com.belbeno.model.scap.jaxb.xccdf12.Benchmark) {
			resolver = new XCCDFBenchmark12Resolver();
		}
		IXCCDFBenchmarkProxy<T, S> benchmarkProxy = resolver.createXCCDFBenchmarkProxy(benchmark);

		// Insertion-ordered index of every item proxy by ID. It is filled by benchmarkSanityCheck
		// and then read by the conflict and requirement lookups for every profile.
		Map<String, IXCCDFItemProxy<?>> itemProxyMap = new LinkedHashMap<>();
		// Item extensions are resolved here, before populatePolicy reads any item, and the
		// platforms are checked against the shared CPE items and the given dictionaries.
		benchmarkSanityCheck(benchmarkProxy, itemProxyMap, resolver, cpeDictionaries);
		
		// Profile extensions are resolved before getPolicies reads profile selectors, overrides
		// and values.
		profileSanityCheck(benchmarkProxy, resolver);
		
		String id = benchmarkProxy.getBenchmarkID();
		String version = benchmarkProxy.getBenchmarkVersion();
		
		// The ID and the version are each rejected if they contain a colon, for example an ID of
		// "a:b" throws INVALID_CHARACTER.
		if (id.contains(":")) {
			throw new XCCDFParsingException("XCCDF benchmark ID cannot contain \":\".",
					XCCDFParsingException.ErrorCode.INVALID_CHARACTER, id, ":");
		}
		
		if (version.contains(":")) {
			throw new XCCDFParsingException("XCCDF version cannot contain \":\".",
					XCCDFParsingException.ErrorCode.INVALID_CHARACTER, version,":");
		}
		
		Date date = benchmarkProxy.getBenchmarkDate();
		SupportedSchema schema = benchmarkProxy.getSchema();
		PolicyBenchmark policyBenchmark = new PolicyBenchmark(id, version, schema, siloID);
		policyBenchmark.setCreationDate(date);
		
		benchmarkProxy.setTitles(policyBenchmark);
		benchmarkProxy.setDescriptions(policyBenchmark);
		benchmarkProxy.setPlatforms(policyBenchmark);
		benchmarkProxy.setPlatformSpecifications(policyBenchmark);
		
		// Filled by getPolicies with each built policy keyed by its ID. It is local to this call
		// and not returned.
		Map<PolicyID, Policy> policyMap = new HashMap<>();
		List<Policy> policies = getPolicies(policyBenchmark, benchmarkProxy, policyMap, itemProxyMap, siloID, ovalDefinitions, resourcePath);
		policyBenchmark.setPolicies(policies);
		
		// The proxy is marked resolved only after every policy was built, so a thrown parsing
		// exception leaves it unresolved.
		benchmarkProxy.setResolved(true);

		return policyBenchmark;
	}
	
	/**
	 * Builds one Policy per non-abstract profile, in the order the proxy lists its profiles. Each
	 * policy is filled from the item tree and then stripped of empty groups.
	 */
	protected <T, S> List<Policy> getPolicies(PolicyBenchmark policyBenchmark,
			IXCCDFBenchmarkProxy<T,S> benchmarkProxy, Map<PolicyID, Policy> policyMap,
			Map<String, IXCCDFItemProxy<?>> itemProxyMap, SiloID siloID,
			Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions,
			String resourcePath)
					throws XCCDFParsingException {

		List<Policy> policies = new ArrayList<>();
		
		// With no profiles at all, a default profile is added to the proxy itself, so the
		// benchmark proxy is changed by this call.
		if (benchmarkProxy.getProfiles().isEmpty()) {
			benchmarkProxy.addProfile(createDefaultProfile(benchmarkProxy));
		}
		
		List<IXCCDFProfileProxy<S>> profileProxies = benchmarkProxy.getProfiles();
		for (IXCCDFProfileProxy<S> profileProxy : profileProxies) {
			// The colon check comes before the abstract test, so an abstract profile with a colon
			// in its ID also fails the whole benchmark.
			if (profileProxy.getItemID().contains(":")) {
				throw new XCCDFParsingException("XCCDF Profile ID cannot contain ':' character.",
						XCCDFParsingException.ErrorCode.INVALID_CHARACTER, profileProxy.getItemID(), ":");
			}
			
			if (!profileProxy.isAbstract()) {
				Policy policy = new Policy(policyBenchmark, profileProxy.getItemID(), profileProxy.getVersion());
				// A title from XCCDFNamingFactory for this policy ID wins over the profile's own
				// title whenever it is non-null.
				String title = XCCDFNamingFactory.getPolicyTitle(policy.getTypedID());
				if (title == null) {
					policy.setTitle(profileProxy.getTitle());
				}
				else {
					policy.setTitle(title);
				}
				policy.setDescription(profileProxy.getDescription());
				profileProxy.setPlatforms(policy);

				policyMap.put(policy.getTypedID(), policy);
				populatePolicy(profileProxy, policy, benchmarkProxy, itemProxyMap, siloID, ovalDefinitions, resourcePath);
				// Cleanup runs after population, because a group only shows whether it holds rules
				// or values once its children are added.
				cleanupPolicy(policy);
				policies.add(policy);
			}
		}	
		
		return policies;
	}
	
	/**
	 * Removes each group that getAllPolicyGroups reports as holding neither rules nor values.
	 */
	private void cleanupPolicy(Policy policy) {
		/*
		 * If a group has no rules or values it is perfectly safe to remove it.  
		 */
		for (PolicyGroup policyGroup : policy.getAllPolicyGroups()) {
			if (!policyGroup.hasPolicyRulesOrValues()) {
				policy.removePolicyGroup(policyGroup.getTypedID());
			}
		}
	}
	
	/**
	 * Builds the profile through the benchmark proxy so it has the proxy type of the benchmark's
	 * XCCDF version, then marks it non-abstract so getPolicies turns it into a policy.
	 */
	private <T,S> IXCCDFProfileProxy<S> createDefaultProfile(IXCCDFBenchmarkProxy<T,S> benchmarkProxy) {
		// create the default profile.
		IXCCDFProfileProxy<S> profileProxy = benchmarkProxy.createProfileProxy();
		profileProxy.setItemID(DEFAULT_PROFILE_NAME);
		profileProxy.setAbstract(false);
		return profileProxy;
	}
	
	/**
	 * Walks the benchmark's item proxies and adds selected, valid groups and rules and every value
	 * to the policy. Nested items are reached through parseGroup. Types are compared
	 * case-insensitively, and abstract items are skipped. Values are not checked for selection,
	 * and parsePolicyValue throws instead of returning null, so each non-abstract value yields a
	 * policy value.
	 */
	private <T,S> void populatePolicy(IXCCDFProfileProxy<S> profileProxy, Policy policy,
			IXCCDFBenchmarkProxy<T,S> benchmarkProxy,
			Map<String, IXCCDFItemProxy<?>> itemProxyMap, SiloID siloID,
			Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions,
			String resourcePath)
					throws XCCDFParsingException {

		Collection<IXCCDFItemProxy<?>> itemProxies = benchmarkProxy.getItemProxies();
		for (IXCCDFItemProxy<?> itemProxy : itemProxies) {
			if (!itemProxy.isAbstract()) {
				if (itemProxy.getType().equalsIgnoreCase("Group")) {
					IXCCDFGroupItemProxy<?> groupProxy = (IXCCDFGroupItemProxy<?>)itemProxy;
					// parseGroup fills the group before it is added to the policy, so the policy
					// receives an already populated group.
					if (isItemValid(groupProxy, profileProxy, itemProxyMap)) {
						PolicyGroup policyGroup = createPolicyGroup(groupProxy, policy.getPolicyBenchmark(),
								policy, profileProxy);
						parseGroup(policyGroup, groupProxy, policy, profileProxy, itemProxyMap, siloID, ovalDefinitions, resourcePath);
						policy.addPolicyGroup(policyGroup);
					}
				}
				else if (itemProxy.getType().equalsIgnoreCase("Rule")) {
					IXCCDFRuleItemProxy<?> ruleProxy = (IXCCDFRuleItemProxy<?>)itemProxy;
					if (isItemValid(ruleProxy, profileProxy, itemProxyMap)) {
						PolicyRule policyRule = parsePolicyRule(ruleProxy, profileProxy, policy,
								policy.getPolicyBenchmark(), siloID, ovalDefinitions, resourcePath);
						
						if (policyRule != null) {
							policy.addPolicyRule(policyRule);
						}
					}
				}
				else if (itemProxy.getType().equalsIgnoreCase("Value")) {
					IXCCDFValueItemProxy<?> valueProxy = (IXCCDFValueItemProxy<?>)itemProxy;
					PolicyValue policyValue = parsePolicyValue(valueProxy, profileProxy, policy,
							policy.getPolicyBenchmark());
					policy.addPolicyValue(policyValue);		
				}
			}
		}
	}
	
	/**
	 * All three tests must pass. Because of short-circuiting, conflict and requirement references
	 * are only checked, and can only throw, for items the profile selects.
	 */
	private <S> boolean isItemValid(IXCCDFSelectableItemProxy<?> itemProxy, IXCCDFProfileProxy<S> profileProxy,
			Map<String, IXCCDFItemProxy<?>> itemProxyMap) throws XCCDFParsingException {
		return isItemSelected(itemProxy, profileProxy) &&
				satisfiesConflicts(itemProxy, profileProxy, itemProxyMap) &&
				satisfiesRequires(itemProxy, profileProxy, itemProxyMap);
	}
	
	/**
	 * Returns false as soon as any conflicting item is selected in this profile. For example, if
	 * rule A lists B as a conflict and B is selected, A is dropped. If B also lists A, both are
	 * dropped, because only the selection of the other item is tested, not its validity. Each
	 * conflict scanned before that point must name a known group or rule, or the benchmark fails.
	 */
	private <S> boolean satisfiesConflicts(IXCCDFSelectableItemProxy<?> itemProxy, IXCCDFProfileProxy<S> profileProxy,
			Map<String, IXCCDFItemProxy<?>> itemProxyMap) throws XCCDFParsingException {
		
		for (String conflict : itemProxy.getConflictsAsStrings()) {
			IXCCDFItemProxy<?> conflictItemProxy = itemProxyMap.get(conflict);
			
			if (conflictItemProxy == null) {
				throw new XCCDFParsingException("Invalid conflict " + conflict + " for item " 
						+ itemProxy.getItemID() + " because the conflict does not reference a valid item in the benchmark.",
						XCCDFParsingException.ErrorCode.CONFLICT_REFERENCE_VALIDITY, conflict, itemProxy.getItemID());
			}
			
			if (!conflictItemProxy.getType().equalsIgnoreCase("Group") &&
					!conflictItemProxy.getType().equalsIgnoreCase("Rule")) {
				throw new XCCDFParsingException("Invalid conflict " + conflict + " for item " 
						+ itemProxy.getItemID() + " because the conflict does not correspond to a group or rule.",
						XCCDFParsingException.ErrorCode.CONFLICT_REFERENCE_NON_GROUPRULE, conflict, itemProxy.getItemID());
			}
			
			if (isItemSelected((IXCCDFSelectableItemProxy<?>)conflictItemProxy, profileProxy)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Requirements are OR-ed in list order: the first selected requirement decides. For example,
	 * with requirements [X, Y], X unselected and Y selected, the item is valid unless Y lists it
	 * as a conflict. If no requirement is selected the result is false, and an empty list yields
	 * true. References after the deciding one are not validated, but an unknown or non-group/rule
	 * reference met before it throws.
	 */
	private <S> boolean satisfiesRequires(IXCCDFSelectableItemProxy<?> itemProxy, IXCCDFProfileProxy<S> profileProxy,
			Map<String, IXCCDFItemProxy<?>> itemProxyMap) throws XCCDFParsingException {

		List<String> reqs = itemProxy.getRequiresAsStrings();
		if (reqs.isEmpty()) {
			return true;
		}
		
		for (String req : reqs) {
			IXCCDFItemProxy<?> reqItemProxy = itemProxyMap.get(req);
			if (reqItemProxy == null) {
				throw new XCCDFParsingException("Invalid requirement " + req + " for item "
						+ itemProxy.getItemID() + ". The requirement does not reference a valid item in the benchmark.",
						XCCDFParsingException.ErrorCode.REQUIREMENT_REFERENCE_VALIDITY, req, itemProxy.getItemID());
			}
			
			if (!reqItemProxy.getType().equalsIgnoreCase("Group") && 
					!reqItemProxy.getType().equalsIgnoreCase("Rule")) {
				throw new XCCDFParsingException("Invalid requirement " + req + " for item " 
						+ itemProxy.getItemID() + ". The requirement does not correspond to a group or rule.",
						XCCDFParsingException.ErrorCode.REQUIREMENT_REFERENCE_NON_GROUPRULE, req, itemProxy.getItemID());
			}

			IXCCDFSelectableItemProxy<?> reqSelItemProxy = (IXCCDFSelectableItemProxy<?>)reqItemProxy;
			
			if (isItemSelected(reqSelItemProxy, profileProxy)) {
				for (String conflict : reqSelItemProxy.getConflictsAsStrings()) {
					if (conflict.equals(itemProxy.getItemID())) {
						return false;
					}
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Recursively adds a group's selected, valid child groups and rules and all of its child
	 * values to the policy group, depth first. Unlike the top level, a child group is attached to
	 * its parent before its own children are parsed.
	 */
	private <S> void parseGroup(PolicyGroup policyGroup, IXCCDFGroupItemProxy<?> groupProxy, Policy policy,
			IXCCDFProfileProxy<S> profileProxy, Map<String, IXCCDFItemProxy<?>> itemProxyMap,
			SiloID siloID, Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions,
			String resourcePath) throws XCCDFParsingException {
		List<IXCCDFItemProxy<?>> itemProxies = groupProxy.getItemProxies();
		for (IXCCDFItemProxy<?> itemProxy : itemProxies) {
			if (itemProxy.getType().equalsIgnoreCase("Group")) {
				IXCCDFGroupItemProxy<?> childGroupProxy = (IXCCDFGroupItemProxy<?>)itemProxy;
				if (isItemValid(childGroupProxy, profileProxy, itemProxyMap)) {
					PolicyGroup childPolicyGroup = createPolicyGroup(childGroupProxy, policyGroup, policy, profileProxy);
					policyGroup.addPolicyItem(childPolicyGroup);
					parseGroup(childPolicyGroup, childGroupProxy, policy, profileProxy, itemProxyMap, siloID, ovalDefinitions, resourcePath);
				}
			}
			else if (itemProxy.getType().equalsIgnoreCase("Rule")) {
				IXCCDFRuleItemProxy<?> ruleProxy = (IXCCDFRuleItemProxy<?>)itemProxy;
				if (isItemValid(ruleProxy, profileProxy, itemProxyMap)) {
					PolicyRule policyRule = parsePolicyRule(ruleProxy, profileProxy, policy,
							policyGroup, siloID, ovalDefinitions, resourcePath);
					if (policyRule != null) {
						policyGroup.addPolicyItem(policyRule);
					}
				}
			}
			else if (itemProxy.getType().equalsIgnoreCase("Value")) {
				IXCCDFValueItemProxy<?> valueProxy = (IXCCDFValueItemProxy<?>)itemProxy;
				PolicyValue policyValue = parsePolicyValue(valueProxy, profileProxy, policy,
						policyGroup);
				if (policyValue != null) {
					policyGroup.addPolicyItem(policyValue);		
				}
			}
		}
	}
	
	/**
	 * Builds a policy group whose weight comes from a profile override unless the group prohibits
	 * changes, with its hidden flag, title, description and platforms copied from the proxy.
	 */
	private <S,T> PolicyGroup createPolicyGroup(IXCCDFGroupItemProxy<T> groupProxy, IPolicyItemParent parentItem,
			Policy policy, IXCCDFProfileProxy<S> profileProxy) {
		BigDecimal weight = getWeight(groupProxy, profileProxy);
		PolicyGroup policyGroup = new PolicyGroup(policy, groupProxy.getItemID(),
				groupProxy.getVersion(), parentItem, weight);
		policyGroup.setHidden(groupProxy.isHidden());
		policyGroup.setTitle(groupProxy.getTitle());
		policyGroup.setDescription(groupProxy.getDescription());
		groupProxy.setPlatforms(policyGroup);
		return policyGroup;
	}
	
	/**
	 * Recurses up the parent chain on every call, so a rule selected by the profile is still
	 * unselected when any enclosing group is unselected. A profile selector for the item's ID
	 * replaces the item's own selected flag, whether it selects or deselects.
	 */
	private <S> boolean isItemSelected(IXCCDFSelectableItemProxy<?> itemProxy, IXCCDFProfileProxy<S> profileProxy) {
		boolean parentSelected =true;
		String itemID = itemProxy.getItemID();
		
		// An item is only selected if all of its ancestors are selected.
		IXCCDFGroupItemProxy<?> parentProxy = itemProxy.getParent();
		if (parentProxy != null) {
			parentSelected = isItemSelected(parentProxy, profileProxy);
		}
		
		boolean selected = false;
		Map<String, XCCDFGroupOrRuleSelector>  selectors = profileProxy.getGroupOrRuleSelectors();
		if (selectors.containsKey(itemID)) {
			selected = selectors.get(itemID).isSelected();
		}
		else {
			selected = itemProxy.isSelected();
		}
		
		return parentSelected && selected;
	}
	
	/**
	 * Returns null when the rule is not selected in the profile. Otherwise it builds the rule with
	 * profile-adjusted weight, role and severity, its CCE IDs, its single selected check, and its
	 * fix texts and rationales as strings. Checks are parsed after the rule is created with its
	 * parent, because value lookup for check exports walks up from that parent.
	 */
	private <S,T> PolicyRule parsePolicyRule(IXCCDFRuleItemProxy<T> ruleProxy, IXCCDFProfileProxy<S> profileProxy,
			Policy policy, IPolicyItemParent parentItem, SiloID siloID,
			Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions,
			String resourcePath) throws XCCDFParsingException {
		PolicyRule policyRule = null;
		String ruleID = ruleProxy.getItemID();
		if (isItemSelected(ruleProxy, profileProxy)) {
			BigDecimal weight = getWeight(ruleProxy, profileProxy);
			policyRule = new PolicyRule(policy, ruleID, ruleProxy.getVersion(),
					parentItem, weight);
			policyRule.setHidden(ruleProxy.isHidden());
			
			PolicyRuleRole role = getPolicyRuleRole(ruleProxy, profileProxy);
			PolicyRuleSeverity severity = getPolicyRuleSeverity(ruleProxy, profileProxy);
			policyRule.setRole(role);
			policyRule.setSeverity(severity);
		
			parsePolicyRuleCCEs(ruleProxy, policyRule);
			parsePolicyRuleChecks(ruleProxy, policyRule, siloID, ovalDefinitions, resourcePath, profileProxy);
			
			policyRule.setTitle(ruleProxy.getTitle());
			policyRule.setDescription(ruleProxy.getDescription());
			ruleProxy.setPlatforms(policyRule);
			
			List<String> remediations = new ArrayList<>();
			// Fix texts of either XCCDF version are flattened by concatenating their mixed
			// content. Plain strings are kept as they are, and DOM elements are serialized as
			// HTML. A fix text of any other class, or one whose content yields nothing, is left
			// out.
			for (Object fixtext : ruleProxy.getFixtexts()) {
				if (fixtext != null) {
					String fixtextContent = new String();
					if (fixtext instanceof FixTextType) {
						FixTextType remediationObj = (FixTextType) fixtext;
						for (Object content : remediationObj.getContent()) {
							fixtextContent += convertElementToString(content);
						}
					} else if (fixtext instanceof com.belbeno.model.scap.jaxb.xccdf114.FixTextType) {
						com.belbeno.model.scap.jaxb.xccdf114.FixTextType remediationObj = (com.belbeno.model.scap.jaxb.xccdf114.FixTextType) fixtext;
						for (Object content : remediationObj.getContent()) {
							fixtextContent += convertElementToString(content);
						}
					}
					if (!fixtextContent.isEmpty()) {
						remediations.add(fixtextContent);
					}
				}
			}
			policyRule.setRemediations(remediations);

			List<String> rationales = new ArrayList<>();
			// Rationales are flattened the same way as fix texts, and empty results are left out.
			for (Object rationale : ruleProxy.getRationales()) {
				if (rationale != null) {
					String rationaleDesc = new String();
					if (rationale instanceof HtmlTextWithSubType) {
						HtmlTextWithSubType rationaleObj = (HtmlTextWithSubType) rationale;

						for (Object content : rationaleObj.getContent()) {
							rationaleDesc += convertElementToString(content);
						}
					} else if (rationale instanceof com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType) {
						com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType rationaleObj = (com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType) rationale;
						for (Object content : rationaleObj.getContent()) {
							rationaleDesc += convertElementToString(content);
						}
					}
					if (!rationaleDesc.isEmpty()) {
						rationales.add(rationaleDesc);
					}
				}
			}
			policyRule.setRationales(rationales);
		}
		return policyRule;
	}
	
	/**
	 * Does nothing while init has not set the CCE map. A known CCE name adds every CCE item ID
	 * mapped to it, so a name mapped to two platforms adds two IDs. The added name is taken from
	 * each ID, not from the rule's CCE string. An unknown name is kept with the default platform
	 * name.
	 */
	protected <T> void parsePolicyRuleCCEs(IXCCDFRuleItemProxy<T> ruleProxy,
			PolicyRule policyRule) {
		if (ms_cceItems != null) {
			Set<String> cces = ruleProxy.getCCEs();
			
			for (String cce : cces) {
				Set<CCEItem.CCEItemID> cceItemIDs = ms_cceItems.get(cce);
				
				if (cceItemIDs == null) {
					// Unknown CCEs are recorded with the default platform name.
					policyRule.addCCEItemID(new CCEItem.CCEItemID(cce, DEFAULT_CCE_PLATFORM_NAME));
					policyRule.addCCEItemName(cce);
				} else {
					for (CCEItem.CCEItemID cceItemID : cceItemIDs) {
						policyRule.addCCEItemID(cceItemID);
						policyRule.addCCEItemName(cceItemID.getID());
					}
				}
			}
		}
	}
	
	/**
	 * Plain strings pass through. Elements of the JDK's internal Xerces DOM class are serialized
	 * as indented UTF-8 HTML through a new Transformer on each call. Any other object, or a
	 * transformer failure, gives an empty string, which callers append without effect.
	 */
	private String convertElementToString(Object domValue) {
		if (domValue instanceof String) {
			return (String) domValue;
		} else if (domValue instanceof ElementNSImpl) {
			ElementNSImpl dom = (ElementNSImpl) domValue;
			DOMSource domSource = new DOMSource(dom);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			try {
				Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.METHOD, "html");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(domSource, result);
				writer.flush();
			} catch (TransformerException e) {
				//TODO: Report this error to the caller.
				return "";
			}
			return writer.toString();
		}
		return "";
	}
	
	/**
	 * Chooses the rule's check and turns it into policy checks. selectValidChecks filters by the
	 * profile override, and then the first valid check with a usable local reference is chosen.
	 * Each recorded reference becomes a PolicyCheck carrying the IDs of the values the check
	 * exports. Finally a single simple or complex selected check is set on the rule. A rule with
	 * no usable check is left without checks.
	 */
	private <S,T> void parsePolicyRuleChecks(IXCCDFRuleItemProxy<S> ruleProxy, PolicyRule policyRule, SiloID siloID,
			Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions,
			String resourcePath, IXCCDFProfileProxy<T> profileProxy) throws XCCDFParsingException {
		String ruleID = ruleProxy.getItemID();
		List<IXCCDFCheckProxy> checkProxies = ruleProxy.getCheckProxies();
		IXCCDFCheckProxy selectedCheckProxy = null;
		int unsupportedCheckCount = 0;
		/*
		 * The profile's rule level override selects which of the rule's checks are valid.
		 */
		XCCDFRuleOverride override = profileProxy.getGroupOrRuleOverrides().get(ruleID);
		List<IXCCDFCheckProxy> validChecks = new ArrayList<>();
		
		validChecks.addAll(selectValidChecks(checkProxies, override));
		
		Map<Pair<String,String>, IXCCDFCheckProxy> selectedCheckReferenceMap = new HashMap<>();
		Map<IXCCDFCheckProxy,Pair<String,String>> checkToRefMap = new HashMap<>();
		// Once a check has been chosen the loop ends at the next iteration, so only one check
		// contributes. A supported check keeps all of its valid local references, while an
		// unsupported one keeps only its first.
		for (IXCCDFCheckProxy checkProxy : validChecks) {
			if (selectedCheckProxy != null) {
				break;
			}
			
			// A supported check whose references are all external leaves nothing selected, so the
			// scan moves on to the next valid check.
			if (SUPPORTED_CHECK_SYSTEMS.contains(checkProxy.getCheckSystem())) {
				List<Pair<String,String>> checkReferences = checkProxy.getCheckContentReferences();
				for (Pair<String,String> checkReference : checkReferences) {
					if (checkReference.getA().startsWith("http")) {
						// Skip all checks that reference external documents.
						LoggerConstants.DEFAULT_LOGGER.debug("Skipping unsupported content reference {}.", checkReference.getA());
						continue;
					}
					
					// An invalid local reference fails the whole benchmark rather than just
					// skipping this check.
					if (isCheckReferenceValid(siloID, checkReference, ovalDefinitions)) {
						// Every valid reference of the check is mapped, so that complex checks can refer to all of them.
						selectedCheckProxy = checkProxy;
						selectedCheckReferenceMap.put(checkReference, checkProxy);
						// Each put overwrites the previous entry, so for a supported check this
						// map ends up holding its last valid reference, which the simple selected
						// check uses below.
						checkToRefMap.put(selectedCheckProxy, checkReference);
					} else {
						throw new XCCDFParsingException("The referenced check " + checkReference.getB() + " in " + 
								checkReference.getA() + " is invalid or missing.", XCCDFParsingException.ErrorCode.MISSING_REFERENCE_CHECK,
								checkReference.getB(), checkReference.getA());
					}
				}
            } else if (UNSUPPORTED_CHECK_SYSTEMS.contains(checkProxy.getCheckSystem())
                    || policyRule.isGlobal()) {

				// Reached both for listed unsupported systems and for global rules whose system is
				// in neither set. The count rises once per check, even when every reference it has
				// is external.
				unsupportedCheckCount++;

				List<Pair<String,String>> checkReferences = checkProxy.getCheckContentReferences();

				for (Pair<String, String> checkReference : checkReferences) {

					if (checkReference.getA().startsWith("http")) {
						// Skip all checks that reference external documents.
						LoggerConstants.DEFAULT_LOGGER.debug("Skipping unsupported content reference {}.", checkReference.getA());
						continue;
					}
					// Only the first local reference of an unsupported check is mapped.
					selectedCheckProxy = checkProxy;
					selectedCheckReferenceMap.put(checkReference, checkProxy);
					checkToRefMap.put(selectedCheckProxy, checkReference);
					LoggerConstants.DEFAULT_LOGGER.debug("The check system {} is unsupported. Unable to define check for rule {}.", checkProxy.getCheckSystem(), ruleID);
					break;
				}
            } else {
                // A non-global rule whose check system is in neither set fails the whole
                // benchmark.
                throw new XCCDFParsingException("The check system " +
                        checkProxy.getCheckSystem() + " is unsupported. Unable to define check for rule " + ruleID,
						XCCDFParsingException.ErrorCode.INVALID_CHECK_SYSTEM,checkProxy.getCheckSystem(), ruleID);
			}
		}
		
		if (unsupportedCheckCount != 0) {
			LoggerConstants.DEFAULT_LOGGER.info("The rule {} contains {} unsupported checks.", ruleID, unsupportedCheckCount);
		}
		
		// Reached when no valid check survived selection or every reference was external, so the
		// rule gets no checks at all.
		if (selectedCheckProxy == null) {
			LoggerConstants.DEFAULT_LOGGER.debug("The rule {} does not contain any checks.", ruleID);
			// There are no checks to value this rule.
			return;
		}
		
		Policy policy = policyRule.getPolicy();
		PolicyID policyID = policy.getTypedID();
		MultiTenancyScope scope = policyID.getScope();
		Set<PolicyValueID> valueIDs = new HashSet<>();
		// Each export pairs an XCCDF value ID with an OVAL variable name. The value must be found
		// through the rule's parents or the benchmark fails. The variable ID joins the rule ID and
		// the variable name, so rule "r1" exporting variable "v1" records "r1::-::v1" on the
		// value.
		for (Pair<String, String> checkExport : selectedCheckProxy.getCheckExportValues()) {
			PolicyValueID policyValueID = new PolicyValueID(policyID, checkExport.getA());
			PolicyValue policyValue = getPolicyValueFromParent(policyRule, policyValueID);

			if (policyValue == null) {
				throw new XCCDFParsingException("The policy value " + policyValueID + " could not be found in the benchmark.",
						XCCDFParsingException.ErrorCode.MISSING_REFERENCE, policyValueID.toString());
			}

			String xccdfPolicyRuleIdentifier = policyRule.getID();
			String ovalVariableIdentifier = checkExport.getB();
			String variableID = xccdfPolicyRuleIdentifier + "::-::" + ovalVariableIdentifier;

			policyValue.addVariableID(variableID);
			valueIDs.add(policyValue.getTypedID());
		}
		/*
		 * Each check reference is turned into a policy check.
		 * The map of check references is used for the selected policy check IDs that
		 * are part of the PolicySelectedCheck. 
		 */
		Map<Pair<String,String>,PolicyCheckID> selectedPolicyCheckIDs = new HashMap<>();
		Set<String> selectedCheckReferenceNames = new HashSet<>();
		// Iterates a HashMap key set, so policy checks are added in no fixed order.
		for (Pair<String,String> selectedCheckReference : selectedCheckReferenceMap.keySet()) {
			PolicyCheckID checkID = null;
			// Every '#' is removed from the reference, so "#defs.xml" becomes "defs.xml".
			// isCheckReferenceValid strips the same character before its lookup.
			String resourceName = selectedCheckReference.getA().replace("#","");
			
			String variableID = selectedCheckReference.getB();

			selectedCheckReferenceNames.add(variableID);
			PolicySource source = PolicySource.valueOf(resourcePath, resourceName);

			// A reference without a definition name gets a check ID for the whole source. A named
			// one gets an ID for the definition resolved within the source.
			if (variableID == null) {
				/*
				 * Create a policy check ID that does not refer to an OVAL Definition.
				 */
				checkID = new PolicyCheckID(scope, source, policyRule.getTypedID().getSiloID(), selectedCheckProxy.getCheckSystem());
			} else {
				/*
				 * Create a policy check ID that does refer to an OVAL Definition
				 */
				checkID = new PolicyCheckID(source, source.resolve(variableID), policyRule.getTypedID().getSiloID(), selectedCheckProxy.getCheckSystem());
			}
			
			/*
			 * This policy check is an element of the policy rule's definition.
			 */
			PolicyCheck policyCheck = new PolicyCheck(checkID);

			/*
			 *  All checks must be mapped in order to properly enrich the referenced checks
			 *  within a PolicySelectedComplexCheck.
			 */
			selectedPolicyCheckIDs.put(selectedCheckReference, checkID);
			
			/*
			 * Associate the value IDs with the referenced checks.
			 */
			policyCheck.addValueIDs(valueIDs);
			/*
			 * Add the built check to the policy rule.
			 */
			policyRule.addPolicyCheck(policyCheck);
		}

		// A check without an operator becomes a simple selected check on the reference recorded
		// for it. A complex proxy of either version receives the full reference-to-ID map so it
		// can find every check it combines.
		PolicyCheckAndComplexCheck selectedCheck;

		// A check without an operator is a simple check; otherwise it is a complex check.
		if (selectedCheckProxy.getOperator() == null) {
			selectedCheck = new PolicySelectedCheck(selectedPolicyCheckIDs.get(checkToRefMap.get(selectedCheckProxy)),
					selectedCheckProxy.getNegate(),
					selectedCheckProxy.getMultiCheck());
		} else if (selectedCheckProxy instanceof XCCDFComplexCheck12Proxy) {
			selectedCheck = new PolicySelectedComplexCheck((XCCDFComplexCheck12Proxy)selectedCheckProxy, selectedPolicyCheckIDs);
		} else if (selectedCheckProxy instanceof XCCDFComplexCheck114Proxy) {
			selectedCheck = new PolicySelectedComplexCheck((XCCDFComplexCheck114Proxy)selectedCheckProxy, selectedPolicyCheckIDs);
		} else {
			throw new XCCDFParsingException("Unexpected check type: ", XCCDFParsingException.ErrorCode.INVALID_CHECK_SYSTEM,
					selectedCheckProxy.getClass().toString());
		}

		// Only one selected check is passed to the rule.
		policyRule.setPolicySelectedChecks(Collections.singleton(selectedCheck));
	}

	/**
	 * Returns the checks a profile makes eligible for a rule. The first complex check found is
	 * returned alone, even if simple checks come before it. Otherwise, the check whose selector
	 * equals the override's value wins, and among duplicate selectors the later check wins.
	 * Failing that, all checks without a selector are returned, or an empty list. For example,
	 * checks with selectors "a", "b" and none return the "b" check for override "b", and the
	 * selectorless check for override "c" or no override.
	 */
	List<IXCCDFCheckProxy> selectValidChecks(List<IXCCDFCheckProxy> checkProxies, XCCDFRuleOverride override) {

		Map<String,IXCCDFCheckProxy> selectorToCheckMap = new HashMap<>();

		List<IXCCDFCheckProxy> noSelectorChecks = new ArrayList<>();

		// A complex check takes precedence; otherwise the check matching the override's selector is chosen,
		// falling back to the checks without a selector.
		for (IXCCDFCheckProxy check : checkProxies) {

			if (check.getOperator() != null) {
				return Collections.singletonList(check);
			}

			if (!Strings.isNullOrEmpty(check.getSelector())) {
				selectorToCheckMap.put(check.getSelector(), check);
			} else {
				noSelectorChecks.add(check);
			}
		}

		String selector;

		if (override == null) {
			// Empty selectors never enter the map, so with no override this key never matches and
			// the selectorless checks are used.
			selector = "";
		} else {
			selector = override.getValue();
		}

		if (selectorToCheckMap.containsKey(selector)) {
			return Collections.singletonList(selectorToCheckMap.get(selector));
		} else if (!noSelectorChecks.isEmpty()) {
			return noSelectorChecks;
		} else {
			return Collections.emptyList();
		}
	}

	
	/**
	 * Searches for the value starting at the rule's parent and moving upward. Each group on the
	 * way is asked for the value before moving to its own parent. On reaching the benchmark, it
	 * looks up the policy-level values and stops. For a rule in group G2 nested in G1, the order
	 * is G2, G1, then the policy. Any other parent type fails the benchmark. When nothing is found
	 * it returns null after a debug log, and the caller throws.
	 */
	private PolicyValue getPolicyValueFromParent(PolicyRule policyRule, PolicyValueID policyValueID) throws XCCDFParsingException {
		PolicyValue policyValue = null;
		
		Policy policy = policyRule.getPolicy();
		LinkedList<IPolicyItemParent> parents = new LinkedList<>();
		parents.add(policyRule.getParentItem());
		
		while (!parents.isEmpty() && policyValue == null) {
			IPolicyItemParent parent = parents.remove();
			if (parent.getParentType().equals(PolicyItemParentType.BENCHMARK)) {
				policyValue = policy.getPolicyValue(policyValueID);
			} else if (parent.getParentType().equals(PolicyItemParentType.GROUP)) {
				PolicyGroup policyGroup = (PolicyGroup)parent;
				policyValue = policyGroup.getPolicyValue(policyValueID);
				parents.add(policyGroup.getParentItem());
			} else {
				throw new XCCDFParsingException("The parent type " + parent.getParentType() + " is not supported.",
						XCCDFParsingException.ErrorCode.INVALID_PARENT_TYPE,parent.getParentType().toString());
			}
		}

		if (policyValue == null) {
			LoggerConstants.DEFAULT_LOGGER.debug("Policy value not defined in containing XCCDF element hiearchary: {}",
					policyValueID);
		}
		
		return policyValue;
	}
	
	/**
	 * Starts from the item's own weight. Unless the item prohibits changes, a profile override for
	 * the item's ID supplies the weight instead.
	 */
	private <S,T> BigDecimal getWeight(IXCCDFSelectableItemProxy<T> itemProxy, IXCCDFProfileProxy<S> profileProxy) {
		String itemID = itemProxy.getItemID();
		BigDecimal weight = itemProxy.getWeight();
		if (!itemProxy.isProhibitChanges()) {
			Map<String, XCCDFRuleOverride> overrides = profileProxy.getGroupOrRuleOverrides();
			if (overrides.containsKey(itemID)) {
				XCCDFWeightedItemOverride override = overrides.get(itemID);
				if (override != null) {
					weight = override.getWeight();
				}
			}
		}
		
		return weight;
	}
	
	/**
	 * Maps the rule's role, then lets a profile override with its own role replace it unless the
	 * rule prohibits changes. A rule with no role of its own gets a null role even if the profile
	 * overrides it.
	 */
	private <S> PolicyRuleRole getPolicyRuleRole(IXCCDFRuleItemProxy<?> ruleProxy, 
			IXCCDFProfileProxy<S> profileProxy) {
		PolicyRuleRole role = null;
		if (ruleProxy.getRole() != null) {
			String ruleID = ruleProxy.getItemID();
			role = PolicyRuleRole.getPolicyRuleRole(ruleProxy.getRole());
			if (!ruleProxy.isProhibitChanges()) {
				Map<String, XCCDFRuleOverride> overrides = profileProxy.getGroupOrRuleOverrides();
				if (overrides.containsKey(ruleID)) {
					XCCDFRuleOverride override = overrides.get(ruleID);
					if (override != null && override.getRole() != null) {
						role = PolicyRuleRole.getPolicyRuleRole(override.getRole());
					}
				}
			}
		}
		return role;
	}
	
	/**
	 * Same resolution as the role: the rule's severity, replaced by an override's severity unless
	 * the rule prohibits changes. A rule without a severity gets null even when the profile
	 * overrides it.
	 */
	private <S> PolicyRuleSeverity getPolicyRuleSeverity(IXCCDFRuleItemProxy<?> ruleProxy,
			IXCCDFProfileProxy<S> profileProxy) {
		PolicyRuleSeverity severity = null;
		if (ruleProxy.getSeverity() != null) {
			String ruleID = ruleProxy.getItemID();
			severity = PolicyRuleSeverity.getPolicyRuleSeverity(ruleProxy.getSeverity());
			if (!ruleProxy.isProhibitChanges()) {
				Map<String, XCCDFRuleOverride> overrides = profileProxy.getGroupOrRuleOverrides();
				if (overrides.containsKey(ruleID)) {
					XCCDFRuleOverride override = overrides.get(ruleID);
					if (override != null && override.getSeverity() != null) {
						severity = PolicyRuleSeverity.getPolicyRuleSeverity(override.getSeverity());
					}
				}
			}
		}
		return severity;
	}
	
	/**
	 * Resolves the value text for this profile. A profile selector can change both the operator
	 * and the selector used to pick among the value's alternatives. Without prohibited changes,
	 * the selected alternative is used, and a profile set-value replaces it. With prohibited
	 * changes, only the default counts. A null result fails the benchmark, so this never returns
	 * null.
	 */
	private <S,T> PolicyValue parsePolicyValue(IXCCDFValueItemProxy<T> valueProxy, IXCCDFProfileProxy<S> profileProxy,
			Policy policy, IPolicyItemParent parentItem) throws XCCDFParsingException {
		String valueID = valueProxy.getItemID();
		String operator = valueProxy.getOperator();
		Map<String, XCCDFValueSelector> selectors = profileProxy.getValueSelectors();
		String valueSelector = null;
		if (selectors.containsKey(valueID)) {
			XCCDFValueSelector selector = selectors.get(valueID);
			if (selector != null) {
				valueSelector = selector.getValue();
				if (selector.getOperator() != null) {
					operator = selector.getOperator();
				}
			}
		}
		
		String value = valueProxy.getDefaultValue();
		if (!valueProxy.isProhibitChanges()) {
			value = valueProxy.getValue(valueSelector);
			Map<String, XCCDFSimpleValue> profileValues = profileProxy.getValues();
			if (profileValues.containsKey(valueID)) {
				value = profileValues.get(valueID).getValue();
			}
		}
		
		if (value != null) {
			PolicyValue policyValue = new PolicyValue(policy, valueID, valueProxy.getVersion(),
					parentItem, PolicyValueType.getType(valueProxy.getValueType()), PolicyOperatorType.getOperator(operator),
					value);
			policyValue.setHidden(valueProxy.isHidden());
			policyValue.setTitle(valueProxy.getTitle());
			policyValue.setDescription(valueProxy.getDescription());
			policyValue.setSelectors(valueProxy.getSelectors());
			return policyValue;
		} else {
			throw new XCCDFParsingException("Unable to create a value for " + valueID + " in " + policy.getID(),
					XCCDFParsingException.ErrorCode.VALUE_NOT_CREATED, valueID, policy.getID());
		}
	}
	
	/**
	 * Checks platforms, indexes every item, then resolves extensions using a queue of all items.
	 * Items produced by the resolver are registered and also queued, so that they are processed in
	 * turn. For an item whose chain is proven finite by itemSanityCheck, a stack walk resolves the
	 * deepest link first: for A extends B extends C, A is pushed back under B, B is resolved
	 * against C, then A is looked up again and resolved against the map's current entry for B.
	 */
	private <T, S> void benchmarkSanityCheck(IXCCDFBenchmarkProxy<T, S> benchmarkProxy,
			Map<String, IXCCDFItemProxy<?>> itemProxyMap, XCCDFBenchmarkResolver resolver,
			List<CpeList> cpeDictionaries) throws XCCDFParsingException {
		benchmarkProxy.validatePlatforms(ms_cpeItems, cpeDictionaries);
		initAllBenchmarkItems(benchmarkProxy, itemProxyMap);
		
		LinkedList<IXCCDFItemProxy<?>> itemProxies = new LinkedList<>(itemProxyMap.values());
		while (!itemProxies.isEmpty()) {
			IXCCDFItemProxy<?> itemProxy = itemProxies.remove();
			if (itemProxy.getExtends() != null && itemSanityCheck(itemProxy, itemProxyMap)) {

				LinkedList<IXCCDFItemProxy<?>> extendsList = new LinkedList<>();
				extendsList.add(itemProxy);
				while (!extendsList.isEmpty()) {
					IXCCDFItemProxy<?> extendingItemProxy = extendsList.removeLast();
					String extendsID = extendingItemProxy.getExtends();
					if (extendsID != null) {
						// The ID is known to be in the map, because itemSanityCheck threw for any
						// missing target along this chain.
						IXCCDFItemProxy<?> extendedItemProxy = itemProxyMap.get(extendsID);
						if (extendedItemProxy.getExtends() == null) {
							validateExtension(extendingItemProxy, extendedItemProxy);
							
							List<IXCCDFItemProxy<?>> extendedList = resolver.getResolvedItems(benchmarkProxy,
									extendingItemProxy, extendedItemProxy);
							itemProxyMap.put(extendingItemProxy.getItemID(), extendingItemProxy);

							if (extendedList != null) {
								for (IXCCDFItemProxy<?> extItemProxy : extendedList) {
									itemProxyMap.put(extItemProxy.getItemID(), extItemProxy);
									itemProxies.add(extItemProxy);
								}
							}
						} else {
							extendsList.add(extendingItemProxy);
							extendsList.add(extendedItemProxy);
						}
					}
				}

				extendsList.clear();
			}
		}
	}
	
	/**
	 * Allows an extension only between items of the same type, neither being an ancestor of the
	 * other. If the extended item has a parent, one of the extending item's ancestors must be that
	 * parent or must extend it. For example, a rule in G2 may extend a rule in G1 only if G1 is
	 * among its ancestors or one of its ancestors extends G1. An extended item with no parent can
	 * be extended from anywhere.
	 */
	private void validateExtension(IXCCDFItemProxy<?> extendingItemProxy, IXCCDFItemProxy<?> extendedItemProxy)
			throws XCCDFParsingException {
		if (!extendingItemProxy.getType().equals(extendedItemProxy.getType())) {
			throw new XCCDFParsingException("Items must extend items that are of the same type.",
					XCCDFParsingException.ErrorCode.INCORRECT_EXTENSION, extendingItemProxy.getType());
		}
		
		if (extendingItemProxy.getParents().contains(extendedItemProxy) ||
				extendedItemProxy.getParents().contains(extendingItemProxy)) {
			throw new XCCDFParsingException("Infinite loop found. An item cannot extend an item "
					+ "that is its ancestor.", XCCDFParsingException.ErrorCode.INFINITE_LOOP_DETECTED,
					extendedItemProxy.getItemID());
		}
		
		IXCCDFGroupItemProxy<?> extendedParent = extendedItemProxy.getParent();
		if (extendedParent == null) {
			return;
		}
		
		for (IXCCDFGroupItemProxy<?> parent : extendingItemProxy.getParents()) {
			if (parent.equals(extendedParent) || extendedParent.getItemID().equals(parent.getExtends())) {
				return;
			}
		}
		
		throw new XCCDFParsingException("The extending item cannot extend the item being extended.",
				XCCDFParsingException.ErrorCode.INCORRECT_EXTENSION, extendedItemProxy.getItemID());
	}
	
	/**
	 * Follows the extends chain and throws on a missing target or on an item seen twice. For A
	 * extends B extends C it returns true on reaching C, which extends nothing. For A extends B
	 * extends A it throws when A reappears.
	 */
	private boolean itemSanityCheck(IXCCDFItemProxy<?> itemProxy, Map<String, IXCCDFItemProxy<?>> itemProxyMap)
			throws XCCDFParsingException {
		
		// Cycle check.
		LinkedList<IXCCDFItemProxy<?>> extendsList = new LinkedList<>();
		boolean isExtendsLoopComplete = false;
		extendsList.add(itemProxy);
		while (!extendsList.isEmpty() && !isExtendsLoopComplete) {
			IXCCDFItemProxy<?> extendingItemProxy = extendsList.removeLast();
			if (extendingItemProxy != null) {
				String extendsID = extendingItemProxy.getExtends();
				if (extendsID != null) {
					if (itemProxyMap.containsKey(extendsID)) {
						IXCCDFItemProxy<?> extendedItemProxy = itemProxyMap.get(extendsID);
						if (!extendsList.contains(extendedItemProxy)) {
							extendsList.add(extendingItemProxy);
							extendsList.add(extendedItemProxy);
						} else {
							throw new XCCDFParsingException("Infinite loop found where item "
									+ extendedItemProxy.getItemID() 
									+ " will eventally extend itself, which is illegal.",
									XCCDFParsingException.ErrorCode.INFINITE_LOOP_DETECTED,
									extendedItemProxy.getItemID());
						}
					} else {
						throw new XCCDFParsingException("Item " + extendingItemProxy.getItemID() 
						+ " is attempting to extend another item that does not exist.",
						XCCDFParsingException.ErrorCode.INCORRECT_EXTENSION, extendingItemProxy.getItemID());
					}
				} else {
					isExtendsLoopComplete = true;
				}
			}
		}
		
		return isExtendsLoopComplete;
	}
	
	/**
	 * Indexes each top-level item and, recursively, the contents of every group. A later item with
	 * a duplicate ID replaces the earlier one in the map.
	 */
	private <T, S> void initAllBenchmarkItems(IXCCDFBenchmarkProxy<T, S> benchmarkProxy,
			Map<String, IXCCDFItemProxy<?>> itemProxyMap) throws XCCDFParsingException {
		List<IXCCDFItemProxy<?>> itemProxies =benchmarkProxy.getItemProxies(); 
		for (IXCCDFItemProxy<?> itemProxy : itemProxies) {
			itemProxyMap.put(itemProxy.getItemID(), itemProxy);
			if (itemProxy.getType().equalsIgnoreCase("Group")) {
				IXCCDFGroupItemProxy<?> childGroupProxy = (IXCCDFGroupItemProxy<?>)itemProxy;
				initAllGroupItems(childGroupProxy, itemProxyMap);
			}
		}
	}
	
	/**
	 * Gives each child the group's own parents followed by the group, so that the parents of an
	 * item cover all of its enclosing groups. isItemSelected, validateExtension and the value
	 * lookup rely on this. Children are indexed like top-level items, and nested groups recurse.
	 */
	private void initAllGroupItems(IXCCDFGroupItemProxy<?> groupProxy, Map<String, IXCCDFItemProxy<?>> itemProxyMap)
			throws XCCDFParsingException {
		List<IXCCDFItemProxy<?>> itemProxies = groupProxy.getItemProxies(); 
		for (IXCCDFItemProxy<?> itemProxy : itemProxies) {
			// Add all of the group's ancestors as parents, and then add the group as a parent.
			for (IXCCDFGroupItemProxy<?> parentProxy : groupProxy.getParents()) {
				itemProxy.addParent(parentProxy);
			}
			
			itemProxy.addParent(groupProxy);
			itemProxyMap.put(itemProxy.getItemID(), itemProxy);
			if (itemProxy.getType().equalsIgnoreCase("Group")) {
				IXCCDFGroupItemProxy<?> childGroupProxy = (IXCCDFGroupItemProxy<?>)itemProxy;
				initAllGroupItems(childGroupProxy, itemProxyMap);
			}
		}
	}
	
	/**
	 * Indexes profiles by ID, failing on a duplicate. It walks each extending profile's chain,
	 * failing on a missing target or a cycle. For example, P1 extends P2 extends P1 throws when P1
	 * reappears. Then each extending profile is resolved against its direct base, in HashMap order
	 * rather than chain order.
	 */
	private <T,S> void profileSanityCheck(IXCCDFBenchmarkProxy<T,S> benchmarkProxy,
			XCCDFBenchmarkResolver resolver) throws XCCDFParsingException {
		List<IXCCDFProfileProxy<S>> profiles = benchmarkProxy.getProfiles();
		Map<String, IXCCDFProfileProxy<S>> profileMap = new HashMap<>(profiles.size());
		Map<String, String> extendsMap = new LinkedHashMap<>(profiles.size());
		for (IXCCDFProfileProxy<S> profileProxy : profiles) {
			String profileID = profileProxy.getItemID();
			if (!profileMap.containsKey(profileID)) {
				profileMap.put(profileID, profileProxy);
				if (profileProxy.getExtends() != null) {
					extendsMap.put(profileID, profileProxy.getExtends());
				}
			} else {
				throw new XCCDFParsingException("Duplicate profile IDs " + profileID + " found in " + 
						benchmarkProxy.getBenchmarkID(), XCCDFParsingException.ErrorCode.DUPLICATE_PROFILE_ID,
						profileID, benchmarkProxy.getBenchmarkID());
			}
		}
		
		// Holds the IDs already visited on the chain being walked. It is cleared before the next
		// starting profile.
		Set<String> extendsSet= new HashSet<>();
		for (String profileID : extendsMap.keySet()) {
			extendsSet.add(profileID);
			String extProfileID = extendsMap.get(profileID);
			while (extProfileID != null) {
				if (profileMap.containsKey(extProfileID)) {
					if (!extendsSet.contains(extProfileID)) {
						extendsSet.add(extProfileID);
						extProfileID = extendsMap.get(extProfileID);
					} else {
						throw new XCCDFParsingException("Infinite profile extension for " + extProfileID + " found in benchmark " +
								benchmarkProxy.getBenchmarkID() + ":" + benchmarkProxy.getBenchmarkVersion(), XCCDFParsingException.ErrorCode.INFINITE_LOOP_DETECTED,
								extProfileID);
					}
				} else {
					throw new XCCDFParsingException("The profile " + profileID + " extends a " + extProfileID 
							+ " which is not present in" + benchmarkProxy.getBenchmarkID() + ":" +
							benchmarkProxy.getBenchmarkVersion(), XCCDFParsingException.ErrorCode.INCORRECT_EXTENSION,
							profileID);
				}
			}
			
			extendsSet.clear();
		}
		
		// At this point, we know that the extends list contains valid pairs of profiles with no cycles. Time to resolve them.
		for (IXCCDFProfileProxy<S> profileProxy : profileMap.values()) {
			String extProfileID = profileProxy.getExtends();
			if (extProfileID != null) {
				resolver.resolveProfile(benchmarkProxy, profileProxy, profileMap.get(extProfileID));
			}
		}
	}
	
	/**
	 * Checks that a check reference points to loaded OVAL content and, when it names a definition,
	 * that some definition has exactly that ID. A name not found as given, and not ending in
	 * ".xml", is retried with "-oval.xml" added, so "foo" falls back to "foo-oval.xml". Missing
	 * content throws, while content with no root yields false.
	 */
	protected boolean isCheckReferenceValid(SiloID siloID, Pair<String,String> checkReference,
			Map<String, ITranslateableContent<OvalDefinitions, PCK>> ovalDefinitions)
					throws XCCDFParsingException {
		String referenceName = checkReference.getA().replace("#", "");
		String checkName = checkReference.getB();
		ITranslateableContent<OvalDefinitions, PCK> ovalContent = ovalDefinitions.get(referenceName);
		if (ovalContent == null) {
			if (referenceName.endsWith(".xml") || ovalDefinitions.get(referenceName + "-oval.xml") == null) {
				throw new XCCDFParsingException("Missing required referenced content " + referenceName,
						XCCDFParsingException.ErrorCode.MISSING_REFERENCE, referenceName);
			}
			ovalContent = ovalDefinitions.get(referenceName + "-oval.xml");
		}
		
		OvalDefinitions ovalDefs = ovalContent.getContentRoot();
		if (ovalDefs != null && checkName == null) {
			return true;
		}
		
		if (ovalDefs != null && checkName != null) {
			DefinitionsType definitions = ovalDefs.getDefinitions();
	        for (Definition dt : definitions.getDefinitions())
	        {
	            if (dt.getId().equals(checkName))
	            {
	            	return true;
	            }
	        }
		}
		
		return false;
	}
}
