/*
 * Lists four encryption choices, with display names taken from the resource bundle and paired by
 * index with the level values 0, 1, 2 and 5. getConstants returns DomesticDHConstants whatever
 * level is passed.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.pd.encrypt.CryptoOptions;

import java.util.ResourceBundle;

/**
 *	DHRC5Options - loaded by class name
 *	
 *	This class provides the secure encryption strings and values.
 */  

public class DHRC5Options implements CryptoOptions
{
	/**
	 * Index i pairs with string i, so "ENCRYPTION_RC5_128" maps to 5. The same static array is
	 * returned to every caller.
	 */
	private final static int[] ENCRYPTION_VALUES = 
	{
		0, 
		1,
		2,
		5,
	} ; 	

	DiffieHellmanConstants getConstants(byte encryptionLevel) throws CryptoException
	{
		DiffieHellmanConstants constants = null;
	    constants = new DomesticDHConstants();	   	    
		return constants;
	}

	public final String[] getEncryptionStrings(ResourceBundle resourceBundle)
	{
	    return new String[] 
	    {
	        resourceBundle.getString("ENCRYPTION_NONE"), 
	        resourceBundle.getString("ENCRYPTION_BASIC"),
	        resourceBundle.getString("ENCRYPTION_RC5_128_LOGIN"), 
	        resourceBundle.getString("ENCRYPTION_RC5_128")
	    };
	}

	public final int[] getEncryptionValues()
	{
	    return DHRC5Options.ENCRYPTION_VALUES;
	}


}
