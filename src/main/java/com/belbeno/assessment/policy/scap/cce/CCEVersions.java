package com.belbeno.assessment.policy.scap.cce;

/**
 * This enum describes the various versions of the Common Configuration Enumeration specification (CCE).
 *
 */
public enum CCEVersions {
    /**
     * The URIs are stored exactly as written. The version 4 URI has no scheme while the version 5
     * URI does, so any lookup must compare against these exact forms.
     */
    CCE_4("cce.mitre.org/version/4", "CCE4"),
    CCE_5("http://cce.mitre.org", "CCE");

    private String m_systemURI;
    private String m_systemDescription;

    /**
     * This method returns the systemURI associated with this version.
     * @return String The systemURI.
     */
    public String getSystemURI( ) {
        return m_systemURI;
    }

    /**
     * This method returns the systemDescription associated with this version.
     * @return String The systemDescription.
     */
    public String getSystemDescription( ) {
        return m_systemDescription;
    }


    /**
     * Instantiates a new instance of this class given the URI and description.
     *
     * @param systemURI - The system URI.
     * @param systemDescription - The system's description
     */
    private CCEVersions(String systemURI,String systemDescription) {
        m_systemURI = systemURI;
        m_systemDescription = systemDescription;
    }

}
