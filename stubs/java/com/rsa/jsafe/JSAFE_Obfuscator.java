// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
// It masks key arrays in memory (XOR with a random mask, through ObfuscatorItemFunction).
// It hides no strings and contains no decoder of hidden text.
package com.rsa.jsafe;

import java.security.SecureRandom;
import java.util.IdentityHashMap;
import java.util.Map;

/** Registry of masked key arrays: register, copy, deregister and overwrite them. */
final class JSAFE_Obfuscator {

    /** Source of the masks (ObfuscatorItemFunction seeds it and draws from it). */
    static final MaskRandom random = new MaskRandom();

    private static final Map<Object, ObfuscatorItem> items = new IdentityHashMap<>();

    private JSAFE_Obfuscator() {
    }

    static ObfuscatorItem register(byte[] data) {
        return add(data, 0);
    }

    static ObfuscatorItem register(int[] data) {
        return add(data, 2);
    }

    static ObfuscatorItem register(long[] data) {
        return add(data, 3);
    }

    private static synchronized ObfuscatorItem add(Object data, int type) {
        ObfuscatorItem item = new ObfuscatorItem(data, type);
        items.put(data, item);
        return item;
    }

    static synchronized ObfuscatorItem getObfuscatorItem(Object data) {
        return data == null ? null : items.get(data);
    }

    /**
     * A copy of the array, registered with its own mask and masked as the original is.
     * Null for a null array.
     */
    static Object copy(Object data, ObfuscatorItem item) {
        if (data == null)
            return null;
        boolean masked = item != null && item.getPower();
        if (masked)
            item.deobfuscate();
        Object clear;
        try {
            clear = cloneArray(data);
        } finally {
            if (masked)
                item.obfuscate();
        }
        if (item == null)
            return clear;
        ObfuscatorItem newItem;
        if (clear instanceof byte[])
            newItem = register((byte[]) clear);
        else if (clear instanceof int[])
            newItem = register((int[]) clear);
        else
            newItem = register((long[]) clear);
        if (masked)
            newItem.obfuscate();
        return clear;
    }

    /** Zeroes the array and forgets its mask. */
    static void deregister(Object data, ObfuscatorItem item) {
        overwrite(data);
        synchronized (JSAFE_Obfuscator.class) {
            if (data != null)
                items.remove(data);
        }
        if (item != null)
            item.overwrite();
    }

    static void deregisterOrOverwrite(int[] data, ObfuscatorItem item) {
        deregister(data, item);
    }

    /** Zeroes a primitive array (byte, short, int, long, char); other objects are left alone. */
    static void overwrite(Object data) {
        if (data instanceof byte[])
            java.util.Arrays.fill((byte[]) data, (byte) 0);
        else if (data instanceof int[])
            java.util.Arrays.fill((int[]) data, 0);
        else if (data instanceof long[])
            java.util.Arrays.fill((long[]) data, 0L);
        else if (data instanceof short[])
            java.util.Arrays.fill((short[]) data, (short) 0);
        else if (data instanceof char[])
            java.util.Arrays.fill((char[]) data, (char) 0);
    }

    private static Object cloneArray(Object data) {
        if (data instanceof byte[])
            return ((byte[]) data).clone();
        if (data instanceof int[])
            return ((int[]) data).clone();
        if (data instanceof long[])
            return ((long[]) data).clone();
        throw new IllegalArgumentException("not a registered array type");
    }

    /** Random source of the masks, over java.security.SecureRandom. */
    static final class MaskRandom {
        private final SecureRandom rng = new SecureRandom();

        synchronized void seed(byte[] seed) {
            rng.setSeed(seed);
        }

        synchronized void generateRandomBytes(byte[] out, int offset, int len) {
            byte[] tmp = new byte[len];
            rng.nextBytes(tmp);
            System.arraycopy(tmp, 0, out, offset, len);
        }

        synchronized byte[] generateRandomBytes(int len) {
            byte[] out = new byte[len];
            rng.nextBytes(out);
            return out;
        }

        synchronized short nextShort() {
            return (short) rng.nextInt();
        }

        synchronized int nextInt() {
            return rng.nextInt();
        }

        synchronized long nextLong() {
            return rng.nextLong();
        }
    }
}
