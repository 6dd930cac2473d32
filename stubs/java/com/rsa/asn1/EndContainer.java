// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

/** Closes the innermost open SEQUENCE of a container list. */
public class EndContainer extends ASN1Container {
    public EndContainer() {
        super(0, true, 0);
    }

    int tag() {
        return -1;
    }
}
