/*
 * Encodes a security ticket capability (service 0, capability 6) and decodes its ticket type and
 * length-prefixed ticket data. The buffer constructor reads the fields in the same order that
 * getBytes writes them after the common capability header.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

/**
 * Carries a security ticket for the CGP client.
 */
public final class SecurityTicketCapability extends CGPCapability {
	public final int      ticketType;
	public final byte[]   ticketData;

	public SecurityTicketCapability(int type, byte[] data) {
		super(0, 6);
		ticketType = type;
		ticketData = data;
	}

	/**
	 * Reads the unsigned type byte first and then the length-prefixed ticket bytes, so the buffer
	 * must be positioned just past the capability header.
	 */
	public SecurityTicketCapability(CGPBuffer buffer) {
		super(0, 6);
		ticketType = buffer.readUInt8();
		ticketData = buffer.copyVarData();
	}

	public byte[] getBytes() {
		// 7 to incorporate the standard data
		int cgpLength = 7 + Marshall.getVarDataLength(ticketData.length);

		byte[] embedded = new byte[Marshall.getVarDataLength(cgpLength)];
		int pos = 0;
		// Each writer returns the next free position, and the outer length counts the bytes that
		// follow the prefix.
		pos = Marshall.writeVarLength(embedded, pos, cgpLength);
		pos = Marshall.writeUint16(embedded, pos, serviceId);
		pos = Marshall.writeUint16(embedded, pos, capabilityId);

		// write version, 1 for subService and 1 for reserved byte
		embedded[pos++] = (byte)0;
		embedded[pos++] = (byte)0;

		// The cast keeps only the low 8 bits, so a type above 255 written through the other
		// constructor is truncated.
		embedded[pos++] = (byte)ticketType;
		pos = Marshall.writeVarData(embedded, pos, ticketData);

		return embedded;
	}
}
