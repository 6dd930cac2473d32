// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** A symmetric key: the algorithm name, the allowed bit lengths and the key bytes. */
public abstract class JSAFE_SecretKey extends JSAFE_Key {
    private final String algorithm;
    private final int minKeyBits;
    private final int maxKeyBits;
    private byte[] keyData;
    private transient ObfuscatorItem keyOI;

    protected JSAFE_SecretKey(String algorithm, int minKeyBits, int maxKeyBits) {
        this.algorithm = algorithm;
        this.minKeyBits = minKeyBits;
        this.maxKeyBits = maxKeyBits;
    }

    /** The bit length a generator makes for the requested one (-1: the default). */
    int getKeyBitLength(int length) {
        return length;
    }

    /** Sets the key bytes; their bit length must lie within the algorithm's limits. */
    public void setSecretKeyData(byte[] data, int offset, int len) throws JSAFE_InvalidKeyException {
        if (data == null && len != 0)
            throw new JSAFE_InvalidKeyException("No key data.");
        long bits = 8L * len;
        if (len < 0 || bits < minKeyBits || bits > maxKeyBits)
            throw new JSAFE_InvalidKeyException("Invalid " + algorithm + " key length: " + bits + " bits.");
        clearSensitiveData();
        keyData = new byte[len];
        if (len > 0)
            System.arraycopy(data, offset, keyData, 0, len);
        keyOI = JSAFE_Obfuscator.register(keyData);
        keyOI.obfuscate();
    }

    /** The key bytes in the clear; "Clear" is the only format. */
    public byte[] getSecretKeyData(String format) throws JSAFE_InvalidUseException {
        if (!"Clear".equals(format))
            throw new JSAFE_InvalidUseException("Unsupported key data format: " + format);
        if (keyData == null)
            throw new JSAFE_InvalidUseException("The key holds no data.");
        keyOI.deobfuscate();
        try {
            return keyData.clone();
        } finally {
            keyOI.obfuscate();
        }
    }

    public void clearSensitiveData() {
        if (keyData != null)
            JSAFE_Obfuscator.deregister(keyData, keyOI);
        keyData = null;
        keyOI = null;
    }
}
