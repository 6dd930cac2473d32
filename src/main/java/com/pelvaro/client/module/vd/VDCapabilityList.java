/*
 * Keeps VDCapability objects keyed by id, plus a second table that flags which ids are currently
 * available; getCapability and writeCapabilities only see flagged ids. readCapabilities clears the
 * flags, parses the list header in one of two Format layouts, and refills matching local
 * capabilities in place, flagging each again. negotiateWith pairs every id flagged in the server
 * list with this list's capability and collects the negotiated copies in a new list.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.MutableInt;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.IOException;
import java.util.Enumeration;

/**
 * This class represents a list of {@see com.pelvaro.client.module.vd.VDCapability}
 * objects.
 */
final public class VDCapabilityList implements Cloneable {

	/**
	 * All capabilities, keyed by id.
	 */
	IntHashtable capabilities;
	/**
	 * Maps id to Boolean.TRUE; capabilities can still hold an id that is absent here, for example
	 * after readCapabilities clears the flags.
	 */
	IntHashtable availableCapabilities;

	public VDCapabilityList() {
		capabilities = new IntHashtable();
		availableCapabilities = new IntHashtable();
	}

	public Object clone() {
		VDCapabilityList retVal = new VDCapabilityList();
		Enumeration e = capabilities.elements();

		while (e.hasMoreElements()) {
			VDCapability next = (VDCapability) e.nextElement();
			retVal.addCapability((VDCapability) next.clone());
			// Drops the flag addCapability just set, so the clone stores every capability but
			// returns null for each from getCapability until an add or read flags it again.
			retVal.availableCapabilities.remove(next.getId());
		}

		return retVal;
	}

	/**
	 * SIZE_FIRST headers put the two-byte size before the two-byte id; SIZE_SECOND puts the id
	 * first, then a one-byte size and a zero byte.
	 */
	public static final class Format {
		public static final Format SIZE_FIRST = new Format();
		public static final Format SIZE_SECOND = new Format();

		private Format() {
		}
	}

	/**
	 * Adds a virtual driver capability to this list.
	 * 
	 * @param c
	 *            the {@see com.pelvaro.client.module.vd.VDCapability capability}
	 *            to add
	 */
	public void addCapability(VDCapability c) {
		int id = c.getId();
		capabilities.put(id, c);
		// Adding an id that is already present replaces the stored capability and flags it again.
		availableCapabilities.put(id, Boolean.TRUE);
	}

	/**
	 * Retrieves the capability associated with the given <code>id</code>,
	 * returns <code>null</code> if not found
	 */

	public VDCapability getCapability(int id) {
		// Returns null both for unknown ids and for ids whose flag was cleared, even though the
		// capability object is still stored.
		Object available = availableCapabilities.get(id);
		if (available != null && ((Boolean) available).booleanValue())
			return (VDCapability) capabilities.get(id);
		return null;
	}

	/**
	 * Removes the capability associated with the given <code>id</code> Returns
	 * the removed capability.
	 */
	public VDCapability removeCapability(int id) {
		availableCapabilities.remove(id);
		return (VDCapability) capabilities.remove(id);
	}

	public void readCapabilities(ReadStream is, int offset, Format format) throws IOException {
		// Ids missing from this message become unavailable, but their objects stay stored for
		// later reads.
		availableCapabilities.clear(); // clear legacy entries from last receive

		int capOffset = 0;
		int capCount = 0;

		if (format == Format.SIZE_FIRST) {
			is.readUInt1();
			capCount = is.readUInt1();
			capOffset = is.readUInt2();
		} else if (format == Format.SIZE_SECOND) {
			capOffset = is.readUInt2();
			capCount = is.readUInt1();
			is.readByte();
		}

		// skip to the capability blocks, past the 4 byte list header
		int skip = capOffset - 4 - offset;

		if (skip > 0) {
			is.skipBytes(skip);
		}

		for (int i = 0; i < capCount; i++) {
			int capSize = 0;
			int capId = -1;

			if (format == Format.SIZE_FIRST) {
				capSize = is.readUInt2();
				capId = is.readUInt2();
			} else if (format == Format.SIZE_SECOND) {
				capId = is.readUInt2();
				capSize = is.readUInt1();
				is.readByte();
			}

			// Only ids registered beforehand are read, and the matching capability is overwritten
			// in place.
			VDCapability c = (VDCapability) capabilities.get(capId);

			if (c != null) { // don't store server caps with no client counterpart
				// Consumes capSize minus the 4 header bytes, skipping any extra, so the next
				// capability header stays aligned.
				c.readCapability(capId, is, capSize);
				availableCapabilities.put(capId, Boolean.TRUE);
			} else
				VDCapability.skipCapability(is, capSize);
		}
	}

	public VDCapabilityList negotiateWith(VDCapabilityList serverCaps) {
		IntHashtable sCaps = serverCaps.availableCapabilities;
		IntHashtable cCaps = serverCaps.capabilities;
		Enumeration keys = serverCaps.availableCapabilities.keys();
		VDCapabilityList result = new VDCapabilityList();

		while (keys.hasMoreElements()) {
			// IntHashtable yields its keys as MutableInt objects.
			MutableInt keyId = (MutableInt) keys.nextElement();
			int id = keyId.intValue();

			VDCapability ourCap = (VDCapability) this.capabilities.get(id);
			VDCapability otherCap = (VDCapability) cCaps.get(id);

			if (ourCap != null && otherCap != null) {
				// Result fields take their sizes from this side's capability; a VALUE field of 8
				// against 4 gives 4, MASK fields are ANDed, and BOOLEAN fields are true only when
				// both sides are.
				VDCapability vdCap = ourCap.negotiate(otherCap);
				result.addCapability(vdCap);
			}
		}

		return result;
	}

	public void writeCapabilities(OffsetableOutputStream os, Format format) {
		OffsetableOutputStream capsOut = new OffsetableOutputStream();
		int capCount = 0;

		Enumeration keys = availableCapabilities.keys();
		while (keys.hasMoreElements()) {
			MutableInt keyId = (MutableInt) keys.nextElement();
			int id = keyId.intValue();

			VDCapability c = this.getCapability(id);
			// Each capability writes its own 4-byte header in the chosen layout, followed by its
			// field bytes.
			c.writeCapability(capsOut, format);
			capCount++;
		}

		byte[] initialOutput = capsOut.toByteArray();
		OffsetableOutputStream outputBuffer = new OffsetableOutputStream();

		// The count byte and a zero byte go before the capability bytes for SIZE_FIRST and after
		// them for SIZE_SECOND.
		if (format == Format.SIZE_FIRST) {
			outputBuffer.write(0);
			outputBuffer.write(capCount);
			outputBuffer.writeWithOffset(initialOutput);
		} else {
			outputBuffer.writeWithOffset(initialOutput);
			outputBuffer.write(capCount);
			outputBuffer.write(0);
		}

		byte[] finalOutput = outputBuffer.toByteArray();

		os.write(finalOutput);
	}
}
