/*
 * Packs queued write items into one output packet, compressing each item with a V3Coder or copying
 * it raw, then appends a header that is built backward and describes each chunk. The public reduce
 * drains the queue into the output buffer and calls the private reduce once per item. The private
 * reduce chooses copy or compress, writes the data, and pushes a signal byte and a variable-length
 * size into the shared V3HeaderStore. init must run before reduce, because it creates the coder,
 * the per-channel tables and the raw-data limit, and those tables persist across calls.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.ICAWriteItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WriteItem;

class V3Reducer extends BufferReducer {
	private static final byte ESCAPE = (byte) 0xf8; // starts a control sequence in the header
	private static final int NULL_CHANNEL = 62;
	private static final int BASE_CHANNEL = 63; // default channel
	private static final int CHANNEL_SHIFT = 2; // low 2 bits are used as above flags in output
	private static final int COMPRESSED_FLAG = 1;
	private static final int COMPLETED_FLAG = 2;
	private static final int ACTION_COMPRESS = 0;
	private static final int ACTION_COPY = 1;
	private static final int ACTION_CHECK = -1;
	private static final int COMPRESSIBILITY_COUNTDOWN = 6;
	private static final int CDM_CHANNEL = 10;
	private static final int DEFAULT_CLT_TO_SVR_CODERS = 4;
	private static final int DEFINE_NUMBER_CODERS = 0;
	private static final int ASSIGN_CODER = 1;
	private static final int ENCODED_LENGTH_MASK = 0x7f;
	private static final int ENCODED_LENGTH_SHIFT = 7;
	private static final int ENCODED_LENGTH_CONTINUES_FLAG = 1 << ENCODED_LENGTH_SHIFT;
	private static final int HEADER_LENGTH = 4;
	private static final int MIN_BIG_BLOCK_LENGTH = 450;
	private static final int MAX_QUEUED_VIRTUAL_WRITES = 50;
	
	private V3Coder v3Coder;
	/**
	 * Per-channel counter, indexed 0..63, that gates the fast-network compressibility test; it
	 * starts at 0, so a channel is not tested until a poor result sets it to
	 * COMPRESSIBILITY_COUNTDOWN.
	 */
	private int[] compressibilityTestCountdown;
	/**
	 * Holds the encoder number plus one for each channel, so 0 means no assign-coder record has
	 * been sent for that channel yet.
	 */
	private int[] reducerMapChannelToEncoder;
	private int maxRawDataPerOutputPacket;
	private boolean reductionEnabled;
	private final boolean bandwidthThrottleCompression;

	public V3Reducer() {
		boolean bandwidthThrottleCompressionDefaultValue = true;
		try {
			// Boolean.getBoolean yields true only when the property is set to "true" (case
			// ignored), so an unset property gives false; the default of true survives only when
			// reading the property throws SecurityException.
			bandwidthThrottleCompressionDefaultValue = Boolean.getBoolean("com.pelvaro.JICA.bandwidthThrottleCompression");
		} catch(SecurityException e) {
			//keep the default
		}
		bandwidthThrottleCompression = bandwidthThrottleCompressionDefaultValue;
	}
	
	/**
	 * A positive basePower2 enables reduction and sets the raw-data limit to 2^basePower2, for
	 * example 10 gives 1024 bytes; otherwise no coder or tables are created here and reduction is
	 * off.
	 */
	public void init(int basePower2, int maxOutputPacketSize) {
		if (basePower2 > 0) {
			v3Coder = new V3Coder((byte)basePower2, DEFAULT_CLT_TO_SVR_CODERS, true);
			compressibilityTestCountdown = new int[BASE_CHANNEL + 1];
			reducerMapChannelToEncoder = new int[BASE_CHANNEL + 1];
			reductionEnabled = true;
		} else {
			reductionEnabled = false;
		}
		// Set the maximum amount of raw input data per output packet.
		maxRawDataPerOutputPacket = (1 << basePower2);
	}

	/**
	 * Queues the raw bytes as a high-priority item, then drains the queue exactly as the other
	 * overload does.
	 */
	public boolean reduce(byte[] inBuff, final int off, int len, VirtualWriteQueue queue, RedExOutputBuffer outbuf, WDContext wdctxt, HighThroughputContext ctx) {
		ICAWriteItem vi = new ICAWriteItem(inBuff, off, len);
		queue.addHighPriorityItem(vi);
		return reduce(queue, outbuf, wdctxt, ctx);
	}

	/**
	 * Returns true if any item was only partly consumed; such an item stays at the head of the
	 * queue with its length reduced.
	 */
	public boolean reduce(final VirtualWriteQueue queue, RedExOutputBuffer outbuf, WDContext wdctxt, HighThroughputContext ctx) {
		boolean partial = false;

		// The header grows from the end of the array toward index 0, and headerPos always names
		// the next free slot, so the used bytes are those after it.
		byte[] outputHeader = new byte[HEADER_LENGTH];
		int outputHeaderPos = outputHeader.length - 1;
		V3HeaderStore headerStore = new V3HeaderStore(outputHeader, outputHeaderPos);

		// On the first call with reduction on, this writes a four-byte define-coders record and
		// finishes coder setup; after that getFullyInitialized holds and later calls skip this
		// block.
		if (reductionEnabled && !v3Coder.getFullyInitialized()) { // bootstrap
			headerStore.ensureSpace(HEADER_LENGTH);
			outputHeader = headerStore.getHeader();
			outputHeaderPos = headerStore.getHeaderPos();
			outputHeader[outputHeaderPos--] = ESCAPE;
			outputHeader[outputHeaderPos--] = 1;
			outputHeader[outputHeaderPos--] = DEFINE_NUMBER_CODERS;
			outputHeader[outputHeaderPos--] = DEFAULT_CLT_TO_SVR_CODERS;
			headerStore.setHeaderPos(outputHeaderPos);
			int maxLen = wdctxt.getMaxVirtualWriteLength();
			v3Coder.V3FinishInitialization((byte) DEFAULT_CLT_TO_SVR_CODERS, maxLen);
		}
		int queuedItems = 0;
		int totalInputBytesRead = 0; 
		while (!queue.isEmpty() && queuedItems < MAX_QUEUED_VIRTUAL_WRITES) {
			VirtualQueueItem vqitem = queue.getHeadItem();
			if (vqitem instanceof WriteItem) {
				WriteItem item = (WriteItem) vqitem;
				// With a 1024-byte limit and 600 bytes already read, a 424-byte item reaches 1024
				// and ends the packet before that item.
				if (reductionEnabled && totalInputBytesRead + item.getLength() >= maxRawDataPerOutputPacket)
					break; // enough raw data queued for one packet
				outputHeader = headerStore.getHeader();
				outputHeaderPos = headerStore.getHeaderPos();
				int protocolMaxLength = outbuf.getMaxLength();
				int bytesAvailableForPacket = protocolMaxLength;
				int bytesUsedInHeaders = outputHeader.length - outputHeaderPos - 1;
				int availableOutputBytes = bytesAvailableForPacket - bytesUsedInHeaders;
				byte[] reducedWriteData = new byte[availableOutputBytes];
				int reducedWriteOffset = 0;
				V3ReducedData v3reducedData = new V3ReducedData();
				final boolean doneWritingItem = reduce(item, headerStore, reducedWriteData, reducedWriteOffset, bytesAvailableForPacket, v3reducedData, ctx);
				// Consuming nothing, for example when header room is short, ends the packet
				// without advancing the queue.
				if (v3reducedData.nrOfBytesConsumed == 0) // nothing could be consumed
					break;
				totalInputBytesRead += v3reducedData.nrOfBytesConsumed;
				outbuf.copyFromArray(reducedWriteData, reducedWriteOffset, v3reducedData.nrOfBytesGenerated);
				if (doneWritingItem) {
					queue.incrementPosition();
					++queuedItems;
				} else {
					// The item is shortened by the consumed count and remains at the head, so the
					// next pass of the loop resumes it.
					item.decrementLength(v3reducedData.nrOfBytesConsumed);
					partial = true;
				}
			} else {
				throw new IllegalArgumentException("VirtualWriteQueue cannot contain write items!");
			}
		}

		// finish off with the add header.
		outputHeader = headerStore.getHeader();
		outputHeaderPos = headerStore.getHeaderPos();
		// The written header bytes run from correctPos to the end of the array; they follow all
		// the data in outbuf, with the last-written byte first.
		int correctPos = outputHeaderPos + 1;
		outbuf.copyFromArray(outputHeader, correctPos, outputHeader.length - correctPos);
		return partial;
	}

	/**
	 * Reduces as much of one item as fits, fills v3reducedData with the consumed and generated
	 * counts, and returns true once the whole item has been consumed.
	 */
	private boolean reduce(final WriteItem item, V3HeaderStore headerStore, byte[] reducedWriteData, int reducedWriteOffset, int bytesAvailableForPacket, V3ReducedData v3reducedData, HighThroughputContext ctx) {
		int headerPos = headerStore.getHeaderPos();
		int bytesUsedInHeaders = headerStore.getHeader().length - headerPos - 1;
		// HEADER_LENGTH bytes are reserved on top of the header already used; if fewer than 12
		// bytes remain, nothing is written.
		int availableOutputBytes = bytesAvailableForPacket - bytesUsedInHeaders - HEADER_LENGTH;
		if (availableOutputBytes < 12) // header space check failure
			return false; 
		byte[] outputHeader;
		byte[] inBuff = item.getBuffer();
		int off = item.getOffset();
		int len = item.getLength();
		item.getPartial();
		boolean isDone = false;
		int channel;
		if (item instanceof VirtualWriteItem)
			channel = ((VirtualWriteItem) item).getChannel();
		else
			channel = BASE_CHANNEL;
		int sizeToEncode = 0;
		// The first visit fixes the action: compress when reduction is on, copy otherwise.
		if (item.getV3Action() == ACTION_CHECK) {
			if (reductionEnabled) {
				item.setV3Action(ACTION_COMPRESS);
			} else {
				item.setV3Action(ACTION_COPY);
			}
		}

		//In a high throughput and bandwidth compression dependend environment,
		//the following is how the compressibility check is done :
		if (item.getV3Action() == ACTION_COMPRESS && bandwidthThrottleCompression) {
			int minWantToCompressN = len;
			int skipN = 0;
			// For example, len 2000 with 1500 bytes available gives minWantToCompressN 1500 and
			// skipN 500.
			if (minWantToCompressN > availableOutputBytes) {
				minWantToCompressN = availableOutputBytes;
				skipN = len - availableOutputBytes;
			}

			// The test runs only on links of at least 100000 bytes per second, and only for
			// channels whose countdown is positive; passing tests count it down toward 0, where
			// testing stops until it is reset.
			if (ctx.outputSpeedInBytesPerSec >= 100000 && compressibilityTestCountdown[channel] > 0) {	//output rate at least 100K per second
				// Small blocks are switched to copy only on the first test after a reset, when the
				// countdown is exactly 6.
				if (minWantToCompressN < MIN_BIG_BLOCK_LENGTH) {
					if (compressibilityTestCountdown[channel] == COMPRESSIBILITY_COUNTDOWN) {
						item.setV3Action(ACTION_COPY); // fast network, small amount of data
						compressibilityTestCountdown[channel]--;
					}
				} else if (skipN < MIN_BIG_BLOCK_LENGTH) {
					if (!v3Coder.DataLooksCompressible(inBuff, off, minWantToCompressN + skipN)) {
						item.setV3Action(ACTION_COPY);
						compressibilityTestCountdown[channel] = COMPRESSIBILITY_COUNTDOWN;
					} else {
						compressibilityTestCountdown[channel]--;
					}
				} else if (!v3Coder.DataLooksCompressible(inBuff, off, minWantToCompressN)) {
					item.setV3Action(ACTION_COPY);
					compressibilityTestCountdown[channel] = COMPRESSIBILITY_COUNTDOWN;
				} else {
					//it looks compressible
					compressibilityTestCountdown[channel]--;
				}
			}
		}
		// Channel 10 gets encoder 0 and every other channel gets encoder 1; the five-byte assign
		// record is taken out of this item's output space.
		if (reductionEnabled && reducerMapChannelToEncoder[channel] == 0) { // Need to create a new encoder for this channel.
			int encoderNumber;
			if (channel == CDM_CHANNEL) { // CDM
				encoderNumber = 0;
			} else {
				encoderNumber = 1;
			}
			headerStore.ensureSpace(HEADER_LENGTH + 1);
			outputHeader = headerStore.getHeader();
			headerPos = headerStore.getHeaderPos();
			outputHeader[headerPos--] = ESCAPE;
			outputHeader[headerPos--] = 2;
			outputHeader[headerPos--] = ASSIGN_CODER;
			outputHeader[headerPos--] = (byte) channel;
			outputHeader[headerPos--] = (byte) encoderNumber;
			headerStore.setHeaderPos(headerPos);
			availableOutputBytes -= (HEADER_LENGTH + 1);
			reducerMapChannelToEncoder[channel] = encoderNumber + 1;
		}
		int applyAction = item.getV3Action();
		int encoderNumber = 0;
		boolean wasCompressed = false;
		boolean wasCopied = true;
		if (applyAction == ACTION_COMPRESS) {
			wasCopied = false;
			wasCompressed = true;
			encoderNumber = reducerMapChannelToEncoder[channel] - 1;
			v3Coder.V3Reducer(channel, encoderNumber, inBuff, off, len, reducedWriteData, reducedWriteOffset, availableOutputBytes, v3reducedData);
			if (v3reducedData.nrOfBytesConsumed == 0)
				return false;
			int lengthOfData = v3reducedData.nrOfBytesGenerated;
			// Compression counts as poor when the output is at least 337 bytes and more than three
			// quarters of the input consumed, for example 400 bytes from 500; this re-arms the
			// test.
			if (lengthOfData >= MIN_BIG_BLOCK_LENGTH * 3 / 4 && lengthOfData > v3reducedData.nrOfBytesConsumed * 3 / 4) // compressed poorly
				compressibilityTestCountdown[channel] = COMPRESSIBILITY_COUNTDOWN;

			sizeToEncode = v3reducedData.nrOfBytesConsumed;
			// If the output is larger than the input, exactly the consumed bytes are copied
			// instead, and their size is later encoded with COMPRESSED_FLAG set.
			if (v3reducedData.nrOfBytesGenerated > v3reducedData.nrOfBytesConsumed) { // failed to compress, past expected size
				wasCopied = true;
				availableOutputBytes = v3reducedData.nrOfBytesConsumed; // dump the compressed version, use a copy instead
			}
		}
		if (wasCopied) {
			int bytesToCopy = len;
			if (bytesToCopy > availableOutputBytes)
				bytesToCopy = availableOutputBytes;
			System.arraycopy(inBuff, off, reducedWriteData, reducedWriteOffset, bytesToCopy);
			// Copied sizes are shifted left one bit, with the low bit marking a fallback from
			// compression, while compressed sizes go unshifted; for example 150 copied bytes give
			// 300, or 301 after a failed compression.
			sizeToEncode = (bytesToCopy << 1);
			if (wasCompressed)
				sizeToEncode |= COMPRESSED_FLAG;
			v3reducedData.nrOfBytesConsumed = bytesToCopy;
			v3reducedData.nrOfBytesGenerated = bytesToCopy;
		}
		if (v3reducedData.nrOfBytesConsumed >= len)
			isDone = true;
		int outputChannel = channel;
		outputChannel <<= CHANNEL_SHIFT;
		byte outputFlag;
		if (wasCopied) {
			outputFlag = (byte) 0;
		} else {
			outputFlag = COMPRESSED_FLAG; // leave compressed flag off for copies
		}
		if (isDone)
			outputFlag |= COMPLETED_FLAG;
		byte outputSignal;
		// For example, channel 63, copied and finished, gives 63<<2 | 2 = 254.
		outputSignal = (byte) (outputChannel | outputFlag);
		headerStore.ensureSpace(1);
		outputHeader = headerStore.getHeader();
		headerPos = headerStore.getHeaderPos();
		outputHeader[headerPos--] = outputSignal;
		headerStore.setHeaderPos(headerPos);
		// The size is written as 7-bit groups, low group first, with the continuation bit on every
		// group but the last: 300 becomes 172, then 2.
		while (sizeToEncode > ENCODED_LENGTH_MASK) {
			headerStore.ensureSpace(1);
			outputHeader = headerStore.getHeader();
			headerPos = headerStore.getHeaderPos();
			outputHeader[headerPos--] = (byte) (ENCODED_LENGTH_CONTINUES_FLAG | (sizeToEncode & ENCODED_LENGTH_MASK));
			headerStore.setHeaderPos(headerPos);
			sizeToEncode >>>= ENCODED_LENGTH_SHIFT;
		}
		headerStore.ensureSpace(1);
		outputHeader = headerStore.getHeader();
		headerPos = headerStore.getHeaderPos();
		outputHeader[headerPos--] = (byte) (sizeToEncode & ENCODED_LENGTH_MASK);
		headerStore.setHeaderPos(headerPos);
		return isDone;
	}
}
