/*
 * Splits a Diffie-Hellman shared secret into auth keys, optional data keys, an 8-byte secret and
 * initialization vectors, then hands out the keys, IVs and rounds for the current mode. The mode
 * starts as kCRYPT_AUTH and setMode changes it, and the key getters, IV getters, IV setters and
 * round getters all test it. Once setDisconnected is called, the IV getters return the reset IVs
 * instead. Round counts come from the DiffieHellmanRC5Parameters passed in.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

class DiffieHellmanValues {
	/**
	 * These stay null at the RC5_0 level, where keyByteLen gives 0, so the data-mode key getters
	 * return null.
	 */
	private byte[] f_DataEncryptKey = null;
	private byte[] f_DataDecryptKey = null;	
	private byte[] f_AuthInitVectorEncrypt = new byte[ProtocolConstants.kCryptoIVLen];
	private byte[] f_AuthInitVectorDecrypt = new byte[ProtocolConstants.kCryptoIVLen];
	private byte[] f_ResetInitVectorEncrypt = new byte[ProtocolConstants.kCryptoIVLen];
	private byte[] f_ResetInitVectorDecrypt = new byte[ProtocolConstants.kCryptoIVLen];
	/**
	 * Data IVs start as zeros; only the IV setters, called in a mode other than kCRYPT_AUTH,
	 * replace them.
	 */
	private byte[] f_DataInitVectorEncrypt = new byte[ProtocolConstants.kCryptoIVLen];
	private byte[] f_DataInitVectorDecrypt = new byte[ProtocolConstants.kCryptoIVLen];
	
	private boolean isDisconnected = false;
	
	private DiffieHellmanRC5Parameters f_DiffieHellmanRC5Parameters;	
	private byte f_Mode;
	private byte[] f_AuthDecryptKey;
	private byte[] f_AuthEncryptKey;
	private byte[] f_Secret;
	
	DiffieHellmanValues(byte[] sharedSecret, DiffieHellmanRC5Parameters params)
	{
		final int authKeyLen = 16;
		
		f_DiffieHellmanRC5Parameters = params;		
		f_Mode = ProtocolConstants.kCRYPT_AUTH;
		
		int offset = 0;
		final byte encryptionLevel = f_DiffieHellmanRC5Parameters.getEncryptionLevel();
		
		// For RC5_128, bytes 0-15 are the auth decrypt key, 16-31 the auth encrypt key, 32-47 the
		// data decrypt key, 48-63 the data encrypt key, 64-71 the secret and 72-79 the auth
		// decrypt IV. RC5_0 skips the data keys, so its secret starts at 32. A buffer shorter than
		// 80 or 48 bytes respectively makes System.arraycopy throw an index exception.
		f_AuthDecryptKey = new byte[authKeyLen];
		System.arraycopy(sharedSecret, offset, f_AuthDecryptKey, 0, authKeyLen);
		offset += authKeyLen;
		
		f_AuthEncryptKey = new byte[authKeyLen];
		System.arraycopy(sharedSecret, offset, f_AuthEncryptKey, 0, authKeyLen);
		offset += authKeyLen;

		final short nBytes = keyByteLen(encryptionLevel);
		
		if (nBytes > 0) {
			f_DataDecryptKey = new byte[nBytes];
			System.arraycopy(sharedSecret, offset, f_DataDecryptKey, 0, nBytes);
			// Equals both auth keys plus one data key, so the encrypt key starts right after the
			// decrypt key.
			offset = nBytes + (authKeyLen * 2);
			
			f_DataEncryptKey = new byte[nBytes];
			System.arraycopy(sharedSecret, offset, f_DataEncryptKey, 0, nBytes);
			offset += nBytes;
		}
						
		f_Secret = new byte[ProtocolConstants.kSecretLen];
		System.arraycopy(sharedSecret, offset, f_Secret, 0, ProtocolConstants.kSecretLen);
		offset += ProtocolConstants.kSecretLen;
		
		doAuthInitVectors(encryptionLevel, sharedSecret, offset);
	}
	
	private static boolean isEnough(byte[] source, int offset, int amount)
	{
		return source.length >= offset + amount;
	}
	
	/**
	 * Copies amount bytes from sourcePrimary at offset when they all exist, else the first amount
	 * bytes of sourceAlternative; either way dest is filled from index 0.
	 */
	private static void arrayCopy(byte[] sourcePrimary, int offset, byte[] sourceAlternative, byte[] dest, int amount)
	{
		if (isEnough(sourcePrimary, offset, amount))
			System.arraycopy(sourcePrimary, offset, dest, 0, amount);
		else
			System.arraycopy(sourceAlternative, 0, dest, 0, amount);
	}
	
	private void doAuthInitVectors(byte encryptionLevel, byte[] sharedSecret, int offset)
	{
		// Each IV in ivs falls back to the array at the same index in fallbackIVs when the shared
		// secret runs out. These are the field arrays themselves, so the third fallback,
		// f_AuthInitVectorEncrypt, already holds what the first step wrote.
		byte[][] ivs = {f_AuthInitVectorEncrypt, f_ResetInitVectorDecrypt, f_ResetInitVectorEncrypt};
		byte[][] fallbackIVs = {f_AuthInitVectorDecrypt, f_AuthInitVectorDecrypt, f_AuthInitVectorEncrypt};
		
		int copyFrom = offset;
		
		// Copied without a length check; it is the fallback for the next two IVs.
		System.arraycopy(sharedSecret, copyFrom, f_AuthInitVectorDecrypt, 0, ProtocolConstants.kCryptoIVLen);
		copyFrom += ProtocolConstants.kCryptoIVLen;
		
		for (int i = 0; i < ivs.length; i++)
		{
			arrayCopy(sharedSecret, copyFrom, fallbackIVs[i], ivs[i], ProtocolConstants.kCryptoIVLen);
			copyFrom += ProtocolConstants.kCryptoIVLen;
		}
	}
		
	/**
	 * 16 for RC5_128, and 0 for RC5_0 or any other level.
	 */
	private static short keyByteLen(byte encryptionLevel)
	{
		short retVal = 0;
		switch (encryptionLevel)
		{ 
			case ProtocolConstants.kCRYPT_LEVEL_RC5_128 : 
				retVal = ProtocolConstants.k128;
				break;
			case ProtocolConstants.kCRYPT_LEVEL_RC5_0:
				retVal = ProtocolConstants.k0;
		}
		
		return retVal;
	}
	
	byte getMode()
	{
		return f_Mode;
	}
	
	void setMode(byte mode)
	{
		f_Mode = mode;
	}
	
	byte[] getEncryptKey()
	{
		// Any mode other than kCRYPT_AUTH selects the data key. The stored array itself is
		// returned, so a caller that changes it changes this key.
		return ((f_Mode == ProtocolConstants.kCRYPT_AUTH)) ? f_AuthEncryptKey : f_DataEncryptKey;
	}

	byte[] getInitVectorEncrypt()
	{
		final byte[] retVal;
		
		// Once disconnected, the reset IV is returned in every mode, and nothing here clears the
		// flag.
		if (isDisconnected) {
			retVal = f_ResetInitVectorEncrypt;
		} else {
			if (f_Mode == ProtocolConstants.kCRYPT_AUTH) {
				retVal = f_AuthInitVectorEncrypt;
			} else {
				retVal = f_DataInitVectorEncrypt;			
			}
		}
		
		return retVal;
	}
	
	void setInitVectorEncrypt(byte[] iv)
	{
		// The caller's array is copied, so later changes to iv do not reach this object; the reset
		// IVs are never replaced by the setters.
		final byte[] copy = new byte[iv.length];
		System.arraycopy(iv, 0, copy, 0, iv.length);
		
		if (f_Mode == ProtocolConstants.kCRYPT_AUTH) {
			f_AuthInitVectorEncrypt = copy;
		} else {
			f_DataInitVectorEncrypt = copy;
		}	
	}	
	
	byte[] getDecryptKey()
	{
		return (f_Mode == ProtocolConstants.kCRYPT_AUTH) ? f_AuthDecryptKey : f_DataDecryptKey;
	}

	byte[] getInitVectorDecrypt()
	{
		final byte[] retVal;
		
		if (isDisconnected) {
			retVal = f_ResetInitVectorDecrypt; 
		} else {
			if (f_Mode == ProtocolConstants.kCRYPT_AUTH) {
				retVal = f_AuthInitVectorDecrypt;
			} else {
				retVal = f_DataInitVectorDecrypt;			
			}
		}
		
		return retVal;
	}
	
	void setInitVectorDecrypt(byte[] iv)
	{
		final byte[] copy = new byte[iv.length];
		System.arraycopy(iv, 0, copy, 0, iv.length);
		
		if (f_Mode == ProtocolConstants.kCRYPT_AUTH) {
			f_AuthInitVectorDecrypt = copy;
		} else {
			f_DataInitVectorDecrypt = copy;
		}
	}

	short getEncryptRounds()
	{
		// Looks up the parameters object on each call, using the same mode test as the keys.
		return (short)((f_Mode == ProtocolConstants.kCRYPT_AUTH) ? 
			f_DiffieHellmanRC5Parameters.getAuthEncryptRounds() :
			f_DiffieHellmanRC5Parameters.getDataEncryptRounds());
	}
	
	short getDecryptRounds()
	{
		return (short)((f_Mode == ProtocolConstants.kCRYPT_AUTH) ? 
			f_DiffieHellmanRC5Parameters.getAuthDecryptRounds() :
			f_DiffieHellmanRC5Parameters.getDataDecryptRounds());
	}
	
	byte[] getSecret()
	{
		return f_Secret;
	}
	
	void setDisconnected()
	{
		isDisconnected = true;
	}
}
