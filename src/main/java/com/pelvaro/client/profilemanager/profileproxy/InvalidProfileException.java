/*
 * Checked exception raised when a profile cannot be built, keeping the given reason text.
 */
package com.pelvaro.client.profilemanager.profileproxy;

public class InvalidProfileException extends Exception
{
    private String m_reason;
    
    public InvalidProfileException(String reason)
    {
        super();
        m_reason = reason;
    }
}
