package com.belbeno.framework.plugin;

/**
 * The state of one check evaluation on a target.
 */
public interface ICheckContext
{
}
