package com.belbeno.framework.plugin.vulnck;

/**
 * A value test parsed by an IValueCheckHandler.
 */
public interface IValueTest
{
}
