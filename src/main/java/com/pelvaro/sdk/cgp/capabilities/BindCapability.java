package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.CGPService;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.net.ProtocolException;

/**
 * Bind capability listing services by name, version and id, either parsed from a received buffer
 * or built from local services.
 */
public final class BindCapability extends CGPCapability {
	public final String[] names;
	public final int[]    versions;
	public final int[]    ids;
	public final int      noServices;

	public BindCapability(CGPBuffer buffer) throws ProtocolException {
		super(0, 1);
		noServices = buffer.readVarInt();
		// each service record takes at least one byte for its length prefix
		if (noServices < 0 || noServices > buffer.length)
			throw new ProtocolException("Invalid service count in bind capability"); //$NON-NLS-1$
		names = new String[noServices];
		versions = new int[noServices];
		ids = new int[noServices];

		for (int i=0;i<noServices;i++) {
			// each service is a length-prefixed record
			CGPBuffer subBuffer = buffer.readBuffer(buffer.readVarInt());
			ids[i] = subBuffer.readUInt16();
			versions[i] = subBuffer.readUInt8();
			subBuffer.readReservedByte(); // discard subService index byte
			subBuffer.readReservedByte(); // discard reserved byte
			names[i] = subBuffer.readAsciiString(subBuffer.readVarInt());
		}
	}

	public BindCapability(CGPService[] services) {
		super(0, 1);
		noServices = services.length;
		names = new String[services.length];
		versions = new int[services.length];
		ids = new int[services.length];
		for (int i=0;i<services.length;i++) {
			names[i] = services[i].getServiceName();
			versions[i] = services[i].getServiceVersion();
			// Ids are given from 1 in array order, so a service's position in the input decides
			// its id.
			ids[i] = i + 1;
		}
	}

	public byte[] getBytes() {
		// 2 for service id, 2 for capability id, 1 for version, 1 for reserved byte and the var len for the service count
		int embeddedLength = 6 + Marshall.getVarLenLength(names.length);
		// Record lengths are worked out once here and reused as each record's length prefix in the
		// write loop, so both loops must agree on the layout.
		int[] paddedLengths = new int[names.length];
		for (int i=0;i<names.length;i++) {
			String name = names[i];
			// Versions go out as one byte; values outside 0 to 255 are rejected rather than
			// truncated.
			if ((versions[i]&0xFF) != versions[i])
				throw new IllegalArgumentException("Service versions must be between 0x00 and 0xff"); //$NON-NLS-1$
			if (name.length() > 255)
				throw new IllegalArgumentException("Service names must be at most 255 characters long"); // $NON-NLS-1$
			// 2 for Id, 1 for version, 2 reserved and the var len for the length of the name + name.
			int thisLength = 4 + 1 + Marshall.getVarLenLength(name.length()) + name.length();
			paddedLengths[i] = thisLength;
			embeddedLength += thisLength + Marshall.getVarLenLength(thisLength);
		}

		// embeddedLength does not count its own prefix, so the size of that prefix is added to the
		// allocation here.
		byte[] embedded = new byte[embeddedLength + Marshall.getVarLenLength(embeddedLength)];
		int pos = 0;
		pos = Marshall.writeVarLength(embedded, pos, embeddedLength);
		pos = Marshall.writeUint16(embedded, pos, serviceId);
		pos = Marshall.writeUint16(embedded, pos, capabilityId);
		// write version and reserved byte
		pos = Marshall.writeUint16(embedded, pos, 0);
		// number of services
		pos = Marshall.writeVarLength(embedded, pos, names.length);

		for (int i=0;i<names.length;i++) {
			pos = Marshall.writeVarLength(embedded, pos, paddedLengths[i]);

			// service identifer
			pos = Marshall.writeUint16(embedded, pos, ids[i]);
			// version
			embedded[pos++] = (byte)versions[i];

			// subService and reserved byte
			pos = Marshall.writeUint16(embedded, pos, 0);

			// service name
			String name = names[i];
			pos = Marshall.writeVarLength(embedded, pos, name.length());

			char[] chars = name.toCharArray();
			for(int j=0;j<chars.length;j++) {
				// The ASCII check runs while writing, so a non-ASCII name throws after earlier
				// records are already in the array, and no bytes are returned.
				if ((chars[j]&0x7F) != chars[j])
					throw new IllegalArgumentException("Service names must be ASCII"); // $NON-NLS-1$
				embedded[pos++] = (byte)chars[j];
			}
		}
		return embedded;
	}
}
