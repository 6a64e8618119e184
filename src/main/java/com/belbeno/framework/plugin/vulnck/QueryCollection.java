/*
 * Extends LinkedHashSet, so queries keep their first-insertion order and an equal query added
 * again is ignored.
 */
package com.belbeno.framework.plugin.vulnck;

import java.util.LinkedHashSet;

/**
 * The queries (such as OVAL variable queries) that checks need answered from the target, in the
 * order they were first added, without duplicates.
 */
public class QueryCollection extends LinkedHashSet<Object>
{
    private static final long serialVersionUID = 1L;
}
