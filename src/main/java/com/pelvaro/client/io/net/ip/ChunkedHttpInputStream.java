/*
 * Decodes an HTTP body sent with chunked transfer encoding. Each hex size line is read, then at
 * most that many data bytes are copied into a 1024-byte buffer, and read, skip and available serve
 * bytes from that buffer. chunkUsed counts bytes handed out from the current chunk, and once it
 * reaches chunkLength the next refill reads a new size line. A size of 0 sets streamEnded, and
 * from then on reads return -1.
 */
package com.pelvaro.client.io.net.ip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * Reads an HTTP body sent with chunked transfer encoding
 */
class ChunkedHttpInputStream extends InputStream {

	private static final int BUFFER_LENGTH = 1024;
	private static final char LF = '\n';

	private final InputStream input;
	private byte[] buffer = new byte[BUFFER_LENGTH];
	/**
	 * The bytes from index up to length in buffer are still unread.
	 */
	private int index;
	private int length;
	private boolean streamEnded = false;
	private boolean firstPacket = true;

	private int chunkLength;
	private int chunkUsed;

	public ChunkedHttpInputStream(InputStream i) {
		this.input = i;
	}
	
	public int available() throws IOException {
		int avail;
		if (length < 0) {
			avail = 0;
		} else {
			int unread = length - index;
			// Refills only when the buffer is empty and the underlying stream reports bytes
			// waiting.
			if ((unread <= 0) && (!streamEnded && (input.available() > 0))) {
				readIntoBuffer();
				avail = length - index;
			} else {
				avail = unread;
			}
		}
		
		return avail;
	}
	
	private void readIntoBuffer() throws IOException {
		// Both start at 0, so the first refill reads the first size line. Callers refill only once
		// the buffer is drained, so chunkRemain equals the data still on the wire.
		if (chunkUsed >= chunkLength) {
			readChunkHeader();
		}
		
		if (!streamEnded) {
			boolean isEmpty = (length <= index);
			int bufferCapacity = buffer.length;
			int offset;
			
			if (!isEmpty) {
				bufferCapacity -= length;
				offset = length;
			} else {
				offset = 0;
				index = 0;
				length = 0;
			}
			
			final int chunkRemain = chunkLength - chunkUsed;
			final int maxRead = Math.min(chunkRemain, bufferCapacity); 
			int count = 0;
			
			count = input.read(buffer, offset, maxRead);
			
			// A read of 0 is followed by a blocking one-byte read, so each refill returns at least
			// one byte or fails.
			if (count == 0) {
				// block for at least one byte
				int read = input.read();
				if (read < 0)
					throw new ProtocolException("Unexpected EOF");
				buffer[offset] = (byte) read;
				count = 1;
			} else if (count < 0) {
				// end-of-stream
				throw new ProtocolException("Unexpected EOS");
			} 
						
			length += count;

		}
	}

	private void readChunkHeader() throws IOException {
		// skip the line ending after the previous chunk's data
		if (!firstPacket) {
			int read;
			do {
				read = input.read();
			} while ((read >= 0) && (read != LF));
		} else {
			firstPacket = false;
		}

		if (!streamEnded) {
			if (chunkUsed >= chunkLength) {
				
                StringBuffer lineBuffer = new StringBuffer(); 
				
				int read;
				while (true) {
					read = input.read();
					if (read < 0 || (read == LF))
						break;
					lineBuffer.append((char)read);
				}

				if (read < 0) {
					throw new EOFException("Unexpected end of stream");
				} else {
					String chunkHeaderLine = lineBuffer.toString();
					String chunkHeader;
					// Extensions after ';' are dropped and trim removes the CR, so "1A;x=y\r"
					// gives 26.
					int semi = chunkHeaderLine.indexOf(';');
					if (semi < 0) {
						chunkHeader = chunkHeaderLine;
					} else {
						chunkHeader = chunkHeaderLine.substring(0,semi);
					}
					String trimmedChunkHeader = chunkHeader.trim();
					int len;
					try {
						len = Integer.parseInt(trimmedChunkHeader, 16);
					} catch (NumberFormatException nfe) {
						throw new ProtocolException("Invalid HTTP chunk protocol header: " + chunkHeaderLine);
					}
					
					// A size of 0 ends the stream, and any trailer lines after it are left unread.
					if (len > 0) {
						chunkLength = len;
					} else if (len < 0) {
						throw new ProtocolException("Invalid HTTP chunk length: " + len);
					} else {
						streamEnded = true;
					}
						
					chunkUsed = 0;
				}
			} 
		}
		
	}

	public void close() throws IOException {
		try {
			this.input.close();
		} finally {
			// The buffer is cleared even if closing the underlying stream throws, so later reads
			// fail.
			buffer = null;
		}
	}

	public void mark(int arg0) {
		return;
	}

	public boolean markSupported() {
		return false;
	}

	public int read() throws IOException {
		int b;
		
		if (length - index < 1) {
			readIntoBuffer();
			
			if (streamEnded)
				return -1;
		}
		
		b = buffer[index] & 0xFF;
		index++;
		chunkUsed++;
		
		return b;
	}

	public int read(byte[] b) throws IOException {
		return this.read(b,0,b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int amount;
		int unread = length - index;
		
		if (unread > 0) {
			amount = Math.min(unread, len);		
			System.arraycopy(buffer, index, b, off, amount);
			index += amount;
			chunkUsed += amount;
		} else {
			readIntoBuffer();
			// Returns at most what one refill supplies, which can be fewer than len bytes, so
			// callers loop.
			if (streamEnded) {
				amount = -1;
			} else {
				unread = length - index;
				if (unread <= 0) {
					amount = 0;
				} else {
					amount = Math.min(unread, len);	
					System.arraycopy(buffer, index, b, off, amount);
					index += amount;
					chunkUsed += amount;
				}
			}
			
		}
		return amount;
	}

	public void reset() throws IOException {
		throw new IOException("Mark not supported");
	}

	public long skip(long count) throws IOException {
		long amount;
		// Skips only within the buffered data plus at most one refill. It returns -1 once the end
		// is reached.
		if (streamEnded) {
			amount = -1;
		} else {
			long unread = length - index;
			if (unread > 0) {
				amount = Math.min(count, unread);
				index += amount;
				chunkUsed += amount;
			} else {
				readIntoBuffer();
				unread = length - index;
				if (unread <= 0) {
					amount = 0;
				} else {
					amount = Math.min(count, unread);
					index += amount;
					chunkUsed += amount;
				}
			}
		}	
		return amount;
	}

}
