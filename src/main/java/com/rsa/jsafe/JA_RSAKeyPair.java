package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

final public class JA_RSAKeyPair extends JSAFE_KeyPair implements JA_AlternateArithmetic, Cloneable, Serializable {


  public JA_RSAKeyPair() {
    super();
    objectStateGen = NOT_INITIALIZED;
  }


  public JA_RSAKeyPair(JA_RSAPublicKey publicKey, JA_RSAPrivateKey privateKey) throws JSAFE_InvalidKeyException {
    super();
    setKeys((JSAFE_PublicKey)publicKey, (JSAFE_PrivateKey)privateKey);
    objectStateGen = NOT_INITIALIZED;
  }


  public String getAlgorithm() {
    return "RSA";
  }


  /**
   * Default arithmetic is used only when setArithmetic was never called.
   */
  private void initializeArithmetic() {
    if (arithmeticClass == null)
      arithmeticClass = JCMPArithmeticClass.getDefaultClass();
  }

  
  public void setArithmetic(Class arithmeticClass) throws JSAFE_InvalidArithmeticException{
    try{
      // The instance only proves the class can be built; a class that is not a JCMPInteger fails
      // the cast with a ClassCastException, which is not caught.
      JCMPInteger tempInteger = (JCMPInteger)arithmeticClass.newInstance();
    }
    catch (InstantiationException i){
      throw new JSAFE_InvalidArithmeticException("Incorrect arithmetic class.");
    }
    catch (IllegalAccessException ia){
      throw new JSAFE_InvalidArithmeticException("Incorrect arithmetic class.");
    }

    this.arithmeticClass = arithmeticClass;
  }


  public void setKeys (JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey) throws JSAFE_InvalidKeyException{
    if ((publicKey instanceof JA_RSAPublicKey) && (privateKey instanceof JA_RSAPrivateKey))
      super.setKeys(publicKey, privateKey);
    else
      throw new JSAFE_InvalidKeyException("Invalid keys for this RSA key pair object.");   
  }


  public void generateStrongInit(JSAFE_Parameters parameters, int[] params, SecureRandom random) throws JSAFE_InvalidParameterException{
    String errString = "Strong RSA key pair gen requires HWRandom or 6 stream X931Random.";
    int i;

    if ((params == null) || (params.length < 1) || (params.length > 2)) {
      generateInit(null, null, null);    // To throw exception from incorrect params
    }
    // generateInit throws for a null or wrongly sized array, so this runs only with one or two
    // values.
    i = params[0];      // To throw exception from incorrect params

    // Unlike generateInit, strong mode never falls back to a previously set random.
    if (random == null) {
      throw new JSAFE_InvalidParameterException(errString);
    }
    this.random = random;
      
    generateInit(null, params, random);
    // Set after generateInit, since generateInit always resets strongFlag to false.
    strongFlag = true;
  }


  public void generateInit(JSAFE_Parameters params, int[] ints, SecureRandom rand) throws JSAFE_InvalidParameterException{
    // Old keys and strong mode are dropped even if the parameters below are rejected.
    clearKeys();
    strongFlag = false;

    if (rand != null)
      this.random = rand;

    if (params != null)
      throw new JSAFE_InvalidParameterException("RSA key pair generation does not use a JSAFE_Parameters object.");

    if ((ints == null) || (ints.length < 1) || (ints.length > 2))
      throw new JSAFE_InvalidParameterException("Incorrect length of key pair gen parameters: expected (modulusLen) or (modulusLen, publicExponent).");

    // Modulus length must lie in 256..2048 bits inclusive.
    if ((ints[0] < 256) || (ints[0] > 2048)) 
      throw new JSAFE_InvalidParameterException("Invalid RSA modulus length. Should be between 256 and 2048 bits.");

    modulusLen = ints[0];
     
    if (ints.length == 2)
      publicExponent = ints[1];
    else
      publicExponent = 17;
     
    // The exponent must be non-negative and odd; 17 is used when only a length is given.
    if ((publicExponent < 0) || ((publicExponent & 1) == 0))
      throw new JSAFE_InvalidParameterException("Invalid public exponent: " + publicExponent + " choose an odd prime.");

    if (this.random == null)
      throw new JSAFE_InvalidParameterException("Need a random object.");

    objectStateGen = INITIALIZED;
  }


  /**
   * Keys are cleared even when this throws.
   */
  public void generateReInit() throws JSAFE_InvalidUseException{
    clearKeys();
    if (objectStateGen != INITIALIZED)
      throw new JSAFE_InvalidUseException("Cannot reInit, object not initialized.");
  }


  public void generate() throws JSAFE_InvalidUseException {
    if (objectStateGen != INITIALIZED)
      throw new JSAFE_InvalidUseException("Cannot generate, object not initialized.");

    initializeArithmetic();

    JCMPInteger p = null, q = null, phi = null, n = null,
                pMinus1  = null, qMinus1 = null, scratch = null,
                d = null, inputNum = null, zero = null, one = null;

    byte[][] keyData = new byte[8][], newKeyData  = new byte[2][];

    JSAFE_PrivateKey privateKey = null;
    JSAFE_PublicKey publicKey = null;
    
    try {
      publicKey = JSAFE_PublicKey.getInstance("RSA", getDevice());
      privateKey = JSAFE_PrivateKey.getInstance("RSA", getDevice());
      inputNum = (JCMPInteger)arithmeticClass.newInstance();
      p =  (JCMPInteger)arithmeticClass.newInstance();
      q =  (JCMPInteger)arithmeticClass.newInstance();
      phi =  (JCMPInteger)arithmeticClass.newInstance();
      n =  (JCMPInteger)arithmeticClass.newInstance();
      pMinus1 =  (JCMPInteger)arithmeticClass.newInstance();
      qMinus1 =  (JCMPInteger)arithmeticClass.newInstance();
      scratch =  (JCMPInteger)arithmeticClass.newInstance();
      d =  (JCMPInteger)arithmeticClass.newInstance();
      zero =  (JCMPInteger)arithmeticClass.newInstance();
      one =  (JCMPInteger)arithmeticClass.newInstance();

      // e is held both here and in publicExponent; relativelyPrimeTest reads the int copy.
      inputNum.setValue(publicExponent);
      // These next two values will never be changed in the algorithm,
      // so we can just allocate once and don't have to re-init.
      zero.setValue(0);
      one.setValue(1);

      // Halves add up to the full length, e.g. 1025 bits gives p 512 bits and q 513 bits.
      int fullLen = modulusLen, halfLen = (fullLen / 2), halfLenPlus = ((fullLen + 1) / 2);
      int X931Reseedcounter = 1;
      byte olditem[] = new byte[1];    // length isn't important for this use

      keyGen: 
      while (true) {
        // Find p
        if (strongFlag && (X931Reseedcounter != 1)) {
          for (; X931Reseedcounter <= 6; X931Reseedcounter++)
            random.nextBytes(olditem);  // waste some bytes for reseeding
        }

        if (!p.generatePrime(halfLen, inputNum, 3, strongFlag, random)) {
          // Failing p makes the next pass draw three throwaway values (counter 4 to 6) before
          // retrying in strong mode.
          X931Reseedcounter = 4;
          continue keyGen;
        }
        p.subtract(one, pMinus1);

        // Make sure gcd(p-1, e) = 1
        pMinus1.modReduce(inputNum, scratch);
        if (!relativelyPrimeTest(scratch)) {
          X931Reseedcounter = 4;
          continue keyGen;
        }

        // Starting at 4 skips the throwaway draws on the first q attempt; each failure sets 1, so
        // a retry draws three values (counter 1 to 3).
        int qReseedCounter = 4;
        while (true) {             // Find q
          if (strongFlag && (qReseedCounter != 4)) {
            if (qReseedCounter >= 4) {  // reseed the X931random here
              for (; qReseedCounter <= 6; qReseedCounter++)
                random.nextBytes(olditem);  // waste some bytes for reseeding
              qReseedCounter = 1;   // clear for next loop
            }

            for (; qReseedCounter <= 3; qReseedCounter++)
              random.nextBytes(olditem);  // waste some bytes for reseeding
          }

          if (!q.generatePrime(halfLenPlus, inputNum, 7, strongFlag, random)) {
            qReseedCounter = 1;
            continue;
          }

          // In strong mode the difference |p - q| must have at least
          // (modulusLen / 2) - 100 bits.
          if (strongFlag) { 
            if (p.compareTo(q) < 0) {
              q.subtract(p, scratch);
            } else {
              p.subtract(q, scratch);
            }
            // Example: a 2048-bit modulus gives halfLen 1024, so |p - q| needs at least 924 bits.
            if (scratch.getBitLength() < (halfLen - 100)) {
              qReseedCounter = 1;
              continue;
            }
          }

          // Make sure gcd(q-1, e) = 1  
          q.subtract(one, qMinus1);
          qMinus1.modReduce(inputNum, scratch);
          if (relativelyPrimeTest(scratch))
            break;
          qReseedCounter = 1;
        }
  
        // phi = (p-1)*(q-1)
        pMinus1.multiply(qMinus1, phi);

        // A failure from here on picks a new p and q without reseeding.
        X931Reseedcounter = 1;

        // Compute the modular inverse of the public exponent (modulo phi)
        // as the private key
        if ((! inputNum.modInvert(phi, d)) || (d.compareTo(zero) == 0))
          continue keyGen;              // Need to find new p and q.

        p.multiply(q, n);      // determine the modulus

        // Round trip of a fixed value catches a pair whose d does not undo e before it is stored.
        if (!testCandidatePair(inputNum, d, n))
          continue keyGen;

        // make sure p is larger than q
        int compare = p.compareTo(q);      // p .. q

        if (compare == 0)              // same, so find a new p and q
          continue keyGen;

        // Swapping pMinus1 with p keeps dP = d mod (p-1) tied to the larger prime, as qInv = q^-1
        // mod p expects p > q.
        if (compare < 0) {
          // need to switch p and q
          JCMPInteger temp = pMinus1;
          pMinus1 = qMinus1;
          qMinus1 = temp;
 
          temp = p;
          p = q;
          q = temp;
        }
        break;
      }

      // store results in the correct spots in the array
      newKeyData[0] = keyData[0] = n.toOctetString();
      newKeyData[1] = keyData[1] = inputNum.toOctetString();
      keyData[2] = d.toOctetString();
      keyData[3] = p.toOctetString();
      keyData[4] = q.toOctetString();

      // the stored precomputed dP and dQ are:
      // dP = d mod (p-1)
      d.modReduce(pMinus1, scratch); 
      keyData[5] = scratch.toOctetString();

      // dQ = d mod (q-1)
      d.modReduce(qMinus1, scratch); 
      keyData[6] = scratch.toOctetString();

      // And qInv = inverse(q mod p)
      q.modInvert(p, scratch); 
      keyData[7] = scratch.toOctetString();

      privateKey.setKeyData("RSAPrivateKeyCRT", keyData);
      publicKey.setKeyData("RSAPublicKey", newKeyData);

      setKeys(publicKey, privateKey);
    }
    catch (JSAFE_Exception e) {
      throw(new JSAFE_InvalidUseException("Could not generate the key pair, try reseeding.")); 
    }
    catch (InstantiationException e) {
      throw (new JSAFE_InvalidUseException("Bad arithmetic class."));
    }
    catch (IllegalAccessException e) {
      throw (new JSAFE_InvalidUseException("Bad arithmetic class."));
    }
    finally {
      if (publicKey != null)
        publicKey.clearSensitiveData();
      if (privateKey != null)
        privateKey.clearSensitiveData();
      if (p != null)
        p.clearSensitiveData();
      if (q != null)
        q.clearSensitiveData();
      if (inputNum != null)
        inputNum.clearSensitiveData();

      if (phi != null)
        phi.clearSensitiveData();
      if (n != null)
        n.clearSensitiveData();
      if (pMinus1 != null)
        pMinus1.clearSensitiveData();
      if (qMinus1 != null)
        qMinus1.clearSensitiveData();
      if (scratch != null)
        scratch.clearSensitiveData();
      if (d != null)
        d.clearSensitiveData();
      if (zero != null)
        zero.clearSensitiveData();
      if (one != null)
        one.clearSensitiveData();

     // Overwrite the private components; the public ones (n, e) are kept.
     for (int j=2; j<8; j++){
       if (keyData[j] != null)
         JSAFE_Obfuscator.overwrite(keyData[j]);
     }
    }
  }


  /*
   * Checks a candidate key pair by encrypting the value 127 with the public
   * exponent and decrypting it with the private exponent; the pair passes
   * only if the original value comes back.
   */
  public boolean testCandidatePair(JCMPInteger e, JCMPInteger d, JCMPInteger n) {
    boolean verifyFlag = false;

    JCMPInt myText = new JCMPInt();
    JCMPInt c = new JCMPInt();
    JCMPInt goodMsg = new JCMPInt();

    try {
      myText.setValue(127);

      // encrypt it, then convert it back...
      myText.modExp(e, n, c);
      c.modExp(d, n, goodMsg);

      if (goodMsg.compareTo(myText) == 0)
        verifyFlag = true;
    }
    catch (JSAFE_InputException e2) {
      verifyFlag = false;
    }
    finally {
      // Each clear is guarded so one failing does not skip the other.
      try{c.clearSensitiveData();}catch(NullPointerException n1){};
      try{goodMsg.clearSensitiveData();}catch(NullPointerException n1){};
    }

    return verifyFlag;
  }


  private void writeObject(ObjectOutputStream oos) throws IOException {
    JSAFE_SecureRandom caved;

    // The Java-device random is taken out of the field so default serialization writes its
    // algorithm name and state bytes instead. Any other random stays in the field and is written
    // as is.
    caved = prepareSerialization();
    try {
      oos.defaultWriteObject();
    } finally {
      // Puts the random back and zeroes the state bytes so the live object is unchanged after
      // writing.
      restoreAfterSerialization(caved);
    }
  }

  private void readObject(ObjectInputStream ois) throws IOException {
    try {
      ois.defaultReadObject();
    } catch(Exception e) {
      throw new IOException();
    }
    // Rebuilds the random from the saved state, then zeroes and drops the state bytes.
    restoreAfterDeserialization();
  }

  private JSAFE_SecureRandom prepareSerialization() {

    /*
     * We save secure random generators that use the pure Java JCE.
     */

    JSAFE_SecureRandom caved;

    caved = null;
    if (random == null) {
      return caved;
    }
    if (!(random instanceof JSAFE_SecureRandom)) {
      return caved;
    }

    JSAFE_SecureRandom myRandom = (JSAFE_SecureRandom)random;

    // Only randoms on the "Java" device are saved by state; others return null and stay in place.
    if (myRandom.getDevice().compareTo("Java") != 0) {
      return caved;
    }

    randomAlgorithm = myRandom.getAlgorithm();  
    randomSerialize = myRandom.serializeRandom();
    caved = (JSAFE_SecureRandom)random;
    random = null;
    
    return caved;
  }

  private void restoreAfterSerialization(JSAFE_SecureRandom caved) {
    /*
     * Clean up serialized secure random, if there is any
     */
    
    if (randomSerialize == null) {
      return;
    }

    for (int i=0; i<randomSerialize.length; i++) {
      randomSerialize[i] = 0;
    }
    randomSerialize = null;
    randomAlgorithm = null;
    random = caved;
    return;
  }

  private void restoreAfterDeserialization() {
    /*
     * Restore secure random, if it was serialized
     */

    if (randomSerialize == null) {
      return;
    }

    random = JSAFE_SecureRandom.deserializeRandom(randomAlgorithm, randomSerialize);

    for (int i=0; i<randomSerialize.length; i++) {
      randomSerialize[i] = 0;
    }
    randomSerialize = null;
    randomAlgorithm = null;
    return;
  }


  public Object clone() throws CloneNotSupportedException{
    JA_RSAKeyPair kpPrime = (JA_RSAKeyPair)super.clone();

    // Reference copies: the clone shares this object's random and arithmetic class.
    kpPrime.arithmeticClass = arithmeticClass;
    kpPrime.modulusLen = modulusLen;
    kpPrime.publicExponent = publicExponent;
    kpPrime.random = random;
    kpPrime.objectStateGen = objectStateGen;

    return kpPrime;
  }


  private boolean relativelyPrimeTest(JCMPInteger j) {
    // Need to return false if any errors occur.

    try {  
      int value = publicExponent, array;
      byte arr[] = j.toOctetString();
      array = 0;
  
      for(int i = 0; i < arr.length; i++) {
        // scratch is a residue mod publicExponent, so it is below an int and the bytes fit without
        // overflow.
        array = array << 8;     // make room for next byte of value
        array += (arr[i] & 0xff); // add next byte
      }

      int a = 0;
      
      // Euclid's algorithm on (e, scratch); gcd(p-1, e) equals gcd(e, (p-1) mod e). For e = 17 and
      // scratch = 5: 17,5 → 5,2 → 2,1 → 1,0 gives 1, so true. A zero scratch leaves value = e, so
      // true only when e is 1.
      while (array > 0) {
        a = value % array;
        value = array;
        array = a;
      }
 
      if (value == 1)
        return true;
      else
        return false;
    }
    catch (JSAFE_Exception e){
      return false;
    }
  }


  protected void clearKeys(){
    super.clearKeys();
  }


  /**
   * After clearing, generateInit must run again before generate.
   */
  public void clearSensitiveData() {
    super.clearSensitiveData();
    clearKeys();

    modulusLen = 0;
    publicExponent = 17;
    objectStateGen = NOT_INITIALIZED;
  }

  protected void finalize() {
    clearSensitiveData();
  }


  // Private data
  private Class arithmeticClass;

  private int modulusLen, publicExponent = 17, objectStateGen;
  private SecureRandom random;

  private boolean strongFlag;
  private String randomAlgorithm;
  private byte[] randomSerialize;

  private static final int NOT_INITIALIZED = 1, INITIALIZED = 2;
}
