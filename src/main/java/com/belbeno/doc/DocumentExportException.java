/*
 * Reports a failed export, such as an unsupported format or a transformer error, with its cause
 * when known.
 */
package com.belbeno.doc;

public class DocumentExportException extends Exception
{
    public DocumentExportException(String message)
    {
        super(message);
    }

    public DocumentExportException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
