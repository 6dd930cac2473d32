package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class implements the RC5 algorithm computation. 32-bit version.
 */
final class JA_RC5Operations32
    extends JA_RCOperations
    implements Cloneable, Serializable
{
    /**
     * Start and step of the arithmetic progression that fills the key table before the key is
     * mixed in.
     */
    private static final int MAGIC_P32 = 0xb7e15163;
    private static final int MAGIC_Q32 = 0x9e3779b9;

    private int A;
    private int B;

    /**
     * keyTableSize equals the array length and sets how many rounds the block routines run.
     */
    private int [] keyTable;
    private int keyTableSize;
    /* This is the reference last returned by JSAFE_Obfuscator */
    private transient ObfuscatorItem tableOI;

    /**
     * Constructor. Allocate the keyTable array for rounds.
     */

    JA_RC5Operations32(int rounds)
    {
        // Two round keys per round plus two for the initial additions: 12 rounds give 26 entries.
        int a = rounds * 2 + 2;
        this.keyTable = new int [a];
        this.keyTableSize = a;
    }

    /* Private constructor with all fields null is used in cloning  */
    private JA_RC5Operations32()
    {
    }           
    
    /* Custom serialization: write the key table in the clear */
    private void writeObject(ObjectOutputStream stream) 
        throws IOException
    {
        prepareSerialization();
        stream.defaultWriteObject();
        restoreAfterSerialization();
    }
    
    /* Custom deserialization: re-register and obfuscate the key table */
    private void readObject(ObjectInputStream stream)
        throws IOException
    {
        // Try reading all object variables
        try {
            stream.defaultReadObject();
        } catch (Exception e) {
            // Any failure, including a missing class, surfaces as a plain IOException with no
            // cause attached.
            throw new IOException();
        }
        restoreAfterDeserialization();
    }

    private void prepareSerialization()
    {
	if (tableOI != null) {
	    tableOI.deobfuscate ();
        }
    }

    private void restoreAfterSerialization()
    {
	if (tableOI != null) {
	    tableOI.obfuscate ();
        }
    }

    private void restoreAfterDeserialization()
    {
	if (keyTable != null)
	{
            tableOI = JSAFE_Obfuscator.register (keyTable);
            tableOI.obfuscate ();
        }
    }

    public Object clone ()
        throws CloneNotSupportedException
    {
	JA_RC5Operations32 result = new JA_RC5Operations32 ();

	result.keyTable = null;

	if (this.keyTable != null)
	{
	    result.keyTable = (int [])JSAFE_Obfuscator.copy (this.keyTable,
                                                             this.tableOI);
	}                              
	result.tableOI = JSAFE_Obfuscator.getObfuscatorItem (result.keyTable);

	result.A = this.A;
	result.B = this.B;
	result.keyTableSize = this.keyTableSize;

	return result;
    }

    /**
     * Key setup. Expands the key into the keyTable array of round keys.
     */

    void RCInit(byte[] key, int key_start, int key_len )
    {
        int i, j;
        int keyWordsLen;
        int keyWords[];
        int offset;

        // A table holding an earlier key is overwritten through its item before the new expansion.
        if (tableOI != null)
        {
            tableOI.overwrite ();
        }
        
        // Key bytes pack little-endian into ceil(key_len/4) words, at least one: a 5-byte key
        // gives two words, its fifth byte in the low byte of the second; an empty key gives one
        // zero word.
        keyWordsLen = ( key_len == 0 ) ? 1 : ( ( key_len + 3 ) / 4 );
        keyWords = new int[keyWordsLen];

        offset = key_start;
        i = 0;
        j = 0;
        //Initialize keyWords from the individual bytes of the key
        while (key_len >= 4)
        {
            keyWords[i] += (key[offset++] & 0xff);
            keyWords[i] += ((key[offset++] & 0xff) << 8);
            keyWords[i] += ((key[offset++] & 0xff) << 16);
            keyWords[i++] += ((key[offset++] & 0xff) << 24);
            key_len -= 4;
        }

        // j is the shift for the 1 to 3 leftover bytes: 0, 8, then 16.
        while (key_len-- > 0) {
            keyWords[i] += (key[offset++] & 0xff) << j;
	    j += 8;
        }
        
        //Initialize keyTable oblivious to the key
        keyTable[0] = MAGIC_P32;
        for (j = 1; j < keyTableSize; j++)
        {
            keyTable[j] = keyTable[j-1] + MAGIC_Q32;
        }

        //Run the RC5 internal loop to generate the round keys 
        i = j = 0;
        A = B = 0;
        
        int iterCount;
        
        // Mixing makes three passes over the longer array: 26 table words and 4 key words give 78
        // iterations, with i and j wrapping independently.
        if (keyWordsLen > keyTableSize)
            iterCount = 3*keyWordsLen;
        else
            iterCount = 3*keyTableSize;
        
        while (iterCount-- > 0) 
        {
            A = keyTable[i] + A + B;
	    /* 32-bit rotate shift */
	    A = (A << 3) | (A >>> (32 - 3));
            keyTable[i] = A;
            
            // Java masks shift counts to five bits, so for an amount of 0, B >>> 32 equals B and
            // the rotate leaves B unchanged.
            int temp = (A + B) & 0x1f;
            B += A + keyWords[j];
	    /* 32-bit rotate shift */
	    B = (B << temp) | (B >>> (32 - temp));
            keyWords[j] = B;
            
	    if (++i >= keyTableSize)
	    {
		i = 0;
	    }
            
	    if (++j >= keyWordsLen)
            {
		j = 0;
	    }
        }

        if (tableOI == null)
	{
            tableOI = JSAFE_Obfuscator.register (keyTable);
	}
        tableOI.obfuscate ();
        JSAFE_Obfuscator.overwrite(keyWords);
    }


    /**
     * Performs RC5 algorithm encryption on a 64-bit data chunk.
     */
    void RCEncrypt(byte[] inBlock, int inOffset, byte[] outBlock,
                   int outOffset)
    {
        // Bytes 0-3 load A and bytes 4-7 load B, little-endian; output is written back in the same
        // order.
        A = (inBlock[inOffset++] & 0xff);
        A += (inBlock[inOffset++] & 0xff) << 8;
        A += (inBlock[inOffset++] & 0xff) << 16;
        A += (inBlock[inOffset++] & 0xff) << 24;
        
        B = (inBlock[inOffset++] & 0xff);
        B += (inBlock[inOffset++] & 0xff) << 8;
        B += (inBlock[inOffset++] & 0xff) << 16;
        B += (inBlock[inOffset++] & 0xff) << 24;
        
        A += keyTable[0];
        B += keyTable[1];
        
        // Each pass uses one pair of entries: a 26-entry table gives 12 rounds over pairs (2,3)
        // through (24,25).
        for (int i = 2; i < keyTableSize; i += 2) 
        {
            A ^= B;
	    /* 32-bit rotate shift */
            int temp = (B & 0x1f);
	    A = (A << temp) | (A >>> (32 - temp));
            A += keyTable[i];
            B ^= A;
	    /* 32-bit rotate shift */
            temp = (A & 0x1f);
	    B = (B << temp) | (B >>> (32 - temp));
            B += keyTable[i+1];
        }
        
        outBlock[outOffset++] = (byte)(A & 0xff);
        outBlock[outOffset++] = (byte)((A >>> 8) & 0xff);
        outBlock[outOffset++] = (byte)((A >>> 16) & 0xff);
        outBlock[outOffset++] = (byte)((A >>> 24) & 0xff);
        
        outBlock[outOffset++] = (byte)(B & 0xff);
        outBlock[outOffset++] = (byte)((B >>> 8) & 0xff);
        outBlock[outOffset++] = (byte)((B >>> 16) & 0xff);
        outBlock[outOffset++] = (byte)((B >>> 24) & 0xff);
    }


    /**
     * Performs RC5 algorithm decryption on a 64-bit data chunk.
     */
    void RCDecrypt(byte[] inBlock, int inOffset, byte[] outBlock,
                   int outOffset)
    {
        A = (inBlock[inOffset++] & 0xff);
        A += (inBlock[inOffset++] & 0xff) << 8;
        A += (inBlock[inOffset++] & 0xff) << 16;
        A += (inBlock[inOffset++] & 0xff) << 24;
        
        B = (inBlock[inOffset++] & 0xff);
        B += (inBlock[inOffset++] & 0xff) << 8;
        B += (inBlock[inOffset++] & 0xff) << 16;
        B += (inBlock[inOffset++] & 0xff) << 24;
        
        // Walks the pairs in reverse, from (24,25) down to (2,3) for 26 entries, undoing each step
        // with subtract, right rotate, XOR; the initial additions are removed last.
        for (int i = keyTableSize-1; i > 2; i -= 2) 
        {
            B -= keyTable[i];
	    /* 32-bit rotate shift */
            int temp = (A & 0x1f);
	    B = (B >>> temp) | (B << (32 - temp));
            B ^= A;
            A -= keyTable[i-1];
	    /* 32-bit rotate shift */
            temp = (B & 0x1f);
	    A = (A >>> temp) | (A << (32 - temp));
            A ^= B;
        }
        
        B -= keyTable[1];
        A -= keyTable[0];
        
        outBlock[outOffset++] = (byte)(A & 0xff);
        outBlock[outOffset++] = (byte)((A >>> 8) & 0xff);
        outBlock[outOffset++] = (byte)((A >>> 16) & 0xff);
        outBlock[outOffset++] = (byte)((A >>> 24) & 0xff);
        
        outBlock[outOffset++] = (byte)(B & 0xff);
        outBlock[outOffset++] = (byte)((B >>> 8) & 0xff);
        outBlock[outOffset++] = (byte)((B >>> 16) & 0xff);
        outBlock[outOffset++] = (byte)((B >>> 24) & 0xff);
    }

    /**
     * deobfuscate and obfuscate methods (resident data approach)
     */

    void obfuscate ()
    {
        // Does nothing while no item is held, as before the first RCInit or after
        // clearSensitiveData.
        if (this.tableOI != null)
	{
            this.tableOI.obfuscate ();
        }
    }

    void deobfuscate ()
    {
        if (this.tableOI != null)
	{
            this.tableOI.deobfuscate ();
        }
    }

    /**
     * Clean all sensitive data in this instance.
     */

    void clearSensitiveData ()
    {
	// The table array stays referenced; with tableOI null, a later RCInit registers it afresh.
	JSAFE_Obfuscator.deregister (this.keyTable, this.tableOI);

	this.tableOI = null;
	
	A = 0;
	B = 0;
    }


}
