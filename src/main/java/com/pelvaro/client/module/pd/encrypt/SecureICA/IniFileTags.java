/*
 * Profile keys the DiffieHellmanRC5Parameters profile constructor reads as base-10 integers, one
 * for the prime size and one for each auth or data key length and round count. A value above its
 * maximum is lowered to that maximum.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

public interface IniFileTags {
	static final String kPrimeSize						= "C2_DiffieHellmanPrimeSize";
	static final String kAuthEncryptKeyLen 			= "C2_AuthenticationHostEncryptKeyLength";
	static final String kAuthDecryptKeyLen 			= "C2_AuthenicationHostDecryptKeyLength";
	static final String kAuthEncryptRounds 			= "C2_AuthenticationHostEncryptRounds";
	static final String kAuthDecryptRounds 			= "C2_AuthenicationHostDecryptRounds";
	static final String kDataEncryptKeyLen 			= "C2_DataHostEncryptKeyLength";
	static final String kDataDecryptKeyLen 			= "C2_DataHostDecryptKeyLength";
	static final String kDataEncryptRounds 			= "C2_DataHostEncryptRounds";
	static final String kDataDecryptRounds 			= "C2_DataHostDecryptRounds";
	
}
