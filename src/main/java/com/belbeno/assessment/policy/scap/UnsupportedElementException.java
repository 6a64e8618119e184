package com.belbeno.assessment.policy.scap;

/**
 * Thrown when the content contains an element that has no translation.
 *
 */
public class UnsupportedElementException extends TranslatorException {

	/**
	 * Extends TranslatorException, so catching TranslatorException also catches this.
	 */
	public UnsupportedElementException(String msg) {
		super(msg);
	}
	public UnsupportedElementException(Throwable cause) {
		super(cause);
	}

}
