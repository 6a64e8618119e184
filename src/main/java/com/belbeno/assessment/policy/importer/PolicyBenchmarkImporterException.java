package com.belbeno.assessment.policy.importer;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to represent failures that occur when parsing
 * default benchmarks.
 * 
 */
public class PolicyBenchmarkImporterException extends RuntimeException
{
    /**
     * Every code falls in the INVALID_DATA category.
     */
    public enum ErrorCode implements IErrorCode
    {
        BENCHMARK_DEFINITION_PARSE_ISSUE( ErrorCategory.INVALID_DATA ),
        MISSING_BENCHMARK_FILE( ErrorCategory.INVALID_DATA ),
        MULTIPLE_BENCHMARKS( ErrorCategory.INVALID_DATA ),
        BENCHMARK_PARSE_ISSUE( ErrorCategory.INVALID_DATA ),
        VERSION_NOT_SUPPORTED( ErrorCategory.INVALID_DATA ),
        BENCHMARK_ID_REQUIRED( ErrorCategory.INVALID_DATA ),
        BENCHMARK_VERSION_REQUIRED( ErrorCategory.INVALID_DATA ),
        CHECK_NOT_SUPPORTED( ErrorCategory.INVALID_DATA ),
        INVALID_ARCHIVE_ENTRY( ErrorCategory.INVALID_DATA ),
        INVALID_ARCHIVE_FILE( ErrorCategory.INVALID_DATA ),
        ARCHIVE_ENTRY_UNDER_FOLDER( ErrorCategory.INVALID_DATA ),
        INVALID_ARCHIVE_ENTRY_SIZE( ErrorCategory.INVALID_DATA ),
        INVALID_ARCHIVE_SIZE( ErrorCategory.INVALID_DATA ),
        UNKNOWN_CATALOG_URI( ErrorCategory.INVALID_DATA ),
        UNKNOWN_COMPONENT( ErrorCategory.INVALID_DATA ),
        INVALID_OVAL_FILE( ErrorCategory.INVALID_DATA ),
        MULTIPLE_OVAL_FILES( ErrorCategory.INVALID_DATA ),
        INVALID_DATASTREAM( ErrorCategory.INVALID_DATA ),
        ;

        private ErrorCategory m_category;
        private ErrorCode( ErrorCategory category )
        {
            m_category = category;
        }


        /**
         * @return the ErrorCategory
         */
        @Override
        public ErrorCategory getCategory()
        {
            return m_category;
        }

        @Override
        public String getErrorName()
        {
            // getClass() on these constants is ErrorCode, so names look like
            // "benchmark.errorcode.missing_benchmark_file".
            return "benchmark." + getClass().getSimpleName().toLowerCase() + "."  + name().toLowerCase();
        }
    }
    
    
    public PolicyBenchmarkImporterException( ErrorCode errorCode )
    {
        super();
        m_errorCode = errorCode;
    }

    /**
     * Constructor
     * 
     * @param errorCode The error code
     * @param cause The cause of the exception
     */
    public PolicyBenchmarkImporterException( ErrorCode errorCode, Exception cause )
    {
        super( cause );
        m_errorCode = errorCode;
    }


    /**
     * Constructor for handling an argument related error
     * 
     * @param errorCode
     * @param arg
     */
    public PolicyBenchmarkImporterException( ErrorCode errorCode, String arg )
    {
        super();
        m_errorCode = errorCode;
        m_args.add( arg );
    }


    /**
     * Constructor for handling argument related errors.
     * 
     * @param errorCode The error code to process
     * @param args The arguments
     */
    public PolicyBenchmarkImporterException( ErrorCode errorCode, String... args )
    {
        // The arguments are stored in the order given.
        m_errorCode = errorCode;
        for( String arg : args )
        {
            m_args.add( arg );
        }
    }


    /**
     * Constructor for handling and argument and cause related error
     * 
     * @param errorCode The error code
     * @param arg The argument
     * @param cause The exception causing the error
     */
    public PolicyBenchmarkImporterException( ErrorCode errorCode, String arg, Exception cause )
    {
        super( cause );
        m_errorCode = errorCode;
        m_args.add( arg );
    }
    
    /**
     * The only constructor that sets a message; it leaves the error code null, so hasErrorCode()
     * returns false.
     */
    public PolicyBenchmarkImporterException( String message, Exception cause )
    {
        super( message, cause );
    }


    /**
     * @return True if this exception has an error code
     */
    public boolean hasErrorCode()
    {
        return m_errorCode != null;
    }


    /**
     * @return The error code associated with this exception
     */
    public ErrorCode getErrorCode()
    {
        return m_errorCode;
    }


    /**
     * @return The set of arguments to associate to this exception
     */
    public Object[] getArguments()
    {
        ArrayList<String> args = new ArrayList<String>();
        args.addAll( m_args );
        
        // The cause message goes last, after the explicit arguments. Args ["a"] with a cause
        // message "m" give ["a", "m"], and a null message is added as null.
        if ( getCause() != null )
        {
            args.add( getCause().getMessage() );
        }
        // Builds a new array on each call, so callers cannot change the stored arguments through
        // it.
        return args.toArray();
    }


    private ErrorCode m_errorCode = null;
    private List<String> m_args = new ArrayList<String>();
}
