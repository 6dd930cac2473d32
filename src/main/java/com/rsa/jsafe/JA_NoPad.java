package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 *
 * The <i>JA_NoPad</i> class is a no-op <i>JA_PaddingScheme</i> object.
 */
final class JA_NoPad extends JA_PaddingScheme implements JA_SymmetricPaddingScheme, 
                                                         JA_AsymmetricPaddingScheme,
                                                         JA_SignaturePaddingScheme,
                                                         Cloneable, Serializable
{
    /**
     * Construct a "no padding" scheme that will always enforce the requirement that
     * data to be encrypted is exactly block-sized and doesn't need padding.
     */
    JA_NoPad()
    {}

    /**
     * Construct a "no padding" scheme with the given instantiation parameters.
     */
    JA_NoPad(int[] ip)throws JSAFE_InvalidParameterException
    {
        this.setInstantiationParameters(ip);
    }

    /**
     * Return the name of this padding scheme.
     * @return "NoPad"
     */
    public String  getPaddingScheme()
    {
        return("NoPad");
    }

    /**
     * Return false.  NoPad doesn't need random bytes.
     *
     * @return false
     */
    public boolean needRandom()
    {
        return false;
    }

    /**
     * Return 0, indicating that no padding is necessary.
     *
     * @param pos Unused.
     * @param dataLen Unused.
     * @return 0.
     */
    public int getPadLength(int pos, int dataLen)
    {
        // No padding is ever added, whatever the position or data length.
        return 0;
    }

    /**
     * Return -1, indicating that we must get everything.
     *
     * @param inputBytesConsumed Unused.
     * @return -1.
     */
    public int getMaxInputLen(int inputBytesConsumed)
    {
        // The caller gets -1 for any consumed count, so the limit never depends on how much input
        // has been seen.
        return -1;
    }

    /**
     * Adds no padding; the input must be empty or exactly block-sized
     * unless the block size is -1.
     *
     * @param inBuf Unused.
     * @param inOffset Unused.
     * @param inLen The number of input bytes.
     * @param blockSize The block size of the block cipher.
     * @param lastBlock Unused.
     * @param rand Unused.
     * @return 0.
     * @exception JSAFE_PaddingException When the input length is invalid.
     */
    public int performPadding(byte[] inBuf, int inOffset, int inLen, int blockSize, Object lastBlock, SecureRandom rand)
            throws JSAFE_PaddingException
    {
        // A blockSize of -1 lifts the length rule. Otherwise only an empty input or exactly one
        // full block passes; with blockSize 8, inLen 0 or 8 returns 0 and inLen 5 throws.
        if (blockSize == -1 || inLen == 0 || inLen == blockSize)
            return 0;

        throw new JSAFE_PaddingException("The input requires padding, but NoPad was instantiated.");
    }

    /**
     * Removes no padding.
     *
     * @param buf Unused.
     * @param offset Unused.
     * @param expectedLen The number of input bytes.
     * @param streamCipher Unused.
     * @return expectedLen.
     * @exception JSAFE_PaddingException
     */
    public int performUnpadding(byte[] buf, int offset, int expectedLen, Object streamCipher)
            throws JSAFE_PaddingException
    {
        // The buffer is neither checked nor trimmed, so all expectedLen bytes count as plaintext.
        return expectedLen;
    }

    /**
     * Return null to indicate that this can't be represented as an algid.
     *
     * @return null
     */
    public byte[]  getPaddingDER()
    {
        return null;
    }
}
