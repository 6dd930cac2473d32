package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Static methods for various thinwire bitmap decompression schemes. The
 * bitmaps are decompressed directly into byte or integer pixel arrays.
 */
public abstract class BitmapDecoder
{
   /**
    * BMP_CODEC_ID_NULL specifies that the bitmap is a raw bitmap.
    */
   public static final int BMP_CODEC_ID_NULL = 0x00;

   /**
    * BMP_CODEC_ID_2DRLE specifies that the bitmap is run-length encoded.
    */
   public static final int BMP_CODEC_ID_2DRLE = 0x01;

   /**
    * BMP_CODEC_ID_2DRLE_V2 specifies that the bitmap is run-length encoded
    * using revised RLE encoding schemes.
    */
   public static final int BMP_CODEC_ID_2DRLE_V2 = 0x02;

   /**
    * BMP_CODEC_ID_JPEG_LOSSY specifies that the bitmap is JPEG encoded.
    */
   public static final int BMP_CODEC_ID_JPEG_LOSSY = 0x03;

   /**
    * GCS_UNSPECIFIED color scheme specifies that the graphics color scheme is
    * unspecified.
    */
   public static final int GCS_UNSPECIFIED = 0x00;

   /**
    * GCS_PALETTED_1BIT color scheme specifies that each pixel uses one bit,
    * indexing a palette.
    */
   public static final int GCS_PALETTED_1BIT = 0x01;

   /**
    * GCS_PALETTED_4BIT color scheme specifies that each pixel uses four bits,
    * indexing a palette.
    */
   public static final int GCS_PALETTED_4BIT = 0x02;

   /**
    * GCS_PALETTED_8BIT color scheme specifies that each pixel uses eight bits,
    * indexing a palette.
    */
   public static final int GCS_PALETTED_8BIT = 0x03;

   /**
    * GCS_RGB_16BIT color scheme specifies that each pixel uses two bytes.
    */
   public static final int GCS_RGB_16BIT = 0x04;

   /**
    * GCS_RGB_24BIT color scheme specifies that each pixel uses three bytes.
    */
   public static final int GCS_RGB_24BIT = 0x05;

   /**
    * GCS_RGB_32BIT color scheme specifies that each pixel uses four bytes.
    */
   public static final int GCS_RGB_32BIT = 0x06;

   /**
    * GCS_UPPERBOUND is the low value which the value of the color scheme
    * id must be below.
    */
   public static final int GCS_UPPERBOUND = 0x07;

   /**
    * Answers whether the specified color scheme is represented as byte pixels.
    * @param   color the color scheme for the pixels data.
    * @return  true if the pixels are represented by bytes.
    */
   public static boolean hasBytePixels( int color )
   {
      // Unspecified and all paletted schemes sort below GCS_RGB_16BIT, so they count as byte
      // pixels. The 16, 24 and 32-bit RGB schemes do not.
      return( color < GCS_RGB_16BIT );
   }


   /**
    * Uncompress using TW2 RLE compression bitmaps encoded with one byte per
    * pixel.
    * @param   color the color scheme for the pixels data.
    * @param   width the width, in pixels, of the bitmap to be decompressed.
    * @param   height the height, in scan lines, of the bitmap to be decompressed.
    * @param   stream the stream sub-protocol layered object providing byte pixels.
    * @param   pixels where to place the uncompressed bitmap pixels.
    * @exception ProtocolException
    */
   public static final void rleDecompress2D(
      int                  color,
      int                  width,
      int                  height,
      TwTwoReadStream      stream,
      byte                 pixels[] )
   throws IOException
   {
      RleDecode.rleDecompressCommon( color, width, height, stream, pixels );
   }


   /**
    * Uncompress using TW2 RLE compressions bitmaps encoded with one integer per
    * pixel.
    * @param   color the color scheme for the pixels data.
    * @param   width the width, in pixels, of the bitmap to be decompressed.
    * @param   height the height, in scan lines, of the bitmap to be decompressed.
    * @param   stream the stream sub-protocol layered object providing int pixels.
    * @param   pixels where to place the uncompressed bitmap pixels.
    * @exception ProtocolException
    */
   public static final void rleDecompress2D(
      int                  color,
      int                  width,
      int                  height,
      TwTwoReadStream      stream,
      int                  pixels[] )
   throws IOException
   {
      RleDecode.rleDecompressCommon( color, width, height, stream, pixels, false );
   }


   /**
    * Uncompress using the alternative (photographic) RLE compression scheme
    * bitmaps encoded with one integer per pixel.
    * @param   color the color scheme for the pixels data.
    * @param   width the width, in pixels, of the bitmap to be decompressed.
    * @param   height the height, in scan lines, of the bitmap to be decompressed.
    * @param   stream the stream sub-protocol layered object providing int pixels.
    * @param   pixels where to place the uncompressed bitmap pixels.
    * @exception ProtocolException
    */
   public static final void rleDecompressPhotographic(
      int                  color,
      int                  width,
      int                  height,
      TwTwoReadStream      stream,
      int                  pixels[] )
   throws IOException
   {
      RleDecode.rleDecompressCommon( color, width, height, stream, pixels, true );
   }



   /**
    * Uncompressed (null compressed) integer pixel bitmaps, which can be
    * 16-bit or 24-bit RGB.
    * @param   color the color scheme for the pixels data.
    * @param   width the width in pixels of the bitmap to be decompressed.
    * @param   height the height in scan lines of the bitmap to be decompressed.
    * @param   stream the stream sub-protocol layered object providing integer pixels.
    * @param   pixels where to place the uncompressed bitmap pixels.
    * @exception ProtocolException
    */
   public static final void expandNullBitmap(
      int                  color,
      int                  width,
      int                  height,
      TwTwoReadStream      stream,
      int                  pixels[] )
   throws IOException
   {
      // Rejects negative dimensions and any area larger than the array before anything is written,
      // so the loops below stay inside pixels.
      checkArea( width, height, pixels.length );

      // This product cannot overflow, because checkArea has already bounded it by the array
      // length.
      int area = width * height;

      switch( color )
      {
         case  GCS_RGB_16BIT:
            {
               for( int index = 0; index < area ; index ++ )
               {
                  pixels[ index ] = stream.readRGB16();
               }
            }
            break;

         case  GCS_RGB_24BIT:
            {
               for( int index = 0; index < area ; index ++ )
               {
                  pixels[ index ] = stream.readRGB();
               }
            }
            break;

         // The 32-bit and paletted schemes are refused here, since this overload only expands 16
         // and 24-bit RGB.
         default:
            throw new ProtocolException( "Unsupported raw image format" );
      }
   }



   /**
    * Uncompressed (null compressed) bitmaps specified by the TW2 protocol and
    * placed in byte pixels, usually indexing a palette.
    * @param   color the color scheme for the pixels data.
    * @param   width the width, in pixels, of the bitmap to be decompressed.
    * @param   height the height, in scan lines, of the bitmap to be decompressed.
    * @param   stream the stream sub-protocol layered object providing byte pixels.
    * @param   pixels where to place the uncompressed bitmap pixels.
    * @exception ProtocolException
    */
   public static final void expandNullBitmap(
      int                  color,
      int                  width,
      int                  height,
      TwTwoReadStream      stream,
      byte                 pixels[] )
   throws IOException
   {
      int bpp;

      // This is the same bound as the integer overload. Each 1 or 4-bit row writes exactly width
      // entries, so this check also covers the unpacking loop.
      checkArea( width, height, pixels.length );

      switch( color )
      {
         case  GCS_PALETTED_1BIT:
            bpp = 1;
            break;

         case  GCS_PALETTED_4BIT:
            bpp = 4;
            break;

         case  GCS_PALETTED_8BIT:
            {
               // 8-bit rows are copied as they arrive, one byte per pixel with no row padding.
               stream.readBytes( pixels, 0, width * height );
            }
            return;

         default:
            throw new ProtocolException( "Unsupported raw image format" );
      }

      //
      // The bit fiddling below could probably be speeded up by more use of table
      // lookups, but that would require different code for each value of bpp.
      //

      int pixelsPerByte = 8 / bpp;
      // Source rows are padded to whole bytes. For example, 4 bpp and width 5 gives 3 bytes per
      // row.
      int srcLineSize = (width + pixelsPerByte - 1) / pixelsPerByte;
      int byteBPP = 8 - bpp;
      // Pixels are packed most significant first. Shifting right by byteBPP brings the top pixel
      // down, and mask keeps only its bits.
      int mask = (1 << bpp) - 1;
      // This is the number of pixels used in the last byte of a row, or 0 when the row ends on a
      // byte boundary. The bitwise and works because pixelsPerByte is a power of two. With 4 bpp
      // and width 5 it is 1.
      int rightPad = width & (pixelsPerByte - 1);

      int dstRowOffset = 0;
      for( int y = 0 ; y < height ; y ++)
      {
         int dstOffset = dstRowOffset;
         int offset = srcLineSize;
         // After the post-decrement, offset counts the bytes still left in the row, so 0 marks the
         // last byte.
         while( offset -- > 0 )
         {
            int value = stream.readUInt1();

            if( offset > 0 || rightPad == 0 )
            {
               // Each full source byte yields 8 / bpp pixels. For example, at 4 bpp the byte 0xA7
               // gives 0xA, then 0x7.
               switch( bpp )
               {
                  // The 1-bit case writes six pixels and falls through into the 4-bit case for the
                  // last two, making eight per byte.
                  case  1:
                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;

                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;

                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;

                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;

                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;

                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;

                  case  4:
                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;

                     pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                     value <<= bpp;
               }
            }
            else
            {
               // Only the used pixels of a partial last byte are written, and the padding bits are
               // dropped.
               for( int index = 0 ; index < rightPad ; index ++ )
               {
                  pixels[ dstOffset++ ] = (byte)((value >> byteBPP) & mask);
                  value <<= bpp;
               }
            }
         }

         // Destination rows are exactly width entries apart, unlike the byte-padded source rows.
         dstRowOffset += width;
      }
   }


   /**
    * Checks that a bitmap of the given dimensions fits in the pixel array.
    */
   private static void checkArea( int width, int height, int capacity )
   throws ProtocolException
   {
      // The product is formed as a long so that a large width times height cannot wrap to a small
      // or negative int and pass the check.
      if( width < 0 || height < 0 || (long)width * height > capacity )
         throw new ProtocolException( "Invalid bitmap dimensions" );
   }


   /**
    * Uncompress a JPEG image read from the stream.
    */
   public static final Bitmap decompressJpeg(
      int                  color,
      TwTwoReadStream      stream )
   throws IOException
   {
      Bitmap bitmap;

      // A cache stream is passed to the decoder as a stream. Any other stream is first drained
      // into an array.
      if( stream instanceof CacheStream )
      {
         // Cached resources are decoded directly from the cache stream.

         bitmap = JPEGDecode.decodeImage( (CacheStream)stream );
      }
      else
      {
         byte  imageData[];

         // Every remaining byte in the stream is taken as image data.
         imageData = new byte[ stream.available() ];
         stream.readBytes( imageData, 0, imageData.length );

         bitmap = JPEGDecode.decodeImage( imageData );
      }

      return( bitmap );
   }

}  // BitmapDecoder
