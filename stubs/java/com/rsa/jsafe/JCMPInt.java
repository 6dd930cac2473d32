// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** The default JCMPInteger implementation (java.math.BigInteger arithmetic). */
public class JCMPInt extends JCMPInteger {
    public JCMPInt() {
    }

    /** Same as the inherited method, without the checked exception (JA_FIPS186DSAKeyGenPRNG). */
    public void setValue(byte[] data, int offset, int len) {
        set(len <= 0 ? java.math.BigInteger.ZERO
                : new java.math.BigInteger(1, java.util.Arrays.copyOfRange(data, offset, offset + len)));
    }
}
