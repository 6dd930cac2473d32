package com.pelvaro.client.module;

/**
 * Objects of this class represent a reduced output buffer.
 */
public class RedExOutputBuffer {
	private byte[] buffer;

	/**
	 * Counts bytes added so far. offset - initialOffset always equals length.
	 */
	private int length;

	private int offset;

	/**
	 * This is the remaining room, and it shrinks by each copy.
	 */
	private int maxLength;

	private int initialOffset;

	/**
	 * Set by the producer and independent of how many bytes were copied in.
	 */
	private int consumedBytes;

	/**
	 * Creates a new RedExOutputBuffer.
	 * 
	 * @param buffer
	 *            the buffer into which data should go
	 * @param offset
	 *            the offset in the buffer at which the data should go
	 * @param maxLength
	 *            the maximum number of bytes that can be put into the buffer
	 */
	public RedExOutputBuffer(byte[] buffer, int offset, int maxLength) {
		this.buffer = buffer;
		this.initialOffset = offset;
		this.offset = offset;
		this.maxLength = maxLength;
		this.consumedBytes = 0;
	}

	/**
	 * Set the number of input bytes that have been consumed by this output.
	 * 
	 * @param byteCount
	 *            the number of bytes read
	 */
	public void setConsumedBytes(int byteCount) {
		this.consumedBytes = byteCount;
	}

	/**
	 * Accessor for the maximum number of bytes that can still go into the
	 * buffer.
	 * 
	 * @return the number of bytes that can still be added before the buffer
	 *         is full
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Accessor for the buffer in which the data goes.
	 * 
	 * @return the buffer into which data should go
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Accessor for the number of bytes that have already been added to the
	 * buffer.
	 * 
	 * @return the number of bytes in the buffer
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Accessor for the offset in the buffer.
	 * 
	 * @return the offset in the buffer at which the data starts
	 */
	public int getOffset() {
		// Returns the start offset given to the constructor, not the current write position.
		return initialOffset;
	}

	/**
	 * Accessor for the number of input bytes consumed by this output.
	 * 
	 * @return the number of bytes read
	 */
	public int getConsumedBytes() {
		return consumedBytes;
	}

	/**
	 * Copies the requested number of bytes from an array into the buffer.
	 * <p>
	 * This method properly updates the internal values for buffer offset and
	 * length, too.
	 * 
	 * @param array
	 *            the array that should be copied into the buffer
	 * @param off
	 *            the offset in the base array to use
	 * @param len
	 *            the number of bytes to copy from the base array start at off
	 * @return the number of bytes copied
	 */
	public int copyFromArray(byte[] array, int off, int len) {
		int toCopy = len;
		// len must not exceed getMaxLength(). The copy runs first, so if it throws, the counters
		// stay unchanged.
		System.arraycopy(array, off, buffer, offset, toCopy);
		length += toCopy;
		maxLength -= toCopy;
		offset += toCopy;
		return toCopy;
	}

	/**
	 * compose a textual representation of this RedExOutputBuffer
	 * 
	 * @return a string representing the class and its properties, but not the
	 *         data
	 */
	public String toString() {
		// Shows the array reference, not its contents.
		return super.toString() + " [" + "buffer=" + buffer
				+ " (capacity="
				+ (buffer != null ? buffer.length : 0) + "), " + "length="
				+ length + ", " + "offset=" + offset + ", " + "maxLength="
				+ maxLength + "]";
	}
}
