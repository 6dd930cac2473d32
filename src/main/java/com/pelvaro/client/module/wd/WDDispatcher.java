/*
 * Parses the inbound byte stream into commands: a one-byte code, a length taken from SIZES or from
 * one or two following bytes, then a payload. Parsing is a state machine held in a
 * WDDispatcherState, so a header or payload may be split across consumeData calls. The first
 * payload byte of a virtual write names the channel, and the rest goes to that channel's
 * VirtualStream. Other payloads go to the driver's WDStream, and processNextCmd is then given the
 * command and length. alertInterrupt and resume park and restore a partly read virtual write per
 * channel.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.util.IntHashtable;

import java.net.ProtocolException;

public class WDDispatcher implements DataConsumer, DataProvider {

	private static final int PACKET_INIT_REQUEST = 0;
	private static final int PACKET_INIT_CONNECT = 2;
	private static final int PACKET_VIRTUAL_WRITE0 = 0x2f;
	private static final int PACKET_VIRTUAL_WRITE1 = 0x30;
	private static final int PACKET_VIRTUAL_WRITE2 = 0x31;
	private static final int PACKET_RESUME_VIRTUAL_WRITE = 0x43;

	private static final int GET_COMMAND = 0;
	private static final byte GET_SIZEL = 1;
	private static final byte GET_SIZEH = 2;
	private static final int GET_CONSUMER = 3;
	private static final int FILL_CONSUMER = 4;
	private WDDispatcherState currentState;

	private static final int HIGH_COMMAND = 0x45;
	private static final int BADCOMMAND = -1;
	private static final int TWOBYTESIZE = -2;
	private static final int ILLEGAL_STATE = -1;
	private static final int ONEBYTESIZE = -3;

	/**
	 * Indexed by command code below HIGH_COMMAND. A non-negative entry is a fixed payload length,
	 * ONEBYTESIZE or TWOBYTESIZE means the length follows in one or two bytes, and BADCOMMAND
	 * rejects the command.
	 */
	private static final int[] SIZES = { TWOBYTESIZE, BADCOMMAND, TWOBYTESIZE, BADCOMMAND, BADCOMMAND, // 0
			ONEBYTESIZE, BADCOMMAND, BADCOMMAND, 0, BADCOMMAND, // 5
			BADCOMMAND, BADCOMMAND, BADCOMMAND, BADCOMMAND, BADCOMMAND, BADCOMMAND, // 0xa
			1, BADCOMMAND, 3, BADCOMMAND, 1, ONEBYTESIZE, TWOBYTESIZE, ONEBYTESIZE, // 0x10
			TWOBYTESIZE, 5, 6, 4, 4, 1, 2, 1, // 0x18
			1, 1, 1, 7, 7, 7, 7, 0, 0, 0, 0, // 0x20
			1, 1, 1, 1, 1, ONEBYTESIZE, TWOBYTESIZE, BADCOMMAND, ONEBYTESIZE, ONEBYTESIZE, ONEBYTESIZE, 3, 1, 2, // 0x2b
			BADCOMMAND, TWOBYTESIZE, TWOBYTESIZE, BADCOMMAND, BADCOMMAND, BADCOMMAND, ONEBYTESIZE, BADCOMMAND,
			TWOBYTESIZE, BADCOMMAND, TWOBYTESIZE, TWOBYTESIZE }; // 0x39

	private DataConsumer consumer;
	private IntHashtable interruptedVirtualWrites = new IntHashtable();
	private WinstationDriver wd;

	public WDDispatcher(WinstationDriver wd) {
		this.wd = wd;
		this.consumer = null;
		currentState = new WDDispatcherState();
	}

	/**
	 * @see com.pelvaro.client.module.DataConsumer#consumeData(byte[], int, int)
	 */
	public void consumeData(byte[] b, int offset, int length) throws Exception {
		int end = offset + length;
		while (offset < end) {
			int n;
			switch (currentState.state) {
			// After a rejected command, the rest of this buffer is discarded and the next byte
			// received starts a fresh command.
			case ILLEGAL_STATE:
				offset = end;
				currentState.state = GET_COMMAND;
				break;

			case GET_COMMAND:
				currentState.command = b[offset++];
				currentState.state = GET_SIZEL;
				break;

			case GET_SIZEL:
				// command is a signed byte, so codes 0x80 and above arrive negative; they are
				// rejected along with codes past the table.
				if (currentState.command >= HIGH_COMMAND || currentState.command < 0) {
					currentState.state = ILLEGAL_STATE;
					break;
				}
				currentState.size = SIZES[currentState.command];
				if (currentState.size == BADCOMMAND) {
					currentState.state = ILLEGAL_STATE;
					break;
				}

				if (currentState.size == TWOBYTESIZE) {
					currentState.size = b[offset++] & 0xff;
					currentState.state = GET_SIZEH;
					break;
				} else if (currentState.size == ONEBYTESIZE) {
					currentState.size = b[offset++] & 0xff;
				}
				currentState.state = GET_CONSUMER;
				break;

			case GET_SIZEH:
				// Two-byte lengths come low byte first: bytes 0x34 then 0x12 give 0x1234, which is
				// 4660.
				currentState.size = currentState.size | ((b[offset++] & 0xff) << 8);

				currentState.state = GET_CONSUMER;
				break;
			case GET_CONSUMER:
				// Enforces the handshake order: first only the init request is accepted, then only
				// init connect, then any command once connected.
				switch (wd.getConnectState()) {
				case WinstationDriver.STATE_EXPECT_INIT_REQUEST:
					if (currentState.command != PACKET_INIT_REQUEST)
						throw new ProtocolException(
								"PACKET_INIT_REQUEST expected but got command " + currentState.command);
					else
						break;
				case WinstationDriver.STATE_EXPECT_INIT_CONNECT:
					if (currentState.command != PACKET_INIT_CONNECT)
						throw new ProtocolException(
								"PACKET_INIT_CONNECT expected but got command " + currentState.command);
					else
						break;
				case WinstationDriver.STATE_CONNECTED:
					break;
				default:
					throw new IllegalStateException("Unexpected connectState: " + wd.getConnectState());
				}

				if (currentState.command == PACKET_RESUME_VIRTUAL_WRITE) {
					// Restores the parked state for the channel in the next byte, which is left
					// unread here so the virtual-write branch below reads it. The size is raised
					// by one because that branch subtracts one for write type 2.
					n = b[offset] & 0xff;
					int tempCopied = currentState.copied;
					this.resume(n);
					currentState.command = PACKET_VIRTUAL_WRITE2;
					currentState.size++;
				}
				if (currentState.command == PACKET_VIRTUAL_WRITE0 || currentState.command == PACKET_VIRTUAL_WRITE1
						|| currentState.command == PACKET_VIRTUAL_WRITE2) {

					currentState.channel = b[offset++] & 0xff;
					VirtualStream vs = wd.getVirtualStream(currentState.channel);
					if (vs == null)
						throw new ProtocolException("Virtual write for unknown channel " + currentState.channel);
					consumer = vs;
					// For these two write types the length counts the channel byte, which has just
					// been consumed.
					if (currentState.command == PACKET_VIRTUAL_WRITE1 || currentState.command == PACKET_VIRTUAL_WRITE2)
						currentState.size--;

					vs.writeFrameHeader(currentState.size);

				} else
					consumer = wd.getStream();

				currentState.state = FILL_CONSUMER;
				break;

			case FILL_CONSUMER:
				// Copies only the part of the remaining payload that this buffer holds. The
				// command finishes when copied reaches size, which may take several calls.
				n = Math.min(end - offset, currentState.size - currentState.copied);
				if (n != 0)
					consumer.consumeData(b, offset, n);
				offset += n;
				currentState.copied += n;

				if (currentState.copied == currentState.size) {
					if (currentState.command == PACKET_VIRTUAL_WRITE0
							|| currentState.command == PACKET_VIRTUAL_WRITE1
							|| currentState.command == PACKET_VIRTUAL_WRITE2) {
					} else
						wd.processNextCmd(currentState.command, currentState.size);

					consumer = null;
					currentState.reset();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @see com.pelvaro.client.module.DataConsumer#endConsuming(int,
	 *      java.lang.Throwable)
	 */
	public void endConsuming(int closereason, Throwable optional) {
		wd.close(closereason, optional);
	}

	public void warn(Throwable t) {
		wd.warnUser(t);
	}

	/**
	 * @see com.pelvaro.client.module.DataProvider#setDataConsumer(com.pelvaro.client.module.DataConsumer)
	 */
	public void setDataConsumer(DataConsumer consumer) {
		this.consumer = consumer;
	}

	public void alertInterrupt() {
		// Parks the in-progress state under its channel, so a later resume for that channel
		// continues filling the same payload.
		this.interruptedVirtualWrites.put(currentState.channel, currentState);
		currentState = new WDDispatcherState();
	}

	public void resume(int channel) {
		currentState = (WDDispatcherState) this.interruptedVirtualWrites.get(channel);
	}

	static class WDDispatcherState {

		byte command;

		int size;

		int state;

		int copied;

		int channel;

		WDDispatcherState() {
			size = 0;
			state = GET_COMMAND;
			copied = 0;
			channel = 0;
		}

		void reset() {
			size = 0;
			state = GET_COMMAND;
			copied = 0;
			channel = 0;
		}
	}

	public int getSSLOverhead() {
		return this.wd.getSSLOverhead();
	}
}
