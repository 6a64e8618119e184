package com.belbeno.plugin.oval.common;

import java.io.IOException;

/**
 * Access to the file system of a target for the OVAL file objects.
 */
public interface IOvalFileSystemAccessService {

    /**
     * Get the service type bit of this service.
     */
    long getServiceType();

    /**
     * Get the file system delimiter of the target operating system.
     */
    String getDelimiter();

    /**
     * Get the path part (the directory) of a file path.
     */
    String resolvePath(String filepath);

    /**
     * Get the file name part of a file path.
     */
    String resolveFilename(String filepath);

    /**
     * Search files matching the OVAL file object criteria (filepath, or path and filename, each
     * with its operation; null when not given) and pass each one found to the callback.
     *
     * @throws IOException if the target cannot be searched.
     */
    void findFiles(String filepathString, OvalOperationEnumeration filepathOp, String pathString,
            OvalOperationEnumeration pathOp, String filenameString, OvalOperationEnumeration filenameOp,
            int max_depth, String recurse, String recurse_direction, String recurse_file_system,
            String windows_view, IOvalFileSearchCallback callback) throws IOException;

    /**
     * Get the text content of a file, at most maxSize bytes of it.
     *
     * @throws IOException if the file cannot be read.
     */
    String getFileContent(String filepath, int maxSize) throws IOException;

    /**
     * Release the connection to the target.
     */
    void close() throws Throwable;
}
