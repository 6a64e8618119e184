package com.belbeno.framework.plugin.vulnck;

import com.belbeno.doc.IDocElement;
import com.belbeno.framework.plugin.ICheckContext;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;

/**
 * A test of a check, parsed by an ICheckHandler.
 */
public interface ITest
{
    /**
     * Run the test on the target of a check context; failures are results (ERROR), not exceptions.
     *
     * @param proof The element the test adds its proof to.
     * @return The OVAL result of the test.
     */
    OvalResultEnumeration evaluate(ICheckContext context, IDocElement proof);
}
