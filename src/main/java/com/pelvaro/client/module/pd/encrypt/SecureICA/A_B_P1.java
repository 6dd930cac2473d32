/*
 * Copies the Diffie-Hellman parameter block and the public key out of a server key buffer. Their
 * positions come from four 2-byte fields read at offset+22, in this order: public-key offset,
 * public-key length, DH-params offset, DH-params length. Both offsets are relative to the given
 * offset.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.util.Marshall;

/**
 * Extracts the Diffie-Hellman parameters (A, B) and the public key (P1)
 * from the server key buffer.
 */
class A_B_P1
{
	byte[] f_AB = null;
	byte[] f_P1 = null;

	A_B_P1(byte[] _srvKeyBuf, int offset, int length)
	{
		int runningOffset = offset + 22;
		short offsetPublicKey   = Marshall.readInt2(_srvKeyBuf, runningOffset);
		runningOffset += 2;
		short lengthPublicKey   = Marshall.readInt2(_srvKeyBuf, runningOffset);
		runningOffset += 2;
		short offsetDHparams    = Marshall.readInt2(_srvKeyBuf, runningOffset);
		runningOffset += 2;
		short lengthDHparams    = Marshall.readInt2(_srvKeyBuf, runningOffset);
		f_AB = new byte[lengthDHparams];
		System.arraycopy(_srvKeyBuf, offset + offsetDHparams, f_AB, 0, lengthDHparams);
		f_P1 = new byte[lengthPublicKey];
		System.arraycopy(_srvKeyBuf, offset + offsetPublicKey, f_P1, 0, lengthPublicKey);
	}

	byte[] getAB()
	{
		return f_AB;
	}

	byte[] getP1()
	{
		return f_P1;
	}
	
}
