/*
 * Applies one regular expression to a whole string and copies chosen capture groups into a
 * parameter map under their names. Names are registered with addParamSpec before parse is called.
 */
package com.belbeno.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a string against a regular expression and names its capture groups.
 */
public class PatternParser {

    private final Pattern m_pattern;

    /** Capture group number to parameter name. */
    private final Map<Integer, String> m_paramSpecs = new TreeMap<>();

    public PatternParser(String regex) {
        m_pattern = Pattern.compile(regex);
    }

    /**
     * Names the value of capture group 'group'.
     */
    public void addParamSpec(int group, String name) {
        // Naming the same group a second time replaces the first name.
        m_paramSpecs.put(group, name);
    }

    /**
     * When the whole string matches, puts each named group that matched into params (groups that
     * did not take part are left out) and returns true; otherwise leaves params alone.
     */
    public boolean parse(String s, Map<String, String> params) {
        Matcher m = m_pattern.matcher(s);
        if (!m.matches()) {
            return false;
        }
        for (Map.Entry<Integer, String> spec : m_paramSpecs.entrySet()) {
            // Group numbers beyond the expression's group count are skipped instead of throwing.
            // Example: regex (\d+)-(\w+)? on "12-" with group 1 named id and group 2 named tag
            // puts only id=12.
            String value = (spec.getKey() <= m.groupCount()) ? m.group(spec.getKey()) : null;
            if (value != null) {
                // Entries from earlier calls stay in params, and a key with the same name is
                // overwritten.
                params.put(spec.getValue(), value);
            }
        }
        return true;
    }
}
