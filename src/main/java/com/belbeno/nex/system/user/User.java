/*
 * Immutable pair of numeric user ID and non-null user name, printed as the name followed by the ID
 * in parentheses.
 */
package com.belbeno.nex.system.user;

/**
 * A console user: numeric ID and user name.
 */
public class User
{
    public User(int userID, String userName)
    {
        // Only the name is checked; any int, including zero or a negative value, is accepted as
        // the ID.
        if (userName == null)
        {
            throw new IllegalArgumentException("The user name cannot be null.");
        }
        m_userID = userID;
        m_userName = userName;
    }

    public int getUserID()
    {
        return m_userID;
    }

    public String getUserName()
    {
        return m_userName;
    }

    @Override
    public String toString()
    {
        return m_userName + " (" + m_userID + ")";
    }

    private final int m_userID;
    private final String m_userName;
}
