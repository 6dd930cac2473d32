/*
 * An exception whose text can come from the Localization.Messages bundle. errorKey selects the
 * entry, and objectArray, when set, fills its MessageFormat placeholders; without a key the plain
 * message is used. The wrapped cause is kept in reason and printed in place of this exception's
 * own trace, under a title line of class name and message.
 */
package com.pelvaro.client.util;

import com.pelvaro.client.Localization;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizableException
extends Exception
implements ExceptionWrapper, UserLocalized
{
	String errorKey;
	Throwable reason;
	Object[] objectArray;

	protected LocalizableException(Exception reason)
	{
		// Uses the cause's message as this exception's plain message.
		this(reason.getMessage(), reason);
	}

	public LocalizableException(String msg)
	{
		this(msg, null, null, null);
	}
	
	public LocalizableException(String msg, Throwable reason)
	{
		this(msg, reason, null, null);
	}

	public LocalizableException(String msg, Throwable reason, String errorKey)
	{
		this(msg, reason, errorKey, null);
	}

	public LocalizableException(String msg, Throwable e, String errorKey, Object[] objArray)
	{
		super(msg);

		this.errorKey = errorKey;
		// A null cause is replaced by a new Exception, so after construction reason is not null
		// and printStackTrace prints the title line plus reason.
		reason = e == null ? new Exception() : e;
		objectArray = objArray;
	}
	
	public String getErrorKey()
	{
		return errorKey;
	}
	
	public Object[] getObjectArray()
	{
		return objectArray;
	}

	public String getMessage()
	{
		String msg = super.getMessage();
		// The localized text is used only when no plain message was given.
		if (msg == null)
			msg = getLocalizedMessage();
		return msg;
	}

	public String getLocalizedMessage()
	{
		// Without a key this returns the plain message, so getMessage and this method cannot call
		// each other endlessly when both are null.
		if (errorKey == null)
			return super.getMessage();

		ResourceBundle messages = Localization.Messages;
		// ResourceBundle.getString throws MissingResourceException if errorKey has no entry.
		String message = messages.getString(errorKey);

		if (objectArray != null)
			message = MessageFormat.format(message, objectArray);

		return message;
	}
	
	public String getUserLocalizedMessage()
    {
        String message = getLocalizedMessage();
        // A null message is returned as is instead of being escaped.
        return message == null ? null : escapeSingleQuotes(message);
    }
	
	public void printStackTrace(PrintStream ps)
	{
		synchronized (ps)
		{
			if (reason != null)
			{
				ps.println(getStackTraceTitleLine());
				reason.printStackTrace(ps);
			}
			else
				super.printStackTrace(ps);
		}
	}

	public void printStackTrace(PrintWriter pw)
	{
		synchronized (pw)
		{
			if (reason != null)
			{
				pw.println(getStackTraceTitleLine());
				reason.printStackTrace(pw);
			}
			else
				super.printStackTrace(pw);
		}
	}
	
	protected String getStackTraceTitleLine()
	{
        StringBuilder bld = new StringBuilder();
        bld.append(getClass().getName());
        bld.append(": ");
        bld.append(getMessage());
        return bld.toString();
	}
	
	public Throwable getException()
	{
		return reason;
	}
    
    protected static String escapeSingleQuotes(String s)
    {
        // Doubles each single quote, so "it's" becomes "it''s". remaining counts the original
        // characters, and index jumps past both quotes after an insert.
        StringBuffer sb = new StringBuffer(s);
        int index = 0;
        int remaining = sb.length();
        while( remaining > 0 )
        {
            if( sb.charAt(index) == '\'' )
            {
                sb.insert(index,'\'');
                index+=2;
            }
            else
            {
                index++;
            }
                
            remaining--;
        }
        return sb.toString();
    }
}
