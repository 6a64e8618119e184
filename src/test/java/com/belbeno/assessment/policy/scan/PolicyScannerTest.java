/*
 * Imports content zips through the console into a store, loads the store into a PolicyManager and
 * scans policies on this machine with PolicyScanner. importAndLoad runs the import command and
 * then ConsoleContent.load; scan gathers from the manager's PolicyCheckService the checks by rule,
 * the values by variable id and the CPE and platform checks, in the shape PolicyScanner.scan
 * takes. The tests then read per-rule results, the summary, the printed report, the XCCDF results
 * file and the collected items. writeTarget must run first, since the OVAL's DIR is replaced by
 * the folder holding app.conf.
 */
package com.belbeno.assessment.policy.scan;

import static com.belbeno.assessment.policy.console.ConsoleContent.run;
import static com.belbeno.assessment.policy.console.ConsoleContent.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.console.ConsoleContent;
import com.belbeno.assessment.policy.console.ConsoleContent.Run;
import com.belbeno.assessment.policy.platform.specification.Platform;
import com.belbeno.assessment.policy.platform.specification.PlatformCheckReference;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.scan.asset.config.FileAssetConfigCollector;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.net.LocalRemoteExecutionService;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;
import com.belbeno.nex.system.user.User;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Content imported through the start, then scanned on this machine behind the licence check: the
 * policies, checks and values are taken from a policy manager loaded from the store, as the
 * resolution would give them.
 */
class PolicyScannerTest
{
    @Test
    void scanCommandStopsAtTheLicence(@TempDir Path dir) throws Exception
    {
        // The OVAL objects read target/app.conf, so DIR is replaced by its folder before zipping.
        Path target = writeTarget(dir);
        importAndLoad(dir, zip(dir.resolve("scan12.zip"), "scan-xccdf.xml", XCCDF_12.replace("DIR", target.toString()),
                "scan-oval.xml", OVAL.replace("DIR", target.toString())));
        // The console scan command runs over the same store that import filled, naming the policy
        // as benchmark:version/profile.
        Run scan = run(dir.resolve("store"), "scan", "xccdf_org.test_benchmark_scan:1.0/xccdf_org.test_profile_all",
                "--results", dir.resolve("results.xml").toString());

        // The policy was imported, yet the command exits with 1 and names the full policy id as
        // not licensed.
        assertEquals(1, scan.exit());
        assertEquals("error: The scan has requested a policy \"default#xccdf_org.test_benchmark_scan:1.0/xccdf_org.test_profile_all\" that is not licensed.\n",
                scan.err());
        // The refusal comes before any result file is written.
        assertTrue(Files.notExists(dir.resolve("results.xml")));
    }

    @Test
    void scanOfXCCDF12Policy(@TempDir Path dir) throws Exception
    {
        Path target = writeTarget(dir);
        String xccdf = XCCDF_12.replace("DIR", target.toString());
        PolicyManager manager = importAndLoad(dir, zip(dir.resolve("scan12.zip"), "scan-xccdf.xml", xccdf,
                "scan-oval.xml", OVAL.replace("DIR", target.toString())));
        // Policy ids take the form default#benchmark:version/profile.
        Policy policy = manager.getPolicy(PolicyID.parsePolicyID("default#xccdf_org.test_benchmark_scan:1.0/xccdf_org.test_profile_all"));
        // the host's store keeps each benchmark's XCCDF beside it
        policy.getPolicyBenchmark().setResolvedData(xccdf);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Path collected = dir.resolve("collected.xml");
        // Collected items go to collected.xml, which is closed before it is read below.
        FileAssetConfigCollector collector = new FileAssetConfigCollector(collected.toFile());
        // The PrintStream flushes automatically into out, so printed holds the report once the
        // scan returns.
        PolicyScanner scanner = new PolicyScanner(new LocalRemoteExecutionService(), collector, null, new PrintStream(out, true));
        // One policy scanned gives one summary.
        PolicySummary summary = scan(scanner, manager, policy, List.of()).get(0);
        collector.close();
        Path results = dir.resolve("results.xml");
        scanner.writeResults(policy.getTypedID(), results.toFile());

        // app.conf holds port=8080, equal to the value 8080 exported to var 1, so port passes;
        // user=admin is not root, so user fails; other's platform checks definition 11 on
        // other.conf, never written, so it is NOT_APPLICABLE; both is port AND not user, which
        // passes.
        assertEquals(PolicyCheckResultType.PASS, scanner.getResultType(ruleID(policy, RULE_12 + "port")));
        assertEquals(PolicyCheckResultType.FAIL, scanner.getResultType(ruleID(policy, RULE_12 + "user")));
        assertEquals(PolicyCheckResultType.NOT_APPLICABLE, scanner.getResultType(ruleID(policy, RULE_12 + "other")));
        assertEquals(PolicyCheckResultType.PASS, scanner.getResultType(ruleID(policy, RULE_12 + "both")));
        assertEquals(1, scanner.getRuleSummary(ruleID(policy, RULE_12 + "user")).getNonCompliantAssets());
        // Two passes (port, both), one fail (user) and one not applicable (other); the expected
        // 0.75 is 3 of these 4 rules.
        assertEquals(List.of(2, 1, 1), List.of(summary.getRulesPassedCount(), summary.getRulesFailedCount(), summary.getRulesNACount()));
        assertEquals(0.75f, summary.getRuleCompliancePercentage());
        assertEquals("xccdf_org.test_benchmark_scan", summary.getBenchmarkID());
        String printed = out.toString();
        // The report names user's fail and the item value it found, admin.
        assertTrue(printed.contains("xccdf_org.test_rule_user: fail") && printed.contains("subexpression=admin"), printed);
        assertTrue(printed.contains("rule compliance: 75.0%"), printed);

        // port (weight 2) and both pass, user fails: default (200 + 0 + 100) / 4, flat 3 of 4
        String xml = Files.readString(results);
        // Flat scoring takes as maximum the weights of the three applicable rules, 2 + 1 + 1 = 4,
        // and as score those of the passing ones, 2 + 1 = 3; absolute is 0 because one rule fails;
        // flat-unweighted is absent since the benchmark lists no such model; other still shows
        // weight 1.00 though not applicable.
        assertTrue(xml.contains("xmlns=\"http://checklists.nist.gov/xccdf/1.2\"")
                && xml.contains("<rule-result idref=\"xccdf_org.test_rule_other\" role=\"full\" severity=\"low\" weight=\"1.00\"><result>notapplicable</result>")
                && xml.contains("<score system=\"urn:xccdf:scoring:default\" maximum=\"100\">75.00</score>")
                && xml.contains("<score system=\"urn:xccdf:scoring:flat\" maximum=\"4.00\">3.00</score>")
                && xml.contains("<score system=\"urn:xccdf:scoring:absolute\" maximum=\"1\">0</score>")
                && !xml.contains("flat-unweighted"), xml);
        // The collector records app.conf as existing with its text, and the shell command used to
        // read it, with the path in single quotes.
        String items = Files.readString(collected);
        assertTrue(items.contains("<filepath status=\"exists\">" + target.resolve("app.conf") + "</filepath>\n    <content status=\"exists\">port=8080\n")
                && items.contains("<command status=\"exists\">head -c 16777216 &apos;" + target.resolve("app.conf")), items);
    }

    @Test
    void scanOfXCCDF114PolicyWithCPEPlatformsAndOverrides(@TempDir Path dir) throws Exception
    {
        Path target = writeTarget(dir);
        // Version 1.1.4 content has no platform specification; the CPE dictionary maps the
        // benchmark's and the rules' CPE names to OVAL definitions 10 and 11.
        PolicyManager manager = importAndLoad(dir, zip(dir.resolve("scan114.zip"), "scan-xccdf.xml", XCCDF_114,
                "scan-oval.xml", OVAL.replace("DIR", target.toString()), "scan-cpe-dictionary.xml", CPE_DICTIONARY));
        Policy policy = manager.getPolicy(PolicyID.parsePolicyID("default#scan114:2.0/all"));
        policy.getPolicyBenchmark().setResolvedData(XCCDF_114);
        // user's approved override turns its fail into PASS; port's override expired a second
        // before the scan, so port keeps its own PASS rather than FAIL.
        PolicyRuleOverride accepted = override(policy, "user", PolicyCheckResultType.PASS, "accepted risk");
        PolicyRuleOverride expired = override(policy, "port", PolicyCheckResultType.FAIL, "expired");
        expired.setExpiredDate(new Date(System.currentTimeMillis() - 1000));

        PolicyScanner scanner = new PolicyScanner(new LocalRemoteExecutionService(), null, null, new PrintStream(OutputStream.nullOutputStream()));
        PolicySummary summary = scan(scanner, manager, policy, List.of(accepted, expired)).get(0);
        Path results = dir.resolve("results.xml");
        scanner.writeResults(policy.getTypedID(), results.toFile());

        assertEquals(PolicyCheckResultType.PASS, scanner.getResultType(ruleID(policy, "port")));
        assertEquals(PolicyCheckResultType.PASS, scanner.getResultType(ruleID(policy, "user")));
        // The override was built with UNKNOWN as old result; the scan stored the result it
        // replaced, FAIL.
        assertEquals(PolicyCheckResultType.FAIL, accepted.getOldResultType());
        assertEquals(PolicyCheckResultType.NOT_APPLICABLE, scanner.getResultType(ruleID(policy, "other")));
        // port and, through a negated complex check inside the complex check, not user
        assertEquals(PolicyCheckResultType.PASS, scanner.getResultType(ruleID(policy, "both")));
        // Three passes (port, user by override, both), no fail, and other not applicable.
        assertEquals(List.of(3, 0, 1), List.of(summary.getRulesPassedCount(), summary.getRulesFailedCount(), summary.getRulesNACount()));
        String xml = Files.readString(results);
        // The 1.1 results carry the override with its authority, old and new result and remark,
        // and only the flat-unweighted model the benchmark lists: 3 of the 3 applicable rules,
        // user counted as a pass.
        assertTrue(xml.contains("xmlns=\"http://checklists.nist.gov/xccdf/1.1\"")
                && xml.contains("<result>pass</result><override time=")
                && xml.contains("authority=\"admin\"><old-result>fail</old-result><new-result>pass</new-result><remark>accepted risk</remark>")
                && xml.contains("<score system=\"urn:xccdf:scoring:flat-unweighted\" maximum=\"3\">3</score>")
                && !xml.contains("urn:xccdf:scoring:default"), xml);
    }

    private static Path writeTarget(Path dir) throws Exception
    {
        // createDirectory fails if target exists, which each test's fresh folder rules out;
        // app.conf holds the port and user lines the OVAL objects match.
        Path target = Files.createDirectory(dir.resolve("target"));
        Files.writeString(target.resolve("app.conf"), "port=8080\nuser=admin\n");
        return target;
    }

    private static PolicyRuleID ruleID(Policy policy, String ruleID)
    {
        return new PolicyRuleID(policy.getTypedID(), ruleID);
    }

    private static PolicyRuleOverride override(Policy policy, String ruleID, PolicyCheckResultType result, String remark)
    {
        // The user admin becomes the override's authority in the results; the old result starts as
        // UNKNOWN and the scan fills it in.
        PolicyRuleOverride override = new PolicyRuleOverride(ruleID(policy, ruleID), new User(1, "admin"),
                PolicyCheckResultType.UNKNOWN, result, remark);
        // Set to approved; the 1.1.4 test expects this override to change user's result.
        override.setState(VulnerabilityExceptionState.APPROVED);
        return override;
    }

    /**
     * The checks, values and platform and CPE checks of a policy, as the resolution gives them.
     */
    private static List<PolicySummary> scan(PolicyScanner scanner, PolicyManager manager, Policy policy,
            List<PolicyRuleOverride> overrides)
    {
        // Every map below is built from the manager's check service and then passed as a whole to
        // PolicyScanner.scan.
        PolicyCheckService service = manager.getPolicyCheckService();
        PolicyBenchmark benchmark = policy.getPolicyBenchmark();
        Map<PolicyCheck, Set<PolicyRule>> checks = new HashMap<>();
        for (PolicyRule rule : policy.getAllPolicyRules())
        {
            for (PolicyCheckID checkID : rule.getPolicyCheckIDs())
                checks.computeIfAbsent(service.getPolicyCheck(checkID), k -> new HashSet<>()).add(rule);
        }
        // the checks the rules' checks depend on (OVAL variables) come with a rule of their own
        PolicyRule dependencies = new PolicyRule(policy, "dependencies", null, benchmark);
        dependencies.setDependencyRule(true);
        for (PolicyCheck check : service.getPolicyChecks(benchmark.getTypedID()))
            checks.computeIfAbsent(check, k -> new HashSet<>()).add(dependencies);
        // Each variable id maps to the policy value bound to it; a value bound to several ids
        // appears under each, and a later value for the same id replaces the earlier.
        Map<String, PolicyValue> values = new HashMap<>();
        for (PolicyValue value : policy.getAllPolicyValues())
            value.getVariableIDs().forEach(variableID -> values.put(variableID, value));

        Map<CPEItem, Set<PolicyCheckID>> cpeItems = new HashMap<>();
        Map<CPECheckRef, PolicyCheckID> cpeCheckIDs = new HashMap<>();
        // Both maps are filled in place: CPE items with their check ids, and each CPE check
        // reference with its check id.
        service.getAllCPECheckPolicyIDMap(benchmark, cpeItems, cpeCheckIDs);
        SetMultimap<CPECheckRef, PolicyCheck> cpeChecks = HashMultimap.create();
        // Each reference's id is resolved to its loaded check.
        cpeCheckIDs.forEach((checkRef, checkID) -> cpeChecks.put(checkRef, service.getPolicyCheck(checkID)));
        Map<Platform, Set<PolicyCheckID>> platforms = new HashMap<>();
        Map<PlatformCheckReference, PolicyCheckID> platformCheckIDs = new HashMap<>();
        // The same for the XCCDF 1.2 platform specification: platforms with their check ids, and
        // each check-fact reference with its id.
        service.getAllPlatformCheckPolicyIDMap(benchmark, platforms, platformCheckIDs);
        SetMultimap<PlatformCheckReference, PolicyCheck> platformChecks = HashMultimap.create();
        platformCheckIDs.forEach((reference, checkID) -> platformChecks.put(reference, service.getPolicyCheck(checkID)));

        // Values are keyed by policy id and CPE items by benchmark id, so the scanner finds them
        // for each policy it scans; the overrides go along for the rules they name.
        return scanner.scan(List.of(policy), checks, Map.of(policy.getTypedID(), values), cpeChecks,
                Map.of(benchmark.getTypedID(), cpeItems.keySet()), platformChecks, overrides);
    }

    /**
     * Import content through the start, then load the store as the host does at start-up.
     */
    private static PolicyManager importAndLoad(Path dir, Path content) throws Exception
    {
        // The store folder lies under dir; the scan command test reuses the same path for its
        // console run.
        Path store = dir.resolve("store");
        Run imported = run(store, "import", content.toString());
        // The error output is passed as the failure message, so a failed import shows why.
        assertEquals(0, imported.exit(), imported.err());

        return ConsoleContent.load(store);
    }

    /**
     * Prefix of the XCCDF 1.2 rule ids, to which the short names port, user, other and both are
     * appended.
     */
    private static final String RULE_12 = "xccdf_org.test_rule_";

    /**
     * Replaces SYSTEM in the XCCDF text, so each check names the OVAL system; attributes written
     * after SYSTEM, such as negate, stay inside the tag.
     */
    private static final String OVAL_CHECK = "system=\"http://oval.mitre.org/XMLSchema/oval-definitions-5\"";

    /**
     * Rules in a group for the platform "target" (found): port passes (its expected value is the
     * XCCDF value bound to an external variable), user fails, other is for the platform "other"
     * (not found), both is a complex check (port and not user).
     */
    private static final String XCCDF_12 = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Benchmark xmlns="http://checklists.nist.gov/xccdf/1.2" xmlns:cpe="http://cpe.mitre.org/language/2.0"
            id="xccdf_org.test_benchmark_scan" resolved="1" xml:lang="en">
          <status>accepted</status>
          <title>Scan benchmark</title>
          <description>Settings of the app.</description>
          <cpe:platform-specification>
            <cpe:platform id="target">
              <cpe:logical-test operator="AND" negate="false">
                <cpe:check-fact-ref system="http://oval.mitre.org/XMLSchema/oval-definitions-5" href="scan-oval.xml" id-ref="oval:org.test:def:10"/>
              </cpe:logical-test>
            </cpe:platform>
            <cpe:platform id="other">
              <cpe:logical-test operator="OR" negate="false">
                <cpe:check-fact-ref system="http://oval.mitre.org/XMLSchema/oval-definitions-5" href="scan-oval.xml" id-ref="oval:org.test:def:11"/>
              </cpe:logical-test>
            </cpe:platform>
          </cpe:platform-specification>
          <version>1.0</version>
          <model system="urn:xccdf:scoring:default"/>
          <model system="urn:xccdf:scoring:flat"/>
          <model system="urn:xccdf:scoring:absolute"/>
          <Profile id="xccdf_org.test_profile_all">
            <title>All</title>
            <description>All rules.</description>
          </Profile>
          <Value id="xccdf_org.test_value_port" type="string">
            <title>Port</title>
            <description>The app's port.</description>
            <value>8080</value>
          </Value>
          <Group id="xccdf_org.test_group_app">
            <title>App</title>
            <description>The app.</description>
            <platform idref="#target"/>
            <Rule id="xccdf_org.test_rule_port" selected="true" severity="high" weight="2.0">
              <title>Port</title>
              <description>The port is the value.</description>
              <check SYSTEM>
                <check-export value-id="xccdf_org.test_value_port" export-name="oval:org.test:var:1"/>
                <check-content-ref href="scan-oval.xml" name="oval:org.test:def:1"/>
              </check>
            </Rule>
            <Rule id="xccdf_org.test_rule_user" selected="true" severity="medium">
              <title>User</title>
              <description>The user is root.</description>
              <check SYSTEM>
                <check-content-ref href="scan-oval.xml" name="oval:org.test:def:2"/>
              </check>
            </Rule>
            <Rule id="xccdf_org.test_rule_other" selected="true" severity="low">
              <title>Other</title>
              <description>The other platform's port.</description>
              <platform idref="#other"/>
              <check SYSTEM>
                <check-export value-id="xccdf_org.test_value_port" export-name="oval:org.test:var:1"/>
                <check-content-ref href="scan-oval.xml" name="oval:org.test:def:1"/>
              </check>
            </Rule>
            <Rule id="xccdf_org.test_rule_both" selected="true" severity="low">
              <title>Both</title>
              <description>The port is the value and the user is not root.</description>
              <complex-check operator="AND">
                <check SYSTEM>
                  <check-export value-id="xccdf_org.test_value_port" export-name="oval:org.test:var:1"/>
                  <check-content-ref href="scan-oval.xml" name="oval:org.test:def:1"/>
                </check>
                <check SYSTEM negate="true">
                  <check-content-ref href="scan-oval.xml" name="oval:org.test:def:2"/>
                </check>
              </complex-check>
            </Rule>
          </Group>
        </Benchmark>
        """.replace("SYSTEM", OVAL_CHECK);

    /**
     * The benchmark is for the CPE platform "app" (found); the rule other is for "other" (not found);
     * both is port and a negated complex check of user.
     */
    private static final String XCCDF_114 = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Benchmark xmlns="http://checklists.nist.gov/xccdf/1.1" id="scan114" resolved="1" xml:lang="en">
          <status>accepted</status>
          <title>Scan benchmark 1.1.4</title>
          <description>Settings of the app.</description>
          <platform idref="cpe:/a:test:app"/>
          <version>2.0</version>
          <model system="urn:xccdf:scoring:flat-unweighted"/>
          <Profile id="all">
            <title>All</title>
            <description>All rules.</description>
          </Profile>
          <Value id="port_value" type="string">
            <title>Port</title>
            <value>8080</value>
          </Value>
          <Group id="app">
            <title>App</title>
            <Rule id="port" selected="true" severity="high">
              <title>Port</title>
              <check SYSTEM>
                <check-export value-id="port_value" export-name="oval:org.test:var:1"/>
                <check-content-ref href="scan-oval.xml" name="oval:org.test:def:1"/>
              </check>
            </Rule>
            <Rule id="user" selected="true" severity="medium">
              <title>User</title>
              <check SYSTEM>
                <check-content-ref href="scan-oval.xml" name="oval:org.test:def:2"/>
              </check>
            </Rule>
            <Rule id="other" selected="true" severity="low">
              <title>Other</title>
              <platform idref="cpe:/a:test:other"/>
              <check SYSTEM>
                <check-content-ref href="scan-oval.xml" name="oval:org.test:def:2"/>
              </check>
            </Rule>
            <Rule id="both" selected="true" severity="low">
              <title>Both</title>
              <complex-check operator="AND">
                <check SYSTEM>
                  <check-export value-id="port_value" export-name="oval:org.test:var:1"/>
                  <check-content-ref href="scan-oval.xml" name="oval:org.test:def:1"/>
                </check>
                <complex-check operator="AND" negate="true">
                  <check SYSTEM>
                    <check-content-ref href="scan-oval.xml" name="oval:org.test:def:2"/>
                  </check>
                </complex-check>
              </complex-check>
            </Rule>
          </Group>
        </Benchmark>
        """.replace("SYSTEM", OVAL_CHECK);

    /**
     * Maps cpe:/a:test:app to definition 10 and cpe:/a:test:other to definition 11, both in
     * scan-oval.xml; the 1.1.4 benchmark and its rule other name these CPEs as platforms.
     */
    private static final String CPE_DICTIONARY = """
        <?xml version="1.0" encoding="UTF-8"?>
        <cpe-list xmlns="http://cpe.mitre.org/dictionary/2.0">
          <cpe-item name="cpe:/a:test:app">
            <title xml:lang="en-US">App</title>
            <check system="http://oval.mitre.org/XMLSchema/oval-definitions-5" href="scan-oval.xml">oval:org.test:def:10</check>
          </cpe-item>
          <cpe-item name="cpe:/a:test:other">
            <title xml:lang="en-US">Other app</title>
            <check system="http://oval.mitre.org/XMLSchema/oval-definitions-5" href="scan-oval.xml">oval:org.test:def:11</check>
          </cpe-item>
        </cpe-list>
        """;

    /**
     * Definition 1 compares the port line's digits with external var 1, which the rules fill
     * through check-export; definition 2 compares the user word with root; definition 10 reuses
     * object 1 with no state, true when app.conf has a port line; definition 11 looks in
     * other.conf, which is never written. The text block's doubled backslashes leave single ones,
     * so the patterns read \d and \w.
     */
    private static final String OVAL = """
        <?xml version="1.0" encoding="UTF-8"?>
        <oval_definitions xmlns="http://oval.mitre.org/XMLSchema/oval-definitions-5"
            xmlns:oval="http://oval.mitre.org/XMLSchema/oval-common-5"
            xmlns:ind="http://oval.mitre.org/XMLSchema/oval-definitions-5#independent">
          <generator>
            <oval:schema_version>5.11.1</oval:schema_version>
            <oval:timestamp>2024-01-02T00:00:00</oval:timestamp>
          </generator>
          <definitions>
            <definition id="oval:org.test:def:1" version="1" class="compliance">
              <metadata><title>Port</title><description>The port is the value.</description></metadata>
              <criteria><criterion test_ref="oval:org.test:tst:1"/></criteria>
            </definition>
            <definition id="oval:org.test:def:2" version="1" class="compliance">
              <metadata><title>User</title><description>The user is root.</description></metadata>
              <criteria><criterion test_ref="oval:org.test:tst:2"/></criteria>
            </definition>
            <definition id="oval:org.test:def:10" version="1" class="inventory">
              <metadata><title>Target</title><description>The app is installed.</description></metadata>
              <criteria><criterion test_ref="oval:org.test:tst:10"/></criteria>
            </definition>
            <definition id="oval:org.test:def:11" version="1" class="inventory">
              <metadata><title>Other</title><description>The other app is installed.</description></metadata>
              <criteria><criterion test_ref="oval:org.test:tst:11"/></criteria>
            </definition>
          </definitions>
          <tests>
            <ind:textfilecontent54_test id="oval:org.test:tst:1" version="1" check="all" comment="port">
              <ind:object object_ref="oval:org.test:obj:1"/>
              <ind:state state_ref="oval:org.test:ste:1"/>
            </ind:textfilecontent54_test>
            <ind:textfilecontent54_test id="oval:org.test:tst:2" version="1" check="all" comment="user">
              <ind:object object_ref="oval:org.test:obj:2"/>
              <ind:state state_ref="oval:org.test:ste:2"/>
            </ind:textfilecontent54_test>
            <ind:textfilecontent54_test id="oval:org.test:tst:10" version="1" check="all" comment="app">
              <ind:object object_ref="oval:org.test:obj:1"/>
            </ind:textfilecontent54_test>
            <ind:textfilecontent54_test id="oval:org.test:tst:11" version="1" check="all" comment="other app">
              <ind:object object_ref="oval:org.test:obj:11"/>
            </ind:textfilecontent54_test>
          </tests>
          <objects>
            <ind:textfilecontent54_object id="oval:org.test:obj:1" version="1">
              <ind:filepath>DIR/app.conf</ind:filepath>
              <ind:pattern operation="pattern match">^port=(\\d+)$</ind:pattern>
              <ind:instance datatype="int">1</ind:instance>
            </ind:textfilecontent54_object>
            <ind:textfilecontent54_object id="oval:org.test:obj:2" version="1">
              <ind:filepath>DIR/app.conf</ind:filepath>
              <ind:pattern operation="pattern match">^user=(\\w+)$</ind:pattern>
              <ind:instance datatype="int">1</ind:instance>
            </ind:textfilecontent54_object>
            <ind:textfilecontent54_object id="oval:org.test:obj:11" version="1">
              <ind:filepath>DIR/other.conf</ind:filepath>
              <ind:pattern operation="pattern match">^port=(\\d+)$</ind:pattern>
              <ind:instance datatype="int">1</ind:instance>
            </ind:textfilecontent54_object>
          </objects>
          <states>
            <ind:textfilecontent54_state id="oval:org.test:ste:1" version="1">
              <ind:subexpression var_ref="oval:org.test:var:1"/>
            </ind:textfilecontent54_state>
            <ind:textfilecontent54_state id="oval:org.test:ste:2" version="1">
              <ind:subexpression>root</ind:subexpression>
            </ind:textfilecontent54_state>
          </states>
          <variables>
            <external_variable id="oval:org.test:var:1" version="1" datatype="string" comment="port"/>
          </variables>
        </oval_definitions>
        """;
}
