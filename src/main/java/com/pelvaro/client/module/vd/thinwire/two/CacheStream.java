package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

/**
 * Concrete implementation of the TW2 stream objects using a memory based cache.
 */
class CacheStream extends TwTwoReadStream
{

   /**
    * Input stream bytes.
    */
   private byte[] inputData;

   /**
    * Offset into the resource currently being read.
    */
   private int inputOffset;

   /**
    * Offset into the resource of the resource byte code positions are relative.
    */
   private int baseOffset;

   /**
    * Offset in the cache where the resource ends.
    */
   private int objectEnd;

   /**
    * Buffer for decoding Unicode strings, grown as needed.
    */
   private char unicodeBuffer[] = new char[0];

   /**
    * Constructor.
    */
   public CacheStream()
   {
      super();
   }


   /**
    * Reset the input stream to an input buffer and a size.
    * @param inputBuffer the input stream bytes.
    * @param bufferStart the offset into the input data where the cache resource starts.
    * @param inLength the length of the cache resource.
    */
   public void reset( byte inputBuffer[], int bufferStart, int inLength )
   {
      // The buffer is held by reference, and all offsets below index straight into it.
      inputData = inputBuffer;
      inputOffset = bufferStart;
      baseOffset = bufferStart;

      objectEnd = bufferStart + inLength;

      // Coordinate state from a previous resource is reset along with the offsets.
      resetLastCoordinate();
   }


   /**
    * Read a byte.
    */
   public byte readByte()
   throws IOException
   {
      require( 1 );
      return inputData[ inputOffset ++ ];
   }


   /**
    * Read an unsigned one-byte quantity.
    */
   public int readUInt1()
   throws IOException
   {
      require( 1 );
      return (0xff) & inputData[ inputOffset ++ ];
   }


   /**
    * Read a signed two-byte quantity.
    */
   public int readInt2()
   throws IOException
   {
      int value;

      require( 2 );

      value = (0xff) & inputData[ inputOffset ++ ];

      // The high byte is left unmasked so its sign extends. For example, bytes 0xFE 0xFF give -2.
      value |= inputData[ inputOffset ++ ] << 8;

      return value;
   }


   /**
    * Read an unsigned two-byte quantity.
    */
   public int readUInt2()
   throws IOException
   {
      int value;

      require( 2 );

      value = (0xff) & inputData[ inputOffset ++ ];

      value |= ((0xff) & inputData[ inputOffset ++ ]) << 8;

      return value;
   }


   /**
    * Read a signed three-byte quantity.
    */
   public int readInt3()
   throws IOException
   {
      int value;

      require( 3 );

      value = (0xff) & inputData[ inputOffset ++ ];

      value |= ((0xff) & inputData[ inputOffset ++ ]) << 8;

      // Only the top byte carries the sign. For example, bytes 0x00 0x00 0x80 give -8388608.
      value |= inputData[ inputOffset ++ ] << 16;

      return value;
   }


   /**
    * Read an unsigned three-byte quantity.
    */
   public int readUInt3()
   throws IOException
   {
      int value;

      require( 3 );

      value = (0xff) & inputData[ inputOffset ++ ];

      value |= ((0xff) & inputData[ inputOffset ++ ]) << 8;

      // Every byte is masked, so the result lies in 0 to 0xFFFFFF.
      value |= ((0xff) & inputData[ inputOffset ++ ]) << 16;

      return value;
   }


   /**
    * Read a signed four-byte quantity.
    */
   public int readInt4()
   throws IOException
   {
      int value;

      require( 4 );

      value = (0xff) & inputData[ inputOffset ++ ];

      value |= ((0xff) & inputData[ inputOffset ++ ]) << 8;

      value |= ((0xff) & inputData[ inputOffset ++ ]) << 16;

      // Shifting by 24 fills the top of the int, so the sign comes from this byte without a mask.
      value |= inputData[ inputOffset ++ ] << 24;

      return value;
   }


   /**
    * Read bytes
    * @param  buffer where to place the bytes.
    * @param  bufferOffset offset in the buffer where to start placing the bytes.
    * @param  length number of bytes to read.
    * @exception IOException
    */
   public void readBytes( byte buffer[], int bufferOffset, int length )
   throws IOException
   {
      // The bounds check runs before copying, so a short resource throws instead of copying bytes
      // past objectEnd.
      require( length );
      System.arraycopy( inputData, inputOffset, buffer, bufferOffset, length );
      inputOffset += length;
   }


   /**
    * Skip bytes
    * @param  length   number of bytes to skip.
    */
   public void skipBytes( int length )
   {
      // No check is made here. require catches an out-of-range offset on the next read.
      inputOffset += length;
   }


   /**
    * Read a unicode string.
    * @param   length  number of bytes of the unicode representation of the string.
    * @return  the read string.
    * @exception IOException
    */
   private String readUnicode( int length )
   throws IOException
   {
      int blength = length >> 1;
      int index = 0;

      // The buffer only grows and is reused across calls. The returned String is built from a
      // slice of it.
      if( blength > unicodeBuffer.length )
      {
         unicodeBuffer = new char[ blength ];
      }

      while( length > 1 )
      {
         // The data holds little-endian 16-bit code units. The char cast drops the sign extension
         // from the high byte.
         unicodeBuffer[ index ++ ] = (char)(((0xff) & inputData[ inputOffset ])
                                            | (inputData[ inputOffset + 1 ] << 8));
         inputOffset += 2;
         length -= 2;
      }

      // An odd trailing byte is skipped so the stream advances by the full declared length.
      if( length == 1 )
         inputOffset ++;

      return new String( unicodeBuffer, 0, index );
   }


   /**
    * Read a string of the given encoding (1 for Unicode, otherwise bytes).
    * @return  the read string.
    * @exception IOException
    */
   public String readString( int stringCode, int length )
   throws IOException
   {
      String value;

      // Bounds are checked once for the whole string, because readUnicode reads its bytes without
      // calling require.
      if( length < 0 || inputOffset < baseOffset || inputOffset > objectEnd - length )
         throw(new IOException( "readBytes - bad read" ));

      if( stringCode == 1 )
         return readUnicode( length );

      // The bytes are decoded with the platform default charset.
      value = new String( inputData, inputOffset, length );

      inputOffset += length;

      return value;
   }


   /**
    * Ensure that the given number of bytes lie within the current resource.
    */
   private void require( int count )
   throws IOException
   {
      // The test uses objectEnd - count rather than inputOffset + count so a large count cannot
      // overflow past the check. The lower bound catches a seek or skip to before the resource
      // start.
      if( count < 0 || inputOffset < baseOffset || inputOffset > objectEnd - count )
         throw(new IOException( "bad read" ));
   }


   /**
    * Report the number of bytes remaining.
    */
   public int available()
   {
      // This can be negative if a skip has moved past the resource end.
      return objectEnd - inputOffset;
   }


   /**
    * Seek to a position in the stream, supported by a cached memory input.
    * @param  position the offset byte position to move to in the data input.
    */
   public void seek( int position )
   {
      // Positions are relative to the resource start, matching getPos. They are not checked here,
      // but on the next read.
      inputOffset = baseOffset + position;
   }


   /**
    * Answer the current offset byte position of the cached input.
    * @return  position the position in the cached data that the next read will occur.
    */
   public int getPos()
   {
      return inputOffset - baseOffset;
   }

}

// CacheStream
