package com.belbeno.assessment.policy.repositories;

/**
 * Thrown by updateCustomResource when neither the scoped nor the local ID is registered. It
 * carries the group and local ID.
 */
public class MissingResourceException extends Exception {

	private String m_resourceGroup;
	private String m_resourceID;

	public MissingResourceException(String message, String resourceGroup, String resourceID) {
		super(message);
		m_resourceGroup = resourceGroup;
		m_resourceID = resourceID;
	} // MissingResourceException(..)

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

} // MissingResourceException
