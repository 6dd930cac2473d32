/*
 * Runs a block cipher in output feedback mode, where the cipher only ever encrypts a feedback
 * register and its output is XORed with the data. setIV (or the IV constructor) fills both the
 * saved IV and the register. encryptInit and decryptInit both key the driver for encryption. Each
 * encryptBlock or decryptBlock call then produces bitLength/8 bytes and advances the register.
 * clearSensitiveData zeroes all three buffers and resets ivLength, so a new IV must be set before
 * further use.
 */
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * This class implements the OFB feedback mode for block ciphers.
 */
final class JA_OFB
extends JA_FeedbackMode
implements Cloneable, Serializable
{
    /**
     * initializationVector keeps the IV as given for getIV, cipherVector is the feedback register
     * that changes on every update, and tempVector receives each cipher output; all three share
     * the IV's length.
     */
    private byte[]  initializationVector;
    private byte[]  cipherVector;
    private byte[]  tempVector;
    private int     ivLength;
    /**
     * The number of bits handled per update, so the default of 64 means 8 bytes per call; it must
     * be a multiple of eight.
     */
    private int     bitLength = 64;

    JA_OFB()
    {}

    JA_OFB(int[] instParams)throws JSAFE_InvalidParameterException
    {
        super();
        this.setInstantiationParameters(instParams);
    }

    void setInstantiationParameters(int[] instParams)
        throws JSAFE_InvalidParameterException
    {
        // A null or empty array keeps the current bit length, which is 64 unless set earlier.
        if ((instParams == null) || (instParams.length == 0))
            return;

        if (instParams.length != 1)
            throw new JSAFE_InvalidParameterException("Incorrect Number of Algorithm Parameters: " + instParams.length + " : expected one.");
        else {
            this.bitLength = instParams[0];
            // Integer division drops any remainder, so 12 gives (12/8)*8 = 8, which differs from
            // 12 and is rejected, while 24 passes.
            if ((this.bitLength/8)*8 != this.bitLength)
                throw new JSAFE_InvalidParameterException("OFB can only be used in bit lengths that are multiples of eight.");
        }
    }


    JA_OFB(byte[] iv, int ivOffset, int ivLen)
    {
        super();
        this.initializationVector = new byte[ivLen];
        this.cipherVector = new byte[ivLen];
        this.tempVector = new byte[ivLen];
        int i = 0;
        while (i < ivLen) {
            this.initializationVector[i] = this.cipherVector[i] = iv[ivOffset];
            i++;
            ivOffset++;
        }

        this.ivLength = ivLen;
    }

    public String getFeedbackMode()
    {
        return("OFB");
    }

    public int getIVSize(int blockSize)
    {
        return(blockSize);
    }

    public void setIV(byte[]  iv, int ivOffset, int ivLen)throws JSAFE_IVException
    {
        // An ivLength of zero means no IV is held yet, or it was cleared, so the buffers are
        // allocated at whatever length is given; after that the length is fixed and must match.
        if (this.ivLength == 0) {
            // The IV must hold at least one update's worth of bytes, e.g. bitLength 64 requires
            // ivLen of at least 8.
            if (ivLen < (this.bitLength >> 3))
                throw new JSAFE_IVException("The bit length must be smaller than the block size");
            this.initializationVector = new byte[ivLen];
            this.cipherVector = new byte[ivLen];
            this.tempVector = new byte[ivLen];
            int i = 0;
            while (i < ivLen) {
                this.initializationVector[i] = this.cipherVector[i] = iv[ivOffset];
                i++;
                ivOffset++;
            }
            this.ivLength = ivLen;
        }
        else
        {
            if (ivLen != this.ivLength)
                throw new JSAFE_IVException("Incorrect IV Length");
            if (ivLen < (this.bitLength >> 3))
                throw new JSAFE_IVException("The bit length must be smaller than the block size");
            int i = 0;
            while (i < ivLen) {
                this.initializationVector[i] = this.cipherVector[i] = iv[ivOffset];
                i++;
                ivOffset++;
            }
        }
    }

    public int getIVLength()
    {
        return(this.ivLength);
    }

    public byte[]  getIV()
    {
        // A fresh copy is returned, so callers cannot alter the stored IV; null means no IV has
        // been set.
        if(this.ivLength != 0) {
            byte[]  rv = new byte[this.ivLength];
            for(int i=0; i<this.ivLength; i++) {
                rv[i] = this.initializationVector[i];
            }
            return(rv);
        }
        else return(null);
    }

    public int getBlockSize()
    {
        // Bytes consumed and produced per update, taken from the bit length rather than from the
        // cipher.
        return(this.bitLength/8);
    }
    
    void encryptInit(JA_AlgaeBlockCipher edriver, JSAFE_SecretKey key, SecureRandom r)
        throws JSAFE_InvalidKeyException
    {
        edriver.encryptInit(key, r);
    }

    // OFB decrypts by running the block cipher in the encrypt direction
    void decryptInit(JA_AlgaeBlockCipher edriver, JSAFE_SecretKey key, SecureRandom r)
        throws JSAFE_InvalidKeyException
    {
        edriver.encryptInit(key, r);
    }

    int encryptBlock(JA_AlgaeBlockCipher edriver, byte[]  in_buf, int inOffset, byte[]  out_buf, int outOffset)
    {
        return(this.updateBlock(edriver, in_buf, inOffset, out_buf, outOffset));
    }

    int decryptBlock(JA_AlgaeBlockCipher edriver, byte[]  in_buf, int inOffset, byte[]  out_buf, int outOffset)
    {
        return(this.updateBlock(edriver, in_buf, inOffset, out_buf, outOffset));
    }

    int updateBlock(JA_AlgaeBlockCipher edriver, byte[]  in, int in_offset, byte[]  out, int out_offset)
    {
        int j = 0;
        // i is the segment size in bytes; with bitLength 64 and an 8-byte register, the shift
        // below copies nothing and the whole register is replaced by the cipher output.
        int i = this.bitLength >> 3;
        edriver.encryptBlock(this.cipherVector, 0, this.tempVector, 0);
        // Shift the feedback register left and append the new keystream bytes
        System.arraycopy(this.cipherVector, i, this.cipherVector, 0, this.cipherVector.length - i);
        System.arraycopy(this.tempVector, 0, this.cipherVector, this.cipherVector.length - i, i);
        // Only the first i bytes of keystream are used, and XOR makes encryption and decryption
        // the same operation.
        while (j < i) {
            out[j+out_offset] = (byte)(in[j+in_offset] ^ this.tempVector[j]);
            j++;
        }
        // The byte count written to out, which callers can use to advance their offsets.
        return(i);
    }

    public Object clone()throws CloneNotSupportedException
    {
        // Arrays are cloned rather than shared, so the copy and the original advance their
        // registers independently.
        JA_OFB copy = new JA_OFB();
        if (this.initializationVector != null)
            copy.initializationVector = (byte[])this.initializationVector.clone();
        if (this.cipherVector != null)
            copy.cipherVector = (byte[])this.cipherVector.clone();
        if (this.tempVector != null)
            copy.tempVector = (byte[])this.tempVector.clone();
        copy.ivLength = this.ivLength;
        copy.bitLength = this.bitLength;
        return(copy);
    }

    public void clearSensitiveData()
    {
        super.clearSensitiveData();

        int i;

        if(this.initializationVector != null) {
            for(i=0;i<this.initializationVector.length;i++) {
                this.initializationVector[i] = (byte)0;
            }
        }

        // Fields are nulled after zeroing, and ivLength is reset below so the next setIV allocates
        // new buffers.
        this.initializationVector = null;

        if(this.cipherVector != null) {
            for(i=0;i<this.cipherVector.length;i++) {
                this.cipherVector[i] = (byte)0;
            }
        }

        this.cipherVector = null;

        if(this.tempVector != null) {
            for(i=0;i<this.tempVector.length;i++) {
                this.tempVector[i] = (byte)0;
            }
        }

        this.tempVector = null;

        this.ivLength = 0;
    }

    protected void finalize()
    {
        this.clearSensitiveData();
    }
}
