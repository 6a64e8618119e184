package com.belbeno.assessment.policy.scan.asset.config.api;

/**
 * Represents the type of asset configuration datum that was collected.
 * 
 */
public enum AssetConfigDatumTypeEnum {

    /** Represents Windows Registry configuration data. */
    REGISTRY("registry"),

    /** Represents file related configuration data. */
    FILE("file"),
    
    /** Represents remotely executed command or program configuration data. */
    REMOTE_EXECUTION("remote_execution"),
    
    /** Represents file content configuration data. */
    FILE_CONTENT("file_content"),
    
    /** Represents data gathered using Windows Management Instrumentation Query Language. */
    WMI_QUERY_LANGUAGE("wql");
    
    /**
     * Serialized form returned by toString. It differs from name() for every constant, e.g. "wql"
     * versus WMI_QUERY_LANGUAGE.
     */
    private final String m_value;

    /**
     * Constructs the asset configuration datum types and associates a
     * string to assist with serialization.
     * 
     * @param value
     *      The asset configuration datum type as a string.
     */
    private AssetConfigDatumTypeEnum(String value) {
        m_value = value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns the lowercase serialization string, not the constant name. Code that needs the
        // constant name must call name().
        return m_value;
    }
}
