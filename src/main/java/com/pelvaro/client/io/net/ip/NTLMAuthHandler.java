package com.pelvaro.client.io.net.ip;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class NTLMAuthHandler extends AuthHandler
{

	private String challenge;

	private String response;

	private boolean usedOnce = false;

	private boolean keepAlive = false;

	private Object sequence;



	/*~~~~~~~~~~~~~~~~~~~~~

		JVM State for reflection

	~~~~~~~~~~~~~~~~~~~~*/
	private final static Object[] PARAMS = new Object[3];

	/**
	 * Starts true and is cleared for good on the first failed setup; setupClasses then never
	 * retries.
	 */
	private static boolean supportsNTLM = true;

	private static Class authSeqClass;
	private static Constructor authSeqCons;
	private static Method getAuthHeader;



	NTLMAuthHandler()
	{
		setupClasses();
		try
		{
			// With no credentials yet, PARAMS supplies three nulls. A failure leaves sequence
			// null.
			sequence = authSeqCons.newInstance(PARAMS);
		}catch(Exception e){}
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		JVM Scheme State:

		Determines whether the JVM supports NTLM via reflection
	~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/


	public static final boolean supportsNTLM()
	{
		setupClasses();
		return(supportsNTLM);
	}

	private final static void setupClasses()
	{
		if (supportsNTLM && authSeqClass == null)
		{
			try
			{
				authSeqClass = Class.forName("sun.net.www.protocol.http.NTLMAuthSequence");

				final Class stringClass = Class.forName("java.lang.String");

				authSeqCons = authSeqClass.getDeclaredConstructor(
					new Class[] {stringClass, stringClass, stringClass});
				authSeqCons.setAccessible(true);

				getAuthHeader = authSeqClass.getMethod(
						"getAuthHeader", new Class[] {stringClass});

				// A probe call with null arguments: any exception here marks the JVM as lacking
				// NTLM support.
				final Object tmp = authSeqCons.newInstance(PARAMS);
				getAuthHeader.invoke(tmp, new Object[1]);
			}catch(Exception e)
			{
				authSeqCons = null;	// JVM does not support.
				authSeqClass = null;
				supportsNTLM = false;
			}
		}
	}


	private void initCredentials(final Credentials cr)
	{
		try
		{
			sequence = authSeqCons.newInstance(new Object[] {
				cr.username, cr.password, ""
			});
		}catch(Exception e){}
	}


	/*~~~~~~~~~~~~~~~~~~~~~~
		Functional API
	~~~~~~~~~~~~~~~~~~~~~~~*/


	@Override
	public String getResponse()
	{
		usedOnce = true;
		return(response);
	}

	/**
		Whether the connection is kept alive for further challenges.
	*/
	@Override
	public boolean keepAlive()
	{
		return(keepAlive);
	}


	@Override
	public void init(final Map h)
	{
		// The challenge is the first key of the map; with more than one key, the choice follows
		// the map's iteration order.
		if(!h.isEmpty())
			challenge = (String) h.keySet().toArray()[0];
		else
			challenge = null;
		setResponseString();
	}


	/**
		Gets the response string based on the internal ntlm state.
		Should be called after challenge is set.
	*/
	private void setResponseString()
	{
		String response_ = null;

		// With no challenge, or one of a single character, null asks for the opening message and
		// the connection is not kept. A real challenge gets an answer and keepAlive.
		if(challenge == null || challenge.length() <=1)
		{
			/*no challenge present at all generate type1*/
			response_ = null;
			keepAlive = false;
		}else{
			/*We have a challenge*/
			response_ = challenge;
			keepAlive = true;
		}

		try{
			// Any reflection failure leaves response null.
			this.response =   "NTLM "+
				(String) getAuthHeader.invoke(sequence, new Object[] { response_ });
		}catch(Exception e){response = null;}
	}

	@Override
	public void setCredentials(final String hostPort, final Credentials cr)
	{
		// Credentials are loaded only after a response was taken and a challenge is still pending.
		if(usedOnce && keepAlive)
			initCredentials(cr);
	}

	@Override
	public boolean wantsCredentials()
	{
		return(usedOnce && keepAlive);
	}


}//NTLMAuthHandler
