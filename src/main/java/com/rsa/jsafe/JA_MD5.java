/*
 * A streaming MD5 message digest that keeps its running state in instance fields. digestInit loads
 * the four chaining values and resets the bit count. digestUpdate buffers input into 64-byte
 * blocks and sends each full block through MD5Transform. digestFinal appends the padding and the
 * bit length, then writes the 16-byte result in little-endian order. derEncode can then put the
 * fixed DigestInfo prefix in front of that result, and clone copies the mid-stream state so that
 * one prefix can be hashed into several digests.
 */
package com.rsa.jsafe;

import java.io.Serializable;

/**
 * A single instance holds one hash in progress, so one instance must not be shared between
 * concurrent hashes; use clone to branch the state instead.
 */
final class JA_MD5 extends JSAFE_Object implements JA_AlgaeDigest, Cloneable, Serializable {

    /**
     * The number of input bytes that MD5Transform consumes per call, and the size of
     * contextBuffer.
     */
    private static final int MD5_BLOCK_SIZE = 64;

    /**
     * The digest length: four 32-bit chaining words written out as 4 bytes each.
     */
    private static final int MD5_OUTPUT_SIZE = 16;

    /**
     * Matches the 8-byte little-endian bit count that digestFinal appends after the padding.
     */
    private static final int MD5_PAD_SIZE = 8;

    // DER DigestInfo prefix that precedes the 16-byte MD5 digest
    private static final byte[] ENCODE_PREFIX = {(byte) 48, (byte) 32,
        (byte) 48, (byte) 12, (byte) 6, (byte) 8, (byte) 42, (byte) -122,
        (byte) 72, (byte) -122, (byte) -9, (byte) 13, (byte) 2,
        (byte) 5, (byte) 5, (byte) 0, (byte) 4, (byte) 16};

    /**
     * Values for objectState; in the code shown, only clearSensitiveData assigns one of them.
     */
    private static final int NOT_INITIALIZED = 1;

    private static final int MD5_INITIALIZED = 2;

    private static final int MD5_FINALIZED = 3;

    /**
     * Total message length in bits, not bytes; digestUpdate adds length << 3, and digestFinal
     * encodes it as the trailing length field.
     */
    private long count;

    /**
     * state1 to state4 are the chaining words; each transformed block adds its round output into
     * them.
     */
    private int state1;

    private int state2;

    private int state3;

    private int state4;

    /**
     * Scratch space for the sixteen little-endian words of the block being transformed; its
     * contents are overwritten on every MD5Transform call.
     */
    private int[] xArray = new int[16];

    /**
     * Holds the bytes of an incomplete block between digestUpdate calls; only the first (count >>
     * 3) mod 64 bytes are meaningful.
     */
    private byte[] contextBuffer = new byte[64];

    /**
     * Lifecycle marker; clearSensitiveData sets it to NOT_INITIALIZED, and clone copies it.
     */
    private int objectState;

    /**
     * Left-rotation amounts: S1x are used in the first round of 16 steps, S2x in the second, and
     * so on, cycling through the four values of each round.
     */
    private static final int S11 = 7;

    private static final int S12 = 12;

    private static final int S13 = 17;

    private static final int S14 = 22;

    private static final int S21 = 5;

    private static final int S22 = 9;

    private static final int S23 = 14;

    private static final int S24 = 20;

    private static final int S31 = 4;

    private static final int S32 = 11;

    private static final int S33 = 16;

    private static final int S34 = 23;

    private static final int S41 = 6;

    private static final int S42 = 10;

    private static final int S43 = 15;

    private static final int S44 = 21;

    JA_MD5() {
    }

    /**
     * Delegates to setInstantiationParameters, so any non-empty array makes construction fail.
     */
    JA_MD5(int[] instantiationParameters)
      throws JSAFE_InvalidParameterException  {
        setInstantiationParameters(instantiationParameters);
    }

    /**
     * MD5 takes no parameters: null and a zero-length array are both accepted and do nothing, and
     * any other array throws.
     */
    public void setInstantiationParameters(int[] instantiationParameters)
      throws JSAFE_InvalidParameterException {
        if (instantiationParameters == null ||
          instantiationParameters.length == 0) {
            return;
        } else {
            throw new JSAFE_InvalidParameterException(
              "Wrong Number of parameters: expected none.");
        }
    }

    /**
     * Always an empty array, consistent with the rule that no parameters are accepted.
     */
    public int[] getInstantiationParameters() {
        return new int[0];
    }

    public String getAlgorithm() {
        return "MD5";
    }

    public void setAlgorithmBER(byte[] source, int sourceOffset) {
    }

    /**
     * Returns null if the encoder throws, because the exception is caught and ignored, so callers
     * should check for null.
     */
    public byte[] getDERAlgorithmID() {
        byte[] derAlgorithmID = null;
        try {
            derAlgorithmID = JA_AlgID.derEncodeAlgID("MD5", 35, 37,
              null, 0, 0);
        } catch (JSAFE_Exception e) {
        }
        return derAlgorithmID;
    }

    public int getBlockSize() {
        return MD5_BLOCK_SIZE;
    }

    public int getPadSize() {
        return MD5_PAD_SIZE;
    }

    public int getDigestSize() {
        return MD5_OUTPUT_SIZE;
    }

    /**
     * 18 prefix bytes plus 16 digest bytes, giving 34; this is the minimum room that derEncode
     * needs in its output array.
     */
    public int getEncodedDigestSize() {
        return ENCODE_PREFIX.length + MD5_OUTPUT_SIZE;
    }

    /**
     * Builds a new instance and copies every field, giving the arrays fresh copies so that later
     * updates to either object do not affect the other.
     */
    public Object clone()
       throws CloneNotSupportedException {

        JA_MD5 md = new JA_MD5();

        md.state1 = this.state1;
        md.state2 = this.state2;
        md.state3 = this.state3;
        md.state4 = this.state4;

        if (xArray != null) {
            md.xArray = (int[])this.xArray.clone();
        }

        md.count = this.count;

        if (contextBuffer != null) {
            md.contextBuffer = (byte[])this.contextBuffer.clone();
        }

        md.objectState = this.objectState;

        return md;
    }

    /**
     * Must be called before the first digestUpdate, because the constructors leave the chaining
     * words at zero. These four values are the fixed MD5 starting state.
     */
    public void digestInit() {

        int constant1 = 1732584193;

        int constant2 = -271733879;

        int constant3 = -1732584194;

        int constant4 = 271733878;
        count = 0;
        state1 = constant1;
        state2 = constant2;
        state3 = constant3;
        state4 = constant4;
    }

    /**
     * Non-positive lengths change nothing, not even count. Full blocks are transformed directly
     * from the caller's array, and only a leading fill of a partial block or a trailing remainder
     * is copied into contextBuffer.
     */
    public void digestUpdate(byte[] input, int offset, int length) {
        if (length > 0) {
            int inputOffset = offset;
            // count holds the number of bits processed so far
            int bufferState = (int)count >> 3 & 0x3f;
            // bufferState is the number of bytes already waiting in contextBuffer. The int cast
            // keeps only the low 32 bits of count, which is enough because only bits 3 to 8 are
            // used. remainder is how many more bytes would complete that block.
            int remainder = MD5_BLOCK_SIZE - bufferState;
            // Updated before any bytes are processed, so the total counts all of this call's input
            // even when most of it goes straight through MD5Transform.
            count += (long)length << 3;
            // If the input cannot complete the pending block, the whole input is simply appended
            // below. Example: with 10 bytes buffered and 60 arriving, remainder is 54, so 54 bytes
            // finish the block, it is transformed, and the last 6 bytes land at buffer index 0.
            if (length >= remainder) {
                if (bufferState != 0) {
                    System.arraycopy(input, inputOffset, contextBuffer, bufferState,
                        remainder);
                    inputOffset += remainder;
                    MD5Transform(contextBuffer, 0);
                    length -= remainder;
                    bufferState = 0;
                }
                // Whole 64-byte blocks are transformed straight from input, so no copy is needed
                // for them.
                while (length >= MD5_BLOCK_SIZE) {
                    MD5Transform(input, inputOffset);
                    length -= MD5_BLOCK_SIZE;
                    inputOffset += MD5_BLOCK_SIZE;
                }
            }
            // Stores the leftover bytes, which number fewer than 64, at the current fill position.
            // bufferState is 0 here if a block was just completed.
            System.arraycopy(input, inputOffset, contextBuffer, bufferState,
                length);
            inputOffset += length;
        }
    }

    /**
     * Writes 16 bytes at dataOut[offset] and returns 16. It does not reset the object, so
     * digestInit must run again before hashing a new message.
     */
    public int digestFinal(byte[] dataOut,int offset) {
        int length;
        // The number of message bytes sitting in the partial block, taken before any padding is
        // added.
        int shiftCount = (int)count >> 3 & 0x3f;
        int mdIndex = offset;
        // Pads the message so that it reaches 56 bytes mod 64, leaving exactly 8 bytes for the
        // length. Example: 3 bytes buffered gives 53 padding bytes, making 56, and the length
        // field completes one block. With 60 buffered, 60 padding bytes bring the total to 120, so
        // the final 128 bytes are processed as two blocks. With exactly 56 buffered, a full 64
        // bytes of padding are added.
        if (shiftCount < 56) {
            length = 56 - shiftCount;
        } else {
            length = 120 - shiftCount;
        }
        // The first padding byte is 0x80, a single 1 bit followed by zeros; the rest of the new
        // array is already zero.
        byte[] padding = new byte[length];
        padding[0] = -128;
        // The length is captured before the padding is passed to digestUpdate. That call adds to
        // count, so taking it afterwards would encode the wrong length. It is stored least
        // significant byte first.
        byte[] bits = {(byte)count, (byte)(count >> 8),
          (byte)(count >> 16), (byte)(count >> 24),
          (byte)(count >> 32), (byte)(count >> 40),
          (byte)(count >> 48), (byte)(count >> 56)};
        // Sending the padding and the length through digestUpdate makes the buffered data reach an
        // exact block boundary, so every remaining byte is transformed and nothing is left in
        // contextBuffer.
        digestUpdate(padding, 0, padding.length);
        digestUpdate(bits, 0, 8);
        // Each chaining word is written least significant byte first, state1 through state4,
        // filling 16 bytes.
        dataOut[mdIndex++] = (byte)state1;
        dataOut[mdIndex++] = (byte)(state1 >> 8);
        dataOut[mdIndex++] = (byte)(state1 >> 16);
        dataOut[mdIndex++] = (byte)(state1 >> 24);
        dataOut[mdIndex++] = (byte)state2;
        dataOut[mdIndex++] = (byte)(state2 >> 8);
        dataOut[mdIndex++] = (byte)(state2 >> 16);
        dataOut[mdIndex++] = (byte)(state2 >> 24);
        dataOut[mdIndex++] = (byte)state3;
        dataOut[mdIndex++] = (byte)(state3 >> 8);
        dataOut[mdIndex++] = (byte)(state3 >> 16);
        dataOut[mdIndex++] = (byte)(state3 >> 24);
        dataOut[mdIndex++] = (byte)state4;
        dataOut[mdIndex++] = (byte)(state4 >> 8);
        dataOut[mdIndex++] = (byte)(state4 >> 16);
        dataOut[mdIndex++] = (byte)(state4 >> 24);
        return MD5_OUTPUT_SIZE;
    }

    /**
     * Copies the 18-byte prefix into encodedHash, then 16 bytes of hash starting at hashOffset,
     * and returns 34. Both arrays must have room, or the copy throws an index exception.
     */
    public int derEncode(byte[] hash, int hashOffset, byte[] encodedHash,
      int encodedHashOffset) {

        int totalLength = ENCODE_PREFIX.length + MD5_OUTPUT_SIZE;

        // j runs on through both loops, so the second loop copies exactly totalLength -
        // ENCODE_PREFIX.length, that is 16 bytes.
        int j = 0;

        while(j < ENCODE_PREFIX.length) {
            encodedHash[encodedHashOffset++] = ENCODE_PREFIX[j++];
        }

        while(j < totalLength) {
            encodedHash[encodedHashOffset++] = hash[hashOffset++];
            j++;
        }

    return totalLength;
    }

    // Processes one 64-byte block starting at offset
    private void MD5Transform(byte[] buffer, int offset)  {
        // Reads exactly 64 bytes from buffer starting at offset, mixes them into working copies of
        // the chaining words, and then adds the results back into state1 to state4.
        int value1;
        int value2;
        int value3;
        int value4;
        value1 = state1;
        value2 = state2;
        value3 = state3;
        value4 = state4;
        // Builds each word from four bytes in little-endian order: bytes 01 02 03 04 become
        // 0x04030201. The & 0xff stops sign extension of negative bytes.
        for (int j = 0; j < 16; j++) {
            xArray[j] = ((int) buffer[offset++] & 0xff) |
                        ((int) buffer[offset++] & 0xff) << 8 |
                        ((int) buffer[offset++] & 0xff) << 16 |
                        ((int) buffer[offset++] & 0xff) << 24;
        }
        // Round 1, 16 steps, using message words 0 to 15 in order. Each step adds the old word,
        // the function (b & c) | (~b & d), a message word and a constant. It rotates that sum
        // left, written as (x << s) | (x >>> (32 - s)) with x spelled out twice, and then adds the
        // next word. Addition wraps modulo 2^32 through int overflow.
        value1 = value2 + ((value1 + ((value2 & value3) | (~value2 &
          value4)) + xArray[0] - 680876936) << S11 | (value1 + ((value2 &
          value3) | (~value2 & value4)) + xArray[0] - 680876936) >>>
          (32 - S11));
        value4 = value1 + ((value4 + ((value1 & value2) | (~value1 &
          value3)) + xArray[1] - 389564586) << S12 | (value4 + ((value1 &
          value2) | (~value1 & value3)) + xArray[1] - 389564586) >>>
          (32 - S12));
        value3 = value4 + ((value3 + ((value4 & value1) | (~value4 &
          value2)) + xArray[2] + 606105819) << S13 | (value3 + ((value4 &
          value1) | (~value4 & value2)) + xArray[2] + 606105819) >>>
          (32 - S13));
        value2 = value3 + ((value2 + ((value3 & value4) | (~value3 &
          value1)) + xArray[3] - 1044525330) << S14 | (value2 + ((value3 &
          value4) | (~value3 & value1)) + xArray[3] - 1044525330) >>>
          (32 - S14));
        value1 = value2 + ((value1 + ((value2 & value3) | (~value2 &
          value4)) + xArray[4] - 176418897) << S11 | (value1 + ((value2 &
          value3) | (~value2 & value4)) + xArray[4] - 176418897) >>>
          (32 - S11));
        value4 = value1 + ((value4 + ((value1 & value2) | (~value1 &
          value3)) + xArray[5] + 1200080426) << S12 | (value4 + ((value1 &
          value2) | (~value1 & value3)) + xArray[5] + 1200080426) >>>
          (32 - S12));
        value3 = value4 + ((value3 + ((value4 & value1) | (~value4 &
          value2)) + xArray[6] - 1473231341) << S13 | (value3 + ((value4 &
          value1) | (~value4 & value2)) + xArray[6] - 1473231341) >>>
          (32 - S13));
        value2 = value3 + ((value2 + ((value3 & value4) | (~value3 &
          value1)) + xArray[7] - 45705983) << S14 | (value2 + ((value3 &
          value4) | (~value3 & value1)) + xArray[7] - 45705983) >>>
          (32 - S14));
        value1 = value2 + ((value1 + ((value2 & value3) | (~value2 &
          value4)) + xArray[8] + 1770035416) << S11 | (value1 + ((value2 &
          value3) | (~value2 & value4)) + xArray[8] + 1770035416) >>>
          (32 - S11));
        value4 = value1 + ((value4 + ((value1 & value2) | (~value1 &
          value3)) + xArray[9] - 1958414417) << S12 | (value4 + ((value1 &
          value2) | (~value1 & value3)) + xArray[9] - 1958414417) >>>
          (32 - S12));
        value3 = value4 + ((value3 + ((value4 & value1) | (~value4 &
          value2)) + xArray[10] - 42063) << S13 | (value3 + ((value4 &
          value1) | (~value4 & value2)) + xArray[10] - 42063) >>>
          (32 - S13));
        value2 = value3 + ((value2 + ((value3 & value4) | (~value3 &
          value1)) + xArray[11] - 1990404162) << S14 | (value2 + ((value3 &
          value4) | (~value3 & value1)) + xArray[11] - 1990404162) >>>
          (32 - S14));
        value1 = value2 + ((value1 + ((value2 & value3) | (~value2 &
          value4)) + xArray[12] + 1804603682) << S11 | (value1 + ((value2 &
          value3) | (~value2 & value4)) + xArray[12] + 1804603682) >>>
          (32 - S11));
        value4 = value1 + ((value4 + ((value1 & value2) | (~value1 &
          value3)) + xArray[13] - 40341101) << S12 | (value4 + ((value1 &
          value2) | (~value1 & value3)) + xArray[13] - 40341101) >>>
          (32 - S12));
        value3 = value4 + ((value3 + ((value4 & value1) | (~value4 &
          value2)) + xArray[14] - 1502002290) << S13 | (value3 + ((value4 &
          value1) | (~value4 & value2)) + xArray[14] - 1502002290) >>>
          (32 - S13));
        value2 = value3 + ((value2 + ((value3 & value4) | (~value3 &
          value1)) + xArray[15] + 1236535329) << S14 | (value2 + ((value3 &
          value4) | (~value3 & value1)) + xArray[15] + 1236535329) >>>
          (32 - S14));
        // Round 2 uses the function (b & d) | (c & ~d) and visits the message words as (1 + 5i)
        // mod 16: 1, 6, 11, 0 and so on.
        value1 = value2 + ((value1 + ((value2 & value4) | (value3 &
          ~value4)) + xArray[1] - 165796510) << S21 | (value1 + ((value2 &
          value4) | (value3 & ~value4)) + xArray[1] - 165796510) >>> (32 - S21));
        value4 = value1 + ((value4 + ((value1 & value3) | (value2 & ~value3)) +
          xArray[6] - 1069501632) << S22 | (value4 + ((value1 & value3) |
          (value2 & ~value3)) + xArray[6] - 1069501632) >>> (32 - S22));
        value3 = value4 + ((value3 + ((value4 & value2) | (value1 & ~value2)) +
          xArray[11] + 643717713) << S23 | (value3 + ((value4 & value2) |
          (value1 & ~value2)) + xArray[11] + 643717713) >>> (32 - S23));
        value2 = value3 + ((value2 + ((value3 & value1) | (value4 & ~value1)) +
          xArray[0] - 373897302) << S24 | (value2 + ((value3 & value1) |
          (value4 & ~value1)) + xArray[0] - 373897302) >>> (32 - S24));
        value1 = value2 + ((value1 + ((value2 & value4) | (value3 & ~value4)) +
          xArray[5] - 701558691) << S21 | (value1 + ((value2 & value4) |
          (value3 & ~value4)) + xArray[5] - 701558691) >>> (32 - S21));
        value4 = value1 + ((value4 + ((value1 & value3) | (value2 & ~value3)) +
          xArray[10] + 38016083) << S22 | (value4 + ((value1 & value3) |
          (value2 & ~value3)) + xArray[10] + 38016083) >>> (32 - S22));
        value3 = value4 + ((value3 + ((value4 & value2) | (value1 & ~value2)) +
          xArray[15] - 660478335) << S23 | (value3 + ((value4 & value2) |
          (value1 & ~value2)) + xArray[15] - 660478335) >>> (32 - S23));
        value2 = value3 + ((value2 + ((value3 & value1) | (value4 & ~value1)) +
          xArray[4] - 405537848) << S24 | (value2 + ((value3 & value1) |
          (value4 & ~value1)) + xArray[4] - 405537848) >>> (32 - S24));
        value1 = value2 + ((value1 + ((value2 & value4) | (value3 & ~value4)) +
          xArray[9] + 568446438) << S21 | (value1 + ((value2 & value4) |
          (value3 & ~value4)) + xArray[9] + 568446438) >>> (32 - S21));
        value4 = value1 + ((value4 + ((value1 & value3) | (value2 & ~value3)) +
          xArray[14] - 1019803690) << S22 | (value4 + ((value1 & value3) |
          (value2 & ~value3)) + xArray[14] - 1019803690) >>> (32 - S22));
        value3 = value4 + ((value3 + ((value4 & value2) | (value1 & ~value2)) +
          xArray[3] - 187363961) << S23 | (value3 + ((value4 & value2) |
          (value1 & ~value2)) + xArray[3] - 187363961) >>> (32 - S23));
        value2 = value3 + ((value2 + ((value3 & value1) | (value4 & ~value1)) +
          xArray[8] + 1163531501) << S24 | (value2 + ((value3 & value1) |
          (value4 & ~value1)) + xArray[8] + 1163531501) >>> (32 - S24));
        value1 = value2 + ((value1 + ((value2 & value4) | (value3 & ~value4)) +
          xArray[13] - 1444681467) << S21 | (value1 + ((value2 & value4) |
          (value3 & ~value4)) + xArray[13] - 1444681467) >>> (32 - S21));
        value4 = value1 + ((value4 + ((value1 & value3) | (value2 & ~value3)) +
          xArray[2] - 51403784) << S22 | (value4 + ((value1 & value3) |
          (value2 & ~value3)) + xArray[2] - 51403784) >>> (32 - S22));
        value3 = value4 + ((value3 + ((value4 & value2) | (value1 & ~value2)) +
          xArray[7] + 1735328473) << S23 | (value3 + ((value4 & value2) |
          (value1 & ~value2)) + xArray[7] + 1735328473) >>> (32 - S23));
        value2 = value3 + ((value2 + ((value3 & value1) | (value4 & ~value1)) +
          xArray[12] - 1926607734) << S24 | (value2 + ((value3 & value1) |
          (value4 & ~value1)) + xArray[12] - 1926607734) >>> (32 - S24));
        // Round 3 uses the three-way XOR b ^ c ^ d and visits the words as (5 + 3i) mod 16: 5, 8,
        // 11, 14 and so on.
        value1 = value2 + ((value1 + (value2 ^ value3 ^ value4) + xArray[5] -
          378558) << S31 | (value1 + (value2 ^ value3 ^ value4) + xArray[5] -
          378558) >>> (32 - S31));
        value4 = value1 + ((value4 + (value1 ^ value2 ^ value3) + xArray[8] -
          2022574463) << S32 | (value4 + (value1 ^ value2 ^ value3) +
          xArray[8] - 2022574463) >>> (32 - S32));
        value3 = value4 + ((value3 + (value4 ^ value1 ^ value2) + xArray[11] +
          1839030562) << S33 | (value3 + (value4 ^ value1 ^ value2) +
          xArray[11] + 1839030562) >>> (32 - S33));
        value2 = value3 + ((value2 + (value3 ^ value4 ^ value1) + xArray[14] -
          35309556) << S34 | (value2 + (value3 ^ value4 ^ value1) + xArray[14]
          - 35309556) >>> (32 - S34));
        value1 = value2 + ((value1 + (value2 ^ value3 ^ value4) + xArray[1] -
          1530992060) << S31 | (value1 + (value2 ^ value3 ^ value4) +
          xArray[1] - 1530992060) >>> (32 - S31));
        value4 = value1 + ((value4 + (value1 ^ value2 ^ value3) + xArray[4] +
          1272893353) << S32 | value4 + ((value1 ^ value2 ^ value3) +
          xArray[4] + 1272893353) >>> (32 - S32));
        value3 = value4 + ((value3 + (value4 ^ value1 ^ value2) + xArray[7] -
          155497632) << S33 | (value3 + (value4 ^ value1 ^ value2) +
          xArray[7] - 155497632) >>> (32 - S33));
        value2 = value3 + ((value2 + (value3 ^ value4 ^ value1) + xArray[10] -
          1094730640) << S34 | (value2 + (value3 ^ value4 ^ value1) +
          xArray[10] - 1094730640) >>> (32 - S34));
        value1 = value2 + ((value1 + (value2 ^ value3 ^ value4) + xArray[13] +
          681279174) << S31 | (value1 + (value2 ^ value3 ^ value4) +
          xArray[13] + 681279174) >>> (32 - S31));
        value4 = value1 + ((value4 + (value1 ^ value2 ^ value3) + xArray[0] -
          358537222) << S32 | (value4 + (value1 ^ value2 ^ value3) +
          xArray[0] - 358537222) >>> (32 - S32));
        value3 = value4 + ((value3 + (value4 ^ value1 ^ value2) + xArray[3] -
          722521979) << S33 | (value3 + (value4 ^ value1 ^ value2) +
          xArray[3] - 722521979) >>> (32 - S33));
        value2 = value3 + ((value2 + (value3 ^ value4 ^ value1) + xArray[6] +
          76029189) << S34 | (value2 + (value3 ^ value4 ^ value1) +
          xArray[6] + 76029189) >>> (32 - S34));
        value1 = value2 + ((value1 + (value2 ^ value3 ^ value4) + xArray[9] -
          640364487) << S31 | (value1 + (value2 ^ value3 ^ value4) +
          xArray[9] - 640364487) >>> (32 - S31));
        value4 = value1 + ((value4 + (value1 ^ value2 ^ value3) + xArray[12] -
          421815835) << S32 | (value4 + (value1 ^ value2 ^ value3) +
          xArray[12] - 421815835) >>> (32 - S32));
        value3 = value4 + ((value3 + (value4 ^ value1 ^ value2) + xArray[15] +
          530742520) << S33 | (value3 + (value4 ^ value1 ^ value2) +
          xArray[15] + 530742520) >>> (32 - S33));
        value2 = value3 + ((value2 + (value3 ^ value4 ^ value1) + xArray[2] -
          995338651) << S34 | (value2 + (value3 ^ value4 ^ value1) +
          xArray[2] - 995338651) >>> (32 - S34));
        // Round 4 uses c ^ (b | ~d) and visits the words as 7i mod 16: 0, 7, 14, 5 and so on.
        value1 = value2 + ((value1 + (value3 ^ (value2 | ~value4)) +
          xArray[0] - 198630844) << S41 | (value1 + (value3 ^ (value2 |
          ~value4)) + xArray[0] - 198630844) >>> (32 - S41));
        value4 = value1 + ((value4 + (value2 ^ (value1 | ~value3)) + xArray[7] +
          1126891415) << S42 | (value4 + (value2 ^ (value1 | ~value3)) +
          xArray[7] + 1126891415) >>> (32 - S42));
        value3 = value4 + ((value3 + (value1 ^ (value4 | ~value2)) + xArray[14] -
          1416354905) << S43 | (value3 + (value1 ^ (value4 | ~value2)) +
          xArray[14] - 1416354905) >>> (32 - S43));
        value2 = value3 + ((value2 + (value4 ^ (value3 | ~value1)) + xArray[5] -
          57434055) << S44 | (value2 + (value4 ^ (value3 | ~value1)) +
          xArray[5] - 57434055) >>> (32 - S44));
        value1 = value2 + ((value1 + (value3 ^ (value2 | ~value4)) + xArray[12] +
          1700485571) << S41 | (value1 + (value3 ^ (value2 | ~value4)) +
          xArray[12] + 1700485571) >>> (32 - S41));
        value4 = value1 + ((value4 + (value2 ^ (value1 | ~value3)) + xArray[3] -
          1894986606) << S42 | (value4 + (value2 ^ (value1 | ~value3)) +
          xArray[3] - 1894986606) >>> (32 - S42));
        value3 = value4 + ((value3 + (value1 ^ (value4 | ~value2)) + xArray[10] -
          1051523) << S43 | (value3 + (value1 ^ (value4 | ~value2)) +
          xArray[10] - 1051523) >>> (32 - S43));
        value2 = value3 + ((value2 + (value4 ^ (value3 | ~value1)) + xArray[1] -
          2054922799) << S44 | (value2 + (value4 ^ (value3 | ~value1)) +
          xArray[1] - 2054922799) >>> (32 - S44));
        value1 = value2 + ((value1 + (value3 ^ (value2 | ~value4)) + xArray[8] +
          1873313359) << S41 | (value1 + (value3 ^ (value2 | ~value4)) +
          xArray[8] + 1873313359) >>> (32 - S41));
        value4 = value1 + ((value4 + (value2 ^ (value1 | ~value3)) + xArray[15] -
          30611744) << S42 | (value4 + (value2 ^ (value1 | ~value3)) +
          xArray[15] - 30611744) >>> (32 - S42));
        value3 = value4 + ((value3 + (value1 ^ (value4 | ~value2)) + xArray[6] -
          1560198380) << S43 | (value3 + (value1 ^ (value4 | ~value2)) +
          xArray[6] - 1560198380) >>> (32 - S43));
        value2 = value3 + ((value2 + (value4 ^ (value3 | ~value1)) + xArray[13] +
          1309151649) << S44 | (value2 + (value4 ^ (value3 | ~value1)) +
          xArray[13] + 1309151649) >>> (32 - S44));
        value1 = value2 + ((value1 + (value3 ^ (value2 | ~value4)) + xArray[4] -
          145523070) << S41 | (value1 + (value3 ^ (value2 | ~value4)) +
          xArray[4] - 145523070) >>> (32 - S41));
        value4 = value1 + ((value4 + (value2 ^ (value1 | ~value3)) + xArray[11] -
          1120210379) << S42 | (value4 + (value2 ^ (value1 | ~value3)) +
          xArray[11] - 1120210379) >>> (32 - S42));
        value3 = value4 + ((value3 + (value1 ^ (value4 | ~value2)) + xArray[2] +
          718787259) << S43 | (value3 + (value1 ^ (value4 | ~value2)) +
          xArray[2] + 718787259) >>> (32 - S43));
        value2 = value3 + ((value2 + (value4 ^ (value3 | ~value1)) + xArray[9] -
          343485551) << S44 | (value2 + (value4 ^ (value3 | ~value1)) +
          xArray[9] - 343485551) >>> (32 - S44));

        // Feed-forward: adding the round output to the previous chaining words, rather than
        // replacing them, carries state from one block to the next.
        state1 = state1 + value1;
        state2 = state2 + value2;
        state3 = state3 + value3;
        state4 = state4 + value4;
    }

    /**
     * Zeroes the partial block, the chaining words and the word scratch, then marks the object not
     * initialized. digestInit is needed before any further hashing.
     */
    public void clearSensitiveData() {

        for (int i=0; i<contextBuffer.length; i++){
            contextBuffer[i] = 0x00;
        }
        state1 = 0x00000000;
        state2 = 0x00000000;
        state3 = 0x00000000;
        state4 = 0x00000000;

        for (int i=0; i<xArray.length; i++){
            xArray[i] = 0x00000000;
        }

    objectState = NOT_INITIALIZED;
    }

    /**
     * Wipes buffered data and chaining state when the garbage collector finalizes the object.
     */
    protected void finalize() {
        clearSensitiveData();
    }
}
