// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

/** An RSA public key: modulus and public exponent ("RSAPublicKey" format: {n, e}). */
public class JA_RSAPublicKey extends JSAFE_PublicKey implements Cloneable {
    private byte[] modulus;
    private byte[] publicExponent;

    public JA_RSAPublicKey() {
    }

    public void setKeyData(String format, byte[][] keyData)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        if (!"RSAPublicKey".equals(format))
            throw new JSAFE_UnimplementedException("Unsupported key data format: " + format);
        if (keyData == null || keyData.length != 2 || keyData[0] == null || keyData[1] == null)
            throw new JSAFE_InvalidKeyException("RSAPublicKey needs the modulus and the public exponent.");
        modulus = keyData[0].clone();
        publicExponent = keyData[1].clone();
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (!"RSAPublicKey".equals(format) || modulus == null)
            throw new JSAFE_UnimplementedException("Key data not available in format " + format);
        return new byte[][] { modulus.clone(), publicExponent.clone() };
    }

    public void clearSensitiveData() {
        modulus = null;
        publicExponent = null;
    }
}
