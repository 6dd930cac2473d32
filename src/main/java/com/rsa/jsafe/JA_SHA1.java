package com.rsa.jsafe;

import java.io.Serializable;

class JA_SHA1
extends JSAFE_Object
implements JA_AlgaeDigest, JA_OAEPDigest, JA_MGFUnderlyingAlgorithm,
           Cloneable, Serializable {

    private static final int A_INDEX = 0;
    private static final int B_INDEX = 1;
    private static final int C_INDEX = 2;
    private static final int D_INDEX = 3;
    private static final int E_INDEX = 4;

    /**
     * This is the number of bytes fed through digestUpdate, including the padding once digestFinal
     * has run.
     */
    protected long count;
    protected int  state1;
    protected int  state2;
    protected int  state3;
    protected int  state4;
    protected int  state5;

    /**
     * Scratch space for the 80 expanded words of the current block.
     */
    private int[]  xArray        = new int[80];
    /**
     * Holds the bytes of an unfinished 64-byte block between digestUpdate calls.
     */
    private byte[] contextBuffer = new byte[64];
    private int    objectState;

    private static final int  NOT_INITIALIZED   = 1;
    private static final int  SHA1_INITIALIZED  = 2;
    private static final int  SHA1_FINALIZED    = 3;

    private static final int  SHA1_BLOCK_SIZE   = 64;
    private static final int  SHA1_OUTPUT_SIZE  = 20;
    private static final int  SHA1_PAD_SIZE     = 8;  /* # of count bytes */

    private static final byte[] ENCODE_PREFIX = {
                0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
                0x1a, 0x05, 0x00, 0x04, 0x14 };

    /*
     * Allocate an unintialized SHA object.
     */
    JA_SHA1() {
    }

    /*
     * Allocate an unintialized SHA object.
     */
    JA_SHA1 (int inputParms[])
        throws JSAFE_InvalidParameterException
    {
        setInstantiationParameters (inputParms);
    }

    public void setInstantiationParameters (int inputParms[])
        throws JSAFE_InvalidParameterException
    {
        // A null or empty array is accepted. Any element at all is rejected.
        if (inputParms != null && inputParms.length != 0) {
            throw new JSAFE_InvalidParameterException
                ("Wrong Number of parameters: expected none.");
        }
    }

    /*
     * Get the instantiation parameters.
     */
    public int[] getInstantiationParameters()
    {
        // A new empty array is returned on each call.
        return new int[0];
    }

    /*
     * Return the algorithm name, "SHA1".
     */
    public String getAlgorithm() {
        return "SHA1";
    }

    public void setAlgorithmBER(byte berBytes[], int offset) {
        /* Nothing particular about this algorithm that needs algorithm 
         * agility support. 
         */
    }

    public byte[] getDERAlgorithmID() {
        byte algorithmID[] = null;
        try {
            algorithmID = JA_AlgID.derEncodeAlgID("SHA1", 
                                                  35,
                                                  37,
                                                  null,
                                                  0, 0);
        } catch (JSAFE_Exception e) {
        }
        // Returns null when derEncodeAlgID throws.
        return(algorithmID);
    }

    /*
     * Get the block size of the digest algorithm. For the SHA algorithm,
     * this is 512 bits, or 64 bytes.
     */
    public int getBlockSize() {
        return SHA1_BLOCK_SIZE;
    }

    /*
     * Get the padding size of the digest algorithm. This is the amount of
     * pad space allocated in the final block for the length count, which
     * SHA1 stores in SHA1_PAD_SIZE bytes.
     */
    public int getPadSize() {
        return SHA1_PAD_SIZE;
    }

    /*
     * Get the digest size produced by the algorithm. This is in bytes.
     * For SHA1, this is 160 bits, or 20 bytes.
     */
    public int getDigestSize() {
        return SHA1_OUTPUT_SIZE;
    }
    
    /*
     * Get the size of the digest produced by each algorithm for RSA signatures.
     * This size is the size of the BER encoded ASN.1 structure of the digest
     * value.
     */    
    public int getEncodedDigestSize() {

	// The 15-byte prefix plus the 20-byte digest gives 35.
	return ENCODE_PREFIX.length + SHA1_OUTPUT_SIZE;
    }


    /*
     * Create a new, empty object of this type; subclasses override this.
     */
    protected JA_SHA1 newEmptyObject ()
    {
    	return new JA_SHA1 ();
    }

    /*
     * Return a clone of this object's internal state.
     */
    public Object clone() throws CloneNotSupportedException {

        // newEmptyObject lets a subclass get a copy of its own type. Only the fields declared in
        // this class are copied, so a clone taken mid-stream continues hashing on its own.
        JA_SHA1 result =  newEmptyObject();

        result.state1 = this.state1;
        result.state2 = this.state2;
        result.state3 = this.state3;
        result.state4 = this.state4;
        result.state5 = this.state5;

        if (this.xArray != null) {
            // The arrays are copied rather than shared, so updates to one object do not disturb
            // the buffered bytes of the other.
            result.xArray = (int[]) this.xArray.clone();
        }

        result.count = this.count;

        if (this.contextBuffer != null) {
            result.contextBuffer = (byte[]) this.contextBuffer.clone();
        }

        result.objectState = this.objectState;

        return result;
    }

    /*
     * Access to protected fields of this class by subclasses
     */
    protected long getCount() {
    	// Counts bytes, not bits. After digestFinal it includes the padding.
    	return count;
    }

    /*
     * Re-initialize the digest object so that it can be used to digest new
     * data.
     */
    public void digestInit() {
        count  = 0L;
        // These are the fixed SHA-1 initial chaining values. A newly constructed object holds
        // zeros until digestInit runs.
        state1 = 0x67452301;
        state2 = 0xefcdab89;
        state3 = 0x98badcfe;
        state4 = 0x10325476;
        state5 = 0xc3d2e1f0;
    }

    /*
     * Update the digest with the byte array of data specified.
     * This method can be called multiple times between digestInit and
     * digestFinal. Lengths of zero or less are ignored.
     */
    public void digestUpdate (byte data[], int offset, int length) {
        if (length > 0)
        {
            // index is how many bytes of an unfinished block sit in contextBuffer, count mod 64.
            // For example, count 70 gives index 6, and 58 more bytes (partLen) complete the block.
            int index = (int) (count & 0x3F);
            int partLen = SHA1_BLOCK_SIZE - index;

            // count is advanced before any block is processed and counts bytes, not bits.
            // digestAddFinalPad multiplies it by 8.
            count += length;

            if (length >= partLen) {
                // With index 0 nothing is buffered, so whole blocks are hashed straight from data
                // without a copy.
                if (index != 0) {
                    System.arraycopy (data, offset, contextBuffer, index, partLen);
                    index += partLen;

                    offset += partLen;

                    // contextBuffer now holds a full block. The rest of the input starts after the
                    // partLen bytes just used.
                    SHA1Transform (contextBuffer, 0);
                    length -= partLen;
                    index = 0;
                }

                // Full blocks are read in place from the caller's array. Only the tail shorter
                // than 64 bytes is copied into contextBuffer below.
                while (length >= SHA1_BLOCK_SIZE) {
                    SHA1Transform (data, offset);
                    length -= SHA1_BLOCK_SIZE;
                    offset += SHA1_BLOCK_SIZE;
                }
            }

            /* copy remaining input */

            System.arraycopy (data, offset, contextBuffer, index, length);
            index += length;

            offset += length;
        }
    }

    void digestAddFinalPad() {
        // add the final block
        int     pad_size;
        // This is the offset within the current block where the next byte would go.
        int     index = (int) (count & 0x3F);


        // The pad must end exactly 8 bytes short of a block boundary so the length fills the
        // block's last 8 bytes. For example, index 0 gives 56 pad bytes, index 55 gives 1 (just
        // 0x80), and index 60 gives 60, since 60 + 60 = 120 = 64 + 56 spills into a second block.
        if (index < 56) {
            pad_size = 56 - index;
        } else {
            pad_size = 120 - index;
        }

        byte[] pad = new byte[pad_size];
        // Only the first byte is set. Java zero-fills the rest, giving the 0x80 marker followed by
        // zeros.
        pad[0] = (byte) 0x80;

        /* now append the current count in bits.  Count is a 64 bit number
         * and is expressed in big endian format (most significant byte is
         * first).
         */
        long bits = count << 3;

        // bits was taken from count before the two digestUpdate calls below, which advance count
        // by the padding; read afterwards it would include the pad bytes. The value is the message
        // length in bits modulo 2^64.
        byte[] bitsPad = new byte[8];
        bitsPad[7] = (byte) (bits & 0xFF);
        bitsPad[6] = (byte) ((bits >> 8) & 0xFF);
        bitsPad[5] = (byte) ((bits >> 16) & 0xFF);
        bitsPad[4] = (byte) ((bits >> 24) & 0xFF);
        bitsPad[3] = (byte) ((bits >> 32) & 0xFF);
        bitsPad[2] = (byte) ((bits >> 40) & 0xFF);
        bitsPad[1] = (byte) ((bits >> 48) & 0xFF);
        bitsPad[0] = (byte) ((bits >> 56) & 0xFF);

        // After both updates count is a multiple of 64, so the last block has gone through
        // SHA1Transform and contextBuffer holds nothing pending.
        digestUpdate (pad, 0, pad_size);
        digestUpdate (bitsPad, 0, SHA1_PAD_SIZE);
    }

    /*
     * Finalize the digest and write the computed digest to the specified
     * byte array. This method returns the number of bytes stored in the
     * array.
     */
    public int digestFinal (byte digest[], int offset) {

        // The state is not reset here. A second call would pad again, and new data needs
        // digestInit first. digest must have 20 bytes free from offset.
        digestAddFinalPad();

        /* Now store the final digest */

        getState( digest, offset);

        return SHA1_OUTPUT_SIZE;
    }
    
    /*
     * Write the DER encoding of the digest (the DigestInfo prefix followed
     * by the digest bytes) to the specified byte array. This method returns
     * the number of bytes stored in the array.
	 */		
	public int derEncode(byte digest[], int digestOffset,							
						 byte encodedDigest[], int encodedDigestOffset){
	    
	    int digestSize = SHA1_OUTPUT_SIZE;
	    
	    int encodedLength = (ENCODE_PREFIX.length + digestSize);
	    
	    int i = 0;
	    
	    for (i = 0; i < ENCODE_PREFIX.length; i++, encodedDigestOffset++)
	        encodedDigest[encodedDigestOffset] = ENCODE_PREFIX[i];
	    
	    // i continues from the prefix length to 35, so exactly 20 digest bytes are copied after
	    // the prefix. encodedDigest needs getEncodedDigestSize() bytes free from
	    // encodedDigestOffset.
	    for (; i < encodedLength; i++, encodedDigestOffset++, digestOffset++)
	        encodedDigest[encodedDigestOffset] = digest[digestOffset];
		
		return (encodedLength);
		
	}
    

    /** 
     * SHA takes in 64 byte blocks and crunches them to 20 byte output,
     * reusing the output to be in in the next crunch iteration.
     */
    private void SHA1Transform(byte[] input, int offset) {

        // The working variables are local copies. state1 to state5 change only at the end, when
        // the block's result is added in.
        int a  = this.state1;
        int b  = this.state2;
        int c  = this.state3;
        int d  = this.state4;
        int e  = this.state5;

        // Each block is read as 16 big-endian 32-bit words, so input must hold 64 bytes from
        // offset.
        for (int i = 0; i < 16; ++i) {
            this.xArray[i] = (((input[offset++] & 0xFF) << 24) | 
                              ((input[offset++] & 0xFF) << 16) | 
                              ((input[offset++] & 0xFF) <<  8) | 
                              (input[offset++] & 0xFF));
        }
        // This expands the 16 words to 80, each rotated left by 1. The array is reused for every
        // block.
        for (int i = 16; i < 80; ++i) {
            int xdat = (this.xArray[i-3] ^ this.xArray[i-8] ^ 
                        this.xArray[i-14] ^ this.xArray[i-16]);
            this.xArray[i] = (xdat << 1) | (xdat >>> 31);   /*ROTATE_LEFT(xdat,1)*/
        }

        /*
         * Do the transform. Each step adds ROTATE_LEFT(x,5), the round
         * function, the expanded word and the round constant into one
         * working variable and rotates another left by 30; the roles of
         * the five variables shift by one position per step.
         */

        /* Round 1: f = (x & y) | (~x & z) */
        e += (a << 5 | a >>> 27) + ((b & c) | (~b & d)) + this.xArray[0] + 0x5a827999;
        // Shifting right 2 and left 30 is a left rotation by 30 of a 32-bit int.
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (~a & c)) + this.xArray[1] + 0x5a827999;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (~e & b)) + this.xArray[2] + 0x5a827999;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (~d & a)) + this.xArray[3] + 0x5a827999;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (~c & e)) + this.xArray[4] + 0x5a827999;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + ((b & c) | (~b & d)) + this.xArray[5] + 0x5a827999;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (~a & c)) + this.xArray[6] + 0x5a827999;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (~e & b)) + this.xArray[7] + 0x5a827999;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (~d & a)) + this.xArray[8] + 0x5a827999;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (~c & e)) + this.xArray[9] + 0x5a827999;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + ((b & c) | (~b & d)) + this.xArray[10] + 0x5a827999;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (~a & c)) + this.xArray[11] + 0x5a827999;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (~e & b)) + this.xArray[12] + 0x5a827999;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (~d & a)) + this.xArray[13] + 0x5a827999;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (~c & e)) + this.xArray[14] + 0x5a827999;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + ((b & c) | (~b & d)) + this.xArray[15] + 0x5a827999;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (~a & c)) + this.xArray[16] + 0x5a827999;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (~e & b)) + this.xArray[17] + 0x5a827999;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (~d & a)) + this.xArray[18] + 0x5a827999;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (~c & e)) + this.xArray[19] + 0x5a827999;
        c = c >>> 2 | c << 30;

        /* Round 2: f = x ^ y ^ z */
        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[20] + 0x6ed9eba1;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[21] + 0x6ed9eba1;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[22] + 0x6ed9eba1;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[23] + 0x6ed9eba1;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[24] + 0x6ed9eba1;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[25] + 0x6ed9eba1;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[26] + 0x6ed9eba1;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[27] + 0x6ed9eba1;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[28] + 0x6ed9eba1;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[29] + 0x6ed9eba1;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[30] + 0x6ed9eba1;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[31] + 0x6ed9eba1;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[32] + 0x6ed9eba1;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[33] + 0x6ed9eba1;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[34] + 0x6ed9eba1;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[35] + 0x6ed9eba1;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[36] + 0x6ed9eba1;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[37] + 0x6ed9eba1;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[38] + 0x6ed9eba1;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[39] + 0x6ed9eba1;
        c = c >>> 2 | c << 30;

        /* Round 3: f = (x & y) | (x & z) | (y & z) */
        e += (a << 5 | a >>> 27) + ((b & c) | (b & d) | (c & d)) + this.xArray[40] + 0x8f1bbcdc;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (a & c) | (b & c)) + this.xArray[41] + 0x8f1bbcdc;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (e & b) | (a & b)) + this.xArray[42] + 0x8f1bbcdc;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (d & a) | (e & a)) + this.xArray[43] + 0x8f1bbcdc;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (c & e) | (d & e)) + this.xArray[44] + 0x8f1bbcdc;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + ((b & c) | (b & d) | (c & d)) + this.xArray[45] + 0x8f1bbcdc;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (a & c) | (b & c)) + this.xArray[46] + 0x8f1bbcdc;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (e & b) | (a & b)) + this.xArray[47] + 0x8f1bbcdc;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (d & a) | (e & a)) + this.xArray[48] + 0x8f1bbcdc;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (c & e) | (d & e)) + this.xArray[49] + 0x8f1bbcdc;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + ((b & c) | (b & d) | (c & d)) + this.xArray[50] + 0x8f1bbcdc;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (a & c) | (b & c)) + this.xArray[51] + 0x8f1bbcdc;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (e & b) | (a & b)) + this.xArray[52] + 0x8f1bbcdc;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (d & a) | (e & a)) + this.xArray[53] + 0x8f1bbcdc;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (c & e) | (d & e)) + this.xArray[54] + 0x8f1bbcdc;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + ((b & c) | (b & d) | (c & d)) + this.xArray[55] + 0x8f1bbcdc;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + ((a & b) | (a & c) | (b & c)) + this.xArray[56] + 0x8f1bbcdc;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + ((e & a) | (e & b) | (a & b)) + this.xArray[57] + 0x8f1bbcdc;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + ((d & e) | (d & a) | (e & a)) + this.xArray[58] + 0x8f1bbcdc;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + ((c & d) | (c & e) | (d & e)) + this.xArray[59] + 0x8f1bbcdc;
        c = c >>> 2 | c << 30;

        /* Round 4: f = x ^ y ^ z */
        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[60] + 0xca62c1d6;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[61] + 0xca62c1d6;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[62] + 0xca62c1d6;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[63] + 0xca62c1d6;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[64] + 0xca62c1d6;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[65] + 0xca62c1d6;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[66] + 0xca62c1d6;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[67] + 0xca62c1d6;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[68] + 0xca62c1d6;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[69] + 0xca62c1d6;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[70] + 0xca62c1d6;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[71] + 0xca62c1d6;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[72] + 0xca62c1d6;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[73] + 0xca62c1d6;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[74] + 0xca62c1d6;
        c = c >>> 2 | c << 30;

        e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.xArray[75] + 0xca62c1d6;
        b = b >>> 2 | b << 30;
        d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.xArray[76] + 0xca62c1d6;
        a = a >>> 2 | a << 30;
        c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.xArray[77] + 0xca62c1d6;
        e = e >>> 2 | e << 30;
        b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.xArray[78] + 0xca62c1d6;
        d = d >>> 2 | d << 30;
        a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.xArray[79] + 0xca62c1d6;
        c = c >>> 2 | c << 30;

        // int addition wraps modulo 2^32, which is the arithmetic SHA-1 needs, so no masking is
        // done.
        this.state1 += a;
        this.state2 += b;
        this.state3 += c;
        this.state4 += d;
        this.state5 += e;
    }

    void getState(byte[] s,
                  int    offset)
    {
          // Output is big-endian. The top byte uses >>> and the others use >> with a 0xFF mask,
          // which gives the same bytes.
          s[offset++] = (byte)((this.state1 >>> 24) & 0xFF);
          s[offset++] = (byte)((this.state1 >> 16) & 0xFF);
          s[offset++] = (byte)((this.state1 >> 8) & 0xFF);
          s[offset++] = (byte)(this.state1 & 0xFF);
          s[offset++] = (byte)((this.state2 >>> 24) & 0xFF);
          s[offset++] = (byte)((this.state2 >> 16) & 0xFF);
          s[offset++] = (byte)((this.state2 >> 8) & 0xFF);
          s[offset++] = (byte)(this.state2 & 0xFF);
          s[offset++] = (byte)((this.state3 >>> 24) & 0xFF);
          s[offset++] = (byte)((this.state3 >> 16) & 0xFF);
          s[offset++] = (byte)((this.state3 >> 8) & 0xFF);
          s[offset++] = (byte)(this.state3 & 0xFF);
          s[offset++] = (byte)((this.state4 >>> 24) & 0xFF);
          s[offset++] = (byte)((this.state4 >> 16) & 0xFF);
          s[offset++] = (byte)((this.state4 >> 8) & 0xFF);
          s[offset++] = (byte)(this.state4 & 0xFF);
          s[offset++] = (byte)((this.state5 >>> 24) & 0xFF);
          s[offset++] = (byte)((this.state5 >> 16) & 0xFF);
          s[offset++] = (byte)((this.state5 >> 8) & 0xFF);
          s[offset++] = (byte)(this.state5 & 0xFF);
    }

    /*
     * Clear all data that could be sensitive, and reset internal
     * information in preparation for re-initializing the object with
     * digestInit()
     */
    public void clearSensitiveData() {

        // count is not cleared here. digestInit resets it along with the chaining values, so it
        // must run before the object is used again.
        for (int i = 0; i < contextBuffer.length; i++ ) {
            contextBuffer[i] = (byte)0;
        }

        state1 = 0;
        state2 = 0;
        state3 = 0;
        state4 = 0;
        state5 = 0;

        for (int i = 0; i < xArray.length; i++) {
          xArray[i] = 0;
        }

        objectState = NOT_INITIALIZED;
    }

    /*
     * Clear the sensitive data automatically when this object is finalized
     */
    protected void finalize() {
        // Runs only if the garbage collector finalizes the object. Otherwise clearSensitiveData
        // must be called directly.
        clearSensitiveData();
    }
}
