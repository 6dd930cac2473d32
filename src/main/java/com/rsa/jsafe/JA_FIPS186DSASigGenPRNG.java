/*
 * Same byte generator as JA_FIPS186DSAKeyGenPRNG, changing only the digest: initDigester returns a
 * JA_SHA1DSASignatureVariant, so generateRandomBytes, generateBlock and modQGHash run unchanged on
 * that digester. newEmptyObject returns this class so clone keeps the type, and getAlgorithm
 * reports its own name.
 */
package com.rsa.jsafe;

public class JA_FIPS186DSASigGenPRNG extends JA_FIPS186DSAKeyGenPRNG
   implements Cloneable, java.io.Serializable
{
   protected static final byte[] sampleXKEYforK = {
      (byte)0x68,(byte)0x7a,(byte)0x66,(byte)0xd9,
      (byte)0x06,(byte)0x48,(byte)0xf9,(byte)0x93,
      (byte)0x86,(byte)0x7e,(byte)0x12,(byte)0x1f,
      (byte)0x4d,(byte)0xdf,(byte)0x9d,(byte)0xdb,
      (byte)0x01,(byte)0x20,(byte)0x55,(byte)0x84
   };

   private static final byte[] nistXKEY = {
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90
   };

   private static final byte[] nistXKEY1 = {
      (byte)0x8D,(byte)0x0A,(byte)0x08,(byte)0x7E,(byte)0x6B,
      (byte)0x21,(byte)0xC9,(byte)0x8C,(byte)0x7F,(byte)0x93,
      (byte)0x58,(byte)0x4F,(byte)0x51,(byte)0xCA,(byte)0xD2,
      (byte)0x84,(byte)0xCC,(byte)0xE0,(byte)0x80,(byte)0x80
   };

   private static final byte[] nistXKEY2 = {
      (byte)0x88,(byte)0x40,(byte)0xFE,(byte)0xBC,(byte)0xFC,
      (byte)0x3D,(byte)0x9F,(byte)0x32,(byte)0x66,(byte)0x9F,
      (byte)0xA2,(byte)0x57,(byte)0x94,(byte)0xC8,(byte)0x69,
      (byte)0x58,(byte)0x42,(byte)0xF0,(byte)0x11,(byte)0x20
   };

   public JA_FIPS186DSASigGenPRNG(byte[] newSeed)
      throws JSAFE_InvalidParameterException
   {
      // The superclass constructor calls initDigester, which resolves to this class's override, so
      // the variant digester is in place before any bytes are generated.
      super(newSeed);
   }
  
   /**
    * Used only by newEmptyObject; clone supplies the digester, modulus and seed.
    */
   protected JA_FIPS186DSASigGenPRNG()
   {
   }

   public String getAlgorithm()
   {
      return "JA_FIPS186DSASigGenPRNG";
   }


   public JA_SHA1 initDigester()
   {
      return new JA_SHA1DSASignatureVariant();
   }


   protected JA_FIPS186DSAKeyGenPRNG newEmptyObject()
   {
      return new JA_FIPS186DSASigGenPRNG();
   }

   /**
    * Same demo as the superclass with a different 20-byte seed; the base-type variable still calls
    * this class's digester through initDigester.
    */
   public static void main(String[] args)
   {
      byte[] rndBytes = new byte[128];
      int    x;
      int    y;
      int    i;
 
      JA_FIPS186DSAKeyGenPRNG psrng = null;
      try { psrng = new JA_FIPS186DSASigGenPRNG(nistXKEY1); }
      catch (JSAFE_InvalidParameterException e) { e.printStackTrace(); }
      psrng.generateRandomBytes(rndBytes, 0, 128);
      i = 0;
      for ( x = 0; x < 16; x++ )
      {
         for ( y = 0; y < 8; y++ )
         {
            System.out.print(Integer.toHexString(rndBytes[i] < 0?rndBytes[i] + 256:rndBytes[i]) + " ");
            i++;
         }
         System.out.println();
      }      
   }

}
