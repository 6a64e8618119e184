/*
 * Offers static file and stream helpers, most of them thin wrappers over java.nio, InputStream or
 * Commons IO. extractArchive walks the zip entries in order and skips excluded names. It refuses
 * any entry whose normalized destination leaves the target, and copies each file through one
 * shared buffer while counting bytes against a per-entry limit and a running total.
 * getRelativeFileName only normalizes paths, while under resolves them canonically.
 */
package com.belbeno.io;

import com.belbeno.util.PatternMatcher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * File and stream helpers.
 */
public final class IOTools {

    private IOTools() {
    }

    /**
     * Extracts the zip archive into targetDir. Entries matching one of the excluded wildcard
     * patterns (case-insensitive) are skipped. Fails with IOException, leaving what was already
     * written, when an entry would land outside targetDir, when an entry holds more than
     * maxEntrySize bytes or when all entries together hold more than maxTotalSize bytes (the
     * bytes actually read are counted, not the sizes the archive claims).
     */
    public static void extractArchive(Path archive, Path targetDir, long maxEntrySize, long maxTotalSize,
            String[] excludedPatterns) throws IOException {
        // Exclusions are tested on the raw entry name first, so an excluded entry is neither
        // checked against the root nor counted toward the limits.
        PatternMatcher[] excluded = PatternMatcher.of(excludedPatterns, false);
        Path root = targetDir.toAbsolutePath().normalize();
        long total = 0;
        byte[] buf = new byte[8192];
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (PatternMatcher.matchesAny(excluded, entry.getName())) {
                    continue;
                }
                // normalize removes "." and "..". With root /t, "a/../../x" becomes /x and is
                // rejected below, while "a/../b" becomes /t/b and is allowed. An absolute entry
                // name replaces root entirely and fails the same test.
                Path dest = root.resolve(entry.getName()).normalize();
                // Path.startsWith compares whole name elements, so /tx does not count as lying
                // under /t.
                if (!dest.startsWith(root)) {
                    throw new IOException("Archive entry is outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                    continue;
                }
                // Parent folders are created here because a zip need not list directory entries
                // before the files inside them.
                Files.createDirectories(dest.getParent());
                long size = 0;
                try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(dest)) {
                    // Both limits are checked before the write, so a chunk that crosses a limit is
                    // never written. With maxEntrySize 10 and 8-byte reads, the second read makes
                    // size 16 and throws, leaving 8 bytes on disk.
                    for (int n; (n = in.read(buf)) > 0;) {
                        size += n;
                        total += n;
                        if (size > maxEntrySize) {
                            throw new IOException("Archive entry " + entry.getName() + " exceeds " + maxEntrySize + " bytes.");
                        }
                        if (total > maxTotalSize) {
                            throw new IOException("Archive content exceeds " + maxTotalSize + " bytes.");
                        }
                        out.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Deletes the directory and everything below it; returns false if that failed.
     */
    public static boolean removeDirectory(Path dir) {
        return FileUtils.deleteQuietly(dir.toFile());
    }

    /**
     * The path of file relative to parentDir, '/'-separated ("" for parentDir itself). Throws
     * IllegalArgumentException when file is not under parentDir.
     */
    public static String getRelativeFileName(File file, File parentDir) {
        Path base = parentDir.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        // For file /a/b/c.txt and parentDir /a, the result is "b/c.txt".
        if (!path.startsWith(base)) {
            throw new IllegalArgumentException(file + " is not under " + parentDir);
        }
        return base.relativize(path).toString().replace(File.separatorChar, '/');
    }

    /**
     * Reads the rest of the stream; the stream is not closed.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Compares canonical paths: 1 when file is inside dir, 0 when it is dir, -1 otherwise.
     */
    public static int under(File dir, File file) throws IOException {
        // Canonical files resolve symbolic links and "..", unlike the plain normalization in
        // getRelativeFileName.
        Path d = dir.getCanonicalFile().toPath();
        Path f = file.getCanonicalFile().toPath();
        if (f.equals(d)) {
            return 0;
        }
        // The comparison is element-wise, so /a/bc is not inside /a/b and gives -1.
        return f.startsWith(d) ? 1 : -1;
    }

    /**
     * Copies src over dest, keeping src's modification time when preserveFileDate is set.
     */
    public static void copyFile(File src, File dest, boolean preserveFileDate) throws IOException {
        FileUtils.copyFile(src, dest, preserveFileDate);
    }

    /**
     * Copies the rest of in to out; neither stream is closed. Returns the number of bytes.
     */
    public static long pipeStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    /**
     * Closes, ignoring null and any IOException.
     */
    public static void quietClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
