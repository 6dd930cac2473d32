/*
 * Tunnels TCP connections over CGP channels under a fixed service name and version. openConnection
 * opens a channel whose header names "host:port" and a protocol code, then maps that channel to
 * the caller's DataConsumer. The channel callbacks look up that consumer to deliver data, open
 * results and closes. The mapping is dropped when an open is refused or the channel closes. Writes
 * and closes go through the returned WriteStream straight to the channel.
 */
package com.pelvaro.sdk.cgp.services;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPChannel;
import com.pelvaro.sdk.cgp.CGPService;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.util.Hashtable;

/**
 * A TCP Proxy Service which can collect data from TCP servers over CGP
 */
public final class TcpProxyService extends CGPService {
	private static final String NAME = "Citrix.TcpProxyService"; //$NON-NLS-1$
	private static final int VERSION = 1;

	private static final int CGP_TCPPROXY_PROTOCOL_UNKNOWN = 0;
	private static final int CGP_TCPPROXY_PROTOCOL_UNSPECIFIED = 1;
	private static final int CGP_TCPPROXY_PROTOCOL_MIXED = 2;
	private static final int CGP_TCPPROXY_PROTOCOL_ICA = 3;
	private static final int CGP_TCPPROXY_PROTOCOL_HTTP = 4;
	private static final int CGP_TCPPROXY_PROTOCOL_RDP = 5;

	private static final int CONNECTION_CLOSE_NORMAL = 0;
	private static final int CONNECTION_CLOSE_SESSION = 1;
	private static final int CONNECTION_CLOSE_ERROR = 2;

	private static final int CONNECT_STATUS_ACCEPTED                 = 0x00;
	private static final int CONNECT_STATUS_INVALID_PARAMETER_BLOCK  = 0x01;
	private static final int CONNECT_STATUS_USER_PROGRAM_ERROR       = 0x02;
	private static final int CONNECT_STATUS_DESTINATION_UNRESOLVABLE = 0x03;
	private static final int CONNECT_STATUS_DESTINATION_REFUSED      = 0x04;
	private static final int CONNECT_STATUS_DESTINATION_TIMEOUT      = 0x05;
	private static final int CONNECT_STATUS_CORE_FAILURE             = 0x06;

	/**
	 * Maps each open CGPChannel to its DataConsumer; callbacks for channels with no entry are
	 * ignored.
	 */
	private final Hashtable consumers;

	public TcpProxyService() {
		super(NAME, VERSION);
		consumers = new Hashtable();
	}

	/**
	 * Header layout is a version byte of 1, the variable-length size of the destination, the
	 * destination bytes, and a 2-byte protocol code.
	 */
	private byte[] makeChannelOpenHeader(byte[] destination, int protocol) {
		byte[] buffer = new byte[1 + Marshall.getVarLenLength(destination.length) + destination.length + 2];
		int run = 0;
		buffer[run++] = 0x01; // version of header
		run = Marshall.writeVarLength(buffer, run, destination.length);
		System.arraycopy(destination, 0, buffer, run, destination.length);
		run += destination.length;
		run += Marshall.writeUint16(buffer, run, protocol);
		return buffer;
	}

	/**
	 * Uses the platform default charset.
	 */
	private byte[] stringToBytes(String str) {
		return str.getBytes();
	}

	/**
	 * Removes the mapping before notifying, so no further callbacks reach this consumer.
	 */
	public void channelClosed(final CGPChannel channel) {
		DataConsumer consumer = (DataConsumer)consumers.get(channel);
		if (consumer != null) {
			consumers.remove(channel);
			consumer.connectionClosed();
		}
	}

	/**
	 * Any non-zero responseCode counts as failure. The mapping is then removed, so data arriving
	 * later on that channel is ignored.
	 */
	public void channelOpenResponse(final CGPChannel channel, CGPBuffer data, int diagnosticCode,int responseCode) {
		DataConsumer consumer = (DataConsumer)consumers.get(channel);
		if (consumer != null) {
			boolean success = true;
			if (responseCode != 0) {
				consumers.remove(channel);
				success = false;
			}
			consumer.connectionOpenResponse(success);
		}
	}

	public void connectionClosed() {
	}

	public void connectionClosing() {
	}

	/**
	 * Hands the consumer the payload's backing array together with the offset and length of the
	 * valid region.
	 */
	public void dataArrived(final CGPChannel channel, CGPBuffer payload) {
		DataConsumer consumer = (DataConsumer)consumers.get(channel);
		if (consumer != null) {
			consumer.consumeData(payload.data, payload.offset, payload.length);
		}
	}

	/**
	 * The protocol code sent is always ICA, whatever the host or port.
	 */
	public WriteStream openConnection(String host, int port, DataConsumer consumer) {
		final CGPChannel channel = openChannel(false, 2, makeChannelOpenHeader(stringToBytes(host + ":" + port), CGP_TCPPROXY_PROTOCOL_ICA)); //$NON-NLS-1$
		consumers.put(channel, consumer);

		return new WriteStream() {
			// Closes with the normal-close reason code 0; the consumer is notified later through
			// channelClosed.
			public void close() {
				channel.close(CONNECTION_CLOSE_NORMAL);
			}

			public void writeData(byte[] data, int offset, int length) {
				channel.writeData(data, offset, length);
			}
		};
	}
}
