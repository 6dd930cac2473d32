package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.net.ProtocolException;

/**
 * Adds the reliable connection capability to the CGP client, allowing reliable
 * virtual channels to open.
 */
public final class ReliabilityCapability extends CGPCapability {
	public final int preferredVersion;
	public final int minimalVersion;

	public final int   csAckAlgorithm;
	public final byte[] csAckData;
	public final int   scAckAlgorithm;
	public final byte[] scAckData;
	public final int  nextMessageNumber;
	public final int   reconnectFlags;
	public final int   reconnectTicketVersion;
	public final byte[] reconnectTicket;
	public final byte[][]   channelOpenRequests;

	/**
	 * Create a reliability capability which does not support reconnect.
	 */
	public ReliabilityCapability() {
		// Ticket version 2 and no channel opens; a null ticket makes reconnectFlags 0 and sends an
		// empty ticket.
		this(2, null, 0, new byte[0][]);
	}

	/**
	 * Create a reliability capability which supports reconnection with the
	 * given ticket and sequence number and takes an array with any channel
	 * opens that should be replayed on connect.
	 */
	public ReliabilityCapability(int reconnectTicketVersion, byte[] reconnectTicket, int nextSequenceNumber, byte[][] channelOpenRequests) {
		super(0, 5);

		preferredVersion = 1;
		minimalVersion = 1;
		csAckAlgorithm = 1;
		// Both directions use ack algorithm 1 with a two-byte parameter of 5.
		csAckData = new byte[2];
		Marshall.writeUint16(csAckData, 0, 5);
		scAckAlgorithm = 1;
		scAckData = new byte[2];
		Marshall.writeUint16(scAckData, 0, 5);
		nextMessageNumber = nextSequenceNumber;
		// The reconnect flag is 1 only when a ticket is supplied; a null ticket is sent as empty
		// var data.
		reconnectFlags = reconnectTicket == null ? 0 : 1;
		this.reconnectTicketVersion = reconnectTicketVersion;
		this.reconnectTicket = reconnectTicket == null ? new byte[0] : reconnectTicket;
		// Stored as given. getBytes copies each entry verbatim, so each must already be a complete
		// encoded request including its own length prefix.
		this.channelOpenRequests = channelOpenRequests;
	}

	public ReliabilityCapability(CGPBuffer buffer) throws ProtocolException {
		super(0, 5);
		preferredVersion = buffer.readUInt8();
		minimalVersion = buffer.readUInt8();
		csAckAlgorithm = buffer.readUInt8();
		csAckData = buffer.copyVarData();
		scAckAlgorithm = buffer.readUInt8();
		scAckData = buffer.copyVarData();
		nextMessageNumber = buffer.readUInt32();
		reconnectFlags = buffer.readUInt8();
		reconnectTicketVersion = buffer.readUInt8();
		reconnectTicket = buffer.copyVarData();
		int count = buffer.readVarInt();
		// each channel open request takes at least one byte for its length prefix
		if (count < 0 || count > buffer.length)
			throw new ProtocolException("Invalid channel open request count in reliability capability"); //$NON-NLS-1$
		channelOpenRequests = new byte[count][];
		for (int i=0;i<count;i++) {
			// The prefix is read only to learn the size, then offset and length are rewound so the
			// copy starts at the prefix itself.
			int offset = buffer.offset;
			int length = buffer.length;
			int innerLength = buffer.readVarInt();
			// The offset has moved past the prefix, so this is innerLength plus the prefix size: a
			// one-byte prefix holding 10 copies 11 bytes.
			int totalLength = innerLength + (buffer.offset - offset);
			buffer.offset = offset;
			buffer.length = length;
			channelOpenRequests[i] = buffer.copyData(totalLength);
		}
	}

	public byte[] getBytes() {
		int cgpLength = 9; // standard header, preferred + min versions and client to server ack algorithm
		cgpLength += Marshall.getVarDataLength(csAckData);
		cgpLength += 1; // server to client ack algorithm
		cgpLength += Marshall.getVarDataLength(scAckData);
		cgpLength += 4; // next message number
		cgpLength += 1; // reconnect flags
		cgpLength += 1; // ticket version
		cgpLength += Marshall.getVarDataLength(reconnectTicket);
		// Requests are copied verbatim, so only their byte lengths are added; their prefixes are
		// already inside them.
		cgpLength += Marshall.getVarLenLength(channelOpenRequests.length);
		for (int i=0;i<channelOpenRequests.length;i++)
			cgpLength += channelOpenRequests[i].length;

		byte[] embedded = new byte[Marshall.getVarDataLength(cgpLength)];
		int pos = 0;
		pos = Marshall.writeVarLength(embedded, pos, cgpLength);
		pos = Marshall.writeUint16(embedded, pos, serviceId);
		pos = Marshall.writeUint16(embedded, pos, capabilityId);

		// write version, 1 for subService and 1 for reserved byte
		embedded[pos++] = (byte)0;
		embedded[pos++] = (byte)0;

		embedded[pos++] = (byte)preferredVersion;
		embedded[pos++] = (byte)minimalVersion;
		embedded[pos++] = (byte)csAckAlgorithm;
		pos = Marshall.writeVarData(embedded, pos, csAckData);
		embedded[pos++] = (byte)scAckAlgorithm;
		pos = Marshall.writeVarData(embedded, pos, scAckData);
		// Written as 32 bits; the parsing constructor reads it back with readUInt32 into an int.
		pos = Marshall.writeUint32(embedded, pos, nextMessageNumber);
		embedded[pos++] = (byte)reconnectFlags;
		embedded[pos++] = (byte)reconnectTicketVersion;
		pos = Marshall.writeVarData(embedded, pos, reconnectTicket);
		pos = Marshall.writeVarLength(embedded, pos, channelOpenRequests.length);

		for (int i=0;i<channelOpenRequests.length;i++) {
			System.arraycopy(channelOpenRequests[i], 0, embedded, pos, channelOpenRequests[i].length);
			pos += channelOpenRequests[i].length;
		}

		return embedded;
	}
}
