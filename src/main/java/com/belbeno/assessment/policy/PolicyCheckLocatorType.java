package com.belbeno.assessment.policy;

/**
 * Declares no fields or methods; each constant serves only as a tag.
 */
public enum PolicyCheckLocatorType {
	/**
	 * Implements external locators.
	 *
	 */
	EXTERNAL,
	/**
	 * Implements external all locators.
	 */
	EXTERNAL_ALL,
	/**
	 * Implements inline locators.
	 */
	INLINE
}
