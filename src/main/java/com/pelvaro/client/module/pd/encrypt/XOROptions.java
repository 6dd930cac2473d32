/*
 * Offers only none and basic, with values 0 and 1 paired by index. values[0] stays 0 through
 * Java's default array initialisation.
 */
package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

public class XOROptions implements CryptoOptions
{
	public String[] getEncryptionStrings(ResourceBundle resourceBundle)
	{
	    return new String[] 
	    {
	        resourceBundle.getString("ENCRYPTION_NONE"), 
	        resourceBundle.getString("ENCRYPTION_BASIC")
	    };
	}

	public int[] getEncryptionValues()
	{
		int values[] = new int[2];
		values[1] = 1;	
	    return (values);
	}
	
}
