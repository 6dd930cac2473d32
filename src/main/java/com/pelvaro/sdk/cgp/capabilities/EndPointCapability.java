package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

/**
 * Adds a supported endpoint to the CGP client.
 */
public final class EndPointCapability extends CGPCapability {
	private final int      addressType;
	private final byte[]   addressData;

	/**
	 * Default endpoint with address type 0 and no address data.
	 */
	public EndPointCapability() {
		super(0, 2);
		addressType = 0;
		addressData = new byte[0];
	}

	public EndPointCapability(int type, byte[] data) {
		super(0, 2);
		addressType = type;
		addressData = data;
	}

	/**
	 * Return the capability for a security ticket endpoint.
	 */
	public static EndPointCapability securityTicketEndPoint() {
		return new EndPointCapability(3, new byte[0]);
	}

	public byte[] getBytes() {
		// 7 to incorporate the standard data
		int cgpLength = 7 + Marshall.getVarDataLength(addressData);

		// cgpLength does not count the outer length prefix, so the prefix size is added to the
		// allocation separately.
		byte[] embedded = new byte[cgpLength + Marshall.getVarLenLength(cgpLength)];
		int pos = 0;
		pos = Marshall.writeVarLength(embedded, pos, cgpLength);
		pos = Marshall.writeUint16(embedded, pos, serviceId);
		pos = Marshall.writeUint16(embedded, pos, capabilityId);

		// write version, 1 for subService and 1 for reserved byte
		embedded[pos++] = (byte)0;
		embedded[pos++] = (byte)0;

		// The address type goes out as a single byte; only its low 8 bits are kept.
		embedded[pos++] = (byte)addressType;
		pos = Marshall.writeVarData(embedded, pos, addressData);

		return embedded;
	}
}
