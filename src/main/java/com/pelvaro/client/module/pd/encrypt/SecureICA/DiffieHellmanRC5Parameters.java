/*
 * Builds the Diffie-Hellman and RC5 sizes (prime size, plus key lengths and rounds for the auth
 * and data phases) in one of two ways: from the ICA profile, with each value capped at a per-level
 * maximum, or from a byte buffer sent by the host. The profile path first maps the profile's level
 * to a protocol crypt level. It then picks a constants table for that level and reads each value
 * with its default and cap. write serializes the values, and weakerThan compares one set against
 * another field by field.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.OffsetableOutputStream;

class DiffieHellmanRC5Parameters
{
	/**
	 * Version and unique-parameters flag keep these defaults on the profile path; only
	 * readParameters overwrites them.
	 */
	byte f_Version = 1;
	byte f_DHUniqueDHParameters = 0;
	/**
	 * After translate this holds kCRYPT_LEVEL_RC5_0 or kCRYPT_LEVEL_RC5_128, the two levels
	 * getDataKeyLen and the key-length switch in DiffieHellmanValues accept.
	 */
	byte f_EncryptionLevel;
	short f_PrimeSize;
	short f_AuthEncryptKeyLen;
	short f_AuthDecryptKeyLen;
	short f_AuthEncryptRounds;
	short f_AuthDecryptRounds;
	short f_DataEncryptKeyLen;
	short f_DataDecryptKeyLen;
	short f_DataEncryptRounds;
	short f_DataDecryptRounds;

	/** Construct from ICA profile **/
	DiffieHellmanRC5Parameters(ReadableICAProfile profile)
		throws CryptoException
	{
		// translate must run first, since getCryptoConstants, the prime-size lookups and
		// getDataKeyLen all read f_EncryptionLevel.
		final int encryptionLevel = SecureConfiguration.getEncryptionLevel(profile);
		f_EncryptionLevel = translate(encryptionLevel);
		final DiffieHellmanConstants dhc = getCryptoConstants(f_EncryptionLevel);
		
		f_PrimeSize = getParameter(profile, IniFileTags.kPrimeSize, 
			dhc.getDefaultPrimeSize(f_EncryptionLevel), 
			dhc.getMaximumPrimeSize(f_EncryptionLevel));

		f_AuthEncryptKeyLen = getParameter(profile, IniFileTags.kAuthEncryptKeyLen, 
			dhc.getDefaultAuthEncryptKeyLen(), dhc.getMaximumAuthEncryptKeyLen());
		
		f_AuthDecryptKeyLen = getParameter(profile, IniFileTags.kAuthDecryptKeyLen, 
			dhc.getDefaultAuthDecryptKeyLen(), dhc.getMaximumAuthDecryptKeyLen());
		
		f_AuthEncryptRounds = getParameter(profile, IniFileTags.kAuthEncryptRounds, 
			dhc.getDefaultAuthEncryptRounds(), dhc.getMaximumAuthEncryptRounds());
		
		f_AuthDecryptRounds = getParameter(profile, IniFileTags.kAuthDecryptRounds, 
			dhc.getDefaultAuthDecryptRounds(), dhc.getMaximumAuthDecryptRounds());
		
		// The default data encrypt/decrypt keylen follows the chosen level,
		// capped at the maximums of the crypto constants
		final int dataKeyLen = getDataKeyLen();
		
		f_DataEncryptKeyLen = getParameter(profile, IniFileTags.kDataEncryptKeyLen, 
			dataKeyLen, dhc.getMaximumDataEncryptKeyLen());
		
		f_DataDecryptKeyLen = getParameter(profile, IniFileTags.kDataDecryptKeyLen, 
			dataKeyLen, dhc.getMaximumDataDecryptKeyLen());
		
		f_DataEncryptRounds = getParameter(profile, IniFileTags.kDataEncryptRounds, 
			dhc.getDefaultDataEncryptRounds(), dhc.getMaximumDataEncryptRounds());
		
		f_DataDecryptRounds = getParameter(profile, IniFileTags.kDataDecryptRounds, 
			dhc.getDefaultDataDecryptRounds(), dhc.getMaximumDataDecryptRounds());
	}

	/** Construct from bytes received from remote host **/
	DiffieHellmanRC5Parameters(byte[] _srvKeyBuf, int offset, int len)
	{
		// Offsets advance two bytes per field, so the eleven fields span 22 bytes starting at
		// offset.
		readParameters(_srvKeyBuf, offset, len);
	}
	

	short getPrimeSize()
	{
		return f_PrimeSize;
	}

	short getAuthEncryptKeyLen()
	{
		return f_AuthEncryptKeyLen;
	}

	short getAuthDecryptKeyLen()
	{
		return f_AuthDecryptKeyLen;
	}

	short getAuthEncryptRounds()
	{
		return f_AuthEncryptRounds;
	}

	short getAuthDecryptRounds()
	{
		return f_AuthDecryptRounds;
	}

	short getDataEncryptKeyLen()
	{
		return f_DataEncryptKeyLen;
	}

	short getDataDecryptKeyLen()
	{
		return f_DataDecryptKeyLen;
	}

	short getDataEncryptRounds()
	{
		return f_DataEncryptRounds;
	}

	short getDataDecryptRounds()
	{
		return f_DataDecryptRounds;
	}
	
	public String toString()
	{
		final StringBuffer buf = new StringBuffer();
		
		buf.append("\n\tEncryptionLevel: ").append(f_EncryptionLevel)
		.append("\n\tVersion: ").append(f_Version)
		.append("\n\tDHUniqueDHParameters: ").append(f_DHUniqueDHParameters)
		.append("\n\tPrimeSize: ").append(f_PrimeSize)
		.append("\n\tAuthEncryptKeyLen: ").append(f_AuthEncryptKeyLen)
		.append("\n\tAuthDecryptKeyLen: ").append(f_AuthDecryptKeyLen)
		.append("\n\tAuthEncryptRounds: ").append(f_AuthEncryptRounds)
		.append("\n\tAuthDecryptRounds: ").append(f_AuthDecryptRounds)
		.append("\n\tDataEncryptKeyLen: ").append(f_DataEncryptKeyLen)
		.append("\n\tDataDecryptKeyLen: ").append(f_DataDecryptKeyLen)
		.append("\n\tDataEncryptRounds: ").append(f_DataEncryptRounds)
		.append("\n\tDataDecryptRounds: ").append(f_DataDecryptRounds);
		
		return buf.toString();
	}
	
	/**
	 * True when other exceeds this object in any single field, even if this object is larger in
	 * all the rest; equal sets give false. With prime size 256 here and 128 in other, but auth
	 * encrypt rounds 12 here and 16 in other, the result is true, so two sets can each be weaker
	 * than the other.
	 */
	boolean weakerThan(DiffieHellmanRC5Parameters other)
	{			
		return (other.f_PrimeSize > this.f_PrimeSize) ||
					(other.f_AuthEncryptKeyLen > this.f_AuthEncryptKeyLen) ||
					(other.f_AuthDecryptKeyLen > this.f_AuthDecryptKeyLen) ||
					(other.f_AuthEncryptRounds > this.f_AuthEncryptRounds) ||
					(other.f_AuthDecryptRounds > this.f_AuthDecryptRounds) ||
					(other.f_DataEncryptKeyLen > this.f_DataEncryptKeyLen) ||
					(other.f_DataDecryptKeyLen > this.f_DataDecryptKeyLen) ||
					(other.f_DataEncryptRounds > this.f_DataEncryptRounds) ||
					(other.f_DataDecryptRounds > this.f_DataDecryptRounds);
	}
	
	byte getEncryptionLevel()
	{
		return f_EncryptionLevel;
	}
	
	private short getParameter(
		ReadableICAProfile profile,
		String key,
		int defaultValue,
		int maximum
	)
	{
		// Reads the key as a base-10 integer, using defaultValue when it is absent; only values
		// above maximum are lowered, so smaller ones, negatives included, pass unchanged into the
		// short cast. With a rounds cap of 255, a profile value of 300 yields 255 and 8 yields 8.
		int val = profile.getIntProperty(key, 10, defaultValue);
		if (val > maximum)
			val = maximum;
		
		return (short) val;
	}

	private DiffieHellmanConstants getCryptoConstants(byte encryptionLevel)
		throws 	CryptoException
	{
		// DHRC5Options chooses the constants table for the level; a CryptoException from it leaves
		// the profile constructor.
		final DHRC5Options options = new DHRC5Options();
		return options.getConstants(encryptionLevel);
	}
	
	/**
	 * Default data key length in bytes: 16 for RC5_128 and 0 for RC5_0. Any other level throws
	 * IllegalArgumentException, and translate yields only those two.
	 */
	private int getDataKeyLen()
	{
		final int keyLen;
		
		switch (f_EncryptionLevel)
		{
			case ProtocolConstants.kCRYPT_LEVEL_RC5_128 :
				keyLen = 16;
				break;
			case ProtocolConstants.kCRYPT_LEVEL_RC5_0 :
				keyLen = 0;
				break;		
			default :
				throw new IllegalArgumentException("Bad encryption level in getDataKeyLen:" + 
					f_EncryptionLevel);
		}
		
		return keyLen;
	}
	
	/** Maps the profile's encryption level to the protocol's crypt level **/
	private byte translate(int encryptionLevel)
		throws CryptoException
	{
		int translated;
		
		// Profile level 2 becomes RC5_0 (10), and levels 3, 4 and 5 all become RC5_128 (40). Any
		// other value throws IllegalArgumentException rather than CryptoException.
		switch (encryptionLevel)
		{
			case 2 :
				translated = ProtocolConstants.kCRYPT_LEVEL_RC5_0;
				break;
			case 3 :
			case 4 :
			case 5 :
				translated = ProtocolConstants.kCRYPT_LEVEL_RC5_128;
				break;
			default :
				throw new IllegalArgumentException("Bad encryption level in translate:" + 
					encryptionLevel);
		}
		
		return (byte) translated;
	}
	
	private void readParameters(byte[] _srvKeyBuf, int offset, int len)
	{
		// Read order is version, unique flag, prime size, the two auth key lengths, the two data
		// key lengths, then auth and data rounds. Version and flag are two-byte fields narrowed to
		// byte.
		this.f_Version = (byte)(Marshall.readInt2(_srvKeyBuf,  offset));
		offset += 2;		
		this.f_DHUniqueDHParameters = (byte)(Marshall.readInt2(_srvKeyBuf,  offset));
		offset += 2;
		this.f_PrimeSize = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;
		this.f_AuthEncryptKeyLen = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;
		this.f_AuthDecryptKeyLen = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;		
		this.f_DataEncryptKeyLen = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;		
		this.f_DataDecryptKeyLen = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;		
		this.f_AuthEncryptRounds = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;		
		this.f_AuthDecryptRounds = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;
		this.f_DataEncryptRounds = Marshall.readInt2(_srvKeyBuf,  offset);
		offset += 2;
		this.f_DataDecryptRounds = Marshall.readInt2(_srvKeyBuf,  offset);
	}
	
	void write(OffsetableOutputStream stream)
	{
		// Writes four single bytes (level, version, a zero, unique flag), then nine values through
		// Marshall.writeInt2, with decrypt before encrypt and key length before rounds in each
		// group.
		stream.write(f_EncryptionLevel);
		stream.write(f_Version);
		stream.write(0);				
		stream.write(f_DHUniqueDHParameters);
		Marshall.writeInt2(stream, f_PrimeSize);
		Marshall.writeInt2(stream, f_AuthDecryptKeyLen);
		Marshall.writeInt2(stream, f_AuthDecryptRounds);		
		Marshall.writeInt2(stream, f_AuthEncryptKeyLen);
		Marshall.writeInt2(stream, f_AuthEncryptRounds);
		Marshall.writeInt2(stream, f_DataDecryptKeyLen);
		Marshall.writeInt2(stream, f_DataDecryptRounds);		
		Marshall.writeInt2(stream, f_DataEncryptKeyLen);
		Marshall.writeInt2(stream, f_DataEncryptRounds);
	}
}
