/*
 * Defines the six OVAL results and the rules that fold many results into one. combine counts
 * results by ordinal and first lets the operator decide where true or false alone settle the
 * outcome. Otherwise error, unknown and not evaluated win in that order, and only then is the
 * operator's rule applied to the true count. check maps item-check modes onto combine.
 */
package com.belbeno.framework.plugin.oval.result;

import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;

import java.util.Collection;

/**
 * The OVAL result of a definition, criteria, criterion or test, and the OVAL rules that combine
 * several results into one.
 */
public enum OvalResultEnumeration {
    TRUE("true"),
    FALSE("false"),
    ERROR("error"),
    UNKNOWN("unknown"),
    NOT_EVALUATED("not evaluated"),
    NOT_APPLICABLE("not applicable");

    /**
     * Get the OVAL string of this result.
     */
    public String getValue() {
        return m_value;
    }

    /**
     * true and false swap; every other result stays.
     */
    public OvalResultEnumeration negate() {
        switch (this) {
        case TRUE:
            return FALSE;
        case FALSE:
            return TRUE;
        default:
            return this;
        }
    }

    /**
     * Combine results by an OVAL operator (the OVAL operator truth tables). Not applicable results
     * do not count; with nothing else the result is not applicable.
     */
    public static OvalResultEnumeration combine(final OvalOperatorEnumeration operator,
            final Collection<OvalResultEnumeration> results) {
        final int[] counts = new int[values().length];
        for (final OvalResultEnumeration result : results) {
            ++counts[result.ordinal()];
        }
        final int trueCount = counts[TRUE.ordinal()];
        // This also holds for an empty collection, where both sides are 0. {NOT_APPLICABLE, FALSE}
        // goes on because the sizes differ.
        if (results.size() == counts[NOT_APPLICABLE.ordinal()]) {
            return NOT_APPLICABLE;
        }
        // The operator decides first where true or false results settle it alone.
        switch (operator) {
        case AND:
            if (counts[FALSE.ordinal()] > 0) {
                return FALSE;
            }
            break;
        case OR:
            if (trueCount > 0) {
                return TRUE;
            }
            break;
        case ONE:
            if (trueCount > 1) {
                return FALSE;
            }
            break;
        default:
            break;
        }
        // Reached only when the operator did not settle the result. AND over {TRUE, ERROR} has no
        // false, so it returns ERROR here. OR over {UNKNOWN, TRUE} has already returned TRUE
        // above.
        if (counts[ERROR.ordinal()] > 0) {
            return ERROR;
        }
        if (counts[UNKNOWN.ordinal()] > 0) {
            return UNKNOWN;
        }
        if (counts[NOT_EVALUATED.ordinal()] > 0) {
            return NOT_EVALUATED;
        }
        switch (operator) {
        case AND:
            return TRUE;
        case ONE:
            return trueCount == 1 ? TRUE : FALSE;
        case XOR:
            // XOR holds when the true count is odd: {TRUE, TRUE, FALSE} gives 2 and FALSE, while
            // {TRUE, FALSE} gives 1 and TRUE.
            return (trueCount & 1) == 1 ? TRUE : FALSE;
        default:
            // OR only arrives here with no true result, so it is FALSE.
            return FALSE;
        }
    }

    /**
     * Combine the results of several items by an OVAL check: all is AND, at least one is OR, only
     * one is ONE, none satisfy (and the deprecated none exist) is the negation of OR.
     */
    public static OvalResultEnumeration check(final OvalCheckEnumeration check,
            final Collection<OvalResultEnumeration> results) {
        switch (check) {
        case ALL:
            return combine(OvalOperatorEnumeration.AND, results);
        case AT_LEAST_ONE:
            return combine(OvalOperatorEnumeration.OR, results);
        case ONLY_ONE:
            return combine(OvalOperatorEnumeration.ONE, results);
        default:
            // Covers NONE_SATISFY and NONE_EXIST. {FALSE, FALSE} makes OR FALSE, which is negated
            // to TRUE. ERROR, UNKNOWN, NOT_EVALUATED and NOT_APPLICABLE pass through unchanged.
            return combine(OvalOperatorEnumeration.OR, results).negate();
        }
    }

    OvalResultEnumeration(final String value) {
        m_value = value;
    }

    private final String m_value;
}
