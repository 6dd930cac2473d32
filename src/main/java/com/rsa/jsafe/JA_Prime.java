/*
 * Generates probable primes by sieving a window of candidates against small odd primes, then
 * applying a Miller-Rabin test and a Lucas test to each candidate that survives. findPrime can
 * first move the starting value onto an arithmetic progression built from two supplied factors by
 * generateR, using pInvModqTimesp or a mod-8 variant. It then marks a 500-entry table using
 * getNextSmallPrime and findEvenDivisor. Survivors go to rabinTest (RTWithIterationCount,
 * findOddFactor, rabinStep) and then to lucasLehmerTest (findDParam, evaluateJacobi, adjustUV).
 * Callers supply the scratch integers, which the tests overwrite freely, and temporaries are
 * created reflectively from the caller's concrete class.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Prime generation and primality tests.
 *
 */
public final class JA_Prime {

    /**
     * Odd primes from 3 to 251, used both to sieve directly and as trial divisors when
     * getNextSmallPrime searches past the table; 2 is absent because every candidate is kept odd.
     */
    private static short firstSmallPrimes[] = { 3, 5, 7, 11, 13, 17, 19, 23,
            29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97,
            101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163,
            167, 173, 179, 181, 191, 193, 197, 199, 211, 223, 227, 229, 233,
            239, 241, 251 };

    /**
     * Index of 251, the last table entry; getNextSmallPrime switches to searching once its index
     * passes this.
     */
    private static int LAST_INDEX = 52;

    /**
     * Upper limit for sieving primes. Trial division by the table is enough below it because 257
     * squared exceeds this bound, so every odd number that passes is prime.
     */
    private static int MAX_SMALL_PRIME = 65521;

    /**
     * Number of candidates in one sieve window; index k stands for the start value plus k steps.
     */
    private static int PRIME_ROSTER_SIZE = 500;

    /**
     * The value 1, used as the exclusive lower bound when drawing Miller-Rabin bases.
     */
    static JCMPInt One = new JCMPInt();
    
    static {
         try {
            One.setValue(1);
        } catch (JSAFE_InputException e) {
            // We do not expect to be here 
        }
    }

    /**
     * Writes p times the inverse of p modulo q into tO1, a value congruent to 1 modulo q and to 0
     * modulo p; for p=5, q=3 the inverse is 2 and tO1 is 10. Temporaries come from cT and are
     * cleared afterwards; a NullPointerException from clearing is swallowed for the case where
     * newInstance failed before assignment.
     */
    private static void pInvModqTimesp(Class cT, JCMPInteger p, JCMPInteger q,
            JCMPInteger tO1) throws JSAFE_InputException, InstantiationException,
            IllegalAccessException {

        JCMPInteger tO2 = null, tO3 = null;
        try {
            tO2 = (JCMPInteger) cT.newInstance();
            tO3 = (JCMPInteger) cT.newInstance();
            p.modReduce(q, tO2);
            tO2.modInvert(q, tO3);
            tO3.multiply(p, tO1);
        } finally {
            try {
                tO2.clearSensitiveData();
            } catch (NullPointerException e) {
            }
            try {
                tO3.clearSensitiveData();
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Searches upward from the value in JCMPIntP for a probable prime of 101 to 2048 bits, leaving
     * it in JCMPIntP and returning true, or returning false if the window holds none. When Q, R
     * and Aux are all supplied, candidates are restricted to a residue class from generateR and
     * stepped by that modulus; otherwise they are stepped by 2. Q and R are then reused as scratch
     * for the tests, so their values are lost.
     */
    public static boolean findPrime(JCMPInteger JCMPIntP,
            JCMPInteger JCMPIntQ, JCMPInteger JCMPIntR, JCMPInteger JCMPIntAux,
            int iSpecFactor, SecureRandom aSecureRandom) throws JSAFE_InputException {
        int bitLength = JCMPIntP.getBitLength();
        if (bitLength < 101 || bitLength > 2048)
            throw new JSAFE_InputException(
                    "Cannot build a prime, the length is inappropriate.");
        Class cT = JCMPIntP.getClass();
        JCMPInteger tV1 = null, tO1 = null, tV2 = null, tV3 = null;
        try {
            // Forces the start odd, so the step-by-2 case only meets odd candidates.
            JCMPIntP.setBit(0, 1);
            tV1 = (JCMPInteger) cT.newInstance();
            tO1 = (JCMPInteger) cT.newInstance();
            if (JCMPIntQ != null && JCMPIntAux != null && JCMPIntR != null) {
                tV2 = (JCMPInteger) cT.newInstance();
                tV3 = (JCMPInteger) cT.newInstance();
                // tV3 receives the modulus and tV2 the residue that candidates must match.
                if (!generateR(cT, iSpecFactor, tV3, JCMPIntQ, JCMPIntR,
                        JCMPIntAux, tV2))
                    return false;

                // tO1 = p mod R.
                JCMPIntP.modReduce(tV3, tO1);
                // tV2 = tV2 + p - (p mod R).
                tV2.addInPlace(JCMPIntP);
                tV2.subtractInPlace(tO1);
                // Rounding p down to a multiple of R and adding the residue can land below p;
                // adding one more R keeps the start at or above it. Example: R=30, residue 7,
                // p=101 gives 101-11+7=97, which is below 101, so p becomes 127, and 127 mod 30 is
                // 7.
                if (JCMPIntP.compareTo(tV2) > 0) {
                    tV2.add(tV3, JCMPIntP);
                } else {
                    JCMPIntP.setValue(tV2);
                }

                // If p is even, then p = p + R; give up if R is even too.
                if (JCMPIntP.getBit(0) == 0) {
                    if (tV3.getBit(0) == 0)
                        return false;
                    JCMPIntP.addInPlace(tV3);
                }

                // R = 2R, so that stepping by R keeps p odd.
                if (tV3.getBit(0) == 1) {
                    tV3.addInPlace(tV3);
                }
            }

            // Generate a prime
            {
                // pTable[k] is set to 1 when the start plus k steps has a small prime factor.
                byte pTable[] = new byte[PRIME_ROSTER_SIZE];
                // Iterator state for getNextSmallPrime: the current prime and the next table
                // index.
                int currentPrime[] = { 0, 0 };     
                do {
                    getNextSmallPrime(currentPrime);
                    tV1.setValue(currentPrime[0]); // set the currentPrime for
                                                    // calculations.
                    JCMPIntP.modReduce(tV1, tO1); // get mod currentprime of P.
                    // Each sieving prime is below 65536, so the remainder fits in an int.
                    byte r2mod[] = tO1.toOctetString();
                    // translate the bytes into an integer.
                    int r2ModInt = 0;
                    for (int i = 0; i < r2mod.length; i++)
                        r2ModInt = (r2ModInt << 8) + (r2mod[i] & 0x00FF);
                    // A zero remainder means the start itself is divisible, so marking begins at
                    // index 0.
                    int firstOffset = 0;
                    if (r2ModInt != 0) {
                        if (tV3 != null) {
                            // CASE: R is provided.

                            // Find the first index where p plus a multiple of
                            // R is divisible by the current prime. If the
                            // reduction fails, nothing is marked for this prime.
                            firstOffset = findEvenDivisor(tV3, tV1, tV2,
                                    currentPrime[0], r2ModInt, PRIME_ROSTER_SIZE - 1);
                        } else {
                            // CASE: R not provided.
                            if ((r2ModInt & 0x01) == 1) {
                                // Without R the step is 2, so index k is p+2k and needs 2k
                                // congruent to minus the remainder. Odd remainder: prime 7, r=3
                                // gives k=2, and p+4 is divisible. Even remainder: r=4 gives k=5,
                                // and p+10 is divisible.
                                firstOffset = (currentPrime[0] - r2ModInt) / 2;
                            } else {
                                firstOffset = currentPrime[0] - (r2ModInt / 2);
                            }
                        }
                    }

                    // From the first divisible index, every prime-th index is divisible too, since
                    // that many steps add a multiple of the prime.
                    for (int i = firstOffset; i < pTable.length; i += currentPrime[0]) {
                        pTable[i] = 1; // this position is not a prime.
                    }
                } while (currentPrime[0] < JA_Prime.MAX_SMALL_PRIME
                        && currentPrime[0] > 0);

                // Attempt to find a prime inside the region that is not a
                // multiple of the small primes.
                boolean foundPrime = false;
                JCMPInteger tV4 = JCMPIntQ;
                JCMPInteger tV5 = JCMPIntR;
                int beginSkip = 0;
                // beginSkip counts the steps since p was last moved, so at each unmarked index p
                // equals the start plus k steps.
                for (int k = 0; k < pTable.length; k++) {
                    if (pTable[k] != 0) {
                        beginSkip++;
                    } else {
                        // Advance p to this candidate, then test it.
                        if (tV3 != null) {
                            // R times the number of skipped steps moves p onto index k.
                            tV1.setValue(beginSkip);

                            tV3.multiply(tV1, tV2);

                            JCMPIntP.addInPlace(tV2);
                        } else {
                            JCMPIntP.addInPlace(beginSkip << 1);
                        }

                        // Skip candidates congruent to 1 modulo the auxiliary value.
                        if (JCMPIntAux != null) {
                            JCMPIntP.modReduce(JCMPIntAux, tO1);
                            tV1.setValue(1);
                            if (tV1.compareTo(tO1) == 0) {
                                // Resetting to 1 accounts for the step to the next index, since p
                                // already sits on this one.
                                beginSkip = 1;
                                continue;
                            }
                        }
                        // Without R the caller's Q and R are null, so scratch integers are
                        // created; when they are supplied they are overwritten here.
                        if (tV4 == null) {
                            tV4 = (JCMPInteger) cT.newInstance();
                        }
                        if (tV5 == null) {
                            tV5 = (JCMPInteger) cT.newInstance();
                        }
                        if (tV2 == null) {
                            tV2 = (JCMPInteger) cT.newInstance();
                        }
                        // Miller-Rabin runs first; the Lucas test runs only on candidates that
                        // pass it.
                        if (rabinTest(JCMPIntP, tV1, tO1, tV4, aSecureRandom)) {
                            if (lucasLehmerTest(cT, JCMPIntP, tV1, tO1, tV4, tV5, tV2)) {
                                foundPrime = true;
                                break;
                            }
                        }
                        beginSkip = 1;
                    }
                }

                // On false, p has been moved to the last unmarked candidate reached rather than
                // left at the start.
                return (foundPrime);
            }
        } catch (InstantiationException e) {
            // Failures creating temporaries or in the arithmetic are rethrown as a
            // JSAFE_InputException with one fixed message.
            throw new JSAFE_InputException("Could not build a prime.");
        } catch (IllegalAccessException e) {
            throw new JSAFE_InputException("Could not build a prime.");
        } catch (JSAFE_Exception e) {
            throw new JSAFE_InputException("Could not build a prime.");
        } finally {
            // Temporaries are cleared on every exit, including the early returns.
            if (tV1 != null)
                tV1.clearSensitiveData();
            if (tO1 != null)
                tO1.clearSensitiveData();
            if (tV2 != null)
                tV2.clearSensitiveData();
            if (tV3 != null)
                tV3.clearSensitiveData();
        }
    }

    /**
     * Advances current, a pair of prime and next table index, to the next odd prime. Within the
     * table it returns firstSmallPrimes[index]; past it, it tries odd numbers from current+2 by
     * trial division against the whole table. Example: after 251 the index is 53, and 253 = 11·23
     * and 255 are rejected before 257 is returned. If the search passes MAX_SMALL_PRIME the pair
     * is reset to 0,0.
     */
    static void getNextSmallPrime(int []current) {

        if (current[1] > LAST_INDEX) {
            if (current[0] < MAX_SMALL_PRIME) {
                // Search the odd numbers past the table.
                current[0] = current[0] + 2;
                boolean found ;

                while (true) {
                    found = true;
                    for (int p = 0 ; p <= LAST_INDEX; p++) {
                        if (current[0] % firstSmallPrimes[p] == 0) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        return;
                    } else {
                        current[0] = current[0] + 2;
                        if (current[0] > MAX_SMALL_PRIME)
                            break;
                    }
                }
            }
            // We are out of primes.
            current[0] = 0;
            current[1] = 0;
            return;
        } else {
            // Take the next prime from the table.
            current[0] = firstSmallPrimes[current[1]];
            current[1] = current[1] + 1;
        }
    }

    /**
     * Fermat check of a: for the bases 3, 5, 7 and 11 it computes base^a mod a into c and requires
     * it to equal the base; b and c are overwritten. Returns false at the first base that fails.
     */
    public static boolean fermatTest(JCMPInteger a, JCMPInteger b,
            JCMPInteger c) throws JSAFE_InputException {
        boolean rVal = false;
        int i = 0;
        while (i < 4) {
            b.setValue(firstSmallPrimes[i]);
            b.modExp(a, a, c);
            if (c.compareTo(b) != 0)
                return rVal;
            i++;
        }
        rVal = true;
        return rVal;
    }

    /**
     * Builds the modulus a and residue t3 that restrict candidates, choosing the variant by the
     * parity of d: odd d takes the odd case, and even d takes the mod-8 case, which is refused
     * when q equals p. Any failure, including a non-invertible value, yields false rather than an
     * exception.
     */
    private static boolean generateR(Class cT, int iSpecFactor, JCMPInteger a,
            JCMPInteger q, JCMPInteger p, JCMPInteger d, JCMPInteger t3) {
        boolean result = false;
        try {
            if (d.getBit(0) == 0) {
                if (q.compareTo(p) == 0)
                    result = false;
                else
                    result = generateR_EvenExpCase(cT, iSpecFactor, a, q, p, t3);
            } else
                result = generateR_OddExpCase(cT, a, q, p, t3);
        } catch (JSAFE_Exception t) {
            result = false;
        } catch (IllegalAccessException t) {
            result = false;
        } catch (InstantiationException t) {
            result = false;
        }

        return result;
    }

    /**
     * Sets a to q·p and t to a residue congruent to 1 modulo q and to -1 modulo p, so a candidate
     * with that residue has q dividing it minus one and p dividing it plus one. Example: q=3, p=5
     * gives a=15, t1=10, t2=6, t=4; 4-1 is divisible by 3 and 4+1 by 5.
     */
    private static boolean generateR_OddExpCase(Class cT, JCMPInteger a,
            JCMPInteger q, JCMPInteger p, JCMPInteger t) {
        JCMPInteger t1 = null, t2 = null;
        try {
            t1 = (JCMPInteger) cT.newInstance();
            t2 = (JCMPInteger) cT.newInstance();
            q.multiply(p, a);
            pInvModqTimesp(cT, p, q, t1);
            pInvModqTimesp(cT, q, p, t2);
            // Both terms lie below a, so adding a once when t1 < t2 makes the difference
            // non-negative and below a.
            if (t1.compareTo(t2) < 0)
                t1.addInPlace(a);
            t1.subtract(t2, t);
        } catch (InstantiationException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (JSAFE_Exception e) {
            return false;
        } finally {
            try {
                t1.clearSensitiveData();
            } catch (NullPointerException e) {
            }
            try {
                t2.clearSensitiveData();
            } catch (NullPointerException e) {
            }
        }
        return true;
    }

    /**
     * Sets a to 8·q·p and t to a residue congruent to iSpecFactor modulo 8, to 1 modulo q and to
     * -1 modulo p. Each term is zero modulo the other two moduli: t3 carries iSpecFactor times the
     * inverse of q·p modulo 8, t4 is 8p times its inverse modulo q, and t5 is 8q times its inverse
     * modulo p. q·p must be odd for its inverse modulo 8 to exist.
     */
    private static boolean generateR_EvenExpCase(Class cT, int iSpecFactor,
            JCMPInteger a, JCMPInteger q, JCMPInteger p, JCMPInteger t)
            throws JSAFE_InputException, InstantiationException,
            IllegalAccessException {
        JCMPInteger tf1 = (JCMPInteger) cT.newInstance();
        JCMPInteger t6 = (JCMPInteger) cT.newInstance();
        JCMPInteger t2 = (JCMPInteger) cT.newInstance();
        JCMPInteger t3 = (JCMPInteger) cT.newInstance();
        JCMPInteger t4 = (JCMPInteger) cT.newInstance();
        JCMPInteger t5 = (JCMPInteger) cT.newInstance();
        q.multiply(p, t6);
        tf1.setValue(8);
        t6.modReduce(tf1, t2);
        t2.modInvert(tf1, t3);
        t3.multiply(t6, t2);
        t6.multiply(tf1, a);
        t6.setValue(iSpecFactor);
        t2.multiply(t6, t3);
        p.multiply(tf1, t6);
        t6.modReduce(q, t2);
        t2.modInvert(q, t6);
        t6.multiply(tf1, t2);
        t2.multiply(p, t4);
        q.multiply(tf1, t6);
        t6.modReduce(p, t2);
        t2.modInvert(p, t6);
        t6.multiply(tf1, t2);
        t2.multiply(q, t5);
        t3.add(t4, t);
        // Adding a once when t3+t4 is below t5 keeps the subtraction non-negative without changing
        // any of the three congruences.
        if (t.compareTo(t5) < 0)
            t.addInPlace(a);
        t.subtractInPlace(t5);
        return true;
    }

    /**
     * Returns the smallest i from 1 at which r2ModInt plus i times (a mod currentPrime) is
     * divisible by currentPrime, that is, where the start plus i·R has that factor. If none is
     * found up to upperBound it returns upperBound+1, outside the table. Example: prime 7,
     * remainder 3, R mod 7 = 2 gives sums 5 then 0, so i=2. When R is a multiple of the prime the
     * sum never reaches zero. t2 is overwritten.
     */
    private static int findEvenDivisor(JCMPInteger a, JCMPInteger tV1,
            JCMPInteger t2, int currentPrime, int r2ModInt, int upperBound) {
        try {
            a.modReduce(tV1, t2);
            byte r2mod[] = t2.toOctetString();
            // translate the bytes into an integer.
            int r2ModInt_r = 0;
            for (int i = 0; i < r2mod.length; i++)
                r2ModInt_r = (r2ModInt_r << 8) + (r2mod[i] & 0x00FF);
            int i = 1;
            int tempMod = (r2ModInt + r2ModInt_r) % currentPrime;
            while (tempMod != 0 && i <= upperBound) {
                tempMod = (tempMod + r2ModInt_r) % currentPrime;
                i++;
            }
            return (i);
        } catch (JSAFE_Exception jE) {
            return upperBound + 1;
        }
    }

    /**
     * Miller-Rabin with the size-based default round count; tV1, tO1 and tV2 are scratch.
     */
    public static boolean rabinTest(JCMPInteger n, JCMPInteger tV1,
            JCMPInteger tO1, JCMPInteger tV2, SecureRandom aSecureRandom) {
        return (RTWithIterationCount(n, tV1, tO1, tV2, aSecureRandom, -1));
    }

    /**
     * Runs iters Miller-Rabin rounds on n with random bases, or 8 rounds (6 above 1536 bits) when
     * iters is -1. tV1 holds the odd part of n-1, tO1 each base and tV2 each round's power.
     * Returns false at the first failing round, for even n, or on an arithmetic error.
     */
    public static boolean RTWithIterationCount(JCMPInteger n, JCMPInteger tV1,
            JCMPInteger tO1, JCMPInteger tV2, SecureRandom aSecureRandom,
            int iters) {
        int biRabin_Induced_Count = 0;
        byte rjB[] = null;
        try {
            int nBitLen = n.getBitLength();
            if (iters == -1) {
                // Default count depends on the size of n.
                iters = 8;
                if (n.getBitLength() > 1536)
                    iters = 6;
            }
            // Example: 1025 bits leaves one bit in the top byte, so the mask is 0xFF>>7 = 1; a
            // length that is a multiple of 8 bits keeps the full 0xFF.
            int mBitLenMod8 = nBitLen % 8;
            mBitLenMod8 = 8 - mBitLenMod8;
            // Mask for the top byte, so candidates have no more bits than n.
            int byt = (0xFF) >> (mBitLenMod8 == 8 ? 0 : mBitLenMod8);
            int valq = findOddFactor(n, tV1);
            if (valq < 0) {
                return (false);
            }
            int position = 0;
            rjB = n.toOctetString();
            if (aSecureRandom == null)
                aSecureRandom = new SecureRandom(rjB);
            // The bytes of n are added to the generator's seed, and rjB then serves as the buffer
            // for each base.
            aSecureRandom.setSeed(rjB);
            while (position < iters) {
                do {
                    aSecureRandom.nextBytes(rjB);
                    // Count the number of times we need to call NPRG.
                    biRabin_Induced_Count++;
                    rjB[0] = (byte) (rjB[0] & byt);
                    tO1.setValue(rjB,0,rjB.length);
                    // The random byte array must be within bounds.
                } while (tO1.compareTo(n) >= 0 || tO1.compareTo(One) <= 0);
                if (!rabinStep(n, tV1, tO1, tV2, valq)) {
                    return false;
                }
                position++;
            }
            return true;
        } catch (JSAFE_Exception jE) {
            jE.printStackTrace();
            return false;
        } finally {
            // Extra draws pad the total number of nextBytes calls to a multiple of 6: after 8
            // draws, 8 mod 6 is 2, so four more are taken at counts 2 to 5. With no draws the loop
            // is skipped.
            for (int finalCount = (biRabin_Induced_Count) % 6; finalCount != 0 && finalCount < 6; finalCount++) {
                if (rjB == null)
                    rjB = new byte[1];
                aSecureRandom.nextBytes(rjB);
            }
            if (rjB != null)
                JSAFE_Obfuscator.overwrite(rjB);
        }
    }

    /**
     * One Miller-Rabin round for base tO1, with tV1 the odd part d of n-1 and valq the count of
     * factors of two. Computes base^d mod n, then squares up to valq-1 times: reaching n-1 at any
     * point passes, a first power of 1 passes, and anything else fails, including 1 appearing
     * after a squaring.
     */
    static boolean rabinStep(JCMPInteger n, JCMPInteger tV1, JCMPInteger tO1, JCMPInteger tV2,
            int valq) {
        try {
            tO1.modExp(tV1, n, tV2);
            int i = 0;
            // The code treats bit length 1 as the values 0 and 1, so this loops until the power is
            // one of them.
            while (tV2.getBitLength() != 1) {
                // Adding 1 and comparing with n checks for n-1 without a separate constant; the 1
                // is taken off again before squaring.
                tV2.addInPlace(1);
                if (tV2.compareTo(n) == 0)
                    return true;
                i++;
                if (i >= valq)
                    return false;
                tV2.subtractInPlace(1);
                tV2.modMultiply(tV2, n, tO1);
                tV2.setValue(tO1);
            }
            // Only a power of 1 before any squaring passes; 1 after a squaring means a square root
            // of 1 other than ±1 was found.
            if (i == 0 && tV2.getBit(0) == 1) {
                return true;
            }
        } catch (JSAFE_Exception t) {
            return false;
        }
        return false;
    }
    /**
     * Writes n-1 = 2^valq·t into t by stripping trailing zero bits and returns valq. Example: n=13
     * gives 12 = 2^2·3, so t=3 and 2 is returned. An even n, whose n-1 is odd, returns -1, as does
     * an arithmetic error.
     */
    static int findOddFactor(JCMPInteger n, JCMPInteger t) {
        try {
            t.setValue(n);
            t.subtractInPlace(1);
            int valq = 0;
            while (t.getBit(valq) == 0)
                valq++;
            if (valq == 0)
                return -1;
            t.shiftRightByBits(valq);
            return valq;
        } catch (JSAFE_Exception e) {
            return -1;
        }
    }

    /**
     * Lucas probable-prime test with P=1 and the D chosen by findDParam. Starting from U=V=1 at
     * index 1, it walks the bits of n+1 below the top one through adjustUV, which doubles the
     * index and adds one where the bit is set. It passes only when U at index n+1 is 0 modulo n.
     * t1 holds D, t2 holds n+1, t3 holds (n+1)/2, and t4 and t5 hold U and V.
     */
    static boolean lucasLehmerTest(Class cT, JCMPInteger n, JCMPInteger t1, JCMPInteger t2,
            JCMPInteger t3, JCMPInteger t4, JCMPInteger t5) {
        JCMPInteger u = null;
        JCMPInteger v = null;
        try {
            if (!findDParam(n, t1, t2, t3, t4))
                return false;
            u = (JCMPInteger) cT.newInstance();
            v = (JCMPInteger) cT.newInstance();
            t2.setValue(n);
            t2.addInPlace(1);
            int p = t2.getBitLength();
            t3.setValue(t2);
            // (n+1)/2 is the inverse of 2 modulo odd n, since 2·(n+1)/2 = n+1 ≡ 1; adjustUV
            // multiplies by it to halve.
            t3.shiftRightByBits(1);
            t4.setValue(1);
            t5.setValue(1);
            for (int temp = p - 2; temp >= 0; temp--) {
                if (!adjustUV(t2.getBit(temp), n, t1, t3, t4, t5, u, v))
                    return false;
            }
            // Zero is recognised by the same one-bit, bit-0-clear form that evaluateJacobi's loop
            // uses.
            if (t4.getBitLength() == 1 && t4.getBit(0) == 0)
                return true;
            return false;
        } catch (JSAFE_Exception t) {
            return false;
        } catch (InstantiationException t) {
            return false;
        } catch (IllegalAccessException t) {
            return false;
        } finally {
            if (u != null)
                u.clearSensitiveData();
            if (v != null)
                v.clearSensitiveData();
        }
    }

    /**
     * Picks D from 5, -7, 9, -11, ... as the first with Jacobi symbol (D/n) = -1, storing |D| in
     * t2 and D in t1, with a negative D held as n-|D|; s tracks the sign. Example: if 5 fails, the
     * next try is t1 = n-7.
     */
    static boolean findDParam(JCMPInteger n, JCMPInteger t1, JCMPInteger t2,
            JCMPInteger t3, JCMPInteger t4) {
        try {
            t2.setValue(5);
            t1.setValue(5);
            int s = 1;
            while (!(evaluateJacobi(t1, n, t3, t4) == -1)) {
                t2.addInPlace(2);
                s *= -1;
                if (s == -1)
                    n.subtract(t2, t1);
                else
                    t1.setValue(t2);
            }
            // evaluateJacobi consumes its first argument, so t1 is rebuilt from t2 and s once the
            // loop ends.
            if (s == -1)
                n.subtract(t2, t1);
            else
                t1.setValue(t2);
        } catch (JSAFE_Exception t) {
            return false;
        }
        return true;
    }

    /**
     * Computes the Jacobi symbol (a/m) by the binary method. It strips factors of two from a,
     * flipping the sign for an odd count when b is 3 or 5 mod 8, flips again when a and b are both
     * 3 mod 4, then moves to (b mod a, a). It ends when a reaches zero; if b is then above 1 the
     * two share a factor and 0 is returned. a and b are overwritten, and an arithmetic error
     * yields 1.
     */
    static int evaluateJacobi(JCMPInteger a, JCMPInteger m, JCMPInteger b,
            JCMPInteger t) {
        try {
            b.setValue(m);
            int MneqL = 1;
            while (a.getBitLength() != 1 || a.getBit(0) != 0) {
                int k = 0;
                while (a.getBit(k) == 0) {
                    k++;
                }
                a.shiftRightByBits(k);
                // Bits 1 and 2 of an odd b differ exactly when b mod 8 is 3 (011) or 5 (101).
                if ((k & 1) == 1 && b.getBit(1) + b.getBit(2) == 1)
                    MneqL = MneqL * (-1);
                if (a.getBit(1) + b.getBit(1) == 2)
                    MneqL = MneqL * (-1);
                b.modReduce(a, t);
                b.setValue(a);
                a.setValue(t);
            }
            if (b.getBitLength() > 1)
                return 0;
            else
                return MneqL;
        } catch (JSAFE_Exception e) {
            return 1;
        }
    }

    /**
     * One step of the Lucas chain with P=1, t1=D, t2=(n+1)/2, and t3 and t4 holding U and V for
     * index j. Doubling gives U2j = U·V and V2j = (V²+D·U²)/2; a nonzero k then gives Uj+1 =
     * (U+V)/2 and Vj+1 = (D·U+V)/2, all modulo n. tT and t are scratch, and false signals an
     * arithmetic error.
     */
    static boolean adjustUV(int k, JCMPInteger n, JCMPInteger t1, JCMPInteger t2,
            JCMPInteger t3, JCMPInteger t4, JCMPInteger tT, JCMPInteger t) {
        try {
            t3.multiply(t3, tT);
            t1.multiply(tT, t);
            t4.multiply(t4, tT);
            tT.addInPlace(t);
            t2.modMultiply(tT, n, t);
            t4.modMultiply(t3, n, tT);
            // The new U and V are written only after both are computed, since each formula reads
            // the old values.
            t3.setValue(tT);
            t4.setValue(t);
            if (k != 0) {
                t1.multiply(t3, tT);
                tT.addInPlace(t4);
                t2.modMultiply(tT, n, t);
                t3.add(t4, tT);
                t2.modMultiply(tT, n, t3);
                t4.setValue(t);
            }
        } catch (JSAFE_Exception e) {
            return false;
        }
        return true;
    }

    
}
