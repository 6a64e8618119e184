package com.belbeno.assessment.policy.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.model.scap.IValidator;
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
import java.io.Writer;
import java.nio.file.Files;

import javax.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The datastream command of the start: PolicyBenchmarkImporter.generateDataStreamCollectionFromSCAPContent,
 * marshalled through the SCAP 1.2 validator.
 */
class DataStreamCommandTest
{
    private static final String GENERATOR = "<generator><oval:schema_version>5.11.1</oval:schema_version>"
            + "<oval:timestamp>2024-01-01T00:00:00</oval:timestamp></generator>";
    private static final String OVAL = "<oval_definitions xmlns=\"http://oval.mitre.org/XMLSchema/oval-definitions-5\""
            + " xmlns:oval=\"http://oval.mitre.org/XMLSchema/oval-common-5\""
            + " xmlns:ind=\"http://oval.mitre.org/XMLSchema/oval-definitions-5#independent\">" + GENERATOR
            + "<definitions><definition id=\"oval:org.test:def:1\" version=\"1\" class=\"compliance\">"
            + "<metadata><title>t</title><description>d</description></metadata>"
            + "<criteria><criterion test_ref=\"oval:org.test:tst:1\"/></criteria></definition></definitions>"
            + "<tests><ind:family_test id=\"oval:org.test:tst:1\" version=\"1\" check=\"all\" comment=\"family\">"
            + "<ind:object object_ref=\"oval:org.test:obj:1\"/></ind:family_test></tests>"
            + "<objects><ind:family_object id=\"oval:org.test:obj:1\" version=\"1\"/></objects>"
            + "<variables><external_variable id=\"oval:org.test:var:1\" version=\"1\" datatype=\"int\" comment=\"minimum\"/></variables>"
            + "</oval_definitions>";
    private static final String VARIABLES = "<oval_variables xmlns=\"http://oval.mitre.org/XMLSchema/oval-variables-5\""
            + " xmlns:oval=\"http://oval.mitre.org/XMLSchema/oval-common-5\">" + GENERATOR
            + "<variables><variable id=\"oval:org.test:var:1\" datatype=\"int\" comment=\"minimum\"><value>8</value></variable></variables>"
            + "</oval_variables>";

    @Test
    void ovalWithVariablesBecomesAValidDataStream(@TempDir File dir) throws Exception
    {
        File oval = new File(dir, "test-oval.xml");
        Files.writeString(oval.toPath(), OVAL);
        File variables = new File(dir, "test-variables.xml");
        Files.writeString(variables.toPath(), VARIABLES);
        File out = new File(dir, "test-datastream.xml");

        PolicyBenchmarkImporter importer = new PolicyBenchmarkImporter();
        IValidator scap = ScapValidatorFactory.getInstance().getSCAPValidator(SupportedSchema.CUSTOM_SCAP_OVAL511.getVersion());
        DataStreamCollection collection;
        try (Reader ovalReader = Files.newBufferedReader(oval.toPath()); Reader varsReader = Files.newBufferedReader(variables.toPath()))
        {
            collection = importer.generateDataStreamCollectionFromSCAPContent(ovalReader, oval.getName(), varsReader);
        }
        try (Writer writer = Files.newBufferedWriter(out.toPath()))
        {
            scap.marshal(collection, writer);
        }

        DataStreamCollection read;
        try (Reader reader = Files.newBufferedReader(out.toPath()))
        {
            read = (DataStreamCollection) scap.unmarshal(reader);
        }
        assertEquals(1, read.getDataStreams().size());
        Component xccdf = read.getComponents().get(0);
        assertEquals("xccdf_default_rule_oval-org.test-def-1", ((Rule) xccdf.getBenchmark().getGroupsAndRules().get(0)).getMRuleTypeID());
        OvalDefinitions definitions = read.getComponents().get(1).getOvalDefinitions();
        // The external variable is replaced by a constant holding the supplied value.
        assertEquals(1, definitions.getVariables().getVariables().size());
        JAXBElement<? extends VariableType> variable = definitions.getVariables().getVariables().get(0);
        assertEquals("oval:org.test:var:1", variable.getValue().getId());
        assertEquals("8", ((ConstantVariable) variable.getValue()).getValues().get(0).getValue());

        // Without a variables file the OVAL file must be named *-oval.xml.
        File misnamed = new File(dir, "test.xml");
        Files.writeString(misnamed.toPath(), OVAL);
        try (Reader reader = Files.newBufferedReader(misnamed.toPath()))
        {
            PolicyBenchmarkImporterException e = assertThrows(PolicyBenchmarkImporterException.class,
                    () -> importer.generateDataStreamCollectionFromSCAPContent(reader, misnamed.getName()));
            assertEquals(PolicyBenchmarkImporterException.ErrorCode.INVALID_OVAL_FILE, e.getErrorCode());
        }
    }
}
