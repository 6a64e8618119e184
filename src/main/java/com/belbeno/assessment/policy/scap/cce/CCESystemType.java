/*
 * Lists two CCE system kinds, each pairing a system URI with a short description that the
 * constructor stores and the getters return unchanged.
 */
package com.belbeno.assessment.policy.scap.cce;

public enum CCESystemType {
    CCE_4("cce.mitre.org/version/4", "CCE4"),
    CCE_5("http://cce.mitre.org", "CCE");

    private String m_systemURI;
    private String m_systemDescription;

    public String getSystemURI( ) {
        return m_systemURI;
    }

    public String getSystemDescription( ) {
        return m_systemDescription;
    }


    private CCESystemType(String systemURI,String systemDescription) {
        m_systemURI = systemURI;
        m_systemDescription = systemDescription;
    }
}
