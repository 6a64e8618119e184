package com.belbeno.assessment.policy.scap;

/**
 * Thrown when content cannot be translated.
 *
 */
public class TranslatorException extends Exception {

	public TranslatorException(String msg) {
		super(msg);
	}
	/**
	 * The message is taken from cause.toString().
	 */
	public TranslatorException(Throwable cause) {
		super(cause);
	}
}
