/*
 * Computes an MD2 message digest in pieces. digestUpdate buffers partial 16-byte blocks in
 * contextBuffer and passes each full block to MD2Transform, which mixes the block into state and
 * folds it into the running checksum. digestFinal pads the message, feeds the checksum through the
 * same update path, and copies state out as the 16-byte result. objectState records whether the
 * arrays are ready, and update and final call digestInit on demand. derEncode puts a fixed DER
 * prefix in front of a finished digest, and clearSensitiveData zeroes every working array.
 */
package com.rsa.jsafe;

import java.io.Serializable;

/**
 * All working arrays belong to the instance and change in place, so one instance carries one
 * running digest; clone copies them so a digest can be forked partway through a message.
 */
final class JA_MD2 extends JSAFE_Object implements JA_AlgaeDigest, Cloneable, Serializable {

  /**
   * NOT_INITIALIZED means the arrays are taken to be already zero, so digestInit only changes the
   * flag; MD2_FINALIZED makes the next digestInit do a full reset.
   */
  private static final int NOT_INITIALIZED = 1;
  private static final int MD2_INITIALIZED = 2;
  private static final int MD2_FINALIZED   = 3;

  private static final int MD2_BLOCK_SIZE  = 16;
  /**
   * Reported as zero because the padding is added inside digestFinal rather than by the caller.
   */
  private static final int MD2_PAD_SIZE    = 0;
  private static final int MD2_OUTPUT_SIZE = 16;

  //DER prefix of an MD2 DigestInfo, followed by the 16 digest bytes
  private static final byte[] ENCODE_PREFIX = {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08,
      0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10};

  //The MD2 permutation table
  private static final byte[] MD2_PI_SUBST = {
      (byte) 0x29, (byte) 0x2e, (byte) 0x43, (byte) 0xc9,
      (byte) 0xa2, (byte) 0xd8, (byte) 0x7c, (byte) 0x01,
      (byte) 0x3d, (byte) 0x36, (byte) 0x54, (byte) 0xa1,
      (byte) 0xec, (byte) 0xf0, (byte) 0x06, (byte) 0x13,
      (byte) 0x62, (byte) 0xa7, (byte) 0x05, (byte) 0xf3,
      (byte) 0xc0, (byte) 0xc7, (byte) 0x73, (byte) 0x8c,
      (byte) 0x98, (byte) 0x93, (byte) 0x2b, (byte) 0xd9,
      (byte) 0xbc, (byte) 0x4c, (byte) 0x82, (byte) 0xca,
      (byte) 0x1e, (byte) 0x9b, (byte) 0x57, (byte) 0x3c,
      (byte) 0xfd, (byte) 0xd4, (byte) 0xe0, (byte) 0x16,
      (byte) 0x67, (byte) 0x42, (byte) 0x6f, (byte) 0x18,
      (byte) 0x8a, (byte) 0x17, (byte) 0xe5, (byte) 0x12,
      (byte) 0xbe, (byte) 0x4e, (byte) 0xc4, (byte) 0xd6,
      (byte) 0xda, (byte) 0x9e, (byte) 0xde, (byte) 0x49,
      (byte) 0xa0, (byte) 0xfb, (byte) 0xf5, (byte) 0x8e,
      (byte) 0xbb, (byte) 0x2f, (byte) 0xee, (byte) 0x7a,
      (byte) 0xa9, (byte) 0x68, (byte) 0x79, (byte) 0x91,
      (byte) 0x15, (byte) 0xb2, (byte) 0x07, (byte) 0x3f,
      (byte) 0x94, (byte) 0xc2, (byte) 0x10, (byte) 0x89,
      (byte) 0x0b, (byte) 0x22, (byte) 0x5f, (byte) 0x21,
      (byte) 0x80, (byte) 0x7f, (byte) 0x5d, (byte) 0x9a,
      (byte) 0x5a, (byte) 0x90, (byte) 0x32, (byte) 0x27,
      (byte) 0x35, (byte) 0x3e, (byte) 0xcc, (byte) 0xe7,
      (byte) 0xbf, (byte) 0xf7, (byte) 0x97, (byte) 0x03,
      (byte) 0xff, (byte) 0x19, (byte) 0x30, (byte) 0xb3,
      (byte) 0x48, (byte) 0xa5, (byte) 0xb5, (byte) 0xd1,
      (byte) 0xd7, (byte) 0x5e, (byte) 0x92, (byte) 0x2a,
      (byte) 0xac, (byte) 0x56, (byte) 0xaa, (byte) 0xc6,
      (byte) 0x4f, (byte) 0xb8, (byte) 0x38, (byte) 0xd2,
      (byte) 0x96, (byte) 0xa4, (byte) 0x7d, (byte) 0xb6,
      (byte) 0x76, (byte) 0xfc, (byte) 0x6b, (byte) 0xe2,
      (byte) 0x9c, (byte) 0x74, (byte) 0x04, (byte) 0xf1,
      (byte) 0x45, (byte) 0x9d, (byte) 0x70, (byte) 0x59,
      (byte) 0x64, (byte) 0x71, (byte) 0x87, (byte) 0x20,
      (byte) 0x86, (byte) 0x5b, (byte) 0xcf, (byte) 0x65,
      (byte) 0xe6, (byte) 0x2d, (byte) 0xa8, (byte) 0x02,
      (byte) 0x1b, (byte) 0x60, (byte) 0x25, (byte) 0xad,
      (byte) 0xae, (byte) 0xb0, (byte) 0xb9, (byte) 0xf6,
      (byte) 0x1c, (byte) 0x46, (byte) 0x61, (byte) 0x69,
      (byte) 0x34, (byte) 0x40, (byte) 0x7e, (byte) 0x0f,
      (byte) 0x55, (byte) 0x47, (byte) 0xa3, (byte) 0x23,
      (byte) 0xdd, (byte) 0x51, (byte) 0xaf, (byte) 0x3a,
      (byte) 0xc3, (byte) 0x5c, (byte) 0xf9, (byte) 0xce,
      (byte) 0xba, (byte) 0xc5, (byte) 0xea, (byte) 0x26,
      (byte) 0x2c, (byte) 0x53, (byte) 0x0d, (byte) 0x6e,
      (byte) 0x85, (byte) 0x28, (byte) 0x84, (byte) 0x09,
      (byte) 0xd3, (byte) 0xdf, (byte) 0xcd, (byte) 0xf4,
      (byte) 0x41, (byte) 0x81, (byte) 0x4d, (byte) 0x52,
      (byte) 0x6a, (byte) 0xdc, (byte) 0x37, (byte) 0xc8,
      (byte) 0x6c, (byte) 0xc1, (byte) 0xab, (byte) 0xfa,
      (byte) 0x24, (byte) 0xe1, (byte) 0x7b, (byte) 0x08,
      (byte) 0x0c, (byte) 0xbd, (byte) 0xb1, (byte) 0x4a,
      (byte) 0x78, (byte) 0x88, (byte) 0x95, (byte) 0x8b,
      (byte) 0xe3, (byte) 0x63, (byte) 0xe8, (byte) 0x6d,
      (byte) 0xe9, (byte) 0xcb, (byte) 0xd5, (byte) 0xfe,
      (byte) 0x3b, (byte) 0x00, (byte) 0x1d, (byte) 0x39,
      (byte) 0xf2, (byte) 0xef, (byte) 0xb7, (byte) 0x0e,
      (byte) 0x66, (byte) 0x58, (byte) 0xd0, (byte) 0xe4,
      (byte) 0xa6, (byte) 0x77, (byte) 0x72, (byte) 0xf8,
      (byte) 0xeb, (byte) 0x75, (byte) 0x4b, (byte) 0x0a,
      (byte) 0x31, (byte) 0x44, (byte) 0x50, (byte) 0xb4,
      (byte) 0x8f, (byte) 0xed, (byte) 0x1f, (byte) 0x1a,
      (byte) 0xdb, (byte) 0x99, (byte) 0x8d, (byte) 0x33,
      (byte) 0x9f, (byte) 0x11, (byte) 0x83, (byte) 0x14
  };

  //holds the state of the compression function
  private byte[] state = new byte[MD2_BLOCK_SIZE];

  //running MD2 checksum, appended to the message in digestFinal
  private byte[] checksum = new byte[MD2_BLOCK_SIZE];

  //buffer used in the update method
  private byte[] contextBuffer = new byte[MD2_BLOCK_SIZE];

  //Three blocks of working space, used in the MD2Transform method
  private byte[] xArray = new byte[3*MD2_BLOCK_SIZE];

  //how many input bytes have been digested so far (mod blocksize)
  private int count;

  /**
   * Holds one of the three state constants above and decides whether digestInit must clear the
   * arrays.
   */
  private int objectState;

  JA_MD2() {
    try {
      // A null parameter array passes the check in setInstantiationParameters, so this catch is
      // never reached.
      setInstantiationParameters(null);
    } catch(JSAFE_InvalidParameterException iae) {
      //will not happen
    }
  }

  JA_MD2(int[] ins) throws JSAFE_InvalidParameterException {
    setInstantiationParameters(ins);
  }

  public void setInstantiationParameters(int[] a) throws JSAFE_InvalidParameterException {
    // Null and an empty array both mean no parameters; any non-empty array is rejected.
    if (a != null && a.length != 0) {
      //if we are given some
      throw new JSAFE_InvalidParameterException("Wrong Number of parameters: expected none");
    }
    objectState = NOT_INITIALIZED;
  }

  public int[] getInstantiationParameters() {
    return new int[0];
  }

  public String getAlgorithm() {
    return "MD2";
  }

  public void setAlgorithmBER(byte ber[], int offset) {
  }

  public byte[] getDERAlgorithmID() {
    byte[] ret = null;
    try {
      // If encoding fails the exception is swallowed and null is returned, so callers must check
      // the result.
      ret = JA_AlgID.derEncodeAlgID(getAlgorithm(), 0x23, 0x25, null, 0, 0);
    } catch (JSAFE_Exception jse) {
      //null is returned on failure
    }
    return ret;
  }

  public int getBlockSize() {
    return MD2_BLOCK_SIZE;
  }

  public int getPadSize() {
    return MD2_PAD_SIZE;
  }

  public int getDigestSize() {
    return MD2_OUTPUT_SIZE;
  }

  public int getEncodedDigestSize() {
    // The 18 prefix bytes plus the 16 digest bytes give 34.
    return ENCODE_PREFIX.length + getDigestSize();
  }

  public Object clone() throws CloneNotSupportedException {
    // Starts from a fresh instance and swaps in copies of every array, so the clone and the
    // original can carry on independently.
    JA_MD2 that = new JA_MD2();

    if (this.state != null) {
      that.state = (byte[]) this.state.clone();
    }

    if (this.checksum != null) {
      that.checksum = (byte[]) this.checksum.clone();
    }

    if (this.contextBuffer != null) {
      that.contextBuffer = (byte[]) this.contextBuffer.clone();
    }

    if (this.xArray != null) {
      that.xArray = (byte[]) this.xArray.clone();
    }

    that.count = this.count;
    that.objectState = this.objectState;

    return that;
  }

  public void digestInit() {
    int i;
    // New objects and objects passed through clearSensitiveData already have zeroed arrays, so
    // only the flag changes; xArray is never cleared here because MD2Transform overwrites all 48
    // bytes before reading them.
    if (objectState == NOT_INITIALIZED) {
      objectState = MD2_INITIALIZED;

      return;
    }

    count = 0;
    for (i = 0; i < state.length; i++) {
      state[i] = 0;
    }
    for (i = 0; i < checksum.length; i++) {
      checksum[i] = 0;
    }
    for (i = 0; i < contextBuffer.length; i++) {
      contextBuffer[i] = 0;
    }

    objectState = MD2_INITIALIZED;
  }

  public void digestUpdate(byte[] input, int offset, int len) {
    int used, free;

    // After digestFinal this resets everything, so the next call starts a new message instead of
    // extending the old one.
    if (objectState != MD2_INITIALIZED) {
      digestInit();
    }

    if (len <= 0) {
      return;
    }

    used = count;

    count += len;
    // Masking with 15 is count modulo 16, which works because the block size is a power of two.
    // For example, 10 buffered bytes plus 20 new bytes gives 30 & 15 = 14.
    count = count & (MD2_BLOCK_SIZE - 1);

    free = MD2_BLOCK_SIZE - used;
    // With 10 buffered bytes and 20 new ones, 6 bytes complete the buffer, which is then
    // transformed; no further full block fits, so the remaining 14 bytes are buffered, matching
    // the count of 14.
    if (len >= free) {
      if (used != 0) {
        // fill the rest of contextBuffer starting at position used
        for (int i = used; i < MD2_BLOCK_SIZE;) {
          contextBuffer[i++] = input[offset++];
        }
        MD2Transform(contextBuffer, 0);
        len -= free;
        used = 0;
      }

      while (len >= MD2_BLOCK_SIZE) {
        MD2Transform(input, offset);
        offset += MD2_BLOCK_SIZE;
        len -= MD2_BLOCK_SIZE;
      }
    }

    // Leftover bytes, fewer than 16, wait in contextBuffer; used always equals the old count plus
    // what has been copied.
    while (len > 0) {
      contextBuffer[used++] = input[offset++];
      len--;
    }
  }

  public int digestFinal(byte[] output, int offset) {
    int i = 0;
    if (objectState != MD2_INITIALIZED) {
      digestInit();
    }

    // padLen ranges from 1 to 16, and each pad byte holds padLen. count 13 gives three bytes of
    // value 3, and count 0 gives a whole block of sixteen bytes of value 16.
    int padLen = MD2_BLOCK_SIZE - count;

    byte[] fillBlock = new byte[padLen];
    {
      byte temp = (byte) (padLen & 0xFF);

      for (int j = 0; j < padLen; j++) {
        fillBlock[j] = temp;
      }
    }

    // After padding, count is 0, so the checksum that follows goes straight to MD2Transform as one
    // full block.
    digestUpdate(fillBlock, 0, fillBlock.length);

    // MD2Transform reads each input byte before it writes the checksum byte at the same index, so
    // passing checksum as its own input still mixes in the values from before this block.
    digestUpdate(checksum, 0, checksum.length);

    // output must have room for 16 bytes from offset.
    for (; i < state.length;) {
      output[offset++] = state[i++];
    }

    objectState = MD2_FINALIZED;

    return getDigestSize();
  }

  /**
   * Needs 16 digest bytes at inOffset and 34 bytes of room from outOffset; i keeps counting past
   * the prefix, so the second loop copies exactly the digest size.
   */
  public int derEncode(byte[] input, int inOffset, byte[] output, int outOffset) {
    int i = 0;
    int len = ENCODE_PREFIX.length + getDigestSize();
    for (; i < ENCODE_PREFIX.length; i++) {
      output[outOffset++] = ENCODE_PREFIX[i];
    }
    for (; i < len; i++) {
      output[outOffset++] = input[inOffset++];
    }
    return len;
  }

  private void MD2Transform(byte[] input, int startPoint) {
    // This local count hides the field count, which this method leaves unchanged.
    int pointer, count;

    //copy block into xArray
    for (pointer = 0, count = startPoint;
        pointer < MD2_BLOCK_SIZE;
        pointer++, count++) {
      // xArray holds the old state, then the input block, then their XOR, each 16 bytes long.
      xArray[pointer] = state[pointer];
      xArray[pointer + MD2_BLOCK_SIZE] = input[count];
      xArray[pointer + 2 * MD2_BLOCK_SIZE] =
        (byte) (state[pointer] ^ input[count]);
    }
    int temp = 0;
    // Runs 18 rounds over all 48 bytes; temp carries from byte to byte and from round to round,
    // and the round index is added to it after each round.
    for (pointer = 0; pointer < 18; pointer++) {
      for (count = 0; count < xArray.length; count++) {
        temp = (MD2_PI_SUBST[temp] ^ xArray[count]) & 0xFF;
        xArray[count] = (byte) temp;
      }
      temp = (temp + pointer) & 0xFF;
    }

    // Only the first 16 bytes of the mixed array become the new state.
    for (pointer = 0; pointer < state.length; pointer++) {
      state[pointer] = xArray[pointer];
    }

    // Checksum chaining starts from the last checksum byte left by the previous block, or zero for
    // the first block.
    temp = checksum[MD2_BLOCK_SIZE - 1] & 0xFF;
    for (pointer = 0; pointer < checksum.length; pointer++, startPoint++) {
      int datum = input[startPoint] & 0xFF;
      temp = ((MD2_PI_SUBST[temp ^ datum] ^ checksum[pointer]) & 0xFF);
      checksum[pointer] = (byte) temp;
    }
  }

  /**
   * Unlike digestInit this also wipes xArray; after it, the object is back in NOT_INITIALIZED,
   * whose quick path relies on these zeros.
   */
  public void clearSensitiveData() {
    int i;
    count = 0;
    for (i = 0; i < state.length; i++) {
      state[i] = 0;
    }
    for (i = 0; i < checksum.length; i++) {
      checksum[i] = 0;
    }
    for (i = 0; i < contextBuffer.length; i++) {
      contextBuffer[i] = 0;
    }
    for (i = 0; i < xArray.length; i++) {
      xArray[i] = 0;
    }
    objectState = NOT_INITIALIZED;
  }

  /**
   * Runs only if the garbage collector finalizes the object, so an explicit clearSensitiveData
   * call is needed to wipe the arrays at a known time.
   */
  protected void finalize() {
    clearSensitiveData();
  }
}
