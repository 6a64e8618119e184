/*
 * Compiles every stylesheet in one directory whose name ends in -pck.xslt into a cached Templates
 * keyed by test type. Each request then gets a fresh SAX TransformerHandler that writes to the
 * caller's writer. Imports inside the stylesheets go through
 * CriteriaTranslationXSLTImportResolver, which is tied to the same directory.
 */
package com.belbeno.assessment.policy.scap;

import java.io.File;
import java.io.FileFilter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class PCKTemplatesManager implements ITemplatesManager {

	public PCKTemplatesManager(File xsltDir) throws TransformerConfigurationException {
		// Set before compiling so that imports read while building the templates already go
		// through the resolver.
		m_stf.setURIResolver(new CriteriaTranslationXSLTImportResolver(xsltDir));

		File[] xsltFiles = xsltDir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				final boolean result;
				if(pathname.getName().endsWith(PCK_XSLT_EXTENSION)) {
					result = true;
				} else {
					result = false;
				}
				return result;
			}
		});

		// listFiles returns null when the path is not a readable directory.
		if(xsltFiles == null) {
			throw new TransformerConfigurationException("An error occured opening: " + xsltDir.getAbsolutePath());
		}
		
		for(File xsltFile : xsltFiles) {
			Source stylesheetSource = new StreamSource(xsltFile);
			// Strips the suffix, so "file-pck.xslt" yields the test type "file".
			String testType = xsltFile.getName().substring(0, xsltFile.getName().length() - PCK_XSLT_EXTENSION.length());
			// A stylesheet that fails to compile aborts the whole constructor.
			Templates cachedXSLT = m_stf.newTemplates(stylesheetSource);
			m_templates.put(testType, cachedXSLT);
		}
	}


	@Override
	public TransformerHandler getTransformerHandler(Writer pckWriter, final String testType, final String testRef) throws TransformerConfigurationException {
		Result outputResult =  new StreamResult(pckWriter);

		Templates transformTemplate = m_templates.get(testType);
		if (transformTemplate == null) {
			// An unknown type raises IllegalArgumentException, not the declared checked exception.
			throw new IllegalArgumentException("No stylesheet loaded for: " + testType);
		}
		// A new handler is made for each call, while the compiled Templates are shared.
		TransformerHandler transformHandler = m_stf.newTransformerHandler(transformTemplate);		
		transformHandler.setResult(outputResult);

		Transformer trans = transformHandler.getTransformer();

		trans.setParameter("testRef", testRef);
		trans.setParameter("testType", testType);

		return transformHandler;
	}

	private Map<String, Templates> m_templates = new HashMap<>();

	protected static final String PCK_XSLT_EXTENSION = "-pck.xslt";

	/**
	 * Field initializers run before the constructor body, so the factory already exists when the
	 * constructor uses it.
	 */
	private SAXTransformerFactory m_stf = (SAXTransformerFactory) TransformerFactory.newInstance();
}
