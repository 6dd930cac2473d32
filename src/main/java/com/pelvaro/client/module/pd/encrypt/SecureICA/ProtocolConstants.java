/*
 * Crypt levels, modes and byte lengths shared by the SecureICA classes. translate produces only
 * the RC5_0 and RC5_128 levels, and DiffieHellmanValues starts in kCRYPT_AUTH mode.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

interface ProtocolConstants {
	static final byte kCRYPT_LEVEL_BASIC = 1;
	static final byte kCRYPT_LEVEL_RC5_40 = 20;
	static final byte kCRYPT_LEVEL_RC5_56 = 30;
	static final byte kCRYPT_LEVEL_RC5_128 = 40;
	static final byte kCRYPT_LEVEL_RC5_0 = 10;	
	
	static final byte kCRYPT_AUTH = 4;
	static final byte kCRYPT_DATA = 5;
	static final byte kCRYPT_ENCRYPTED = 1;
	static final byte kCRYPT_NOT_ENCRYPTED = 0;
	static final byte kCRYPT_PUBLICKEY = 2;
	static final byte kCRYPT_SESSIONKEY = 3;
		
	static final short k0 = 0;
	/**
	 * 16 bytes, that is a 128-bit data key.
	 */
	static final short k128 = 16;
	/**
	 * Each IV and the secret take 8 bytes of the shared secret.
	 */
	static final short kCryptoIVLen = 8;
	static final short kSecretLen = 8;
}
