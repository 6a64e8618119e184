package com.belbeno.framework.plugin.vulnck;

/**
 * Compares values; looked up by name through the handler manager.
 */
public interface IValueComparator
{
}
