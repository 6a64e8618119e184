package com.belbeno.framework.plugin.oval.variables;

import com.belbeno.framework.plugin.oval.OvalCheckContext;
import com.belbeno.plugin.vulnck.TestException;

import java.util.List;

/**
 * An OVAL variable (constant, external or local).
 */
public interface IOvalVariable {

    /**
     * The variable ID that var_ref attributes name.
     */
    String getID();

    /**
     * Compute the values of the variable; a variable made of other variables resolves them
     * through the check context.
     *
     * @throws TestException if the values cannot be computed.
     */
    List<String> resolve(OvalCheckContext checkContext) throws TestException;
}
