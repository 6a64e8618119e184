/*
 * Names each supported SCAP schema with its version, a JAXB context path built from a
 * space-separated package list, and the class path XSDs that validate it. The validator factories
 * call accepts(version) on one or two constants and pass the match to
 * JAXBSchemaValidator.forSchema. That method then reads getClasspath and getRelativeSchemaPaths.
 * getOvalSchema maps an OVAL schema_version to OVAL511 or OVAL510, while getLatestOVALSchema and
 * getFallBackSchemas give the order in which OVAL content is tried.
 */
package com.belbeno.model.scap;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The SCAP schemas the policy content is read with: the JAXB packages that bind each one and the
 * XSDs (copied by the build into the class path under "schemas/") that validate it.
 */
public enum SupportedSchema
{
    /**
     * The package string is split on single spaces. Two spaces in a row would therefore add the
     * bare PREFIX to the context path as an empty package.
     */
    XCCDF114("1.1.4", "xccdf114 xccdf114.cpe10 xccdf114.platform xccdf114.simpledc xccdf114.xccdfp cpe20",
            "xccdf/1.1/xccdf-schema.xsd"),
    /**
     * This shares version "1.2" with CUSTOM_SCAP_OVAL511. accepts compares only versions, so each
     * factory asks only its own constants.
     */
    XCCDF120("1.2", "xccdf12 cpe23.language", "xccdf/1.2/xccdf_1.2.xsd"),
    /**
     * The OVAL package lists live in Packages and are also appended to the data stream's list,
     * which works only because that list's literal ends in a space.
     */
    OVAL511("5.11", Packages.OVAL511, "oval/5.11.1/oval-definitions-schema.xsd"),
    OVAL510("5.10", Packages.OVAL510, "oval/5.10/oval-definitions-schema.xsd"),
    // SCAP 1.2 source data streams with OVAL 5.11.1 definitions and variables.
    CUSTOM_SCAP_OVAL511("1.2",
            "oval511.datastream xccdf12 cpe23.language cpe23.dictionary ocil20 oval511.variables catalog xlink xmldsig "
                    + Packages.OVAL511,
            "sds/1.2/scap-source-data-stream_1.2.xsd", "oval/5.11.1/oval-variables-schema.xsd"),
    CPE23DICTIONARY("2.3", "cpe23.dictionary cpe23.dictionary.extension", "cpe/2.3/cpe-dictionary_2.3.xsd");

    SupportedSchema(String version, String packages, String... schemaPaths)
    {
        m_version = version;
        // Each package gets PREFIX, and the results are joined with ':'. For example, "xccdf12
        // cpe23.language" becomes
        // "com.belbeno.model.scap.jaxb.xccdf12:com.belbeno.model.scap.jaxb.cpe23.language".
        m_classpath = Arrays.stream(packages.split(" ")).map(p -> Packages.PREFIX + p).collect(Collectors.joining(":"));
        // The XSD paths are relative to SCHEMA_DIRECTORY and are turned into URLs only on demand.
        m_schemaPaths = schemaPaths;
    }

    public String getVersion()
    {
        return m_version;
    }

    /**
     * @return the JAXB context path: ':'-separated packages
     */
    public String getClasspath()
    {
        return m_classpath;
    }

    /**
     * @return the class path URLs of the XSDs to validate with
     * @throws IllegalStateException if an XSD is not on the class path
     */
    public URL[] getRelativeSchemaPaths()
    {
        // A new array is built on every call, and every lookup goes through the class loader
        // again.
        URL[] urls = new URL[m_schemaPaths.length];
        for (int i = 0; i < urls.length; i++)
        {
            // The lookup uses the same class loader that JAXBSchemaValidator uses for its contexts
            // and DTDs.
            urls[i] = SupportedSchema.class.getClassLoader().getResource(SCHEMA_DIRECTORY + m_schemaPaths[i]);
            if (urls[i] == null)
            {
                throw new IllegalStateException("Schema not found on the class path: " + SCHEMA_DIRECTORY + m_schemaPaths[i]);
            }
        }
        return urls;
    }

    public static SupportedSchema getLatestOVALSchema()
    {
        return OVAL511;
    }

    /**
     * @return the older OVAL schemas to try, newest first, when content fails the latest one
     */
    public static List<SupportedSchema> getFallBackSchemas()
    {
        // The returned list is immutable, so adding to it throws.
        return List.of(OVAL510);
    }

    /**
     * @param schemaVersion an OVAL schema_version such as "5.10.1" or "5.11"
     * @return the OVAL schema of that major.minor version, else the latest; never null
     */
    public static SupportedSchema getOvalSchema(String schemaVersion)
    {
        // Null becomes the empty string, which matches no version and so selects the latest
        // schema.
        String version = (schemaVersion == null) ? "" : schemaVersion.trim();
        for (SupportedSchema schema : new SupportedSchema[] { OVAL511, OVAL510 })
        {
            // "5.10.1" matches OVAL510 through the "." prefix, and "5.11" matches OVAL511 exactly.
            // "5.1" and "5.110" match neither, because a version must match whole or be followed
            // by '.' or ':'. Such versions fall through to the latest schema.
            if (version.equals(schema.m_version) || version.startsWith(schema.m_version + ".")
                    || version.startsWith(schema.m_version + ":"))
            {
                return schema;
            }
        }
        return getLatestOVALSchema();
    }

    /**
     * Whether a validator factory serves this schema for the given version: XCCDF 1.1 documents
     * are read as 1.1.4.
     */
    boolean accepts(String version)
    {
        // The comparison is exact and case-sensitive. "1.1" is the only alias and is accepted only
        // by XCCDF114, while null matches nothing.
        return m_version.equals(version) || (this == XCCDF114 && "1.1".equals(version));
    }

    /**
     * Package lists, in a nested class so that the constants above can use them.
     */
    private static final class Packages
    {
        static final String PREFIX = "com.belbeno.model.scap.jaxb.";
        static final String OVAL511 = "oval511 oval511.common oval511.aix oval511.android oval511.apache oval511.apple_ios"
                + " oval511.asa oval511.catos oval511.esx oval511.freebsd oval511.hpux oval511.independent oval511.ios"
                + " oval511.iosxe oval511.junos oval511.linux oval511.macos oval511.netconf oval511.pixos"
                + " oval511.sharepoint oval511.solaris oval511.unix oval511.windows";
        static final String OVAL510 = "oval510 oval510.common oval510.aix oval510.apache oval510.catos oval510.esx"
                + " oval510.freebsd oval510.hpux oval510.independent oval510.ios oval510.linux oval510.macos"
                + " oval510.pixos oval510.sharepoint oval510.solaris oval510.unix oval510.windows";
    }

    private static final String SCHEMA_DIRECTORY = "schemas/";

    private final String m_version;
    private final String m_classpath;
    private final String[] m_schemaPaths;
}
