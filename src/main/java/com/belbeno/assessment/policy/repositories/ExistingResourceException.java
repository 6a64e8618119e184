package com.belbeno.assessment.policy.repositories;

/**
 * Thrown by createCustomResource when the ID is registered or its file exists. It carries the
 * group and local ID.
 */
public class ExistingResourceException extends Exception {

	private String m_resourceGroup;
	private String m_resourceID;

	public ExistingResourceException(String msg, String resourceGroup, String resourceID) {
		super(msg);
		m_resourceGroup = resourceGroup;
		m_resourceID = resourceID;
	} // ExistingResourceException(..)

	/**
	 * @return the value of m_resourceGroup
	 */
	public String getResourceGroup() {
		return m_resourceGroup;
	}

	/**
	 * @return the value of m_resourceID
	 */
	public String getResourceID() {
		return m_resourceID;
	}

} // ExistingResourceException
