package com.belbeno.assessment.policy.plugin.oval.collector;

import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;

/**
 * Oval plugins uses online collector to gather target host information and uploads them in zip
 * file(s). The assessment engine should know how to identify the filename of the produced zip file
 * by the OVAL plugin using PolicyCheck information.
 * 
 */
public enum OVALComponentEnumeration {

	/**
	 * OVAL plugin for compliance checks.
	 */
	OVAL_COMPLIANCE_COMPONENT("-oval-res"),

	/**
	 * OVAL plugin for patches.
	 */
	OVAL_PATCHES_COMPONENT("-patches-res"),

	/**
	 * OVAL plugin for CPE Inventory.
	 */
	CPE_INVENTORY_COMPONENT("-cpe-oval-res");

	/**
	 * Every suffix starts with '-', which getComponentResultFileName strips.
	 */
	private final String m_suffix;

	private final static String XML_EXTENSION = ".xml";

	/**
	 * Identify the OVAL component generating zip results based on the given PolicyCheck by
	 * determining the appropriate path in the policy source data. The PolicyCheck's source path
	 * will either contain "cpe-oval", "oval" or "patch" for CPE_INVENTORY_COMPONENT,
	 * OVAL_COMPLIANCE_COMPONENT, or OVAL_PATCHES_COMPONENT respectively.
	 * 
	 * @param policyCheckID The PolicyCheck for the check to run that may be an OVAL check type.
	 * @return The identified OVALComponentEnumeration, or <code>null</code> if the source is not
	 *         recognized or if policyCheckID is null
	 */
	public static OVALComponentEnumeration identifyOVALComponentFromPolicySource(PolicyCheckID policyCheckID) {
		// A null check, a null source or a null relative path all give null.
		if (policyCheckID == null)
			return null;
		PolicySource pcSrc = policyCheckID.getPolicySource();
		if ((pcSrc != null) && (pcSrc.getRelativePath() != null)) {
			// The "cpe-oval" test must come before "oval", because "cpe-oval" also contains
			// "oval". A path containing both "oval" and "patch" is classed as compliance.
			if (pcSrc.getRelativePath().contains("cpe-oval")) {
				// cpe
				return CPE_INVENTORY_COMPONENT;
			} else if (pcSrc.getRelativePath().contains("oval")) {
				// oval
				return OVAL_COMPLIANCE_COMPONENT;
			} else if (pcSrc.getRelativePath().contains("patch")) {
				// patch
				return OVAL_PATCHES_COMPONENT;
			} else {
				return null;
			}
		}

		return null;
	}

	/**
	 * Get the result file name suffix.
	 * 
	 * @return A string.
	 */
	public String getComponentResultFileSuffix() {
		return m_suffix;
	}

	/**
	 * Get the filename of OVAL related plugins that contains the results of the
	 * collection. Example of OVAL component results filename is "cpe-oval-res.xml"
	 * 
	 * @return A string.
	 */
	public String getComponentResultFileName() {
		// The leading '-' is dropped. For example, "-cpe-oval-res" becomes "cpe-oval-res.xml".
		return m_suffix.substring(1) + XML_EXTENSION;
	}

	/**
	 * Enumeration constructor.
	 * 
	 * @param suffix The result file name suffix.
	 */
	OVALComponentEnumeration(final String suffix) {

		m_suffix = suffix;
	}
}
