/*
 * Lists four scoring models, each pairing a URN with a short name; the getters return either form,
 * so callers can match a model by URN or by name.
 */
package com.belbeno.assessment.policy.scap.xccdf;

public enum XCCDFScoringModel {

	DEFAULT("urn:xccdf:scoring:default", "default"),
	FLAT("urn:xccdf:scoring:flat", "flat"),
	FLAT_UNWEIGHTED("urn:xccdf:scoring:flat-unweighted", "flat-unweighted"),
	ABSOLUTE("urn:xccdf:scoring:absolute", "absolute");

	private final String m_modelURI;
	private final String m_modelName;

	public String getModelURI(){
		return m_modelURI;
	}

	public String getModelName(){
		return m_modelName;
	}

	XCCDFScoringModel(final String modelURI, final String modelName) {
		this.m_modelURI = modelURI;
		this.m_modelName = modelName;
	}

}
