/*
 * Hex-decodes short scrambled strings and provides two chained-XOR schemes. decryptString turns
 * the string into bytes, AsciiToBin reads a length prefix and that many hex byte pairs,
 * decryptBytes splits off the seed, and decodeBuffer undoes the chain that encodeBuffer applies in
 * place. XorEncrypt and XorUnEncrypt are a separate pair: they copy into a new array and XOR the
 * first byte with the plain seed rather than with seed | 'C'. ASCIIBIN is filled once when the
 * class loads, and the shown code only reads it after that.
 */
package com.pelvaro.client.util;

import java.util.Random;

/**
 * Encodes and decodes buffers with a seeded chained XOR, and decodes
 * hex-encoded strings produced that way.
 */
public final class Encrypt 
{
	/**
	 * Private because every member is static, so no instance is needed.
	 */
	private Encrypt()
	{
	}
	
    private static byte[] ASCIIBIN  = null;
    /**
     * Hex digit characters indexed by their value; ASCIIBIN is the reverse mapping.
     */
    private static byte[] BINASCII  = new byte [] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    
    static 
    {
        ASCIIBIN = new byte [256];
        
        // initialize everything (bad) to zero
        for ( int i = 0; i < 256; ++i ) 
        {
            ASCIIBIN[ i ] = 0;
        }
        
        // set the ones that are good
        for ( int i = 0; i < 16; ++i ) 
        {
            // Maps each lowercase hex digit character to its value, so ASCIIBIN['b'] is 11;
            // uppercase letters and every other byte stay 0 and decode as the digit 0.
            ASCIIBIN[ BINASCII[i] ] = ( byte )i;
        }
    }
    
    
    public static String decryptString( final String sourceString )
    {
        // A null input returns null without decoding.
        return sourceString == null ? null : bytesToString(decryptBytes(stringToBytes(sourceString)));
    }
    
    public static byte[] decryptBytes( final byte[] encryptedBytes )
    {
        int resultLength;
        // A fixed 41-byte buffer; AsciiToBin caps the decoded length at 15, so the payload plus
        // the terminating zero always fits.
        byte[] resultBytes  = new byte [41];
                
        resultLength = AsciiToBin(encryptedBytes, resultBytes); 
        if( resultLength != 0 )
        {
	        // the first decoded byte is the seed
	        final byte seed = resultBytes[0];
			// Shifts the payload one place left over the seed; reading index+1 up to resultLength
			// stays in bounds because resultLength is at most 15.
			for( int index = 0; index < resultLength; ++index ) 
	        {
	        	resultBytes[index] = resultBytes[index+1];
	        }
			
			resultLength = resultLength -1;
	        resultBytes =  decodeBuffer( seed, resultBytes, resultLength );
        }
        // Writes a zero terminator after the payload; when decoding failed, resultLength is 0, so
        // byte 0 is cleared and bytesToString yields an empty string.
        resultBytes[resultLength] = 0;
        return resultBytes;
    }
    
 
    
    /**
     *
     *  Encodes the buffer in place with the given seed; a zero seed is
     *  replaced by a random one. Returns the seed used.
     *
     */
    
    public static byte encodeBuffer( byte seed, final byte[] buffer )
    {
        final int count = buffer.length;
        
        // An empty buffer is left untouched and the method returns seed 0.
        if ( count == 0 ) 
        {
            seed = 0;
        }
        else
        {
            if ( seed == 0 ) 
            {
                // The one-argument overload picks a random seed and never passes 0 back, so this
                // recursion stops after one step.
                seed = encodeBuffer( buffer );
            }
            else
            {
                buffer[ 0 ] ^= ( byte )( seed | 'C' );
                for( int index = 1; index < count; ++index )
                {
                    // Chains each byte on the previous byte, which is already encoded, so
                    // decodeBuffer has to walk the buffer backwards.
                    buffer[ index ] ^= ( byte )( buffer[ index - 1 ] ^ seed );                    
                }
            }
        }
        
        return seed;
    }
    
    public static byte encodeBuffer( final byte[] buffer )
    {
        Random random = new Random();
        byte seed = ( byte )random.nextInt();
        
        if ( seed == 0 ) 
        {
            seed = 42;
        }
        
        return encodeBuffer( seed, buffer );
    }
    
    /**
     *  
     *  Decodes the first bufferLen bytes of the buffer in place.
     * 
     **/
    
    public static byte[] decodeBuffer( int seed, final byte[] buffer , final int bufferLen )
    {
        if ( bufferLen != 0 )
        {
            // Walks from the end down to index 1 so that buffer[index-2] still holds its encoded
            // value when it is used, which undoes encodeBuffer's forward chain.
            for ( int index = bufferLen; index > 1; --index ) 
            {
                buffer[ index - 1 ] ^= ( byte )( buffer[ index- 2 ] ^ seed );
            }
            
            if ( bufferLen >= 1 ) 
            {
                // The first byte uses seed | 'C' rather than the plain seed, matching
                // encodeBuffer.
                buffer[ 0 ] ^= ( byte )( seed | 'C' );
            }
        }
        
        return buffer;
    }
    
    private static int AsciiToBin( final byte[] asciiBytes, final byte[] resultBytes )
    {
        int asciiLen = asciiBytes.length;
        int resultLen;
        // Fewer than four characters cannot hold the length prefix, so the result is 0.
        if( asciiLen < 4 )
        {
            resultLen = 0;
        }
        else
        {
            // Example: "0003a1b2c3" gives a length of 3, then the pairs a1, b2 and c3 give the
            // bytes 0xa1, 0xb2 and 0xc3.
            int currentAsciiIndex = 0;
            
            // the first four hex digits hold the length
            resultLen  = ASCIIBIN[ asciiBytes[ currentAsciiIndex++ ] ] << 12;
            resultLen += ASCIIBIN[ asciiBytes[ currentAsciiIndex++ ] ] << 8;
            resultLen += ASCIIBIN[ asciiBytes[ currentAsciiIndex++ ] ] << 4; 
            resultLen += ASCIIBIN[ asciiBytes[ currentAsciiIndex++ ] ];
            
            // Returns 0 for lengths above 15 and for lengths needing more hex pairs than the input
            // holds; for example, "0005ab" claims 5 bytes but has only one pair.
            if( ( resultLen > 15 ) || ( resultLen > ( asciiLen - 4 ) / 2 ) )
            {
                resultLen = 0;
            }
            else
            {
                for( int index = 0; index < resultLen; index++ )
                {
                    // The first digit of each pair is the high nibble and the second is the low
                    // nibble.
                    resultBytes[index] = ( byte )( ASCIIBIN[ asciiBytes[ currentAsciiIndex++ ] ] << 4 );
                    resultBytes[index] += ( byte )( ASCIIBIN[ asciiBytes[ currentAsciiIndex++ ] ] );
                }
            }
        }
        
        return resultLen;
    }
    
    private static String bytesToString( final byte[] source )
    {
        int sourceLength = source.length;
        int i = 0;
        while( ( i < sourceLength ) 
               && ( source[ i ] != 0 ) )
        {
            ++i;
        }
        // Stops at the first zero byte, which is the terminator decryptBytes writes, and decodes
        // with the platform default charset.
        return new String( source, 0, i );
    }
    
    private static byte[] stringToBytes( final String source )
    {
        return source.getBytes();
    }
    
    /**
     * Returns a new array of len bytes read from offset. Each byte is XORed with the seed and the
     * previous input byte, which inverts XorEncrypt. With seed 0x10, the input {0x11, 0x03} gives
     * 0x11^0x10 = 0x01, then 0x03^(0x11^0x10) = 0x02.
     */
    public static final byte[] XorUnEncrypt(final byte[] input, final int len, final int offset, final byte seed)
	{
		byte[] output;
		// A len of 0 returns an empty array without reading the input.
		if(len == 0)
		{
			output = new byte[0];
		}
		else
		{
			byte key;
			output = new byte[len];
			// key always holds the previous encrypted input byte, not the decrypted output.
			key = input[offset];
	
	        // Initialize
			output[0] = (byte)(input[offset] ^ seed);
	
			for (int i = offset+1; i < (len+offset); i++)
			{
				byte tempkey = input[i];
				output[i-offset] = (byte)(input[i] ^ (key ^ seed));
				key = tempkey;
			}
		}
		return output;
    }
	
	/**
	 * Chains each byte on the previous output byte. With seed 0x10, {0x01, 0x02} gives 0x01^0x10 =
	 * 0x11, then 0x02^(0x11^0x10) = 0x03.
	 */
	public static final byte[] XorEncrypt(final byte[] input, final int len, final int offset, final byte seed)
	{
		byte[] output;
		if(len == 0)
		{
			output = new byte[0];
		}
		else
		{
			output = new byte[len];
	
	        // Initialise
	        output[0] = (byte)((input[offset] ^ seed));
	
	        for (int i = offset+1; i < (len+offset); i++)
	        {
	            output[i-offset] = (byte)(input[i] ^ (output[(i-offset)-1] ^ seed));
	        }
		}
		return output;
	}
    
}
