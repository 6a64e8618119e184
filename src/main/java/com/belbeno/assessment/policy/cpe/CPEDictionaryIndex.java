package com.belbeno.assessment.policy.cpe;

import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container for a collection of CPE dictionaries
 *  
 */
@XmlRootElement
public class CPEDictionaryIndex
{
    /**
     * Stays null until a list is added or set; size() treats null as zero entries.
     */
    List<CPEList> m_cpeLists;
    
    
    /**
     * Default CPE dictionary index, with no CPE lists
     */
    public CPEDictionaryIndex()
    {
        // Null rather than an empty list, so getCPELists() returns null for an index built this
        // way.
        m_cpeLists = null;
    }
    
    
    /**
     * Constructor with the input list of CPE lists
     * 
     * @param cpeLists
     */
    public CPEDictionaryIndex( List<CPEList> cpeLists )
    {
        // The given list is stored by reference, so later changes made through either side are
        // seen by both.
        m_cpeLists = cpeLists;
    }
    
    
    /**
     * Add a CPEList to the dictionary index. 
     * 
     * @param cpeList A CPEList containing a collection of CPEs 
     * 
     * @return True if successfully added.
     */
    public boolean addCPEDictionary( CPEList cpeList )
    {
        if ( m_cpeLists == null )
        {
            // Created on the first add, so an index built empty or with a null list still accepts
            // entries.
            m_cpeLists = new ArrayList<CPEList>();
        }
        
        m_cpeLists.add( cpeList );
        
        // Always reports true; nothing here can refuse an entry.
        return true;
    }
    
    
    /**
     * @param cpeLists sets the CPE List collection.
     * 
     * Bound to the 'cpe-list' element, one { @link CPEList } per occurrence.
     */
    @XmlElement(name="cpe-list")
    public void setCPELists( List<CPEList> cpeLists ) { m_cpeLists = cpeLists; }

    
    /**
     * @return the underlying list of CPE lists.
     */
    public List<CPEList> getCPELists() { return m_cpeLists; }
    

    /**
     * @return the number of CPE lists in the dictionary index.
     */
    public int size() { return ( m_cpeLists == null ? 0 : m_cpeLists.size() ); }
}
