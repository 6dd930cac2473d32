// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/** Opens a SEQUENCE; the matching EndContainer in the list closes it. */
public class SequenceContainer extends ASN1Container {
    public SequenceContainer(int options, boolean dataPresent, int special) {
        super(options, dataPresent, special);
    }

    int tag() {
        return 0x30;
    }
}
