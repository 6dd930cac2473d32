package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class JA_RC6 extends JSAFE_Object implements JA_AlgaeBlockCipher, Cloneable, Serializable{

   // Constants related to this algorithm
   private static final int RC6_BLOCK_SIZE = 16;       // Block size in bytes.
   /**
    * 44 words are 2 per round for 20 rounds plus 4 whitening words. The block code hard-codes 5
    * groups of 4 rounds, so this length and the round count must change together.
    */
   private static final int SCHEDULE_LEN = 44;         // Length of key schedule.
   private static final int MAGIC_P32 = 0xB7E15163;    // Seed of the key schedule.
   private static final int MAGIC_Q32 = 0x9E3779B9;    // Step added to the seed for each key schedule word.

   // Obfuscate state constants
   private static final int NOT_OBFUSCATED = 0;
   private static final int OBFUSCATED = 1;
   private static final int OBFUSCATE_OFF = 2;           // Obfuscation disabled
   private static final int DEOBFUSCATED = 4;

   private transient ObfuscatorItem scheduleOI;
  
   private int initFlag;               // 0 = encrypt,    1 = decrypt
   private int obfuscateFlag;          // obfuscation methods use this field
   private int rounds;                 // Number of RC6 rounds.
   private int[] keySchedule;          // The internal algorithm state (key schedule).
   private ScheduleElements[] scheduleElements;


    // Holds the round keys used by one group of four RC6 rounds.
   static final class ScheduleElements implements Cloneable,Serializable {
      /**
       * Each group holds two keys per round for four rounds. Encryption applies k5/k4 and k7/k6
       * swapped, because a and c trade roles after every two rounds.
       */
      public int k0;
      public int k1;
      public int k2;
      public int k3;
      public int k4;
      public int k5;
      public int k6;
      public int k7;


      public void clearSensitiveData() {
         k0 = 0;
         k1 = 0;
         k2 = 0;
         k3 = 0;
         k4 = 0;
         k5 = 0;
         k6 = 0;
         k7 = 0;
      }


      protected void finalize() {
	 this.clearSensitiveData();
      }

   }



    // Constructors
    JA_RC6() {
       // Only 20 rounds are ever accepted, which gives 5 schedule groups.
       rounds = 20;
       keySchedule = new int[SCHEDULE_LEN];
       scheduleElements = new ScheduleElements[5];
       for (int i = 0; i < 5; i++) {
	  scheduleElements[i] =  new ScheduleElements();
       }
    }
    


    JA_RC6(int[] p) throws JSAFE_InvalidParameterException {
       this.setInstantiationParameters(p);
       keySchedule = new int[SCHEDULE_LEN];
       scheduleElements = new ScheduleElements[5];
       for (int i = 0; i < 5; i++) {
	  scheduleElements[i] =  new ScheduleElements();
       }
    }



    /*
     * This API method allows customization of the algorithm (the number
     * of rounds, which must be 20).
     */
    public void setInstantiationParameters(int[] p) throws JSAFE_InvalidParameterException {
       int newRounds;

       // A null or empty array means the default of 20. A single value must equal 20, and longer
       // arrays are rejected.
       if (p != null) {
          if (p.length == 1) {
             newRounds = p[0];
          }
          else if (p.length == 0) {
             newRounds = 20;
          }
          else {
             throw (
                new JSAFE_InvalidParameterException(
                   "Incorrect number of RC6 algorithm parameters: expected 1: rounds.")
                );
          }
       }
       else {
          newRounds = 20;
       }

       if (newRounds != 20) {
          throw (
             new JSAFE_InvalidParameterException(
                "The current RC6 implementation allows only 20 rounds.")
             );
       }
       rounds = newRounds;
    }


    /*
     * This API method returns an array with the algorithm specific parameters used
     * for this RC6 object.
     */
    public int[] getInstantiationParameters() {
       int[] returnParams = new int[1];
       returnParams[0] = rounds;
       return returnParams;
    }


    /*
     * BER encoding is not supported for RC6.
     */
    public byte[] setAlgorithmBER(byte[] data, int offset) throws
       JSAFE_UnimplementedException, JSAFE_InvalidParameterException{
          throw new JSAFE_UnimplementedException("Invalid RC6 BER encoding.");
    }
    

    /*
     * No DER algorithm identifier is defined for RC6.
     */
    public byte[] getDERAlgorithmID(JA_FeedbackMode feedbackMode,
                                    JA_SymmetricPaddingScheme paddingScheme)
                                  throws JSAFE_UnimplementedException
    {
       throw (
          new JSAFE_UnimplementedException("DER for RC6 not yet defined.")
          );
    }



    public String getAlgorithm() {
       return "RC6";
    }

    
    public int getBlockSize() {
       return RC6_BLOCK_SIZE;
    }

    
    public boolean canWrapKey(boolean thisMachineOnly) {
       return false;
    }

    
    public void encryptInit(JSAFE_SecretKey key, java.security.SecureRandom random)
       throws JSAFE_InvalidKeyException
    {
       // initFlag must be set before init(), because buildScheduleElements() reads it to choose
       // forward or reverse key order.
       initFlag = 0;
       this.init(key, random);
    }

    
    public void decryptInit(JSAFE_SecretKey key, java.security.SecureRandom random)
       throws JSAFE_InvalidKeyException
    {
       initFlag = 1;
       this.init(key, random);
    }


    private void init(JSAFE_SecretKey key, java.security.SecureRandom random)
       throws JSAFE_InvalidKeyException 
    {
       byte[] sensitiveData = null;

       // Save the current obfuscation state and deobfuscate for keySchedule computations below
       int origObfuscationState = obfuscateFlag;
       if ((obfuscateFlag & OBFUSCATED) != 0) this.deobfuscate();
       try {
	  // Get the passed key in clear and build key schedule
	  sensitiveData = 
	     ((JA_RC6Key) key).getSecretKeyData("Clear");
	  // A key that is not a JA_RC6Key, or whose clear data cannot be read, is reported as
	  // JSAFE_InvalidKeyException. Elements must be built after the schedule.
	  this.buildKeySchedule(sensitiveData);

	  // Build scheduleElements
	  this.buildScheduleElements();

       } catch (JSAFE_Exception e1) {
	  throw new JSAFE_InvalidKeyException("Invalid key type");
       } catch (ClassCastException e2) {
	  throw new JSAFE_InvalidKeyException("Invalid key type");
       } finally {
	  // Always clear any copy of sensitive data
	  if (sensitiveData != null) JSAFE_Obfuscator.overwrite(sensitiveData);
	  // Don't assume the keySchedule wasn't created/deobfuscated here.
	  if ((origObfuscationState&OBFUSCATED) != 0) {
	     this.obfuscate();
	  }
       }
    }

    
    /**
     * Fills all 44 schedule words from key bytes of any length. The temporary word array is
     * overwritten even if this throws.
     */
    private void buildKeySchedule(byte[] key) {
       int[] l = null;
       try {
       int keyLen = key.length;
       // Compute the corresponding word key length 4-bytes blocks is a word
       int l_len = (keyLen + 3) / 4;
       // An empty key still gets one zero word, so the mixing loop has a word to index. A 16-byte
       // key gives 4 words, and a 5-byte key gives 2.
       if (l_len == 0) l_len = 1;

       // Build key array
       int[] link_array = new int[l_len];

       l = new int[l_len];
       int byteCount = 0;
       int pos = 0;
       while (keyLen >= 4) {
          // fill in circular forward reference on first pass
          link_array[pos] = pos + 1;
          // Little-endian packing. The += is correct only because l starts zeroed.
          l[pos] += key[byteCount] & 0xff;
          l[pos] += ( key[byteCount+1] & 0xff ) << 8;
          l[pos] += ( key[byteCount+2] & 0xff ) << 16;
          l[pos] += (key[byteCount+3] & 0xff ) << 24;
          byteCount += 4;
          keyLen -= 4;
          pos++;
       }

       // Remaining bytes of a partial last word
       int power = 0;
       while (keyLen > 0) {
          // Leftover bytes fill the low bits first. For example, 3 bytes go to bits 0, 8 and 16 of
          // the last word.
          l[pos] += (key[byteCount] & 0xff) << power;
          keyLen--;
          byteCount++;
          power += 8;
       }
  
       // First mixing pass, seeding the schedule with the magic constants.
       link_array[l_len-1] = 0;
       // n = max(44, l_len), and there are 3n mixing steps. Any key of up to 44 words gets 132
       // steps, split into three full passes of 44.
       int n = (l_len <= SCHEDULE_LEN) ? SCHEDULE_LEN : l_len;
       int counter = n * 3;
       int A = 0;
       int B = 0;
       int i = 0;
       // v equals MAGIC_P32 + j*MAGIC_Q32 mod 2^32, the starting value of keySchedule[j]. Seeding
       // and the first mixing step therefore share one loop.
       int v = MAGIC_P32;
       for (int j = 0; j < SCHEDULE_LEN; j++, v += MAGIC_Q32 ) {
          int gar, gbr;
          gar = v + (A + B);
          A = (gar << 3) | (gar >>> (32-3));
          keySchedule[j] = A;
          gbr = l[i] + ( A + B );
          // Java uses only the low 5 bits of a shift count, so this rotates left by (A+B) mod 32.
          // When that is 0, both shifts are 0 and the OR returns gbr unchanged.
          B = ( gbr << ( A + B ) ) | ( gbr >>> (32 - ( A + B )) );
          l[i] = B;
          // link_array steps i through 0..l_len-1 and wraps to 0. That also covers a partial last
          // word, whose link is set only by the line above the loop.
          i = link_array[i];
       }

       // Remaining mixing steps, cycling through the schedule; the last pass may be partial.
       int remaining = counter - SCHEDULE_LEN;
       // Example: a 50-word key gives 150 steps. The first pass does 44, leaving 106, which runs
       // as passes of 44, 44 and 18.
       int passLen = SCHEDULE_LEN;
       do {
          for (int k = 0; k < passLen; k++ ) {
             int gar, gbr;
             gar = A + ( keySchedule[k] + B );
             A = (gar << 3) | (gar >>> (32-3));
             keySchedule[k] = A;
             gbr = l[i] + ( A + B );
             B = ( gbr << ( A + B ) ) | ( gbr >>> (32 - ( A + B )) );
             l[i] = B;
             i = link_array[i];
          }
          remaining -= passLen;
          if (remaining < SCHEDULE_LEN) passLen = remaining;
       } while (remaining > 0);
  
       } finally {
	  // Clear the workspace used to build the key schedule.
	  if (l != null ) JSAFE_Obfuscator.overwrite(l);
       }
    }




    /*
     * Copies the round keys keySchedule[2..41] into scheduleElements,
     * in reverse order when initialized for decryption.
     */
    private void buildScheduleElements() {
       // Decryption starts at word 41 and counts down. Group 0 then gets words 41..34, so the same
       // field layout applies the rounds in reverse.
       int keyCtr = 2;
       int d = 1;

       if (initFlag != 0) {
          keyCtr = SCHEDULE_LEN - 3;
          d = -1;
       }

       for (int i = 0; i < 5; i++) {
          scheduleElements[i].k0 = keySchedule[keyCtr];
          keyCtr += d;
          scheduleElements[i].k1 = keySchedule[keyCtr];
          keyCtr += d;
          scheduleElements[i].k2 = keySchedule[keyCtr];
          keyCtr += d;
          scheduleElements[i].k3 = keySchedule[keyCtr];
          keyCtr += d;
          scheduleElements[i].k4 = keySchedule[keyCtr];
          keyCtr += d;
          scheduleElements[i].k5 = keySchedule[keyCtr];
          keyCtr += d;
          scheduleElements[i].k6 = keySchedule[keyCtr];
          keyCtr += d;
          scheduleElements[i].k7 = keySchedule[keyCtr];
          keyCtr += d;
       }
    }



    /*
     * Encrypts an array (the input parameter) of plain text of length blockSize
     * and store the result in the output array, beginning at offset outOffset,
     * and return the number of bytes placed in the output array.
     */
    public int encryptBlock(
       byte[] in, int inOffset, byte[] out, int outOffset)
    {
       int roundsCtr = 0;
       int a,b,c,d,t,u,x,y;
       
       int ip0 = inOffset;
       int ip1 = ip0 + 1;
       int ip2 = ip1 + 1;
       int ip3 = ip2 + 1;
       // Each register is a little-endian 32-bit word.
       a = ( in[ip0] & 0xff ) +
          ( ( in[ip1] & 0xff ) << 8  ) +
          ( ( in[ip2] & 0xff )  << 16 ) +
          ( ( in[ip3] & 0xff )  << 24 ) ;
  
       int offs = ip3 + 1;
       int iptr0 = offs;
       int iptr1 = iptr0 + 1;
       int iptr2 = iptr1 + 1;
       int iptr3 = iptr2 + 1;
       // Pre-whitening: b and d get the first two schedule words before any round.
       b = ( in[iptr0] & 0xff ) +
          ( ( in[iptr1] & 0xff )  << 8  ) +
          ( ( in[iptr2] & 0xff )  << 16 ) +
          ( ( in[iptr3] & 0xff )  << 24 ) + keySchedule[ 0 ];

       offs = iptr3 + 1;
       int iptr4 = offs;
       int iptr5 = iptr4 + 1;
       int iptr6 = iptr5 + 1;
       int iptr7 = iptr6 + 1;
       c = ( in[iptr4] & 0xff ) +
          ( ( in[iptr5] & 0xff )  << 8  ) +
          ( ( in[iptr6] & 0xff )  << 16 ) +
          ( ( in[iptr7] & 0xff )  << 24 );

       offs = iptr7 + 1;
       int iptr8 = offs;
       int iptr9 = iptr8 + 1;
       int iptr10 = iptr9 + 1;
       int iptr11 = iptr10 + 1;
       d = ( in[iptr8] & 0xff ) +
          ( ( in[iptr9] & 0xff ) << 8  ) +
          ( ( in[iptr10] & 0xff )  << 16 ) +
          ( ( in[iptr11] & 0xff )  << 24 ) + keySchedule[ 1 ];

       while ( true ) {
          // Do four rounds with the keys of this group
          ScheduleElements scheduleElm = scheduleElements[ roundsCtr ];
          // t = b*(2b+1) mod 2^32, then rotated left by 5.
          t = ( b + b + 1 ) * b;
          u = ( d + d + 1 ) * d;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );
          x = a ^ t;
          y = c ^ u;
          // Rotates left by u mod 32; x >>> -u shifts by 32 - (u & 31) within Java's 5-bit shift
          // count.
          a = x << u | x >>> -u;
          c = y << t | y >>> -t;
          a += scheduleElm.k0;
          c += scheduleElm.k1;
          t = ( c + c + 1 ) * c;
          u = ( a + a + 1 ) * a;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );
          x = b ^ t;
          y = d ^ u;
          b = x << u | x >>> -u;
          d = y << t | y >>> -t;
          b += scheduleElm.k2;
          d += scheduleElm.k3;
          t = ( b + b + 1 ) * b;
          u = ( d + d + 1 ) * d;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );
          x = a ^ t;
          y = c ^ u;
          a = x << u | x >>> -u;
          c = y << t | y >>> -t;
          a += scheduleElm.k5;
          c += scheduleElm.k4;
          t = ( c + c + 1 ) * c;
          u = ( a + a + 1 ) * a;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );
          x = b ^ t;
          y = d ^ u;
          b = x << u | x >>> -u;
          d = y << t | y >>> -t;
          b += scheduleElm.k7;
          d += scheduleElm.k6;
          
          // Five groups of four make the 20 rounds. After four rounds the register roles are back
          // in place, so no swapping is needed between groups.
          if ( ( roundsCtr+=1 ) < 5) {
             continue;
          }

          // This code gets calculated after 20 rounds. rounds is set to 20
          a += keySchedule[ SCHEDULE_LEN - 2 ]; // 42
          c += keySchedule[ SCHEDULE_LEN - 1 ]; // 43
          int iptr = outOffset;
          // Little-endian output; the byte cast keeps the low 8 bits.
          out[iptr] = ((byte)(a));
          int neg = a>>>8;
          iptr += 1;
          out[ iptr ] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[ iptr ] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[ iptr ] = ((byte)(neg));
          iptr += 1;
          out[iptr] = ((byte)(b));
          neg=b>>>8;
          iptr += 1;
          out[ iptr ] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[iptr] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[iptr] = ((byte)(neg));
          iptr += 1;
          out[iptr] = ((byte)(c));
          neg=c>>>8;
          iptr += 1;
          out[ iptr ] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[iptr] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[iptr] = ((byte)(neg));
          iptr += 1;
          out[ iptr] = ((byte)(d));
          neg = d>>>8;
          iptr += 1;
          out[ iptr] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[ iptr] = ((byte)(neg));
          neg >>>= 8;
          iptr += 1;
          out[ iptr] = ((byte)(neg));
          break;
       }
       return RC6_BLOCK_SIZE;
    }

    


    /*
     * Decrypt an array in of cipher text of length blockSize and store the
     * result in the output array, beginning at offset outOffset.
     */
    public int decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset)
    {
       // Undo the final addition of k42, k43
       int a=0,b=0,c=0,d=0,t=0,u=0,x=0,y=0;


       int ip0 = inOffset;
       int ip1 = ip0 + 1;
       int ip2 = ip1 + 1;
       int ip3 = ip2 + 1;
       a += (in[ip0] & 0xff) + ((in[ip1] & 0xff ) << 8) +
          ((in[ip2] & 0xff) << 16) +((in[ip3] & 0xff) << 24);a -= keySchedule[ SCHEDULE_LEN - 2 ];

       int off = ip3 + 1;
       int iptr0 = off;
       int iptr1 = iptr0 + 1;
       int iptr2 = iptr1 + 1;
       int iptr3 = iptr2 + 1;
       b += (in[iptr0] & 0xff) + ((in[iptr1] & 0xff) << 8) + ((in[iptr2] & 0xff) << 16) +((in[iptr3] & 0xff) << 24);

       off = iptr3 + 1;
       int iptr4 = off;
       int iptr5 = iptr4 + 1;
       int iptr6 = iptr5 + 1;
       int iptr7 = iptr6 + 1;
       c += (in[iptr4] & 0xff) + ((in[iptr5] & 0xff) << 8) + ((in[iptr6] & 0xff) << 16) +((in[iptr7] & 0xff) << 24); c -= keySchedule[ SCHEDULE_LEN - 1 ];

       off = iptr7 + 1;
       int iptr8 = off;
       int iptr9 = iptr8 + 1;
       int iptr10 = iptr9 + 1;
       int iptr11 = iptr10 + 1;
       d += (in[iptr8] & 0xff) + ((in[iptr9] & 0xff) << 8) + ((in[iptr10] & 0xff) << 16) +((in[iptr11] & 0xff) << 24);

       // Do four rounds per group, with the keys in reverse order
       int roundsCtr = 0;
       int tmp;
       while ( true ) {
          ScheduleElements scheduleElm = scheduleElements[ roundsCtr ];
          // Each step undoes one encryption round in reverse: subtract the key, rotate right, then
          // XOR.
          t = ( a + a + 1 ) * a;
          u = ( c + c + 1 ) * c;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );

          tmp = b - scheduleElm.k0;
          // tmp << -t | tmp >>> t rotates right by t mod 32.
          tmp = tmp << -t | ( tmp >>> t );
          b = tmp ^ u;
          tmp = d - scheduleElm.k1;
          tmp = tmp << -u | ( tmp >>> u );
          d = tmp ^ t;

          t = ( b + b + 1 ) * b;
          u = ( d + d + 1 ) * d;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );
          tmp = a - scheduleElm.k2;
          a = tmp << -u | ( tmp >>> u ) ;
          a = ( a ) ^ t;
          tmp = c - scheduleElm.k3;
          tmp = tmp << -t | ( tmp >>> t );
          c = tmp ^ u;
          
          t = ( a + a + 1 ) * a;
          u = ( c + c + 1 ) * c;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );
          tmp = b - scheduleElm.k5;
          tmp = tmp << -t | ( tmp >>> t );
          b =  tmp ^ u;
          tmp = d - scheduleElm.k4;
          tmp = tmp << -u | ( tmp >>> u );
          d = tmp ^ t;

          t = ( b + b + 1 ) * b;
          u = ( d + d + 1 ) * d;
          t = ( t << 5 ) | ( t >>> 27 );
          u = ( u << 5 ) | ( u >>> 27 );

          tmp = a - scheduleElm.k7;
          tmp = tmp << -u | ( tmp >>> u );
          a = tmp ^ t;
          tmp = c - scheduleElm.k6;
          tmp = tmp  << -t | ( tmp >>> t );
          c = tmp ^ u;

          if ( ( roundsCtr+=1 ) < 5)
             continue;
          break;
       }
  
       // Undoes the pre-whitening added in encryptBlock.
       b -= keySchedule[ 0 ];
       d -= keySchedule[ 1 ];
       
       // Store the plain text
       int iptr = outOffset;
       out[iptr] = ((byte)(a));
       int neg = a>>>8;
       iptr += 1;
       out[ iptr ] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[ iptr ] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[ iptr ] = ((byte)(neg));
       iptr += 1;
       out[iptr] = ((byte)(b));
       neg=b>>>8;
       iptr += 1;
       out[ iptr ] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[iptr] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[iptr] = ((byte)(neg));
       iptr += 1;
       out[iptr] = ((byte)(c));
       neg=c>>>8;
       iptr += 1;
       out[ iptr ] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[iptr] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[iptr] = ((byte)(neg));
       iptr += 1;
       out[ iptr] = ((byte)(d));
       neg = d>>>8;
       iptr += 1;
       out[ iptr] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[ iptr] = ((byte)(neg));
       neg >>>= 8;
       iptr += 1;
       out[ iptr] = ((byte)(neg));
       return RC6_BLOCK_SIZE;
    }


    public byte[] wrapKey(JSAFE_Key key, boolean thisMachineOnly,
                          JA_FeedbackMode
                          feedbackMode, JA_SymmetricPaddingScheme paddingScheme)
       throws JSAFE_InvalidUseException
    {
       throw new JSAFE_InvalidUseException("Cannot wrap key.");
    }

    

    public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrappedKey, int offset,
                                             int length, JA_FeedbackMode feedbackMode,
                                             JA_SymmetricPaddingScheme paddingScheme)
       throws JSAFE_InvalidUseException
    {
       throw new JSAFE_InvalidUseException("Cannot unwrap key.");
    }

    
    public JSAFE_PublicKey unwrapPublicKey(byte[] wrappedKey, int offset, int length,
                                           JA_FeedbackMode feedbackMode,
                                           JA_SymmetricPaddingScheme paddingScheme)
       throws JSAFE_InvalidUseException 
    {
       throw new JSAFE_InvalidUseException("Cannot unwrap key.");
    }

    
    public JSAFE_SecretKey unwrapSecretKey(
       byte[] wrappedKey, int offset, int length, boolean thisMachineOnly,
       JA_FeedbackMode feedbackMode,
       JA_SymmetricPaddingScheme paddingScheme)
       throws JSAFE_InvalidUseException 
    {
       throw new JSAFE_InvalidUseException("Cannot unwrap key.");
    }


    

    // Special methods (In-Memory Security)
    public void obfuscate() {
       // After a registration failure, the schedule stays in the clear and this call does nothing.
       if ((obfuscateFlag&OBFUSCATE_OFF) != 0 ) return; 
       if (scheduleOI == null) {
	  // The first call registers keySchedule. Later calls reuse the registered item.
	  scheduleOI = JSAFE_Obfuscator.register(keySchedule);
	  if (!scheduleOI.getPower()) {
	     obfuscateFlag = OBFUSCATE_OFF;
	     return;  // Obfuscation failure
	  }
       }
       else {
	  scheduleOI.obfuscate();
       }

       // Clear the plain copies of the round keys
       for (int i = 0; i < scheduleElements.length; i++) {
	  scheduleElements[i].clearSensitiveData();
       }
       obfuscateFlag = OBFUSCATED;
    }
    

    public void deobfuscate() {
	if ((obfuscateFlag&OBFUSCATED) != 0) {
	    scheduleOI.deobfuscate(); 
	    // Update ScheduleElements
	    this.buildScheduleElements();
	    obfuscateFlag = DEOBFUSCATED;
	}
    }


    /*
     * clone - make a copy of this algorithm instance. The key schedule is
     * copied in the clear; the copy is obfuscated again if this instance
     * was obfuscated, otherwise its scheduleElements are rebuilt.
     */
    public Object clone() throws CloneNotSupportedException {
       // rounds comes from this constructor. Since 20 is the only accepted value, it matches the
       // original.
       JA_RC6 duplicate = new JA_RC6();
       
       duplicate.initFlag = this.initFlag;
       // Save original obfuscation state
       int origObfuscationState = obfuscateFlag;
       // do/while(false) serves as a block that break can leave early.
       do {
	  this.deobfuscate();
	  System.arraycopy(this.keySchedule, 0, duplicate.keySchedule, 0, SCHEDULE_LEN);
	  if ((origObfuscationState&OBFUSCATED) != 0) {
	     this.obfuscate();
	     duplicate.obfuscate();
	     break; 
	  }
	  // Else continue
	  duplicate.buildScheduleElements();
       } while (false);
       
       return (Object) duplicate; 
    }
    

    /**
     * Writes this object with the key schedule deobfuscated.
     **/
    private void writeObject(ObjectOutputStream stream) throws IOException {
       this.prepareSerialization();
       stream.defaultWriteObject();
       this.restoreAfterSerialization();
    }
    
    /* Reads this object and obfuscates it again if it was obfuscated when written. */
    private void readObject(ObjectInputStream stream) throws IOException {
       try {
          stream.defaultReadObject();
       } catch (Exception e) {
          // readObject may throw only IOException here, so every other failure is reported as a
          // plain IOException.
          throw new IOException();
       }
       this.restoreAfterDeserialization();
    }
    
    /**
     * This method is called to deobfuscate object before serialization
     **/
    private void prepareSerialization() {
       if ((obfuscateFlag&OBFUSCATED) != 0) {
          this.deobfuscate();
          obfuscateFlag = OBFUSCATED; 
       }
    } 
     


    /**
     * This method may be called to restore obfuscation of keySchedule 
     * after serialization is complete.
     **/
    private void restoreAfterSerialization() {
       if (obfuscateFlag == OBFUSCATED) {
          // The object was obfuscated before serialization.
          // Obfuscate and restore to DEOBFUSCATED state
          obfuscateFlag = DEOBFUSCATED;
          this.obfuscate();
       }
    } 


    private void restoreAfterDeserialization() {
       if (obfuscateFlag == OBFUSCATED) {
          // The object was obfuscated before serialization.
          // Obfuscate in readObject.
          obfuscateFlag = NOT_OBFUSCATED;
          this.obfuscate();
       }
    } 

    
    public void clearSensitiveData() {
       super.clearSensitiveData();
       JSAFE_Obfuscator.deregisterOrOverwrite(keySchedule, scheduleOI);
       scheduleOI = null;
       obfuscateFlag = NOT_OBFUSCATED;
       initFlag = 0;
       for (int i = 0; i < scheduleElements.length; i++) {
	  scheduleElements[i].clearSensitiveData();
       }
    }
	  

    protected void finalize() {
       this.clearSensitiveData();
    }



}
