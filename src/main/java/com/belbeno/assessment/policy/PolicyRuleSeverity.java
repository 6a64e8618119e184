/*
 * Lists policy rule severities from UNKNOWN to HIGH, each with a lowercase display name.
 * getPolicyRuleSeverity finds a severity by that name.
 */
package com.belbeno.assessment.policy;

/**
 * <code>PolicyRuleSeverity</code> represents the severity of a policy rule. 
 * 
 */
public enum PolicyRuleSeverity
{
    /**
     * Declaration order sets the enum's natural order, so compareTo ranks HIGH above LOW.
     */
    UNKNOWN("unknown"),
    INFO("info"),
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");       
        
    public String getDisplayName()
    {
        return m_name;
    }
       
    /**
     * Matches ignoring case, so "High" returns HIGH. A null or unknown name throws
     * IllegalArgumentException.
     */
    public static PolicyRuleSeverity getPolicyRuleSeverity(String name)
    {
        PolicyRuleSeverity severity = null;
        
        for (PolicyRuleSeverity prs : PolicyRuleSeverity.values())
        {
            if(prs.getDisplayName().equalsIgnoreCase(name))
            {
                severity = prs;
                break;
            }
        }
        
        if(severity == null)
            throw new IllegalArgumentException("No policy rule severity could be found with the name: " + name);
            
        return severity;
    }
    
    private PolicyRuleSeverity(String name)
    {
        m_name = name;
    }
    
    private final String m_name;
}
