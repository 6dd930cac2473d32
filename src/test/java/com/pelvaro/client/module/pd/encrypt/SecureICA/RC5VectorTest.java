/*
 * Encrypts one 8-byte block of zero bytes under RC5 with a 16-byte key and 12 rounds, driven
 * through the JSAFE cipher interface in CBC mode without padding, and compares the result with a
 * fixed expected block.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import static org.junit.Assert.assertArrayEquals;

import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import org.junit.Test;

/** RC5-32/12/16 as RC5.initialize names it, against the published all-zero test vector. */
public class RC5VectorTest {

    @Test
    public void zeroKeyZeroBlockGivesPublishedCipherText() throws Exception {
        JSAFE_SymmetricCipher cipher = JSAFE_SymmetricCipher.getInstance("RC5-0x10-32-12/CBC/NoPad", "Java");
        JSAFE_SecretKey key = cipher.getBlankKey();
        key.setSecretKeyData(new byte[16], 0, 16);
        cipher.setIV(new byte[8], 0, 8);
        // With an IV of zero bytes, CBC XORs nothing into the first block, so the output is the
        // plain block-cipher result for that block.
        cipher.encryptInit(key, null);
        byte[] out = new byte[8];
        int n = cipher.encryptUpdate(new byte[8], 0, 8, out, 0);
        cipher.encryptFinal(out, n);
        assertArrayEquals(new byte[] {(byte) 0x21, (byte) 0xa5, (byte) 0xdb, (byte) 0xee,
                (byte) 0x15, (byte) 0x4b, (byte) 0x8f, (byte) 0x6d}, out);
    }
}
