/*
 * Holds the outcome of one check on one node; every field is fixed at construction except the
 * node, which is attached afterwards through setNode.
 */
package com.belbeno.framework.plugin;

import com.belbeno.net.INetworkNode;

/**
 * The result of one check C on one node: its status byte, a unique ID and the proof text.
 */
public abstract class AbstractCheckResult<C>
{
    protected AbstractCheckResult(byte status, C check, String uniqueID, String proof)
    {
        m_status = status;
        m_check = check;
        m_uniqueID = uniqueID;
        m_proof = proof;
    }

    public String getIdentifier()
    {
        return m_uniqueID;
    }

    public C getCheck()
    {
        return m_check;
    }

    public byte getStatus()
    {
        return m_status;
    }

    public String getProof()
    {
        return m_proof;
    }

    public INetworkNode getNode()
    {
        // Null until setNode is called, since the constructor takes no node.
        return m_node;
    }

    public void setNode(INetworkNode node)
    {
        // Replaces any node set before; null is accepted and detaches the result from its node.
        m_node = node;
    }

    private final byte m_status;
    private final C m_check;
    private final String m_uniqueID;
    private final String m_proof;
    private INetworkNode m_node;
}
