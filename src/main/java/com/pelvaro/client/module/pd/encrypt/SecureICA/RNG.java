package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;

/**
 * Random number generator.
 */
final class RNG {

	JSAFE_SecureRandom generator;

	/**
	 * Constructor.
	 * 
	 * @throws CryptoException A problem creating or initialising the generator.
	 */
	RNG() throws CryptoException {
		try {
			generator = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("MD5Random", "Java");
		    generator.autoseed();

		    //
		    // try to make it more random
		    // by first tossing some numbers around
		    //
		    final int tmpSize = 100;
		    final int iters = 2000 / tmpSize;
		    byte[] tmp = new byte[tmpSize];
		    int i;
		    for ( i = 0; i < iters; i++ ) {
		      generator.nextBytes(tmp);
		    }
		    // clear the temporary buffer
		    for (i = 0; i < tmpSize; i++ ) {
		      tmp[i] = 0x00;
		    }
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Failed to create JSAFE_SecureRandom", e);
		}
	}

	/**
	 * Returns the generator.
	 * 
	 * @return The random number generator.
	 */
	JSAFE_SecureRandom getRandomNumberGenerator() {
		return this.generator;
	}
}
