// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.SequenceContainer;
import java.math.BigInteger;

/**
 * The PKCS #1 RSAPrivateKey encoding: SEQUENCE { version 0, n, e, d, p, q, dP, dQ, qInv }.
 */
final class JA_RSAPrivateKeyBER {
    private JA_RSAPrivateKeyBER() {
    }

    /** Decodes the encoding at ber[offset] into the key (as the eight CRT values). */
    static void setKeyDataBER(JA_RSAPrivateKey key, byte[] ber, int offset) throws JSAFE_InvalidKeyException {
        IntegerContainer[] ints = new IntegerContainer[9];
        ASN1Container[] list = new ASN1Container[11];
        list[0] = new SequenceContainer(0, true, 0);
        for (int i = 0; i < 9; i++)
            list[i + 1] = ints[i] = new IntegerContainer(0, true, 0, 0);
        list[10] = new EndContainer();
        try {
            ASN1.berDecode(ber, offset, list);
        } catch (ASN_Exception e) {
            throw new JSAFE_InvalidKeyException("Invalid RSA private key BER encoding.");
        }
        // This stub reads exactly nine INTEGERs and accepts only version 0, so the multi-prime
        // form of RSAPrivateKey (version 1 with further primes) fails either the decode or this
        // check.
        if (ints[0].dataLen != 1 || ints[0].data[ints[0].dataOffset] != 0)
            throw new JSAFE_InvalidKeyException("Unsupported RSA private key version.");
        byte[][] values = new byte[8][];
        for (int i = 0; i < 8; i++) {
            IntegerContainer c = ints[i + 1];
            // This stub reads each INTEGER as unsigned, so a value whose DER form is negative is
            // taken as a positive magnitude instead of being rejected.
            byte[] v = new BigInteger(1, java.util.Arrays.copyOfRange(c.data, c.dataOffset, c.dataOffset + c.dataLen)).toByteArray();
            values[i] = (v.length > 1 && v[0] == 0) ? java.util.Arrays.copyOfRange(v, 1, v.length) : v;
        }
        key.setKeyData(values);
    }

    /** The DER encoding of the eight values (unsigned big-endian octets). */
    static byte[] getKeyDataBER(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dP, byte[] dQ,
            byte[] qInv) throws JSAFE_InvalidKeyException {
        byte[][] values = { n, e, d, p, q, dP, dQ, qInv };
        ASN1Container[] list = new ASN1Container[11];
        list[0] = new SequenceContainer(0, true, 0);
        list[1] = new IntegerContainer(0, true, 0, 0);
        for (int i = 0; i < 8; i++) {
            if (values[i] == null)
                throw new JSAFE_InvalidKeyException("Incomplete RSA private key.");
            byte[] tlv = integerTLV(values[i]);
            list[i + 2] = new EncodedContainer(0, true, 0, tlv, 0, tlv.length);
        }
        list[10] = new EndContainer();
        try {
            return ASN1.derEncode(list);
        } catch (ASN_Exception ex) {
            throw new JSAFE_InvalidKeyException("Cannot encode the RSA private key.");
        }
    }

    private static byte[] integerTLV(byte[] unsigned) {
        byte[] body = new BigInteger(1, unsigned).toByteArray();
        int len = body.length;
        byte[] lenBytes = len < 0x80 ? new byte[] { (byte) len }
                : len < 0x100 ? new byte[] { (byte) 0x81, (byte) len }
                : new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
        byte[] out = new byte[1 + lenBytes.length + len];
        out[0] = 0x02;
        System.arraycopy(lenBytes, 0, out, 1, lenBytes.length);
        System.arraycopy(body, 0, out, 1 + lenBytes.length, len);
        return out;
    }
}
