/*
 * Tests drive the console through ConsoleContent.run against a store directory under a JUnit temp
 * directory, checking each run's exit code, standard output and standard error. The parameterized
 * test writes one kind of content, imports it, then lists it in a second run on the same store, so
 * the policy must outlast the importing run. The other tests check the exact show output, that an
 * import can depend on a CPE dictionary imported earlier, and the messages and exit codes of
 * failed commands.
 */
package com.belbeno.assessment.policy.console;

import static com.belbeno.assessment.policy.console.ConsoleContent.ALL_12;
import static com.belbeno.assessment.policy.console.ConsoleContent.PORT_12;
import static com.belbeno.assessment.policy.console.ConsoleContent.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.belbeno.assessment.policy.console.ConsoleContent.Run;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The start's import, list and show commands (jobs 1 to 3), run as a user runs them.
 */
class ImportListShowTest
{
    /**
     * Lets the parameter rows carry ConsoleContent factory method references; each writes its
     * content into the given directory and returns the path to pass to import.
     */
    interface Content
    {
        Path write(Path dir) throws IOException;
    }

    /**
     * Each row holds a display name, the content writer and a policy line expected in the output;
     * three kinds share all12, so they must give the same policy id, title and counts.
     */
    static Stream<Arguments> contents()
    {
        String all12 = "policy " + ALL_12 + " \"All\" rules: 2, checks loaded: 2 of 2";
        return Stream.of(
                arguments("XCCDF 1.2 zip", (Content) ConsoleContent::xccdf12Zip, all12),
                arguments("XCCDF 1.1.4 zip", (Content) ConsoleContent::xccdf114Zip,
                        "policy default#app114:2.0/all \"All\" rules: 2, checks loaded: 2 of 2"),
                arguments("data stream", (Content) ConsoleContent::dataStream, all12),
                arguments("zip of data streams", (Content) ConsoleContent::dataStreamZip, all12),
                arguments("OVAL file", (Content) ConsoleContent::ovalFile, "/xccdf_default_profile_app-oval.xml "
                        + "\"Default profile that references the OVAL definitions in app-oval.xml\" rules: 2, checks loaded: 2 of 2"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("contents")
    void importThenListInAFreshStart(String kind, Content content, String policyLine, @TempDir Path dir) throws Exception
    {
        Path store = dir.resolve("store");
        // The content is written beside the store, not inside it, so the store starts empty for
        // each row.
        Run imported = run(store, "import", content.write(dir).toString());
        assertEquals(0, imported.exit(), imported.err());
        assertTrue(imported.out().contains(policyLine), imported.out());

        // A separate run on the same store, so list shows the policy only if import kept it in the
        // store.
        Run listed = run(store, "list");
        assertEquals(0, listed.exit(), listed.err());
        assertTrue(listed.out().contains(policyLine), listed.out());
    }

    @Test
    void showPrintsTheRulesValuesCVEsSourcesAndJars(@TempDir Path dir) throws Exception
    {
        Path store = dir.resolve("store");
        // The import result is not checked here; if it failed, show would fail on an unknown
        // policy and the exit check below would catch it.
        run(store, "import", ConsoleContent.xccdf12Zip(dir).toString());

        Run shown = run(store, "show", PORT_12);

        assertEquals(0, shown.exit(), shown.err());
        // Paths are built with resolve so the expected text uses the platform's separators.
        Path silo = store.resolve("custom/silo/default");
        // The whole output is compared, trailing newline included, so any change in order,
        // indentation or wording fails; the rule inside the group is indented one level deeper.
        assertEquals("policy " + PORT_12 + " \"Port\"\n"
                + "  value xccdf_org.test_value_user = admin\n"
                + "  group xccdf_org.test_group_app\n"
                + "    rule xccdf_org.test_rule_port selected, severity: high, role: full, checks: "
                + "xccdf_org.test_benchmark_app-1.0:app-oval.xml/oval-org.test-def-1\n"
                + "  rule xccdf_org.test_rule_user not selected\n"
                + "  CVEs: CVE-2024-0001\n"
                + "  OVAL source " + silo.resolve("custom-policy/xccdf_org.test_benchmark_app-1.0/app-oval.xml")
                + ", data stream: none, generated: Jan 2, 2024\n"
                + "  PCK jar " + silo.resolve("xccdf_org.test_benchmark_app-1.0-pck.jar") + "\n", shown.out());
    }

    @Test
    void platformsAreValidatedAgainstTheStoresCPEDictionaries(@TempDir Path dir) throws Exception
    {
        Path store = dir.resolve("store");
        Path platformZip = ConsoleContent.platformZip(dir);
        // Order matters: the same zip is refused first, then accepted once the zip with a
        // dictionary is in the store.
        assertFails(run(store, "import", platformZip.toString()),
                "error: Invalid CPE platform reference cpe:/a:test:app found in benchmark xccdf_org.test_benchmark_platform");

        assertEquals(0, run(store, "import", ConsoleContent.xccdf12ZipWithDictionary(dir).toString()).exit());
        Run imported = run(store, "import", platformZip.toString());

        assertEquals(0, imported.exit(), imported.err());
    }

    @Test
    void harmlessMistakesEndWithTheCodesMessage(@TempDir Path dir) throws Exception
    {
        Path store = dir.resolve("store");
        assertFails(run(store, "import", ConsoleContent.twoBenchmarksZip(dir).toString()), "error: benchmark.errorcode.multiple_benchmarks: 2");
        // Files.createFile makes a zero-byte file and throws if one already exists.
        assertFails(run(store, "import", Files.createFile(dir.resolve("empty.zip")).toString()),
                "error: benchmark.errorcode.invalid_archive_file: " + dir.resolve("empty.zip") + ", zip file is empty");

        Path zip = ConsoleContent.xccdf12Zip(dir);
        run(store, "import", zip.toString());
        // Importing the same zip a second time into the same store must be refused.
        assertFails(run(store, "import", zip.toString()),
                "error: The policy benchmark " + ConsoleContent.BENCHMARK_12 + " already exists.");
        assertFails(run(store, "show", ALL_12 + "x"), "error: Unknown policy: " + ALL_12 + "x");

        Run missingArgument = run(store, "show");
        // A missing argument exits with 2 and a usage text, unlike the exit 1 of the errors above.
        assertEquals(2, missingArgument.exit());
        assertTrue(missingArgument.err().startsWith("usage: "), missingArgument.err());
    }

    static void assertFails(Run run, String message)
    {
        assertEquals(1, run.exit(), run.out());
        // Appending a newline requires the message to end a line of stderr, so a longer message
        // that merely starts with it does not pass.
        assertTrue(run.err().contains(message + "\n"), run.err());
    }
}
