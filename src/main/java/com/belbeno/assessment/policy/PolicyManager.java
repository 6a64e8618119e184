package com.belbeno.assessment.policy;

import com.google.common.collect.SetMultimap;
import com.belbeno.assessment.policy.license.IPolicyLicenseManager;
import com.belbeno.assessment.policy.platform.specification.Platform;
import com.belbeno.assessment.policy.platform.specification.PlatformCheckReference;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.scap.xccdf.PolicyBenchmarkFactory;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.editions.LicensedOption;
import com.belbeno.framework.plugin.IHandlerManager;
import com.belbeno.log.ILogSink;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

/**
 * This class is responsible for the creation and management of {@link Policy} instances.<br>
 * For each {@link PolicyBenchmark} created, it also builds policy check indices - {@link #m_policyCheckMap} and {@link #m_dependentChecks}<br>
 * The indices are built for the specific policies that are under the given benchmark.<br>
 * When a policy scan is triggered, the caller passes in a list of policies (and their children) that the enumeration cycle should run.<br>
 * The policy indices provide a quick way to locate the policy checks that are defined under the policy.
 */
public class PolicyManager
{
    /**
     * Used to determine the number of policy benchmarks that are currently loaded.
     * @return The number of benchmarks currently loaded.
     */
    public int getNumPolicyBenchmarks()
    {
        return m_benchmarks.size();
    }

    public Collection<Policy> getPolicies(PolicyCategoryID policyCategoryId)
    {
        Objects.requireNonNull(policyCategoryId, "The policy category ID cannot be null");

        // A new set is built on every call, so the result is a snapshot of the policies loaded at
        // that moment.
        Set<Policy> filteredPolicies = new HashSet<>();
        for (Policy policy : m_policies.values())
        {
            if (policyCategoryId.equals(policy.getPolicyCategoryID()))
            {
                filteredPolicies.add(policy);
            }
        }

        // The result is read-only to callers.
        return Collections.unmodifiableCollection(filteredPolicies);
    }

    public Set<PolicyID> getAllPolicyIds()
    {
        // This is the live key view of the policy map, so it changes as policies load and unload,
        // and removing from it removes policies.
        return m_policies.keySet();
    }

    /**
     * Used to determine the number of policies that are currently loaded.
     * @return The number of policies currently loaded.
     */
    public int getNumPolicies()
    {
        return m_policies.size();
    }

    /**
     * Used to determine the number of checks that are currently loaded.
     * @return The number of checks currently loaded.
     */
    public int getNumChecks()
    {
        // This counts entries in the dependency index, including check-all keys and keys whose
        // check never loaded.
        return m_dependentChecks.size();
    }

    /**
     * Get the single instance of the {@link PolicyManager}.<br>
     * @return A reference the single instance of the manager.
     */
    public static PolicyManager getInstance()
    {
        // The singleton starts without a check service until setAndLoadPolicyCheckService is
        // called on it.
        return ms_instance;
    }

    /**
     * Returns the {@link PolicyCheckService} that this policy manager is using.
     * @return The policy service.
     * @throws IllegalStateException If the manager has not been properly initialized.
     */
    public PolicyCheckService getPolicyCheckService()
    {
        // Accessors that go through this method fail fast before a service is set.
        if (m_policyCheckService == null)
            throw new IllegalStateException("The policy manager has not been properly initialized");
        return m_policyCheckService;
    }

    /**
     * Set the policy check service and initialize.
     * @param policyCheckService The service to use.
     * @param disablePolicyManager Indicates whether or not to disable the policy manager, or an initialize it.
     */
    public void setAndLoadPolicyCheckService(PolicyCheckService policyCheckService, Boolean disablePolicyManager)
    {
        if (policyCheckService == null)
            throw new IllegalArgumentException("Policy check service cannot be null.");
        // The service is stored before loading, so load failures still leave it in place.
        m_policyCheckService = policyCheckService;
        loadPolicyCheckService(disablePolicyManager);
    }

    /**
     * Initialize the policy check service.
     * @param disablePolicyManager Indicates whether or not to disable the policy manager, or an initialize it.
     */
    public void loadPolicyCheckService(Boolean disablePolicyManager)
    {
        try
        {
            // A null flag fails unboxing inside the try, so it ends up only in the error log
            // below, like any other load failure.
            if (disablePolicyManager)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Policy manager initialization on startup has been disabled. Policy checks will be loaded when scan starts.");
            }
            else
            {
                // Index population and check loading run under the shared loading lock, so they do
                // not interleave with on-demand loads.
                synchronized (m_synchronizationLock)
                {
                    m_policyCheckService.populatePolicyIndices(m_policies, m_benchmarks, m_values, m_policyCheckMap);
                    m_dependentChecks.putAll(m_policyCheckService.getDependentChecksMap());
                    processChecks(m_dependentChecks);
                }
            }
        }
        catch (Exception e)
        {
            // Load failures are logged and never rethrown, so start-up carries on with whatever
            // the indices hold.
            LoggerConstants.DEFAULT_LOGGER.error("Unable to load policy checks PolicyManager", e);
        }
    }

    /**
     * Populate the policy indicies for a set of policies that need to be loaded on demand.<br>
     * Used to load policy checks for specific policies and their children.
     * @param policies A list of policies to be loaded.
     * @param logSink A log processor to output information for.
     */
    public void onDemandLoadPolicies(List<PolicyID> policies, ILogSink logSink)
    {
        synchronized (m_synchronizationLock)
        {
            // With an empty list, no policy is populated, but the service's dependency map is
            // still merged and its checks are still loaded.
            if (!policies.isEmpty())
            {
                m_policyCheckService.populatePolicyIndicesForPolicies(m_policies, m_benchmarks, m_values, m_policyCheckMap, policies, logSink);
            }
            // Every entry from the service's map is merged, not only the entries for the requested
            // policies.
            m_dependentChecks.putAll(m_policyCheckService.getDependentChecksMap());
            processChecks(m_dependentChecks);
        }
    }

    public void loadPolicyOnDemandForCustomization(PolicyID policyID, ILogSink logSink)
    {
        synchronized (m_synchronizationLock)
        {
            // Only the policy indices are populated here. The dependency map is not merged and no
            // checks are loaded.
            m_policyCheckService.populatePolicyIndicesForPolicies(m_policies, m_benchmarks, m_values, m_policyCheckMap, Collections.singletonList(policyID), logSink);
        }
    }

    public List<PolicyID> getUnknownPolicies(Collection<PolicyID> policies)
    {
        List<PolicyID> unknownPolicies = new ArrayList<>();

        synchronized (m_synchronizationLock)
        {
            for (PolicyID policyID : policies)
            {
                // Null IDs are skipped. Duplicates are kept, and the input order is preserved.
                if (policyID != null)
                {
                    Policy policy = getPolicy(policyID);

                    if (policy == null)
                    {
                        unknownPolicies.add(policyID);
                    }
                }
            }
        }

        return unknownPolicies;
    }

    /**
     * Given a policy ID, retrieve the policy instance.
     * @param policyID The ID of the policy.
     * @return The policy instance, or null if one cannot be located.
     */
    public Policy getPolicy(PolicyID policyID)
    {
        if (policyID == null)
            throw new IllegalArgumentException("Policy ID cannot be null.");
        return m_policies.get(policyID);
    }

    public static boolean isLatestPolicy(PolicyID policyID)
    {
        Map<PolicyID, PolicyID> replacementPolicies = PolicyBenchmark.getReplacementPolicies();

        // An ID with no replacement entry counts as latest, including IDs that are not loaded at
        // all.
        return !replacementPolicies.containsKey(policyID);
    }

    public static List<PolicyID> getReplacementPolicyHistory(PolicyID policyID)
    {
        Objects.requireNonNull(policyID, "PolicyID cannot be null");
        List<PolicyID> policyReplacementHistory = new LinkedList<>();

        PolicyID currentPolicyID = null;
        PolicyID replacementPolicyID = policyID;

        // The loop ends when getNextReplacementPolicyID hands back the very reference it was
        // given, which it does only when no replacement exists. Example: with A→B and B→C the
        // history is [A, B, C]. The replacement map must not form a cycle, or this loop does not
        // end.
        while (currentPolicyID != replacementPolicyID)
        {
            policyReplacementHistory.add(replacementPolicyID);

            currentPolicyID = replacementPolicyID;
            replacementPolicyID = getNextReplacementPolicyID(replacementPolicyID);
        }

        return policyReplacementHistory;
    }

    public static PolicyID getNextReplacementPolicyID(PolicyID policyID)
    {
        Map<PolicyID, PolicyID> replacementPolicies = PolicyBenchmark.getReplacementPolicies();

        PolicyID replacementPolicyID = replacementPolicies.get(policyID);

        if (replacementPolicyID == null)
        {
            // Returning the argument itself, not an equal copy, is what lets
            // getReplacementPolicyHistory stop on a reference comparison.
            return policyID;
        }
        else
        {
            return replacementPolicyID;
        }
    }

    public PolicyID getLatestReplacementPolicyID(PolicyID policyID)
    {
        Map<PolicyID, PolicyID> replacementPolicies = PolicyBenchmark.getReplacementPolicies();

        PolicyID replacementPolicyID = policyID;

        // This walks the replacement chain until an ID has no replacement entry, so A→B, B→C
        // returns C. An ID with no entry is returned unchanged. The chain must not loop back on
        // itself, or this loop does not end.
        while (!replacementPolicyID.equals(getNextReplacementPolicyID(replacementPolicyID)))
        {
            // The loop condition has already confirmed a replacement exists, so this lookup
            // returns a non-null ID.
            replacementPolicyID = replacementPolicies.get(replacementPolicyID);
        }

        return replacementPolicyID;
    }

    /**
     * Close the check service.
     */
    public void close()
    {
        // This does nothing when no service has been set.
        if (m_policyCheckService != null)
        {
            m_policyCheckService.close();
        }
    }

    /**
     * Remove a policy from the policy manager.
     * @param policyID The ID of the policy to remove.
     * @throws IOException
     * @throws JAXBException
     */
    public void removePolicy(PolicyID policyID) throws IOException, JAXBException
    {
        if (policyID == null)
            throw new IllegalArgumentException("The policy ID parameter cannot be null");

        // The service is updated first. If it throws, the in-memory maps keep the policy.
        m_policyCheckService.removePolicy(policyID);
        // Only this policy's own entries are dropped. Loaded checks and dependency entries stay in
        // memory.
        m_values.remove(policyID);
        m_policies.remove(policyID);
        m_policyCheckMap.remove(policyID);
    }

    /**
     * Remove a policy benchmark from the policy manager.
     * @param policyBenchmarkID The ID of the benchmark to remove.
     * @throws JAXBException
     * @throws IOException
     */
    public void removePolicyBenchmark(PolicyBenchmarkID policyBenchmarkID) throws JAXBException, IOException
    {
        if (policyBenchmarkID == null)
            throw new IllegalArgumentException("The policy benchmark ID parameter cannot be null");

        m_policyCheckService.removePolicyBenchmark(policyBenchmarkID);
        m_benchmarks.remove(policyBenchmarkID);

        // The key set is copied so that entries can be removed while it is being iterated.
        Set<PolicyID> policyIDs = new HashSet<>(m_policies.keySet());
        int loadedDepChecks = m_dependentChecks.size();
        int loadedChecksAlt = m_policyChecks.size();

        // Unload the policies under this benchmark from memory
        for (PolicyID policyID : policyIDs)
        {
            // Policies are matched through the benchmark ID held in their policy ID.
            if (policyID.getPolicyBenchmarkID().equals(policyBenchmarkID))
            {
                m_values.remove(policyID);
                m_policies.remove(policyID);

                if (m_policyCheckMap.containsKey(policyID))
                {
                    Set<PolicyCheckID> checksToRemove = m_policyCheckMap.remove(policyID);
                    if (checksToRemove != null)
                    {
                        for (PolicyCheckID checkToRemove : checksToRemove)
                        {
                            m_policyChecks.remove(checkToRemove);
                            // Removal goes one level deep: a dependent's own dependents stay
                            // loaded unless they are listed directly under a removed policy.
                            Set<PolicyCheckID> depChecks = m_dependentChecks.remove(checkToRemove);
                            if (depChecks != null)
                            {
                                for (PolicyCheckID depCheckID : depChecks)
                                {
                                    m_policyChecks.remove(depCheckID);
                                    m_dependentChecks.remove(depCheckID);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Both counts are taken as before-minus-after. For example, 120 dependency entries before
        // and 100 after logs 20.
        Object[] logParams = {Math.abs(loadedDepChecks - m_dependentChecks.size()), Math.abs(loadedChecksAlt - m_policyChecks.size()), policyBenchmarkID.toString()};
        LoggerConstants.DEFAULT_LOGGER.info("Removed {}:{} checks after removing benchmark {}", logParams);
    }

    /**
     * Create a policy benchmark.
     * @param policyBenchmark The benchmark to create.
     * @throws JAXBException
     * @throws IOException
     */
    public void createPolicyBenchmark(PolicyBenchmark policyBenchmark) throws JAXBException, IOException
    {
        // Sanity check
        if (policyBenchmark == null)
            throw new IllegalArgumentException("The policy benchmark parameter cannot be null");

        Map<PolicyCheckID, Set<PolicyCheckID>> dependentChecks;
        try
        {
            // The service is called before any in-memory map changes. On failure, the benchmark is
            // removed from the service and the manager's maps are left untouched.
            m_policyCheckService.createPolicyBenchmark(policyBenchmark);
            dependentChecks = m_policyCheckService.getDependentChecksMap(policyBenchmark);
        }
        catch (IOException | JAXBException e)
        {
            // The service copy is removed before rethrowing, so that the service does not keep a
            // benchmark the manager never indexed.
            m_policyCheckService.removePolicyBenchmark(policyBenchmark.getTypedID());
            throw e;
        }
        // These sizes are snapshots taken for the "Added" log line below.
        int loadDepsChecksSize = m_dependentChecks.size();
        int loadChecksAlt = m_policyChecks.size();

        // Get a reference to the benchmark
        PolicyBenchmarkID policyBenchmarkID = policyBenchmark.getTypedID();
        // An existing benchmark with the same ID is replaced, together with the entries of its
        // policies that share IDs.
        m_benchmarks.put(policyBenchmarkID, policyBenchmark);

        // Process each policy under the benchmark
        for (Policy policy : policyBenchmark.getPolicies())
        {
            // Get a reference to the policy
            PolicyID policyID = policy.getTypedID();
            m_policies.put(policyID, policy);

            // Create a value index
            Map<String, PolicyValue> policyValueMap = new HashMap<>();
            for (PolicyValue policyValue : policy.getAllPolicyValues())
            {
                // A value with no variable ID is not indexed, so it cannot be found by variable ID
                // later.
                if (policyValue.getVariableIDs().isEmpty())
                {
                    LoggerConstants.DEFAULT_LOGGER.debug("The value {} has no variable ID for policy {} in benchmark {}. Most likely no rule within this policy refers to this value.", new Object[]{policyValue.getID(), policy.getID(), policyBenchmark.getID()});
                }
                else
                {
                    for (String variableID : policyValue.getVariableIDs())
                    {
                        // A value listed under several variable IDs is indexed under each of them.
                        // When two values share a variable ID, the later one wins.
                        policyValueMap.put(variableID, policyValue);
                    }
                }
            }

            // Index the policy check IDs
            Set<PolicyCheckID> addCheckIDs = new HashSet<>();
            for (PolicyRule policyRule : policy.getAllPolicyRules())
            {
                addCheckIDs.addAll(policyRule.getPolicyCheckIDs());
            }
            m_policyCheckMap.put(policyID, addCheckIDs);
            m_values.put(policyID, policyValueMap);

            // Process the checks
            m_dependentChecks.putAll(dependentChecks);
            // The same benchmark-wide map is merged and processed once for each policy. Checks
            // loaded on an earlier pass are skipped by processChecks.
            processChecks(dependentChecks);
        }
        // Both counts give only newly added entries. Keys that were already present do not count.
        Object[] logParams = {m_dependentChecks.size() - loadDepsChecksSize, m_policyChecks.size() - loadChecksAlt, policyBenchmark.toString()};
        LoggerConstants.DEFAULT_LOGGER.info("Added {}:{} checks for benchmark {}", logParams);
    }

    /**
     * Given a policy value ID, get its corresponding value.
     * @param policyValueID A policy value ID.
     * @return The value for the value ID.
     */
    public String getPolicyVariableValue(PolicyValueID policyValueID)
    {
        if (m_policyCheckService == null)
            throw new IllegalStateException("Policy check service has not been initialized.");
        if (policyValueID == null)
            throw new IllegalArgumentException("Policy rule ID parameter cannot be null.");

        // Get the map for the policy ID
        Map<String, PolicyValue> pvm = m_values.get(policyValueID.getPolicyID());
        // The value map is keyed by policy ID first. An unknown policy is an error here, not a
        // null return.
        if (pvm == null)
            throw new IllegalStateException("Requested policy value for unknown policy: "+policyValueID.getPolicyID());

        // Get the value for the policy value ID
        PolicyValue pv = pvm.get(policyValueID.getID());
        // Lookup uses the value ID's string against keys that are variable IDs, as indexed in
        // createPolicyBenchmark.
        if (pv == null)
            throw new IllegalStateException("Requested policy value for unknown policy value ID: "+policyValueID);

        return pv.getValue();
    }

    /**
     * Copy the source policy into a new policy based on the given policy, under that policy's benchmark.
     * @param sourcePolicyID
     * @param toPolicy
     * @throws IOException
     * @throws JAXBException
     */
    public void copyPolicy(PolicyID sourcePolicyID, Policy toPolicy) throws IOException, JAXBException
    {
        if (sourcePolicyID == null)
            throw new IllegalArgumentException("The source policy ID parameter cannot be null");
        if (toPolicy == null)
            throw new IllegalArgumentException("The policy parameter cannot be null");

        PolicyBenchmarkID policyBenchmarkID = toPolicy.getPolicyBenchmarkID();
        PolicyBenchmark policyBenchmark = m_benchmarks.get(policyBenchmarkID);
        PolicyID policyID = toPolicy.getTypedID();

        if (policyBenchmark == null)
        {
            throw new IllegalArgumentException("The policy to copy to "+toPolicy.getID()+" does not have a benchmark to reside under "+policyBenchmarkID.toString());
        }
        else
        {
            // A new Policy built from toPolicy is stored, not toPolicy itself, and it is attached
            // to the benchmark already loaded here.
            Policy newPolicy = new Policy(toPolicy);
            newPolicy.setPolicyBenchmark(policyBenchmark);

            // Create a values index
            Map<String, PolicyValue> policyValues = new HashMap<>();
            for (PolicyValue value : newPolicy.getAllPolicyValues())
            {
                for (String variableID : value.getVariableIDs())
                {
                    policyValues.put(variableID, value);
                }
            }

            // Create a policy check index
            Set<PolicyCheckID> checkIDs = new HashSet<>();
            for (PolicyRule policyRule : newPolicy.getAllPolicyRules())
            {
                checkIDs.addAll(policyRule.getPolicyCheckIDs());
            }

            // The service copy comes before any in-memory change. If it throws, neither the
            // benchmark nor the maps gain the policy.
            m_policyCheckService.copyPolicy(sourcePolicyID, newPolicy);
            policyBenchmark.addPolicy(newPolicy);
            m_policyCheckMap.put(policyID, checkIDs);
            m_values.put(policyID, policyValues);
            // These three maps are updated without the loading lock.
            m_policies.put(policyID, newPolicy);
        }
    }

    /**
     * Copy a policy benchmark by copying all policies under the source benchmark ID, using the given target policy benchmark ID.
     * @param sourcePolicyBenchmarkID The source policy ID to copy from.
     * @param targetPolicyBenchmark The benchmark to add the policies to.
     * @throws IOException
     * @throws JAXBException
     */
    public void copyPolicyBenchmark(PolicyBenchmarkID sourcePolicyBenchmarkID, PolicyBenchmark targetPolicyBenchmark) throws IOException, JAXBException
    {
        // Sanity check
        if (sourcePolicyBenchmarkID == null)
        {
            throw new IllegalArgumentException("The source policy benchmark ID parameter cannot be null");
        }
        if (targetPolicyBenchmark == null)
        {
            throw new IllegalArgumentException("The target policy benchmark parameter cannot be null");
        }

        // These sizes are snapshots taken for the "Added" log line.
        int loadDepsChecksSize = m_dependentChecks.size();
        int loadChecksAlt = m_policyChecks.size();

        // The service copy is outside the try, so only failures after it cause the target
        // benchmark to be removed from the service.
        m_policyCheckService.copyPolicyBenchmark(sourcePolicyBenchmarkID, targetPolicyBenchmark);

        try
        {
            Map<PolicyCheckID, Set<PolicyCheckID>> dependentChecks = m_policyCheckService.getDependentChecksMap(targetPolicyBenchmark);
            // Get a reference to the benchmark
            PolicyBenchmarkID policyBenchmarkID = targetPolicyBenchmark.getTypedID();
            // From here on, failures roll back only the service side.
            m_benchmarks.put(policyBenchmarkID, targetPolicyBenchmark);

            // Process each policy under the benchmark
            for (Policy policy : targetPolicyBenchmark.getPolicies())
            {
                // Get a reference to the policy
                PolicyID policyID = policy.getTypedID();
                m_policies.put(policyID, policy);

                // Create a value index
                Map<String, PolicyValue> policyValueMap = new HashMap<>();
                for (PolicyValue policyValue : policy.getAllPolicyValues())
                {
                    if (policyValue.getVariableIDs().isEmpty())
                    {
                        LoggerConstants.DEFAULT_LOGGER.debug("The value {} has no variable ID for policy {} in benchmark {}. Most likely no rule within this policy refers to this value.", new Object[]{policyValue.getID(), policy.getID(), targetPolicyBenchmark.getID()});
                    }
                    else
                    {
                        for (String variableID : policyValue.getVariableIDs())
                        {
                            policyValueMap.put(variableID, policyValue);
                        }
                    }
                }

                // Index the policy check IDs
                Set<PolicyCheckID> addCheckIDs = new HashSet<>();
                for (PolicyRule policyRule : policy.getAllPolicyRules())
                {
                    addCheckIDs.addAll(policyRule.getPolicyCheckIDs());
                }

                m_policyCheckMap.put(policyID, addCheckIDs);
                m_values.put(policyID, policyValueMap);

                // Process the checks
                m_dependentChecks.putAll(dependentChecks);
                processChecks(dependentChecks);
            }
            Object[] logParams = {m_dependentChecks.size() - loadDepsChecksSize, m_policyChecks.size() - loadChecksAlt, targetPolicyBenchmark.toString()};
            LoggerConstants.DEFAULT_LOGGER.info("Added {}:{} checks for benchmark {}", logParams);
        }
        catch (Exception e)
        {
            // Clean up, or the manager may be in an inconsistent state!
            m_policyCheckService.removePolicyBenchmark(targetPolicyBenchmark.getTypedID());
            // The exception is rethrown, so callers still see the failure after the service
            // cleanup.
            throw e;
        }
    }

    /**
     * Given a policy ID, get the check IDs that are indexed under the policy.
     * @param policyID A policy ID.
     * @return The policy check IDs that are indexed under the policy.
     */
    public Set<PolicyCheckID> getPolicyCheckIDs(PolicyID policyID)
    {
        if (policyID == null)
            throw new IllegalArgumentException("The policy ID parameter cannot be null.");
        // Null means the policy has no check index, which is different from an empty set.
        Set<PolicyCheckID> policyCheckIds = m_policyCheckMap.get(policyID);
        if (policyCheckIds == null)
        {
            return null;
        }
        else
        {
            // The returned view is read-only, but it follows the manager's set, so later index
            // changes show through.
            return Collections.unmodifiableSet(policyCheckIds);
        }
    }

    /**
     * Given a check ID, attempt to get the CVE IDs.
     * @param checkID A {@link PolicyCheckID} to get the CVEs for.
     * @return The CVEs for the check ID.
     * @throws IOException
     * @throws SAXException
     * @throws JAXBException
     */
    public List<String> getCVEs(PolicyCheckID checkID) throws IOException, SAXException, JAXBException
    {
        return m_policyCheckService.getCVEs(checkID);
    }

    /**
     * Given a policy, updates a certian aspects of the policy.<br>
     * Note that the policy does not have to be part of the policy manager.
     * @param policy The policy to update.
     * @throws IOException
     * @throws JAXBException
     */
    public void updatePolicy(Policy policy) throws IOException, JAXBException
    {
        // Sanity check
        if (policy == null)
            throw new IllegalArgumentException("The policy parameter cannot be null");

        // Create a values index
        Map<String, PolicyValue> values = new HashMap<>();
        // The values index is built before the service call, so a service failure leaves m_values
        // unchanged.
        for (PolicyValue value : policy.getAllPolicyValues())
        {
            for (String variableID : value.getVariableIDs())
            {
                values.put(variableID, value);
            }
        }

        // Update the policy
        boolean isLoaded = m_policyCheckService.updatePolicy(policy);

        // Update the value index if the policy is loaded
        if (isLoaded)
        {
            // Only a policy the service reports as loaded gets its value index replaced. Others
            // leave m_values untouched.
            m_values.put(policy.getTypedID(), values);
        }
    }

    /**
     * Resolve the policy checks for policies found in a scan request.
     * @param enabledPolicies The policies enabled during a scan request.
     * @param logSink A log sink to report errors to.
     * @param licensedOptions The options that are licensed.
     * @param toPolicies The collection that the policies are added to.
     * @param toPolicyCheckRuleMap Mapping of policy checks to the {@link PolicyRule}s that are responsible for running the check.
     * @param toPolicyValueMap Mapping of a policy ID to the {@link PolicyValue}s to be used when executing the checks.
     * @param toDependentCheckIDs Mapping of the {@link PolicyCheckID} to the dependent check IDs that will need to be ran.
     * @param variableIDToRulesMap Mapping of the variable IDs to its rules present in the rule and enabled check component
     */
    public void resolvePolicyChecks(List<Policy> enabledPolicies, ILogSink logSink,
            List<LicensedOption> licensedOptions,
            Set<Policy> toPolicies,
            Map<PolicyCheck, Set<PolicyRule>> toPolicyCheckRuleMap,
            Map<PolicyID, Map<String, PolicyValue>> toPolicyValueMap,
            Map<PolicyCheckID, Set<PolicyCheckID>> toDependentCheckIDs,
            Map<PolicyCheckID, Set<PolicyRule>> unsupportedPolicyCheckToRuleMap,
            Map<PolicyID, Map<String, Set<PolicyRule>>> variableIDToRulesMap,
            Map<String, PolicyBenchmarkID> checkArchiveNameToBenchmarkIDMap,
            IPolicyLicenseManager policyLicenseManager)
    {
        // Sanity check
        if (enabledPolicies == null)
            throw new IllegalArgumentException("Aj list of enabled policies must be provided");
        if (logSink == null)
            throw new IllegalArgumentException("A log sink must be specified in order to resolve policy checks");
        if (licensedOptions == null)
            throw new IllegalArgumentException("A list of license options must be provided");
        if (toPolicies == null)
            throw new IllegalArgumentException("A set must be provided to store policies");
        if (toPolicyCheckRuleMap == null)
            throw new IllegalArgumentException("A map must be provided to store check to rule associations");
        if (toPolicyValueMap == null)
            throw new IllegalArgumentException("A map must be provided to store policy to value associations");
        if (toDependentCheckIDs == null)
            throw new IllegalArgumentException("A map must be provided to store checks to dependent check assocations");
        if (unsupportedPolicyCheckToRuleMap == null)
            throw new IllegalArgumentException("A map must be provided to store unsupported checks to rule associations");

        // Process policies
        for (Policy policy : enabledPolicies)
        {
            // Null policies and policies without an ID are only logged, so one bad entry does not
            // stop the rest of the scan request.
            if (policy == null)
            {
                log(logSink, "The scan has requested a policy which is not loaded");
            }
            else
            {
                PolicyID policyID = policy.getTypedID();
                if (policyID == null)
                {
                    log(logSink, "The scan has requested a policy which is not loaded");
                }
                else
                {
                    // Ensure that the policy is registered with a benchmark
                    PolicyBenchmark benchmark = m_benchmarks.get(policy.getTypedID().getPolicyBenchmarkID());
                    if (benchmark == null)
                    {
                        log(logSink, "The scan has requested a policy with no parent benchmark loaded policy: " + policy.getPolicyBenchmarkID());
                    }
                    else
                    {
                        PolicySource policySource = benchmark.getPolicySource();
                        // Only the first benchmark seen for an archive name is recorded. Later
                        // policies from other benchmarks that share that archive do not overwrite
                        // it.
                        if (!checkArchiveNameToBenchmarkIDMap.containsKey(policySource.getArchiveName()))
                        {
                            checkArchiveNameToBenchmarkIDMap.put(policySource.getArchiveName(), policy.getTypedID().getPolicyBenchmarkID());
                        }

                        if (!policyLicenseManager.isLicensedPolicyBenchmark(benchmark, licensedOptions))
                        {
                            log(logSink, "The scan has requested a policy \"" + policyID + "\" that is not licensed.");
                        }
                        else
                        {
                            // Policies are added to the output once they pass the licence check,
                            // even if none of their checks resolve afterwards.
                            toPolicies.add(policy);

                            // Create a map to store local policy values
                            Map<String, PolicyValue> values = new HashMap<>();

                            // Get the policy values and the variable names from the policy manager
                            Map<String, PolicyValue> currentValues = m_values.get(policyID);

                            if (currentValues != null)
                            {
                                // Get all of the values and their names from the policy manager
                                for (Map.Entry<String, PolicyValue> valueEntry : currentValues.entrySet())
                                {
                                    // The keys are copied as they are. Unbound keys are plain
                                    // variable IDs, and bound keys carry the rule prefix handled
                                    // below.
                                    String valueIdentifier = valueEntry.getKey();

                                    // Associate a clone of the policy value with the ID
                                    values.put(valueIdentifier, new PolicyValue(valueEntry.getValue()));

                                    // If the variable is only associated with a policy and not a rule then skip adding a rule association
                                    if (!valueIdentifier.contains("::-::"))
                                    {
                                        LoggerConstants.DEFAULT_LOGGER.debug("Variable {} is not bound to any rules", valueIdentifier);
                                        continue;
                                    }

                                    // A bound identifier has the form "<ruleID>::-::<variableID>".
                                    // For example, "r1::-::v2" gives rule "r1" and variable "v2".
                                    // Only the first two parts are used.
                                    String[] split = valueIdentifier.split("::-::");
                                    String splitRuleID = split[0];
                                    String splitVariableID = split[1];
                                    PolicyRuleID ruleID = new PolicyRuleID(policyID, splitRuleID);
                                    // The rule is looked up in the manager's own copy of the
                                    // policy, not in the scan's Policy instance. A rule that is
                                    // missing there is skipped without a log entry.
                                    PolicyRule rule = m_policies.get(policyID).getPolicyRule(ruleID);

                                    if (rule == null)
                                    {
                                        continue;
                                    }

                                    // Populate the data structure with rule variable ID to rule association
                                    if (variableIDToRulesMap.containsKey(policyID))
                                    {
                                        if (variableIDToRulesMap.get(policyID).containsKey(splitVariableID))
                                        {
                                            variableIDToRulesMap.get(policyID).get(splitVariableID).add(rule);
                                        }
                                        else
                                        {
                                            // The rule sets and the per-policy map are backed by
                                            // ConcurrentHashMap, both here and in the branch
                                            // below, so every set this method creates has the same
                                            // kind.
                                            Set<PolicyRule> set = Collections.newSetFromMap(new ConcurrentHashMap<>());
                                            set.add(rule);
                                            variableIDToRulesMap.get(policyID).put(splitVariableID, set);
                                        }

                                    }
                                    else
                                    {
                                        Map<String, Set<PolicyRule>> ruleIDMap = new ConcurrentHashMap<>();
                                        variableIDToRulesMap.put(policyID, ruleIDMap);
                                        Set<PolicyRule> set = Collections.newSetFromMap(new ConcurrentHashMap<>());
                                        set.add(rule);
                                        ruleIDMap.put(splitVariableID, set);
                                    }
                                }
                            }
                            // A policy with no value index gets an empty map, so every accepted
                            // policy has an entry here.
                            toPolicyValueMap.put(policyID, values);

                            // Put together and index of the rules defined under this policy
                            Set<PolicyRuleID> policyRuleIDs = new HashSet<>();
                            List<PolicyRule> policyRules = policy.getAllPolicyRules();
                            for (PolicyRule rule : policyRules)
                            {
                                // These rule IDs let dependency rules below be told apart from
                                // rules the policy defines itself.
                                policyRuleIDs.add(rule.getTypedID());
                            }

                            // Put each check under an associated rule
                            for (PolicyRule policyRule : policyRules)
                            {
                                for (PolicyCheckID policyCheckID : policyRule.getPolicyCheckIDs())
                                {
                                    String checkSystem = policyCheckID.getSystem();
                                    // A check with no system is treated as supported. Only a
                                    // non-null system outside SUPPORTED_CHECK_SYSTEMS is diverted
                                    // to the unsupported map, and such a check is never resolved.
                                    if (checkSystem != null && !PolicyBenchmarkFactory.SUPPORTED_CHECK_SYSTEMS.contains(checkSystem))
                                    {
                                        // The same unsupported check ID can collect rules from
                                        // several policies across the loop.
                                        Set<PolicyRule> unsupportedCheckRules = unsupportedPolicyCheckToRuleMap.computeIfAbsent(policyCheckID, k -> new HashSet<>());
                                        unsupportedCheckRules.add(policyRule);
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // A null entry means the check is unknown to the
                                            // dependency index, and an empty set means it has no
                                            // dependents. Only the null case is reported, and
                                            // never for check-all IDs.
                                            Set<PolicyCheckID> dependentCheckIDs = m_dependentChecks.get(policyCheckID);

                                            // Ensure that the check is associated with a check
                                            if (dependentCheckIDs == null || dependentCheckIDs.isEmpty())
                                            {
                                                // A check-all ID with no dependent entry is left
                                                // silent here.
                                                if (dependentCheckIDs == null && !policyCheckID.isCheckAll())
                                                {
                                                    logError(logSink, "Warning the policy check ID " + policyCheckID + " does not contain a dependent check entry.");
                                                }
                                            }
                                            else
                                            {
                                                // Recursively add any and all children/sub checks under this policy step
                                                Stack<PolicyCheckID> unResolvedDependentPolicyCheckIDs = new Stack<>();
                                                // This is a depth-first walk over the whole
                                                // dependency tree. There is no visited set, so a
                                                // check reachable along two paths is handled twice,
                                                // and dependencies must not be cyclic or the stack
                                                // never empties.
                                                unResolvedDependentPolicyCheckIDs.addAll(dependentCheckIDs);
                                                while (!unResolvedDependentPolicyCheckIDs.isEmpty())
                                                {
                                                    PolicyCheckID unResolvedDependentPolicyCheckID = unResolvedDependentPolicyCheckIDs.pop();

                                                    // Only register the checks as non-check all checks
                                                    if (!policyCheckID.isCheckAll())
                                                    {
                                                        // A fresh rule named after the dependent check ID is
                                                        // built for each dependent. It is flagged as a
                                                        // dependency rule when the policy defines no rule
                                                        // with that ID, so it can be told apart from rules
                                                        // the policy asked for.
                                                        PolicyRule unResolvedDependentPolicyRule = new PolicyRule(policy, unResolvedDependentPolicyCheckID.toString(), null,  benchmark);
                                                        unResolvedDependentPolicyRule.setDependencyRule(!policyRuleIDs.contains(unResolvedDependentPolicyRule.getTypedID()));
                                                        // A dependent whose check never loaded comes back
                                                        // null here, and recordCheckToRuleAssocation then
                                                        // drops it.
                                                        PolicyCheck unResolvedDependentPolicyCheck = m_policyChecks.get(unResolvedDependentPolicyCheckID);
                                                        recordCheckToRuleAssocation(toPolicyCheckRuleMap, unResolvedDependentPolicyCheck, unResolvedDependentPolicyRule);
                                                    }

                                                    // Record the dependencies for the check
                                                    if (m_dependentChecks.containsKey(unResolvedDependentPolicyCheckID))
                                                    {
                                                        // The nested dependency set recorded for the scan is
                                                        // the manager's own set, not a copy.
                                                        Set<PolicyCheckID> dependentDependentCheckIDs = m_dependentChecks.get(unResolvedDependentPolicyCheckID);
                                                        toDependentCheckIDs.put(unResolvedDependentPolicyCheckID, dependentDependentCheckIDs);
                                                        unResolvedDependentPolicyCheckIDs.addAll(dependentDependentCheckIDs);
                                                    }
                                                    else
                                                    {
                                                        logError(logSink, unResolvedDependentPolicyCheckID + " is not associated with a loaded check.");
                                                    }
                                                }
                                            }


                                            // Resolve the checks
                                            if (policyCheckID.isCheckAll())
                                            {
                                                // A check-all ID is never itself a loaded check.
                                                // Instead, each of its direct dependents is tied to
                                                // the requesting policy rule.
                                                for (PolicyCheckID checkID : dependentCheckIDs == null ? Collections.<PolicyCheckID>emptySet() : dependentCheckIDs)
                                                {
                                                    // Retrieve the policy check and add it to the master check and rule map
                                                    recordCheckToRuleAssocation(toPolicyCheckRuleMap, m_policyChecks.get(checkID), policyRule);
                                                }
                                            }
                                            else
                                            {
                                                // Retrieve the policy check and add it to the master check and rule map
                                                recordCheckToRuleAssocation(toPolicyCheckRuleMap, m_policyChecks.get(policyCheckID), policyRule);
                                            }

                                            // The set stored under the requested check ID is the
                                            // manager's own set, not a copy.
                                            toDependentCheckIDs.put(policyCheckID, dependentCheckIDs);
                                        }
                                        catch (Exception e)
                                        {
                                            // A failure affects only this one check ID. The
                                            // remaining checks, rules and policies are still
                                            // resolved.
                                            logError(logSink, "Failed to resolve dependent checks." + policyCheckID + ".", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This function is similar to resolvePolicyChecks but is used for getting the PolicyCheck object based on CPE items
     *
     * @param enabledPolicies A collection of enabled policies for this test
     * @param logSink A log sink for logging output
     * @param licensedOptions The license options that the user has
     * @param toDependentCheckIDs A mapping of the dependent checks
     * @param cpeItemToPolicyChecksMaps An output map of policy checks mapped to the CPE items
     * @param cpeCheckRefToPolicyChecksMap An output map of policy checks mapped to the cpe check refs
     * @param benchmarkToCPEItemMap An output map of cpe items mapped to policy benchmark id
     * @param policyLicenseManager A policy license manager
     */
    public void resolvePolicyChecksForCPEItem(List<Policy> enabledPolicies, ILogSink logSink,
            List<LicensedOption> licensedOptions,
            Map<PolicyCheckID, Set<PolicyCheckID>> toDependentCheckIDs,
            Map<CPEItem, Set<PolicyCheck>> cpeItemToPolicyChecksMaps,
            SetMultimap<CPECheckRef, PolicyCheck> cpeCheckRefToPolicyChecksMap,
            Map<PolicyBenchmarkID, Set<CPEItem>> benchmarkToCPEItemMap,
            IPolicyLicenseManager policyLicenseManager)
    {
        for (Policy policy : enabledPolicies)
        {
            if (policy == null)
            {
                log(logSink, "The scan has requested a policy which is not loaded");
            }
            else
            {
                PolicyID policyID = policy.getTypedID();
                if (policyID == null)
                {
                    log(logSink, "The scan has requested a policy which is not loaded");
                }
                else
                {
                    // Ensure that the policy is registered with a benchmark
                    PolicyBenchmark benchmark = m_benchmarks.get(policy.getTypedID().getPolicyBenchmarkID());
                    if (benchmark == null)
                    {
                        log(logSink, "The scan has requested a policy with no parent benchmark loaded policy: " + policy.getPolicyBenchmarkID());
                    }
                    else
                    {
                        if (!policyLicenseManager.isLicensedPolicyBenchmark(benchmark, licensedOptions))
                        {
                            log(logSink, "The scan has requested a policy \"" + policyID + "\" that is not licensed.");
                        }
                        else
                        {
                            // These maps are rebuilt for each policy and filled by the service for
                            // the policy's benchmark. Policies that share a benchmark are
                            // therefore resolved again.
                            Map<CPEItem, Set<PolicyCheckID>> cpeItemToPolicyCheckIDsMaps = new HashMap<>();
                            Map<CPECheckRef, PolicyCheckID> cpeCheckRefToPolicyCheckIDsMaps = new HashMap<>();

                            // Every CPE item the service returns is walked, together with each of
                            // its check refs, below.
                            m_policyCheckService.getAllCPECheckPolicyIDMap(benchmark, cpeItemToPolicyCheckIDsMaps, cpeCheckRefToPolicyCheckIDsMaps);

                            //fetching the policy check object from policy check reference
                            for (CPEItem cpeItem : cpeItemToPolicyCheckIDsMaps.keySet())
                            {
                                for (CPECheckRef cpeCheckRef : cpeItem.getCPECheckRef())
                                {
                                    PolicyCheckID policyCheckID = cpeCheckRefToPolicyCheckIDsMaps.get(cpeCheckRef);
                                    try
                                    {
                                        //during the parsing of policy the correct policy archive name is being updated in the policy Check ID.
                                        // But the Policy Check ID does not save the updated policy archive name in the File system.
                                        // Which is the reason extra handling is required on custom policies to access their check from file system
                                        String benchmarkFileName = benchmark.getTypedID().getSafeFileName();
                                        PolicySource source = null;
                                        PolicyCheckID newPolicyCheckID = null;
                                        Set<PolicyCheckID> dependentCheckIDs = null;

                                        // For a benchmark that is not built in, the stored check
                                        // IDs carry the benchmark's safe file name as a prefix.
                                        // For example, a safe file name "custom1" and a qualified
                                        // ID "chk" give the lookup key "custom1/chk".
                                        if (!benchmark.isBuiltInBenchmark())
                                        {
                                            source = com.belbeno.nex.domain.policy.PolicySource.valueOf(benchmarkFileName, policyCheckID.getPolicySource().getFullPath());
                                            newPolicyCheckID = new PolicyCheckID(source, benchmarkFileName + "/" + policyCheckID.getQualifiedID(), policyCheckID.getSiloID());
                                            dependentCheckIDs = m_dependentChecks.get(newPolicyCheckID);
                                        }

                                        // This falls back to the ID exactly as parsed. It is used
                                        // for built-in benchmarks, and for custom ones whose
                                        // prefixed ID has no dependency entry.
                                        if (dependentCheckIDs == null)
                                        {
                                            source = policyCheckID.getPolicySource();
                                            newPolicyCheckID = policyCheckID;
                                            dependentCheckIDs = m_dependentChecks.get(newPolicyCheckID);
                                        }

                                        if (dependentCheckIDs == null || dependentCheckIDs.isEmpty())
                                        {
                                            if (dependentCheckIDs == null && !policyCheckID.isCheckAll())
                                            {
                                                logError(logSink, "Warning the policy check ID " + policyCheckID + " does not contain a dependent check entry.");
                                            }
                                        }
                                        else
                                        {
                                            // Recursively add any and all children/sub checks under this policy step
                                            Stack<PolicyCheckID> unResolvedDependentPolicyCheckIDs = new Stack<>();
                                            unResolvedDependentPolicyCheckIDs.addAll(dependentCheckIDs);
                                            while (!unResolvedDependentPolicyCheckIDs.isEmpty())
                                            {
                                                PolicyCheckID unResolvedDependentPolicyCheckID = unResolvedDependentPolicyCheckIDs.pop();

                                                // Only register the checks as non-check all checks
                                                if (!policyCheckID.isCheckAll())
                                                {
                                                    // This records the dependent checks against the CPE
                                                    // item. Checks that are not loaded are stored as
                                                    // null.
                                                    com.belbeno.assessment.policy.plugin.policy.PolicyCheck unResolvedDependentPolicyCheck = m_policyChecks.get(unResolvedDependentPolicyCheckID);
                                                    recordCheckRefToCheckAssociation(cpeItemToPolicyChecksMaps, cpeItem, unResolvedDependentPolicyCheck);
                                                    recordBenchmarkToOjectAssociation(benchmarkToCPEItemMap, benchmark.getTypedID(), cpeItem);
                                                }

                                                // Record the dependencies for the check
                                                if (m_dependentChecks.containsKey(unResolvedDependentPolicyCheckID))
                                                {
                                                    Set<PolicyCheckID> dependentDependentCheckIDs = m_dependentChecks.get(unResolvedDependentPolicyCheckID);
                                                    toDependentCheckIDs.put(unResolvedDependentPolicyCheckID, dependentDependentCheckIDs);
                                                    unResolvedDependentPolicyCheckIDs.addAll(dependentDependentCheckIDs);
                                                }
                                                else
                                                {
                                                    logError(logSink, unResolvedDependentPolicyCheckID + " is not associated with a loaded check.");
                                                }
                                            }
                                        }

                                        // Resolve the checks
                                        if (policyCheckID.isCheckAll())
                                        {
                                            for (PolicyCheckID checkID : dependentCheckIDs == null ? Collections.<PolicyCheckID>emptySet() : dependentCheckIDs)
                                            {
                                                // Retrieve the policy check and add it to the master check and rule map
                                                com.belbeno.assessment.policy.plugin.policy.PolicyCheck pCheck = m_policyChecks.get(checkID);

                                                if (pCheck == null)
                                                {
                                                    // The rebuilt ID always adds the file-name prefix,
                                                    // but it uses whichever source was chosen above.
                                                    // After a fallback that is the check's original
                                                    // source.
                                                    PolicyCheckID newPolicyCheckIDForCheckAll = new PolicyCheckID(source, benchmarkFileName + "/" + checkID.getQualifiedID(), policyCheckID.getSiloID());
                                                    pCheck = m_policyCheckService.getPolicyCheck(newPolicyCheckIDForCheckAll);

                                                }
                                                // A check the service cannot find may still be put
                                                // here as null. Only
                                                // recordCheckRefToCheckAssociation guards on the
                                                // item, not on the check.
                                                cpeCheckRefToPolicyChecksMap.put(cpeCheckRef, pCheck);
                                                recordCheckRefToCheckAssociation(cpeItemToPolicyChecksMaps, cpeItem, pCheck);
                                                recordBenchmarkToOjectAssociation(benchmarkToCPEItemMap, benchmark.getTypedID(), cpeItem);

                                            }
                                        }
                                        else
                                        {
                                            // The loaded-check map is tried before asking the
                                            // service, so checks not loaded at start-up are still
                                            // fetched on demand.
                                            com.belbeno.assessment.policy.plugin.policy.PolicyCheck pCheck = m_policyChecks.get(newPolicyCheckID);

                                            if (pCheck == null)
                                            {
                                                pCheck = m_policyCheckService.getPolicyCheck(newPolicyCheckID);
                                            }

                                            cpeCheckRefToPolicyChecksMap.put(cpeCheckRef, pCheck);
                                            // Retrieve the policy check and add it to the master check and rule map
                                            recordCheckRefToCheckAssociation(cpeItemToPolicyChecksMaps, cpeItem, pCheck);
                                            recordBenchmarkToOjectAssociation(benchmarkToCPEItemMap, benchmark.getTypedID(), cpeItem);
                                        }

                                        // The dependency set is recorded under the ID as parsed,
                                        // even when it was found under the prefixed ID.
                                        toDependentCheckIDs.put(policyCheckID, dependentCheckIDs);
                                    }
                                    catch (Exception e)
                                    {
                                        logError(logSink, "Failed to resolve dependent checks." + policyCheckID + ".", e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /***
     * This function is similar to resolvePolicyChecks but is used for getting the PolicyCheck object based on platform
     *
     * @param enabledPolicies A collection of enabled policies for this test
     * @param logSink A log sink for logging output
     * @param licensedOptions The license options that the user has
     * @param toDependentCheckIDs A mapping of the dependent checks
     * @param platformToPolicyChecksMaps An output map of policy checks mapped to the platform
     * @param platformCheckRefToPolicyCheckMap An output map of policy checks mapped to the platform
     * @param policyLicenseManager A policy license manager
     */

    public void resolvePolicyChecksForPlatform(List<Policy> enabledPolicies, ILogSink logSink,
            List<LicensedOption> licensedOptions,
            Map<PolicyCheckID, Set<PolicyCheckID>> toDependentCheckIDs,
            Map<Platform, Set<PolicyCheck>> platformToPolicyChecksMaps,
            SetMultimap<PlatformCheckReference, PolicyCheck> platformCheckRefToPolicyCheckMap,
            IPolicyLicenseManager policyLicenseManager)
    {
        for (Policy policy : enabledPolicies)
        {
            if (policy == null)
            {
                log(logSink, "The scan has requested a policy which is not loaded");
            }
            else
            {
                PolicyID policyID = policy.getTypedID();
                if (policyID == null)
                {
                    log(logSink, "The scan has requested a policy which is not loaded");
                }
                else
                {
                    // Ensure that the policy is registered with a benchmark
                    PolicyBenchmark benchmark = m_benchmarks.get(policy.getTypedID().getPolicyBenchmarkID());
                    if (benchmark == null)
                    {
                        log(logSink, "The scan has requested a policy with no parent benchmark loaded policy: " + policy.getPolicyBenchmarkID());
                    }
                    else
                    {
                        if (!policyLicenseManager.isLicensedPolicyBenchmark(benchmark, licensedOptions))
                        {
                            log(logSink, "The scan has requested a policy \"" + policyID + "\" that is not licensed.");
                        }
                        else
                        {
                            // These maps are rebuilt for each policy and filled by the service for
                            // that policy's benchmark.
                            Map<Platform, Set<PolicyCheckID>> platformToPolicyCheckIDsMaps = new HashMap<>();
                            Map<PlatformCheckReference, PolicyCheckID> platformCheckRefToPolicyCheckIDsMaps = new HashMap<>();

                            m_policyCheckService.getAllPlatformCheckPolicyIDMap(benchmark, platformToPolicyCheckIDsMaps, platformCheckRefToPolicyCheckIDsMaps);

                            //Fetching the policy check object from policy check reference. And storing them in multimap and checkRefToPolicyCheckMap
                            for (Platform platform : platformToPolicyCheckIDsMaps.keySet())
                            {
                                for (PlatformCheckReference platformCheckReference : platform.getAllPlatformCheckReference())
                                {
                                    PolicyCheckID policyCheckID = platformCheckRefToPolicyCheckIDsMaps.get(platformCheckReference);
                                    try
                                    {
                                        //during the parsing of policy the correct policy archive name is being updated in the policy Check ID.
                                        // But the Policy Check ID does not save the updated policy archive name in the File system.
                                        // Which is the reason extra handling is required on custom policies to access their check from file system
                                        String benchmarkFileName = benchmark.getTypedID().getSafeFileName();
                                        PolicySource source = null;
                                        PolicyCheckID newPolicyCheckID = null;
                                        Set<PolicyCheckID> dependentCheckIDs = null;

                                        // The lookup order matches resolvePolicyChecksForCPEItem:
                                        // first the prefixed ID for a custom benchmark, then the
                                        // ID as parsed.
                                        if (!benchmark.isBuiltInBenchmark())
                                        {
                                            source = PolicySource.valueOf(benchmarkFileName, policyCheckID.getPolicySource().getFullPath());
                                            newPolicyCheckID = new PolicyCheckID(source, benchmarkFileName + "/" + policyCheckID.getQualifiedID(), policyCheckID.getSiloID());
                                            dependentCheckIDs = m_dependentChecks.get(newPolicyCheckID);
                                        }

                                        if (dependentCheckIDs == null)
                                        {
                                            source = policyCheckID.getPolicySource();
                                            newPolicyCheckID = policyCheckID;
                                            dependentCheckIDs = m_dependentChecks.get(newPolicyCheckID);
                                        }

                                        if (dependentCheckIDs == null || dependentCheckIDs.isEmpty())
                                        {
                                            if (dependentCheckIDs == null && !policyCheckID.isCheckAll())
                                            {
                                                logError(logSink, "Warning the policy check ID " + policyCheckID + " does not contain a dependent check entry.");
                                            }
                                        }
                                        else
                                        {
                                            // Recursively add any and all children/sub checks under this policy step
                                            Stack<PolicyCheckID> unResolvedDependentPolicyCheckIDs = new Stack<>();
                                            unResolvedDependentPolicyCheckIDs.addAll(dependentCheckIDs);
                                            while (!unResolvedDependentPolicyCheckIDs.isEmpty())
                                            {
                                                PolicyCheckID unResolvedDependentPolicyCheckID = unResolvedDependentPolicyCheckIDs.pop();

                                                // Only register the checks as non-check all checks
                                                if (!policyCheckID.isCheckAll())
                                                {
                                                    com.belbeno.assessment.policy.plugin.policy.PolicyCheck unResolvedDependentPolicyCheck = m_policyChecks.get(unResolvedDependentPolicyCheckID);
                                                    recordCheckRefToCheckAssociation(platformToPolicyChecksMaps, platform, unResolvedDependentPolicyCheck);
                                                }

                                                // Record the dependencies for the check
                                                if (m_dependentChecks.containsKey(unResolvedDependentPolicyCheckID))
                                                {
                                                    Set<PolicyCheckID> dependentDependentCheckIDs = m_dependentChecks.get(unResolvedDependentPolicyCheckID);
                                                    toDependentCheckIDs.put(unResolvedDependentPolicyCheckID, dependentDependentCheckIDs);
                                                    unResolvedDependentPolicyCheckIDs.addAll(dependentDependentCheckIDs);
                                                }
                                                else
                                                {
                                                    logError(logSink, unResolvedDependentPolicyCheckID + " is not associated with a loaded check.");
                                                }
                                            }
                                        }

                                        // Resolve the checks
                                        if (policyCheckID.isCheckAll())
                                        {
                                            for (PolicyCheckID checkID : dependentCheckIDs == null ? Collections.<PolicyCheckID>emptySet() : dependentCheckIDs)
                                            {
                                                // Retrieve the policy check and add it to the master check and rule map
                                                com.belbeno.assessment.policy.plugin.policy.PolicyCheck pCheck = m_policyChecks.get(checkID);

                                                if (pCheck == null)
                                                {
                                                    PolicyCheckID newPolicyCheckIDForCheckAll = new PolicyCheckID(source, benchmarkFileName + "/" + checkID.getQualifiedID(), policyCheckID.getSiloID());
                                                    pCheck = m_policyCheckService.getPolicyCheck(newPolicyCheckIDForCheckAll);
                                                }
                                                platformCheckRefToPolicyCheckMap.put(platformCheckReference, pCheck);
                                                recordCheckRefToCheckAssociation(platformToPolicyChecksMaps, platform, pCheck);
                                            }
                                        }
                                        else
                                        {
                                            com.belbeno.assessment.policy.plugin.policy.PolicyCheck pCheck = m_policyChecks.get(newPolicyCheckID);

                                            if (pCheck == null)
                                            {
                                                pCheck = m_policyCheckService.getPolicyCheck(newPolicyCheckID);
                                            }

                                            platformCheckRefToPolicyCheckMap.put(platformCheckReference, pCheck);
                                            // Retrieve the policy check and add it to the master check and rule map
                                            recordCheckRefToCheckAssociation(platformToPolicyChecksMaps, platform, pCheck);
                                        }

                                        // The dependency set is recorded under the ID as parsed,
                                        // whichever form it was found under.
                                        toDependentCheckIDs.put(policyCheckID, dependentCheckIDs);
                                    }
                                    catch (Exception e)
                                    {
                                        logError(logSink, "Failed to resolve dependent checks." + policyCheckID + ".", e);
                                    }

                                }
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Obtain a handler manager from the plug-in policy system.
     * @return A handler manager used by the policy system.
     */
    IHandlerManager getHandlerManager()
    {
        if (m_policyCheckService == null)
            throw new IllegalArgumentException("Policy check service has not been initialized.");
        return m_policyCheckService.getHandlerManager();
    }

    /**
     * Create a manager that copies the loaded state of another manager and then loads the given check service.
     */
    public PolicyManager(PolicyCheckService policyCheckService, PolicyManager policyManager, Boolean disabled)
    {
        // The maps are copied one level deep. Policies, benchmarks, checks and the inner sets and
        // maps are shared with the source manager.
        super();

        // Store the benchmarks and its supporting indexes
        m_benchmarks.putAll(policyManager.m_benchmarks);
        m_dependentChecks.putAll(policyManager.m_dependentChecks);
        m_policies.putAll(policyManager.m_policies);
        m_policyCheckMap.putAll(policyManager.m_policyCheckMap);
        m_policyChecks.putAll(policyManager.m_policyChecks);
        m_values.putAll(policyManager.m_values);
        // Loading starts only after the copy, so service results are merged on top of the copied
        // state.
        setAndLoadPolicyCheckService (policyCheckService, disabled);
    }

    /**
     * Create a manager using the given check service without loading it.
     */
    public PolicyManager(PolicyCheckService policyCheckService)
    {
        // Nothing is loaded here, and a null service is accepted until first use.
        m_policyCheckService = policyCheckService;
    }

    /**
     * Prevent construction.
     */
    private PolicyManager()
    {
    }

    protected void addPolicy(PolicyID policyID, Policy policy)
    {
        m_policies.put(policyID, policy);
    }

    /**
     * This function takes the policy check and policy rule and records their association into the policy check to rule map.
     *
     * @param policyCheckRuleMap policy check to rule map.
     * @param policyCheck a {@link PolicyCheck} object.
     * @param policyRule  a {@link PolicyRule} object.
     */
    private void recordCheckToRuleAssocation(Map<PolicyCheck, Set<PolicyRule>> policyCheckRuleMap, PolicyCheck policyCheck, PolicyRule policyRule)
    {
        if (policyCheck != null)
        {
            // Checks that never loaded are dropped, so a null key never enters the map.
            Set<PolicyRule> ruleSet = policyCheckRuleMap.computeIfAbsent(policyCheck, k -> new HashSet<>());
            ruleSet.add(policyRule);
        }
    }

    /**
     * This function takes an item and a policy check and records their association into a map.
     *
     * @param checkRefToChecksMap a map maps check-ref to policy checks
     * @param item        the item the check belongs to.
     * @param policyCheck a {@link PolicyCheck} object.
     */
    private <T> void recordCheckRefToCheckAssociation(Map<T, Set<PolicyCheck>> checkRefToChecksMap, T item, PolicyCheck policyCheck)
    {
        // The item is guarded but the check is not, so a null check can be added to the set.
        if (item != null)
        {
            Set<PolicyCheck> policyChecks = checkRefToChecksMap.computeIfAbsent(item, k -> new HashSet<>());
            policyChecks.add(policyCheck);
        }
    }

    private <T> void recordBenchmarkToOjectAssociation(Map<PolicyBenchmarkID, Set<T>> policyBenchmarkToOjbectMap, PolicyBenchmarkID policyBenchmarkID, T object)
    {
        // Entries are skipped when the benchmark ID is null. The object itself may be null.
        if (policyBenchmarkID != null)
        {
            Set<T> objects = policyBenchmarkToOjbectMap.computeIfAbsent(policyBenchmarkID, k -> new HashSet<>());
            objects.add(object);
        }
    }

    /**
     * This function sends log message to the output processors.
     *
     * @param logSink a log sink
     * @param msg     a message to be logged.
     */
    private void log(ILogSink logSink, String msg)
    {
        // This helper and logError pass different level constants to the sink. The class simple
        // name is the source tag.
        logSink.log(524289L, getClass().getSimpleName(), msg);
    }

    /**
     * This function sends error message to the output processors.
     *
     * @param logSink a log sink
     * @param msg     a message to be logged.
     */
    private void logError(ILogSink logSink, String msg)
    {
        logSink.log(131073L, getClass().getSimpleName(), msg);
    }

    /**
     * This function sends error message to the output processors.
     *
     * @param logSink a log sink
     * @param msg     a message to be logged.
     * @param cause   a throwable object associated with the log event.
     */
    private void logError(ILogSink logSink, String msg, Throwable cause)
    {
        logSink.log(131073L, getClass().getSimpleName(), msg, cause);
    }

    /**
     * Process checkIDs mapped in the provided map.
     * @param checksMap A map of policy checkIDs.
     */
    private void processChecks(Map<PolicyCheckID, Set<PolicyCheckID>> checksMap)
    {
        // The start time is only used for the duration written when processing finishes.
        long startTimestamp = System.currentTimeMillis();

        for (Map.Entry<PolicyCheckID, Set<PolicyCheckID>> entry : checksMap.entrySet())
        {
            PolicyCheckID policyCheckID = entry.getKey();
            // A check-all ID is never loaded as a check itself. Its dependents are loaded only
            // when they appear as keys of their own.
            if (!policyCheckID.isCheckAll())
            {
                // Load the policy unless the check was already loaded due to check all setting
                if (!m_policyChecks.containsKey(policyCheckID))
                {
                    // Now get the check
                    PolicyCheck policyCheck = m_policyCheckService.getPolicyCheck(policyCheckID);
                    if (policyCheck != null)
                    {
                        m_policyChecks.put(policyCheckID, policyCheck);

                        for (PolicyCheckID dependentCheckID : entry.getValue())
                        {
                            // Dependents are loaded only when their parent loads for the first
                            // time. If the parent was already present, its dependents are not
                            // revisited here.
                            if (!m_policyChecks.containsKey(dependentCheckID))
                            {
                                PolicyCheck dependentCheck = m_policyCheckService.getPolicyCheck(dependentCheckID);
                                if (dependentCheck != null)
                                {
                                    m_policyChecks.put(dependentCheckID, dependentCheck);
                                }
                            }
                        }

                    }
                    else
                    {
                        // The missing check is not stored, so later calls will ask the service for
                        // it again.
                        LoggerConstants.DEFAULT_LOGGER.info("Warning, no check for {} was found.", policyCheckID.toString());
                    }
                }
            }
        }
        // The duration covers the whole map, including calls to the service for checks that were
        // missing.
        LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Finished processing checks.").withDuration(startTimestamp).toString());
    }

    /**
     * The single instance of the manager.
     */
    private static PolicyManager ms_instance = new PolicyManager();

    /**
     * Index of policy IDs to the check IDs defined under each policy.
     */
    private final Map<PolicyID, Set<PolicyCheckID>> m_policyCheckMap = new ConcurrentHashMap<>();

    /**
     * This map keeps a relation between policy checks and the checks that are dependent upon them.<br>
     * This ensures that if any of these check are needed by a policy, these will need to loaded as well and executed if needed.<br>
     * This map is for quick access to dependent policy checkIDs.
     */
    private final Map<PolicyCheckID, Set<PolicyCheckID>> m_dependentChecks = new ConcurrentHashMap<>();

    /**
     * This map keeps a relation between any and all loaded policy check IDs and the policy check instances.<br>
     * This with the above map, is used to find and locate the checks that are used during a scan.
     */
    private final Map<PolicyCheckID, PolicyCheck> m_policyChecks = new ConcurrentHashMap<>();

    /**
     * The service that provides the checks.
     */
    private PolicyCheckService m_policyCheckService;

    /**
     * The loaded policies in the system.<br>
     * This can be thought of standing in for a database where all of the policies are kept.<br>
     * Due to the simplicity and irregularity of policies, it is cheaper to simply keep this map loaded in memory since the memory space shouldn't be too large.<br>
     * Policies are added via the {@link #addPolicy(com.belbeno.nex.domain.policy.PolicyID, com.belbeno.assessment.policy.Policy) addPolicy()} method.
     */
    private final Map<PolicyID, Policy> m_policies = new ConcurrentHashMap<>();
    
    /**
     * The loaded values in the system.<br>
     * This can be thought of standing in for a database where all of the values are kept.<br>
     * Due to the simplicity and irregularity of values, it is cheaper to simply keep this map loaded in memory since the memory space shouldn't be too large.<br>
     * Values are added once a benchmark has been added.
     */
    private final Map<PolicyID, Map<String, PolicyValue>> m_values = new ConcurrentHashMap<>();

    /**
     * The loaded policy benchmarks in the system.<br>
     * This is used later when it is needed to know the rule/step system for policy checks that will be added to a generated policy.
     */
    private final Map<PolicyBenchmarkID, PolicyBenchmark> m_benchmarks = new ConcurrentHashMap<>();
    
    // Lock guarding the loading of the policy indices.
    private final Object m_synchronizationLock = new Object();
}
