/*
 * Round-trips a benchmark and one PCK through a PCKFileRepository jar. One repository saves both
 * under a write lock and is closed; a second one opened over the same file then reads back the
 * policy tree, the rule's check ids, a value, the benchmark's check ids and the PCK body.
 * initBuiltinBenchmarks points PolicyBenchmark's built-in index at files in the temporary folder
 * that the test never writes.
 */
package com.belbeno.assessment.policy.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicySelectedCheck;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyGroupID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.PolicyValueID;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PCKFileRepositoryTest
{
    @Test
    void customJarWrittenAndReadBack(@TempDir File dir) throws Exception
    {
        // Runs before any benchmark is built, with index files absent from the fresh folder.
        initBuiltinBenchmarks(dir);
        SiloID silo = new SiloID("silo1");
        PolicySource source = PolicySource.valueOf("bench-1.0", "oval/bench-oval.xml");
        PCK pck = new PCK(source, "oval:org.test:def:1", "<pck>body of oval:org.test:def:1</pck>");
        // The check id is derived from the PCK and the silo; the end of the test expects the PCK
        // read back to give the same id.
        PolicyCheckID checkID = pck.toPolicyCheckID(silo);

        PolicyBenchmark benchmark = new PolicyBenchmark("bench", "1.0", SupportedSchema.XCCDF120, silo);
        Policy policy = new Policy(benchmark, "profile1", "1");
        PolicyGroup group = new PolicyGroup(policy, "group1", benchmark);
        PolicyRule rule = new PolicyRule(policy, "rule1", "1", group);
        rule.addPolicyCheck(new PolicyCheck(checkID));
        // The rule both holds the check and selects it, with both flags false.
        rule.setPolicySelectedChecks(Collections.singleton(new PolicySelectedCheck(checkID, false, false)));
        PolicyValue value = new PolicyValue(policy, "value1", group, PolicyValueType.NUMBER, PolicyOperatorType.EQUALS, "42");
        group.addPolicyItem(rule);
        group.addPolicyItem(value);
        policy.addPolicyGroup(group);
        // The tree is linked upward, group into policy and policy into benchmark, before the
        // repository stores it.
        benchmark.addPolicy(policy);

        File jar = new File(dir, "bench-1.0-pck.jar");
        PCKFileRepository writer = new PCKFileRepository(jar, silo);
        // The write lock is taken before save and createPolicyBenchmark; close ends the write so a
        // second repository can read the jar.
        writer.writeLock();
        writer.save(pck);
        writer.createPolicyBenchmark(benchmark);
        writer.close();

        // A separate repository, so every value below comes from the jar rather than from the
        // writer.
        PCKFileRepository reader = new PCKFileRepository(jar, silo);
        PolicyBenchmark read = reader.getPolicyBenchmark(benchmark.getTypedID());
        assertNotNull(read);
        Policy readPolicy = read.getPolicy(policy.getTypedID());
        PolicyGroup readGroup = readPolicy.getPolicyGroup(new PolicyGroupID(policy.getTypedID(), "group1"));
        PolicyRule readRule = readPolicy.getPolicyRule(new PolicyRuleID(policy.getTypedID(), "rule1", "1"));
        assertEquals(Collections.singleton(checkID), readRule.getPolicyCheckIDs());
        // The value is looked up with a null third id part.
        PolicyValue readValue = readPolicy.getPolicyValue(new PolicyValueID(policy.getTypedID(), "value1", null));
        assertEquals("42", readValue.getValue());
        assertEquals(Collections.singleton(checkID), reader.getPolicyCheckIDs(benchmark.getTypedID()));
        // The PCK is found by the source's relative path, oval/bench-oval.xml, and its id.
        PCK readPCK = reader.getPCK(source.getRelativePath(), pck.getID());
        assertEquals(pck.getPCKBody(), readPCK.getPCKBody());
        assertEquals(checkID, readPCK.toPolicyCheckID(silo));
        reader.close();
    }

    /**
     * Initialises PolicyBenchmark with a signed index of no built-in benchmarks.
     */
    static void initBuiltinBenchmarks(File dir)
    {
        // The store has no signed index of built-in benchmarks: none load.
        PolicyBenchmark.initBuiltinBenchmarks(new File(dir, PolicyBenchmark.BENCHMARKS_FILENAME),
                new File(dir, PolicyBenchmark.BENCHMARKS_SIGNATURE_FILENAME));
    }
}
