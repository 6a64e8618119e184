package com.belbeno.assessment.policy.platform.specification;

/**
 * When attempting to describe the result of evaluating a 'platform' as per applicability checking, it may yield one of the following values which is otherwise not meant to
 * be confused with a string based reason code.
 */
public enum PlatformResultEnumeration
{
    APPLICABLE,

    NOT_APPLICABLE,

    /**
     * ERROR is its own outcome and is kept apart from NOT_APPLICABLE.
     */
    ERROR
}
