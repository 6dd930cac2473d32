// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/** An OCTET STRING. */
public class OctetStringContainer extends ASN1Container {
    public OctetStringContainer(int options, boolean dataPresent, int special, byte[] data,
            int offset, int len) {
        super(options, dataPresent, special);
        setData(data, offset, len);
    }

    int tag() {
        return 0x04;
    }
}
