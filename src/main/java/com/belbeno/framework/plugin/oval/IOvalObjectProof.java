package com.belbeno.framework.plugin.oval;

/**
 * Proof text of an OVAL object.
 */
public interface IOvalObjectProof {

    /**
     * The name of the object in proof messages, e.g. "file".
     */
    String getObjectProofName();
}
