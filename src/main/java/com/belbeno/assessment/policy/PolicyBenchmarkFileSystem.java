/*
 * Finds and lists the OVAL definitions files kept with one benchmark on disk, and gives the base
 * file system the XCCDF name pattern as its file filter. A built-in benchmark is looked up under
 * the built-in tree and a custom one under its silo's custom-policy tree. OVAL files are told
 * apart by a separate PolicyOvalFileSystem, so the XCCDF and OVAL patterns never mix.
 */
package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The file system of the XCCDF benchmark resources and of the files stored with each benchmark.
 */
public class PolicyBenchmarkFileSystem extends BasePolicyFileSystem
{
    /**
     * Matches XCCDF file names such as "windows-xccdf.xml".
     */
    public static final Pattern[] XCCDF_PATTERNS = { Pattern.compile(".+-xccdf\\.xml") };

    /**
     * Initialize file system operations without base directory.
     */
    public PolicyBenchmarkFileSystem()
    {
        // do nothing
    }

    public void setLicMgr(ILicenseManager licMgr)
    {
        m_licMgr = licMgr;
    }

    /**
     * Lists the OVAL definitions files stored with a benchmark, in its directory and below: for a
     * built-in benchmark builtin/&lt;resource name of its category&gt;, otherwise the
     * custom-policy directory of its silo.
     *
     * @param policyBenchmarkID the benchmark; may not be null.
     * @return the files in path order; empty if the benchmark has no directory.
     * @throws UncheckedIOException if the directory cannot be read
     */
    public List<File> getPolicyBenchmarkOVALDefinitionsFiles(PolicyBenchmarkID policyBenchmarkID)
    {
        final Path benchmarkDir;
        // The benchmark's kind picks the root. A built-in benchmark resolves by the resource name
        // of its category, and a custom one by its safe file name under the silo.
        if (PolicyBenchmark.isBuiltInBenchmark(policyBenchmarkID))
        {
            benchmarkDir = getBuiltInPath().resolve(
                    policyBenchmarkID.getResourceName(PolicyBenchmark.getBuiltInCategoryID(policyBenchmarkID)));
        }
        else
        {
            benchmarkDir = getSiloPath(policyBenchmarkID.getSiloID()).resolve("custom-policy")
                    .resolve(policyBenchmarkID.getSafeFileName());
        }
        // A missing directory, or a plain file at that path, gives an empty list rather than an
        // error.
        if (!Files.isDirectory(benchmarkDir))
        {
            return Collections.emptyList();
        }

        final PolicyOvalFileSystem ovalFileSystem = new PolicyOvalFileSystem();
        // Files.walk descends into every subdirectory and holds directory handles open, so the
        // stream is closed by try-with-resources.
        try (Stream<Path> paths = Files.walk(benchmarkDir))
        {
            // Sorting the Path objects gives a stable order whatever the file system reports. For
            // example, a/b.xml comes before a/c.xml.
            return paths.filter(path -> Files.isRegularFile(path) && ovalFileSystem.isSupportedPath(path)).sorted()
                    .map(Path::toFile).collect(Collectors.toList());
        }
        catch (IOException e)
        {
            // Wrapping the IOException keeps the method free of checked exceptions, as its
            // contract documents.
            throw new UncheckedIOException("Unable to list the OVAL files of " + benchmarkDir, e);
        }
    }

    /**
     * The base file system matches names against these patterns, so this instance recognises only
     * names ending in -xccdf.xml.
     */
    @Override
    protected Pattern[] getFilePatterns()
    {
        return XCCDF_PATTERNS;
    }

    private ILicenseManager m_licMgr;
}
