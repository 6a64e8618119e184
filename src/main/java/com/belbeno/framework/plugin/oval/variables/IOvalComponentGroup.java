package com.belbeno.framework.plugin.oval.variables;

/**
 * A component (or function over components) of an OVAL local variable.
 */
public interface IOvalComponentGroup {
}
