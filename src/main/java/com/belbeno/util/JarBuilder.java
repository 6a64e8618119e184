/*
 * Streams entries into a new jar file, skipping repeated entry names, and closes the underlying
 * stream only once. The builder accepts entries until close; after that, storeDataInJar throws.
 */
package com.belbeno.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Writes a new jar file entry by entry. The file is replaced on construction.
 */
public class JarBuilder implements Closeable {

    private JarOutputStream m_out;

    /** Names already written; a jar cannot hold an entry twice. */
    private final Set<String> m_entryNames = new HashSet<>();

    public JarBuilder(File jarFile) throws IOException {
        // FileOutputStream creates or truncates the file, so an existing jar at this path is
        // emptied right away.
        m_out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)));
    }

    /**
     * Writes 'size' bytes of data as the entry 'entryName' ('/'-separated). An entry already
     * written keeps its first data and the later one is skipped. The stream is not closed.
     */
    public void storeDataInJar(InputStream data, long size, String entryName) throws IOException {
        if (!isOpen()) {
            throw new IOException("The jar builder is closed.");
        }
        // Set.add returns false for a repeated name, and the method then returns without reading
        // the stream.
        if (!m_entryNames.add(entryName)) {
            return;
        }
        JarEntry entry = new JarEntry(entryName);
        // A negative size means the size is unknown, and the entry is written without a declared
        // size.
        if (size >= 0) {
            entry.setSize(size); // closeEntry fails if the stream gives another length
        }
        m_out.putNextEntry(entry);
        // Copies the stream to its end; transferTo leaves data open.
        data.transferTo(m_out);
        m_out.closeEntry();
    }

    public boolean isOpen() {
        return m_out != null;
    }

    @Override
    public void close() throws IOException {
        if (m_out != null) {
            try {
                m_out.close();
            } finally {
                // Cleared in finally, so the builder counts as closed even when close throws, and
                // a second close does nothing.
                m_out = null;
            }
        }
    }
}
