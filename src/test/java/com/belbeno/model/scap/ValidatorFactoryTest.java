package com.belbeno.model.scap;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Import rests on schema validation: content the JAXB model would read must still be refused when
 * it breaks its schema.
 */
class ValidatorFactoryTest
{
    private static final String XCCDF12 = "<Benchmark xmlns=\"http://checklists.nist.gov/xccdf/1.2\" id=\"xccdf_org.test_benchmark_b\">"
            + "<status>draft</status>%s</Benchmark>";
    private static final String XCCDF114 = "<Benchmark xmlns=\"http://checklists.nist.gov/xccdf/1.1\" id=\"b\">"
            + "<status>draft</status>%s</Benchmark>";
    private static final String OVAL = "<oval_definitions xmlns=\"http://oval.mitre.org/XMLSchema/oval-definitions-5\""
            + " xmlns:oval=\"http://oval.mitre.org/XMLSchema/oval-common-5\"><generator>"
            + "<oval:schema_version>5.11.1</oval:schema_version>%s</generator></oval_definitions>";

    @Test
    void validatorsRefuseDocumentsThatBreakTheSchema() throws Exception
    {
        IValidator<Object> xccdf12 = XCCDFValidatorFactory.getInstance().getValidator("1.2");
        IValidator<Object> xccdf114 = XCCDFValidatorFactory.getInstance().getValidator("1.1");
        IValidator<Object> scap = ScapValidatorFactory.getInstance().getSCAPValidator(SupportedSchema.CUSTOM_SCAP_OVAL511.getVersion());
        // The required version element, or the generator's timestamp, is what is missing.
        check(xccdf12, XCCDF12, "<version>1</version>");
        check(xccdf114, XCCDF114, "<version>1</version>");
        check(scap, OVAL, "<oval:timestamp>2024-01-01T00:00:00</oval:timestamp>");

        assertNull(XCCDFValidatorFactory.getInstance().getValidator("2.0"));
        assertNull(ScapValidatorFactory.getInstance().getSCAPValidator("1.3"));
    }

    private static void check(IValidator<Object> validator, String template, String requiredPart) throws Exception
    {
        assertNotNull(validator.unmarshal(new StringReader(String.format(template, requiredPart))));
        String invalid = String.format(template, "");
        assertThrows(ValidatorException.class, () -> validator.unmarshal(new StringReader(invalid)));
        // Without validation the same document reads.
        assertNotNull(validator.unmarshal(new StringReader(invalid), false));
    }
}
