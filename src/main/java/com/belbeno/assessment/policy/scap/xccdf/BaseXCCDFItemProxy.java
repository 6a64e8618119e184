package com.belbeno.assessment.policy.scap.xccdf;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class for providing common proxy functionality for XCCDF item proxies.
 */
public abstract class BaseXCCDFItemProxy<T> extends BaseXCCDFProxy<T>
implements IXCCDFItemProxy<T>
{
	/**
	 * Constructor.
	 *
	 * @param item                       Item used with this Proxy class.
	 * @param parent				     Parent of this item
	 */
	public BaseXCCDFItemProxy(final T item, final IXCCDFGroupItemProxy<?> parent)
	{
		super(item);
		// The construction parent is kept apart from the set built by addParent. getParents does
		// not include it unless it is also added there.
		m_parent = parent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <X> void addParent(final IXCCDFGroupItemProxy<X> groupProxy)
	{
		if (groupProxy == null)
			throw new IllegalArgumentException("Group cannot be null.");
		// Because this is a HashSet, adding the same group twice keeps one entry, as judged by
		// that group's equals.
		m_groupProxies.add(groupProxy);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<IXCCDFGroupItemProxy<?>> getParents()
	{
		// Returns the live set, not a copy, so changes made by callers show up here.
		return m_groupProxies;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IXCCDFGroupItemProxy<?> getParent()
	{
		return m_parent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
	    if (obj == this)
	    	return true;
	    if (obj == null)
	    	return false;
	    if (!(obj instanceof BaseXCCDFItemProxy<?>))
	    	return false;
	
	    BaseXCCDFItemProxy<T> itemProxy = (BaseXCCDFItemProxy<T>)obj;
	    // Equality is by item ID alone, across all subclasses. The ID must be set first, and must
	    // not change while the proxy sits in a hash set or map.
	    return getItemID().equals(itemProxy.getItemID());
	}

	@Override
	public int hashCode()
	{
		return getItemID().hashCode();
	}

	@Override
	public String toString()
	{
		return getItemID();
	}

    // Data item members.
    private final Set<IXCCDFGroupItemProxy<?>> m_groupProxies = new HashSet<>();
    private final IXCCDFGroupItemProxy<?> m_parent;
}
