package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualAckItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;

/** 
 * <p>
 * The reducer is instantiated to handle the writing of requests through the
 * network both for ICA system data and the individual virtual channels. The
 * module is designed to pool all of the virtual channel data into the system
 * packets, which are then sent to the server. The use of heavier reducers
 * prioritizes the system data, while the 'Null' reducer is used for loading the
 * system with maximum throughput for virtual channels.
 * </p>
 * 
 * <p>
 * The reducer class has a private no-reduction implementation used by the ICA
 * protocol to manage the requests.
 * </p>
 */

public class Reducer {
	private static final int WRITE0_COMMAND 		= 0x2f;
	private static final int WRITE1_COMMAND 		= 0x30;
	private static final int WRITE2_COMMAND 		= 0x31;
	private static final int RESUME_COMMAND 		= 0x43;

	private static final int WRITE0_HEADER_LENGTH	= 2;
	private static final int WRITE1_HEADER_LENGTH	= 3;
	private static final int WRITE2_HEADER_LENGTH	= 4;
	private static final int RESUME_HEADER_LENGTH		= WRITE2_HEADER_LENGTH;
	private static final int ACK_HEADER_LENGTH		= 4;
	private static final int WRITE0_MAX_LENGTH		= WRITE0_HEADER_LENGTH + (1 * 0x1);
	private static final int WRITE1_MAX_LENGTH		= WRITE1_HEADER_LENGTH + (1 * 0xFF);

	/** The max virtual channel data allowed for type 0 virtual write. */
	private static final int  WRITE0_DATA_MAX_LENGTH	= 1;

	/** The  max virtual channel data allowed for type 1 virtual write. */
	private static final int  WRITE1_DATA_MAX_LENGTH	= 255;

	/** Then max virtual channel data allowed for type 2 virtual write. */
	private static final int  WRITE2_DATA_MAX_LENGTH	= 65535;
	private static final int  RESUME_DATA_MAX_LENGTH	= WRITE2_DATA_MAX_LENGTH;

	/** The header, with zero length, for a type 0 virtual write */
	private static final byte[] WRITE0 = new byte[WRITE0_HEADER_LENGTH];

	/** The header, with zero length, for a type 1 virtual write */
	private static final byte[] WRITE1 = new byte[WRITE1_HEADER_LENGTH];

	/** The header, with zero length, for a type 2 virtual write */
	private static final byte[] WRITE2 = new byte[WRITE2_HEADER_LENGTH];

	/** The header for resume of a virtual write */
	private static final byte[] RESUME = new byte[RESUME_HEADER_LENGTH];
	
	/** The no reduction filter. */
	private BufferReducer nullReducer = new NullReducer();

	/* The complete reduction (full-blown) filter */
	private BufferReducer fullReducer = null;

	/** The current reducer active. 	*/
	private BufferReducer reducer = nullReducer;

	
	public static final int NULL_REDUCTION = 0;	
	public static final int MARK2_REDUCTION = 2;
	public static final int V3_REDUCTION = 3;
	public static final int V4_REDUCTION = 4;

	
	/**
	 * Constructor.
	 */
	public Reducer() {
	}


	/**
	 * Pauses the reducer by setting the reducer to be the nullReducer
	 * instance.
	 */
	public void pause() {
		reducer = nullReducer;
	}


	/**
	 * Unpauses the reducer by setting it to be the instance
	 * of the fullReducer.
	 */
	public void unPause() {
		reducer = fullReducer;
	}


	/**
	 * Pump all the data through the queue.
	 * 
	 * @param buffer the buffer to compress.
	 * @param offset the start of the buffer to compress.
	 * @param length the length of the slab of data to compress.
	 * @param outbuf the output buffer.
	 */
	public boolean compressData(
		byte[] buffer, 
		int offset, 
		int length, 
		VirtualWriteQueue virtualWrites, 
		RedExOutputBuffer outbuf, 
		WDContext context, 
		HighThroughputContext htContext
		){
		return reducer.reduce(buffer, offset, length, virtualWrites, outbuf, context, htContext);
	}


	/**
	 * Pump all virtual writes through the reducer.
	 * @return true if the reduction filled up the buffer and did not empty the queue.
	 */
	public boolean compressData( 
		VirtualWriteQueue virtualWrites, 
		RedExOutputBuffer outbuf, 
		WDContext context, 
		HighThroughputContext htContext
		){
		return reducer.reduce(virtualWrites, outbuf, context, htContext);
	}


	/**
	 * Lazy reduction. Only what data is possible and no more will
	 * be appended into the buffer.
	 */
	private final class NullReducer extends BufferReducer {
		@Override
		public final boolean reduce(
			final byte 			buffer[], 
			final int 			offset, 
			final int 			length, 
			final VirtualWriteQueue virtualWrites, 
			final RedExOutputBuffer 		outbuf, 
			final WDContext		context, 
			final HighThroughputContext		htContext
			)
		{
			VirtualQueueItem queueItem;
			int maxBufferLength = outbuf.getMaxLength();
			
			/* If there was a partial write and the last block would take too long for 
			 * a non high throughput server to transmit, then finish the partial write first
			 */
			
			if (!context.highThroughputSupported() && context.lastVirtualWriteWasPartial())
			{
				queueItem = virtualWrites.getHeadItem();
				if (!(queueItem instanceof VirtualWriteItem))
				{
					throw new IllegalStateException("Partial write of a non-virtual write!");
				}
				
				VirtualWriteItem item = (VirtualWriteItem) queueItem;
				byte[] virtualBuffer 	= item.getBuffer();
				int channel 				= item.getChannel();
				int off 						= item.getOffset();
				int len 						= item.getLength();
				boolean partialWrite 	= item.getPartial();
				
				if (!partialWrite)
				{
					// sanity check
					throw new IllegalStateException(
						"We tried to complete a partial write with a write that hadn't been partially sent!"
						);
				} 
				
				if (len > maxBufferLength)
				{
					//sanity check
					throw new IllegalStateException("virtual write too geat for non-High Throughput server!");
				}
		
				outbuf.copyFromArray(virtualBuffer, off, len);
				virtualWrites.incrementPosition();
				ICA30WinstationDriver.vdCounts[channel]--;
				context.setLastVirtualWriteWasPartial(false);				
			}	
			
			maxBufferLength = outbuf.getMaxLength();
			if (length > maxBufferLength)
			{
				throw new IllegalStateException("Too large an ICA packet for outbuf!");
			}
			
			outbuf.copyFromArray(buffer, offset, length);
			return reduce(virtualWrites, outbuf, context, htContext);
		}


		@Override
		public final boolean reduce(
			final VirtualWriteQueue virtualWrites, 
			final RedExOutputBuffer outbuf, 
			final WDContext context,
			final HighThroughputContext htContext
			)
		{
			boolean partial = false;
			byte virtualBuffer[];
			
			int length, offset;
			int channel, maxLengthOfData;
			byte header[] = null;
			int headerLength;
			VirtualQueueItem queueItem;

			while (!virtualWrites.isEmpty()) {
				final int maxBufferLength = outbuf.getMaxLength();
				queueItem = virtualWrites.getHeadItem();
				
				if (queueItem instanceof VirtualAckItem) {
					VirtualAckItem item = (VirtualAckItem) queueItem;
					virtualBuffer 		= item.getBuffer();
					offset 				= item.getOffset();
					length 				= item.getLength();
					maxLengthOfData 	= Math.min(length, maxBufferLength);
					outbuf.copyFromArray(virtualBuffer, offset, maxLengthOfData);
					
					/* Maximum written: either partial or complete */
					if (maxLengthOfData == length) {
						/* How total write succeeded */
						virtualWrites.incrementPosition();
					} else {
						item.decrementLength(maxLengthOfData);
						partial = true;
					}

					/* No further to go... leave the area */
					if (maxBufferLength <= maxLengthOfData) {
						break;
					}
				
				} else {
					VirtualWriteItem item = (VirtualWriteItem) queueItem;
					virtualBuffer = item.getBuffer();
					channel = item.getChannel();
					offset = item.getOffset();
					length = item.getLength();

					final boolean partialWrite = item.getPartial();
					final boolean resume;
					final int virtualChunkLength = length + 1; /* include the channel number */

					if (!partialWrite) {

						// -- Set the write packet header -- //
						
						if (length == 0) {
							throw new IllegalArgumentException("Null virtual write requested");
						}
						
						if (length == 1) {
							headerLength = WRITE0_HEADER_LENGTH;
						} else if (virtualChunkLength <= 255) {
							headerLength = WRITE1_HEADER_LENGTH;
						} else if (virtualChunkLength <= 65535) {
							headerLength = WRITE2_HEADER_LENGTH;
						} else {
							throw new IllegalArgumentException("Cannot create a > 2^32 byte virtual write");
						}
						
						if (maxBufferLength < WRITE0_MAX_LENGTH || maxBufferLength <= headerLength) {
							break;
						}
						
						int overallLength = length + headerLength;
						if (overallLength  > WRITE0_MAX_LENGTH) {
							if (overallLength > WRITE1_MAX_LENGTH) {
								header = (byte[])WRITE2.clone();
								header[0] = WRITE2_COMMAND;
								header[1] = (byte) virtualChunkLength;
								header[2] = (byte) (virtualChunkLength >>> 8);
								header[3] = (byte) channel;
							} else {
								header = (byte[])WRITE1.clone();
								header[0] = WRITE1_COMMAND;
								header[1] = (byte) virtualChunkLength;
								header[2] = (byte) channel;
							}
						} else {
							header = (byte[])WRITE0.clone();
							header[0] = WRITE0_COMMAND;
							header[1] = (byte) channel;
						}

						/* writes the header packet */
						outbuf.copyFromArray(header, 0, header.length);
						
						/* Now fill as much with data */
					} else {
						resume = context.needToResumeVirtualWrite();
						if (resume) {
							if (maxBufferLength < (RESUME_HEADER_LENGTH + 1)) {
								break;
							}
							header = (byte[])RESUME.clone();
							header[0] = RESUME_COMMAND;
							header[1] = (byte) virtualChunkLength;
							header[2] = (byte) (virtualChunkLength >>> 8);
							header[3] = (byte) channel;

							/* Copies the resume header */
							outbuf.copyFromArray(header, 0, header.length);
							
							context.setNeedToResumeVirtualWrite(false);
						}	
					}

					/* Fill the rest with data */
					int max = outbuf.getMaxLength();
					maxLengthOfData = Math.min(length, max);
										
					outbuf.copyFromArray(virtualBuffer, offset, maxLengthOfData);

					/* Maximum written: either partial or complete */
					if (maxLengthOfData == length) {
						/* How total write succeeded */
						virtualWrites.incrementPosition();
						ICA30WinstationDriver.vdCounts[channel]--;
					} else {
						item.decrementLength(maxLengthOfData);
						partial = true;
					}

					/* Return if there is no room left in this packet */
					if (max <= maxLengthOfData) {
						break;
					}
				}
			}
			return partial;
		}


		@Override
		public final void init(int pow2, int max) {
		}
	}

	public void ActivateReducer(int pow2, int max, int reducerType){
		if ((pow2 > 0) || (reducerType == V3_REDUCTION) || (reducerType == V4_REDUCTION)){
			switch (reducerType){
			case NULL_REDUCTION:
				if (!(fullReducer instanceof NullReducer)){
					fullReducer = new NullReducer(); 
				}
				break;
				
			case V3_REDUCTION:
			case V4_REDUCTION:	

			// These always represent V3 or V4 reductions as it does full V3 compression on each those channels

				if (!(fullReducer instanceof V3Reducer)){
					fullReducer = new V3Reducer(); 
				}
				break;
				
			default:
				throw new IllegalArgumentException("Invalid Reducer level specified");
			}
			fullReducer.init(pow2, max);
			this.unPause();
		}
	}
}
