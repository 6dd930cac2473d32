// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A public/private key pair. */
public abstract class JSAFE_KeyPair extends JSAFE_Object {
    private JSAFE_PublicKey publicKey;
    private JSAFE_PrivateKey privateKey;

    public void setKeys(JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey)
            throws JSAFE_InvalidKeyException {
        if (publicKey == null || privateKey == null)
            throw new JSAFE_InvalidKeyException("Both keys are needed.");
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** Wipes and forgets both keys. */
    protected void clearKeys() {
        if (publicKey != null)
            publicKey.clearSensitiveData();
        if (privateKey != null)
            privateKey.clearSensitiveData();
        publicKey = null;
        privateKey = null;
    }
}
