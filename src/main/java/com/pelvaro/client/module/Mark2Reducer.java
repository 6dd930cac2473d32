/*
 * Compresses each chunk passed to reduce into a new output block. It keeps a ring-buffer history,
 * finds match candidates through a hash of the three preceding bytes, writes match lengths as a
 * prefix code, and writes literals by their rank in a table that reorders itself. init must run
 * first: it lays out one byte array holding a control area, the ring and two 256-byte rank tables,
 * and allocates the hash table. reduce copies input into the ring through setup and bit-packs
 * everything from the last write base through add_bits. Once output outgrows input it sends the
 * rest raw, and callers read the block back through buffers, offsets and lengths.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;

public class Mark2Reducer extends BufferReducer
{
	/* Low nibble: number of bits, upper bits: the code */
	private static final short[] EncodingTable =
	{
		4, 132, 20, 148, 37, 165, 293, 421, 54, 182, 310, 438, 566, 694, 822,
		950, 71, 199, 327, 455, 583, 711, 839, 967, 1095, 1223, 1351, 1479, 1607, 1735, 1863, 1991, 88, 216, 344,
		472, 600, 728, 856, 984, 1112, 1240, 1368, 1496, 1624, 1752, 1880, 2008, 2136, 2264, 2392, 2520, 2648, 2776,
		2904, 3032, 3160, 3288, 3416, 3544, 3672, 3800, 3928, 4056, 105, 233, 361, 489, 617, 745, 873, 1001, 1129,
		1257, 1385, 1513, 1641, 1769, 1897, 2025, 2153, 2281, 2409, 2537, 2665, 2793, 2921, 3049, 3177, 3305, 3433,
		3561, 3689, 3817, 3945, 4073, 4201, 4329, 4457, 4585, 4713, 4841, 4969, 5097, 5225, 5353, 5481, 5609, 5737,
		5865, 5993, 6121, 6249, 6377, 6505, 6633, 6761, 6889, 7017, 7145, 7273, 7401, 7529, 7657, 7785, 7913, 8041,
		8169, 122, 250, 378, 506, 634, 762, 890, 1018, 1146, 1274, 1402, 1530, 1658, 1786, 1914, 2042, 2170, 2298,
		2426, 2554, 2682, 2810, 2938, 3066, 3194, 3322, 3450, 3578, 3706, 3834, 3962, 4090, 4218, 4346, 4474, 4602,
		4730, 4858, 4986, 5114, 5242, 5370, 5498, 5626, 5754, 5882, 6010, 6138, 6266, 6394, 6522, 6650, 6778, 6906,
		7034, 7162, 7290, 7418, 7546, 7674, 7802, 7930, 8058, 8186, 8314, 8442, 8570, 8698, 8826, 8954, 9082, 9210,
		9338, 9466, 9594, 9722, 9850, 9978, 10106, 10234, 10362, 10490, 10618, 10746, 10874, 11002, 11130, 11258,
		11386, 11514, 11642, 11770, 11898, 12026, 12154, 12282, 12410, 12538, 12666, 12794, 12922, 13050, 13178,
		13306, 13434, 13562, 13690, 13818, 13946, 14074, 14202, 14330, 14458, 14586, 14714, 14842, 14970, 15098,
		15226, 15354, 15482, 15610, 15738, 15866, 15994, 16122, 16250, 16378
	};

	/**
	 * Holds, in order, 16 control bytes at Control, the ring of HistoryLength bytes at History,
	 * then the Lookup and ReverseLookup tables of 256 bytes each.
	 */
	private byte[] bigArray = null;
	/**
	 * Offset of the control area: byte 0 flags that the first block was written, byte 1 holds the
	 * hash shift, bytes 4-7 the hash mask and bytes 8-11 the safe match distance, multi-byte
	 * values little-endian.
	 */
	private int Control = 0;
	/**
	 * Offset of the ring inside bigArray, just past the 16 control bytes.
	 */
	private int History = 16;
	/**
	 * Lookup maps a byte value to its current rank and ReverseLookup maps a rank back to its byte,
	 * so the two must always be updated together.
	 */
	private int Lookup = -1;
	private int ReverseLookup = -1;
	private int HistoryLength = -1;
	private int LookupLength = -1;
	private int ReverseLookupLength = -1;

	/**
	 * Each slot holds a ring position XORed with the 3-byte key stored there, so XOR with the
	 * current key recovers that position only when the keys agree.
	 */
	private long HashTable[] = null;  /* Hash table */

	private byte[][] m_Buffers;
	private int[] m_Offsets;
	private int[] m_Lengths;
	/**
	 * Total bytes ever copied in by setup; masked with m_Mask it is the next ring write position.
	 */
	private int m_WriteReached;                /* Stream write counter */
	/**
	 * Total bytes already emitted, compressed or raw; the span from here to m_WriteReached is what
	 * reduce encodes next.
	 */
	private int m_WriteBase;
	private int m_WriteLimit;
	private int m_MaxLen;
	private int m_Mask;
	private int m_NumBuffers; 

	/* Start and end of the (at most two) history sections to compress */
	private final transient int[] startOffsets = new int[2];
	private final transient int[] endOffsets = new int[2];

	/** Compression Initializer
	 * @param pow2 
	 *        power of 2 History buffer 
	 * @param max
	 *        maximal encoded string length 
	 */
	public void init(int pow2, int max) {
		
		byte      cBuckets = 3;
		int       cHashTabLen;

		/* temporary var */
		int bigLengthtemporary;
		
		// Example: pow2 = 16 gives a 65536-byte ring, m_Mask 65535, and a cap of 32768 on
		// m_MaxLen.
		int BufferLength = 1 << pow2;
		HistoryLength = BufferLength;
		int HalfBufferLength = (BufferLength >>> 1);
		m_MaxLen = max;
		if(m_MaxLen > HalfBufferLength)
		{
			m_MaxLen = HalfBufferLength;
		}
		// With pow2 = 16 and max = 4096 this is 65536 - 4096 - 6 = 61434, the largest back
		// distance a match may use.
		int cSpaceLeft    = BufferLength-m_MaxLen-6;
		
		// The hash table gets one slot per 8 ring bytes: pow2 = 16 gives 13 bits, 8192 slots.
		cHashTabLen      = pow2 - cBuckets;
		bigLengthtemporary      = HistoryLength + 16 + 256 + 256;	
		
		bigArray = new byte[bigLengthtemporary];
		HashTable = new long[1 << cHashTabLen];
		// The |1 forces an odd shift; for 13 hash bits 32 - 13 = 19 stays 19, and the mask is
		// 8191.
		bigArray[Control+1] = (byte) ((32 - cHashTabLen) | 0x01);    // hash shift
		store_ulong(bigArray, Control+4, (1<<cHashTabLen) - 1);       // hash mask
		store_ulong(bigArray, Control+8, cSpaceLeft);                 // safe match distance
		
		m_Mask = BufferLength - 1 ;
		m_WriteBase = 0 ;
		m_WriteReached =  0 ;
		m_WriteLimit = m_MaxLen;

		m_NumBuffers = 0;
		m_Buffers = new byte[2][];
		// Both slots share bigArray until reduce puts its output block in slot 0.
		m_Buffers[0] = m_Buffers[1] = bigArray;	

		Lookup = History + HistoryLength;	
		LookupLength = 256;
		ReverseLookup = Lookup + LookupLength;
		ReverseLookupLength = 256;
		m_Offsets = new int[2];
		m_Lengths = new int[2];
		// Init_Lookups
		int i;
		// Identity start: before any literal is coded, byte value b has rank b.
		for(i = 0; i < 256; i++) 
		{
			bigArray[Lookup+i] = (byte)i;
			bigArray[ReverseLookup+i] = (byte)i;		
		}
	}

	/** Buffer Reducer Stream Setup
	 * @param inBuff 
	 *        source buffer that contains output before compression 
	 * @param off
	 *        starting offset
	 * @param len
	 *        length to be copied
	 */	
	private void setup(byte[] inBuff,int off,int len)
	{
		int RPos;		/* Read Position */
		RPos = m_WriteReached & m_Mask;
		// Example: ring 65536, RPos 65000, len 1000 puts 536 bytes at the ring end and 464 at its
		// start. The split assumes len does not exceed HistoryLength.
		if(RPos + len <= HistoryLength) 
		{
			System.arraycopy(inBuff,off,bigArray,(History + RPos),len);
		}
		else
		{
			int cLToMove = HistoryLength-RPos; 
			int cRToMove = len-cLToMove; 
			System.arraycopy(inBuff,off,bigArray,(History + RPos),cLToMove);
			System.arraycopy(inBuff,off + cLToMove,bigArray,History,cRToMove);
		} 
		m_WriteReached += len;
	} 

	/** Buffer Reducer Reduces Data Size
	 * @param inBuff 
	 *        source buffer that contains output before compression 
	 * @param off
	 *        starting offset
	 * @param len
	 *        how much to be copied from given array
	 * @param headerLen
	 *        header length for protocol PDU
	 * @param channelNo
	 *        App, Clipboard, thinwire etc number 
	 * @param completed 
	 *        whether buffer is completed or not
	 * @return the number of output buffers
	 */	
	public synchronized int reduce(byte[] inBuff,int off,int len,int headerLen,int channelNo,boolean completed)	
	{
	    setup(inBuff,off,len);
	    
	    // Sized so that the literal bit codes plus headers for len input bytes fit; at least 10
	    // bytes even for empty input.
	    byte[] outBuf = new byte[Math.max(len * 5, 10)];
	    
	    int tBase   = m_WriteBase;
	    int tWPos   = m_WriteReached;
	    
	    int endCurBuf = outBuf.length;

	    int originalTemporaryBase = tBase; //the starting point for parsing this buffer
	    
	    // The hashing and distance parameters are read back from the control area that init
	    // filled.
	    int tl = bigArray[Control+1] & 0xff; // hash shift
	    int tl2 = (int)load_ulong(bigArray, Control+4); // hash mask
	    int oSafeBytes = (int)load_ulong(bigArray, Control+8); // safe match distance

	    int tRLoc = tBase & m_Mask ;
	    int tWLoc = tWPos & m_Mask ;

	    /* If the ring buffer is not at its wrap point we can directly reference the */
	    /* adjacent buffer areas ... */
	    int numSections;
	    // One contiguous span when the read position is not past the write position, else the tail
	    // of the ring and then its head.
	    if (tRLoc <= tWLoc) 
	    {
	      numSections = 1 ;
	      startOffsets[0] = (History + tRLoc) ;
	      endOffsets[0]   = (History + tWLoc) ;
	    }
	    else
	    {
	      numSections = 2 ;
	      startOffsets[0] = (History + tRLoc) ;
	      endOffsets[0]   = (History + HistoryLength) ;
	      startOffsets[1] = (History + 0) ;
	      endOffsets[1]   = (History + tWLoc) ;
	    }

	    int index = 0;
	    // Keeps 12 bytes spare for the final bit flush and the raw-length word.
	    int tEndOutPtr = endCurBuf - 12;

	    /* The very first block starts with the safe match distance */
	    if ((bigArray[Control+0] & 0xff) == 0)
	    {
	      store_ulong(outBuf, index, oSafeBytes);
	      index += 4;
	      bigArray[Control+0] = 1;
	    }
	    /* Reserve space for the number of compressed bytes */
	    int lengthWordOff = index;
	    index += 2;
	    // The bit accumulator restarts each call, so every block's bitstream starts byte-aligned.
	    nrOfPendingBits = 0;
	    pendingBits = 0L;

	    message:
	    for (int current = 0; current < numSections; current++) 
	    {
	      int tHPos            = startOffsets[current];
	      int tEndHisPtr       = endOffsets[current];
	      int tStartHPos       = tHPos;
	      // Baseline for the overflow test; the 10 extra bytes let output run slightly ahead of
	      // input before raw fallback.
	      int tDeltaEncodePtr  = index + 10;
	      int tEndMaxOutPtr;
	      
	      do
	      {
	        // Encoding runs in chunks of at most 100 output bytes so the overflow test below runs
	        // often.
	        tEndMaxOutPtr =  (index + 100);
	        if(tEndMaxOutPtr > tEndOutPtr) tEndMaxOutPtr = tEndOutPtr;
	      
	        while ((tHPos < tEndHisPtr) && (index < tEndMaxOutPtr)) 
	        {
	          /* Key of the three bytes before the current position */
	          long l4 = load_ulong(bigArray,tHPos -4) & ~0xffL;
	          // The key is the three bytes before tHPos in bits 8-31. At the ring start these come
	          // from control bytes 13-15, which are never written.
	          int l3 = (int) (l4 >>> 8 ^ l4 >>> tl) & tl2;

	          /* Stored values are (key ^ position): xor with the key yields the old position */
	          long mask = HashTable[l3] ^ l4;
	          int tHistoryEntry = tHPos - History;
	          HashTable[l3] = tHistoryEntry ^ l4; 

	          // A value within m_Mask is taken as a stored ring position; a different key almost
	          // always leaves high bits set.
	          if(mask <= m_Mask)
	          {
	            int moffs = tHistoryEntry - (int)(mask);
	            // Accepts only back distances from 1 to oSafeBytes, counted modulo the ring size.
	            if( ((moffs - 1) & m_Mask) < oSafeBytes)
	            {
	              // A candidate whose first byte differs costs one zero bit before the literal;
	              // rejected candidates above cost no flag bit.
	              if ((bigArray[tHPos - moffs]& 0xFF) == (bigArray[tHPos] & 0xFF)) {
	                int start = tHPos;
	                tHPos++;
	                while ((bigArray[tHPos - moffs]& 0xFF) == (bigArray[tHPos] & 0xFF) && tHPos < tEndHisPtr)
	                {
	                  tHPos++;
	                }
	                int tStuffDelta = tHPos - start;
	                /* Encode the length of the match */
	                int tCurMin      = tStuffDelta - 1;
	                oSafeBytes += tStuffDelta;
	              
	                // Length L gives tCurMin = L - 1. Example: L = 5 gives 4, then 4 - 3 = 1,
	                // written as 6 bits of (1 << 3) | 7 = 15. All-ones patterns 7, 63 and 2047
	                // escape to the next longer form.
	                if(tCurMin < 3) {
	                  remember_bits(3,((tCurMin << 1) | 1));
	                }  else {   
	                  tCurMin = tCurMin - 3;
	                  if(tCurMin < 7) {
	                    remember_bits(6,(tCurMin << 3) | 7);
	                  } else {
	                    tCurMin = tCurMin - 7;
	                    if(tCurMin < 31) {
	                      remember_bits(11,(tCurMin << 6) | 63);
	                    } else {
	                      tCurMin = tCurMin - 31;
	                      /* Long Blocks handling */
	                      index = add_bits(outBuf,11,2047L,index);
	                      // Beyond the 11-bit escape, lengths of 41 to 295 add 8 bits; longer ones
	                      // add 255 and then the full length in 16 bits.
	                      if(tCurMin < 255) {
	                        remember_bits(8,tCurMin);
	                      } else {
	                        index = add_bits(outBuf,8,255L,index);
	                        remember_bits(16,tStuffDelta);
	                      }
	                    }
	                  }
	                }
	   
	                // Writes the length code chosen by whichever remember_bits branch ran.
	                index = add_bits(outBuf,nrOfRememberedBits,rememberedBits,index);

	                // A match that reaches the span end stops here; otherwise the byte after a
	                // match is always coded as a literal.
	                if (tHPos >= tEndHisPtr)
	                  break;
	              }
	              else 
	                add_zero_bit();
	            }
	          }
	    	    	      
	          /* Encode the literal byte and move its encoding up to half its position */
	          int tLByte = bigArray[tHPos] & 0xFF;
	          int tCurrentPos = bigArray[Lookup + tLByte] & 0xFF;
	          tHPos++;
	          oSafeBytes++;
	        	        
	          // Promotes the byte to half its rank and swaps it with the byte there. Example: rank
	          // 10 becomes 5 and the byte at 5 goes to 10; rank 0 stays put.
	          int tLmwo = tCurrentPos >>> 1;
	          int tLNibble = bigArray[ReverseLookup + tLmwo] & 0xFF;
	          bigArray[ReverseLookup + tCurrentPos] = (byte) tLNibble;
	          bigArray[ReverseLookup + tLmwo] = (byte) tLByte;
	          bigArray[Lookup + tLNibble] = (byte)tCurrentPos ; 
	          bigArray[Lookup + tLByte] = (byte) tLmwo;
	        
	          // The code is looked up by the rank before promotion.
	          int tLocal_Enc_Loc = EncodingTable[tCurrentPos] & 0xFFFF;
	          int tCurLen = tLocal_Enc_Loc & 0x0F ;
	          int tCurByte = tLocal_Enc_Loc >>> 4;
	          index = add_bits(outBuf,tCurLen,tCurByte,index);
	        } // while loop

	        /* Output grows faster than the input: send the rest uncompressed */
	        if (index - tDeltaEncodePtr > tHPos - tStartHPos)
	        {
	          // Only the bytes already coded count as compressed; the rest of the span, including
	          // any second section, goes out raw.
	          tBase += tHPos - tStartHPos;
	          break message;
	        }
	      } while ((tHPos < tEndHisPtr) && (tEndMaxOutPtr < tEndOutPtr));

	      tBase += tHPos - tStartHPos;
	    }

	    /* Flush the pending bits */
	    if(nrOfPendingBits > 0)
	    {
	    	// Writes the partial last word so that the bitstream ends on a 2-byte boundary.
	    	store_ushort(outBuf, index,(short)(pendingBits & 0xFFFFL));
	    	index += 2;
	    	nrOfPendingBits -= 16;
	    }
	    /* Write the number of compressed bytes */
	    int nrBytesConsumed = tBase - originalTemporaryBase;
	    // The word reserved at lengthWordOff now tells how many input bytes the bitstream covers.
	    store_ushort(outBuf, lengthWordOff, (short)(0x0000FFFF&nrBytesConsumed));

	    /* Copy the remaining bytes uncompressed */
	    int originalTemporaryBaseOff = index; 
	    // Reserves the word for the raw byte count that follows.
	    index +=2;
	    endCurBuf = outBuf.length;
	    int cSourceLen = tWPos - tBase;
	    // Copies no more than the remaining input, and no more than the block has room for.
	    if(endCurBuf - index > cSourceLen) endCurBuf = index + cSourceLen;

	    while(index <  endCurBuf)
	    {
	    	outBuf[index] = (bigArray[History + (m_Mask & tBase)]); 
	    	index++;
	    	tBase++;
	    }
	    /* write back the real occupied size */
	    cSourceLen = (index - originalTemporaryBaseOff) - 2;
	    
	    store_ushort(outBuf, originalTemporaryBaseOff,(short)(0x0000FFFF&cSourceLen));	   
	    // Fewer than 2 raw bytes are padded to 2 with the zeros of the new array.
	    if(cSourceLen < 2) {
	      index += (2 - cSourceLen); 
	    }

	    int nrBytesOutput;
	 
    	nrBytesOutput = index;
    	// Recomputed so that the raw bytes count as consumed too.
    	nrBytesConsumed = tBase - originalTemporaryBase;

	    m_Buffers[0] = outBuf;
	    m_NumBuffers = 1;
	    m_Offsets[0] = 0;
	    m_Lengths[0] = nrBytesOutput;

    // Advancing m_WriteBase keeps the next call from re-sending these bytes.
    m_WriteLimit += nrBytesConsumed;
    m_WriteBase += nrBytesConsumed;
	
	return m_NumBuffers;
		
	}		

	/**
	 * Always returns false without using its arguments.
	 */
	public boolean reduce(byte[] buffer, int offset, int length, VirtualWriteQueue queue, RedExOutputBuffer outbuf, WDContext context, HighThroughputContext htContext) {
		return false;
	}

	/**
	 * Always returns false without using its arguments.
	 */
	public boolean reduce(VirtualWriteQueue queue, RedExOutputBuffer outbuf, WDContext context, HighThroughputContext htContext) {
		return false;
	}

	public byte[][] buffers(){
		return m_Buffers;
	}

	public int[] offsets(){
		return m_Offsets;		
	}

	public int[] lengths(){
		return m_Lengths;		
	}

	/**
	 * Reads 4 bytes little-endian as an unsigned value; the long cast keeps the top byte from
	 * turning negative.
	 */
	private long load_ulong(byte[] array, int pos) {
        return (array[pos] & 0xff)
             | ((array[pos + 1] & 0xff) << 8)
             | ((array[pos + 2] & 0xff) << 16)
             | (long) (array[pos + 3] & 0xff) << 24;
    }

    /**
     * Writes the low 32 bits of value little-endian.
     */
    private void store_ulong(byte[] array, int pos, long value) {
        array[pos + 0] = (byte) (value & 0xff);
        array[pos + 1] = (byte) ((value >>> 8) & 0xff);
        array[pos + 2] = (byte) ((value >>> 16) & 0xff);
        array[pos + 3] = (byte) ((value >>> 24) & 0xff);
    }    
    
    /**
     * Writes value little-endian as two bytes.
     */
    private void store_ushort(byte[] array, int pos, short value) {
        array[pos + 0] = (byte) (value & 0xff);
        array[pos + 1] = (byte) ((value >>> 8) & 0xff);
    }

	/**
	 * Holds a length code from remember_bits until reduce passes it to add_bits.
	 */
	transient long rememberedBits;
	transient int nrOfRememberedBits;
	
    /**
     * Bits not yet written, the oldest in the low bits; nrOfPendingBits counts them and the bits
     * above are zero.
     */
    transient long pendingBits;
    transient int nrOfPendingBits;

    private void remember_bits(int n, long v) {
        rememberedBits = v;
	      nrOfRememberedBits = n;
    }
    
    /**
     * Appends n bits of v above the pending ones and writes one little-endian 16-bit word once 16
     * are pending. With fewer than 16 pending and n at most 16, a single write brings the count
     * back below 16.
     */
    private int add_bits(byte[] array,int n,long v,int off){
        pendingBits |= v << nrOfPendingBits;
	    nrOfPendingBits += n;
	    
        if (nrOfPendingBits >= 16) {
            store_ushort(array,off,(short)(pendingBits & 0xffffL));
            off += 2;
            pendingBits >>>= 16;
            nrOfPendingBits -= 16;
            
        }
        return off;
    }

    /**
     * Adding a zero bit needs only the count, since the bits above nrOfPendingBits are zero.
     */
    private void add_zero_bit() {
        nrOfPendingBits += 1;
    }
    
 }
