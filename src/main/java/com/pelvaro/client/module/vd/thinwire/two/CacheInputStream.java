package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a {@link CacheStream} object as an {@link InputStream}. This gives the
 * functionality of being able to read direct from a {@link CacheStream} object
 * in a more standard way.
 */
public class CacheInputStream extends InputStream
{
   /**
    * The cache stream supplying the data.
    */
   private CacheStream m_cacheStream;

   /**
    * Constructor for CacheInputStream, wraps a {@link CacheStream}.
    * @param cacheStream the {@link CacheStream} to act as the source of data.
    */
   public CacheInputStream(CacheStream cacheStream)
   {
      super();
      m_cacheStream = cacheStream;
   }

   /**
    * @return The number of bytes available
    */
   public int available()
   {
      return m_cacheStream.available();
   }

   /**
    * This will get len bytes and store in b starting at offset off.
    * @param b the array to be filled with len bytes
    * @param off the starting point to copy len bytes to in b
    * @param len the number of bytes to copy
    * @return the amount of bytes read or -1 for error.
    */
   public int read(byte[] b, int off, int len)
   {
      int amountRead = -1;
      int toRead = Math.min(len, m_cacheStream.available());
      if (len > 0 && toRead <= 0)
      {
         return amountRead;
      }
      try
      {
         // readBytes either supplies all toRead bytes or throws, so a successful call always reports
         // toRead, which is limited to the bytes remaining in the resource.
         m_cacheStream.readBytes(b, off, toRead);
         amountRead = toRead;
      } catch (IOException e)
      {
      }
      // Any read failure comes back as -1 rather than as an exception.
      return amountRead;
   }

   /**
    * This will attempt to fill the argument b. It will return -1 on error.
    * @param b the byte array to be filled
    * @return the amount of bytes read or -1 on error
    */
   public int read(byte[] b)
   {
      int amountRead = -1;
      try
      {
         m_cacheStream.readBytes(b, 0, b.length);
         amountRead = b.length;
      } catch (IOException e)
      {
      }
      return amountRead;
   }

   /**
    * Will attempt to skip n bytes
    * @param n the amount of bytes to skip.
    * @return the amount of bytes skipped
    */
   public long skip( long n )
   {
      long skipped = 0;

      if ( n > 0 )
      {
         // The position moves without a bounds check. An offset outside the resource fails on the
         // next read.
         m_cacheStream.skipBytes( (int) n );
         skipped = n;
      }

      return ( skipped );
   }

   /**
    * Read a byte from the input stream
    * @throws IOException
    * @return the byte read as an unsigned value in an integer.
    */
   public int read() throws IOException
   {
      // Masking gives 0 to 255. Running out of data throws IOException from the cache stream
      // rather than returning -1.
      return m_cacheStream.readByte() & 0xff;
   }

}
