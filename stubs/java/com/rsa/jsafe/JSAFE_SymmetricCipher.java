// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * A symmetric cipher built from a transformation "RC5-&lt;version&gt;-&lt;word&gt;-&lt;rounds&gt;/&lt;mode&gt;/&lt;padding&gt;"
 * (version 0x10, word 32 or 64, mode CBC or OFB, padding NoPad) on the "Java" device. The work
 * is done by JA_RC5 (JA_RC5Operations32/64), JA_CBC or JA_OFB, and JA_NoPad.
 * Update calls process whole blocks and keep a partial block for the next call; final pads
 * (NoPad: the data must already be whole blocks).
 */
public class JSAFE_SymmetricCipher extends JSAFE_Object implements Cloneable {
    private JA_RC5 cipher;
    private JA_FeedbackMode mode;
    private JA_SymmetricPaddingScheme padding;
    private byte[] pending;
    private int pendingLen;
    private SecureRandom random;

    private JSAFE_SymmetricCipher() {
    }

    public static JSAFE_SymmetricCipher getInstance(String transformation, String device)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!"Java".equals(device))
            throw new JSAFE_UnimplementedException("Unknown device: " + device);
        String[] parts = transformation == null ? new String[0] : transformation.split("/");
        if (parts.length != 3)
            throw new JSAFE_UnimplementedException("Unsupported transformation: " + transformation);
        String[] alg = parts[0].split("-");
        if (!"RC5".equals(alg[0]))
            throw new JSAFE_UnimplementedException("Unsupported algorithm: " + parts[0]);
        int[] params = new int[alg.length - 1];
        try {
            for (int i = 1; i < alg.length; i++)
                params[i - 1] = Integer.decode(alg[i]);
        } catch (NumberFormatException e) {
            throw new JSAFE_InvalidParameterException("Invalid RC5 parameters: " + parts[0]);
        }
        JSAFE_SymmetricCipher c = new JSAFE_SymmetricCipher();
        c.cipher = new JA_RC5();
        c.cipher.setInstantiationParameters(params);
        if ("CBC".equals(parts[1]))
            c.mode = new JA_CBC();
        else if ("OFB".equals(parts[1]))
            c.mode = new JA_OFB();
        else
            throw new JSAFE_UnimplementedException("Unsupported feedback mode: " + parts[1]);
        if ("NoPad".equals(parts[2]))
            c.padding = new JA_NoPad();
        else
            throw new JSAFE_UnimplementedException("Unsupported padding: " + parts[2]);
        c.pending = new byte[c.cipher.getBlockSize()];
        return c;
    }

    /** An empty key of the cipher's algorithm. */
    public JSAFE_SecretKey getBlankKey() {
        return new JA_RC5Key();
    }

    public void setIV(byte[] iv, int offset, int length) throws JSAFE_IVException {
        mode.setIV(iv, offset, length);
    }

    public void encryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException {
        mode.encryptInit(cipher, key, random);
        this.random = random;
        pendingLen = 0;
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException {
        mode.decryptInit(cipher, key, random);
        this.random = random;
        pendingLen = 0;
    }

    /** Bytes the next update of inputLen bytes can write: the whole blocks it completes. */
    public int getOutputBufferSize(int inputLen) {
        int step = step();
        return ((pendingLen + inputLen) / step) * step;
    }

    private int step() {
        int n = mode.getBlockSize();
        return n > 0 ? n : cipher.getBlockSize();
    }

    public int encryptUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
        return update(true, in, inOffset, inLen, out, outOffset);
    }

    public int decryptUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
        return update(false, in, inOffset, inLen, out, outOffset);
    }

    private int update(boolean encrypt, byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
        int step = step();
        int written = 0;
        while (inLen > 0) {
            int take = Math.min(step - pendingLen, inLen);
            System.arraycopy(in, inOffset, pending, pendingLen, take);
            pendingLen += take;
            inOffset += take;
            inLen -= take;
            if (pendingLen == step) {
                if (encrypt)
                    mode.encryptBlock(cipher, pending, 0, out, outOffset + written);
                else
                    mode.decryptBlock(cipher, pending, 0, out, outOffset + written);
                written += step;
                pendingLen = 0;
            }
        }
        return written;
    }

    /** Pads what is left (NoPad: nothing may be left) and encrypts it. */
    public int encryptFinal(byte[] out, int outOffset) throws JSAFE_PaddingException {
        int step = step();
        byte[] last = new byte[2 * step];
        System.arraycopy(pending, 0, last, 0, pendingLen);
        int total = pendingLen + padding.performPadding(last, 0, pendingLen, step, null, random);
        if (total % step != 0)
            throw new JSAFE_PaddingException("Padded data is not a whole number of blocks.");
        for (int pos = 0; pos < total; pos += step)
            mode.encryptBlock(cipher, last, pos, out, outOffset + pos);
        pendingLen = 0;
        return total;
    }

    /** Checks that only whole blocks were given; NoPad removes nothing. */
    public int decryptFinal(byte[] out, int outOffset) throws JSAFE_InputException, JSAFE_PaddingException {
        if (pendingLen != 0)
            throw new JSAFE_InputException("Cipher text is not a whole number of blocks.");
        return padding.performUnpadding(out, outOffset, 0, null);
    }

    /** A deep copy: cipher state, feedback register and IV are copied, not shared. */
    public Object clone() throws CloneNotSupportedException {
        JSAFE_SymmetricCipher c = new JSAFE_SymmetricCipher();
        c.cipher = (JA_RC5) cipher.clone();
        c.mode = (JA_FeedbackMode) mode.clone();
        c.padding = padding;
        c.pending = pending.clone();
        c.pendingLen = pendingLen;
        c.random = random;
        return c;
    }

    public void clearSensitiveData() {
        cipher.clearSensitiveData();
        mode.clearSensitiveData();
        JSAFE_Obfuscator.overwrite(pending);
        pendingLen = 0;
    }
}
