/*
 * Decodes packets into a circular history window held inside bigArray, after a 16-byte control
 * header and followed by two 256-byte symbol tables. init sizes the window as 2^pow2 bytes and
 * resets the tables and header. Each expand call reads a byte count, decodes that many bytes from
 * an LSB-first bit stream of literals and back-references, appends trailing raw bytes, then calls
 * extract to expose the newly written span. Match candidates come from a hash of the three
 * preceding output bytes, so the stream carries no explicit match offsets. The slice arrays
 * returned by buffers, offsets and lengths are reused fields, overwritten by the next expand.
 */
package com.pelvaro.client.module;

/**
 * Expands data compressed by the Mark II reducer, using a circular history buffer.
 */

public class Mark2Expander
  extends BufferExpander {

  /**
   * Header layout at CONTROL: byte 0 is the first-packet flag, byte 1 the hash shift, bytes 4-7
   * the hash mask and bytes 8-11 the safe match distance; the window begins HISTORY bytes in.
   */
  private static final int CONTROL = 0x0;
  private static final int HISTORY = 16;
  private static final long INT_MASK = 0xFFFFFFFFL;
  /**
   * Indexed by the low three bits of the bit window: each class costs those 3 bits plus 1 to 7
   * payload bits, e.g. class 5 consumes 8 bits.
   */
  private static final byte[] decodingNrBits = {4, 4, 5, 6, 7, 8, 9, 10}; // nr of bits to shift after decoding
  /**
   * Each group of 8 entries shares the upper 7 window bits i; entry c holds i masked to the class
   * width ORed with the class base. Class 0 gives 0-1, class 1 gives 2-3, up to class 7 giving
   * 128-255. Example: window 0b0000010101 is class 5 with i=2, yielding 2|0x20 = 34.
   */
  private static final byte[] decodingIndexTable = new byte [1 << (8 + 2)];

  static {
    for (int i = 0; i < 128; i++) {
      int j = i << 3;
      int k = j + 4;
      decodingIndexTable[j    ] = (byte)((i) & 0x01);
      decodingIndexTable[j + 1] = (byte)((i) & 0x01 | 0x02);
      decodingIndexTable[j + 2] = (byte)((i) & 0x03 | 0x04);
      decodingIndexTable[j + 3] = (byte)((i) & 0x07 | 0x08);
      decodingIndexTable[k    ] = (byte)((i) & 0x0f | 0x10);
      decodingIndexTable[k + 1] = (byte)((i) & 0x1f | 0x20);
      decodingIndexTable[k + 2] = (byte)((i) & 0x3f | 0x40);
      decodingIndexTable[k + 3] = (byte)((i) | 0x80);
    }
  }

  /**
   * Start and end of the one or two contiguous bigArray ranges that the current packet writes
   * into.
   */
  private final transient int[] startOffsets = new int[2];
  private final transient int[] endOffsets = new int[2];
  private byte [] bigArray = null;
  private int[] m_Offsets;
  private int[] m_Lengths;
  private byte[][] m_Buffers;
  private int m_Mask;
  private int Lookup = -1;
  private int ReverseLookup = -1;
  private int HistoryLength = -1;
  private int LookupLength = -1;
  private int ReverseLookupLength = -1;
  private int m_WriteBase;
  private int m_WriteReached;
  private int m_WriteLimit;
  private int m_NumBuffers;
  private int m_MaxLen;
  /**
   * Per hash bucket, the last 24-bit key XORed with the window position that followed it.
   */
  private long[] hashes = null;

  public void init(final int pow2, final int ratio) {
    int BufferLen = 1 << pow2;
    int halfBufferLength;
    int hashShift;
    int BigLengthtemporary;

    HistoryLength = BufferLen;
    halfBufferLength = BufferLen >> 1;
    m_MaxLen = ratio;

    // The match-length cap is at most half the window, e.g. pow2=12 clamps any larger ratio to
    // 2048.
    if (m_MaxLen > halfBufferLength) m_MaxLen = halfBufferLength;

    // One hash bucket per 8 window bytes, e.g. pow2=16 gives 8192 buckets and mask 8191.
    hashShift = (pow2 - 3);
    BigLengthtemporary = HistoryLength + HISTORY + 256 + 256 ;
    bigArray = new byte[BigLengthtemporary];
    hashes = new long[1 << (hashShift)];
    // Stores (32 - hashShift) | 1 as the second right shift used when hashing, e.g. 19 for
    // pow2=16.
    bigArray[CONTROL + 1] = (byte) (32 - (hashShift) | 1);
    store_ulong(bigArray, CONTROL + 4 , (1 << (hashShift)) - 1 );
    m_Mask = BufferLen - 1;
    m_WriteBase = 0;
    m_WriteReached = 0;
    m_WriteLimit = m_MaxLen;
    m_NumBuffers = 0;
    // Both slices always point into bigArray; only their offsets and lengths change.
    m_Buffers = new byte[2][];
    m_Buffers[0] = m_Buffers[1] = bigArray;
    m_Offsets = new int[2];
    m_Lengths = new int[2];
    Lookup = HISTORY + HistoryLength;
    LookupLength = 256;
    ReverseLookup = Lookup + LookupLength;
    ReverseLookupLength = 256;

    // Both tables start as the identity mapping, so rank i decodes to byte value i until literals
    // reorder them.
    for (int i = 0; i < 256; i++) {
      bigArray[Lookup + i] = (byte)i;
      bigArray[ReverseLookup + i] = (byte)i;
    }
  }

  private transient int futureBits;
  private transient int nrOfFutureBits;

  public int expand(final byte[] inBuff, int inbuffOff, final int inBufLen) {
    m_Mask = HistoryLength - 1;

    int off = inbuffOff;
    int avail = (inBuff.length - off);

    if (bigArray[CONTROL + 0] == 0) { // [CONTROL+0] is the state, 0 until the first packet was seen
      // the first packet starts with the initial safe match distance
      final int maxSafeDistance = load_int(inBuff, off);
      // Only the first packet after init carries this 4-byte value; the flag set at byte 0 keeps
      // later packets from reading it.
      store_ulong(bigArray, CONTROL + 8, maxSafeDistance);
      off += 4;
      avail -= 4;
      bigArray[CONTROL + 0] = 1;
    }

    final int hashShift = bigArray[CONTROL + 1] & 255;
    final int hashMask = load_int(bigArray, CONTROL + 4);
    int maxSafeDistance = load_int(bigArray, CONTROL + 8);
    int nrOfBytesToMake;
    int maskedTailIndex;
    int maskedHeadIndex;
    int nrOfSections; // history buffer can fit in once in bigArray or it goes from end to begin
    // Two-byte little-endian count of bytes to decode from the bit stream in this packet.
    nrOfBytesToMake = load_ushort(inBuff, off);
    off += 2;
    avail -= 2;
    maskedTailIndex = m_WriteReached & m_Mask;
    maskedHeadIndex = (maskedTailIndex + nrOfBytesToMake) & m_Mask; // exclusive end
    // If the span wraps past the window end it is split into two sections; a count of 0 yields one
    // empty section that reads no bits.
    if (maskedTailIndex <= maskedHeadIndex)
    {
      nrOfSections = 1;
      startOffsets[0] = maskedTailIndex + HISTORY;
      endOffsets[0] = maskedHeadIndex + HISTORY;
    }
    else {
      nrOfSections = 2;
      startOffsets[0] = maskedTailIndex + HISTORY;
      endOffsets[0] = HistoryLength + HISTORY;
      startOffsets[1] = HISTORY;
      endOffsets[1] = maskedHeadIndex + HISTORY;
    }
    // The bit reservoir starts empty for each packet, so each packet's bit stream begins on its
    // own byte boundary.
    futureBits = 0;
    nrOfFutureBits = 0;

    for (int sectionNr = 0; sectionNr < nrOfSections; sectionNr++ ) {
      int currentOffset = startOffsets[sectionNr];
      int endCurrentOffset = endOffsets[sectionNr];

      while (currentOffset < endCurrentOffset) {
        long currentKey;
        int hash;
        int index;
        int bit;
        int matchOffset;

        // Refilling below 16 bits keeps at least 16 bits ready for the flag, the first length
        // codes or a literal of at most 10 bits, and never exceeds 31 bits in the int.
        if (nrOfFutureBits < 16) {
          futureBits |= (inBuff[off++] & 0xFF | ((inBuff[off++]&0xFF) << 8)) << nrOfFutureBits;
          nrOfFutureBits += 16;
        }
        // The key is the three bytes just before currentOffset, held in the upper 24 bits of a
        // 32-bit value.
        currentKey = load_int(bigArray, currentOffset - 4) & 0xFFFFFF00L;
        hash = (int)((currentKey >>> 8 ^ currentKey >>> hashShift) & hashMask);
        // XOR with the stored entry yields the earlier window position when the key matches,
        // otherwise an unrelated value.
        index = (int)(hashes[hash] & INT_MASK ^ currentKey);
        // The bucket is overwritten at every position where a literal or match begins, whether or
        // not a match is taken.
        hashes[hash] = currentKey ^ (currentOffset - 16);
        matchOffset = currentOffset - 16 - index;
        // A match flag bit is read only when a candidate passes both checks; otherwise the
        // position is a literal with no flag bit.
        if ((index & INT_MASK) <= (m_Mask & INT_MASK) && // index lies in the history buffer
            ((matchOffset - 1) & m_Mask) < maxSafeDistance) { // match lies in already decoded data
          bit = futureBits & 1;
          futureBits >>>= 1;
          nrOfFutureBits--;
          if (bit != 0) {
            int stringLength;
            int lengthCode;

            // Length uses escape codes: 2 bits give 1-3, value 3 escapes to 3 bits for 4-10, 7 to
            // 5 bits for 11-41, 31 to 8 bits for 42-296, and 255 to a raw 16-bit length. Example:
            // bits 11 then 010 give length 6.
            lengthCode = futureBits & 3;
            futureBits >>>= 2;
            nrOfFutureBits -= 2;
            if (lengthCode < 3) {
              stringLength = lengthCode + 1;
            }
            else {
              lengthCode = futureBits & 7;
              futureBits >>>= 3;
              nrOfFutureBits -= 3;
              if (lengthCode < 7) {
                stringLength = lengthCode + 4;
              }
              else {
                lengthCode = futureBits & 0x1F;
                futureBits >>>= 5;
                nrOfFutureBits -= 5;
                if (lengthCode < 31) {
                  stringLength = lengthCode + 11;
                }
                else {
                  // After 11 bits the reservoir may hold as few as 5, so the 8-bit field needs a
                  // refill first.
                  if (nrOfFutureBits < 16) {
                    futureBits |= (inBuff[off++] & 0xFF | ((inBuff[off++]&0xFF) << 8)) << nrOfFutureBits;
                    nrOfFutureBits += 16;
                  }
                  lengthCode = futureBits & 0xFF;
                  futureBits >>>= 8;
                  nrOfFutureBits -= 8;
                  if (lengthCode < 255) {
                    stringLength = lengthCode + 42;
                  }
                  else {
                    if (nrOfFutureBits < 16) {
                      futureBits |= (inBuff[off++] & 0xFF | ((inBuff[off++]&0xFF) << 8)) << nrOfFutureBits;
                      nrOfFutureBits += 16;
                    }
                    stringLength = futureBits & 0xFFFF;
                    futureBits >>>= 16;
                    nrOfFutureBits -= 16;
                  }
                }
                // Refill again so the literal that normally follows still has its 10 bits
                // available.
                if (nrOfFutureBits < 16) {
                  futureBits |= (inBuff[off++] & 0xFF | ((inBuff[off++]&0xFF) << 8)) <<
                      nrOfFutureBits;
                  nrOfFutureBits += 16;
                }
              }
            }
            // A match never spans a section boundary; such a stream is rejected.
            if (stringLength > endCurrentOffset - currentOffset) {
              throw new IllegalStateException("Match length exceeds section end");
            }
            maxSafeDistance += stringLength;
            // The byte-at-a-time forward copy lets an overlapping match (distance shorter than
            // length) repeat its pattern.
            while (stringLength-- > 0) {
              bigArray[currentOffset] = bigArray[currentOffset - matchOffset];
              currentOffset++;
            }
            // A match that fills the section ends it without decoding a following literal.
            if (currentOffset >= endCurrentOffset)
              break;
          }
        }
        // literal byte, decoded through the move-to-front style lookup tables
        final int decodingIndex = futureBits & 0x3FF;
        final int encodingIndex = decodingIndexTable[decodingIndex] & 255;
        final int nrOfBits = decodingNrBits[decodingIndex & 7] & 255;
        futureBits >>>= nrOfBits;
        nrOfFutureBits -= nrOfBits;
        // Outputs the byte at that rank, then swaps it with the byte at half its rank (e.g. rank
        // 10 with rank 5), moving repeated bytes toward rank 0; Lookup keeps the inverse
        // byte-to-rank mapping.
        final int value = bigArray[ReverseLookup + encodingIndex];
        final int halfEncodingIndex = encodingIndex >>> 1;
        bigArray[currentOffset] = (byte)(value & 0xFF);
        final int halfValue = bigArray[ReverseLookup + halfEncodingIndex] & 0xFF;
        currentOffset++;
        maxSafeDistance++;
        bigArray[ReverseLookup + encodingIndex] = (byte)(halfValue & 0xFF);
        bigArray[ReverseLookup + halfEncodingIndex] = (byte)(value & 0xFF);
        bigArray[Lookup + (halfValue & 0xFF)] = (byte)(encodingIndex & 0xFF);
        bigArray[Lookup + (value & 0xFF)] = (byte)(halfEncodingIndex & 0xFF);
      }
    }
    // give back whole 16-bit words that were read ahead but not used
    off -= (nrOfFutureBits >>> 4) << 1;
    int headIndex = m_WriteReached + nrOfBytesToMake;
    // trailing bytes are stored uncompressed
    nrOfBytesToMake = load_ushort(inBuff, off);
    off += 2;
    final int endOff = off + nrOfBytesToMake;
    while (off < endOff) {
      // Raw bytes are stored modulo the window, continuing right after the decoded span.
      bigArray[(m_Mask & headIndex) + HISTORY] = (byte)(inBuff[off] & 255);
      off++;
      headIndex++;
    }
    // m_WriteReached counts all bytes ever written, unmasked; only the mask maps it to a window
    // index.
    m_WriteReached = headIndex;
    extract();
    return m_NumBuffers;
  }

  /**
   * Exposes the bytes written since the previous call as one slice, or two when the span wraps,
   * and advances m_WriteBase past them. Example: window 4096, index 4000 and 200 bytes give 96
   * bytes at offset 4016 and 104 at offset 16.
   */
  private void extract()
  {
    int nBytes = m_WriteReached - m_WriteBase;
    if (nBytes == 0) {
      m_NumBuffers = 0;
      return;
    }

    int index = m_WriteBase & m_Mask;
    if (index + nBytes <= HistoryLength) // no wrap-around needed
    {
      m_NumBuffers = 1;
      m_Offsets[0] = index + HISTORY;
      m_Lengths[0] = nBytes;
    } else { // wrap around
      m_NumBuffers = 2;
      int first = HistoryLength - index;
      m_Offsets[0] = index + HISTORY;
      m_Lengths[0] = first;
      m_Offsets[1] = HISTORY;
      m_Lengths[1] = nBytes - first;
    }

    m_WriteBase += nBytes;
  }

  public byte[][] buffers() {
    return m_Buffers;
  }

  public int[] offsets() {
    return m_Offsets;
  }

  public int[] lengths() {
    return m_Lengths;
  }

  /**
   * Little-endian 32-bit read; the top byte needs no mask because the shift by 24 discards its
   * sign extension.
   */
  private static final int load_int(final byte[] array,
      final int pos) {
    return (array[pos] & 0xFF) |
      (array[pos + 1] & 0xFF) << 8 |
      (array[pos + 2] & 0xFF) << 16 |
      (array[pos + 3]) << 24;

  }

  private static final int load_ushort(final byte[] array,
      final int pos) {
    return (array[pos] & 0xFF) |
        (array[pos + 1] & 0xFF) << 8;
  }

  /**
   * Little-endian write of the low 32 bits of val.
   */
  private static final void store_ulong(final byte[] array, final int pos, final long val) {
    array[pos] = (byte) val;
    array[pos + 1] = (byte) (val >>> 8);
    array[pos + 2] = (byte) (val >>> 16);
    array[pos + 3] = (byte) ((int) val >>> 24);
  }
}
