package com.rsa.jsafe;

import java.io.Serializable;

abstract class JA_RCOperations extends JSAFE_Object 
    implements java.lang.Cloneable, Serializable{

   // Key setup and block operations of an RC cipher implementation
   abstract void RCInit(byte[] data, int keyOffset, int keyLen)
      throws JSAFE_InvalidKeyException;
   
   abstract void RCEncrypt(byte[] in, int inOffset, byte[] out, int outOffset);
   
   abstract void RCDecrypt(byte[] in, int inOffset, byte[] out, int outOffset);
   
   /**
    * Runs clearSensitiveData when the garbage collector finalizes an unreachable instance.
    */
   protected void finalize() {
      this.clearSensitiveData();
   }


   abstract void obfuscate();
   abstract void deobfuscate();

}
