package com.belbeno.assessment.policy.scap;

/**
 * Any Content Service proxy must implement this interface  
 *
 * @param <T> the type of the proxied item
 */
public interface ISCAPProxy<T> {

	/**
	 * Returns the proxied SCAP object
	 */
	  public abstract T getProxiedItem(); 
}
