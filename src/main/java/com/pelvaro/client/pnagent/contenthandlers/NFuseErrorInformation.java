package com.pelvaro.client.pnagent.contenthandlers;

/**
 * Holds the error id of an NFuse response (the text of its ErrorId element), collected from the
 * SAX character callbacks.
 */
public class NFuseErrorInformation
{
    private StringBuilder m_errorString = new StringBuilder();

    public void appendErrorString(char[] buffer, int offset, int len)
    {
	m_errorString.append(buffer, offset, len);
    }

    /**
     * @return the error id collected so far; empty, never null, when no text was seen
     */
    public String getErrorString()
    {
	return m_errorString.toString();
    }
}
