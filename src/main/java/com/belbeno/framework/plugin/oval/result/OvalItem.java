/*
 * Holds one collected item: a fixed status plus an ordered, append-only list of named entities
 * that concrete subclasses fill and name. Every lookup scans that list. getEntity returns the
 * first match or throws. getEntities returns a filtered view that also shows entities added later,
 * and hasEntity only asks that view for a first element. toProof renders the whole list as one
 * line of text.
 */
package com.belbeno.framework.plugin.oval.result;

import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An item collected on a target for an OVAL object: a status and named entities in the order
 * they were added (a name may repeat).
 */
public abstract class OvalItem {

    protected OvalItem(final OvalStatusEnumeration status) {
        m_status = status;
    }

    /**
     * The item type name, e.g. "file_content".
     */
    public abstract String getName();

    /**
     * The schema the item type belongs to.
     */
    public abstract OvalResultSchema getNamespace();

    public OvalStatusEnumeration getStatus() {
        return m_status;
    }

    public void addEntity(final String name, final OvalDataTypeEnumeration dataType,
            final OvalStatusEnumeration status, final String value) {
        m_entities.add(new OvalItemEntity(name, dataType, status, value));
    }

    /**
     * Get the first entity with a name.
     *
     * @throws NoSuchElementException if the item has no entity with that name.
     */
    public OvalItemEntity getEntity(final String name) {
        for (final OvalItemEntity entity : m_entities) {
            if (entity.getName().equals(name)) {
                return entity;
            }
        }
        throw new NoSuchElementException("OVAL item " + getName() + " has no entity " + name);
    }

    public boolean hasEntity(final String name) {
        // The scan stops at the first match, so nothing is copied and the list is not walked to
        // its end.
        return getEntities(name).iterator().hasNext();
    }

    /**
     * Get the entities with a name, in the order they were added.
     */
    public Iterable<OvalItemEntity> getEntities(final String name) {
        return new OvalItemEntityIterator(m_entities, name);
    }

    /**
     * The item as proof text: "name: entity=value, ..."; an entity that does not exist shows its
     * status in brackets instead of a value.
     */
    public String toProof() {
        // For an item named "file_content" whose entity path=/a exists and whose entity line was
        // not collected, this builds "file_content: path=/a, line=(not collected)". An item with
        // no entities gives just "file_content:".
        final StringBuilder proof = new StringBuilder(getName()).append(':');
        String separator = " ";
        for (final OvalItemEntity entity : m_entities) {
            proof.append(separator).append(entity.getName()).append('=');
            if (entity.getStatus() == OvalStatusEnumeration.EXISTS) {
                proof.append(entity.getValue());
            } else {
                proof.append('(').append(entity.getStatus().getValue()).append(')');
            }
            separator = ", ";
        }
        return proof.toString();
    }

    private final OvalStatusEnumeration m_status;
    /**
     * Insertion order is kept and names may repeat, so getEntity only ever sees the earliest
     * entity of a repeated name.
     */
    private final List<OvalItemEntity> m_entities = new ArrayList<>();
}
