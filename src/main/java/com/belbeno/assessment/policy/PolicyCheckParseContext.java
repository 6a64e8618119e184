/*
 * Gives policy plugins a parse context with logging. Every log overload ends in the three-argument
 * log, which passes level, source and message to the sink given at construction.
 */
package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.plugin.AbstractCheckParseContext;
import com.belbeno.framework.plugin.IHandlerManager;
import com.belbeno.framework.plugin.vulnck.MetaDataParser;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.ISessionEndpoint;

/**
 * <code>PolicyCheckParseContext</code> is a parse context for PolicyPlugins.
 * It provide logging and handler manager access those plugin.
 *
 */
public  class PolicyCheckParseContext
extends AbstractCheckParseContext
{
	/**
	 * The log sink to which messages will be sent.
	 */
	protected ILogSink       m_logSink;
	
	public void  log(final String message)                              { log("PolicyCheckParseContext", message);                          }
	public void  logDebug(final String message){ log(1048577L, message);    }
	/**
	 * Endpoint overloads put the endpoint's string form in brackets before the message and use the
	 * class name as the source.
	 */
	public void  log(final ISessionEndpoint endPoint, final String message)     { log("PolicyCheckParseContext", "[" + endPoint.toString() + "] " + message); }
	public void  log(final INetworkNode endPoint, final String message) { log("PolicyCheckParseContext", "[" + endPoint.toString() + "] " + message); }

	public void log(final String source, final String mesage)
	{
		// Callers that give only a source and message all get this one fixed level.
		log(524289L, source, mesage);
	}
	
	public void  log(final long level, final String msg) { log(level, "PolicyCheckParseContext", msg); }

	public void log(final long level, final String source, final String message) {
		// The sink may be null; messages are then dropped instead of throwing.
		if (m_logSink != null) {
			m_logSink.log(level, source, message);
		}
	}

	public PolicyCheckParseContext(final IHandlerManager handlerMgr, final MetaDataParser metadataParser, final ILogSink logSink){
		super(handlerMgr, metadataParser);
		m_logSink = logSink;
	}
}
