package com.belbeno.framework.plugin.oval.result;

/**
 * The schema an item type belongs to (see {@link OvalItem#getNamespace()}).
 */
public enum OvalResultSchema {
    // Items of the asset configuration collected while scanning (file content, command runs).
    ASSET_CONFIGURATION,
    // Items of the OVAL independent schema (textfilecontent).
    INDEPENDENT
}
