// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.security.SecureRandom;

/** A block cipher as a feedback mode drives it: one block at a time. */
interface JA_AlgaeBlockCipher extends JA_AlgaeSymmetricCipher {
    void encryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException;

    int encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset);

    void decryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException;

    int decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset);
}
