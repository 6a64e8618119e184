package com.belbeno.framework.plugin.vulnck;

/**
 * A value parsed by an IValueHandler.
 */
public interface IValue
{
}
