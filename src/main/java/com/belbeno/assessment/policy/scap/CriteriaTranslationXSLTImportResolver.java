package com.belbeno.assessment.policy.scap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves xsl:import and xsl:include hrefs against the directory given here only; the base
 * argument is never used.
 */
public class CriteriaTranslationXSLTImportResolver implements URIResolver {

	public CriteriaTranslationXSLTImportResolver(File xsltSourcePath) {
		this.m_xsltSourcePath = xsltSourcePath;
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		Source xsltSource = null;

		// resolve the imported XSL Transform against the base directory
		File fullXSLTPath = new File(m_xsltSourcePath, href);

		// If the full path to the transform is not
		// under the directory specified in the constructor, reject it
		try {
			// Canonical paths resolve ".." and symbolic links before the test. Path.startsWith
			// compares whole name elements, so a sibling such as "xslt2" does not count as being
			// under "xslt".
			if (!fullXSLTPath.getCanonicalFile().toPath().startsWith(m_xsltSourcePath.getCanonicalFile().toPath())) {
				throw new IllegalArgumentException(
						"XSLT canonical path must be child of specified base directory.");
			}
		} catch (IOException e1) {
			// Path problems surface as an unchecked IllegalArgumentException, while a missing file
			// below surfaces as TransformerException.
			throw new IllegalArgumentException("Error occured testing XSLT canonical path.", e1);
		}

		// If the translation file doesn't exist or isn't a file throw exception
		if (!fullXSLTPath.isFile()) {
			throw new TransformerException("Translation file does not exist: " + fullXSLTPath.getAbsolutePath());
		}
		
		try {
			// This method never closes the stream; it is handed over inside the returned Source.
			xsltSource = new StreamSource(new BufferedInputStream(new FileInputStream(fullXSLTPath)));
		} catch (FileNotFoundException e) {
			throw new TransformerException("Translation directory could not be opened: " + fullXSLTPath.getAbsolutePath());
		}
		return xsltSource;
	}

	private File m_xsltSourcePath;

}
