package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.icaprofile.ReadableICAProfile;

/*******************************************************************
 *          
 *      
 *   This class attempts to hide the secure parts of the client.
 * 
 * It uses reflection to attempt to load the secure classes when 
 * needed, and falls back to the basic options if they cannot
 * be loaded.
 *
 *******************************************************************/

public final class SecureConfiguration 
{
	private static final String cryptoComponent = "com.rsa.jsafe.JSAFE_SecureRandom";
	
	//
	// Package names
	//
	
	public static final String packagePrefix = "com.pelvaro.client.module.pd.encrypt.SecureICA.";
	
	//
	// Class names
	//
	
	public static final String cryptoOptions = "DHRC5Options";
	
	private SecureConfiguration()
	{
		// no need for new instances
	}

	/* ==================================================================
	*   This method tries to load the secure DH algorithm class, and, if
	* it can, uses it. If not, it instantiates an XOROptions class. 
	*/
	public static CryptoOptions getCryptoOptions()
	{
		CryptoOptions options;
		try
		{
			Class cls = Class.forName(packagePrefix + cryptoOptions);
			/**
			 * Next, we try loading the RSA cryptography functionality.
			 * ClassFormatError is caught too, as loading these classes
			 * may fail in an incompatible environment.
			 */
			Class.forName(cryptoComponent);
			options = (CryptoOptions)cls.newInstance();
			// success!
		}
		catch (ClassNotFoundException e)
		{
			// could not find the class
			options = new XOROptions();
		}
		catch (IllegalAccessException e)
		{
			// could not access the class
			options = new XOROptions();
		}
		catch (InstantiationException e)
		{
			// couldn't instantiate the class
			options = new XOROptions();
		}
		catch (ClassFormatError e)
		{
			// the classes could not be loaded in this environment
			options = new XOROptions();
		}
		return (options);
	}
	   
	/** Returns the encryption level for the profile. */
	public static int getEncryptionLevel(ReadableICAProfile profile)
	{	
		Boolean useDefault = profile.getTristateProperty("UseDefaultEncryption");
		int encryptionLevel = findEncryptionLevel( profile, useDefault );
		if (!isValid(encryptionLevel))
			encryptionLevel = 5; // 5 == RC5 128
		return encryptionLevel;
	}
	
	private static int findEncryptionLevel( ReadableICAProfile profile, Boolean useDefault )
	{
		int encryptionLevel;
		if( useDefault == null )
		{
			encryptionLevel = profile.getIntProperty("EncryptionLevel", 10, -1 );
			if( encryptionLevel == -1 )
			{
				String encryptionLevelSession = profile.getStringProperty("user", "WFClient", "EncryptionLevelSession", null );
				if( encryptionLevelSession != null )
				{
					encryptionLevel = decodeEncryptionLevelSessionValue( encryptionLevelSession );
				}
			}
			if( encryptionLevel == -1 )
			{
				encryptionLevel = profile.getIntProperty("user", "WFClient", "EncryptionLevel", 10, -1 );
			}
			if( encryptionLevel == -1 )
			{
				String encryptionLevelSession = profile.getStringProperty("EncryptionLevelSession", null );
				if( encryptionLevelSession != null )
				{
					encryptionLevel = decodeEncryptionLevelSessionValue( encryptionLevelSession );
				}
			}
			if( encryptionLevel == -1 )
			{
				encryptionLevel = 1; // 1 is basic encryption.
			}
		}
		else if(useDefault.booleanValue())
		{
			encryptionLevel = profile.getIntProperty("user", "WFClient", "EncryptionLevel", 10, -1 );			
		}
		else
		{
			encryptionLevel = profile.getIntProperty("EncryptionLevel", 10, -1 );
		}
		
		if( encryptionLevel == -1 )
		{
			String encryptionLevelSession;
			if(useDefault.booleanValue())
			{
				encryptionLevelSession = profile.getStringProperty("user", "WFClient", "EncryptionLevelSession", null );
			}
			else
			{
				encryptionLevelSession = profile.getStringProperty("EncryptionLevelSession", null );
			}
			if( encryptionLevelSession != null )
			{
				encryptionLevel = decodeEncryptionLevelSessionValue( encryptionLevelSession );
			}
			else
			{
				encryptionLevel = 1;
			}
		}
		
		if( encryptionLevel == 3 || encryptionLevel == 4 )
		{
			encryptionLevel = 5;
		}
		
		return encryptionLevel;
	}
	
	private static boolean isValid( int encryptionLevel )
    {
    	return( ( encryptionLevel == 0 ) || ( encryptionLevel == 1 ) || ( encryptionLevel == 2 ) || 
    	        ( encryptionLevel == 3 ) || ( encryptionLevel == 4 ) || ( encryptionLevel == 5 ) );
    }

	/** Returns the classname for the ProtocolDriver to use to implement SecureICA */
	public static String getEncryptionDriverClassName(ReadableICAProfile profile)
	{
		// Work out the encryption class name to use
		int encryptionLevel = getEncryptionLevel(profile);

		String encryptionDriverClassName;		
		switch(encryptionLevel)
		{
			case 0: // no encryption
			case 1: // basic
				encryptionDriverClassName = "pd.encrypt.EncryptProtocolDriver";
				break;
			default:				
				encryptionDriverClassName = "pd.encrypt.SecureICA.SecureICAProtocolDriver";
				break;
		}
		
		return encryptionDriverClassName;
	}
	
	private static int decodeEncryptionLevelSessionValue( String encryptionLevel )
	{
		int retVal = 1;
		if( "None".equals( encryptionLevel ) )
		{
			retVal = 0;
		}
		else if( "Basic".equals( encryptionLevel ) )
		{
			retVal = 1;
		}
		else if( "EncRC5-0".equals( encryptionLevel ) )
		{
			retVal = 2;
		}
		else if( "EncRC5-40".equals( encryptionLevel ) || 
		         "EncRC5-56".equals( encryptionLevel ) ||
		         "EncRC5-128".equals( encryptionLevel ) )
		{				
			retVal = 5;
		}

		return( retVal );
	}
	
}
