package com.belbeno.util;

import java.util.Properties;

/**
 * Reads typed settings from properties.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * Reads a long from props (the system properties when null). A missing or unparsable value
     * gives the default; a value outside [min, max] is clamped to it.
     */
    public static long getLong(String name, long min, long max, long defaultValue, Properties props) {
        String value = (props != null) ? props.getProperty(name) : System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Math.max(min, Math.min(max, Long.parseLong(value.trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
