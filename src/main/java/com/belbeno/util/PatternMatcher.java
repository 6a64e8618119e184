/*
 * Compiles a wildcard pattern once into a regular expression and then tests whole strings against
 * it. The static helpers of and matchesAny apply the '?' and '*' convention to arrays of patterns.
 */
package com.belbeno.util;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Matches whole strings against a wildcard pattern, with one character standing for any single
 * character and another for any run of characters.
 */
public class PatternMatcher {

    private final Pattern m_pattern;

    public PatternMatcher(char singleWildcard, char multiWildcard, String pattern, boolean caseSensitive) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        // Runs of literal characters are quoted together, so regex metacharacters such as '.' or
        // '(' match only themselves. Example: "a.b*" becomes the quoted literal a.b followed by
        // .*.
        for (char c : pattern.toCharArray()) {
            if ((c == singleWildcard) || (c == multiWildcard)) {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                // The single wildcard stands for exactly one character, and the multiple wildcard
                // for any run, including an empty one.
                regex.append((c == singleWildcard) ? "." : ".*");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets wildcards match line breaks too; without case sensitivity, case folding also
        // covers non-ASCII letters.
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        m_pattern = Pattern.compile(regex.toString(), flags);
    }

    public boolean doesMatchPattern(String s) {
        // matches needs the whole string to fit: "*.pck" accepts "a.pck" but not "a.pck.bak".
        return m_pattern.matcher(s).matches();
    }

    /**
     * Matchers of the patterns, '?' standing for one character and '*' for any run.
     */
    public static PatternMatcher[] of(String[] patterns, boolean caseSensitive) {
        return Arrays.stream(patterns).map(p -> new PatternMatcher('?', '*', p, caseSensitive)).toArray(PatternMatcher[]::new);
    }

    public static boolean matchesAny(PatternMatcher[] matchers, String s) {
        // An empty matcher array matches nothing.
        return Arrays.stream(matchers).anyMatch(m -> m.doesMatchPattern(s));
    }
}
