// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.SequenceContainer;
import java.math.BigInteger;

/**
 * Algorithm parameters; "DH" on the "Java" device only. Format "DHParametersBER": one BER
 * SEQUENCE { prime INTEGER, base INTEGER, privateValueLength INTEGER OPTIONAL } (PKCS #3).
 */
public class JSAFE_Parameters extends JSAFE_Object {
    BigInteger prime;
    BigInteger base;
    int privateValueLength;

    private JSAFE_Parameters() {
    }

    public static JSAFE_Parameters getInstance(String algorithm, String device) throws JSAFE_UnimplementedException {
        if (!"DH".equals(algorithm) || !"Java".equals(device))
            throw new JSAFE_UnimplementedException(algorithm + " parameters are not available on device " + device);
        return new JSAFE_Parameters();
    }

    public void setParameterData(String format, byte[][] data)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!"DHParametersBER".equals(format))
            throw new JSAFE_UnimplementedException("Unsupported parameter format: " + format);
        if (data == null || data.length != 1 || data[0] == null)
            throw new JSAFE_InvalidParameterException("DHParametersBER takes one encoding.");
        IntegerContainer p = new IntegerContainer(0, true, 0, 0);
        IntegerContainer g = new IntegerContainer(0, true, 0, 0);
        IntegerContainer l = new IntegerContainer(0x10000, true, 0, 0);
        ASN1Container[] list = { new SequenceContainer(0, true, 0), p, g, l, new EndContainer() };
        try {
            ASN1.berDecode(data[0], 0, list);
        } catch (ASN_Exception e) {
            throw new JSAFE_InvalidParameterException("Invalid DH parameter encoding: " + e.getMessage());
        }
        BigInteger P = integer(p);
        BigInteger G = integer(g);
        int len = 0;
        if (l.dataPresent) {
            BigInteger L = integer(l);
            if (L.signum() < 0 || L.bitLength() > 31)
                throw new JSAFE_InvalidParameterException("Invalid DH private value length.");
            len = L.intValue();
        }
        if (P.signum() <= 0 || P.bitLength() < 2 || G.compareTo(BigInteger.ONE) <= 0 || G.compareTo(P) >= 0
                || len >= P.bitLength())
            throw new JSAFE_InvalidParameterException("Invalid DH parameters.");
        prime = P;
        base = G;
        privateValueLength = len;
    }

    private static BigInteger integer(IntegerContainer c) throws JSAFE_InvalidParameterException {
        if (c.dataLen == 0)
            throw new JSAFE_InvalidParameterException("Empty INTEGER.");
        return new BigInteger(java.util.Arrays.copyOfRange(c.data, c.dataOffset, c.dataOffset + c.dataLen));
    }

    public void clearSensitiveData() {
        prime = null;
        base = null;
        privateValueLength = 0;
    }
}
