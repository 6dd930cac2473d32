/*
 * Implements raw RSA block operations for encryption, decryption, signing and verification on top
 * of a pluggable big-integer arithmetic class. An init method (encryptInit, decryptInit, signInit
 * or verifyInit) loads the key parts into shared JCMPInteger fields and sets blockSize from the
 * byte length of the modulus. The block methods then run a modular exponentiation on exactly
 * blockSize bytes. Private keys that list the RSAPrivateKeyCRT format take a CRT path; other
 * private keys use the plain private exponent. Signing reuses the private-key block operation and
 * verification reuses the public-key one, with the padding scheme passed in doing the unpadding.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

class JA_RSA extends JSAFE_Object
implements JA_AlgaeAsymmetricCipher, JA_AlgaeSignature, JA_AlternateArithmetic 
{

  //////////////////////////////////////////////////////////////
  // Public Objects
  //////////////////////////////////////////////////////////////

  /*
   *  <code>JA_RSA ( )</code>
   *  <DT>Create a <code>JA_RSA</code> object without parameter checking.
   *
   */
  JA_RSA ( ) 
  {
    // -1 marks that no key has been loaded yet; clearSensitiveData returns to this value, so the
    // block-size getters report -1 before any init.
    blockSize          = -1;
    crtAvailable       = false;
  }

  /**
   * Runs the no-argument constructor first so the defaults are in place, then rejects any
   * non-empty parameter array.
   */
  JA_RSA (int[] parameters) 
  throws JSAFE_InvalidParameterException
  {

    this ( ) ;
    setInstantiationParameters (parameters);

  }

  public void setInstantiationParameters (int[] parameters)
  throws JSAFE_InvalidParameterException
  {

    // RSA takes no instantiation parameters: null or a zero-length array is accepted, and an array
    // with one or more entries throws.
    if ((parameters != null) && (parameters.length != 0))
      throw new JSAFE_InvalidParameterException 
	("Incorrect number of parameters: expected none");

  }

  public int[] getInstantiationParameters ()
  {

    // A new empty array on each call, matching the rule that no parameters are accepted.
    int[] returnValue = new int[0];
    return returnValue;
  
  }

  public String getAlgorithm () 
  { 
    return "RSA";
  }

  public String getDefaultCipherPaddingName () { return "PKCS1Block02Pad"; }

  public String getDefaultSignaturePaddingName () { return "PKCS1Block01Pad"; }
  
  /**
   * Empty body: the algorithm BER carries nothing this object stores.
   */
  public void setAlgorithmBER (byte[] in, int inOffset) { }

  
  public byte[] getDERAlgorithmID (JA_AsymmetricPaddingScheme  pad) 
    throws JSAFE_UnimplementedException 
  {

    // DER encoding is handed to JA_RSABER, which receives this object along with the padding
    // scheme.
    return JA_RSABER.getDERAlgorithmID (this, pad);

  }

  public byte[] getDERAlgorithmID (JA_AlgaeDigest               dig,    
				   JA_SignaturePaddingScheme    pad,
				   String                       ctxt, 
				   boolean                      ambContext)
  throws JSAFE_UnimplementedException 
  {

    return JA_RSABER.getDERAlgorithmID 
      (this, dig, pad, ctxt, ambContext);

  }

  // public Cipher methods ///////////////////////////////

  public int  getEncryptInputBlockSize ()   { return blockSize; }
  /**
   * Every block size equals the modulus length in bytes, because RSA input and output are both
   * values below the modulus; before an init they all return -1.
   */
  public int  getEncryptOutputBlockSize ()  { return blockSize; }
  public int  getDecryptInputBlockSize ()   { return blockSize; }
  public int  getDecryptOutputBlockSize ()  { return blockSize; }
  public int  getInputBlockSize ()  { return blockSize; }

  public int getMaxInputLen (JA_AsymmetricPaddingScheme  pd) 
  { return pd.getMaxInputLen (blockSize); } 

  public int getMaxInputLen (JA_SignaturePaddingScheme  pd) 
  { return pd.getMaxInputLen (blockSize); }
  
  public int getSignatureBlockSize() { return blockSize; }

  /**
   * Any digest and any signature padding are accepted here; the size check happens in signInit and
   * verifyInit through getPadLength.
   */
  public boolean isValidDigestAlgorithm (JA_AlgaeDigest  dig) { return true; }
  public boolean isValidPaddingScheme (JA_SignaturePaddingScheme pd) 
  { return true; }

  /**
   * Creates one trial instance so that a class which cannot be instantiated is rejected before it
   * is stored; the instance itself is discarded.
   */
  public void setArithmetic (Class alternateClass)   
    throws JSAFE_InvalidArithmeticException
  {

    try 
      {
	JCMPInteger jcmpInt = (JCMPInteger) alternateClass.newInstance();
      }
    catch (InstantiationException ie)
      { throw new JSAFE_InvalidArithmeticException
	  ("Incorrect arithmetic class."); }
    catch (IllegalAccessException ia)
      { throw new JSAFE_InvalidArithmeticException
	  ("Incorrect arithmetic class."); }
    arithmeticClass = alternateClass;

  }

  /**
   * Accepts the block only when it parses and is numerically below the modulus loaded by an init.
   * Any instantiation or parse failure yields false instead of an exception.
   */
  public boolean isValidInputBlock (byte[] in, int inLen) 
  {

    JCMPInteger         candInt     = null;
    
    try 
      {

	initializeArithmetic ();
	candInt = (JCMPInteger) arithmeticClass.newInstance ();
	candInt.setValue (in, 0, inLen);
	if (candInt.compareTo (modulus) < 0) return true; 
	else return false;

      }
    catch (InstantiationException ie) 
      { return false; }
    catch (IllegalAccessException ia) 
      { return false; }
    catch (JSAFE_Exception sf) 
      { return false; }
    finally
      {
	// Runs on every path, including the early returns, so the candidate value is always cleared.
	if (candInt != null) candInt.clearSensitiveData ();
      }

  }
    
  public boolean needRandom () { return false; }

  /**
   * Key wrapping is not offered: canWrapKey always reports false and both wrap methods throw.
   */
  public boolean canWrapKey (boolean pad) { return false; }

  public byte[] wrapSecretKey (JSAFE_SecretKey           key, 
			       boolean                   keysize,
			       JA_AsymmetricPaddingScheme pad)
  throws JSAFE_InvalidUseException
  { 
    throw new JSAFE_InvalidUseException ("Cannot wrap key.");  
  }

  public JSAFE_SecretKey unwrapSecretKey (byte[]                    wrappedKey,
					  int                       inLen,
					  int                       algID,
					  boolean                   adjust,
					  JA_AsymmetricPaddingScheme   pd)
    throws JSAFE_InvalidUseException 
  {
      throw new JSAFE_InvalidUseException ("Cannot unwrap key.");
  }

  public void encryptInit (JSAFE_PublicKey key, SecureRandom random)
    throws JSAFE_InvalidKeyException
  {

    // Clears and nulls every key field left from an earlier init, which also resets crtAvailable
    // to false.
    clearKeys ();

    // A null random keeps whatever random source was set before.
    if (random != null) this.random = random;
    if (!(key instanceof JA_RSAPublicKey))
      throw new JSAFE_InvalidKeyException ("Invalid key type.");
    JA_RSAPublicKey basePublicKey = (JA_RSAPublicKey)key;

    try
      {     

	initializeArithmetic ();
	modulus = (JCMPInteger) arithmeticClass.newInstance ();
	publicExpo = (JCMPInteger) arithmeticClass.newInstance ();
	byte[][] keyData = null;
	// The returned arrays are read as the modulus at index 0 and the public exponent at index 1.
	keyData = basePublicKey.getKeyData ("RSAPublicKey");
	modulus.setValue (keyData[0], 0, keyData[0].length);
	publicExpo.setValue (keyData[1], 0, keyData[1].length);
	// blockSize is the byte length of the modulus array as supplied; for example, a 256-byte array
	// makes every block 256 bytes.
	blockSize = keyData[0].length;

      }
    catch (InstantiationException ie)
      { throw new JSAFE_InvalidKeyException ("Bad arithmetic class."); }    
    catch (IllegalAccessException ia)
      { throw new JSAFE_InvalidKeyException ("Bad arithmetic class."); }
    catch (JSAFE_Exception sf)
      { throw new JSAFE_InvalidKeyException 
	  ("Incorrect key type or format."); }

  }
    
  public void decryptInit (JSAFE_PrivateKey key, SecureRandom random)
    throws JSAFE_InvalidKeyException 
  {
    
    clearKeys ();
    if (random != null) this.random = random;
    if (!(key instanceof JA_RSAPrivateKey))
      throw new JSAFE_InvalidKeyException ("Incorrect key type.");

    JA_RSAPrivateKey pk = (JA_RSAPrivateKey) key;
    String[] supportedFormats = pk.getSupportedGetFormats ();
    // crtAvailable becomes true only if the key lists "RSAPrivateKeyCRT"; it was reset to false by
    // clearKeys just above, so a previous CRT key cannot leak into this choice.
    for (int i = 0; i < supportedFormats.length; i++)
      {
	if (supportedFormats[i].equals ("RSAPrivateKeyCRT"))
	  {
	    crtAvailable = true;
	    break;
	  }
      }
    // With CRT support the eight-value form is loaded; otherwise only the modulus and the private
    // exponent are loaded.
    if (crtAvailable) decryptCRTInit (key);
    else
      {
	
	byte[][] keyData = null;
	try
	  {
	    
	    initializeArithmetic ();
	    modulus = (JCMPInteger) arithmeticClass.newInstance ();
	    privateExpo = (JCMPInteger) arithmeticClass.newInstance ();
	    keyData = pk.getKeyData ("RSAPrivateKey");
	    modulus.setValue (keyData[0], 0, keyData[0].length);
	    privateExpo.setValue (keyData[1], 0, keyData[1].length);
	    blockSize = keyData[0].length;
	    
	  }
	catch (InstantiationException ie)
	  { throw new JSAFE_InvalidKeyException ("Bad arithmetic class."); }  
	catch (IllegalAccessException ia)
	  { throw new JSAFE_InvalidKeyException ("Bad arithmetic class."); } 
	catch (JSAFE_Exception sf)
	  { throw new JSAFE_InvalidKeyException ("Bad RSA key data."); }
	finally
	  {
	    // Zeroes the private exponent bytes returned by the key on both success and failure; the
	    // modulus at index 0 is left as it is.
	    if (keyData != null && keyData.length >= 2)
	      {
		for (int i = 0; i < keyData[1].length; i++)
		  keyData[1][i] = 0;
	      }
	  }
      }
    
  }

  /**
   * Loads the eight CRT values from indices 0 to 7 in this order: modulus, public exponent,
   * private exponent, p, q, the two prime exponents and the coefficient. It is called from
   * decryptInit after clearKeys has run.
   */
  protected void decryptCRTInit (JSAFE_PrivateKey key)
    throws JSAFE_InvalidKeyException 
  {

    byte[][] keyData = null;
    try
      {

	initializeArithmetic ();
	modulus = (JCMPInteger) arithmeticClass.newInstance ();
	publicExpo = (JCMPInteger) arithmeticClass.newInstance ();
	privateExpo = (JCMPInteger) arithmeticClass.newInstance ();
	primeP = (JCMPInteger) arithmeticClass.newInstance ();
	primeQ = (JCMPInteger) arithmeticClass.newInstance ();
	expoP = (JCMPInteger) arithmeticClass.newInstance ();
	expoQ = (JCMPInteger) arithmeticClass.newInstance ();
	crtCoeff = (JCMPInteger) arithmeticClass.newInstance ();
	keyData = key.getKeyData ("RSAPrivateKeyCRT");
	modulus.setValue (keyData[0], 0, keyData[0].length);
	publicExpo.setValue (keyData[1], 0, keyData[1].length);
	privateExpo.setValue (keyData[2], 0, keyData[2].length);
	primeP.setValue (keyData[3], 0, keyData[3].length);
	primeQ.setValue (keyData[4], 0, keyData[4].length);
	expoP.setValue (keyData[5], 0, keyData[5].length);
	expoQ.setValue (keyData[6], 0, keyData[6].length);
	crtCoeff.setValue (keyData[7], 0, keyData[7].length);
	blockSize = keyData[0].length;

	}
    catch (InstantiationException ie)
      { throw new JSAFE_InvalidKeyException ("Bad arithmetic class."); }    
    catch (IllegalAccessException ia)
      { throw new JSAFE_InvalidKeyException ("Bad arithmetic class."); } 
    catch (JSAFE_Exception sf)
      { throw new JSAFE_InvalidKeyException ("Bad RSA key data."); }
    finally
      {
	// Zeroes every returned array from index 2 onward, which covers all the private parts and
	// leaves the modulus and public exponent; with eight entries that is six arrays.
	if (keyData != null && keyData.length >= 3)
	  {
	    for (int i = 2; i < keyData.length; i++)
	      {
		for (int j = 0; j < keyData[i].length; j++) keyData[i][j] = 0;
	      }
	  }
      }

  }

  /**
   * Reads exactly blockSize bytes from src at srcOffset, raises them to publicExpo modulo modulus,
   * and writes blockSize bytes to dst at dstOffset. It expects encryptInit or verifyInit to have
   * run. It returns blockSize on success and 0 on any failure instead of throwing.
   */
  public int encryptBlock (byte[] src, int srcOffset, byte[] dst, int dstOffset)
  {

    JCMPInteger sourceInt  = null;
    JCMPInteger destInt    = null;
    byte[]      destBytes  = null;

    try 
      {

	sourceInt  = (JCMPInteger) arithmeticClass.newInstance ();
	destInt    = (JCMPInteger) arithmeticClass.newInstance ();
	sourceInt.setValue (src, srcOffset, blockSize);
	sourceInt.modExp (publicExpo, modulus, destInt);
	// Asks for a fixed-length octet string of blockSize bytes so that each output block has the
	// modulus length.
	destBytes = destInt.toFixedLenOctetString (blockSize);
	if (destBytes != null)
	  {
	    if (destBytes.length != 0)
	      {
		for (int i = 0; i < destBytes.length; i++)
		  dst[i + dstOffset] = destBytes[i];
		return blockSize;
	      }
	    else return 0;
	  }
	else return 0;
	    
      }
    catch (InstantiationException ie) { return 0; }    
    catch (IllegalAccessException ia) { return 0; }  
    catch (JSAFE_Exception sf) { return 0; }
    finally
      {
	// The temporary result bytes and both integers are wiped on every exit path, including the
	// paths that return 0.
	if (destBytes != null) JSAFE_Obfuscator.overwrite (destBytes);
	if (sourceInt != null) sourceInt.clearSensitiveData ();
	if (destInt != null) destInt.clearSensitiveData ();
      }

  }

  /**
   * Has the same contract as encryptBlock but uses the private key. It picks modExp with
   * privateExpo or modExpCRT according to the crtAvailable value set by decryptInit.
   */
  public int decryptBlock (byte[] src, int srcOffset, byte[] dst, int dstOffset) 
  {

    JCMPInteger sourceInt  = null;
    JCMPInteger destInt    = null;
    byte[] destBytes       = null;

    try
      {

	sourceInt  = (JCMPInteger) arithmeticClass.newInstance ();
	destInt    = (JCMPInteger) arithmeticClass.newInstance ();
	sourceInt.setValue (src, srcOffset, blockSize);
	if (!crtAvailable)
	  sourceInt.modExp (privateExpo, modulus, destInt);
	else
	  {
	    // The CRT path passes all eight values that decryptCRTInit loaded.
	    sourceInt.modExpCRT (modulus, publicExpo, privateExpo,
				 primeP, primeQ, expoP, expoQ, crtCoeff,
				 destInt);
	  }
	destBytes = destInt.toFixedLenOctetString (blockSize);
	if (destBytes != null)
	  {
	    if (destBytes.length != 0)
	      {
		for (int i = 0; i < destBytes.length; i++)
		  dst[i + dstOffset] = destBytes[i];
		return blockSize;
	      }
	    else return 0;
	  }
	else return 0;

      }
    catch (InstantiationException ie) { return 0; }
    catch (IllegalAccessException ia) { return 0; } 
    catch (JSAFE_Exception sf) { return 0; }
    finally
      {
	if (destBytes != null) JSAFE_Obfuscator.overwrite (destBytes);
	if (sourceInt != null) sourceInt.clearSensitiveData ();
	if (destInt != null) destInt.clearSensitiveData ();
      }

  }
  
  // public Signature methods

  public void setSignatureParameters (JSAFE_Parameters p) 
    throws JSAFE_InvalidParameterException 	
  {
    
    // Only null is accepted; any parameter object throws.
    if (p != null) 
      throw new JSAFE_InvalidParameterException 
	("RSA signatures expect no system parameters.");

  }

  public void signInit (JSAFE_PrivateKey           key,
			JA_AlgaeDigest             dig,
			JA_SignaturePaddingScheme  pd, 
			SecureRandom               random) 
    throws JSAFE_InvalidKeyException
  {
    
    // Loads the private key through decryptInit, then asks the padding scheme whether the encoded
    // digest fits the block; a getPadLength result of -1 means the modulus is too short.
    decryptInit (key, random);
    if (pd.getPadLength (dig.getEncodedDigestSize (), blockSize) == -1)
      throw new JSAFE_InvalidKeyException
	("Key too small for RSA signatures.");

  }

  public void verifyInit (JSAFE_PublicKey           key,  
			  JA_AlgaeDigest             dig,
			  JA_SignaturePaddingScheme  pd,
			  SecureRandom               random) 
    throws JSAFE_InvalidKeyException
  {

    // Mirrors signInit but loads the public key through encryptInit.
    encryptInit (key, random);
    if (pd.getPadLength (dig.getEncodedDigestSize (), blockSize) == -1)
      throw new JSAFE_InvalidKeyException
	("Key too small for RSA signatures.");

  }

  public int sign (byte[] src, int srcOffset, int srcLength,
		   JA_AlgaeDigest dig,
		   byte[] dst, int dstOffset)
  {

    // The signature is the private-key block operation on src; it reads blockSize bytes, and
    // srcLength and dig are not consulted.
    return decryptBlock (src, srcOffset, dst, dstOffset);

  }

  public boolean verify (byte[] src, int srcOffset, int srcLength,
			 JA_AlgaeDigest dig,
			 JA_SignaturePaddingScheme pd,
			 byte[] sig, int sigOffset, int sigLength)
  {

    // Recovers the padded block from sig with the public-key operation into a buffer of blockSize
    // bytes, then lets the padding scheme strip it. The signature holds only when the unpadded
    // length equals srcLength and the first srcLength bytes of the buffer match src byte for byte;
    // a padding exception returns false.
    byte[] dst = new byte[blockSize];
    encryptBlock (sig, sigOffset, dst, 0);
    int digLength = -1;
    try 
      {

	digLength = pd.performUnpadding (dst, 0, blockSize, dig);
	if (digLength != srcLength) return false;
	for (int i = 0; i < srcLength; i++)
	  if (dst[i] != src[i + srcOffset]) return false;
	return true;

      }
    catch (JSAFE_PaddingException px) { return false; }
    
  }

  public void obfuscate () 
  {

    if (privateExpo != null) privateExpo.obfuscate ();
    if (primeP != null) primeP.obfuscate ();
    if (primeQ != null) primeQ.obfuscate ();
    if (expoP != null) expoP.obfuscate ();
    if (expoQ != null) expoQ.obfuscate ();
    if (crtCoeff != null) crtCoeff.obfuscate ();

  }

  public void deobfuscate () 
  {

    if (privateExpo != null) privateExpo.deobfuscate ();
    if (primeP != null) primeP.deobfuscate ();
    if (primeQ != null) primeQ.deobfuscate ();
    if (expoP != null) expoP.deobfuscate ();
    if (expoQ != null) expoQ.deobfuscate ();
    if (crtCoeff != null) crtCoeff.deobfuscate ();

  }

  // Serialization

  private void writeObject (ObjectOutputStream out) throws IOException
    {

      // The order matters: prepareSerialization must run before defaultWriteObject so the random
      // field is already swapped out, and the restore call puts it back afterwards.
      JSAFE_SecureRandom tmpRandom = prepareSerialization ();
      out.defaultWriteObject ();
      restoreAfterSerialization (tmpRandom);

    }

  private void readObject (ObjectInputStream in)
    throws IOException
    {

      // Any failure while reading the default fields is rethrown as a plain IOException; the
      // restore step then rebuilds the random source.
      try {	in.defaultReadObject (); }
      catch (Exception e) { throw new IOException (); }
      restoreAfterDeserialization ();

    }

  private JSAFE_SecureRandom prepareSerialization ()
    {

      deobfuscate ();
      JSAFE_SecureRandom tmpRand        = null;
      JSAFE_SecureRandom tmpLocalRand   = null;

      if (random == null) tmpRand = null;
      else
	{

	  if (!(random instanceof JSAFE_SecureRandom)) tmpRand = null;
	  else
	    {

	      tmpLocalRand = (JSAFE_SecureRandom) random;
	      String device = tmpLocalRand.getDevice ();
	      if (device.compareTo ("Java") != 0) tmpRand = null;
	      else
		{
		  
		  randomAlgorithm = tmpLocalRand.getAlgorithm ();
		  randomSerialize = tmpLocalRand.serializeRandom ();
		  tmpRand = (JSAFE_SecureRandom) random;
		  random = null;

		}

	    }

	}
      
      return tmpRand;

    }

  private void restoreAfterSerialization (JSAFE_SecureRandom stashedRand)
    {

      obfuscate ();
      if (randomSerialize != null)
	{
	  
	  for (int i = 0; i < randomSerialize.length; i++) randomSerialize[i] = 0;
	  randomSerialize = null;
	  randomAlgorithm = null;
	  random = stashedRand;

	}

    }

  private void restoreAfterDeserialization ()
    {

      obfuscate ();
      if (randomSerialize != null)
	{
	  
	  random = JSAFE_SecureRandom.deserializeRandom (randomAlgorithm,
							 randomSerialize);
	  for (int i = 0; i < randomSerialize.length; i++) randomSerialize[i] = 0;
	  randomSerialize = null;
	  randomAlgorithm = null;

	}

    }

  // Miscellaneous

  public Object clone () throws CloneNotSupportedException 
  {
    
    // Builds a new object and calls clone on each non-null key integer. arithmeticClass and random
    // are assigned by reference, so the two objects share the same random source.
    JA_RSA that = new JA_RSA ();
    that.arithmeticClass = this.arithmeticClass;
    that.random = this.random;
    that.blockSize = this.blockSize;
    that.crtAvailable = this.crtAvailable;
    if (this.publicExpo != null)
      that.publicExpo = (JCMPInteger) this.publicExpo.clone ();
    if (this.privateExpo != null)
      that.privateExpo = (JCMPInteger) this.privateExpo.clone ();
    if (this.modulus != null)
      that.modulus = (JCMPInteger) this.modulus.clone ();
    if (this.primeP != null)
      that.primeP = (JCMPInteger) this.primeP.clone ();
    if (this.primeQ != null)
      that.primeQ = (JCMPInteger) this.primeQ.clone ();
    if (this.expoP != null)
      that.expoP = (JCMPInteger) this.expoP.clone ();
    if (this.expoQ != null)
      that.expoQ = (JCMPInteger) this.expoQ.clone ();
    if (this.crtCoeff != null)
      that.crtCoeff = (JCMPInteger) this.crtCoeff.clone ();
    
    return that;

  }

  protected void  clearKeys ()
  {

    if (publicExpo != null) publicExpo.clearSensitiveData ();
    if (privateExpo != null) privateExpo.clearSensitiveData ();
    if (modulus != null) modulus.clearSensitiveData ();
    if (primeP != null) primeP.clearSensitiveData ();
    if (primeQ != null) primeQ.clearSensitiveData ();
    if (expoP != null) expoP.clearSensitiveData ();
    if (expoQ != null) expoQ.clearSensitiveData ();
    if (crtCoeff != null) crtCoeff.clearSensitiveData ();
 
    crtCoeff = expoQ = expoP = primeQ = primeP = modulus
      = privateExpo = publicExpo = null;
    crtAvailable = false;
	
  }
  
  public void    clearSensitiveData ()
  {

    clearKeys ();
    // Setting blockSize to -1 returns the object to its freshly constructed state.
    blockSize = -1;

  }

  protected void finalize ()
  {

    // Wipes the key material when the object is collected.
    clearSensitiveData ();

  }

  //////////////////////////////////////////////////////////////
  // Protected Objects
  //////////////////////////////////////////////////////////////

  protected void   initializeArithmetic () 
  {

    // Falls back to the default class only when setArithmetic or an earlier init has not already
    // set one, so a chosen class survives re-initialisation.
    if (arithmeticClass == null)
      arithmeticClass = JCMPArithmeticClass.getDefaultClass ();

  }

  //////////////////////////////////////////////////////////////
  // Protected Instance Variables
  //////////////////////////////////////////////////////////////

  protected int            blockSize;
  /**
   * True only after decryptInit finds the CRT format; it selects the path taken in decryptBlock.
   */
  protected boolean        crtAvailable;
  protected SecureRandom   random;
  /**
   * Class used to create every JCMPInteger; its instances are cast to JCMPInteger wherever they
   * are created.
   */
  protected Class          arithmeticClass;
  protected JCMPInteger    publicExpo;
  protected JCMPInteger    privateExpo;
  protected JCMPInteger    modulus;
  protected JCMPInteger    primeP;
  protected JCMPInteger    primeQ;
  protected JCMPInteger    expoP;
  protected JCMPInteger    expoQ;
  protected JCMPInteger    crtCoeff;

  /**
   * Holds a value only between prepareSerialization and the restore step, or after readObject has
   * read it and before restoreAfterDeserialization clears it.
   */
  protected String         randomAlgorithm;
  protected byte[]         randomSerialize;

}


//
// Vim variables
//

// vim:ts=8:sts=2:sw=2:noet
