/*
 * Gives a lazy, name-filtered view over the caller's own list rather than a copy, so entities
 * added later show up in later iterations.
 */
package com.belbeno.framework.plugin.oval.result;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;

/**
 * The entities of a list that carry a given name, in list order. Each iterator() call walks the
 * list again, so the entities can be gone through several times.
 */
public class OvalItemEntityIterator implements Iterable<OvalItemEntity> {

    public OvalItemEntityIterator(final List<OvalItemEntity> entities, final String name) {
        m_entities = entities;
        m_name = name;
    }

    @Override
    public Iterator<OvalItemEntity> iterator() {
        // m_name is the receiver of equals, so it must not be null. An entity whose own name is
        // null is simply skipped.
        return Iterators.filter(m_entities.iterator(), entity -> m_name.equals(entity.getName()));
    }

    private final List<OvalItemEntity> m_entities;
    private final String m_name;
}
