// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A public key; getInstance builds the JA_&lt;alg&gt;PublicKey implementation. */
public abstract class JSAFE_PublicKey extends JSAFE_Key {

    public static JSAFE_PublicKey getInstance(String algorithm, String device)
            throws JSAFE_UnimplementedException {
        return (JSAFE_PublicKey) JSAFE_PrivateKey.instantiate(algorithm + "PublicKey", device);
    }

    public abstract void setKeyData(String format, byte[][] keyData)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException;

    public abstract byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;
}
