package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

/**
 * Keep alive capability carrying the intervals for the client to server and
 * server to client directions.
 */
public final class KeepAliveCapability extends CGPCapability {
	private int clientToServerInterval,serverToClientInterval;

	/**
	 * Create a keep alive capability with the given interval in each direction.
	 */
	public KeepAliveCapability(int clientToServerInterval, int serverToClientInterval) {
		super(0, 7);
		this.clientToServerInterval = clientToServerInterval;
		this.serverToClientInterval = serverToClientInterval;
	}
	
	public KeepAliveCapability(CGPBuffer buffer) {
		super(0, 7);
		// Read order must match getBytes: client to server first, then server to client.
		clientToServerInterval = buffer.readUInt32();
		serverToClientInterval = buffer.readUInt32();
	}

	public byte[] getBytes() {
		// 14 = 2 service id + 2 capability id + 1 version + 1 reserved + 4 + 4 for the two
		// intervals.
		int cgpLength = 14;
		byte[] embedded = new byte[cgpLength + Marshall.getVarLenLength(cgpLength)];
		int pos = 0;
		pos = Marshall.writeVarLength(embedded, pos, cgpLength);
		pos = Marshall.writeUint16(embedded, pos, serviceId);
		pos = Marshall.writeUint16(embedded, pos, capabilityId);

		// write version, 1 for subService and 1 for reserved byte
		embedded[pos++] = (byte)0;
		embedded[pos++] = (byte)0;

		pos = Marshall.writeUint32(embedded,pos,clientToServerInterval);
		pos = Marshall.writeUint32(embedded,pos,serverToClientInterval);
		return embedded;
	}
}
