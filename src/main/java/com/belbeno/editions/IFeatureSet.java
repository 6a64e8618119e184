package com.belbeno.editions;

/**
 * A set of product features of type T (such as report templates) handed to the licence manager,
 * which decides what it allows.
 */
public interface IFeatureSet<T>
{
}
