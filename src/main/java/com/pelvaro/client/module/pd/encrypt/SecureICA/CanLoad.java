package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.DetailedCanLoad;

import java.lang.reflect.Method;

/*******************************************************************
 *          
 *      
 *   The classes in this package use RSA's JSAFE cryptography
 * libraries, and they must be able to access the package
 * from the runtime. This class allows the loader to check
 * whether the classes can be loaded or not.
 *
 *******************************************************************/

public class CanLoad extends DetailedCanLoad
{
	private static final String packagePrefix  = "com.pelvaro.client.module.pd.encrypt.SecureICA.";
	private static final String cryptoRng      = "com.rsa.jsafe.JSAFE_SecureRandom";
	private static final String protocolDriver = "SecureICAProtocolDriver";
	
	private String reason = null;	
	
	
    public CanLoad()
    {
    	//
    	// nothing needed
    	//
    }


	public boolean isLoadable()
    {
		try
		{
			/**
			 * First, we try loading the standard JDK classes.
			 */
			try
			{
				Class.forName("java.security.SecureRandom");
			}
			catch (NoClassDefFoundError e)
			{
				reason = "EXC_SECURITY_CLASS_NOT_FOUND";
				return false;
			}
			catch (Exception e)
			{
				reason = "EXC_SECURITY_CLASS_NOT_FOUND";
				return false;
			}

			/**
			 * Next, we try loading the RSA cryptography functionality.
			 */
			Class.forName(packagePrefix + protocolDriver);
			Class cls = Class.forName(cryptoRng);
			try
			{
				Method getInstance = cls.getMethod("getInstance", new Class[]
				{
					java.lang.String.class,
					java.lang.String.class
				});
				getInstance.invoke(null, new Object[]
				{
					"MD5Random",
					"Java"
				});
			}
			catch (Exception e)
			{
				return (false);
			}
			return (true);			
	    }
	    catch (ClassNotFoundException e)
		{
			// the secure classes are missing
	    }
    	catch (ClassFormatError e)
        {
	    	// the classes could not be loaded in this environment
	    }
		return false;
	}
	
	public String getReasonForFailure()
	{
		return (reason);
	}
	
}
