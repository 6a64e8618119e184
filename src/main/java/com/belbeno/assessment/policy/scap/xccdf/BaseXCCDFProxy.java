package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.scap.ISCAPProxy;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Abstract class for providing common proxy functionality for XCCDF proxies.
 */
public abstract class BaseXCCDFProxy<T> implements ISCAPProxy<T>
{
	/**
	 * Constructor.
	 *
	 * @param item                       Item used with this Proxy class.
	 */
	public BaseXCCDFProxy(final T item)
	{
		// Every proxy wraps a non-null item, so getProxiedItem never returns null.
		if (item == null)
			throw new IllegalArgumentException("Item cannot be null.");
		m_item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getProxiedItem()
	{
		return m_item;
	}

    // Data item members.
    protected final T m_item;

    /**
     * The factory is built once, when the class loads. If that fails, class initialization fails
     * and the class cannot be used afterwards.
     */
    static
    {
		try
		{
			ms_datatypeFactory = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException dce)
		{
			throw new IllegalStateException("Error while obtaining DatatypeFactory instance", dce);
		}
    }

    // Class members.
    protected static DatatypeFactory ms_datatypeFactory;
}
