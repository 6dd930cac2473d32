/*
 * Abstract base for block-cipher feedback modes: subclasses supply IV handling, block size and
 * per-block encryption and decryption, each given the JA_AlgaeBlockCipher to use. The base class
 * fixes the defaults: no instantiation parameters, no random source needed, an IV required. clone
 * and clearSensitiveData just defer to the superclass.
 */
package com.rsa.jsafe;

abstract public class JA_FeedbackMode extends JSAFE_Object
   implements Cloneable, java.io.Serializable
{
   /**
    * A null or empty array is accepted and ignored; any entry at all, such as {8}, throws, so a
    * mode needing parameters must override this.
    */
   void setInstantiationParameters(int[] algorithmParams)
      throws JSAFE_InvalidParameterException
   {
      if ((algorithmParams == null) || (algorithmParams.length == 0))
      {
         return;
      }
      throw new JSAFE_InvalidParameterException(
         "Incorrect Number of Algorithm Parameters: expected none.");
   }

   /**
    * Returns a new empty array on each call, matching the no-parameter rule above.
    */
   int[] getInstantiationParameters()
   {
      return new int[0];
   }

   abstract void setIV(byte[] in, int offset, int length)
      throws JSAFE_IVException;

   abstract byte[] getIV();

   /**
    * Subclasses return true when their init methods use the SecureRandom argument.
    */
   boolean needRandom()
   {
      return false;
   }

   /**
    * Default is that every mode needs an IV; modes without one override this to false.
    */
   boolean IVRequired()
   {
      return true;
   }
   
   abstract void encryptInit(
      JA_AlgaeBlockCipher cipher,
      JSAFE_SecretKey key,
      java.security.SecureRandom random)
         throws JSAFE_InvalidKeyException;

   abstract int encryptBlock (
      JA_AlgaeBlockCipher cipher,
      byte[] in,
      int inOffset,
      byte[] out,
      int outOffset);

   abstract void decryptInit(
      JA_AlgaeBlockCipher cipher,
      JSAFE_SecretKey key,
      java.security.SecureRandom random)
         throws JSAFE_InvalidKeyException;

   abstract int decryptBlock (
      JA_AlgaeBlockCipher cipher,
      byte[] in,
      int inOffset,
      byte[] out,
      int outOffset);

   abstract String getFeedbackMode();
   abstract int getBlockSize();
   abstract int getIVSize(int keySizeInBytes);
   abstract int getIVLength();

   public Object clone()
      throws java.lang.CloneNotSupportedException 
   {
      return super.clone();
   }

   public void clearSensitiveData()
   {
      super.clearSensitiveData();
   }
}
