/*
 * Singleton that maps an XCCDF version to a validator by asking XCCDF114 and then XCCDF120 whether
 * they accept it.
 */
package com.belbeno.model.scap;

/**
 * Provides the validators for the supported XCCDF versions.
 */
public final class XCCDFValidatorFactory
{
    private static final XCCDFValidatorFactory INSTANCE = new XCCDFValidatorFactory();

    private XCCDFValidatorFactory()
    {
    }

    public static XCCDFValidatorFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param version the XCCDF version: "1.1", "1.1.4" or "1.2"
     * @return the validator, or null if the version is not supported
     * @throws ValidatorException if the validator cannot be created
     */
    public IValidator<Object> getValidator(String version) throws ValidatorException
    {
        // The array holds only XCCDF schemas, so "1.2" gives XCCDF120 and never the data stream
        // schema of the same version. "1.1" and "1.1.4" both give XCCDF114.
        for (SupportedSchema schema : new SupportedSchema[] { SupportedSchema.XCCDF114, SupportedSchema.XCCDF120 })
        {
            if (schema.accepts(version))
            {
                return JAXBSchemaValidator.forSchema(schema);
            }
        }
        // Reached for unknown versions and for null.
        return null;
    }
}
