package com.rsa.jsafe;

import java.io.Serializable;

/**
 * Data object used by JSAFE_Obfuscator
 */
final class ObfuscatorItemFunction implements Serializable {
    /**
     * Selects the array kind: 0 byte[], 1 short[], 2 int[], 3 long[]; after destroy it is 4, which
     * matches no case.
     */
    private int dataType;
    /**
     * Holds an array of the same kind as the data; it stays null until the first performXOR call,
     * and its length is fixed then.
     */
    private Object xor;

    ObfuscatorItemFunction(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Later calls must pass arrays no longer than the first one, or indexing the mask runs past
     * its end.
     */
    void performXOR(Object data) {

        if (xor == null) {

            // generate seed, and xor mask

            // seed the rng

            byte[] seedData = makeByteArray(data, dataType);

            JSAFE_Obfuscator.random.seed(seedData);
            // Overwrites the local seed copy with generator output, so that copy of the data bytes
            // no longer holds them when it is discarded.
            JSAFE_Obfuscator.random.generateRandomBytes(seedData, 0, seedData.length);

            // create XOR mask
            createXOR(data);
        }

        // execute xor
        switch (dataType) {
            case 0: // byte[]
                for (int i = 0; i < ((byte[]) data).length; i++) {
                    ((byte[]) data)[i] ^= ((byte[]) xor)[i];
                }
                break;

            case 1: // short[]
                for (int i = 0; i < ((short[]) data).length; i++) {
                    ((short[]) data)[i] ^= ((short[]) xor)[i];
                }
                break;

            case 2: // int[]
                for (int i = 0; i < ((int[]) data).length; i++) {
                    ((int[]) data)[i] ^= ((int[]) xor)[i];
                }
                break;

            case 3: // long[]
                for (int i = 0; i < ((long[]) data).length; i++) {
                    ((long[]) data)[i] ^= ((long[]) xor)[i];
                }
                break;
        }
    }

    private void createXOR(Object data) {
        switch (dataType) {
            case 0: // byte[]
                xor = JSAFE_Obfuscator.random.generateRandomBytes(((byte[]) data).length);
                break;

            case 1: // short[]
                xor = new short[((short[]) data).length];
                for (int i = 0; i < ((short[]) xor).length; i++) {
                    ((short[]) xor)[i] = JSAFE_Obfuscator.random.nextShort();
                }
                break;

            case 2: // int[]
                xor = new int[((int[]) data).length];
                for (int i = 0; i < ((int[]) xor).length; i++) {
                    ((int[]) xor)[i] = JSAFE_Obfuscator.random.nextInt();
                }
                break;

            case 3: // long[]
                xor = new long[((long[]) data).length];
                for (int i = 0; i < ((long[]) xor).length; i++) {
                    ((long[]) xor)[i] = JSAFE_Obfuscator.random.nextLong();
                }
                break;
        }
    }


    /**
     * Packs up to 56 bytes of data, big-endian, into a zero-filled buffer used only as seed
     * material; an unknown type yields null.
     */
    private static byte[] makeByteArray(Object data, int dataType) {

        int limit;
        int j = 0;
        byte[] ret = new byte[56];

        switch (dataType) {

            case 0: // byte[]
                limit = ((byte[]) data).length < ret.length ? ((byte[]) data).length : ret.length;
                System.arraycopy(data, 0, ret, 0, limit);
                break;

            case 1: // short[], big-endian
                // For example, a short[] of length 5 gives limit 10, filling bytes 0–9; 28 or more
                // shorts fill all 56 bytes.
                limit = ((short[]) data).length < ret.length / 2 ? ((short[]) data).length * 2 : ret.length;
                for (int i = 0; i < limit; i += 2) {
                    ret[i] = (byte) (((short[]) data)[j] >>> 8);
                    ret[i + 1] = (byte) ((short[]) data)[j];
                    j++;
                }
                break;

            case 2: // int[], big-endian
                // For example, an int[] of length 3 gives limit 12, so bytes 12–55 stay zero; 14
                // or more ints fill the buffer.
                limit = ((int[]) data).length < ret.length / 4 ? ((int[]) data).length * 4 : ret.length;
                for (int i = 0; i < limit; i += 4) {
                    ret[i] = (byte) (((int[]) data)[j] >>> 24);
                    ret[i + 1] = (byte) (((int[]) data)[j] >>> 16);
                    ret[i + 2] = (byte) (((int[]) data)[j] >>> 8);
                    ret[i + 3] = (byte) ((int[]) data)[j];
                    j++;
                }
                break;

            case 3: // long[], big-endian
                // At most 7 longs fit into the 56-byte buffer.
                limit = ((long[]) data).length < ret.length / 8 ? ((long[]) data).length * 8 : ret.length;
                for (int i = 0; i < limit; i += 8) {
                    ret[i] = (byte) (((long[]) data)[j] >>> 56);
                    ret[i + 1] = (byte) (((long[]) data)[j] >>> 48);
                    ret[i + 2] = (byte) (((long[]) data)[j] >>> 40);
                    ret[i + 3] = (byte) (((long[]) data)[j] >>> 32);
                    ret[i + 4] = (byte) (((long[]) data)[j] >>> 24);
                    ret[i + 5] = (byte) (((long[]) data)[j] >>> 16);
                    ret[i + 6] = (byte) (((long[]) data)[j] >>> 8);
                    ret[i + 7] = (byte) ((long[]) data)[j];
                    j++;
                }
                break;

            default:
                ret = null;
                break;
        }

        return ret;
    }

    protected void destroy() {
        if (xor != null) JSAFE_Obfuscator.overwrite(xor);
        dataType = 4;
        xor = null;
    }
}
