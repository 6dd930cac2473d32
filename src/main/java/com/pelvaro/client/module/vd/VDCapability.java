package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.IOException;

/**
 * Represents a virtual driver capability.
 */
final public class VDCapability implements Cloneable {
	/**
	 * The size of the capability header (in bytes)
	 */
	private static final byte CAP_HEAD_LENGTH = 4;
	/**
	 * One byte array per field, sized at construction; each array's length is that field's width
	 * on the wire, least significant byte first.
	 */
	private byte[][] fields;
	private int count;
	/**
	 * Sum of all field widths, not counting the 4-byte header; for sizes {2,1,4} this is 7, and
	 * the written length is 11.
	 */
	private int size;
	/**
	 * Stays -1 until a constructor or a read sets the id.
	 */
	private int id = -1;
	private Type[] types;
	public final static boolean checkInput = false;
	private static final int FALSE = 0;
	private static final int TRUE = 1;

	/**
	 * Private constructor for cloning.
	 */
	private VDCapability(int i) {
		id = i;
	}

	/**
	 * Constructs a new, empty capability
	 * 
	 * @param i
	 *            the capability identifier
	 * @param fieldSizes
	 *            An array of field sizes
	 * @param fieldTypes
	 *            An array of field types
	 */
	public VDCapability(int i, int[] fieldSizes, Type[] fieldTypes) {
		setupFieldSizes(fieldSizes);
		id = i;
		types = (Type[]) fieldTypes.clone();
	}

	/**
	 * Constructor with initialised data.
	 * 
	 * @param i
	 *            the capability identifier
	 * @param fieldSizes
	 *            an array containing the size of each field
	 * @param fieldTypes
	 *            an array containing the field types
	 * @param data
	 *            an array containing the data for each field (should be of
	 *            either BOOL or INTEGER type).
	 * @throws ClassCastException
	 *             if the field type does not match the data type
	 */
	public VDCapability(int i, int[] fieldSizes, Type[] fieldTypes, Object data) {
		this(i, fieldSizes, fieldTypes);
		// A non-array sets only field 0; an array must hold at least count elements, or indexing
		// throws ArrayIndexOutOfBoundsException.
		Class c = data.getClass();
		if (!c.isArray()) {
			setField(0, data);
		} else {
			Class componentClass = c.getComponentType();
			// Primitive arrays other than boolean[] and int[] fall through here, so the fields
			// stay zero.
			if (componentClass.isPrimitive()) {
				if (componentClass == Boolean.TYPE) {
					boolean[] bools = (boolean[]) data;
					parseArray(bools);
				} else if (componentClass == Integer.TYPE) {
					int[] ints = (int[]) data;
					parseArray(ints);
				}
			} else {
				Object[] objArray = (Object[]) data;
				parseArray(objArray);
			}
		}
	}

	/**
	 * Constructor with boolean or value data.
	 * 
	 * @param i
	 *            the capability identifier
	 * @param fieldSizes
	 *            an array containing the size of each field
	 * @param fieldTypes
	 *            an array containing the field types
	 * @param iData
	 *            an integer containing the data for the first field
	 */
	public VDCapability(int i, int[] fieldSizes, Type[] fieldTypes, int iData) {
		this(i, fieldSizes, fieldTypes);
		setField(0, iData);
	}

	/**
	 * Constructor with boolean data.
	 * 
	 * @param i
	 *            the capability identifier
	 * @param fieldSizes
	 *            an array containing the size of each field
	 * @param fieldTypes
	 *            an array containing the field types
	 * @param cap
	 *            a boolean containing the data for the first field
	 */
	public VDCapability(int i, int[] fieldSizes, Type[] fieldTypes, boolean cap) {
		this(i, fieldSizes, fieldTypes);
		setField(0, cap);
	}

	/**
	 * Configures the fields of the VDCapability.
	 * 
	 * @param fieldSizes
	 *            an int[] containing the size (in bytes) of each field
	 */
	private void setupFieldSizes(int[] fieldSizes) {
		count = fieldSizes.length;
		size = 0;
		fields = new byte[count][];
		for (int i = 0; i < count; i++) {
			int length = fieldSizes[i];
			// A zero width is accepted here, but any later setField on that field throws
			// IllegalStateException.
			fields[i] = new byte[length];
			size += length;
		}
	}

	/**
	 * Constructs a VD capability with SINGLE field.
	 * 
	 * @param i
	 *            the capability identifier
	 * @param s
	 *            the field size
	 * @param t
	 *            the field type
	 * @param data
	 *            an object containing the data for the field
	 */
	public VDCapability(int i, int s, Type t, Object data) {
		this(i, s, t);
		setField(0, data);
	}

	/**
	 * Constructor with int or value data.
	 * 
	 * @param i
	 *            the capability identifier
	 * @param s
	 *            the field size
	 * @param t
	 *            the field type
	 * @param val
	 *            an integer containing the data for the field
	 */
	public VDCapability(int i, int s, Type t, int val) {
		this(i, s, t);
		setField(0, val);
	}

	/**
	 * Constructor with boolean data.
	 * 
	 * @param i
	 *            the capability identifier
	 * @param s
	 *            the field size
	 * @param t
	 *            the field type
	 * @param b
	 *            a boolean containing the data for the field
	 */
	public VDCapability(int i, int s, Type t, boolean b) {
		this(i, s, t);
		setField(0, b);
	}

	/**
	 * Constructs a VD capability with SINGLE field EMPTY
	 * 
	 * @param i
	 *            the Capability Identifier.
	 * @param s
	 *            the field size.
	 * @param t
	 *            the field type.
	 */
	public VDCapability(int i, int s, Type t) {
		this(i, new int[] { s }, new Type[] { t });
	}

	/**
	 * Sets the requested field to the value specified as int.
	 * 
	 * @param pos
	 *            the field index
	 * @param value
	 *            the value to set
	 */
	final private void parseValue(int pos, int value) {
		// Stores little-endian and keeps only the low bytes: 0x1234 in a 2-byte field gives {0x34,
		// 0x12}, and 0x10000 gives {0, 0}.
		byte[] f = fields[pos];
		final int length = f.length;
		if (length == 0)
			throw new IllegalStateException("length of a field cannot be 0!");
		for (int i = 0; i < length; i++)
			f[i] = (byte) ((value >>> (i * 8)) & 0xFF);
	}

	/**
	 * Sets up the given fields according to booleans contained in boolData
	 * array.
	 * 
	 * @param boolData
	 *            a boolean array containing the data for the fields
	 */
	final private void parseArray(boolean[] boolData) {
		for (int i = 0; i < count; i++)
			setField(i, boolData[i]);
	}

	/**
	 * Sets up the given fields according to integers values contained in data
	 * array.
	 * 
	 * @param data
	 *            an integer array containing the data for the fields
	 */
	final private void parseArray(int[] data) {
		for (int i = 0; i < count; i++)
			setField(i, data[i]);
	}

	/**
	 * Sets up the given fields according to object values contained in data
	 * array.
	 * 
	 * @param data
	 *            an Object array containing the data for the fields; the values
	 *            should be of either BOOLEAN or INTEGER type
	 * @throws ClassCastException
	 *             if the field type does not match the data type
	 */
	final private void parseArray(Object[] data) {
		for (int i = 0; i < count; i++)
			setField(i, data[i]);
	}

	/**
	 * Copies the types and every field array so that reading into or negotiating with the copy
	 * leaves this object unchanged.
	 */
	public Object clone() {
		VDCapability cap = new VDCapability(id);
		cap.count = count;
		cap.size = size;
		cap.id = id;
		cap.types = (Type[]) types.clone();
		final int length = fields.length;
		cap.fields = new byte[length][];
		for (int i = 0; i < length; i++)
			cap.fields[i] = (byte[]) fields[i].clone();
		return cap;
	}

	/**
	 * Reads a 2-byte id from the stream, then fills the fields.
	 */
	public void readCapability(ReadStream is) throws IOException {
		int id = is.readUInt2();
		readCapability(id, is, size + CAP_HEAD_LENGTH);
	}

	/**
	 * Sets the id and fills the fields in order, reading at most the declared data bytes and
	 * skipping any bytes beyond the known fields.
	 */
	public void readCapability(int id, ReadStream is, int size) throws IOException {
		this.id = id;
		final int dataBytesAvailable = size - CAP_HEAD_LENGTH;
		int remaining = dataBytesAvailable;
		for (int i = 0; i < count; i++) {
			final int length = Math.min(fields[i].length, Math.max(remaining, 0));
			if (length > 0)
				is.readBytes(fields[i], 0, length);
			remaining -= length;
		}
		if (remaining > 0)
			is.skipBytes(remaining);
	}

	/**
	 * The size includes the 4-byte header the caller has already read, so a size of 8 skips 4
	 * bytes.
	 */
	final static void skipCapability(ReadStream rs, int size) throws IOException {
		final int dataBytesAvailable = size - CAP_HEAD_LENGTH;
		rs.skipBytes(dataBytesAvailable);
	}

	/**
	 * Writes the capability to the provided stream.
	 * 
	 * @param out
	 *            the OffsetableOutputStream to write to
	 */
	public void writeCapability(OffsetableOutputStream out, VDCapabilityList.Format format) {
		// SIZE_FIRST writes a 2-byte total length and then a 2-byte id; SIZE_SECOND writes a
		// 2-byte id, a 1-byte length and a zero pad byte.
		if (format == VDCapabilityList.Format.SIZE_FIRST) {
			Marshall.writeInt2(out, size + CAP_HEAD_LENGTH);
			Marshall.writeInt2(out, id);
		} else if (format == VDCapabilityList.Format.SIZE_SECOND) {
			Marshall.writeInt2(out, id);
			out.write(size + CAP_HEAD_LENGTH);
			out.write(0);
		}

		for (int i = 0; i < count; i++) {
			final int length = fields[i].length;
			out.write(fields[i], 0, length);
		}

	}

	/**
	 * Gets the value of the requested field.
	 * 
	 * @param pos
	 *            the field index
	 * @return an <code>int</code> value representing the requested field
	 */
	final public int getField(int pos) {
		// Inverse of parseValue for widths up to 4; a 4-byte field with its top bit set comes back
		// negative.
		byte[] f = fields[pos];
		int retVal = 0;

		final int length = f.length;
		for (int i = 0; i < length; i++) {
			retVal |= (f[i] & 0xFF) << (i * 8);
		}

		return retVal;
	}

	/**
	 * Sets the request field.
	 * 
	 * @param pos
	 *            the field index
	 * @param b
	 *            the value to set
	 */
	final public void setField(int pos, Object b) {
		// BOOLEAN needs a Boolean and MASK or VALUE needs an Integer, or a ClassCastException is
		// thrown; NONE fields are left untouched.
		try {
			Type t = types[pos];
			if (t == Type.BOOLEAN) {
				final boolean bo = ((Boolean) b).booleanValue();
				parseValue(pos, (bo ? TRUE : FALSE));
			} else if (t == Type.MASK || t == Type.VALUE) {
				final int value = ((Integer) b).intValue();
				parseValue(pos, value);
			}
		} catch (ClassCastException cce) {
			throw cce;
		}
	}

	/**
	 * Sets the request field to the boolean passed. Mask fields are left
	 * unchanged.
	 * 
	 * @param pos
	 *            the field index
	 * @param b
	 *            the value to set
	 */
	final public void setField(int pos, boolean b) {
		// VALUE fields take 1 or 0; MASK and NONE fields are left unchanged.
		Type t = types[pos];
		if (t == Type.BOOLEAN || t == Type.VALUE) {
			parseValue(pos, (b ? TRUE : FALSE));
		}
	}

	/**
	 * Sets the request field to the value specified as int.
	 * 
	 * @param pos
	 *            the field index
	 * @param value
	 *            the value to set
	 */
	final public void setField(int pos, int value) {
		Type t = types[pos];
		if (t == Type.BOOLEAN) {
			// Any nonzero value is stored as 1.
			parseValue(pos, (value == FALSE ? FALSE : TRUE));
		} else if (t == Type.MASK || t == Type.VALUE) {
			parseValue(pos, value);
		}
	}

	/**
	 * Builds the same bytes writeCapability emits, in one array of size + 4 bytes.
	 */
	public byte[] getCapabilityBytes(VDCapabilityList.Format format) {
		int packetLength = CAP_HEAD_LENGTH + size;
		byte[] packet = new byte[packetLength];
		int offset = 0;

		if (format == VDCapabilityList.Format.SIZE_FIRST) {
			Marshall.writeInt2(packet, offset, size + CAP_HEAD_LENGTH);
			offset += 2;
			Marshall.writeInt2(packet, offset, id);
			offset += 2;
		} else if (format == VDCapabilityList.Format.SIZE_SECOND) {
			Marshall.writeInt2(packet, offset, id);
			offset += 2;
			// Only the low 8 bits of the total length fit; the following pad byte stays zero from
			// array creation.
			packet[offset++] = (byte) (size + CAP_HEAD_LENGTH);
			offset++;
		}

		for (int i = 0; i < count; i++) {
			byte[] fieldBytes = fields[i];
			System.arraycopy(fieldBytes, 0, packet, offset, fieldBytes.length);
			offset += fieldBytes.length;
		}

		return packet;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns a new capability with the same id, types and widths; otherCap must have at least
	 * count fields.
	 */
	public VDCapability negotiate(VDCapability otherCap) {
		int[] subsizes = new int[count];
		for (int i = 0; i < count; i++) {
			subsizes[i] = fields[i].length;
		}

		VDCapability returnCap = new VDCapability(id, subsizes, types);

		for (int i = 0; i < count; i++) {
			final int ourField = getField(i);
			final int otherField = otherCap.getField(i);
			int newField = 0;

			final Type fieldType = types[i];

			if (fieldType == Type.VALUE) {
				// VALUE keeps the smaller value, so 5 against 3 gives 3.
				newField = Math.min(ourField, otherField);
			} else if (fieldType == Type.MASK) {
				// MASK keeps the common bits, so 0x0F against 0x3C gives 0x0C.
				newField = ourField & otherField;
			} else if (fieldType == Type.BOOLEAN) {
				// BOOLEAN is 1 only when both sides are nonzero.
				newField = (ourField != FALSE && otherField != FALSE) ? TRUE : FALSE;
			}

			returnCap.parseValue(i, newField);
		}

		return returnCap;
	}

	/**
	 * A class to represent VD capability field types in a type-safe way.
	 */
	static final public class Type {
		/**
		 * Bit mask (bit map) type. Lowest data byte is leftmost.
		 */
		public static final Type MASK = new Type();

		/**
		 * Greatest common subset of supported values.
		 */
		public static final Type VALUE = new Type();

		/**
		 * Boolean truth value
		 */
		public static final Type BOOLEAN = new Type();

		/**
		 * setField never writes NONE fields, and negotiate leaves them 0.
		 */
		public static final Type NONE = new Type();

		/**
		 * Instantiates a new instance of VDCapability.Type (made private to
		 * prevent external instantiation of this class, for type safety).
		 */
		private Type() {
		}
	}

}
