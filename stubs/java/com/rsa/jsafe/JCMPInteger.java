// Stand-in: a replacement for the missing part of the third-party JSAFE library (com.rsa.jsafe),
// written from the callers in this tree; not the original source.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A non-negative multi-precision integer over java.math.BigInteger. Operations of the form
 * a.op(b, r) leave a and b unchanged and store the result in r. obfuscate() keeps the value XOR-
 * masked in memory until deobfuscate().
 */
public abstract class JCMPInteger implements Cloneable, java.io.Serializable {
    BigInteger value = BigInteger.ZERO;
    private BigInteger mask;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** The unsigned big-endian number in data[offset .. offset+len). */
    public void setValue(byte[] data, int offset, int len) throws JSAFE_InputException {
        if (data == null || offset < 0 || len < 0 || offset + len > data.length)
            throw new JSAFE_InputException("Invalid integer octets.");
        set(len == 0 ? BigInteger.ZERO : new BigInteger(1, java.util.Arrays.copyOfRange(data, offset, offset + len)));
    }

    public void setValue(int v) throws JSAFE_InputException {
        set(BigInteger.valueOf(v & 0xffffffffL));
    }

    public void setValue(JCMPInteger other) throws JSAFE_InputException {
        set(other.value);
    }

    void set(BigInteger v) {
        value = v;
        mask = null;
    }

    public int compareTo(JCMPInteger other) {
        return value.compareTo(other.value);
    }

    /** Minimal unsigned big-endian octets (one zero octet for zero). */
    public byte[] toOctetString() throws JSAFE_InputException {
        byte[] b = value.toByteArray();
        if (b.length > 1 && b[0] == 0)
            return java.util.Arrays.copyOfRange(b, 1, b.length);
        return b;
    }

    /** Unsigned big-endian octets left-padded to len; null when the value needs more octets. */
    public byte[] toFixedLenOctetString(int len) throws JSAFE_InputException {
        byte[] b = toOctetString();
        if (b.length > len) {
            if (value.signum() == 0 && len >= 0)
                return new byte[len];
            return null;
        }
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, len - b.length, b.length);
        return out;
    }

    public void add(JCMPInteger b, JCMPInteger r) {
        r.set(value.add(b.value));
    }

    public void addInPlace(JCMPInteger b) {
        set(value.add(b.value));
    }

    public void addInPlace(int b) {
        set(value.add(BigInteger.valueOf(b)));
    }

    /** r = this - b (the integers are non-negative: b must not exceed this). */
    public void subtract(JCMPInteger b, JCMPInteger r) throws JSAFE_InputException {
        BigInteger d = value.subtract(b.value);
        if (d.signum() < 0)
            throw new JSAFE_InputException("Negative result.");
        r.set(d);
    }

    public void subtractInPlace(JCMPInteger b) throws JSAFE_InputException {
        subtract(b, this);
    }

    public void subtractInPlace(int b) throws JSAFE_InputException {
        BigInteger d = value.subtract(BigInteger.valueOf(b));
        if (d.signum() < 0)
            throw new JSAFE_InputException("Negative result.");
        set(d);
    }

    public void multiply(JCMPInteger b, JCMPInteger r) {
        r.set(value.multiply(b.value));
    }

    public void modReduce(JCMPInteger m, JCMPInteger r) throws JSAFE_InputException {
        r.set(value.mod(modulus(m)));
    }

    /** r = this^-1 mod m; false when there is no inverse. */
    public boolean modInvert(JCMPInteger m, JCMPInteger r) throws JSAFE_InputException {
        try {
            r.set(value.modInverse(modulus(m)));
            return true;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    public void modMultiply(JCMPInteger b, JCMPInteger m, JCMPInteger r) throws JSAFE_InputException {
        r.set(value.multiply(b.value).mod(modulus(m)));
    }

    public void modExp(JCMPInteger e, JCMPInteger m, JCMPInteger r) throws JSAFE_InputException {
        r.set(value.modPow(e.value, modulus(m)));
    }

    /** r = this^d mod n computed by the Chinese remainder theorem from p, q, dP, dQ, qInv. */
    public void modExpCRT(JCMPInteger n, JCMPInteger e, JCMPInteger d, JCMPInteger p, JCMPInteger q,
            JCMPInteger dP, JCMPInteger dQ, JCMPInteger qInv, JCMPInteger r)
            throws JSAFE_InputException {
        BigInteger P = modulus(p), Q = modulus(q);
        BigInteger m1 = value.mod(P).modPow(dP.value, P);
        BigInteger m2 = value.mod(Q).modPow(dQ.value, Q);
        BigInteger h = qInv.value.multiply(m1.subtract(m2)).mod(P);
        r.set(m2.add(h.multiply(Q)).mod(modulus(n)));
    }

    /** Bits needed for the value; zero counts as one bit. */
    public int getBitLength() {
        return Math.max(1, value.bitLength());
    }

    public int getBit(int n) {
        return value.testBit(n) ? 1 : 0;
    }

    public void setBit(int n, int bit) {
        set(bit != 0 ? value.setBit(n) : value.clearBit(n));
    }

    public void shiftRightByBits(int n) {
        set(value.shiftRight(n));
    }

    /**
     * Makes this a random prime of the given bit length: a random odd starting value with its top
     * bit set is handed to JA_Prime.findPrime (aux and specFactor passed on). False when no prime
     * was found.
     */
    public boolean generatePrime(int bits, JCMPInteger aux, int specFactor, boolean strong,
            SecureRandom random) {
        if (bits < 2)
            return false;
        BigInteger start = new BigInteger(bits, random).setBit(bits - 1).setBit(0);
        set(start);
        try {
            return JA_Prime.findPrime(this, null, null, aux, specFactor, random);
        } catch (JSAFE_InputException e) {
            return false;
        }
    }

    /** Keeps the value XOR-masked with a random mask. */
    public void obfuscate() {
        if (mask == null) {
            byte[] m = JSAFE_Obfuscator.random.generateRandomBytes(value.bitLength() / 8 + 1);
            mask = new BigInteger(1, m);
            value = value.xor(mask);
        }
    }

    public void deobfuscate() {
        if (mask != null) {
            value = value.xor(mask);
            mask = null;
        }
    }

    public void clearSensitiveData() {
        value = BigInteger.ZERO;
        mask = null;
    }

    private static BigInteger modulus(JCMPInteger m) throws JSAFE_InputException {
        if (m.value.signum() <= 0)
            throw new JSAFE_InputException("Modulus must be positive.");
        return m.value;
    }
}
