/*
 * Exposes the identity and descriptive attributes of a parsed OVAL object element.
 */
package com.belbeno.framework.plugin.oval;

/**
 * An OVAL object: what to collect on a target.
 */
public interface IOvalObject {

    /**
     * The object type name: the tag without "_object", e.g. "file".
     */
    String getName();

    String getID();

    String getVersion();

    String getComment();

    boolean isDeprecated();
}
