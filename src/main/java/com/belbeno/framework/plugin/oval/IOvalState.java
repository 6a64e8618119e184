package com.belbeno.framework.plugin.oval;

import com.belbeno.framework.plugin.oval.result.OvalItem;

/**
 * An OVAL state: the condition a collected item is checked against.
 */
public interface IOvalState {

    /**
     * true if the item fulfils the state.
     */
    boolean evaluate(OvalCheckContext checkContext, OvalItem item) throws Exception;
}
