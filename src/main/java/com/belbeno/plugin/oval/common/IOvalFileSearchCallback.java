/*
 * Callback contract that receives the results of a file search one at a time.
 */
package com.belbeno.plugin.oval.common;

/**
 * Receives the files found by {@link IOvalFileSystemAccessService#findFiles}, one call per file.
 */
public interface IOvalFileSearchCallback {

    void handle(IOvalFileSearchResult result);
}
