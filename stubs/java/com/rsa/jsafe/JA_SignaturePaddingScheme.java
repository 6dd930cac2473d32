// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A padding scheme for signatures. */
interface JA_SignaturePaddingScheme {
    int getMaxInputLen(int inputBytesConsumed);

    int getPadLength(int pos, int dataLen);

    int performUnpadding(byte[] buf, int offset, int expectedLen, Object streamCipher)
            throws JSAFE_PaddingException;
}
