package com.pelvaro.client.module.pd.encrypt.SecureICA;

/**
 * Limits and defaults of the Diffie-Hellman/RC5 negotiation for one kind of build
 * (DomesticDHConstants implements it; DHRC5Options hands it to DiffieHellmanRC5Parameters).
 * Prime sizes depend on the crypt level; key lengths are in bytes, rounds are RC5 rounds.
 */
interface DiffieHellmanConstants {
	int getDefaultPrimeSize(byte encryptionLevel);
	int getMaximumPrimeSize(byte encryptionLevel);

	int getDefaultAuthEncryptKeyLen();
	int getMaximumAuthEncryptKeyLen();
	int getDefaultAuthDecryptKeyLen();
	int getMaximumAuthDecryptKeyLen();
	int getDefaultAuthEncryptRounds();
	int getMaximumAuthEncryptRounds();
	int getDefaultAuthDecryptRounds();
	int getMaximumAuthDecryptRounds();

	int getDefaultDataEncryptKeyLen();
	int getMaximumDataEncryptKeyLen();
	int getDefaultDataDecryptKeyLen();
	int getMaximumDataDecryptKeyLen();
	int getDefaultDataEncryptRounds();
	int getMaximumDataEncryptRounds();
	int getDefaultDataDecryptRounds();
	int getMaximumDataDecryptRounds();
}
