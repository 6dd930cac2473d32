package com.pelvaro.client.module.pd.encrypt.SecureICA;

import static org.junit.Assert.assertArrayEquals;

import com.rsa.jsafe.JSAFE_SecureRandom;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

/**
 * "MD5Random" as RNG gets it (JSAFE_SecureRandom over the first commit's JA_MD5): the state starts
 * at 16 zero bytes, each seed makes it MD5(state || seed), and each 16-byte output block is
 * MD5(state || 64-bit big-endian counter), the counter starting at 0. Checked against the JDK's MD5.
 */
public class MD5RandomTest {

    @Test
    public void outputIsMd5OfStateAndCounter() throws Exception {
        JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("MD5Random", "Java");
        // 16 + 40 bytes hashes to a message that needs a whole padding block; 16 + 100 spans two blocks.
        byte[] seed1 = new byte[40], seed2 = new byte[100];
        for (int i = 0; i < seed1.length; i++) seed1[i] = (byte) (i * 7 + 1);
        for (int i = 0; i < seed2.length; i++) seed2[i] = (byte) (255 - i * 3);
        random.setSeed(seed1);
        random.setSeed(seed2);
        byte[] out = new byte[40];
        random.nextBytes(out);
        byte[] next = new byte[16];
        random.nextBytes(next);

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] state = new byte[16];
        state = md5.digest(concat(state, seed1));
        state = md5.digest(concat(state, seed2));
        byte[] want = new byte[48];
        for (int block = 0; block < 3; block++)
            System.arraycopy(md5.digest(concat(state, ByteBuffer.allocate(8).putLong(block).array())), 0, want, block * 16, 16);
        assertArrayEquals("three blocks, the last cut to 8 bytes", Arrays.copyOf(want, 40), out);
        assertArrayEquals("a cut block still used up its counter",
                md5.digest(concat(state, ByteBuffer.allocate(8).putLong(3).array())), next);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
