/*
 * Exception that can wrap a cause. The message gets ": " plus the cause's text, and printing a
 * stack trace prints the cause's trace in place of this exception's own.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import java.io.PrintStream;

class CryptoException extends Exception
{
	final Throwable reason;

	public CryptoException( String s )
	{
		super( s );
		reason = null;
	}

	public CryptoException( String s, Throwable cause )
	{
		super( message( s, cause ) );
		reason = cause;
	}

	public void printStackTrace()
	{
		printStackTrace( System.err );
	}

	public void printStackTrace( PrintStream s )
	{
		if ( reason != null )
		{
			reason.printStackTrace( s );
		}
		else
		{
			super.printStackTrace( s );
		}
	}

	static private String message( String s, Throwable cause )
	{
		return (  cause != null )
			? ( s + ": " + cause )
			: s;
	}

}
