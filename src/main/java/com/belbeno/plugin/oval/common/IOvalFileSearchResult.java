package com.belbeno.plugin.oval.common;

/**
 * One file found by a file search; each file system access service defines what it carries.
 */
public interface IOvalFileSearchResult {
}
