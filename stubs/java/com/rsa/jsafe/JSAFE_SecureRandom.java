// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The "MD5Random" generator on the "Java" device: a 16-byte state digested with JA_MD5.
 * Seeding replaces the state by MD5(state || seed); each output block is
 * MD5(state || counter) with a 64-bit counter that then advances.
 */
public class JSAFE_SecureRandom extends SecureRandom {
    private static final String ALGORITHM = "MD5Random";

    private final Md5Spi generator;

    private JSAFE_SecureRandom(Md5Spi generator) {
        super(generator, null);
        this.generator = generator;
    }

    /** Only "MD5Random" on the "Java" device exists. */
    public static SecureRandom getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        if (!ALGORITHM.equals(algorithm) || !"Java".equals(device))
            throw new NoSuchAlgorithmException(algorithm + " is not available on device " + device);
        return new JSAFE_SecureRandom(new Md5Spi());
    }

    /** Rebuilds a generator from its algorithm name and serializeRandom() state. */
    static JSAFE_SecureRandom deserializeRandom(String algorithm, byte[] state) {
        if (!ALGORITHM.equals(algorithm) || state == null || state.length != 24)
            return null;
        Md5Spi g = new Md5Spi();
        System.arraycopy(state, 0, g.state, 0, 16);
        long c = 0;
        for (int i = 16; i < 24; i++)
            c = (c << 8) | (state[i] & 0xff);
        g.counter = c;
        return new JSAFE_SecureRandom(g);
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }

    public String getDevice() {
        return "Java";
    }

    /** Seeds the generator from the platform's entropy source and the clock. */
    public void autoseed() {
        byte[] seed = new SecureRandom().generateSeed(32);
        setSeed(seed);
        setSeed(longBytes(System.nanoTime() ^ System.currentTimeMillis()));
    }

    /** The generator state: 16 state bytes then the 8-byte counter. */
    byte[] serializeRandom() {
        synchronized (generator) {
            byte[] out = new byte[24];
            System.arraycopy(generator.state, 0, out, 0, 16);
            System.arraycopy(longBytes(generator.counter), 0, out, 16, 8);
            return out;
        }
    }

    private static byte[] longBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    /** The generator proper (SecureRandom hands setSeed/nextBytes to it). */
    private static final class Md5Spi extends SecureRandomSpi {
        private final JA_MD5 md5 = new JA_MD5();
        final byte[] state = new byte[16];
        long counter;

        protected synchronized void engineSetSeed(byte[] seed) {
            md5.digestInit();
            md5.digestUpdate(state, 0, 16);
            md5.digestUpdate(seed, 0, seed.length);
            md5.digestFinal(state, 0);
        }

        protected synchronized void engineNextBytes(byte[] out) {
            byte[] block = new byte[16];
            for (int pos = 0; pos < out.length; pos += 16) {
                md5.digestInit();
                md5.digestUpdate(state, 0, 16);
                md5.digestUpdate(longBytes(counter++), 0, 8);
                md5.digestFinal(block, 0);
                System.arraycopy(block, 0, out, pos, Math.min(16, out.length - pos));
            }
            java.util.Arrays.fill(block, (byte) 0);
        }

        protected byte[] engineGenerateSeed(int numBytes) {
            return new SecureRandom().generateSeed(numBytes);
        }
    }
}
