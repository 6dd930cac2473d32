package com.rsa.jsafe;

public class JA_FIPS186DSAKeyGenPRNG extends JSAFE_Object
   implements Cloneable, java.io.Serializable
{
   /**
    * 44 zero bytes, the space left in a 64-byte digest block after a 20-byte input; also the
    * source of zeros for wiping buffers.
    */
   private byte[] padBuffer = new byte[64-20];
   private com.rsa.jsafe.JCMPInt valueToReduce = null;
   private com.rsa.jsafe.JCMPInt reducedValue = null;
   /**
    * Seed state, advanced after every block, so the same seed always yields the same byte
    * sequence.
    */
   private byte[] XKEY = new byte[20];
   /**
    * Transient, so it is not written out; readObject registers XKEY again after loading.
    */
   private transient ObfuscatorItem XKEY_OI = null;

   /**
    * Modulus that each digest is reduced by, loaded into jcmpQ by the seeded constructor.
    */
   private static final byte[] theQ = {
      (byte)0xb2,(byte)0x0d,(byte)0xb0,(byte)0xb1,
      (byte)0x01,(byte)0xdf,(byte)0x0c,(byte)0x66,
      (byte)0x24,(byte)0xfc,(byte)0x13,(byte)0x92,
      (byte)0xba,(byte)0x55,(byte)0xf7,(byte)0x7d,
      (byte)0x57,(byte)0x74,(byte)0x81,(byte)0xe5
   };

   protected static final byte[] sampleXKEY = {
      (byte)0xBD,(byte)0x02,(byte)0x9B,(byte)0xBE,
      (byte)0x7F,(byte)0x51,(byte)0x96,(byte)0x0B,
      (byte)0xCF,(byte)0x9E,(byte)0xDB,(byte)0x2B,
      (byte)0x61,(byte)0xF0,(byte)0x6F,(byte)0x0F,
      (byte)0xEB,(byte)0x5A,(byte)0x38,(byte)0xB6
   };

   private static final byte[] nistXKEY = {
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,
      (byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90
   };

   private static final byte[] demoXKEY = {
      (byte)0xd0,(byte)0x19,(byte)0x8b,(byte)0x00,
      (byte)0xf8,(byte)0x19,(byte)0x8b,(byte)0x00,
      (byte)0xe4,(byte)0x19,(byte)0x8b,(byte)0x00,
      (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
      (byte)0xf0,(byte)0x58,(byte)0x4d,(byte)0x00
   };

   private JCMPInt jcmpQ;
   protected JA_SHA1 digester;

   /**
    * Leaves jcmpQ, digester and the JCMPInt fields null; clone fills them in.
    */
   protected JA_FIPS186DSAKeyGenPRNG()
   {
      int i;
      for ( i=0; i<padBuffer.length; i++) {
         padBuffer[i] = 0;
      }
   }

   public JA_FIPS186DSAKeyGenPRNG(byte[] newSeed) throws JSAFE_InvalidParameterException
   {
      this();

      jcmpQ= new JCMPInt();
      jcmpQ.setValue(theQ,0,theQ.length);

      valueToReduce = new JCMPInt();
      reducedValue = new JCMPInt();

      digester = initDigester();

      // A null seed keeps XKEY as 20 zero bytes and registers no item, but generateRandomBytes
      // needs XKEY_OI set.
      if ( newSeed != null )
      {
         // A 16- or 32-byte seed is rejected here; only exactly 20 bytes is accepted.
         if ( newSeed.length != 20 )
         {
            throw new JSAFE_InvalidParameterException("The seed should be precisely 20 bytes long");
         }
         System.arraycopy(newSeed, 0, XKEY, 0, 20);
         XKEY_OI = JSAFE_Obfuscator.register(XKEY);
      }
   }

   /**
    * Called from the seeded constructor, so a subclass override takes effect there.
    */
   protected JA_SHA1 initDigester()
   {
      return new JA_SHA1();
   }

   public String getAlgorithm()
   {
      return "JA_FIPS186DSAKeyGenPRNG";
   }
  

   public static void main(String[] args)
   {
      byte[] rndBytes = new byte[128];
      int    x;
      int    y;
      int    i;
 
      JA_FIPS186DSAKeyGenPRNG psrng = null;
      try { psrng = new JA_FIPS186DSAKeyGenPRNG(nistXKEY); }
      catch (JSAFE_InvalidParameterException e) { e.printStackTrace(); }
      psrng.generateRandomBytes(rndBytes, 0, 128);
      i = 0;
      for ( x = 0; x < 16; x++ )
      {
         for ( y = 0; y < 8; y++ )
         {
            // Adds 256 to negative bytes so each prints as 0 to ff; values below 0x10 print as one
            // digit.
            System.out.print(Integer.toHexString(rndBytes[i] < 0?rndBytes[i] + 256:rndBytes[i]) + " ");
            i++;
         }
         System.out.println();
      }      
   }


   /**
    * For example, length 45 fills offsets 0, 20 and 40 with 20, 20 and 5 bytes; a length of zero
    * or less writes nothing.
    */
   public void generateRandomBytes(
      byte[] output,
      int offset,
      int length)
   {
      int bytesGenerated;

      deobfuscate();
      while ( length > 0 )
      {
         bytesGenerated = generateBlock(length, XKEY, output, offset);
         length -= bytesGenerated;
         // Every block but the last is exactly 20 bytes, so stepping by 20 keeps blocks
         // contiguous.
         offset += 20;
      }
      // Resets the digester so no hash state from the last block is left in it.
      digester.digestInit();
      obfuscate();
   }


   protected int generateBlock ( int remainingLength,
				 byte[] XKEY, 
				 byte[] block,
				 int blockOffset )
   {
      int i;
      int bytesGenerated = 20;
   
      // Only the last, partial block takes fewer than 20 bytes of the hash; XKEY is still advanced
      // by the whole hash.
      if (remainingLength < bytesGenerated)
         bytesGenerated = remainingLength;

      byte hash[] = modQGHash(XKEY);
      System.arraycopy(hash, 0, block, blockOffset, bytesGenerated);

      // Big-endian addition of XKEY, the hash and an initial carry of one, modulo 2^160: if
      // XKEY[19] is 0xFF and hash[19] is 0x01, the sum 0x101 stores 0x01 and carries 1; a carry
      // out of byte 0 is dropped.
      int carry = 1;
      for (i = 19; i >= 0; i--)
      {
         int newVal = XKEY[i];
         newVal &= 0xff;
         int g = hash[i];
         g &= 0xff;
         newVal += g;
         newVal += carry; 
         carry = (newVal >>> 8);
         XKEY[i] = (byte)newVal;
      }
      
      // Wipes the returned hash with zeros once its bytes are copied out and added into XKEY.
      System.arraycopy(padBuffer,0,hash,0,20);

      return bytesGenerated;
   }
  

   /**
    * Input length must be from 20 to 64 bytes so the pad count fits padBuffer; a 20-byte input
    * gets 44 zero bytes, filling exactly one 64-byte block.
    */
   protected byte[] modQGHash (byte[] input)
   {
      byte[] returnvalue;
      try
      {
         digester.digestInit();
         digester.digestUpdate(input, 0, input.length);

         int numZerosNeeded = (64 - input.length);
         digester.digestUpdate(padBuffer,0,numZerosNeeded);

         byte[] digestBuffer = new byte[20];
         // Reads the digester state after that single block, without calling any finishing step.
         digester.getState(digestBuffer, 0);

         JCMPInt valueToReduce = new JCMPInt();
         valueToReduce.setValue(digestBuffer,0,20);

         JCMPInt reducedValue = new JCMPInt();
         valueToReduce.modReduce(jcmpQ, reducedValue);
      
      /*
      ** Zeroize
      */
         
         System.arraycopy(padBuffer,0,digestBuffer,0,digestBuffer.length);
         // Returns the reduced value as exactly 20 bytes, so every block has the same width.
         returnvalue = reducedValue.toFixedLenOctetString(20);
      }
      catch (JSAFE_Exception e)
      {
         // On a failed reduction the block becomes 20 zero bytes instead of an exception.
         returnvalue = new byte[20];
      }
      finally
      {
         if (this.valueToReduce != null)
         {
            this.valueToReduce.clearSensitiveData();
         }
         if (this.reducedValue != null)
         {
            this.reducedValue.clearSensitiveData();
         }
      }

      return returnvalue;
   }
 

   private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException 
   {
      prepareSerialization();
      out.defaultWriteObject();
      restoreAfterSerialization();
   }
  

   private void readObject(java.io.ObjectInputStream in) throws java.io.IOException 
   {
      try {
         in.defaultReadObject();
      }
      catch (java.lang.Exception e)
      {
         // Any failure, such as a missing class, reaches the caller as an IOException carrying the
         // same message.
         throw new java.io.IOException(e.getMessage());
      } 
      restoreAfterDeserialization();
   }


   private void prepareSerialization()
   {
      if (XKEY_OI != null)
      {
         XKEY_OI.deobfuscate();
      }
   }
   

   private void restoreAfterSerialization()
   {
      if (XKEY_OI != null)
      {
         XKEY_OI.obfuscate();
      }
   }
   

   private void restoreAfterDeserialization()
   {
      if (XKEY !=  null)
      {
         XKEY_OI = JSAFE_Obfuscator.register(XKEY);
         XKEY_OI.obfuscate();
      }
   }
   

   private void obfuscate()
   {
      XKEY_OI.obfuscate();
   }
   

   private void deobfuscate()
   {
      XKEY_OI.deobfuscate();
   }
   

   /**
    * Overwrites XKEY and deregisters it; generating afterwards relies on a registration that is
    * gone.
    */
   public void clearSensitiveData()
   {
      if ( digester != null )
      {
         digester.clearSensitiveData();
      }
      JSAFE_Obfuscator.overwrite(XKEY);
      JSAFE_Obfuscator.deregister(XKEY, XKEY_OI);
      JSAFE_Obfuscator.deregister(XKEY, XKEY_OI);
   }


   /**
    * Overridden by subclasses so clone returns the subclass type.
    */
   protected JA_FIPS186DSAKeyGenPRNG newEmptyObject()
   {
      return new JA_FIPS186DSAKeyGenPRNG();
   }


   public Object clone() throws java.lang.CloneNotSupportedException 
   {
      JA_FIPS186DSAKeyGenPRNG obj = newEmptyObject();

      if (digester != null)
      {
         obj.digester = (JA_SHA1)(digester.clone());
      }
      // Shared rather than copied, since nothing changes jcmpQ after construction.
      obj.jcmpQ = jcmpQ; // only used as read-only
      
      if (valueToReduce != null)
      {
         obj.valueToReduce = (JCMPInt)(valueToReduce.clone());
      }
      if (reducedValue != null)
      {
         obj.reducedValue = (JCMPInt)(reducedValue.clone());
      }
      // Without a registered item, the clone keeps the fresh zero-filled XKEY from its
      // constructor.
      if (XKEY_OI != null)
      {
         obj.XKEY = (byte[])(JSAFE_Obfuscator.copy(XKEY, XKEY_OI));
         obj.XKEY_OI = JSAFE_Obfuscator.getObfuscatorItem(XKEY);
      }

      return obj;
   }
}
