/*
 * Gives a SAX handler that writes to the given writer, chosen by test type and given the test
 * reference.
 */
package com.belbeno.assessment.policy.scap;

import java.io.Writer;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

public interface ITemplatesManager {
	TransformerHandler getTransformerHandler(Writer pckWriter, String testType,
			String testRef) throws TransformerConfigurationException;
}
