package com.belbeno.assessment.policy.repositories;

/**
 * Thrown when a registered resource has no file on disk to rewrite or delete. It carries the group
 * and local ID.
 */
public class ImmutableResourceException extends Exception {

	private String m_resourceGroup;
	private String m_resourceID;

	public ImmutableResourceException(String msg, String resourceGroup, String resourceID) {
		super(msg);
		m_resourceGroup = resourceGroup;
		m_resourceID = resourceID;
	} // ImmutableResourceException(..)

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

} // ImmutableResourceException
