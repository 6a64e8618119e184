/*
 * Tests the console's datastream command, which turns an OVAL 5.11 definitions file plus an OVAL
 * variables file into an SCAP datastream collection. The test writes both inputs into a temporary
 * directory, runs the command and unmarshals the output with the SCAP validator. It checks the
 * generated XCCDF rule and that the OVAL external variable now carries the supplied value. It then
 * imports the output into a store and lists it, and last checks the error for an OVAL file with no
 * variables file and a name without the "-oval.xml" ending.
 */
package com.belbeno.assessment.policy.importer;

import static com.belbeno.assessment.policy.console.ConsoleContent.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.console.ConsoleContent.Run;
import com.belbeno.model.scap.ScapValidatorFactory;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.oval511.ConstantVariable;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;
import com.belbeno.model.scap.jaxb.oval511.VariableType;
import com.belbeno.model.scap.jaxb.oval511.datastream.Component;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStreamCollection;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's datastream command: PolicyBenchmarkImporter.generateDataStreamCollectionFromSCAPContent,
 * marshalled through the SCAP 1.2 validator; the result imports with the start's import command.
 */
class DataStreamCommandTest
{
    /**
     * Shared by both inputs so they declare the same OVAL schema version, 5.11.1.
     */
    private static final String GENERATOR = "<generator><oval:schema_version>5.11.1</oval:schema_version>"
            + "<oval:timestamp>2024-01-01T00:00:00</oval:timestamp></generator>";
    /**
     * One definition, one file-content test and object, and an external variable var:1 that has no
     * value of its own.
     */
    private static final String OVAL = "<oval_definitions xmlns=\"http://oval.mitre.org/XMLSchema/oval-definitions-5\""
            + " xmlns:oval=\"http://oval.mitre.org/XMLSchema/oval-common-5\""
            + " xmlns:ind=\"http://oval.mitre.org/XMLSchema/oval-definitions-5#independent\">" + GENERATOR
            + "<definitions><definition id=\"oval:org.test:def:1\" version=\"1\" class=\"compliance\">"
            + "<metadata><title>t</title><description>d</description></metadata>"
            + "<criteria><criterion test_ref=\"oval:org.test:tst:1\"/></criteria></definition></definitions>"
            + "<tests><ind:textfilecontent54_test id=\"oval:org.test:tst:1\" version=\"1\" check=\"all\" comment=\"port\">"
            + "<ind:object object_ref=\"oval:org.test:obj:1\"/></ind:textfilecontent54_test></tests>"
            + "<objects><ind:textfilecontent54_object id=\"oval:org.test:obj:1\" version=\"1\"><ind:filepath>/etc/app.conf</ind:filepath>"
            + "<ind:pattern operation=\"pattern match\">^port=(\\d+)$</ind:pattern><ind:instance datatype=\"int\">1</ind:instance>"
            + "</ind:textfilecontent54_object></objects>"
            + "<variables><external_variable id=\"oval:org.test:var:1\" version=\"1\" datatype=\"int\" comment=\"minimum\"/></variables>"
            + "</oval_definitions>";
    /**
     * Supplies 8 for var:1 with the same int datatype the definitions declare for it.
     */
    private static final String VARIABLES = "<oval_variables xmlns=\"http://oval.mitre.org/XMLSchema/oval-variables-5\""
            + " xmlns:oval=\"http://oval.mitre.org/XMLSchema/oval-common-5\">" + GENERATOR
            + "<variables><variable id=\"oval:org.test:var:1\" datatype=\"int\" comment=\"minimum\"><value>8</value></variable></variables>"
            + "</oval_variables>";

    @Test
    void ovalWithVariablesBecomesADataStreamThatImports(@TempDir File dir) throws Exception
    {
        File oval = new File(dir, "test-oval.xml");
        Files.writeString(oval.toPath(), OVAL);
        File variables = new File(dir, "test-variables.xml");
        Files.writeString(variables.toPath(), VARIABLES);
        File out = new File(dir, "test-datastream.xml");
        Path store = dir.toPath().resolve("store");

        // Arguments are the OVAL file, the variables file and the output path.
        Run generated = run(store, "datastream", oval.getPath(), variables.getPath(), out.getPath());

        assertEquals(0, generated.exit(), generated.err());
        // On success the command prints only the output path, ended by the platform's line
        // separator.
        assertEquals(out.getPath() + System.lineSeparator(), generated.out());
        DataStreamCollection read;
        try (Reader reader = Files.newBufferedReader(out.toPath()))
        {
            // Reads the output back against the CUSTOM_SCAP_OVAL511 schema, so an invalid
            // datastream fails here.
            read = (DataStreamCollection) ScapValidatorFactory.getInstance()
                    .getSCAPValidator(SupportedSchema.CUSTOM_SCAP_OVAL511.getVersion()).unmarshal(reader);
        }
        assertEquals(1, read.getDataStreams().size());
        // Component 0 is expected to hold the XCCDF benchmark and component 1 the OVAL
        // definitions.
        Component xccdf = read.getComponents().get(0);
        // The generated rule ID is "xccdf_default_rule_" plus the definition id with colons turned
        // into hyphens: "oval:org.test:def:1" becomes "xccdf_default_rule_oval-org.test-def-1".
        assertEquals("xccdf_default_rule_oval-org.test-def-1", ((Rule) xccdf.getBenchmark().getGroupsAndRules().get(0)).getMRuleTypeID());
        OvalDefinitions definitions = read.getComponents().get(1).getOvalDefinitions();
        // The external variable is replaced by a constant holding the supplied value.
        assertEquals(1, definitions.getVariables().getVariables().size());
        JAXBElement<? extends VariableType> variable = definitions.getVariables().getVariables().get(0);
        assertEquals("oval:org.test:var:1", variable.getValue().getId());
        // The value 8 comes from the variables file.
        assertEquals("8", ((ConstantVariable) variable.getValue()).getValues().get(0).getValue());

        // The same store is used later for list, so the listing shows this import.
        Run imported = run(store, "import", out.getPath());
        assertEquals(0, imported.exit(), imported.err());
        Run listed = run(store, "list");
        assertEquals(0, listed.exit(), listed.err());
        // The benchmark id is built from the OVAL file name, "test-oval.xml", under the default
        // silo.
        assertTrue(listed.out().startsWith("benchmark default#xccdf_default_benchmark_test-oval.xml:"), listed.out());
        // The single definition yields one rule whose one check is loaded.
        assertTrue(listed.out().contains("rules: 1, checks loaded: 1 of 1"), listed.out());

        // Without a variables file the OVAL file must be named *-oval.xml.
        File misnamed = new File(dir, "test.xml");
        Files.writeString(misnamed.toPath(), OVAL);
        // With only two paths the command takes them as OVAL input and output; "test.xml" lacks
        // the required ending.
        Run mistake = run(store, "datastream", misnamed.getPath(), new File(dir, "other-datastream.xml").getPath());
        assertEquals(1, mistake.exit());
        // The error line carries the message key and the bare file name, not its full path.
        assertEquals("error: benchmark.errorcode.invalid_oval_file: test.xml" + System.lineSeparator(), mistake.err());
    }
}
