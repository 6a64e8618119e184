/*
 * Signals a multitenant file system failure with a coded reason, a message and the arguments given
 * where it is thrown.
 */
package com.belbeno.assessment.policy.tenant;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

public class MultiTenantFileSystemException extends Exception
{

	public static enum ErrorCode implements IErrorCode
	{
		NAME_CONFLICT(ErrorCategory.UNAVAILABLE),
        EXTENSION_NOT_SUPPORTED(ErrorCategory.INVALID_DATA),
        EXTENSION_CLASS_NOT_SUPPORTED(ErrorCategory.INVALID_DATA),
        FILE_NOT_CREATED(ErrorCategory.UNAVAILABLE);
		
		private ErrorCategory m_category;
		private ErrorCode(ErrorCategory category)
		{
			m_category = category;
		}
		
		@Override
		public ErrorCategory getCategory() { return m_category; }
		
		@Override
		public String getErrorName()
		{
			// FILE_NOT_CREATED, for example, gives
			// multitenant-filesystem.errorcode.file_not_created.
			return "multitenant-filesystem." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
		}
	}
	
	private ErrorCode m_errorCode;
	private Object[] m_args;
	
	public MultiTenantFileSystemException(ErrorCode code, String msg, Object ...args)
	{
		super(msg);
		m_errorCode = code;
		// Keeps the varargs array itself, so getArguments returns that same array, which is empty
		// when no arguments were passed.
		m_args = args;
	}
	
	public Object[] getArguments()
	{
		return m_args;
	}
	
	public ErrorCode getErrorCode()
	{
		return m_errorCode;
	}
}
