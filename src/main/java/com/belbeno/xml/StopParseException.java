package com.belbeno.xml;

import org.xml.sax.SAXException;

/**
 * Thrown by a SAX handler to end parsing early once it has read what it needs.
 */
public class StopParseException extends SAXException
{
    public StopParseException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
