/*
 * Checks that the client's DH class reaches the same shared secret as the JDK's DH KeyAgreement.
 * The JDK side encodes the group as AlgorithmParameters bytes and generates the server's key pair
 * on it. DH receives those encoded parameters and the server's public value, then produces its own
 * public value and secret. The JDK agreement is then finished with the client's public value, and
 * the two secrets are compared as unsigned integers.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.Test;

/** The client's DH (as SecureICAProtocolDriver builds it) agrees with a JDK peer on the server's parameters. */
public class DHAgreementTest {

    @Test
    public void sharedSecretMatchesThePeer() throws Exception {
        // The 1024-bit MODP prime of RFC 2409 (group 2), generator 2.
        BigInteger p = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
                + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
                + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
                + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
        DHParameterSpec spec = new DHParameterSpec(p, BigInteger.valueOf(2));
        AlgorithmParameters encoded = AlgorithmParameters.getInstance("DH");
        encoded.init(spec);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(spec);
        KeyPair server = generator.generateKeyPair();
        // The server's public value is passed without the sign byte that BigInteger.toByteArray
        // adds when the top bit is set.
        byte[] serverPublic = unsigned(((DHPublicKey) server.getPublic()).getY());

        DH client = new DH(new byte[][] {encoded.getEncoded()}, serverPublic, new RNG());
        byte[] clientPublic = client.generatePublicValue();
        byte[] clientSecret = client.calculateSharedSecret();

        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(server.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
                new DHPublicKeySpec(new BigInteger(1, clientPublic), p, spec.getG())), true);
        // The secrets are compared as numbers, so a leading zero byte on either side does not
        // count as a difference.
        assertEquals(new BigInteger(1, agreement.generateSecret()), new BigInteger(1, clientSecret));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // Drops one leading zero byte only, the one toByteArray adds to a positive value whose top
        // bit is set; any other value is returned as it is.
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
