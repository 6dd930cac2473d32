package com.rsa.jsafe;

import java.io.Serializable;

/**
 * A symmetric RC2 key.
 * JA_RC2Key is secret (symmetric) key implementation for the RC2 algorithm in 
 * which the secret key is a sequence bytes of length between 1 and 128.
 */
public class JA_RC2Key extends JSAFE_SecretKey implements Cloneable, Serializable {

    /**
     * Constructs an instance of an RC2 secret key.
     */
    public JA_RC2Key() {
        // 1024 bits is 128 bytes, the upper key size stated above.
        super("RC2", 1, 1024);
    }

    @Override
    int getKeyBitLength (int keySize)
    {
        // -1 means no size was given, and 128 is used.
        if (keySize == -1)
            return 128;
        return keySize;
    }

}
