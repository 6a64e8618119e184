/*
 * Lists the xinetd type values an item entity can hold, each paired with its lower-case text, plus
 * EMPTY for an empty string.
 */
package com.belbeno.assessment.policy.plugin.oval.unix.xinetd;

public enum OvalEntityItemXinetdTypeStatusType
{
    INTERNAL("internal"),
    RPC("rpc"),
    UNLISTED("unlisted"),
    TCPMUX("tcpmux"),
    TCPMUXPLUS("tcpmuxplus"),
    EMPTY(""),
    ;

    public String getValue()
    {
        return m_value;
    }

    private String m_value;
    private OvalEntityItemXinetdTypeStatusType(String value)
    {
        m_value = value;
    }
}
