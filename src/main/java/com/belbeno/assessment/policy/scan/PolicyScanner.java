/*
 * Evaluates policies against one remote target and reports per-rule results, per-policy summaries
 * and XCCDF TestResult files. scan must run first: it stores the resolution maps in fields and
 * indexes every check by ID. For each policy it then decides applicability through platform
 * evaluation (evaluatePlatform, evaluate, evaluateCPEName, evaluateChecks, combine), runs each
 * rule's checks in scanRule, applies overrides and records the outcomes. Checks share
 * PolicyCheckContext objects cached per set of variable values, so the target sees each check once
 * per set. writeResults later reads the stored ScannedPolicy and RuleOutcome data and scores it
 * with addScores and defaultScore, and with a collector every command reaches the target through
 * CollectingRemoteExecutionService.
 */
package com.belbeno.assessment.policy.scan;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheckAndComplexCheck;
import com.belbeno.assessment.policy.PolicyCheckResult;
import com.belbeno.assessment.policy.PolicyComplexCheckEvaluator;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItem;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.assessment.policy.PolicyRuleResult;
import com.belbeno.assessment.policy.PolicyRuleSummary;
import com.belbeno.assessment.policy.PolicySelectedComplexCheck;
import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyWeightedItem;
import com.belbeno.assessment.policy.platform.specification.Platform;
import com.belbeno.assessment.policy.platform.specification.PlatformCheckReference;
import com.belbeno.assessment.policy.platform.specification.PlatformLogicalTest;
import com.belbeno.assessment.policy.platform.specification.PlatformOperatorEnumeration;
import com.belbeno.assessment.policy.platform.specification.PlatformReference;
import com.belbeno.assessment.policy.platform.specification.PlatformResultEnumeration;
import com.belbeno.assessment.policy.plugin.oval.rapid7.OvalFileContentItem;
import com.belbeno.assessment.policy.plugin.oval.rapid7.OvalRemoteExecutionItem;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckContext;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheckEvaluator;
import com.belbeno.assessment.policy.scan.asset.config.api.AssetConfigDatumTypeEnum;
import com.belbeno.assessment.policy.scan.asset.config.api.IAssetConfigCollector;
import com.belbeno.assessment.policy.scan.asset.config.api.IAssetConfigDatum;
import com.belbeno.assessment.policy.scan.asset.config.collectingservice.CollectingService;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFBenchmark114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFOverrideType114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFRuleResultType114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFTestResult114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFBenchmark12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFOverrideType12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFRuleResultType12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFTestResult12Proxy;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalStatusEnumeration;
import com.belbeno.log.ILogSink;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;

import com.google.common.collect.SetMultimap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans a target against policies with the checks that PolicyManager's resolution found for them
 * (resolvePolicyChecks, resolvePolicyChecksForCPEItem, resolvePolicyChecksForPlatform): decides
 * which rules apply from the platforms of the benchmark, policy, groups and rule, runs the checks
 * with the policy values bound to their external variables, makes the rule results (complex
 * checks through PolicyComplexCheckEvaluator), applies approved, unexpired overrides, prints each
 * rule's result and a summary per policy, and writes a policy's results as an XCCDF TestResult.
 */
public class PolicyScanner
{
    /**
     * @param target The target the checks run on.
     * @param collector The collector of the asset configuration read while scanning, or null for none.
     * @param logSink The log sink of the checks.
     * @param out Where the results are printed.
     */
    public PolicyScanner(IRemoteExecutionService target, IAssetConfigCollector collector, ILogSink logSink, PrintStream out)
    {
        // The wrapper is used only when a collector is given. This field is the service handed to
        // every check context, so all command execution during a scan goes through it.
        m_target = (collector == null) ? target : new CollectingRemoteExecutionService(collector, target);
        m_logSink = logSink;
        m_out = out;
    }

    /**
     * Scan the policies; the maps are those the resolution filled.
     *
     * @param overrides The overrides to apply to the rule results (only approved, unexpired ones
     *            apply); each applied override gets the result it replaced as its old result.
     * @return The summary of each policy, in the order scanned.
     */
    public List<PolicySummary> scan(Collection<Policy> policies,
            Map<PolicyCheck, Set<PolicyRule>> policyCheckRuleMap,
            Map<PolicyID, Map<String, PolicyValue>> policyValueMap,
            SetMultimap<CPECheckRef, PolicyCheck> cpeCheckRefToPolicyChecksMap,
            Map<PolicyBenchmarkID, Set<CPEItem>> benchmarkToCPEItemMap,
            SetMultimap<PlatformCheckReference, PolicyCheck> platformCheckRefToPolicyCheckMap,
            Collection<PolicyRuleOverride> overrides)
    {
        // These three maps are kept in fields because platform evaluation reads them from inside
        // the rule loop. Each call to scan replaces them.
        m_cpeCheckRefToPolicyChecksMap = cpeCheckRefToPolicyChecksMap;
        m_benchmarkToCPEItemMap = benchmarkToCPEItemMap;
        m_platformCheckRefToPolicyCheckMap = platformCheckRefToPolicyCheckMap;
        // extend_definition and variables name the checks they need by PCK check ID
        List<PolicyCheck> allChecks = new ArrayList<>(policyCheckRuleMap.keySet());
        // CPE and platform checks are indexed as well, so a check reached only through a platform
        // can still be named by other checks.
        allChecks.addAll(cpeCheckRefToPolicyChecksMap.values());
        allChecks.addAll(platformCheckRefToPolicyCheckMap.values());
        for (PolicyCheck check : allChecks)
        {
            // Null entries from the maps are skipped. When two checks share an ID, the later one
            // in this list replaces the earlier one in the index.
            if (check != null)
                m_checks.put(check.getID().getID(), check);
        }
        // the checks of each rule the policies define (not the rules made for dependent checks)
        Map<PolicyRuleID, List<PolicyCheck>> ruleChecks = new HashMap<>();
        // Inverts check→rules into rule→checks. A check that serves several rules appears in each
        // rule's list, and dependency rules get no entry, so they are never scanned as rules of
        // their own.
        for (Map.Entry<PolicyCheck, Set<PolicyRule>> entry : policyCheckRuleMap.entrySet())
        {
            for (PolicyRule rule : entry.getValue())
            {
                if (!rule.isDependencyRule())
                    ruleChecks.computeIfAbsent(rule.getTypedID(), k -> new ArrayList<>()).add(entry.getKey());
            }
        }

        List<PolicySummary> summaries = new ArrayList<>();
        for (Policy policy : policies)
        {
            ScannedPolicy scanned = new ScannedPolicy(policy);
            m_out.println("Policy " + policy.getTypedID() + ": " + policy.getTitle());
            PolicyBenchmark benchmark = policy.getPolicyBenchmark();
            // Benchmark and policy platforms are decided once per policy. When either does not
            // apply, the && in the loop short-circuits, so rule and group platforms are never
            // evaluated and every rule becomes not applicable.
            boolean policyApplies = applies(benchmark.getPlatforms(), benchmark) && applies(policy.getPlatforms(), benchmark);
            // A policy without values gets an empty map, so its rules' external variables stay
            // unbound and they share the context for empty values.
            Map<String, PolicyValue> values = policyValueMap.getOrDefault(policy.getTypedID(), Collections.emptyMap());
            for (PolicyRule rule : policy.getAllPolicyRules())
            {
                RuleOutcome outcome = scanRule(rule, policyApplies && appliesWithGroups(rule, benchmark),
                        ruleChecks.getOrDefault(rule.getTypedID(), Collections.emptyList()), values, overrides);
                // m_outcomes is keyed across all policies. When two policies contain the same rule
                // ID, getResultType and getRuleSummary return the later policy's outcome.
                scanned.m_rules.put(rule.getTypedID(), outcome);
                m_outcomes.put(rule.getTypedID(), outcome);
                count(scanned.m_summary, outcome);
            }
            PolicySummary summary = scanned.m_summary;
            // A negative percentage prints as "not applicable". Otherwise the value is a fraction,
            // so 0.5 prints as "50.0%".
            float compliance = summary.getRuleCompliancePercentage();
            m_out.println("Rules passed: " + summary.getRulesPassedCount() + ", failed: " + summary.getRulesFailedCount()
                    + ", not applicable: " + summary.getRulesNACount() + "; rule compliance: "
                    + (compliance < 0 ? "not applicable" : String.format("%.1f%%", compliance * 100)));
            // The stop time is taken after every rule of the policy ran; the start time was taken
            // when the ScannedPolicy was constructed.
            scanned.m_stopTime = new Date();
            m_scanned.put(policy.getTypedID(), scanned);
            summaries.add(summary);
        }
        return summaries;
    }

    /**
     * @return The result of a scanned rule after overrides; null when no check of the rule ran.
     */
    public PolicyCheckResultType getResultType(PolicyRuleID ruleID)
    {
        // Also returns null for a rule ID that no scan call reached.
        RuleOutcome outcome = m_outcomes.get(ruleID);
        return outcome == null ? null : outcome.m_type;
    }

    /**
     * @return The summary of a scanned rule, or null.
     */
    public PolicyRuleSummary getRuleSummary(PolicyRuleID ruleID)
    {
        RuleOutcome outcome = m_outcomes.get(ruleID);
        return outcome == null ? null : outcome.m_summary;
    }

    /**
     * Write the results of a scanned policy as an XCCDF TestResult of its benchmark's XCCDF
     * version, scored with each scoring model the benchmark enables.
     *
     * @throws ValidatorException if the TestResult is not valid XCCDF or the benchmark cannot be read.
     */
    public void writeResults(PolicyID policyID, File file) throws IOException, ValidatorException
    {
        ScannedPolicy scanned = m_scanned.get(policyID);
        // Only policies passed to an earlier scan call on this same instance can be written.
        if (scanned == null)
            throw new IllegalArgumentException("The policy " + policyID + " was not scanned.");
        Policy policy = scanned.m_policy;
        PolicyBenchmark benchmark = policy.getPolicyBenchmark();
        // Any schema other than XCCDF 1.2 is written with the 1.1.4 proxies.
        boolean xccdf12 = benchmark.getSchema() == SupportedSchema.XCCDF120;
        IXCCDFTestResultProxy<?> testResult = xccdf12 ? new XCCDFTestResult12Proxy() : new XCCDFTestResult114Proxy();
        // XCCDF 1.2 TestResult IDs have the form xccdf_<namespace>_testresult_<name>
        testResult.setTestResultID("xccdf_com.belbeno_testresult_" + policyID.getID().replaceAll("[^\\w.-]", "_"));
        testResult.setTargetBenchmark(benchmark.getTypedID().getID());
        // The policy ID is recorded as the profile the results were produced with.
        testResult.setTestResultProfile(policyID.getID());
        testResult.setStartTime(scanned.m_startTime);
        testResult.setStopTime(scanned.m_stopTime);
        // The wrapper's toString delegates to the wrapped service, so the target name is the same
        // with or without a collector.
        testResult.addTarget(m_target.toString());
        for (RuleOutcome outcome : scanned.m_rules.values())
        {
            PolicyRule rule = outcome.m_rule;
            IXCCDFRuleResultTypeProxy<?> ruleResult = xccdf12 ? new XCCDFRuleResultType12Proxy() : new XCCDFRuleResultType114Proxy();
            ruleResult.setRuleID(rule.getID());
            ruleResult.setResultStatus(toXCCDFResult(outcome.m_type));
            if (rule.getRole() != null)
                ruleResult.setRuleRole(rule.getRole().getDisplayName());
            if (rule.getSeverity() != null)
                ruleResult.setRuleSeverity(rule.getSeverity().getDisplayName());
            ruleResult.setRuleWeight(rule.getWeight());
            PolicyRuleOverride override = outcome.m_override;
            if (override != null)
            {
                IXCCDFOverrideTypeProxy<?> overrideType = xccdf12 ? new XCCDFOverrideType12Proxy() : new XCCDFOverrideType114Proxy();
                // An override without an approved date is stamped with the policy's stop time. The
                // authority is the approving user, falling back to the submitting user.
                overrideType.setTime(override.getApprovedDate() != null ? override.getApprovedDate() : scanned.m_stopTime);
                overrideType.setAuthority((override.getApprovedUser() != null ? override.getApprovedUser() : override.getSubmittedUser()).getUserName());
                // The old result is the one scanRule stored on the override when it applied it.
                overrideType.setOldResult(toXCCDFResult(override.getOldResultType()));
                overrideType.setNewResult(toXCCDFResult(override.getNewResultType()));
                overrideType.setRemark(override.getRemark());
                ruleResult.addOverrideTypeProxy(overrideType);
            }
            testResult.addRuleResultTypeProxy(ruleResult);
        }
        // addScores may parse the benchmark's XCCDF and throw ValidatorException. It runs before
        // the file is opened, so such a failure leaves the file untouched.
        addScores(testResult, scanned, benchmark);
        try (Writer writer = Files.newBufferedWriter(file.toPath()))
        {
            // newBufferedWriter creates or truncates the file, so a marshalling failure here can
            // leave it empty or partly written.
            benchmark.getValidator().marshal(testResult.getProxiedItem(), writer);
        }
    }

    private RuleOutcome scanRule(PolicyRule rule, boolean applies, List<PolicyCheck> checks, Map<String, PolicyValue> values,
            Collection<PolicyRuleOverride> overrides)
    {
        // the values bound to the rule's external variables are indexed as "<rule ID>::-::<variable ID>"
        Map<String, String> variableValues = new HashMap<>();
        // For example, rule "r1" takes the key "r1::-::v1" as variable "v1". The separator keeps
        // rule "r1" from taking keys of rule "r10".
        String prefix = rule.getID() + "::-::";
        for (Map.Entry<String, PolicyValue> value : values.entrySet())
        {
            if (value.getKey().startsWith(prefix))
                variableValues.put(value.getKey().substring(prefix.length()), value.getValue().getValue());
        }
        // Rules whose variable maps are equal get the same context, and with it the same check
        // evaluations.
        PolicyCheckContext context = getContext(variableValues);
        PolicyRuleResult ruleResult = new PolicyRuleResult(rule.getTypedID());
        List<PolicyCheckResult> results = new ArrayList<>();
        PolicyCheckAndComplexCheck selectedCheck = rule.getPolicySelectedCheck();
        // A rule that does not apply runs none of its checks. It gets a single not-applicable
        // result with no check attached, identified by the rule ID.
        if (!applies)
        {
            results.add(new PolicyCheckResult(PolicyCheckResultType.NOT_APPLICABLE, null, rule.getTypedID().toString(),
                    null, context.getNode(), ruleResult));
        }
        else if (selectedCheck instanceof PolicySelectedComplexCheck && !checks.isEmpty())
        {
            // the complex check's children name their checks by relative check ID
            Map<String, PolicyCheckResult> checkResults = new HashMap<>();
            // Every check of the rule is evaluated before the complex check combines them. When
            // two checks share a relative ID, the later one overwrites the earlier in the map, so
            // only the last is seen.
            for (PolicyCheck check : checks)
                checkResults.put(check.getPolicyCheckID().getRelativeID(), PolicyCheckEvaluator.evaluate(check, context));
            PolicyComplexCheckEvaluator evaluator = new PolicyComplexCheckEvaluator(checkResults);
            PolicySelectedComplexCheck complexCheck = (PolicySelectedComplexCheck) selectedCheck;
            // The complex check yields one combined result with its proof and no single check
            // attached.
            results.add(new PolicyCheckResult(evaluator.evaluate(complexCheck), null, rule.getTypedID().toString(),
                    evaluator.generateProof(complexCheck), context.getNode(), ruleResult));
        }
        else
        {
            // Without a complex check, or when it has no checks, each check gives its own result.
            // When the list is empty, no result is added.
            for (PolicyCheck check : checks)
            {
                PolicyCheckResult checkResult = PolicyCheckEvaluator.evaluate(check, context);
                PolicyCheckResultType type = checkResult.getPolicyResultType();
                // Negation swaps only pass and fail; error, unknown and every other type pass
                // through unchanged, so a negated error stays an error.
                if (selectedCheck != null && selectedCheck.getNegate())
                    type = (type == PolicyCheckResultType.PASS) ? PolicyCheckResultType.FAIL
                            : (type == PolicyCheckResultType.FAIL) ? PolicyCheckResultType.PASS : type;
                results.add(new PolicyCheckResult(type, check, checkResult.getPolicyCheckResultID(),
                        checkResult.getProof(), checkResult.getNode(), ruleResult));
            }
        }
        // RuleOutcome reads the rule result's final status in its constructor, so every check
        // result must be added before the outcome is made.
        results.forEach(ruleResult::addCheckResult);

        RuleOutcome outcome = new RuleOutcome(rule, ruleResult);
        // Matching overrides apply in collection order, and each records the result it replaced.
        // With two matches, the second records the first one's new result as its old result, and
        // the last one decides the rule's result.
        for (PolicyRuleOverride override : overrides)
        {
            if (rule.getTypedID().equals(override.getPolicyRuleID()) && override.isApproved() && !override.isExpired())
            {
                override.setOldResultType(outcome.m_type);
                outcome.m_type = override.getNewResultType();
                outcome.m_override = override;
            }
        }
        // Prints, for example, "  r1: pass", or with an override "  r1: pass (overridden from
        // fail: <remark>)".
        m_out.println("  " + rule.getID() + ": " + toXCCDFResult(outcome.m_type)
                + (outcome.m_override == null ? "" : " (overridden from " + toXCCDFResult(outcome.m_override.getOldResultType())
                        + ": " + outcome.m_override.getRemark() + ")"));
        // Proofs are printed only for failed rules, judged after overrides. The multi-line ^
        // anchor indents every line of a proof by four spaces.
        if (outcome.m_type == PolicyCheckResultType.FAIL)
        {
            for (PolicyCheckResult checkResult : results)
            {
                if (checkResult.getProof() != null)
                    m_out.println(checkResult.getProof().trim().replaceAll("(?m)^", "    "));
            }
        }
        outcome.m_summary.setPolicyRuleTitle(rule.getTitle());
        outcome.m_summary.setDescription(rule.getDescription());
        // A scan covers one target, so a passing rule has one compliant asset and a failing rule
        // one non-compliant asset. Any other result gives zero for both.
        outcome.m_summary.setCompliantAssets(outcome.m_type == PolicyCheckResultType.PASS ? 1 : 0);
        outcome.m_summary.setNonCompliantAssets(outcome.m_type == PolicyCheckResultType.FAIL ? 1 : 0);
        return outcome;
    }

    /**
     * Results other than pass, fail and not applicable, such as error or unknown, are counted in
     * none of the three totals.
     */
    private static void count(PolicySummary summary, RuleOutcome outcome)
    {
        if (outcome.m_type == PolicyCheckResultType.PASS)
            summary.setRulesPassedCount(summary.getRulesPassedCount() + 1);
        else if (outcome.m_type == PolicyCheckResultType.FAIL)
            summary.setRulesFailedCount(summary.getRulesFailedCount() + 1);
        else if (outcome.m_type == PolicyCheckResultType.NOT_APPLICABLE)
            summary.setRulesNACount(summary.getRulesNACount() + 1);
    }

    /**
     * One context per set of external variable values, so each check runs once per set.
     */
    private PolicyCheckContext getContext(Map<String, String> variableValues)
    {
        // The variable map itself is the cache key, compared by content, so it must not change
        // after it is stored. The lookup m_checks::get lets a context resolve checks named by
        // other checks, including checks indexed by later scan calls.
        return m_contexts.computeIfAbsent(variableValues, values -> new PolicyCheckContext(m_target, m_logSink, values, m_checks::get));
    }

    /**
     * A rule applies when it and each group above it apply.
     */
    private boolean appliesWithGroups(PolicyRule rule, PolicyBenchmark benchmark)
    {
        // The walk climbs only through parent groups and stops at the first parent that is not a
        // group. It also stops as soon as something does not apply; for example, a rule whose
        // grandparent group does not apply does not apply.
        boolean applies = applies(rule.getPlatforms(), benchmark);
        for (Object parent = rule.getParentItem(); applies && parent instanceof PolicyGroup; parent = ((PolicyGroup) parent).getParentItem())
            applies = applies(((PolicyGroup) parent).getPlatforms(), benchmark);
        return applies;
    }

    /**
     * An item applies when it names no platform or one of its platforms applies (XCCDF).
     */
    private boolean applies(List<String> platforms, PolicyBenchmark benchmark)
    {
        // Any single applicable platform is enough. A platform that evaluates to error counts the
        // same as one that does not apply.
        if (platforms == null || platforms.isEmpty())
            return true;
        for (String platform : platforms)
        {
            if (evaluatePlatform(platform, benchmark) == PlatformResultEnumeration.APPLICABLE)
                return true;
        }
        return false;
    }

    /**
     * A platform is a CPE name, decided by the benchmark's CPE items, or "#ID" of a platform of the
     * benchmark's platform specification; any other platform does not apply.
     */
    private PlatformResultEnumeration evaluatePlatform(String platform, PolicyBenchmark benchmark)
    {
        // For example, "cpe:/o:vendor:os" is decided as a CPE name, while "#p1" and "p1" both look
        // up platform p1 in the specification.
        if (platform.startsWith("cpe:"))
            return evaluateCPEName(platform, benchmark);
        String platformID = platform.startsWith("#") ? platform.substring(1) : platform;
        if (benchmark.getPlatformSpecification() != null && benchmark.getPlatformSpecification().getPlatforms() != null)
        {
            for (Platform specified : benchmark.getPlatformSpecification().getPlatforms())
            {
                if (platformID.equals(specified.getID()))
                    return evaluate(specified.getPlatformLogicalTest(), benchmark);
            }
        }
        // An ID missing from the specification, or a benchmark without one, gives not applicable.
        return PlatformResultEnumeration.NOT_APPLICABLE;
    }

    /**
     * A CPE name applies when a CPE item it matches is found on the target by its checks.
     */
    private PlatformResultEnumeration evaluateCPEName(String cpeName, PolicyBenchmark benchmark)
    {
        List<PlatformResultEnumeration> results = new ArrayList<>();
        // Only the CPE items of this benchmark are consulted. Each check reference of every
        // matching item contributes one result.
        for (CPEItem item : m_benchmarkToCPEItemMap.getOrDefault(benchmark.getTypedID(), Collections.emptySet()))
        {
            if (item != null && item.matchCPE(cpeName))
            {
                for (CPECheckRef checkRef : item.getCPECheckRef())
                    results.add(evaluateChecks(m_cpeCheckRefToPolicyChecksMap.get(checkRef)));
            }
        }
        // When no item matches, the list is empty and OR gives not applicable.
        return combine(PlatformOperatorEnumeration.OR, results);
    }

    /**
     * The logical test of the CPE applicability language over check-fact-refs, fact-refs and
     * nested tests, with its operator and negation.
     */
    private PlatformResultEnumeration evaluate(PlatformLogicalTest test, PolicyBenchmark benchmark)
    {
        List<PlatformResultEnumeration> results = new ArrayList<>();
        if (test.getPlatformCheckReferences() != null)
        {
            // Check-fact-refs are decided by their resolved checks, fact-refs as CPE names, and
            // nested tests recursively, all into one list.
            for (PlatformCheckReference checkReference : test.getPlatformCheckReferences())
                results.add(evaluateChecks(m_platformCheckRefToPolicyCheckMap.get(checkReference)));
        }
        if (test.getPlatformReferences() != null)
        {
            for (PlatformReference reference : test.getPlatformReferences())
                results.add(evaluateCPEName(reference.getName(), benchmark));
        }
        if (test.getPlatformTests() != null)
        {
            for (PlatformLogicalTest nested : test.getPlatformTests())
                results.add(evaluate(nested, benchmark));
        }
        // An empty test combines to applicable under AND and to not applicable under OR.
        PlatformResultEnumeration result = combine(test.getTypedOperator(), results);
        // Negation flips applicable and not applicable, but an error stays an error.
        if (test.getIsNegate() && result != PlatformResultEnumeration.ERROR)
            result = (result == PlatformResultEnumeration.APPLICABLE) ? PlatformResultEnumeration.NOT_APPLICABLE : PlatformResultEnumeration.APPLICABLE;
        return result;
    }

    /**
     * A platform check (one, or all of a source's) finds the platform when one of its checks passes.
     */
    private PlatformResultEnumeration evaluateChecks(Set<PolicyCheck> checks)
    {
        List<PlatformResultEnumeration> results = new ArrayList<>();
        // Guava's SetMultimap.get returns an empty set for an unknown key, so an unresolved
        // reference reaches the isEmpty case below and gives error.
        for (PolicyCheck check : checks)
        {
            // Platform checks run without external variables, in the shared context for the empty
            // map. A null entry counts as an error.
            PolicyCheckResultType type = (check == null) ? PolicyCheckResultType.ERROR
                    : PolicyCheckEvaluator.evaluate(check, getContext(Collections.emptyMap())).getPolicyResultType();
            // Pass means the platform is present and fail means it is absent. Any other result,
            // such as unknown, becomes error.
            results.add(type == PolicyCheckResultType.PASS ? PlatformResultEnumeration.APPLICABLE
                    : type == PolicyCheckResultType.FAIL ? PlatformResultEnumeration.NOT_APPLICABLE : PlatformResultEnumeration.ERROR);
        }
        return checks.isEmpty() ? PlatformResultEnumeration.ERROR : combine(PlatformOperatorEnumeration.OR, results);
    }

    /**
     * AND: not applicable if any is, else error if any is; OR: applicable if any is, else error if
     * any is.
     */
    private static PlatformResultEnumeration combine(PlatformOperatorEnumeration operator, List<PlatformResultEnumeration> results)
    {
        // For example, OR over [error, not applicable] gives error, OR over [error, applicable]
        // gives applicable, and AND over [applicable, error] gives error.
        PlatformResultEnumeration decisive = (operator == PlatformOperatorEnumeration.AND) ? PlatformResultEnumeration.NOT_APPLICABLE
                : PlatformResultEnumeration.APPLICABLE;
        if (results.contains(decisive))
            return decisive;
        if (results.contains(PlatformResultEnumeration.ERROR))
            return PlatformResultEnumeration.ERROR;
        // Reached when there is no decisive value and no error, including an empty list: AND gives
        // applicable and OR gives not applicable.
        return (operator == PlatformOperatorEnumeration.AND) ? PlatformResultEnumeration.APPLICABLE : PlatformResultEnumeration.NOT_APPLICABLE;
    }

    /**
     * The scores of the XCCDF specification's scoring models, for each model the benchmark enables.
     */
    private static void addScores(IXCCDFTestResultProxy<?> testResult, ScannedPolicy scanned, PolicyBenchmark benchmark)
            throws ValidatorException
    {
        BigDecimal flatScore = BigDecimal.ZERO;
        BigDecimal flatMaximum = BigDecimal.ZERO;
        int passed = 0;
        int scored = 0;
        // Flat is the sum of passing weights over all scored weights, and flat-unweighted counts
        // rules instead. For example, scored weights 1 and 3 with only the first passing give flat
        // 1/4, unweighted 1/2 and absolute 0/1.
        for (RuleOutcome outcome : scanned.m_rules.values())
        {
            if (outcome.isScored())
            {
                scored++;
                flatMaximum = flatMaximum.add(outcome.m_rule.getWeight());
                if (outcome.m_type == PolicyCheckResultType.PASS)
                {
                    passed++;
                    flatScore = flatScore.add(outcome.m_rule.getWeight());
                }
            }
        }
        // Walks the policy's item tree rather than the flat outcome map, so group weights count.
        BigDecimal defaultScore = defaultScore(scanned.m_policy.getPolicyItems(), scanned.m_rules);
        // The LinkedHashMap keeps the scores in the order default, flat, flat-unweighted,
        // absolute.
        Map<XCCDFScoringModel, BigDecimal[]> scores = new LinkedHashMap<>();
        // The default score is on a 0–100 scale, rounded half up to two places; for example
        // 33.3333 becomes 33.33. It is 0 when no rule counted.
        scores.put(XCCDFScoringModel.DEFAULT, new BigDecimal[] {defaultScore == null ? BigDecimal.ZERO : defaultScore.setScale(2, RoundingMode.HALF_UP), HUNDRED});
        scores.put(XCCDFScoringModel.FLAT, new BigDecimal[] {flatScore, flatMaximum});
        scores.put(XCCDFScoringModel.FLAT_UNWEIGHTED, new BigDecimal[] {BigDecimal.valueOf(passed), BigDecimal.valueOf(scored)});
        // Absolute is 1 only when the passing weights equal the maximum. That includes the case
        // with no scored rule, where both sums are zero.
        scores.put(XCCDFScoringModel.ABSOLUTE, new BigDecimal[] {flatScore.compareTo(flatMaximum) == 0 ? BigDecimal.ONE : BigDecimal.ZERO, BigDecimal.ONE});

        // the scoring models are in the benchmark's XCCDF, which the benchmark holds after import
        String xccdf = benchmark.getResolvedData();
        // Without resolved data there is no XCCDF to consult, and only the default model is
        // written.
        Object xccdfBenchmark = (xccdf == null) ? null : benchmark.getValidator().unmarshal(new StringReader(xccdf), false);
        // The type of the unmarshalled object picks the 1.2 or 1.1.4 proxy.
        IXCCDFBenchmarkProxy<?, ?> xccdfProxy = (xccdfBenchmark == null) ? null
                : (xccdfBenchmark instanceof com.belbeno.model.scap.jaxb.xccdf12.Benchmark)
                        ? new XCCDFBenchmark12Proxy((com.belbeno.model.scap.jaxb.xccdf12.Benchmark) xccdfBenchmark)
                        : new XCCDFBenchmark114Proxy((com.belbeno.model.scap.jaxb.xccdf114.Benchmark) xccdfBenchmark);
        for (Map.Entry<XCCDFScoringModel, BigDecimal[]> score : scores.entrySet())
        {
            // Only models the benchmark declares are written.
            boolean enabled = (xccdfProxy == null) ? score.getKey() == XCCDFScoringModel.DEFAULT
                    : xccdfProxy.isScoringModelEnabled(score.getKey().getModelURI());
            if (enabled)
                testResult.addScore(score.getKey(), score.getValue()[0], score.getValue()[1]);
        }
    }

    /**
     * The XCCDF default model: a rule scores 100 when it passes, else 0; a group scores the mean of
     * its counted children's scores weighted by their weights.
     *
     * @return The score, or null when no rule below is counted.
     */
    private static BigDecimal defaultScore(List<? extends PolicyItem<?>> items, Map<PolicyRuleID, RuleOutcome> outcomes)
    {
        // For example, a group holding rule A (weight 1, pass) and rule B (weight 3, fail) scores
        // (100·1 + 0·3)/4 = 25. That group then counts in its parent with the group's own weight.
        BigDecimal score = BigDecimal.ZERO;
        BigDecimal accumulator = BigDecimal.ZERO;
        boolean counted = false;
        for (PolicyItem<?> item : items)
        {
            BigDecimal childScore = null;
            if (item instanceof PolicyGroup)
            {
                // A group with no counted rule returns null and is left out of its parent's
                // average, instead of counting as 0.
                childScore = defaultScore(((PolicyGroup) item).getPolicyItems(), outcomes);
            }
            else if (item instanceof PolicyRule && outcomes.containsKey(((PolicyRule) item).getTypedID()))
            {
                RuleOutcome outcome = outcomes.get(((PolicyRule) item).getTypedID());
                // Rules that are not scored (a non-scored role, or a result such as not
                // applicable) do not count. Rules without an outcome were skipped above.
                if (outcome.isScored())
                    childScore = (outcome.m_type == PolicyCheckResultType.PASS) ? HUNDRED : BigDecimal.ZERO;
            }
            if (childScore != null)
            {
                // Groups and rules alike are cast to the weighted type, so every counted item must
                // carry a weight.
                BigDecimal weight = ((PolicyWeightedItem<?>) item).getWeight();
                counted = true;
                score = score.add(childScore.multiply(weight));
                accumulator = accumulator.add(weight);
            }
        }
        if (!counted)
            return null;
        // When every counted item weighs zero, the score is 0 rather than a division by zero.
        // DECIMAL64 keeps 16 digits, so 100/3 gives 33.33333333333333.
        return accumulator.signum() == 0 ? BigDecimal.ZERO : score.divide(accumulator, MathContext.DECIMAL64);
    }

    /**
     * The XCCDF result of a result type: "notchecked" when no check ran.
     */
    private static String toXCCDFResult(PolicyCheckResultType type)
    {
        // For example, PASS gives "pass" and NOT_APPLICABLE gives "notapplicable".
        return (type == null) ? "notchecked" : type.name().toLowerCase().replace("_", "");
    }

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final IRemoteExecutionService m_target;
    private final ILogSink m_logSink;
    private final PrintStream m_out;
    /**
     * Every context reads this index to find the checks that other checks name by ID.
     */
    private final Map<String, PolicyCheck> m_checks = new HashMap<>();
    /**
     * The cache persists across scan calls, so a later scan reuses the contexts, and their
     * evaluations, of an earlier one.
     */
    private final Map<Map<String, String>, PolicyCheckContext> m_contexts = new HashMap<>();
    private final Map<PolicyRuleID, RuleOutcome> m_outcomes = new HashMap<>();
    /**
     * Holds each scanned policy's data for writeResults.
     */
    private final Map<PolicyID, ScannedPolicy> m_scanned = new HashMap<>();
    private SetMultimap<CPECheckRef, PolicyCheck> m_cpeCheckRefToPolicyChecksMap;
    private Map<PolicyBenchmarkID, Set<CPEItem>> m_benchmarkToCPEItemMap;
    private SetMultimap<PlatformCheckReference, PolicyCheck> m_platformCheckRefToPolicyCheckMap;

    /**
     * Everything writeResults needs about one scanned policy.
     */
    private static class ScannedPolicy
    {
        ScannedPolicy(Policy policy)
        {
            m_policy = policy;
            m_summary = new PolicySummary(policy);
        }

        private final Policy m_policy;
        private final PolicySummary m_summary;
        /**
         * Set on construction, that is, when scan begins this policy.
         */
        private final Date m_startTime = new Date();
        private Date m_stopTime;
        /**
         * Insertion order keeps rule results in the policy's rule order, both in the TestResult
         * and in the flat score loop.
         */
        private final Map<PolicyRuleID, RuleOutcome> m_rules = new LinkedHashMap<>();
    }

    /**
     * One rule's result. m_type starts as the rule result's final status and may be replaced by an
     * override.
     */
    private static class RuleOutcome
    {
        RuleOutcome(PolicyRule rule, PolicyRuleResult result)
        {
            m_rule = rule;
            m_type = PolicyCheckResultType.fromPolicyCheckResultStatus(result.getFinalStatus());
            m_summary = new PolicyRuleSummary(rule.getTypedID());
        }

        /**
         * Scored by the XCCDF models: a rule of the full role whose result is pass, fail, error or unknown.
         */
        boolean isScored()
        {
            // A rule without a role counts as scored.
            return (m_rule.getRole() == null || m_rule.getRole().isScored()) && (m_type == PolicyCheckResultType.PASS
                    || m_type == PolicyCheckResultType.FAIL || m_type == PolicyCheckResultType.ERROR || m_type == PolicyCheckResultType.UNKNOWN);
        }

        private final PolicyRule m_rule;
        private final PolicyRuleSummary m_summary;
        private PolicyCheckResultType m_type;
        private PolicyRuleOverride m_override;
    }

    /**
     * The target wrapped to give each command it runs (and each file content read with the cat
     * command of UnixFileSystemAccessService) to an asset configuration collector as an OVAL item.
     */
    private static class CollectingRemoteExecutionService extends CollectingService implements IRemoteExecutionService
    {
        /**
         * The anonymous endpoint supplies only toString, so the collector sees the target's name
         * as the endpoint.
         */
        CollectingRemoteExecutionService(IAssetConfigCollector collector, IRemoteExecutionService service)
        {
            super(collector, new ISessionEndpoint()
            {
                @Override
                public String toString()
                {
                    return service.toString();
                }
            });
            m_service = service;
        }

        @Override
        public IRemoteExecutionResult executeCommand(String command, long timeout) throws IOException
        {
            // The start time is taken before the command runs, so the item records when execution
            // began.
            long startTime = System.currentTimeMillis();
            IRemoteExecutionResult result = m_service.executeCommand(command, timeout);
            // The command always runs. With collection disabled, the original result is returned
            // untouched and none of its output is read here.
            if (!isAssetConfigCollectionEnabled())
                return result;
            // Reading consumes and closes the original streams, which is why a BufferedResult
            // holding the bytes is returned instead of the original result.
            byte[] stdout = readAll(result.getStdOutput());
            byte[] stderr = result.hasStdError() ? readAll(result.getStdError()) : null;
            OvalRemoteExecutionItem.Builder builder = new OvalRemoteExecutionItem.Builder(OvalStatusEnumeration.EXISTS)
                    .withCommand(command).withStartTime(startTime);
            if (result.hasReturnCode())
                builder.withRc(result.getReturnCode(), OvalStatusEnumeration.EXISTS);
            // The bytes are decoded with the platform default charset.
            if (stdout != null)
                builder.withStdout(new String(stdout), OvalStatusEnumeration.EXISTS);
            if (stderr != null)
                builder.withStderr(new String(stderr), OvalStatusEnumeration.EXISTS);
            collectAssetConfig(new AssetConfigDatum(AssetConfigDatumTypeEnum.REMOTE_EXECUTION, builder.build()), this);
            Matcher fileContent = FILE_CONTENT_COMMAND.matcher(command);
            // The pattern must match the whole command; for example, head -c 1024 '/etc/hosts'
            // gives the path /etc/hosts. A failed command records no file content.
            if (fileContent.matches() && result.isSuccessful())
            {
                // Undoes the shell quoting, so the quoted text it'\''s becomes it's.
                collectAssetConfig(new AssetConfigDatum(AssetConfigDatumTypeEnum.FILE_CONTENT,
                        new OvalFileContentItem.Builder(OvalStatusEnumeration.EXISTS).withFilepath(fileContent.group(1).replace("'\\''", "'"))
                                .withContent(stdout == null ? "" : new String(stdout), OvalStatusEnumeration.EXISTS).build()), this);
            }
            return new BufferedResult(result, stdout, stderr);
        }

        @Override
        public void close()
        {
            m_service.close();
        }

        @Override
        public String toString()
        {
            return m_service.toString();
        }

        private static byte[] readAll(InputStream stream) throws IOException
        {
            // A missing stream stays null, so the output is recorded as absent rather than empty.
            if (stream == null)
                return null;
            try (InputStream in = stream)
            {
                return in.readAllBytes();
            }
        }

        // "head -c <size> '<path>'", the path quoted with each ' written as '\''
        private static final Pattern FILE_CONTENT_COMMAND = Pattern.compile("head -c \\d+ '((?:[^']|'\\\\'')*)'");

        private final IRemoteExecutionService m_service;
    }

    /**
     * Pairs an OVAL item with its datum type for the collector.
     */
    private static class AssetConfigDatum implements IAssetConfigDatum
    {
        AssetConfigDatum(AssetConfigDatumTypeEnum type, OvalItem item)
        {
            m_type = type;
            m_item = item;
        }

        @Override
        public OvalItem getOVALItem()
        {
            return m_item;
        }

        @Override
        public AssetConfigDatumTypeEnum getType()
        {
            return m_type;
        }

        private final AssetConfigDatumTypeEnum m_type;
        private final OvalItem m_item;
    }

    /**
     * A command's result with its output already read.
     */
    private static class BufferedResult implements IRemoteExecutionResult
    {
        /**
         * Status calls delegate to the original result; only the output streams come from the
         * buffered bytes.
         */
        BufferedResult(IRemoteExecutionResult result, byte[] stdout, byte[] stderr)
        {
            m_result = result;
            m_stdout = stdout;
            m_stderr = stderr;
        }

        @Override
        public boolean isSuccessful()
        {
            return m_result.isSuccessful();
        }

        @Override
        public boolean hasReturnCode()
        {
            return m_result.hasReturnCode();
        }

        @Override
        public int getReturnCode()
        {
            return m_result.getReturnCode();
        }

        @Override
        public InputStream getStdOutput()
        {
            // Each call returns a fresh stream over the same bytes, so the output can be read more
            // than once.
            return m_stdout == null ? null : new ByteArrayInputStream(m_stdout);
        }

        @Override
        public boolean hasStdError()
        {
            // True only when the original result had standard error and its stream was not null.
            return m_stderr != null;
        }

        @Override
        public InputStream getStdError()
        {
            return m_stderr == null ? null : new ByteArrayInputStream(m_stderr);
        }

        private final IRemoteExecutionResult m_result;
        private final byte[] m_stdout;
        private final byte[] m_stderr;
    }
}
