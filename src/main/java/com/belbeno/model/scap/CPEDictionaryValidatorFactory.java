/*
 * Singleton that hands out CPE 2.3 dictionary validators. getCPEDictionaryValidator checks the
 * version with SupportedSchema.CPE23DICTIONARY.accepts and builds the validator through
 * JAXBSchemaValidator.forSchema. That schema's context path also binds the extension package, so
 * cpe23-item elements can be read with unmarshal(Element).
 */
package com.belbeno.model.scap;

/**
 * Provides the validator for CPE dictionaries, including their CPE 2.3 extension items.
 */
public final class CPEDictionaryValidatorFactory
{
    /**
     * File name wildcards ('*' and '?') of CPE dictionaries in SCAP 1.0 content.
     */
    public static final String[] SUPPORTED_FILE_FORMATS_FOR_SCAP10 = { "*-cpe-dictionary.xml" };

    private static final CPEDictionaryValidatorFactory INSTANCE = new CPEDictionaryValidatorFactory();

    private CPEDictionaryValidatorFactory()
    {
    }

    public static CPEDictionaryValidatorFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param version the CPE dictionary version, that of {@link SupportedSchema#CPE23DICTIONARY}
     * @return the validator, or null if the version is not supported
     * @throws ValidatorException if the validator cannot be created
     */
    public IValidator<Object> getCPEDictionaryValidator(String version) throws ValidatorException
    {
        // Only "2.3" is accepted; any other version, null included, gives null. Each call builds a
        // new validator, but it reuses the cached context and schema.
        return SupportedSchema.CPE23DICTIONARY.accepts(version)
                ? JAXBSchemaValidator.forSchema(SupportedSchema.CPE23DICTIONARY) : null;
    }
}
