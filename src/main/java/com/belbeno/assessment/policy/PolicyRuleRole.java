/*
 * Lists the roles a policy rule can take, each with a display name and a flag saying whether it is
 * scored. getPolicyRuleRole finds a role by its display name.
 */
package com.belbeno.assessment.policy;

/**
 * <code>PolicyRuleRole</code> represents the role type defined on a policy rule. 
 * 
 */
public enum PolicyRuleRole 
{
    /**
     * Only FULL is scored.
     */
    FULL("full", true),
    UNSCORED("unscored", false),
    UNCHECKED("unchecked", false);
        
    public String getDisplayName()
    {
        return m_name;
    }
    
    public boolean isScored()
    {
        return m_scored;
    }
    
    /**
     * Matches display names ignoring case, so "Unscored" returns UNSCORED. A null or unknown name
     * finds no match and throws IllegalArgumentException.
     */
    public static PolicyRuleRole getPolicyRuleRole(String name)
    {
        PolicyRuleRole role = null;
        
        for (PolicyRuleRole prr : PolicyRuleRole.values())
        {
            if(prr.getDisplayName().equalsIgnoreCase(name))
            {
                role = prr;
                break;
            }
        }
        
        if(role == null)
            throw new IllegalArgumentException("No policy rule role could be found with the name: " + name);
            
        return role;
    }
    
    private PolicyRuleRole(String name, boolean isScored)
    {
        m_name = name;
        m_scored = isScored;
    }
    
    private final String m_name;
    private final boolean m_scored;
}
