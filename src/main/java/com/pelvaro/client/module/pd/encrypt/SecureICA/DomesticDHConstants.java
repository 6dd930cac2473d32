/*
 * Supplies the defaults and caps that DiffieHellmanRC5Parameters applies to profile values. Each
 * default stands in for an absent key, and each maximum lowers a larger value. Only the prime size
 * depends on the level: for RC5_128 it defaults to 128 with a cap of 256, and for any other level
 * both are 64. Key lengths default to 16 with a cap of 64, and rounds default to 12 with a cap of
 * 255.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

class DomesticDHConstants implements DiffieHellmanConstants {
	public int getDefaultPrimeSize(byte encryptionLevel) {
		return (encryptionLevel == ProtocolConstants.kCRYPT_LEVEL_RC5_128) ? 128 : 64; 
	}
	
	public int getMaximumPrimeSize(byte encryptionLevel) {
		return (encryptionLevel == ProtocolConstants.kCRYPT_LEVEL_RC5_128) ? 256 : 64;
	}
	
	public int getDefaultAuthEncryptKeyLen() {
		return 16;
	}
	
	public int getMaximumAuthEncryptKeyLen() {
		return 64;
	}
	
	public int getDefaultAuthDecryptKeyLen() {
		return 16;
	}
	
	public int getMaximumAuthDecryptKeyLen() {
		return 64;
	}
	
	public int getDefaultAuthEncryptRounds() {
		return 12;
	}
	
	public int getMaximumAuthEncryptRounds() {
		return 255;
	}
	
	public int getDefaultAuthDecryptRounds() {
		return 12;
	}
	
	public int getMaximumAuthDecryptRounds() {
		return 255;
	}
	
	public int getDefaultDataEncryptKeyLen() {
		return 16;
	}

	public int getMaximumDataEncryptKeyLen() {
		return 64;
	}
	
	public int getDefaultDataDecryptKeyLen() {
		return 16;
	}

	public int getMaximumDataDecryptKeyLen() {
		return 64;
	}
	
	public int getDefaultDataEncryptRounds() {
		return 12;
	}

	public int getMaximumDataEncryptRounds() {
		return 255;
	}
	
	public int getDefaultDataDecryptRounds() {
		return 12;
	}	
	
	public int getMaximumDataDecryptRounds() {
		return 255;
	}
}
