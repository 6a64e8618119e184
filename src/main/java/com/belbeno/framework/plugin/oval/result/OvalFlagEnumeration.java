/*
 * Lists the possible outcomes of collecting an OVAL object's items.
 */
package com.belbeno.framework.plugin.oval.result;

/**
 * The OVAL flag of a collected object: the outcome of collecting its items.
 */
public enum OvalFlagEnumeration {
    ERROR,
    COMPLETE,
    INCOMPLETE,
    DOES_NOT_EXIST,
    NOT_COLLECTED,
    NOT_APPLICABLE
}
