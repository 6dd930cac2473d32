// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/**
 * A BIT STRING: data holds the bits (without the unused-bits octet), bitCount how many of them
 * count; the last int is kept as given.
 */
public class BitStringContainer extends ASN1Container {
    int bitCount;

    public BitStringContainer(int options, boolean dataPresent, int special, byte[] data,
            int offset, int len, int bitCount, int flag) {
        super(options, dataPresent, special);
        setData(data, offset, len);
        this.bitCount = bitCount;
    }

    int tag() {
        return 0x03;
    }
}
