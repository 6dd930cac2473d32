// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Diffie-Hellman key agreement ("DH" on the "Java" device) with java.math.BigInteger:
 * phase 1 gives y = g^x mod p, phase 2 gives z = peer^x mod p, left-padded to the byte length
 * of p. x has privateValueLength bits when the parameters give one (top bit set), else it is
 * drawn from [2, p-2].
 */
public class JSAFE_KeyAgree extends JSAFE_Object {
    private BigInteger prime;
    private BigInteger base;
    private BigInteger privateValue;

    private JSAFE_KeyAgree() {
    }

    public static JSAFE_KeyAgree getInstance(String algorithm, String device) throws JSAFE_UnimplementedException {
        if (!"DH".equals(algorithm) || !"Java".equals(device))
            throw new JSAFE_UnimplementedException(algorithm + " key agreement is not available on device " + device);
        return new JSAFE_KeyAgree();
    }

    public void keyAgreeInit(JSAFE_Parameters params, SecureRandom random)
            throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
        if (params == null || params.prime == null)
            throw new JSAFE_InvalidParameterException("No DH parameters.");
        if (random == null)
            throw new JSAFE_InvalidUseException("DH needs a random source.");
        prime = params.prime;
        base = params.base;
        BigInteger x;
        int l = params.privateValueLength;
        BigInteger two = BigInteger.valueOf(2);
        if (l > 1) {
            x = new BigInteger(l, random).setBit(l - 1);
        } else {
            BigInteger max = prime.subtract(two);
            do {
                x = new BigInteger(prime.bitLength(), random);
            } while (x.compareTo(two) < 0 || x.compareTo(max) > 0);
        }
        privateValue = x;
    }

    public byte[] keyAgreePhase1() throws JSAFE_InvalidUseException {
        if (privateValue == null)
            throw new JSAFE_InvalidUseException("keyAgreeInit has not been called.");
        return fixed(base.modPow(privateValue, prime));
    }

    public byte[] keyAgreePhase2(byte[] peer, int offset, int length) throws JSAFE_InvalidUseException {
        if (privateValue == null)
            throw new JSAFE_InvalidUseException("keyAgreeInit has not been called.");
        if (peer == null || offset < 0 || length <= 0 || offset + length > peer.length)
            throw new JSAFE_InvalidUseException("No peer public value.");
        BigInteger y = new BigInteger(1, java.util.Arrays.copyOfRange(peer, offset, offset + length));
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(prime.subtract(BigInteger.ONE)) >= 0)
            throw new JSAFE_InvalidUseException("Invalid peer public value.");
        return fixed(y.modPow(privateValue, prime));
    }

    /** Unsigned big-endian, left-padded to the byte length of p. */
    private byte[] fixed(BigInteger v) {
        int n = (prime.bitLength() + 7) / 8;
        byte[] b = v.toByteArray();
        byte[] out = new byte[n];
        int copy = Math.min(b.length, n);
        System.arraycopy(b, b.length - copy, out, n - copy, copy);
        return out;
    }

    public void clearSensitiveData() {
        privateValue = null;
        prime = null;
        base = null;
    }
}
