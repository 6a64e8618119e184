/*
 * Registers resources by ID from directories or jar entries and loads each one lazily through the
 * subclass's loadResource when getResource asks for it. Registration builds one ResourceInfo per
 * file or entry and stores it under an ID made by toResourceID; a later registration under the
 * same ID replaces the earlier one. The manager's monitor guards the ID map, while each
 * ResourceInfo loads under its own lock, so a slow load does not block lookups of other IDs. Jar
 * entries can be read only while their jar is open, so closeResources must follow every request
 * that still needs to load a jar entry.
 */
package com.belbeno.util;

import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Registry of resources kept in files or jar entries, by resource ID. A resource is registered
 * with its group and location and loaded on first request.
 *
 * @param <T> the type of a loaded resource
 */
public abstract class FileResourceManager<T> {

    /** Resource ID to its registration. */
    private final Map<String, ResourceInfo> m_resources;

    /** Whether a loaded resource is kept; otherwise it is loaded again on each request. */
    private final boolean m_cacheResources;

    /** Jars opened by loadResourceFilesFromJar; their entries are read until closeResources. */
    protected final List<JarFile> m_jarsToClose = new CopyOnWriteArrayList<>();

    /** Encoding of the resource text, for subclasses that decode it. */
    protected String m_encoding;

    protected FileResourceManager(int initialCapacity, boolean cacheResources) {
        // Insertion order is kept, so getResourceNames lists IDs in registration order, and a
        // replaced ID keeps its first place.
        m_resources = new LinkedHashMap<>(initialCapacity);
        m_cacheResources = cacheResources;
    }

    /**
     * Builds a resource from a stream; resourceName is the file or jar entry name.
     */
    protected abstract T loadResource(InputStream is, String resourceGroup, String resourceName) throws IOException;

    /**
     * Builds a resource from a file; by default reads it through loadResource(InputStream, ...).
     */
    protected T loadResource(File f, String resourceGroup) throws IOException {
        // The stream is closed even when loadResource throws, and loadResource receives the file's
        // own name, not its relative ID.
        try (InputStream is = new FileInputStream(f)) {
            return loadResource(is, resourceGroup, f.getName());
        }
    }

    /**
     * The resource, loaded if needed, or null when the ID is unknown or loading failed (logged).
     */
    protected T getResource(String resourceID) {
        ResourceInfo ri;
        // Only the lookup holds the manager lock; the load below runs outside it, under the
        // ResourceInfo's own lock.
        synchronized (this) {
            ri = m_resources.get(resourceID);
        }
        if (ri == null) {
            return null;
        }
        try {
            return ri.getResource();
        } catch (IOException | RuntimeException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to load resource {}.", resourceID, e);
            return null;
        }
    }

    /**
     * The resource ID of a file or entry name: the name without its extension ("a/b.c.pck" gives
     * "a/b.c").
     */
    protected String toResourceID(String resourceName) {
        // Only a dot after the last slash counts: "dir.v2/readme" stays whole because its dot
        // comes before the slash, a name without a dot also stays whole, and "a/.hidden" gives
        // "a/".
        int dot = resourceName.lastIndexOf('.');
        return (dot > resourceName.lastIndexOf('/')) ? resourceName.substring(0, dot) : resourceName;
    }

    /**
     * Registers (or replaces) the resource under the ID.
     */
    protected synchronized void addResource(String resourceGroup, String resourceID, ResourceInfo ri) {
        // The map is keyed by ID alone, so the same ID registered from two groups keeps only the
        // last registration.
        m_resources.put(resourceID, ri);
    }

    /**
     * Registers every entry of the jar whose file name matches one of the wildcard patterns. The
     * jar stays open (m_jarsToClose) so the entries can be loaded later.
     */
    protected void loadResourceFilesFromJar(String resourceGroup, File jarFile, String[] patterns) throws IOException {
        JarFile jar = new JarFile(jarFile);
        // The jar is recorded before scanning, so closeResources closes it even if the scan fails
        // partway.
        m_jarsToClose.add(jar);
        PatternMatcher[] matchers = PatternMatcher.of(patterns, true);
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            // Patterns test only the entry's file name after its last '/', case-sensitively, while
            // the ID keeps the full entry path: "res/x/a.pck" with pattern "*.pck" registers
            // "res/x/a".
            if (!entry.isDirectory() && PatternMatcher.matchesAny(matchers, name.substring(name.lastIndexOf('/') + 1))) {
                addResource(resourceGroup, toResourceID(name), new JarResourceInfo(resourceGroup, jarFile, jar, entry));
            }
        }
    }

    /**
     * Registers the files of dir whose names match one of the wildcard patterns, and those of its
     * sub-directories when traverseSubDirectories is set.
     */
    protected void loadResourceFiles(String resourceGroup, File dir, String[] patterns, boolean traverseSubDirectories)
            throws IOException {
        // Starts with an empty relative directory, so files directly in dir get IDs without a
        // prefix.
        loadResourceFiles(resourceGroup, dir, "", PatternMatcher.of(patterns, true), traverseSubDirectories);
    }

    private void loadResourceFiles(String resourceGroup, File dir, String relDir, PatternMatcher[] matchers,
            boolean traverseSubDirectories) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null when dir cannot be listed; that becomes an IOException, also for a
        // sub-directory, which ends the whole walk with the files seen so far already registered.
        if (files == null) {
            throw new IOException("Unable to list the directory " + dir.getAbsolutePath());
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (traverseSubDirectories) {
                    // Builds the '/'-separated relative path: "" with "x" gives "x", then "x" with
                    // "y" gives "x/y".
                    loadResourceFiles(resourceGroup, f, relDir.isEmpty() ? f.getName() : relDir + "/" + f.getName(),
                            matchers, true);
                }
            } else if (PatternMatcher.matchesAny(matchers, f.getName())) {
                // Matching uses the bare file name, not the relative path.
                loadResourceFile(resourceGroup, f, relDir);
            }
        }
    }

    /**
     * Registers one file; relDir is its directory relative to the group's ('/'-separated, "" for
     * the group directory itself) and becomes part of its ID.
     */
    protected void loadResourceFile(String resourceGroup, File file, String relDir) {
        // Example: relDir "x/y" and file "a.pck" give the name "x/y/a.pck" and the ID "x/y/a".
        String name = ((relDir == null) || relDir.isEmpty()) ? file.getName() : relDir + "/" + file.getName();
        // The file's modification time at registration is the baseline; a later change in that
        // time makes the next request load the file again.
        addResource(resourceGroup, toResourceID(name),
                new LoadedFileResourceInfo<>(this, resourceGroup, file, file.lastModified()));
    }

    /**
     * The group of the resource, or null when the ID is not registered.
     */
    protected synchronized String getResourceGroup(String resourceID) {
        ResourceInfo ri = m_resources.get(resourceID);
        return (ri == null) ? null : ri.m_group;
    }

    /**
     * The registered IDs, as a snapshot.
     */
    protected synchronized Iterator<String> getResourceNames() {
        // The copy is made under the lock, so iterating it is unaffected by later registrations or
        // removals.
        return new ArrayList<>(m_resources.keySet()).iterator();
    }

    protected synchronized void removeResource(String resourceID) {
        m_resources.remove(resourceID);
    }

    protected void setEncoding(String encoding) {
        m_encoding = encoding;
    }

    /**
     * Closes the jars opened by loadResourceFilesFromJar. Their entries stay registered, but only
     * those already loaded can still be returned.
     */
    protected void closeResources() {
        // Iterates over the copy-on-write list, so registering a jar from another thread does not
        // disturb the loop.
        for (JarFile jar : m_jarsToClose) {
            IOTools.quietClose(jar);
        }
        m_jarsToClose.clear();
    }

    /**
     * Registration of a resource kept in a file: its group, file and the file time the loaded
     * resource reflects. The resource is loaded again when the file's time changes (a file that
     * is gone keeps the resource already loaded).
     */
    protected class ResourceInfo {

        protected final String m_group;
        protected final File m_file;
        /**
         * Source time that the current load reflects; it is updated after every successful load.
         */
        protected long m_time;
        /**
         * Stays null when caching is off, so every request loads again.
         */
        protected T m_resource;

        protected ResourceInfo(String group, File file, long time) {
            m_group = group;
            m_file = file;
            m_time = time;
        }

        protected synchronized T getResource() throws IOException {
            long time = currentTime();
            // Reuse needs a cached resource and either an unchanged time or a vanished source
            // (time 0). Example: registered at time 100, the first call loads because m_resource
            // is null; after the file is touched to time 200 it loads again; after the file is
            // deleted the time is 0 and the old resource is kept.
            if ((m_resource != null) && ((time == m_time) || (time == 0))) {
                return m_resource;
            }
            // If load throws, m_time and m_resource keep their old values, so the next call tries
            // again.
            T resource = load();
            m_time = time;
            if (m_cacheResources) {
                m_resource = resource;
            }
            return resource;
        }

        /** The time of the resource's source now; 0 when it is gone. */
        protected long currentTime() {
            // File.lastModified gives 0 for a missing file, which getResource reads as a vanished
            // source.
            return m_file.lastModified();
        }

        protected T load() throws IOException {
            return loadResource(m_file, m_group);
        }
    }

    /**
     * Registration of a resource file, for use outside the manager's own code (owner is the
     * manager it is registered with).
     */
    public static class LoadedFileResourceInfo<R> extends FileResourceManager<R>.ResourceInfo {

        public LoadedFileResourceInfo(FileResourceManager<R> owner, String group, File file, long time) {
            // owner.super binds this registration to the given manager, so its loads use that
            // manager's loadResource and caching setting.
            owner.super(group, file, time);
        }
    }

    /**
     * Registration of a resource kept in an entry of an open jar.
     */
    private class JarResourceInfo extends ResourceInfo {

        private final JarFile m_jar;
        private final JarEntry m_entry;

        JarResourceInfo(String group, File jarFile, JarFile jar, JarEntry entry) {
            // m_file is the jar file itself, and the entry's time is the baseline.
            super(group, jarFile, entry.getTime());
            m_jar = jar;
            m_entry = entry;
        }

        /** An entry does not change while its jar is open. */
        @Override
        protected long currentTime() {
            // Always equals m_time, so once an entry is cached it is never loaded again, even
            // after closeResources.
            return m_time;
        }

        @Override
        protected T load() throws IOException {
            // Reads through the open JarFile; once the jar is closed, this throws, and getResource
            // logs the failure and returns null.
            try (InputStream is = m_jar.getInputStream(m_entry)) {
                // Passes the full entry path as the resource name.
                return loadResource(is, m_group, m_entry.getName());
            }
        }
    }
}
