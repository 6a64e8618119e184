/*
 * Binds a cpe-list dictionary and gathers the check references of its items, either as one flat
 * list or grouped per item. The item list starts empty and setCPEItems turns null into an empty
 * list, so both gatherers return empty results for an empty dictionary.
 */
package com.belbeno.nex.nsc.asset.cpe.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A CPE dictionary: its ID (the dictionary file name) and its items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CPEList
{
    public void setID(String id)
    {
        m_id = id;
    }

    public void setCPEItems(List<CPEItem> cpeItems)
    {
        m_cpeItems = (cpeItems == null) ? new ArrayList<>() : cpeItems;
    }

    /**
     * @return the checks of all items, in item order
     */
    public List<CPECheckRef> getAllCheckReferences()
    {
        List<CPECheckRef> checkRefs = new ArrayList<>();
        for (CPEItem item : m_cpeItems)
        {
            // Duplicates are kept: when two items carry the same check, it appears twice.
            checkRefs.addAll(item.getCPECheckRef());
        }
        return checkRefs;
    }

    /**
     * @return each item mapped to its checks; equal items share one entry
     */
    public Map<CPEItem, Set<CPECheckRef>> getCheckReferencesMap()
    {
        // The linked map and linked sets keep items and checks in first-seen order.
        Map<CPEItem, Set<CPECheckRef>> checkRefs = new LinkedHashMap<>();
        for (CPEItem item : m_cpeItems)
        {
            // Equal items (same name, flag and checks) merge under one key, and the set drops a
            // check that repeats within an item or across merged items.
            checkRefs.computeIfAbsent(item, key -> new LinkedHashSet<>()).addAll(item.getCPECheckRef());
        }
        return checkRefs;
    }

    @XmlAttribute(name = "id")
    private String m_id;
    @XmlElement(name = "cpe-item")
    private List<CPEItem> m_cpeItems = new ArrayList<>();
}
