/*
 * Singleton that gives the validator for SCAP 1.2 source data streams with OVAL 5.11 content. It
 * checks the version against CUSTOM_SCAP_OVAL511 and builds the validator with
 * JAXBSchemaValidator.forSchema.
 */
package com.belbeno.model.scap;

/**
 * Provides the validator for SCAP source data streams and the OVAL definitions and variables they
 * carry.
 */
public final class ScapValidatorFactory
{
    private static final ScapValidatorFactory INSTANCE = new ScapValidatorFactory();

    private ScapValidatorFactory()
    {
    }

    public static ScapValidatorFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param version the source data stream version, that of {@link SupportedSchema#CUSTOM_SCAP_OVAL511}
     * @return the validator, or null if the version is not supported
     * @throws ValidatorException if the validator cannot be created
     */
    public IValidator<Object> getSCAPValidator(String version) throws ValidatorException
    {
        // "1.2" is accepted and anything else, null included, gives null. The data stream XSD and
        // the OVAL variables XSD are compiled together into one Schema.
        return SupportedSchema.CUSTOM_SCAP_OVAL511.accepts(version)
                ? JAXBSchemaValidator.forSchema(SupportedSchema.CUSTOM_SCAP_OVAL511) : null;
    }
}
