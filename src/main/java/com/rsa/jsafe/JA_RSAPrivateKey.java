package com.rsa.jsafe;

/**
 The RSA-specific implementation of the JSAFE_PrivateKey interface. The RSA
 CRT (Chinese Remainder Theorem) private key data format contains 8 components:
 <OL>
 <LI> modulus
 <LI> public exponent
 <LI> private exponent
 <LI> prime1
 <LI> prime2
 <LI> exponent1
 <LI> exponent2
 <LI> coefficient
 </OL>
 <P> The giant integers are buffers containing big endian octet strings.
 All fields except public exponent may contain sensitive data.
 <P> The RSA Private Key BER data format contains a DER encoding of
 the above private key sequence of integers.

 <P> The RSA abbreviated private key data format contains
 2 components:
 <OL>
 <LI> modulus
 <LI> private exponent
 </OL>
 <p> The giant integers are buffers containing big endian octet strings.
 All fields except modulus may contain sensitive data.
 @see JSAFE_PrivateKey
*/

public class JA_RSAPrivateKey extends JSAFE_PrivateKey
  implements Cloneable, java.io.Serializable {

/**
 A buffer to hold the modulus.
*/

  private byte[] modulus;

/**
 A buffer to hold the public exponent.
*/

  private byte[] publicExponent;

/**
 A buffer to hold the private exponent.
*/

  private byte[] privateExponent;
  /**
   * Item paired with privateExponent. It is transient, so it is rebuilt after deserialization. The
   * sensitive buffers below are paired the same way; modulus and publicExponent have no item.
   */
  private transient ObfuscatorItem privateOI;

/**
 A buffer to hold the first prime.
*/

  private byte[] prime1;
  private transient ObfuscatorItem prime1OI;

/**
 A buffer to hold the second prime.
*/

  private byte[] prime2;
  private transient ObfuscatorItem prime2OI;

/**
 A buffer to hold the first exponent.
*/

  private byte[] exponent1;
  private transient ObfuscatorItem expo1OI;

/**
 A buffer to hold the second exponent.
*/

  private byte[] exponent2;
  private transient ObfuscatorItem expo2OI;

/**
 A buffer to hold the coefficient.
*/

  private byte[] coefficient;
  private transient ObfuscatorItem coeffOI;

/**
 True if CRT information is known.
*/

  private boolean crtInfo = false;

/**
 Retrieves a string describing the algorithm. The RSA algorithm is
 identified as "RSA".
 */

  public String getAlgorithm () {

  return ("RSA");
  }

/**
 Return a list of supported formats for setKeyData. This Provider
 supports the "RSAPrivateKeyCRT", "RSAPrivateKey" and "RSAPrivateKeyBER"
 formats.

 @see JA_RSAPrivateKey
 */

  public String[] getSupportedSetFormats () {

    // A new array on each call, so callers may change it.
    String[] formats = new String[3];

    formats[0] = "RSAPrivateKeyCRT";
    formats[1] = "RSAPrivateKey";
    formats[2] = "RSAPrivateKeyBER";

    return (formats);
  }

/**
 Return a list of supported formats for getKeyData. An empty key supports
 none, a key without CRT information supports only "RSAPrivateKey", and a
 key with CRT information supports "RSAPrivateKeyCRT", "RSAPrivateKey" and
 "RSAPrivateKeyBER".

 @see JA_RSAPrivateKey
 */

  public String[] getSupportedGetFormats () {

    String[] formats;

    if ((this.modulus == null) || (this.privateExponent == null)) {                  // If this private key object is empty
      formats = new String[0];
    } else if (!this.crtInfo) {                        // Else if the object doesn't have full CRT info
      formats = new String[1];                          // Allow only getting in abbreviated format
      formats[0] = "RSAPrivateKey";
    } else {                                           // Else the object has full CRT info
      formats = new String[3];                        // Allow getting in any format
      formats[0] = "RSAPrivateKeyCRT";
      formats[1] = "RSAPrivateKey";
      formats[2] = "RSAPrivateKeyBER";
    }

    return (formats);
  }

/**
 Set the key data in the specified format.
 @param keyDataFormat the format of the key data
 @param keyData the key data
 @exception com.rsa.jsafe.JSAFE_UnimplementedException An unsupported
 key data format has been specified
 @exception com.rsa.jsafe.JSAFE_InvalidKeyException The key data is invalid
*/

  public void setKeyData(String keyDataFormat, byte[][] keyData)
    throws JSAFE_UnimplementedException,
           JSAFE_InvalidKeyException {

    if (keyDataFormat.compareTo("RSAPrivateKeyCRT") == 0) {            // If the format has full CRT data
      setKeyData(keyData);                                             // Call the full-CRT method that takes a byte array (specifying the reference)

    } else if (keyDataFormat.compareTo("RSAPrivateKey") == 0) {        // Else if the format has abbreviated data
      setAbbreviatedKeyData(keyData);                                  // Call the abbreviated-data method

    } else if (keyDataFormat.compareTo("RSAPrivateKeyBER") == 0) {     // Else if the format is BER encoded
      // The BER format carries the whole encoding as one element, decoded from offset 0.
      if (keyData.length != 1) {                                       // If there are not exactly 1 key elements
        clearKeys();                                                   // Clear this object's keys
        throw new JSAFE_InvalidKeyException("Invalid BER RSA private key data.");
      }
      setKeyDataBER(keyData[0], 0);                                    // Call the BER key set method, starting at offset 0

    } else {                                                           // Else this is an unknown format
      // An unknown format still discards the previous key.
      clearKeys();                                                     // Clear this object's keys
      throw new JSAFE_UnimplementedException("Unimplemented RSA Private Key Format.");
    }
  }

/**
 Set the full RSA CRT key data.  This method requires that all 8 values
 being set are in the provided byte arrays.  The array must be of size 8.
 The first element must be the modulus, the second must be public exponent,
 the third must be private exponent, the fourth must be p, the fifth must be
 q, the sixth must be d mod (p-1), the seventh must be d mod (q-1), the
 last must be q^-1 mod p.

 @param values the RSA private key values.  The byte arrays can not be null.
 @exception com.rsa.jsafe.JSAFE_InvalidKeyException invalid key data
*/

  public void setKeyData(byte[][] values)
    throws JSAFE_InvalidKeyException {

    // Clears first, so the previous key is gone even if the new data is rejected.
    clearKeys();

    // A null values array fails here, outside the try, as NullPointerException. A null element
    // fails while its length is read and is reported as JSAFE_InvalidKeyException.
    if (values.length != 8)
      throw new JSAFE_InvalidKeyException("Invalid RSA Private Key data format");

    try {
    loadCRTData(
            values[0],0,values[0].length,      // modulus
            values[1],0,values[1].length,      // public exponent
            values[2],0,values[2].length,      // private exponent
            values[3],0,values[3].length,      // prime1
            values[4],0,values[4].length,      // prime2
            values[5],0,values[5].length,      // exponent1
            values[6],0,values[6].length,      // exponent2
            values[7],0,values[7].length       // coefficient
            );

    } catch ( NullPointerException e ) {
    throw new JSAFE_InvalidKeyException("Invalid RSA Private Key data format");
    }
  }

/**
 Set the RSA abbreviated key data.  This method requires that all 2 values
 being set are in the provided byte arrays.  The array must be of size 2.

 @param values the RSA private key values.  The byte arrays can not be null.
 @exception com.rsa.jsafe.JSAFE_InvalidKeyException invalid key data
*/

  private void setAbbreviatedKeyData(byte[][] values)
    throws JSAFE_InvalidKeyException {

    clearKeys();

    // This format leaves publicExponent null and crtInfo false, so only "RSAPrivateKey" can be
    // read back.
    if (values.length != 2)                            // If there are not exactly 2 key elements
      throw new JSAFE_InvalidKeyException("Invalid RSA Private Key Data Format.");

    loadModulus(values[0],0,values[0].length);
    loadPrivateExponent(values[1],0,values[1].length);
  }

/**
 Sets the key data from the BER encoding, which is decoded by
 JA_RSAPrivateKeyBER.

 @param values the RSA private key ASN.1 encoded data.
 @param vOffset the offset of the encoding in the array.
 @exception com.rsa.jsafe.JSAFE_InvalidKeyException invalid key data
*/

    void setKeyDataBER(byte[] values, int vOffset)
      throws JSAFE_InvalidKeyException {

    clearKeys();
    // clearKeys runs first, so decoding starts from an empty key.
    JA_RSAPrivateKeyBER.setKeyDataBER ( this, values, vOffset );
    }

  void loadCRTData(    byte[] modData,  int mOffset, int modLen,
                 byte[] pubExpoData, int pOffset, int pubLen,
                       byte[] privExpoData,  int privOffset, int privLen,
                       byte[] prime1Data,      int p1Offset, int p1Len,
                 byte[] prime2Data,      int p2Offset, int p2Len,
                 byte[] expo1Data,     int e1Offset, int e1Len,
                 byte[] expo2Data,     int e2Offset, int e2Len,
                       byte[] coeffData,       int cOffset,  int cLen
                 )
  throws JSAFE_InvalidKeyException
  {
    // Clears again because this method is package-visible and may be entered without the public
    // setters.
    clearKeys();

    int offset,len;                                           // Indices to skip leading 0's, and actual length w/o 0's

    loadModulus(modData,mOffset,modLen);
    loadPublicExponent(pubExpoData,pOffset,pubLen);
    loadPrivateExponent(privExpoData,privOffset,privLen);

    offset = p1Offset;                          // Set the offset to the start of the buffer
    len = p1Len;                                // Set the length to the full length of the buffer
    // Strips leading zero bytes, such as the 0x00 a DER INTEGER puts before a byte whose high bit
    // is set. For example, {0x00, 0x8F, 0x01} at offset 0, length 3 becomes offset 1, length 2.
    // The range must hold at least one nonzero byte, since the scan checks no bound.
    while (prime1Data[offset] == 0) {        // While there's still leading zero
      offset++;                                 // Increase the offset to skip the zero
      len--;                                    // Decrease the length as well
    }
    prime1 = new byte[len];
    System.arraycopy(prime1Data,offset,prime1,0,len);
    prime1OI = JSAFE_Obfuscator.register(prime1);
    prime1OI.obfuscate();

    offset = p2Offset;                          // Set the offset to the start of the buffer
    len = p2Len;                                // Set the length to the full length of the buffer
    while (prime2Data[offset] == 0) {        // While there's still leading zero
      offset++;                                 // Increase the offset to skip the zero
      len--;                                    // Decrease the length as well
    }
    prime2 = new byte[len];
    System.arraycopy(prime2Data,offset,prime2,0,len);
    prime2OI = JSAFE_Obfuscator.register(prime2);
    prime2OI.obfuscate();

    offset = e1Offset;                          // Set the offset to the start of the buffer
    len = e1Len;                                // Set the length to the full length of the buffer
    while (expo1Data[offset] == 0) {        // While there's still leading zero
      offset++;                                 // Increase the offset to skip the zero
      len--;                                    // Decrease the length as well
    }
    exponent1 = new byte[len];
    System.arraycopy(expo1Data,offset,exponent1,0,len);
    expo1OI = JSAFE_Obfuscator.register(exponent1);
    expo1OI.obfuscate();

    offset = e2Offset;                          // Set the offset to the start of the buffer
    len = e2Len;                                // Set the length to the full length of the buffer
    while (expo2Data[offset] == 0) {        // While there's still leading zero
      offset++;                                 // Increase the offset to skip the zero
      len--;                                    // Decrease the length as well
    }
    exponent2 = new byte[len];
    System.arraycopy(expo2Data,offset,exponent2,0,len);
    expo2OI = JSAFE_Obfuscator.register(exponent2);
    expo2OI.obfuscate();

    offset = cOffset;                          // Set the offset to the start of the buffer
    len = cLen;                                // Set the length to the full length of the buffer
    while (coeffData[offset] == 0) {        // While there's still leading zero
      offset++;                                 // Increase the offset to skip the zero
      len--;                                    // Decrease the length as well
    }
    coefficient = new byte[len];
    System.arraycopy(coeffData,offset,coefficient,0,len);
    coeffOI = JSAFE_Obfuscator.register(coefficient);
    coeffOI.obfuscate();

    crtInfo = true;                    // This object now has full CRT information
  }

/**
 Loads the given data into the modulus.

 @param data the copied data.
 @param offset the offset into the data array.
 @param len the length of the component.

 @exception com.rsa.jsafe.JSAFE_InvalidKeyException if the key size is
 outside 256 to 2048 bits
 */

  private void loadModulus(byte[] data, int offset, int len)
    throws JSAFE_InvalidKeyException {

      while (data[offset] == 0) {        // While there's still leading zero
        offset++;                                 // Increase the offset to skip the zero
        len--;                                    // Decrease the length as well
      }
      modulus = new byte[len];                             // Allocate the modulus member data buffer
      System.arraycopy(data,offset,modulus,0,len); // Copy the modulus to the member data buffer

    // Bit length of the modulus is whole bytes times 8, less the leading zero bits of the first
    // byte. A 128-byte modulus whose first byte is 0x5A (0101 1010) has one leading zero bit, so
    // it is 1024 - 1 = 1023 bits.
    int modBits = modulus.length * 8;
    int firstByte = modulus[0] & 0x000000ff;

    int high1 = firstByte & 0x80;
    // Ends because the leading zero bytes were stripped above, so the first byte has at least one
    // set bit.
    while (high1 == 0) {                // Count bits until hit 1
      --modBits;
      firstByte = (firstByte << 1) & 0x000000ff;
      high1 = firstByte & 0x80;
    }

    // Same 256 to 2048 bounds that getMinimumKeyLength and getMaximumKeyLength report.
    if ((modBits < 256) || (modBits > 2048)) {
      throw new JSAFE_InvalidKeyException ( "Invalid RSA modulus size." );
    }
  }

/**
 Loads the given data into the public exponent.

 @param data the copied data.
 @param offset the offset into the data array.
 @param len the length of the component.
 */

  private void loadPublicExponent(byte[] data, int offset, int len)
  throws JSAFE_InvalidKeyException{

      while (data[offset] == 0) {        // While there's still leading zero
        offset++;                                 // Increase the offset to skip the zero
        len--;                                    // Decrease the length as well
      }
      publicExponent = new byte[len];                             // Allocate the public exponent member data buffer
      System.arraycopy(data,offset,publicExponent,0,len); // Copy the public exponent to the member data buffer

  }

/**
 Loads the given data into the private exponent.

 @param data the copied data.
 @param offset the offset into the data array.
 @param len the length of the component.
 */

  private void loadPrivateExponent(byte[] data, int offset, int len)
  throws JSAFE_InvalidKeyException{

      while (data[offset] == 0) {        // While there's still leading zero
        offset++;                                 // Increase the offset to skip the zero
        len--;                                    // Decrease the length as well
      }
      privateExponent = new byte[len];                             // Allocate the private exponent member data buffer
      System.arraycopy(data,offset,privateExponent,0,len); // Copy the private exponent to the member data buffer
      privateOI = JSAFE_Obfuscator.register(privateExponent);
      privateOI.obfuscate();
  }

/**
 Gets the key data in the specified format. This provider supports the
 "RSAPrivateKeyCRT", "RSAPrivateKeyBER", and "RSAPrivateKey" formats.

 @param keyDataFormat the format of the key data
 @exception com.rsa.jsafe.JSAFE_UnimplementedException An unsupported
 key data format has been specified
*/


  public byte[][] getKeyData(String keyDataFormat)
    throws JSAFE_UnimplementedException {

    byte[][] values;

    if (keyDataFormat.compareTo("RSAPrivateKeyCRT") == 0) {
      values = getKeyData();
    } else if (keyDataFormat.compareTo("RSAPrivateKeyBER") == 0) {
      values = getKeyDataBER();
    } else if (keyDataFormat.compareTo("RSAPrivateKey") == 0) {
      values = getAbbreviatedKeyData();
    } else
      throw new JSAFE_UnimplementedException ("Unimplemented Key Data Format");

    return(values);
  }

/**
 Get the RSA CRT key data as an array of 8 values.
 The first element is the modulus, the second is the public exponent,
 the third is the private exponent, the fourth is p, the fifth is
 q, the sixth is d mod (p-1), the seventh is d mod (q-1), the
 last is q^-1 mod p.

 @return the RSA private key values, or an empty array if the key
 has no CRT information.
*/

  public byte[][] getKeyData() {

    byte[][] values;                                                    // Return result

    if (modulus == null || crtInfo == false)
      values = new byte[0][0];

    else {
      // All six items exist when crtInfo is true. loadCRTData sets it only after registering them,
      // and clone and readObject rebuild the items alongside it.
      privateOI.deobfuscate();
      prime1OI.deobfuscate();
      prime2OI.deobfuscate();
      expo1OI.deobfuscate();
      expo2OI.deobfuscate();
      coeffOI.deobfuscate();

      values = new byte[8][];
      values[0] = (byte[])modulus.clone();      // Return copy of modulus
      values[1] = (byte[])publicExponent.clone();      // Return copy of public exponent
      values[2] = (byte[])privateExponent.clone();      // Return copy of exponent
      values[3] = (byte[])prime1.clone();      // Return copy of p
      values[4] = (byte[])prime2.clone();      // Return copy of q
      values[5] = (byte[])exponent1.clone();      // Return copy of exponent1
      values[6] = (byte[])exponent2.clone();      // Return copy of exponent2
      values[7] = (byte[])coefficient.clone();      // Return copy of coefficient

      privateOI.obfuscate();
      prime1OI.obfuscate();
      prime2OI.obfuscate();
      expo1OI.obfuscate();
      expo2OI.obfuscate();
      coeffOI.obfuscate();
    }

    return(values);
  }

/**
 Get the RSA abbreviated key data as an array of 2 values.
 The first element is the modulus, the second is the private exponent.

 @return the RSA abbreviated private key values, or an empty array if
 the key is empty.
*/

  private byte[][] getAbbreviatedKeyData() {

    byte[][] values;                                                   // Return result

    if (modulus == null || privateExponent == null)                    // If this key object is empty
      values = new byte[0][0];                                         // Return a 0-element array

    else {                                                             // Else this key object has data
      // privateOI is set whenever privateExponent is, in loadPrivateExponent,
      // restoreAfterDeserialization and clone.
      privateOI.deobfuscate();
      values = new byte[2][];
      values[0] = (byte[])modulus.clone();                             // Put a copy of the modulus value into the first element of the array
      values[1] = (byte[])privateExponent.clone();                     // Put a copy of the private exponent value into the second element of the array
      privateOI.obfuscate();
    }

    return(values);
  }

/**
 Gets the maximum bit length for this RSA implementation which
 is 2048.
 @return the maximum bit size
 */

  public int getMaximumKeyLength () {

    return(2048);
  }

/**
 Gets the minimum bit length for this RSA implementation which
 is 256.
 @return the minimum bit size
 */

  public int getMinimumKeyLength () {

    return(256);
  }

/**
 Gets the key data in the BER format.
 @return the key data
*/

   private byte[][] getKeyDataBER() {
    byte[][] values;

    if (modulus == null || crtInfo == false)
      values = new byte[0][0];

    else {
      privateOI.deobfuscate();
      prime1OI.deobfuscate();
      prime2OI.deobfuscate();
      expo1OI.deobfuscate();
      expo2OI.deobfuscate();
      coeffOI.deobfuscate();

      try {
        values = new byte[1][];
        values[0] = JA_RSAPrivateKeyBER.getKeyDataBER(modulus, publicExponent, privateExponent, prime1,
                                                      prime2, exponent1, exponent2, coefficient);
      } catch (JSAFE_Exception e) {
          values = new byte[0][0];
	}
	finally{
          privateOI.obfuscate();
          prime1OI.obfuscate();
          prime2OI.obfuscate();
          expo1OI.obfuscate();
          expo2OI.obfuscate();
          coeffOI.obfuscate();
	}

    }

    return (values);
  }

/**
 Determines if this private key is equal to the given private key.
 @param object the private key object
 @return true if this private key is equal to the given one, false
 otherwise
 */

  public boolean equals(Object object) {

    boolean result = false;
    if (object == null)
      return (result);
    try {
      JA_RSAPrivateKey inPk = (JA_RSAPrivateKey)object;
      // Modulus and public exponent are never registered, so they are compared with null items.
      if (compareKeyArrays(modulus,null,inPk.modulus,null)
          && compareKeyArrays(publicExponent,null,inPk.publicExponent,null)
          && compareKeyArrays(privateExponent,privateOI,inPk.privateExponent,inPk.privateOI)
          && compareKeyArrays(prime1,prime1OI,inPk.prime1,inPk.prime1OI)
          && compareKeyArrays(prime2,prime2OI,inPk.prime2,inPk.prime2OI)
          && compareKeyArrays(exponent1,expo1OI,inPk.exponent1,inPk.expo1OI)
          && compareKeyArrays(exponent2,expo2OI,inPk.exponent2,inPk.expo2OI)
          && compareKeyArrays(coefficient,coeffOI,inPk.coefficient,inPk.coeffOI)
         ) {
        result = true;
      }
    }
    catch (ClassCastException e) {
    }
    // An argument that is not a JA_RSAPrivateKey gives false through the caught
    // ClassCastException.
    return (result);
  }

/**
 Writes an object to the given object stream.
 */

  private void writeObject(java.io.ObjectOutputStream stream)
    throws java.io.IOException {

    // The item fields are transient, so only the byte arrays are written. They are put in plain
    // form for the write and restored afterwards, so the live object is left as it was.
    prepareSerialization ();                           // Do any necessary preparation for serialization
    stream.defaultWriteObject();
    restoreAfterSerialization ();                      // Restore any fields set in preparation for serialization
  }

/**
 Reads an object from the given input stream.
 */

  private void readObject(java.io.ObjectInputStream stream)
    throws java.io.IOException {

    try {
      stream.defaultReadObject();
    }
    catch (Exception e) {
      // Any failure, including ClassNotFoundException, is reported as an IOException without its
      // cause.
      throw new java.io.IOException ();
    }

    // The transient item fields come back null. Re-registering each non-null buffer rebuilds them
    // before the key is used.
    restoreAfterDeserialization ();                    // Restore any necessary components after deserialization
  }

/**
 Prepare the object for serialization, decrypting the contained data.
*/

  private void prepareSerialization () {

    if (privateOI != null) {
        privateOI.deobfuscate();
    }
    if (prime1OI != null) {
        prime1OI.deobfuscate();
    }
    if (prime2OI != null) {
        prime2OI.deobfuscate();
    }
    if (expo1OI != null) {
        expo1OI.deobfuscate();
    }
    if (expo2OI != null) {
        expo2OI.deobfuscate();
    }
    if (coeffOI != null) {
        coeffOI.deobfuscate();
    }
  }

/**
 Restore the object after serialization, re-encrypting the contained data.
*/

  private void restoreAfterSerialization () {

    if (privateOI != null) {
        privateOI.obfuscate();
    }
    if (prime1OI != null) {
        prime1OI.obfuscate();
    }
    if (prime2OI != null) {
        prime2OI.obfuscate();
    }
    if (expo1OI != null) {
        expo1OI.obfuscate();
    }
    if (expo2OI != null) {
        expo2OI.obfuscate();
    }
    if (coeffOI != null) {
        coeffOI.obfuscate();
    }
  }

/**
 Restore encrypted fields to their pre-serialization state.
*/

  private void restoreAfterDeserialization () {

    if (privateExponent != null) {
        privateOI = JSAFE_Obfuscator.register(privateExponent);
        privateOI.obfuscate();
    }
    if (prime1 != null) {
        prime1OI = JSAFE_Obfuscator.register(prime1);
        prime1OI.obfuscate();
    }
    if (prime2 != null) {
        prime2OI = JSAFE_Obfuscator.register(prime2);
        prime2OI.obfuscate();
    }
    if (exponent1 != null) {
        expo1OI = JSAFE_Obfuscator.register(exponent1);
        expo1OI.obfuscate();
    }
    if (exponent2 != null) {
        expo2OI = JSAFE_Obfuscator.register(exponent2);
        expo2OI.obfuscate();
    }
    if (coefficient != null) {
        coeffOI = JSAFE_Obfuscator.register(coefficient);
        coeffOI.obfuscate();
    }
  }

/**
 Clone this JA_RSAPrivateKey.
 @return the clone.
 */

  public Object clone () {
    // Built from a fresh instance rather than super.clone(). Modulus and public exponent are
    // cloned directly because they have no items.
    JA_RSAPrivateKey jpk = new JA_RSAPrivateKey ();

    if (modulus != null) {
      jpk.modulus = (byte[])modulus.clone();
    }
    if (publicExponent != null) {
      jpk.publicExponent = (byte[])publicExponent.clone();
    }
    if (privateExponent != null) {
      // Copied using this buffer's item, then the item for the new array is looked up for the
      // clone.
      jpk.privateExponent = (byte[])JSAFE_Obfuscator.copy(privateExponent, this.privateOI);
      jpk.privateOI = JSAFE_Obfuscator.getObfuscatorItem(jpk.privateExponent);
    }
    if (prime1 != null) {
      jpk.prime1 = (byte[])JSAFE_Obfuscator.copy(prime1, this.prime1OI);
      jpk.prime1OI = JSAFE_Obfuscator.getObfuscatorItem(jpk.prime1);
    }
    if (prime2 != null) {
      jpk.prime2 = (byte[])JSAFE_Obfuscator.copy(prime2, this.prime2OI);
      jpk.prime2OI = JSAFE_Obfuscator.getObfuscatorItem(jpk.prime2);
    }
    if (exponent1 != null) {
      jpk.exponent1 = (byte[])JSAFE_Obfuscator.copy(exponent1, this.expo1OI);
      jpk.expo1OI = JSAFE_Obfuscator.getObfuscatorItem(jpk.exponent1);
    }
    if (exponent2 != null) {
      jpk.exponent2 = (byte[])JSAFE_Obfuscator.copy(exponent2, this.expo2OI);
      jpk.expo2OI = JSAFE_Obfuscator.getObfuscatorItem(jpk.exponent2);
    }
    if (coefficient != null) {
      jpk.coefficient = (byte[])JSAFE_Obfuscator.copy(coefficient, this.coeffOI);
      jpk.coeffOI = JSAFE_Obfuscator.getObfuscatorItem(jpk.coefficient);
    }
    jpk.crtInfo = crtInfo;

    // Base-class values are taken from this key.
    jpk.setJSAFELevelValues(this);

    return jpk;
  }

  private void clearKeys () {

       // Registered buffers are deregistered before their references are dropped. Modulus and
       // public exponent were never registered and are only nulled.
       if ( modulus != null ) {
           modulus = null;
       }

     if (this.publicExponent != null)
       this.publicExponent = null;

       if ( privateExponent != null ) {
           JSAFE_Obfuscator.deregister(privateExponent,privateOI);
       }

       if ( prime1 != null ) {
           JSAFE_Obfuscator.deregister(prime1,prime1OI);
       }

       if ( prime2 != null ) {
           JSAFE_Obfuscator.deregister(prime2,prime2OI);
       }

       if ( exponent1 != null ) {
           JSAFE_Obfuscator.deregister(exponent1,expo1OI);
       }

       if ( exponent2 != null ) {
           JSAFE_Obfuscator.deregister(exponent2,expo2OI);
       }

       if ( coefficient != null ) {
           JSAFE_Obfuscator.deregister(coefficient,coeffOI);
       }
     coefficient = null;
       exponent2 = null;
       exponent1 = null;
       prime2 = null;
       prime1 = null;
       privateExponent = null;

     coeffOI = null;
       expo2OI = null;
       expo1OI = null;
       prime2OI = null;
       prime1OI = null;
       privateOI = null;

     // Leaves an empty key, for which the get methods return empty arrays.
     crtInfo = false;                         // This object no longer has full CRT information
  }

/**
 Clear any sensitive information this object is holding.
 */

  public void clearSensitiveData () {

    super.clearSensitiveData();
    clearKeys();
  }

  /**
   * Clears the key material when the object is collected, even if clearSensitiveData was never
   * called.
   */
  protected void finalize () {
    clearSensitiveData();
  }
}
