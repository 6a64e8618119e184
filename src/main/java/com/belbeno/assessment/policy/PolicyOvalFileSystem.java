package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.PCK;
import com.belbeno.assessment.policy.scap.oval.OVALTranslateableContentCreator;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.oval511.OvalDefinitions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerConfigurationException;

/**
 * This special file system implementation will handle the idiosyncrasies for
 * OVAL resource management.
 */
public class PolicyOvalFileSystem extends BasePolicyFileSystem
{
    /**
     * Initialize file system operations.
     *
     * @param baseDir the base directory for file system operations.
     */
    public PolicyOvalFileSystem(final Path baseDir)
    {
        this.setBaseDirectory(baseDir);
    }

    /**
     * Initialize file system operations without base directory.
     */
    public PolicyOvalFileSystem()
    {
        // do nothing
    }

    /**
     * Find a single resource at the specific resource path.
     *
     * @param resourceGroup can be null, but it is optional to identify the resource group.
     * @param relativeResourceName the name of the OVAL definitions resource.
     *
     * @return null if the resource group cannot be determined or the content failed schema validation - otherwise, returns the OVAL definitions content
     *
     * @throws IOException in case of an error reading the resource
     */
    public ITranslateableContent<OvalDefinitions, PCK> getOvalDefinition(final ResourceGroup resourceGroup, String relativeResourceName)
            throws IOException
    {
        Objects.requireNonNull(relativeResourceName, "Defintions file name cannot be null");
        ResourceGroup rGroup = resourceGroup;
        // When no group is given, it is inferred from the path, built-in before global. A path
        // matching neither returns null without touching the disk.
        if (rGroup == null)
        {
            if (this.isBuiltInPathResource(relativeResourceName))
            {
                rGroup = ResourceGroup.BUILTIN;
            }
            else if (this.isGlobalPathResource(relativeResourceName))
            {
                rGroup = ResourceGroup.GLOBAL;
            }
            else
            {
                return null;
            }
        }

        final Path resourceGroupPath = this.resolvePath(rGroup);
        // On Windows, forward slashes become backslashes before resolving. The replacement string
        // is escaped because replaceAll treats a single backslash there as an escape.
        if (File.separator.contentEquals("\\"))
        {
            relativeResourceName = relativeResourceName.replaceAll("/", "\\\\");
        }

        return this.loadResource(resourceGroupPath.resolve(relativeResourceName));
    }

    /**
     * Load all the definitions files specific to a resource group.
     *
     * @param resourceGroup the resource group to load definitions from; may not be null.
     * @param relativeResourceFilter optional parameter to filter definition files to specific
     * directories.
     *
     * @return a map of file names to the loaded definitions content.
     *
     * @throws IOException in case of an error listing the resources
     */
    public Map<String, ITranslateableContent<OvalDefinitions, PCK>> getOvalDefinitions(final ResourceGroup resourceGroup, final String relativeResourceFilter)
            throws IOException
    {
        Objects.requireNonNull(resourceGroup, "The resource group parameter cannot be null");

        final Map<String, ITranslateableContent<OvalDefinitions, PCK>> definitions = new HashMap<String, ITranslateableContent<OvalDefinitions, PCK>>();

        final List<Path> resourcePaths = this.getResourcePaths(resourceGroup);
        final Path resouceGroupPath = this.resolvePath(resourceGroup);

        for (final Path resourcePath : resourcePaths)
        {
            // Path.startsWith(String) compares whole name elements, so a filter of "a" matches
            // "a/x-oval.xml" but not "ab/x-oval.xml".
            final Path relativePath = resouceGroupPath.relativize(resourcePath).normalize();

            if (relativeResourceFilter == null || relativePath.startsWith(relativeResourceFilter))
            {
                try
                {
                    // Entries are keyed by bare file name, so a later path with the same name in
                    // another directory replaces the earlier one. loadResource returns null on
                    // validation failure, so a value may be null.
                    definitions.put(resourcePath.getFileName().toString(), loadResource(resourcePath));
                } catch (final Throwable t)
                {
                    LoggerConstants.DEFAULT_LOGGER.error("Unable to load resource at {}", resourcePath, t);
                }
            }
        }

        return definitions;
    }

    /**
     * These patterns decide which files this file system treats as OVAL resources.
     */
    @Override
    public Pattern[] getFilePatterns()
    {
        return OVAL_PATTERNS;
    }

    private final Map<Integer, OVALTranslateableContentCreator<OvalDefinitions, PCK>> m_validatorCache = new HashMap<Integer, OVALTranslateableContentCreator<OvalDefinitions, PCK>>();

    public OVALTranslateableContentCreator<OvalDefinitions, PCK> getValidator(String classPath, URL[] relativeSchemaPaths)
    {
        // Without a class path, both class path and schemas come from the latest OVAL schema
        if (classPath == null)
        {
            classPath = SupportedSchema.getLatestOVALSchema().getClasspath();
            relativeSchemaPaths = SupportedSchema.getLatestOVALSchema().getRelativeSchemaPaths();
        }

        // The cache key is the array hash of the schema paths alone, so classPath takes no part in
        // choosing a cached creator, and two calls with equal path arrays share one entry.
        final int keyHash = Arrays.hashCode(relativeSchemaPaths);
        OVALTranslateableContentCreator<OvalDefinitions, PCK> contentCreator = null;
        if (m_validatorCache.containsKey(keyHash))
        {
            contentCreator = m_validatorCache.get(keyHash);
        }
        else
        {
            try
            {
                contentCreator = OVALTranslateableContentCreator.createOVALTranslateableContentCreator(m_baseDir.toFile(), classPath, relativeSchemaPaths);
                m_validatorCache.put(keyHash, contentCreator);
            } catch (TransformerConfigurationException | JAXBException e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Problem creating schema validator.", e);
            }
        }

        return contentCreator;
    }

    /**
     * Helper method to load an XML file and transforms it into a valid OVAL instance.
     * <p>
     * NOTE: a base directory must be set before this method is called. This is to ensure schemas are accurately found.
     *
     * @param ovalPath path to the file as an instance of {@link Path}; may not be null.
     * @return the OVAL instance, or null if schema validation failed.
     * @throws IOException in case of an error reading from path
     */
    public ITranslateableContent<OvalDefinitions, PCK> loadResource(final Path ovalPath) throws IOException
    {
        // Validators are created relative to the base directory, so schema lookup needs it set
        // first.
        Objects.requireNonNull(m_baseDir, "Base directory cannot be null.");
        LoggerConstants.DEFAULT_LOGGER.debug("Parsing OVAL content: {}", ovalPath.toAbsolutePath());

        try (final InputStream is = Files.newInputStream(ovalPath))
        {
            return loadResourceStream(is);
        }
    }

    /**
     * Helper method to load an XML stream and transforms it into a valid OVAL instance.
     * <p>
     * NOTE: a base directory must be set before this method is called. This is to ensure schemas are accurately found.
     *
     * @param is the stream to read the XML content from; may not be null.
     * @return the OVAL instance, or null if schema validation failed.
     * @throws IOException in case of an error reading from the stream
     */
    public ITranslateableContent<OvalDefinitions, PCK> loadResourceStream(final InputStream is) throws IOException
    {
        ITranslateableContent<OvalDefinitions, PCK> ovalAdapter = null;

        OVALTranslateableContentCreator< OvalDefinitions, PCK> contentCreator = getValidator(null, null);
        // The whole stream is read into memory once so the same bytes can be parsed again for each
        // fallback schema and for the final load.
        final byte[] inputBytes = IOTools.toByteArray(is);

        // Without a creator the result is null, even though the stream has already been read to
        // the end.
        if (contentCreator != null)
        {
            boolean contentLoaded = false;

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(inputBytes), "UTF-8")))
            {
                ovalAdapter = contentCreator.createTranslateableContent();
                ovalAdapter.loadContent(br);
                contentLoaded = true;
            } catch (ValidatorException e)
            {
                LoggerConstants.DEFAULT_LOGGER.info("Failed to validate with default schema, dropping down to previous schema versions");

                // Only a ValidatorException from the latest schema leads here, and other
                // exceptions propagate to the caller. Fallback schemas are tried in the order
                // given, and the first one that unmarshals wins.
                for (SupportedSchema ovalSchema : SupportedSchema.getFallBackSchemas())
                {
                    contentCreator = getValidator(ovalSchema.getClasspath(), ovalSchema.getRelativeSchemaPaths());
                    final IValidator validator = contentCreator.getValidator();

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(inputBytes), "UTF-8")))
                    {
                        // This call only checks that the content is valid against the older
                        // schema. Its result is discarded and the adapter is built below.
                        validator.unmarshal(reader);
                        // Content valid against an older schema is loaded with the latest schema's classes
                        contentCreator = getValidator(SupportedSchema.getLatestOVALSchema().getClasspath(), null);
                        ovalAdapter = contentCreator.createTranslateableContent();
                        ovalAdapter.loadContent(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(inputBytes), "UTF-8")));
                        contentLoaded = true;
                        break;
                    }
                    catch (final Throwable t)
                    {
                        LoggerConstants.DEFAULT_LOGGER.info(String.format("Failed to validate with %s schema.", ovalSchema.toString()), t);
                    }
                }
            }

            // This is reached when every fallback schema failed or there were none, and it turns a
            // partly built adapter into a null result.
            if (!contentLoaded)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Problem loading resources.  Schema validation failed.");
                ovalAdapter = null;
            }
        }

        return ovalAdapter;
    }

    /**
     * Matches names such as "linux-oval.xml" or "linux-patches.xml".
     */
    private static Pattern OVAL_PATTERN = Pattern.compile(".+-(oval|patches)\\.xml");
    public static Pattern[] OVAL_PATTERNS = {
        OVAL_PATTERN,
        Pattern.compile(".+-oval\\d-\\d-\\d\\.\\d\\.\\d\\.\\d"),
        Pattern.compile("cpe-lang-platform-specification-\\d-\\d\\.\\d\\.\\d\\.\\d")
    };

    /**
     * Supported format for external variable files.
     */
    public static final String  SUPPORTED_EXT_VAR_FORMAT    = "*-variables.xml";

    /**
     * Supported format of OVAL files.
     */
    public static final String SUPPORTED_OVAL_FILE_FORMAT = "*-oval.xml";

}
