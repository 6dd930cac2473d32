package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * This subclass implements the AlgaeStreamCipher interface
 * and is used privately by the public API class JSAFE_SymmetricCipher to
 * implement RC4.  It is released as part of this package for reasons of
 * source-code compatibility only.
 */
// Don't even try to use this class on its own
class JA_RC4 extends JSAFE_Object implements JA_AlgaeStreamCipher, Cloneable, Serializable
{

	/*
		RC4 keeps a table of 256 entries as its state.  This data is very
		sensitive, so it is registered with the obfuscator and only shown in
		the clear while it is being serialized.

		Structure of this class:

		private int table[] -- stores the table that RC4 maintains
		private transient ObfuscatorItem tableOI -- keeps track of registered table

		private int i -- current value of the outer index
		private int j -- current value of the inner index
		private int ti -- state information used in the middle of update
		private int tj -- state information used in the middle of update
	*/

	private int[] table;
	/**
	 * Transient, so it is null after deserialization until restoreAfterDeserialization registers
	 * the table again.
	 */
	private transient ObfuscatorItem tableOI;
	
	/**
	 * i and j persist between update calls, so successive calls continue one keystream.
	 */
	private int i, j, ti, tj;

	/**
	 * Creates an JA_RC4 stream cipher.
	 */
	JA_RC4 ()
	{
		table = new int[256];
	}

	/**
	 * Creates an JA_RC4 stream cipher.
	 * @param parms RC4 does not require parameters.
	 * @exception JSAFE_InvalidParameterException is thrown if parms is neither
	 * null nor an empty array.
	 */
	JA_RC4 (int[] parms) throws JSAFE_InvalidParameterException
	{
		table = new int[256];
		setInstantiationParameters(parms);
	}

	/**
	 * RC4 takes no parameters; only null or an empty array is accepted.
	 */
	public void setInstantiationParameters(int[] parms) throws JSAFE_InvalidParameterException
	{
		if(parms == null || parms.length == 0)
			return;
		throw new JSAFE_InvalidParameterException("Incorrect number of parameters: expected none.");
	}


	/**
	 * Returns a JSAFE_Object specific set of instantiation parameters.
	 * @returns The return array always has zero length as RC4
	 * does not set or use any parameters for encryption and
	 * decryption.
	 */
	public int[] getInstantiationParameters()
	{
		return new int[0];
	}
	
	/**
	 * This method is not used by this implementation of RC4.
	 */
	public void setAlgorithmBER(byte[] buf, int offset)
	{
	}
	
	/**
	 * Returns an byte array containing the DER encoded AlgorithmID
	 * for RC4.
	 * @returns a byte array containing the DER encoded AlgorithmID
	 * for RC4 
	 */
	public byte[] getDERAlgorithmID()
		throws JSAFE_UnimplementedException
	{
		return JA_RC4BER.getDERAlgorithmID();
	}

	/**
	 * Returns name of cipher.
	 * @returns the string "RC4"
	 */
	public String getAlgorithm()
	{
		return "RC4";
	}

	/**
	 * Returns length param given as it is a stream cipher.
	 * @returns length param given as it is a stream cipher.
	 */
	public int getOutputBufferSize(int length)
	{
		return length;
	}

	/**
	 * canWrapKey returns <code>false</code>.
	 * @param encrypting not used
	 * @return false
	 * @see JSAFE_SymmetricCipher#canWrapKey
	 */
	public boolean canWrapKey(boolean encrypting)
	{
		return false;
	}

	/**
	 * This method is not supported by this implementation.
	 */
	public byte[] wrapKey(
		JSAFE_Key key, 
		boolean exportable, 
		JA_FeedbackMode fmode,
		JA_SymmetricPaddingScheme ps)
		throws JSAFE_InvalidUseException
	{
		throw new JSAFE_InvalidUseException("Cannot wrap key.");
	}

	/**
	 * This method is not supported by this implementation.
	 */
	public JSAFE_PrivateKey unwrapPrivateKey(
		byte[] wrappedKey, 
		int offset, 
		int size, 
		JA_FeedbackMode fmode,
		JA_SymmetricPaddingScheme ps)
		throws JSAFE_InvalidUseException
	{
		throw new JSAFE_InvalidUseException("Cannot unwrap key.");
	}

	/**
	 * This method is not supported by this implementation.
	 */
	public JSAFE_PublicKey unwrapPublicKey(
		byte[] wrappedKey, 
		int offset, 
		int size, 
		JA_FeedbackMode fmode,
		JA_SymmetricPaddingScheme ps)
		throws JSAFE_InvalidUseException
	{
		throw new JSAFE_InvalidUseException("Cannot unwrap key.");
	}

	/**
	 * This method is not supported by this implementation.
	 */
	public JSAFE_SecretKey unwrapSecretKey(
		byte[] wrappedKey,
		int offset,
		int size,
		boolean exportable,
		JA_FeedbackMode fmode,
		JA_SymmetricPaddingScheme ps)
		throws JSAFE_InvalidUseException
	{
		throw new JSAFE_InvalidUseException("Cannot unwrap key.");
	}
	
//
//	Serialization support
//

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The table is written in clear between these two calls. The restore call must follow so
		// the live table returns to its registered form.
		prepareSerialization();
		out.defaultWriteObject();
		restoreAfterSerialization();
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		try
		{
			in.defaultReadObject();
		}
		catch (Exception e)
		{
			throw new IOException();
		}
		// tableOI is null after reading, so the clear table read from the stream is registered
		// again here.
		restoreAfterDeserialization();
	}

	private void prepareSerialization()
	{
		// Null when init never ran or the data was cleared. Then there is nothing to switch back.
		if(tableOI == null)
		{
			return;
		}
		tableOI.deobfuscate();
	}

	private void restoreAfterSerialization()
	{
		if(tableOI == null)
		{
			return;
		}
		tableOI.obfuscate();
	}

	private void restoreAfterDeserialization()
	{
		if(table == null)
		{
			return;
		}
		tableOI = JSAFE_Obfuscator.register(table);
		tableOI.obfuscate();
	}

	public Object clone()
		throws CloneNotSupportedException
	{
		// A new table is created through the copy call. The indices are copied so the clone
		// produces the same remaining keystream.
		JA_RC4 ret = new JA_RC4 ();
		// copy sensitive data
		ret.table
			= (int[])JSAFE_Obfuscator.copy(table, tableOI);
		ret.tableOI
			= JSAFE_Obfuscator.getObfuscatorItem(ret.table);
		ret.ti = ti;
		ret.tj = tj;
		ret.i = i;
		ret.j = j;
		return ret;
	}


//
//	Bulk encrypt and decrypt methods begin here
//

	/**
	 * Initializes this instance of RC4 for encryption.
	 *
	 * The secret key in the encryption operation is performed according to
	 * RC4 specification.
	 */
	public void encryptInit(JSAFE_SecretKey k, SecureRandom r)
		throws JSAFE_InvalidKeyException
	{
		init (k,r);
	}

	/**
	 * Initializes this instance of RC4 for decryption.
	 *
	 * The secret key in the decryption operation is performed according to
	 * RC4 specification.
	 */
	public void decryptInit(JSAFE_SecretKey k, SecureRandom r)
		throws JSAFE_InvalidKeyException
	{
		init (k,r);
	}

	/**
	 * Initializes this instance of RC4.
	 *
	 * The secret key in the encryption/decryption operation is performed according to
	 * RC4 specification.
	 */
	public void init (JSAFE_SecretKey k, SecureRandom r)
		throws JSAFE_InvalidKeyException
	{
		// Need to call getSecretKeyData to get key out.
		byte[] keydata;
		try
		{
			keydata =((JA_RC4Key)k).getSecretKeyData("Clear");
		}
		catch(ClassCastException e)
		{
			throw new JSAFE_InvalidKeyException("Invalid key type");
		}
		catch(JSAFE_Exception e)
		{
			throw new JSAFE_InvalidKeyException("Invalid key type");
		}

		// A null key leaves the table and indices as they were.
		if(keydata != null)
		{
			//	Create lookup table.
			if(tableOI != null)
				tableOI.overwrite();
			// The loop variable shadows the field. From the while loop on, i and j are the fields.
			for(int i=0; i<=255; i++)
				table[i] = i;
			i = 0; j = 0;
			int keyIndex = 0;
			int tableCount = 256;
			while(i<tableCount)
	 		{
				ti = table[i];
				// Key bytes are signed, but the mask below makes the sum the same as unsigned
				// addition mod 256. keydata must hold at least one byte, and its bytes are reused
				// cyclically.
				j +=  (int) keydata[keyIndex] ;
				j += ti;
				j &= 0xFF;
				tj = table[j];
				i++; keyIndex++;
				// swap
				table[i-1] = tj;
				table[j] = ti;
				if (keyIndex == keydata.length)
					keyIndex = 0;
	 		}
			
			if(tableOI == null)
				tableOI = JSAFE_Obfuscator.register(table);
			tableOI.obfuscate();
			// The clear key copy is wiped once the table is built.
			JSAFE_Obfuscator.overwrite(keydata);
	
			// The keystream phase starts with both indices at zero.
			i=0;
			j=0;
		}
	}
	
	/**
	 * Continues a multiple part encryption operation.
	 *
	 * The secret key must be initialized via
	 * encryptInit, before the encryption and decryption can take place.
	 */
	public int encryptUpdate(
					byte[] in, 
					int inoff, 
					int inlen, 
					byte[] out,
					int outoff)
	{
		// A zero or negative length writes nothing, leaves the state untouched and returns 0.
		// Otherwise the output count equals inlen.
		if(inlen<=0)
			inlen = 0;
		else
			RC4Update(in,inoff,inlen,out,outoff);
		return inlen;
	}
	
	/**
	 * Finishes a multiple part encryption operation.
	 *
	 * The secret key must be initialized via
	 * encryptInit, before the encryption and decryption can take place.
	 */
	public int encryptFinal(byte[] out, int outoff)
	{
		// A stream cipher buffers nothing, so there is never any final output.
		return 0;
	}
	
	/**
	 * Continues a multiple part decryption operation.
	 *
	 * The secret key must be initialized via
	 * decryptInit, before the encryption and decryption can take place.
	 */
	public int decryptUpdate(
					byte[] in, 
					int inoff, 
					int inlen,
					byte[] out,
					int outoff)
	{
		if(inlen<=0)
			inlen = 0;
		else
			RC4Update(in,inoff,inlen,out,outoff);
		return inlen;
	}
	
	/**
	 * Finishes a multiple part decryption operation.
	 *
	 * The secret key must be initialized via
	 * decryptInit, before the encryption and decryption can take place.
	 */
	public int decryptFinal(byte[] out, int outoff)
	{
		return 0;
	}

	private void RC4Update(byte[] in, int cur, int len,
											 byte[] out, int ocur)
	{
		int max = len + cur;
		while(cur<max)
		{
			// i is advanced before use, so the first keystream byte uses table[1].
			i++;
			i &= 0xff;
			ti = table[i];
			j += ti;
			j = j & 0xFF;
			tj = table[j];
			
			//	Swap
			table[i] = tj;
			table[j] = ti;
	
			//	Xor into output
			tj += ti;
			tj &= 0xff;
			tj = table[tj];
			out[ocur] = (byte) ((int)in[cur] ^ tj);
			cur++; ocur++;
		}
	}

    public void obfuscate() {
		tableOI.obfuscate();
	}
	
    public void deobfuscate() {
		tableOI.deobfuscate();
	}
	
	/**
	* Zero all sensitive data.
	*/

	public void clearSensitiveData()
	{
		super.clearSensitiveData();
		// After this, tableOI is null and the indices restart at zero.
		JSAFE_Obfuscator.deregister(table, tableOI);
		tableOI = null;
		i = 0;
		j = 0;
		ti = 0;
		tj = 0;
	}
	
	/**
	 * Finalize the instance
	 */
	
	protected void finalize() { clearSensitiveData(); }
	
}
