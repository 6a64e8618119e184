package com.belbeno.assessment.policy.repo;

import com.belbeno.nex.system.repo.RepositoryException;

/**
 * Repository failure for policy benchmarks. It adds no state and only passes a message or cause to
 * RepositoryException.
 */
public class PolicyBenchmarkRepositoryException extends RepositoryException {

	/**
	 * Construct a new exception instance.
	 */
	public PolicyBenchmarkRepositoryException() {
	} // PolicyBenchmarkRepositoryException

	/**
	 * Construct a new exception instance.
	 * 
	 * @param message
	 *            - the exception message
	 */
	public PolicyBenchmarkRepositoryException(String message) {
		super(message);
	} // PolicyBenchmarkRepositoryException

	/**
	 * Construct a new exception instance.
	 * 
	 * @param cause
	 *            - the exception cause
	 */
	public PolicyBenchmarkRepositoryException(Exception cause) {
		super(cause);
	} // PolicyBenchmarkRepositoryException

} // PolicyBenchmarkRepositoryException
