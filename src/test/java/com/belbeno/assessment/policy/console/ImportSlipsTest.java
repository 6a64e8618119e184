/*
 * Imports a small XCCDF 1.1.4 benchmark into a fresh store with the console's import command, then
 * checks the result in three ways. It reads the text of the show command and loads the stored
 * policy through ConsoleContent.load to inspect its platforms, group weight and complex check. It
 * also runs a separate PolicyBenchmarkImporter on the same store to compare the benchmark hash
 * with a SHA-256 computed here. Every step rebuilds the same zip from the XCCDF text and
 * ConsoleContent.OVAL, so all three read identical content.
 */
package com.belbeno.assessment.policy.console;

import static com.belbeno.assessment.policy.console.ConsoleContent.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicySelectedComplexCheck;
import com.belbeno.assessment.policy.console.ConsoleContent.Run;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyID;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XCCDF 1.1.4 constructs that the import once got wrong: a profile that extends another and
 * refines a group's weight and a rule's severity, a rule whose complex check names its OVAL file
 * as "#file", a rule that extends another with its own check, and the benchmark's hash.
 */
class ImportSlipsTest
{
    @Test
    void importOfProfileExtensionRefinementsComplexCheckAndHash(@TempDir Path dir) throws Exception
    {
        Path store = dir.resolve("store");
        // Import must succeed before anything else is checked; on failure the assertion message
        // carries the command's error output.
        Run imported = run(store, "import", zip(dir).toString());
        assertEquals(0, imported.exit(), imported.err());

        Run shown = run(store, "show", "slips:1.0/all");
        // Shown check IDs are the benchmark id and version ("slips-1.0"), the OVAL file name, then
        // the OVAL id with colons turned into hyphens, so "oval:org.test:def:1" becomes
        // "oval-org.test-def-1".
        String checks = "slips-1.0:app-oval.xml/oval-org.test-def-1 slips-1.0:app-oval.xml/oval-org.test-def-2";
        // Port declares severity low but shows high, the refine-rule of profile "all". Both's
        // "#app-oval.xml" references resolve to the same file name as the plain href. Own lists
        // only def-2, so its own check stands in place of the one it would inherit from port.
        assertTrue(shown.out().contains("    rule port selected, severity: high, role: full, checks: slips-1.0:app-oval.xml/oval-org.test-def-1\n")
                && shown.out().contains("    rule both selected, severity: low, role: full, checks: " + checks + "\n")
                && shown.out().contains("    rule own selected, severity: low, role: full, checks: slips-1.0:app-oval.xml/oval-org.test-def-2\n"), shown.out());

        // The policy ID is the silo, "#", the benchmark id and version, then the profile id.
        Policy policy = ConsoleContent.load(store).getPolicy(PolicyID.parsePolicyID(ConsoleContent.SILO + "#slips:1.0/all"));
        // The platform is declared only on the abstract "base" profile, so it reaches "all" only
        // through extends.
        assertEquals(List.of("cpe:/a:test:app"), policy.getPlatforms());
        // BigDecimal.equals compares scale, so the stored weight must be exactly 3.00, not 3.
        assertEquals(new BigDecimal("3.00"), policy.getAllPolicyGroups().get(0).getWeight());
        PolicyRule both = policy.getAllPolicyRules().stream().filter(rule -> rule.getID().equals("both")).findFirst().orElseThrow();
        // The cast assumes the first selected check of "both" is the complex check itself, holding
        // its two member checks.
        PolicySelectedComplexCheck complexCheck = (PolicySelectedComplexCheck) both.getPolicySelectedChecks().iterator().next();
        assertEquals(2, complexCheck.getSelectedPolicyChecks().size());

        // the hash is not stored: take it from the importer the start calls, on the store it set up
        // (this content's SHA-256 has a byte under 0x10, so a dropped leading zero shows)
        PolicyBenchmarkImporter importer = new PolicyBenchmarkImporter();
        importer.setPolicyDirectory(store.toFile());
        importer.setPolicyFileSystem(new PolicyFileSystem(store.toFile()));
        importer.setSiloIDProvider(() -> new SiloID(ConsoleContent.SILO));
        // The expected hash is taken over the UTF-8 bytes of the XCCDF text as written into the
        // zip. It is rendered as two upper-case hex digits per byte.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(XCCDF.getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().withUpperCase().formatHex(digest),
                importer.processPolicyArchive(zip(dir)).get(0).getA().getHash());
    }

    /**
     * Writes slips.zip into the test directory on each call, so every caller gets an archive with
     * the same content.
     */
    private static Path zip(Path dir) throws Exception
    {
        // The OVAL entry is named app-oval.xml so that the hrefs in the XCCDF, with or without
        // "#", name a file that is in the archive.
        return ConsoleContent.zip(dir.resolve("slips.zip"), "slips-xccdf.xml", XCCDF, "app-oval.xml", ConsoleContent.OVAL);
    }

    /**
     * "all" extends the abstract "base" (for the app's platform), weighs the group 3 and raises
     * port's severity; both is a complex check whose checks name the OVAL file "#app-oval.xml";
     * own extends port with a check of its own.
     */
    private static final String XCCDF = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Benchmark xmlns="http://checklists.nist.gov/xccdf/1.1" id="slips" resolved="1" xml:lang="en">
          <status>accepted</status>
          <title>Slips</title>
          <version>1.0</version>
          <Profile id="base" abstract="true">
            <title>Base</title>
            <platform idref="cpe:/a:test:app"/>
          </Profile>
          <Profile id="all" extends="base">
            <title>All</title>
            <refine-rule idref="app" weight="3"/>
            <refine-rule idref="port" severity="high"/>
          </Profile>
          <Group id="app">
            <title>App</title>
            <Rule id="port" selected="true" severity="low">
              <title>Port</title>
              <check SYSTEM>
                <check-content-ref href="app-oval.xml" name="oval:org.test:def:1"/>
              </check>
            </Rule>
            <Rule id="both" selected="true" severity="low">
              <title>Both</title>
              <complex-check operator="OR">
                <check SYSTEM>
                  <check-content-ref href="#app-oval.xml" name="oval:org.test:def:1"/>
                </check>
                <check SYSTEM>
                  <check-content-ref href="#app-oval.xml" name="oval:org.test:def:2"/>
                </check>
              </complex-check>
            </Rule>
            <Rule id="own" extends="port" selected="true">
              <title>Own</title>
              <check SYSTEM>
                <check-content-ref href="app-oval.xml" name="oval:org.test:def:2"/>
              </check>
            </Rule>
          </Group>
        </Benchmark>
        """.replace("SYSTEM", "system=\"http://oval.mitre.org/XMLSchema/oval-definitions-5\"");
}
