// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Cipher block chaining over a JA_AlgaeBlockCipher (modelled on JA_OFB): the register starts at
 * the IV at each init and then holds the last cipher block.
 */
final class JA_CBC extends JA_FeedbackMode implements Cloneable {
    private byte[] iv;
    private byte[] register;
    private byte[] temp;

    JA_CBC() {
    }

    String getFeedbackMode() {
        return "CBC";
    }

    void setIV(byte[] in, int offset, int length) throws JSAFE_IVException {
        if (in == null || length <= 0 || offset < 0 || offset + length > in.length)
            throw new JSAFE_IVException("Invalid IV.");
        if (iv != null && iv.length != length)
            throw new JSAFE_IVException("Incorrect IV Length");
        iv = java.util.Arrays.copyOfRange(in, offset, offset + length);
        register = iv.clone();
        temp = new byte[length];
    }

    byte[] getIV() {
        return iv == null ? null : iv.clone();
    }

    /**
     * In this stub the block size is taken from the IV length, not from the underlying cipher, so
     * it is 0 until setIV has been called.
     */
    int getBlockSize() {
        return iv == null ? 0 : iv.length;
    }

    int getIVSize(int blockSize) {
        return blockSize;
    }

    int getIVLength() {
        return iv == null ? 0 : iv.length;
    }

    void encryptInit(JA_AlgaeBlockCipher cipher, JSAFE_SecretKey key, SecureRandom random)
            throws JSAFE_InvalidKeyException {
        cipher.encryptInit(key, random);
        restart();
    }

    void decryptInit(JA_AlgaeBlockCipher cipher, JSAFE_SecretKey key, SecureRandom random)
            throws JSAFE_InvalidKeyException {
        cipher.decryptInit(key, random);
        restart();
    }

    /**
     * This stub never generates an IV from the SecureRandom; an init without a prior setIV fails
     * with JSAFE_InvalidKeyException.
     */
    private void restart() throws JSAFE_InvalidKeyException {
        if (iv == null)
            throw new JSAFE_InvalidKeyException("CBC needs an IV before init.");
        register = iv.clone();
    }

    int encryptBlock(JA_AlgaeBlockCipher cipher, byte[] in, int inOffset, byte[] out, int outOffset) {
        int n = register.length;
        for (int i = 0; i < n; i++)
            temp[i] = (byte) (in[inOffset + i] ^ register[i]);
        cipher.encryptBlock(temp, 0, out, outOffset);
        System.arraycopy(out, outOffset, register, 0, n);
        return n;
    }

    int decryptBlock(JA_AlgaeBlockCipher cipher, byte[] in, int inOffset, byte[] out, int outOffset) {
        int n = register.length;
        System.arraycopy(in, inOffset, temp, 0, n);
        cipher.decryptBlock(in, inOffset, out, outOffset);
        for (int i = 0; i < n; i++) {
            out[outOffset + i] ^= register[i];
            register[i] = temp[i];
        }
        return n;
    }

    public Object clone() throws CloneNotSupportedException {
        JA_CBC copy = new JA_CBC();
        if (iv != null) {
            copy.iv = iv.clone();
            copy.register = register.clone();
            copy.temp = new byte[iv.length];
        }
        return copy;
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        JSAFE_Obfuscator.overwrite(register);
        JSAFE_Obfuscator.overwrite(temp);
        JSAFE_Obfuscator.overwrite(iv);
        iv = null;
        register = null;
        temp = null;
    }
}
