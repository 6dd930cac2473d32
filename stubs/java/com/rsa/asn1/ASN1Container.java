// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/**
 * One element of a container list handed to ASN1.berDecode / ASN1.derEncode. After decoding,
 * data[dataOffset .. dataOffset+dataLen) holds the contents octets (for EncodedContainer the whole
 * encoding) and dataPresent tells whether the element was there. For encoding the same fields
 * give the contents.
 * options: bit 0x10000 (set in 65536, 77824, 130816) marks the element OPTIONAL.
 * special: kept as given; this replacement reads and writes universal tags only.
 */
public abstract class ASN1Container {
    static final int OPTIONAL = 0x10000;

    public byte[] data;
    public int dataOffset;
    public int dataLen;
    public boolean dataPresent;

    final int options;
    final int special;

    protected ASN1Container(int options, boolean dataPresent, int special) {
        this.options = options;
        this.dataPresent = dataPresent;
        this.special = special;
    }

    /** The universal tag byte this element carries; -1 accepts any. */
    abstract int tag();

    boolean isOptional() {
        return (options & OPTIONAL) != 0;
    }

    void setData(byte[] data, int offset, int len) {
        this.data = data;
        this.dataOffset = offset;
        this.dataLen = len;
    }
}
