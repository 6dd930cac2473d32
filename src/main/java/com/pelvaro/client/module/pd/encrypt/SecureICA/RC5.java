package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

/**
 * RC5-CBC encryption and decryption using JSAFE.
 */
final class RC5 {

	private JSAFE_SymmetricCipher encryptor;
	private JSAFE_SymmetricCipher decryptor;

	private JSAFE_SecretKey encryptKey;
	private JSAFE_SecretKey decryptKey;

	private boolean noEncrypt;
	private boolean noDecrypt;

	private RNG randomNumbers;

	/**
	 * Constructor.
	 *
	 * @param _initValues The initial values for the crypto.
	 * @param _randomNumbers The random number generator.
	 *
	 * @throws CryptoException
	 */
	RC5(DiffieHellmanValues _initValues, RNG _randomNumbers) throws CryptoException {
		this.randomNumbers = _randomNumbers;
		this.initialize(_initValues);
	}

	/**
	 * Sets the initial values for the crypto.
	 *
	 * @param _initValues The initial values.
	 *
	 * @throws CryptoException
	 */
	void initialize (DiffieHellmanValues _initValues) throws CryptoException {
		final String RC5Algo = "RC5-0x10-32-" + (int) _initValues.getEncryptRounds() +
			"/CBC/NoPad";

		try {
			JSAFE_SymmetricCipher tmpEncryptor = null;
			JSAFE_SymmetricCipher tmpDecryptor = null;

			byte[] encryptKeyData = _initValues.getEncryptKey();

			if (encryptKeyData == null) {
				noEncrypt = true;				
			}
			else {
				tmpEncryptor = JSAFE_SymmetricCipher.getInstance(RC5Algo,"Java");
				encryptKey = tmpEncryptor.getBlankKey();
				encryptKey.setSecretKeyData(encryptKeyData, 0,
					encryptKeyData.length);
				byte[] encryptIV = _initValues.getInitVectorEncrypt();
				tmpEncryptor.setIV(encryptIV, 0, encryptIV.length);
				encryptor = tmpEncryptor;
			}

			byte[] decryptKeyData = _initValues.getDecryptKey();

			if (decryptKeyData == null) {
				noDecrypt = true;
			}
			else {
				tmpDecryptor = JSAFE_SymmetricCipher.getInstance(RC5Algo, "Java");
				decryptKey = tmpDecryptor.getBlankKey();
				decryptKey.setSecretKeyData(decryptKeyData, 0,
					decryptKeyData.length);
				byte[] decryptIV = _initValues.getInitVectorDecrypt();
				tmpDecryptor.setIV(decryptIV, 0, decryptIV.length);
				decryptor = tmpDecryptor;
			}
		}
		catch (JSAFE_Exception e) {
			throw new CryptoException("Initialisation failed", e);
		}
	}

	private JSAFE_SymmetricCipher getEncryptor() throws JSAFE_Exception,
		CloneNotSupportedException {

		JSAFE_SymmetricCipher tmp = (JSAFE_SymmetricCipher) this.encryptor.clone();
		tmp.encryptInit(this.encryptKey, this.randomNumbers.getRandomNumberGenerator());
		return tmp;
	}

	private JSAFE_SymmetricCipher getDecryptor() throws JSAFE_Exception,
		CloneNotSupportedException {

		JSAFE_SymmetricCipher tmp = (JSAFE_SymmetricCipher) this.decryptor.clone();
		tmp.decryptInit(this.decryptKey, this.randomNumbers.getRandomNumberGenerator());
		return tmp;
	}

	/**
	 * Encrypts the plain text and returns the cipher text.
	 *
	 * @param _plainText The input plain text.
	 * @param _offset Where the plain text starts in the array.
	 * @param _length Length of the plain text.
	 * @param _outputOffset Where the output cipher text should be written.
	 *
	 * @return The output cipher text.
	 *
	 * @throws CryptoException
	 */
	byte[] encrypt(byte[] _plainText, int _offset, int _length, int _outputOffset)
		throws CryptoException {

		byte[] cipherText;

		if (this.noEncrypt) {
			cipherText = new byte[_length + _outputOffset];
			System.arraycopy(_plainText, _offset, cipherText, _outputOffset,_length);
		}
		else {
			try {
				JSAFE_SymmetricCipher encryptor = getEncryptor();
				
				byte[] padded = addPadding(_plainText, _offset, _length);
				cipherText = new byte[encryptor.getOutputBufferSize(padded.length)
					+ _outputOffset];
				
				int updateLength = encryptor.encryptUpdate(padded, 0, padded.length,
					cipherText, _outputOffset);
				int finalLength = updateLength + encryptor.encryptFinal(cipherText, 
					updateLength);
				encryptor.clearSensitiveData();
			}
			catch (JSAFE_Exception e) {
				throw new CryptoException("Encryption failed", e);
			}
			catch (CloneNotSupportedException e) {
				throw new CryptoException("Encryption failed", e);
			}
		}
		return cipherText;
	}

	/**
	 * Decrypts the cipher text and returns the plain text.
	 *
	 * @param _cipherText The input cipherText.
	 * @param _offset Where the cipher text starts in the input array.
	 * @param _length Length of the cipher text.
	 *
	 * @return The plainText.
	 *
	 * @throws CryptoException
	 */
	byte[] decrypt(byte[] _cipherText, int _offset, int _length) throws CryptoException {
		
		byte[] plainText;
		
		if (this.noDecrypt) {
			plainText = new byte[_length];
			System.arraycopy(_cipherText, _offset, plainText, 0, _length);
		}
		else {
			try {
				JSAFE_SymmetricCipher decryptor = getDecryptor();
				int outputLength = decryptor.getOutputBufferSize(_length);
				byte[] padded = new byte[decryptor.getOutputBufferSize(_length)];
				
				int updateLength = decryptor.decryptUpdate(_cipherText, _offset, _length,
					padded, 0);
				int finalLength = updateLength + decryptor.decryptFinal(padded,
					updateLength);
				decryptor.clearSensitiveData();
				plainText = removePadding(padded);
			}
			catch (JSAFE_Exception e) {
				throw new CryptoException("Decryption failed", e);
			}
			catch (CloneNotSupportedException e) {
				throw new CryptoException("Decryption failed", e);
			}	
		}
		return plainText;
	}
	
	private byte[] addPadding(byte[] _in, int _offset, int _length) {

		int lenght = (_length + 8);
		int padsize = 8 - (lenght & 7);
		lenght &= ~7;
		byte[] out = new byte[lenght];

		System.arraycopy(_in, _offset, out, 0, _length);

		out[lenght - 1] = (byte) padsize;
		
		return out;
	}

	private byte[] removePadding(byte[] _in) throws CryptoException {
	
		int lenght = _in.length;
		int padSize = _in[lenght - 1] & 0xff;

		if ((padSize > lenght) || (padSize > 8)) {
			throw new CryptoException("Cryptographic padding error",
				new IllegalArgumentException(padSize + " pad bytes"));
		}

		byte[] out = new byte[lenght - padSize];

		System.arraycopy(_in, 0, out, 0, lenght - padSize);

		return out;
	}

}
