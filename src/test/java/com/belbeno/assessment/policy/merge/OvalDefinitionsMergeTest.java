/*
 * Tests the console's merge command on two OVAL 5.10 definitions files that overlap in one
 * definition id. Both inputs share the same head and tests, and differ only in the definitions
 * built by definition(). The merged output is read back through the OVAL 5.10 schema. Its
 * definitions are compared as id to "version title", and the test also checks that shared tests
 * and objects are not duplicated. A final run checks that a single input file is refused.
 */
package com.belbeno.assessment.policy.merge;

import static com.belbeno.assessment.policy.console.ConsoleContent.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.assessment.policy.console.ConsoleContent.Run;
import com.belbeno.model.scap.JAXBSchemaValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.oval510.Definition;
import com.belbeno.model.scap.jaxb.oval510.OvalDefinitions;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's merge command: OvalDefinitionsMerge(files, outDir, name).doMerge().
 */
class OvalDefinitionsMergeTest
{
    /**
     * Opens an OVAL 5.10 document with its generator; the definitions element follows, and TESTS
     * closes the document.
     */
    static final String HEAD = "<oval_definitions xmlns=\"http://oval.mitre.org/XMLSchema/oval-definitions-5\""
            + " xmlns:oval=\"http://oval.mitre.org/XMLSchema/oval-common-5\""
            + " xmlns:ind=\"http://oval.mitre.org/XMLSchema/oval-definitions-5#independent\">"
            + "<generator><oval:schema_version>5.10</oval:schema_version><oval:timestamp>2024-01-01T00:00:00</oval:timestamp></generator>";
    /**
     * A single family test and object, written identically into both inputs, that every built
     * definition refers to.
     */
    static final String TESTS = "<tests><ind:family_test id=\"oval:org.test:tst:1\" version=\"1\" check=\"all\" comment=\"family\">"
            + "<ind:object object_ref=\"oval:org.test:obj:1\"/></ind:family_test></tests>"
            + "<objects><ind:family_object id=\"oval:org.test:obj:1\" version=\"1\"/></objects></oval_definitions>";

    /**
     * Builds one compliance definition with the given id number, version and title, always
     * pointing at test tst:1 from TESTS.
     */
    static String definition(int id, int version, String title)
    {
        return "<definition id=\"oval:org.test:def:" + id + "\" version=\"" + version + "\" class=\"compliance\">"
                + "<metadata><title>" + title + "</title><description>d</description></metadata>"
                + "<criteria><criterion test_ref=\"oval:org.test:tst:1\"/></criteria></definition>";
    }

    @Test
    void overlappingDefinitionMergesToTheNewerVersion(@TempDir File dir) throws Exception
    {
        File older = new File(dir, "a-oval.xml");
        // The older file has def:1 at version 1, titled "Old".
        Files.writeString(older.toPath(), HEAD + "<definitions>" + definition(1, 1, "Old") + "</definitions>" + TESTS);
        File newer = new File(dir, "b-oval.xml");
        // The newer file has def:1 at version 2 plus def:2, which only it contains.
        Files.writeString(newer.toPath(), HEAD + "<definitions>" + definition(1, 2, "New") + definition(2, 1, "Other")
                + "</definitions>" + TESTS);
        File outDir = new File(dir, "out");
        Path store = dir.toPath().resolve("store");

        // Arguments are the output directory and file name, then the input files in order.
        Run merged = run(store, "merge", outDir.getPath(), "merged-oval.xml", older.getPath(), newer.getPath());

        assertEquals(0, merged.exit(), merged.err());
        File mergedFile = new File(outDir, "merged-oval.xml");
        assertEquals(mergedFile.getPath() + System.lineSeparator(), merged.out());
        OvalDefinitions result;
        try (Reader reader = new FileReader(mergedFile))
        {
            // The merged document is still valid OVAL.
            result = (OvalDefinitions) new JAXBSchemaValidator<>(SupportedSchema.OVAL510.getClasspath(),
                    SupportedSchema.OVAL510.getRelativeSchemaPaths()).unmarshal(reader);
        }
        Map<String, String> definitions = new TreeMap<>();
        for (Definition definition : result.getDefinitions().getDefinitions())
        {
            // Keyed by definition id, each value being "version title", e.g. "2 New".
            definitions.put(definition.getId(), definition.getVersion() + " " + definition.getMetadata().getTitle());
        }
        // def:1 keeps only its higher version and title, while def:2 is carried over from the one
        // file that has it.
        assertEquals(Map.of("oval:org.test:def:1", "2 New", "oval:org.test:def:2", "1 Other"), definitions);
        // The identical test from both inputs appears once.
        assertEquals(1, result.getTests().getTests().size());
        assertEquals(BigInteger.ONE, result.getObjects().getObjects().get(0).getValue().getVersion());

        // One input file ends with exit 1 and the command's message on standard error.
        Run oneFile = run(store, "merge", outDir.getPath(), "one-oval.xml", older.getPath());
        assertEquals(1, oneFile.exit());
        assertEquals("error: Must be at least 2 OVAL Definitions files to merge" + System.lineSeparator(), oneFile.err());
    }
}
