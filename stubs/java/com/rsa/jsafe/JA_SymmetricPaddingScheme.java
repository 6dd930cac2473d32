// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A padding scheme for symmetric ciphers. */
interface JA_SymmetricPaddingScheme {
    String getPaddingScheme();

    /** Returns how many pad bytes it wrote after inBuf[inOffset+inLen]. */
    int performPadding(byte[] inBuf, int inOffset, int inLen, int blockSize, Object lastBlock,
            java.security.SecureRandom random) throws JSAFE_PaddingException;

    /** Returns how many of the expectedLen bytes are data. */
    int performUnpadding(byte[] buf, int offset, int expectedLen, Object streamCipher)
            throws JSAFE_PaddingException;
}
