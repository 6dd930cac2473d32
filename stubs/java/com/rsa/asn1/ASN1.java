// Stand-in: a replacement for the missing com.rsa.asn1 package of the third-party JSAFE library,
// written from the callers in this tree (a plain BER decoder / DER encoder); not the original source.
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Decodes BER into, and encodes DER from, a flat container list in which SequenceContainer opens
 * a SEQUENCE and EndContainer closes it. Definite lengths only.
 */
public final class ASN1 {
    private ASN1() {
    }

    /**
     * Fills the containers from the encoding at data[offset]; returns the number of octets read.
     * An OPTIONAL container whose tag does not match, or that finds its SEQUENCE exhausted, is
     * marked not present.
     */
    public static int berDecode(byte[] data, int offset, ASN1Container[] list) throws ASN_Exception {
        if (data == null || list == null)
            throw new ASN_Exception("Nothing to decode");
        int pos = offset;
        Deque<Integer> ends = new ArrayDeque<>();
        for (int i = 0; i < list.length; i++) {
            ASN1Container c = list[i];
            if (c instanceof EndContainer) {
                if (ends.isEmpty())
                    throw new ASN_Exception("EndContainer without an open SEQUENCE");
                int end = ends.pop();
                if (pos != end)
                    throw new ASN_Exception("SEQUENCE length does not match its contents");
                continue;
            }
            int limit = ends.isEmpty() ? data.length : ends.peek();
            // Only a single identifier octet is compared and the next octet is read as the length.
            // BER writes tag numbers of 31 and above with several identifier octets, and that form
            // is not parsed here.
            boolean matches = pos < limit && (c.tag() == -1 || (data[pos] & 0xff) == c.tag());
            if (!matches) {
                if (!c.isOptional())
                    throw new ASN_Exception(pos < limit ? "Unexpected tag" : "Encoding too short");
                c.dataPresent = false;
                c.setData(null, 0, 0);
                if (c instanceof SequenceContainer)
                    i = matchingEnd(list, i);
                continue;
            }
            if (pos + 1 >= limit)
                throw new ASN_Exception("Encoding too short");
            int first = data[pos + 1] & 0xff;
            int hdr;
            int len;
            if (first < 0x80) {
                hdr = 2;
                len = first;
            } else {
                int n = first & 0x7f;
                if (n == 0 || n > 4)
                    throw new ASN_Exception("Unsupported length form");
                if (pos + 2 + n > limit)
                    throw new ASN_Exception("Encoding too short");
                long l = 0;
                for (int k = 0; k < n; k++)
                    l = (l << 8) | (data[pos + 2 + k] & 0xff);
                if (l > Integer.MAX_VALUE)
                    throw new ASN_Exception("Length too large");
                hdr = 2 + n;
                len = (int) l;
            }
            if ((long) pos + hdr + len > limit)
                throw new ASN_Exception("Length exceeds the encoding");
            c.dataPresent = true;
            if (c instanceof SequenceContainer) {
                c.setData(data, pos + hdr, len);
                ends.push(pos + hdr + len);
                pos += hdr;
                continue;
            }
            if (c instanceof EncodedContainer) {
                c.setData(data, pos, hdr + len);
            } else if (c instanceof BitStringContainer) {
                if (len < 1)
                    throw new ASN_Exception("BIT STRING without its unused-bits octet");
                int unused = data[pos + hdr] & 0xff;
                c.setData(data, pos + hdr + 1, len - 1);
                ((BitStringContainer) c).bitCount = (len - 1) * 8 - unused;
            } else {
                c.setData(data, pos + hdr, len);
            }
            pos += hdr + len;
        }
        if (!ends.isEmpty())
            throw new ASN_Exception("SEQUENCE not closed in the container list");
        return pos - offset;
    }

    /** DER of the present containers, in list order. */
    public static byte[] derEncode(ASN1Container[] list) throws ASN_Exception {
        if (list == null)
            throw new ASN_Exception("Nothing to encode");
        Deque<ByteArrayOutputStream> open = new ArrayDeque<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        open.push(out);
        for (int i = 0; i < list.length; i++) {
            ASN1Container c = list[i];
            if (c instanceof EndContainer) {
                if (open.size() < 2)
                    throw new ASN_Exception("EndContainer without an open SEQUENCE");
                byte[] body = open.pop().toByteArray();
                writeTLV(open.peek(), 0x30, body, 0, body.length);
                continue;
            }
            if (!c.dataPresent) {
                if (c instanceof SequenceContainer)
                    i = matchingEnd(list, i);
                continue;
            }
            if (c instanceof SequenceContainer) {
                open.push(new ByteArrayOutputStream());
                continue;
            }
            if (c.data == null && c.dataLen != 0)
                throw new ASN_Exception("Container holds no data");
            if (c instanceof OIDContainer && (c.data == null || c.dataLen == 0))
                throw new ASN_Exception("No OID octets for " + ((OIDContainer) c).transformation);
            if (c instanceof EncodedContainer) {
                if (c.dataLen == 0)
                    throw new ASN_Exception("Encoded container is empty");
                open.peek().write(c.data, c.dataOffset, c.dataLen);
            } else if (c instanceof BitStringContainer) {
                int bits = ((BitStringContainer) c).bitCount;
                int unused = c.dataLen * 8 - bits;
                if (unused < 0 || unused > 7)
                    unused = 0;
                byte[] body = new byte[c.dataLen + 1];
                body[0] = (byte) unused;
                if (c.dataLen > 0)
                    System.arraycopy(c.data, c.dataOffset, body, 1, c.dataLen);
                writeTLV(open.peek(), 0x03, body, 0, body.length);
            } else {
                byte[] src = c.data == null ? new byte[0] : c.data;
                writeTLV(open.peek(), c.tag(), src, c.dataOffset, c.dataLen);
            }
        }
        if (open.size() != 1)
            throw new ASN_Exception("SEQUENCE not closed in the container list");
        return out.toByteArray();
    }

    private static int matchingEnd(ASN1Container[] list, int seq) throws ASN_Exception {
        int depth = 0;
        for (int j = seq; j < list.length; j++) {
            if (list[j] instanceof SequenceContainer)
                depth++;
            else if (list[j] instanceof EndContainer && --depth == 0)
                return j;
        }
        throw new ASN_Exception("SEQUENCE not closed in the container list");
    }

    private static void writeTLV(ByteArrayOutputStream out, int tag, byte[] body, int off, int len) {
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int k = n - 1; k >= 0; k--)
                out.write(len >>> (8 * k));
        }
        out.write(body, off, len);
    }
}
