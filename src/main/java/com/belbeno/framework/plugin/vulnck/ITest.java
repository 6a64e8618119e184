package com.belbeno.framework.plugin.vulnck;

/**
 * A test of a check, parsed by an ICheckHandler.
 */
public interface ITest
{
}
