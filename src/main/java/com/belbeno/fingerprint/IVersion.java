package com.belbeno.fingerprint;

/**
 * A version that orders against versions of its own kind.
 */
@SuppressWarnings("rawtypes")
public interface IVersion extends Comparable
{
}
