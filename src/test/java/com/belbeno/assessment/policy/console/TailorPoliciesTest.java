/*
 * Runs the policy console end to end against a store under a temporary directory. Before each test
 * a benchmark zip is imported into that store. Each test then runs console commands through
 * ConsoleContent.run and checks their printed output or exit code. The store path is the only
 * state handed from one command to the next. One test instead loads the store directly and checks
 * that building a Policy from another leaves the source as owner of its rules and values.
 */
package com.belbeno.assessment.policy.console;

import static com.belbeno.assessment.policy.console.ConsoleContent.ALL_12;
import static com.belbeno.assessment.policy.console.ConsoleContent.BENCHMARK_12;
import static com.belbeno.assessment.policy.console.ConsoleContent.PORT_12;
import static com.belbeno.assessment.policy.console.ConsoleContent.PORT_RULE_12;
import static com.belbeno.assessment.policy.console.ConsoleContent.USER_RULE_12;
import static com.belbeno.assessment.policy.console.ConsoleContent.USER_VALUE_12;
import static com.belbeno.assessment.policy.console.ImportListShowTest.assertFails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.console.ConsoleContent.Run;
import com.belbeno.nex.domain.policy.PolicyID;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's copy, copy-benchmark, update, diff and remove commands (jobs 4 to 8), each followed
 * by a fresh start that sees the change.
 */
class TailorPoliciesTest
{
    @TempDir
    Path m_dir;

    /**
     * Resolved inside the per-test temporary directory, so every test starts from a store holding
     * only the imported benchmark.
     */
    Path m_store;

    @BeforeEach
    void importBenchmark() throws Exception
    {
        m_store = m_dir.resolve("store");
        // Asserting exit code 0 makes a failed import stop the test at setup rather than surface
        // as a puzzling later assertion.
        assertEquals(0, run("import", ConsoleContent.xccdf12Zip(m_dir).toString()).exit());
    }

    @Test
    void copyThenList()
    {
        run("copy", ALL_12, "mine");

        assertTrue(run("list").out().contains("policy " + BENCHMARK_12 + "/mine \"All\" rules: 2, checks loaded: 2 of 2"));
    }

    @Test
    void copyLeavesTheSourcesItemsInTheSource() throws Exception
    {
        // Loads the stored policy without the console, so its rules and values can be inspected as
        // objects.
        Policy source = ConsoleContent.load(m_store).getPolicy(PolicyID.parsePolicyID(ALL_12));

        // The new Policy is discarded. Only its effect on the source matters: if constructing it
        // reassigned the source's rules or values, the loops below would find another owner.
        new Policy(source);

        // The item's ID is the assertion message, so a failure names the offending rule or value.
        for (PolicyRule rule : source.getAllPolicyRules())
            assertSame(source, rule.getPolicy(), rule.getID());
        for (PolicyValue value : source.getAllPolicyValues())
            assertSame(source, value.getPolicy(), value.getID());
    }

    @Test
    void copyBenchmarkThenList()
    {
        run("copy-benchmark", BENCHMARK_12, "xccdf_org.test_benchmark_copy");

        String listed = run("list").out();
        assertTrue(listed.contains("policy default#xccdf_org.test_benchmark_copy:1.0/xccdf_org.test_profile_all \"All\" rules: 2, checks loaded: 2 of 2"), listed);
        // The original policy must still be listed beside the copied benchmark's policy, so the
        // copy added to the index rather than replacing the source.
        assertTrue(listed.contains("policy " + ALL_12 + " \"All\" rules: 2, checks loaded: 2 of 2"), listed);
    }

    @Test
    void updateThenShow()
    {
        run("update", ALL_12, "unselect", PORT_RULE_12);
        run("update", ALL_12, "set", USER_VALUE_12, "root");
        run("update", PORT_12, "select", USER_RULE_12);

        String all = run("show", ALL_12).out();
        assertTrue(all.contains("  rule " + PORT_RULE_12 + " not selected\n"), all);
        assertTrue(all.contains("  value " + USER_VALUE_12 + " = root\n"), all);
        String port = run("show", PORT_12).out();
        assertTrue(port.contains("    rule " + USER_RULE_12 + " selected, severity: low"), port);
    }

    @Test
    void diffAfterAnUpdate()
    {
        run("update", ALL_12, "set", USER_VALUE_12, "root");

        // PORT_12 is the base and ALL_12 the target, so the expected value change reads admin in
        // PORT_12 and root in ALL_12 after the update.
        Run diff = run("diff", PORT_12, ALL_12);

        assertEquals("diff " + PORT_12 + " " + ALL_12 + "\n"
                + "  changed policy xccdf_org.test_profile_port\n"
                + "  changed value " + USER_VALUE_12 + ": admin -> root\n"
                + "  new rule " + USER_RULE_12 + "\n", diff.out());
    }

    @Test
    void removeThenList()
    {
        run("remove", PORT_12);
        String listed = run("list").out();
        assertFalse(listed.contains(PORT_12), listed);
        assertTrue(listed.contains(ALL_12), listed);

        // Removing the benchmark once only ALL_12 remains must empty the list and delete the
        // benchmark's package jar from the store.
        run("remove-benchmark", BENCHMARK_12);
        assertEquals("", run("list").out());
        assertFalse(Files.exists(m_store.resolve("custom/silo/default/xccdf_org.test_benchmark_app-1.0-pck.jar")));
    }

    @Test
    void harmlessMistakesEndWithTheCodesMessage()
    {
        // Copying onto the name of an existing profile must fail with the index's message instead
        // of overwriting that profile.
        assertFails(run("copy", ALL_12, "xccdf_org.test_profile_port"), "error: The policy " + PORT_12 + " already exists within the index.");
        assertFails(run("remove", BENCHMARK_12 + "/unknown"), "error: Unknown policy: " + BENCHMARK_12 + "/unknown");
    }

    private Run run(String... command)
    {
        return ConsoleContent.run(m_store, command);
    }
}
