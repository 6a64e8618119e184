/*
 * Carries a failure met while reading a benchmark: a message, an optional code from the nested
 * enum and any number of string arguments. getArguments returns those arguments, with the cause's
 * message appended last when a cause is set.
 */
package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

import java.util.ArrayList;

public class XCCDFParsingException extends Exception
{
    /**
     * Each of the sixteen codes here is placed in the INVALID_DATA category, which getCategory
     * returns unchanged.
     */
    public enum ErrorCode implements IErrorCode
    {
        INVALID_CHARACTER(ErrorCategory.INVALID_DATA),
        MISSING_REFERENCE_CHECK(ErrorCategory.INVALID_DATA),
        INVALID_CHECK_SYSTEM(ErrorCategory.INVALID_DATA),
        MISSING_REFERENCE(ErrorCategory.INVALID_DATA),
        INVALID_PARENT_TYPE(ErrorCategory.INVALID_DATA),
        REQUIREMENT_REFERENCE_VALIDITY(ErrorCategory.INVALID_DATA),
        REQUIREMENT_REFERENCE_NON_GROUPRULE(ErrorCategory.INVALID_DATA),
        CONFLICT_REFERENCE_VALIDITY(ErrorCategory.INVALID_DATA),
        CONFLICT_REFERENCE_NON_GROUPRULE(ErrorCategory.INVALID_DATA),
        VALUE_NOT_CREATED(ErrorCategory.INVALID_DATA),
        INCORRECT_EXTENSION(ErrorCategory.INVALID_DATA),
        INFINITE_LOOP_DETECTED(ErrorCategory.INVALID_DATA),
        DUPLICATE_PROFILE_ID(ErrorCategory.INVALID_DATA),
        VALUE_SELECTOR_TAG(ErrorCategory.INVALID_DATA),
        INVALID_CPE_PLATFORM(ErrorCategory.INVALID_DATA),
        NO_VALUE_IN_VALUE(ErrorCategory.INVALID_DATA),;

        private ErrorCategory m_category;

        private ErrorCode(ErrorCategory category)
        {
            this.m_category = category;
        }

        @Override
        public ErrorCategory getCategory()
        {
            return m_category;
        }

        @Override
        public String getErrorName()
        {
            // getClass() on these constants is ErrorCode, so INVALID_CHARACTER yields
            // "xccdf.errorcode.invalid_character".
            return "xccdf." + getClass().getSimpleName().toLowerCase() + "." + this.name().toLowerCase();
        }

    }

    /**
     * Arguments are copied into m_args in the order given; a null errorCode is kept, and
     * hasErrorCode then reports false.
     */
    public XCCDFParsingException(final String msg, final ErrorCode errorCode, final String ... args)
    {
        super(msg);
        for(String arg : args)
        {
            m_args.add(arg);
        }

        this.m_errorCode = errorCode;
    }

    public boolean hasErrorCode()
    {
        return m_errorCode != null;
    }

    public ErrorCode getErrorCode()
    {
        return m_errorCode;
    }

    public Object[] getArguments()
    {
        // Builds a fresh list on each call, so changing the returned array never touches m_args.
        ArrayList<String> args = new ArrayList<String>();
        if (m_args != null) args.addAll(m_args);
        // With arguments "a" and "b" and a cause whose message is "x", the result is ["a", "b",
        // "x"].
        if (getCause() != null) args.add(getCause().getMessage());
        return args.toArray();
    }

    private ArrayList<String> m_args = new ArrayList<String>();
    private ErrorCode m_errorCode;
}
