package com.rsa.jsafe;

import java.io.Serializable;

/**
 * A symmetric RC4 key.
 * JA_RC4Key is secret (symmetric) key implementation for the RC4 algorithm
 * in which the secret key is a sequence bytes of length between 1 and 256.
 */
public class JA_RC4Key extends JSAFE_SecretKey implements Cloneable, Serializable {

    /**
     * Constructs an instance of an RC4 secret key.
     */
    public JA_RC4Key() {
        super("RC4", 1, 2048);
    }

    @Override
    int getKeyBitLength (int keyBitLength)
    {
        // -1 means no length was given, and 128 is used. 2048 bits is 256 bytes.
        if (keyBitLength == -1)
            return 128;
        else
            return keyBitLength;
    }

}
