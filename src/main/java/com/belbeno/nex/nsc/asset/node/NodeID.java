/*
 * Wraps a non-null long node ID and orders node IDs by their numeric value.
 */
package com.belbeno.nex.nsc.asset.node;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Identifier of a scanned node, ordered by its numeric value.
 */
public class NodeID extends TypeSafeLongID implements Comparable<NodeID>
{
    public NodeID(Long nodeID)
    {
        super(nodeID);
        // The super call must come first, so the base constructor receives the null before this
        // check throws.
        if (nodeID == null)
        {
            throw new IllegalArgumentException("The node ID cannot be null.");
        }
    }

    @Override
    public int compareTo(NodeID other)
    {
        return getID().compareTo(other.getID());
    }
}
