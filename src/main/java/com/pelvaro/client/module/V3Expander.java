package com.pelvaro.client.module;

import com.pelvaro.client.util.IntHashtable;

import java.util.Vector;

/** 
 * <PRE>
 * This will expand an ICA packet and output a vector of slabs.
 * Slabs are defines as either virtual channel writes with data or
 * just data. Extreme caution has to be given to the z
 * compression coder.
 * </PRE>
*/
public class V3Expander extends BufferExpander {
	private static final int		BASE_CHANNEL					= 63;
	private static final int		SPECIAL_THINWIRE_CHANNEL		= 61;
	private static final int		NULL_CHANNEL					= 62;
	private static final int		MORE_LENGTH_MASK				= 128;
	private static final int		UNCOMPRESSED					= 0;
	private static final int		COMPRESSED						= 1;
	private static final int		COMPRESSION_MASK				= 1;
	private static final int		COMPLETION_MASK					= 2;
	private static final int		CHANNEL_MASK					= 252;
	private static final int		CHANNEL_SHIFT					= 2;
	private static final int		ESCAPE							= 248;
	private static final int		V3_DEFINE_NR_OF_CODERS			= 0;
	private static final int		V3_ASSIGN_CODER_TO_CHANNEL		= 1;
	private static final int		V3_INIT_SPECIAL_THINWIRE_CHANNEL = 2;
	private static final int		V3_LIGHTWEIGHT_OBJECT_COMPRESSION = 3;
	private static final int		V3_HEAVYWEIGHT_OBJECT_COMPRESSION = 4;
	private static final byte			WRITE0 				= (byte) 0x2f;
	private static final byte			WRITE1 				= (byte) 0x30;
	private static final byte			WRITE2				= (byte) 0x31;
	private static final byte[]		PACKET_VIRTUAL_WRITE0 = { WRITE0, 0x00, };
	private static final byte[]		PACKET_VIRTUAL_WRITE1 = { WRITE1, 0x00, 0x00, };
	private static final byte[]		PACKET_VIRTUAL_WRITE2 = { WRITE2, 0x00, 0x00, (byte) 0x00, };
	private V3Coder				v3Coder;
	private V3ExpandedData		expandedData = new V3ExpandedData();
	private V3ReducedData		reducedData = new V3ReducedData();
	private int 				numberOfCoders = 0;
	private IntHashtable			channelMap = new IntHashtable();
	private boolean 			expansionEnabled;
	private Vector 				outputs = new Vector();
	private Vector 				offsets = new Vector();
    private Vector				lengths = new Vector();

	private static final int		DEFAULT_SVR_TO_CLT_CODERS		= 32;
	private static final int		DEFAULT_THINWIRE_CODERS			= 20;
	private static final int		DEFAULT_OTHER_CODERS			= 12;
      
	/**
	 * Expand an ICA packet.
	 * 
	 * @param inBuff the binary buffer to expand.
	 * @param off the start position to expand from.
	 * @param len the length of the packet to expand.
	 * @return the number of slabs expanded.
	 */
	@Override
	public int expand(byte[] inBuff, int off, int len) {
		/** Clear all pre-conditions. */
		outputs.removeAllElements();
		offsets.removeAllElements();
		lengths.removeAllElements();
		/** Data is read from the front of the packet, headers from the back. */
		int dataPtr = off;
		int headerEnd = off + len - 1;
		int headerPtr = headerEnd;
		int limit = headerPtr - dataPtr;

		while (limit >= 2) {
			int eHeader;
			int nrOfParameterBytes;
			int channelNr;
			int dataLength;
			/** Headers are read byte by byte from the back. */
			int header = inBuff[headerPtr--] & 0xff;
			boolean compression = (header & COMPRESSION_MASK) != UNCOMPRESSED;
			channelNr = (header & CHANNEL_MASK) >>> CHANNEL_SHIFT;

			if (header == ESCAPE) {

				nrOfParameterBytes = inBuff[headerPtr--] & 0xff;
				eHeader = inBuff[headerPtr--];

				if (nrOfParameterBytes > (headerPtr - dataPtr + 1)) {
					throw new V3ExpanderException("***Corrupt parameter length " + nrOfParameterBytes + "***");
				}

				/* Parameters follow the command byte, read without moving the header pointer */
				switch (eHeader) {
					case V3_DEFINE_NR_OF_CODERS:
						if ((nrOfParameterBytes >= 1) && expansionEnabled && (!v3Coder.getFullyInitialized())) {
							int nrOfCoders = inBuff[headerPtr] & 0xff;
							this.numberOfCoders = nrOfCoders;
							/** Hard coded the maximum back channel value. */
							final int maxVirtualWriteLength = 65536; 
							
							if (!v3Coder.V3FinishInitialization(nrOfCoders, maxVirtualWriteLength) ) {
								throw new V3ExpanderException("***V3_DEFINE_NR_OF_CODERS initialization failed - fatal error***");
							}
						} else {
							throw new V3ExpanderException("***Illegal use of V3_DEFINE_NR_OF_CODERS - fatal error***");
						}
	
						break;
	
					case V3_ASSIGN_CODER_TO_CHANNEL:
						if ((nrOfParameterBytes < 2) || !expansionEnabled) {
							throw new V3ExpanderException("***Illegal use of V3_ASSIGN_CODER_TO_CHANNEL - fatal error***");
						}
						channelNr = inBuff[headerPtr] & 0xff; 
						int decoderNr = inBuff[headerPtr - 1] & 0xff;
						if (decoderNr >= numberOfCoders) {
							throw new V3ExpanderException("***Coder number too great***");
						}
						channelMap.put(channelNr, new Integer(decoderNr));
	
						break;
	
					case V3_INIT_SPECIAL_THINWIRE_CHANNEL:
						if ((nrOfParameterBytes < 3) || !expansionEnabled) {
							throw new V3ExpanderException("***Illegal use of V3_INITIALISE_SPECIAL_THINWIRE - fatal error***");
						}
						int afirstCoder = inBuff[headerPtr];
						int aNumberOfCoders = inBuff[headerPtr - 1];
						int headerBytes = inBuff[headerPtr - 2];
						channelMap.put(SPECIAL_THINWIRE_CHANNEL, new Integer(afirstCoder + 1));
	
						if ((afirstCoder + aNumberOfCoders) > numberOfCoders) {
							throw new V3ExpanderException("***Too many coders***");
						}
	
						break;
	
					case V3_LIGHTWEIGHT_OBJECT_COMPRESSION:
						if ((nrOfParameterBytes < 0) || !expansionEnabled) {
							throw new V3ExpanderException( "***Illegal use of V3_LIGHTWEIGHT_OBJECT_COMPRESSION - fatal error***");
						}
						v3Coder.setUseLightweightObjectParsing(true);
	
						break;
	
					case V3_HEAVYWEIGHT_OBJECT_COMPRESSION:
						if ((nrOfParameterBytes < 0) || !expansionEnabled) {
							throw new V3ExpanderException( "***Illegal use of V3_HEAVYWEIGHT_OBJECT_COMPRESSION - fatal error***");
						}
						v3Coder.setUseLightweightObjectParsing(false);
	
						break;
	
					default:
						break;
				} /* End of switch */
	
				headerPtr -= nrOfParameterBytes;
			} else {
				int currentBits = 7;
				int currentResult = inBuff[headerPtr--] & 0xff;
				dataLength = (currentResult & (0xff - MORE_LENGTH_MASK));
	
				/** There is more length data in the header. */
				while ((currentResult & MORE_LENGTH_MASK) != 0) {
					if (currentBits < 21 && headerPtr >= dataPtr) {
						currentResult = inBuff[headerPtr--] & 0xff;
						dataLength |= (currentResult << currentBits);
						currentBits += 7;
					} else {
						throw new V3ExpanderException("***Corrupt data length " + currentResult + "***");
					}
				}
	
				/** Data compressed. */
				if (compression) {
					if (!expansionEnabled) {
						throw new V3ExpanderException("***Expansion not enabled (1)***");
					}
					
					int encoderNr = getCoderForChannel(channelNr);
	
					if (encoderNr == 0) {
						throw new V3ExpanderException("***Undefined decoder***");
					}
	
					/** Run the decompression. */
					int limiter = headerEnd - 2;
					try {
						v3Coder.V3Expander(channelNr, (byte) encoderNr, inBuff, dataPtr, limiter, dataLength, expandedData);
					} catch (V3ExpanderException e){
						throw e;
					}
					

					if ((dataPtr + expandedData.nrOfBytesConsumed) > (headerPtr + 1)) {
						throw new V3ExpanderException( "***Consumed length " + expandedData.nrOfBytesConsumed+ " too long***");
					}
	
					if (expandedData.length != dataLength) {
					}
	
					dataPtr += expandedData.nrOfBytesConsumed;
	
					if (channelNr == SPECIAL_THINWIRE_CHANNEL) {
						/** Maps all the SPECIAL_THINWIRE_CHANNEL to Channel 9. */ 
						channelNr = 9;
					}
	
					if (channelNr != BASE_CHANNEL) {
						addChannelHeaderSlab(channelNr, expandedData.length);
					}
	
					addDataSlab(expandedData.data, expandedData.start, expandedData.length);
				} else {
					/** Not compressed. */
					compression = (dataLength & COMPRESSION_MASK) != 0;
					dataLength >>>= 1;

					if (dataLength > (headerPtr + 1 - dataPtr)) {
						throw new V3ExpanderException("***Data length " + dataLength + " too long***");
					}
	
					/** Add the header slab prior to the data slab. */
					if (channelNr != BASE_CHANNEL) {
						addChannelHeaderSlab(channelNr, dataLength);
					}
					addDataSlab(inBuff, dataPtr, dataLength);
					/** Log the data into the V3 compression coder. */
					if (compression) {
						if (!expansionEnabled) {
							throw new V3ExpanderException("***Expansion not enabled (2)");
						}
						
						int encoderNr = getCoderForChannel(channelNr);
						
						/** If the data is sent then log it. */
						byte[] junk = null; /** Effectively send from dataPtr to dataPtr+dataLength to save copying. */
						v3Coder.V3Reducer(channelNr, encoderNr, inBuff, dataPtr, dataLength, junk, 0, 0, reducedData);
					}
	
					dataPtr += dataLength;
				}
			}

			limit = headerPtr - dataPtr;
		}
		return outputs.size();
	}


	/** 
	 * <PRE>
	 * Adds an virtual channel header of the correct length.
	 * Should be inserted prior to a data slab.
	 * </PRE>
	 * 
	 * @param channelNr 
	 * 		the virtual channel number.
	 * @param dataLength 
	 * 		the length of the associated data to be read and compressed.
	 */
	private void addChannelHeaderSlab(int channelNr, int dataLength) {
		byte[] output;
		final int packetLength = dataLength + 1;
		
		if (packetLength != 0) {
			if (packetLength == 1) {
				output = (byte[]) PACKET_VIRTUAL_WRITE0.clone();
				output[1] = (byte) channelNr;
				outputs.addElement(output);
				lengths.addElement(new Integer(output.length));
				offsets.addElement(new Integer(0));

			} else if (packetLength < 256) {
				output = (byte[]) PACKET_VIRTUAL_WRITE1.clone();
				output[1] = (byte) packetLength;
				output[2] = (byte) channelNr;
				outputs.addElement(output);
				lengths.addElement(new Integer(output.length));
				offsets.addElement(new Integer(0));
			} else if (packetLength < 65536) {
				output = (byte[]) PACKET_VIRTUAL_WRITE2.clone();
				output[1] = (byte) (packetLength & 0xff);
				output[2] = (byte) (packetLength >>> 8 & 0xff);
				output[3] = (byte) channelNr;
				outputs.addElement(output);
				lengths.addElement(new Integer(output.length));
				offsets.addElement(new Integer(0));
			} else {
				throw new V3ExpanderException("***Too much virtual data***");
			}
		}
	}

	private int getCoderForChannel(int channelNr) {
		Object coder = channelMap.get(channelNr);
		if (coder == null) {
			throw new V3ExpanderException("***Undefined decoder***");
		}
		return ((Integer) coder).intValue();
	}

	private void addDataSlab(byte[] buffer, int offset, int length) {
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		outputs.addElement(data);
		lengths.addElement(new Integer(length));
		offsets.addElement(new Integer(0));
	}

	@Override
	public byte[][] buffers() {
		byte[][] retVal = new byte[outputs.size()][];
		outputs.copyInto(retVal);
		return retVal;
	}

	@Override
	public int[] offsets(){
		int[] retVal = new int[offsets.size()];
		int length = retVal.length;		
		for (int i =0;i < length;i++){
			retVal[i] = ((Integer) offsets.elementAt(i)).intValue();
		}
		return retVal;
	};
	
	@Override
	public int[] lengths(){
		int[] retVal = new int[lengths.size()];
		int length = retVal.length;		
		for (int i =0;i < length;i++){
			retVal[i] = ((Integer) lengths.elementAt(i)).intValue();
		}
		return retVal;
	}


	@Override
	public void init(int pow2, int max) {
		/* Consider the pow2 as unchangeable */
		if ((pow2 & 0x100) != 0) { 
	        throw new IllegalArgumentException(
	        	"Illegal power for V3 Expander ("+pow2+")"
			);
	    }

		if (pow2 > 0) {
			expansionEnabled = true;
			this.v3Coder = 
				new V3Coder(
					(byte) pow2, 
					DEFAULT_SVR_TO_CLT_CODERS,
					false
				);
		} else {
			expansionEnabled = false;
		}
		channelMap.clear();
	}
}
