/*
 * Static helpers that encode little-endian integers and length-prefixed byte blocks into a buffer
 * the caller supplies. Each writer returns the offset just past what it wrote, so calls can be
 * chained, and the getVar methods give the sizes the writers will use.
 */
package com.pelvaro.sdk.cgp.util;

public final class Marshall {

    public static final int MAX_VAR_LEN = 0x7fff;

    private Marshall() {
    }

    public static int getVarDataLength(int i) {
        return getVarLenLength(i) + i;
    }

    /**
     * Total bytes writeVarData writes for this buffer, e.g. 200 data bytes plus a 2-byte prefix
     * gives 202.
     */
    public static int getVarDataLength(byte[] buffer) {
        int i = buffer.length;
        return i + getVarLenLength(i);
    }

    /**
     * One prefix byte for lengths 0 to 127 and two otherwise; e.g. 127 gives 1 and 128 gives 2.
     */
    public static int getVarLenLength(int i) {
        return (i & 0x7f) != i ? 2 : 1;
    }

    /**
     * Low byte first: 0x1234 at offset 0 writes 0x34 then 0x12 and returns 2; the buffer needs
     * room for two bytes from i.
     */
    public static int writeUint16(byte[] buffer, int i, int j) {
        buffer[i++] = (byte) (j & 0xff);
        buffer[i++] = (byte) (j >> 8 & 0xff);
        return i;
    }

    public static int writeUint32(byte[] buffer, int i, int j) {
        buffer[i++] = (byte) (j & 0xff);
        buffer[i++] = (byte) (j >> 8 & 0xff);
        buffer[i++] = (byte) (j >> 16 & 0xff);
        buffer[i++] = (byte) (j >> 24 & 0xff);
        return i;
    }

    public static int writeVarData(byte[] buffer, int i, byte[] data) {
        return writeVarData(buffer, i, data, 0, data.length);
    }

    /**
     * Writes the prefix for k, then copies k bytes starting at data[j] right after it.
     */
    public static int writeVarData(byte[] buffer, int i, byte[] data, int j, int k) {
        i = writeVarLength(buffer, i, k);
        System.arraycopy(data, j, buffer, i, k);
        return i + k;
    }

    /**
     * The long form puts the low 7 bits with the top bit set, then the next 8 bits: 300 becomes
     * 0xAC, 0x02 (44 + 2*128), covering lengths up to MAX_VAR_LEN.
     */
    public static int writeVarLength(byte[] buffer, int i, int j) {
        if ((j & 0x7f) != j) {
            buffer[i++] = (byte) ((j & 0x7f) | 0x80);
            buffer[i++] = (byte) (j >> 7 & 0xff);
        } else {
            buffer[i++] = (byte) j;
        }
        return i;
    }
}
