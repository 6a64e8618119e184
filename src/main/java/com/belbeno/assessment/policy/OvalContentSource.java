package com.belbeno.assessment.policy;

import com.belbeno.io.IOTools;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of information about a OVAL source file
 */
public class OvalContentSource implements Comparable<OvalContentSource> {

    @Override
    public int compareTo(OvalContentSource o) {
        // Ordering, equality and hashing all use only the resolved full path, so two sources with
        // the same path are treated as the same.
        return m_fullPath.compareTo(o.getSourceFile());
    }

    @Override
    public String toString() {
        return m_fullPath.getAbsolutePath();
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof OvalContentSource)) {
            return false;
        }

        return m_fullPath.equals(((OvalContentSource)o).getSourceFile());
    }

    @Override
    public int hashCode() {
        return m_fullPath.hashCode();
    }

    /**
     * Create a new OVAL source entity
     * @param source the content source
     * @param parentDir the parent directory
     * @param scope tells us if we are in a Silo or just global configuration.
     */
    public OvalContentSource(PolicySource source, File parentDir, MultiTenancyScope scope, Date generatedDate, Date updatedDate) {
        if (source == null) {
            throw new IllegalArgumentException("Source cannot be null.");
        }
        if (parentDir == null) {
            throw new IllegalArgumentException("Parent dir cannot be null.");
        }

        // Scope must not be null. GLOBAL resolves against the shared policy path and anything else
        // against the silo path.
        if (scope.equals(MultiTenancyScope.GLOBAL)) {
            m_fullPath = new File(parentDir, source.getPlatformSpecificFullPath());
        } else {
            m_fullPath = new File(parentDir, source.getSiloPolicyPlatformSpecificFullPath());
        }
        IOTools.getRelativeFileName(m_fullPath, parentDir);

        m_source = source;
        // locateFile reads m_source, so m_source must be assigned before this call.
        m_datastream = locateFile(m_fullPath);

        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy");
        // Null dates are shown as "Unknown". Other dates use the default locale's month names.
        m_generatedDate = (generatedDate == null) ? "Unknown" : dateFormatter.format(generatedDate);
        m_updatedDate = (updatedDate == null) ? "Unknown" : dateFormatter.format(updatedDate);
    }

    /**
     * Locates the OVAL Data Stream XML file alongside the OVAL definition XML file
     * @param fullPath the full path of the OVAL definition file
     * @return the data stream path beside the source path, or null if none is found
     */
    private String locateFile(File fullPath) {
        Path sourcePath = Paths.get(m_source.getPlatformSpecificFullPath());
        sourcePath.getParent();

        // Files are listed from the resolved directory on disk, but the returned path is built
        // from the source's platform-specific path, even in a silo scope.
        File[] list = fullPath.getParentFile().listFiles();
        if(list == null) return null; //If the directory could not be listed

        // The first matching name wins, and listFiles gives no guaranteed order, so with several
        // data stream files the choice may vary.
        for(File f: list) {
            Matcher matcher = DATASTREAM.matcher(f.getName());
            if(matcher.find()) {
                return sourcePath.getParent().resolve(f.getName()).toString();
            }
        }
        return null;
    }

    /**
     * @return Returns the source entry display name
     */
    public String getDisplayName() {
        return m_source.getFullPath();
    }
    /**
     * @return Returns the source file relative path
     */
    public String getRelativePath() {
        return m_source.getFullPath();
    }

    /**
     * @return Returns the source file
     */
    public File getSourceFile() {
        return m_fullPath;
    }

    /**
     * @return Retrieve the last generated date.
     */
    public String getLastGeneratedDate() {
        return m_generatedDate;
    }

    /**
     * @return Retrieve the last updated date.
     */
    public String getLastUpdatedDate() {
        return m_updatedDate;
    }

    /**
     * @return May return null if no datastream file exists
     */
    public String getDatastream() {
        return m_datastream;
    }

    public String getDatastreamPath() {
        if(m_datastream == null) return null;

        Path datastreamPath = Paths.get(m_datastream).getFileName();
        // Gives the data stream name beside the source's relative path, not the on-disk location.
        return Paths.get(m_source.getFullPath()).resolveSibling(datastreamPath).toString();
    }

    public File getDatastreamFile() {
        if(m_datastream == null) return null;

        Path datastreamPath = Paths.get(m_datastream).getFileName();
        return m_fullPath.toPath().resolveSibling(datastreamPath).toFile();
    }

    /**
     * The name must end in "datastream" plus optional digits and "xml", so "foo-datastream2.xml"
     * matches but "datastream.xml.bak" does not.
     */
    private static final Pattern DATASTREAM = Pattern.compile("^.*datastream\\d*.xml$");


    private final File m_fullPath;

    private final PolicySource m_source;
    private String m_generatedDate;
    private String m_updatedDate;
    private String m_datastream;
}
