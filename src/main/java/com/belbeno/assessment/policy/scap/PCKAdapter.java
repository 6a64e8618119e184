/*
 * Base for translators that turn content into PCK text. A subclass writes each check by calling
 * writeStart, then feeding the body through a transformer handler from the templates manager, then
 * calling writeFinish. The two-argument translate delegates to the full form with no local source
 * alias. Skipped definition IDs are loaded once per instance from a classpath properties file into
 * m_skippedDefs.
 */
package com.belbeno.assessment.policy.scap;

import com.belbeno.model.scap.IValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

public abstract class PCKAdapter<T> implements ITranslateableContent<T, PCK> {

	public static final String METADATA_TAG_NAME = "Metadata";
	public static final String METADATA_ID_ATTRIBUTE = "id";
	public static final String CVE_SOURCE_NAME = "CVE";
	public static final String METADATA_SOURCE_ATTRIBUTE = "source";
	@Override
	public int translate(IPersistenceHandler<PCK> handler, String checkPath, int frameworkId) throws TranslatorException {
		return this.translate(handler, checkPath, null, frameworkId);
	}
	
	protected static final String NOT = "not";

	protected static final String OPEN_OPERATOR = "<%s>";
	protected static final String OPEN_OPERATOR_NL = "<%s>\n";
	protected static final String CLOSE_OPERATOR = "</%s>\n";
	private static final String PCK_TAG = "PolicyCheck id=\"%s/%s\" scope=\"node\" framework=\"%s\" version=\"%s\"";
	private static final String PCK_TAG_WITH_CLASS = "PolicyCheck id=\"%s/%s\" scope=\"node\" framework=\"%s\" version=\"%s\" class=\"%s\"";
	protected static final String DEP_CHECKS_TAG = "PolicyResult";
	protected static final String RESULTS_TAG = "result id=\"%s/%s\"";
	protected static final String STATUS_TAG = "status";
	protected static final String OVAL_CRITERIA_TAG = "OvalCriteria";

	protected final ITemplatesManager m_templatesMgr;

	protected IValidator m_validator;

	protected PCKAdapter(ITemplatesManager templatesManager) {
		this.m_templatesMgr = templatesManager;
	}

	/**
	 * The argument order here puts testRef before testType, unlike ITemplatesManager; the call
	 * below passes them in the manager's order. Only a TransformerConfigurationException is turned
	 * into an UnsupportedElementException; runtime exceptions from the manager pass through
	 * unchanged.
	 */
	protected TransformerHandler getTransformerHandler(Writer pckWriter,
			final String testRef, final String testType) throws UnsupportedElementException
			 {
		TransformerHandler transformerHandler = null;

		try {
			transformerHandler = this.m_templatesMgr.getTransformerHandler(pckWriter, testType, testRef);
		} catch (TransformerConfigurationException e) {
			throw new UnsupportedElementException("Unknown test type: " + testType + " related to test: " + testRef);
		}

		return transformerHandler;
	}

	protected void writeStart(final Writer pckWriter, final String defID,
			final String checkPath, final int frameworkId,
			final BigInteger definitionVersion) throws IOException {

		// Example: checkPath "defs", defID "oval:a:def:1", framework 3 and version 2 write
		// <PolicyCheck id="defs/oval-a-def-1" scope="node" framework="3" version="2"> followed by
		// a newline.
		pckWriter.write(String.format(OPEN_OPERATOR_NL,
				String.format(PCK_TAG, checkPath, PCK.getSanitizedID(defID),
						frameworkId, definitionVersion)));
	}

	protected void writeStart(final Writer pckWriter, final String defID,
			final String checkPath, final int frameworkId,
			final BigInteger definitionVersion, String className) throws IOException {

		// Same as the other writeStart, with a trailing class attribute holding className.
		pckWriter.write(String.format(OPEN_OPERATOR_NL,
				String.format(PCK_TAG_WITH_CLASS, checkPath, PCK.getSanitizedID(defID),
						frameworkId, definitionVersion, className)));
	}

	protected void writeFinish(Writer pckWriter) throws IOException {
		// Takes the element name from the first word of PCK_TAG, so this always writes
		// </PolicyCheck> plus a newline, which closes either writeStart form.
		pckWriter.write(String.format(CLOSE_OPERATOR, PCK_TAG.split(" ", 2)[0]));

	}
	
	protected void loadSkippedDefinitions() throws IOException {
		// An empty m_props means nothing has been loaded yet, so a properties file with no entries
		// is read again on every call.
		if(m_props.isEmpty()) {
			BufferedReader reader = null;
			try {
				// Resolved relative to this class's package on the classpath.
				InputStream skippedStream = PCKAdapter.class.getResourceAsStream("SkippedOVALDefs.properties");
				if(skippedStream == null) {
					throw new IOException("Unable to load skipped defs list.");
				}
				reader = new BufferedReader(new InputStreamReader(skippedStream));
				m_props.load(reader);
				for(Map.Entry<Object, Object> entry : m_props.entrySet()) {
					// Only the values are kept as skipped definition IDs; the keys are ignored.
					m_skippedDefs.add((String) entry.getValue());
				}
			} finally {
				if(reader != null) {
					reader.close();
				}
			}
		}
	}
	
	protected final Properties m_props = new Properties();
	protected final Set<String> m_skippedDefs = new HashSet<>();

}
