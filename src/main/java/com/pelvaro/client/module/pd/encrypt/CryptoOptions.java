package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

// The encryption levels a crypto implementation offers: display names and matching level values.
public interface CryptoOptions
{
	public String[] getEncryptionStrings(ResourceBundle resourceBundle);

	public int[] getEncryptionValues();
}
