// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * RC5 as a block cipher: the key schedule and block rounds are JA_RC5Operations32 (w = 32,
 * 8-byte blocks) or JA_RC5Operations64 (w = 64, 16-byte blocks). Instantiation parameters:
 * {version, word size, rounds}; version 0x10 only.
 */
final class JA_RC5 extends JSAFE_Object implements JA_AlgaeBlockCipher, Cloneable {
    private int wordSize = 32;
    private int rounds = 12;
    private JA_RCOperations ops;

    JA_RC5() {
    }

    /**
     * This stub accepts only 32- and 64-bit words, although the RC5 algorithm also defines 16-bit
     * words; null or empty parameters keep 32-bit words and 12 rounds.
     */
    public void setInstantiationParameters(int[] params) throws JSAFE_InvalidParameterException {
        if (params == null || params.length == 0)
            return;
        if (params.length != 3)
            throw new JSAFE_InvalidParameterException("RC5 expects version, word size and rounds.");
        if (params[0] != 0x10)
            throw new JSAFE_InvalidParameterException("Unsupported RC5 version: " + params[0]);
        if (params[1] != 32 && params[1] != 64)
            throw new JSAFE_InvalidParameterException("Unsupported RC5 word size: " + params[1]);
        if (params[2] < 0 || params[2] > 255)
            throw new JSAFE_InvalidParameterException("Invalid RC5 rounds: " + params[2]);
        wordSize = params[1];
        rounds = params[2];
    }

    int getBlockSize() {
        return wordSize / 4;
    }

    public void encryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException {
        if (!(key instanceof JA_RC5Key))
            throw new JSAFE_InvalidKeyException("Not an RC5 key.");
        byte[] clear;
        try {
            clear = key.getSecretKeyData("Clear");
        } catch (JSAFE_InvalidUseException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
        if (ops != null)
            ops.clearSensitiveData();
        ops = wordSize == 32 ? new JA_RC5Operations32(rounds) : new JA_RC5Operations64(rounds);
        try {
            ops.RCInit(clear, 0, clear.length);
        } finally {
            JSAFE_Obfuscator.overwrite(clear);
        }
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException {
        encryptInit(key, random);
    }

    public int encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        ops.deobfuscate();
        try {
            ops.RCEncrypt(in, inOffset, out, outOffset);
        } finally {
            ops.obfuscate();
        }
        return getBlockSize();
    }

    public int decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        ops.deobfuscate();
        try {
            ops.RCDecrypt(in, inOffset, out, outOffset);
        } finally {
            ops.obfuscate();
        }
        return getBlockSize();
    }

    public Object clone() throws CloneNotSupportedException {
        JA_RC5 copy = new JA_RC5();
        copy.wordSize = wordSize;
        copy.rounds = rounds;
        if (ops != null)
            copy.ops = (JA_RCOperations) (ops instanceof JA_RC5Operations32
                    ? ((JA_RC5Operations32) ops).clone() : ((JA_RC5Operations64) ops).clone());
        return copy;
    }

    public void clearSensitiveData() {
        if (ops != null)
            ops.clearSensitiveData();
        ops = null;
    }
}
