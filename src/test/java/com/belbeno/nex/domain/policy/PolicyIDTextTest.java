package com.belbeno.nex.domain.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import org.junit.jupiter.api.Test;

/**
 * The text forms are stored (built-in index, replacement file, check references) and parsed back.
 */
class PolicyIDTextTest
{
    @Test
    void textFormsParseBackToEqualIDs()
    {
        SiloID silo = new SiloID("silo%1");
        // Separators and the escape character inside IDs and versions.
        PolicyBenchmarkID siloBenchmark = new PolicyBenchmarkID("xccdf_org.a#b/c", "1.0:rc%2", silo);
        PolicyBenchmarkID globalBenchmark = new PolicyBenchmarkID("bench", null, null);
        for (PolicyBenchmarkID benchmarkID : new PolicyBenchmarkID[] { siloBenchmark, globalBenchmark })
        {
            PolicyBenchmarkID parsed = PolicyBenchmarkID.parsePolicyBenchmarkID(benchmarkID.toString());
            assertEquals(benchmarkID, parsed);
            assertEquals(benchmarkID.getVersion(), parsed.getVersion());
            assertEquals(benchmarkID.getSiloID(), parsed.getSiloID());

            PolicyID policyID = new PolicyID(benchmarkID, "profile/x:y#z", "2:1");
            PolicyID parsedPolicy = PolicyID.parsePolicyID(policyID.toString());
            assertEquals(policyID, parsedPolicy);
            assertEquals("2:1", parsedPolicy.getVersion());
            assertEquals(benchmarkID.getVersion(), parsedPolicy.getPolicyBenchmarkID().getVersion());
        }
        assertNull(PolicyID.parsePolicyID(new PolicyID(globalBenchmark, "p", null).toString()).getVersion());

        PolicySource source = PolicySource.valueOf("bench:1/x", "oval/a-oval.xml");
        PolicyCheckID checkID = new PolicyCheckID(source, source.resolve("oval:org.a:def:1%*"), silo);
        PolicyCheckID parsedCheck = PolicyCheckID.convertPolicyCheckID(checkID.toString(), silo);
        assertEquals(checkID, parsedCheck);
        assertEquals(checkID.getQualifiedID(), parsedCheck.getQualifiedID());

        PolicyCheckID checkAll = new PolicyCheckID(MultiTenancyScope.GLOBAL, source, null, null);
        PolicyCheckID parsedAll = PolicyCheckID.convertPolicyCheckID(checkAll.toString(), null);
        assertEquals(checkAll, parsedAll);
        assertTrue(parsedAll.isCheckAll());
    }
}
