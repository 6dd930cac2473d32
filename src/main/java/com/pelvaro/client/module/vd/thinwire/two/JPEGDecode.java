package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

import android.graphics.BitmapFactory;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;

/**
 * Decodes JPEG images of the thinwire JPEG codec into direct colour bitmaps.
 */
public class JPEGDecode
{
   public static Bitmap decodeImage( CacheStream stream ) throws IOException
   {
      // CacheInputStream.read gives all the bytes asked for or -1, so BitmapFactory's buffered
      // reads past the object's end would see no data: read exactly what the object holds.
      byte data[] = new byte[ Math.max( 0, stream.available() ) ];
      if( new CacheInputStream( stream ).read( data ) != data.length )
      {
         throw new IOException( "TW2 protocol error - short JPEG image" );
      }
      return( decodeImage( data ) );
   }

   public static Bitmap decodeImage( byte imageData[] ) throws IOException
   {
      return( toDirectBitmap( BitmapFactory.decodeByteArray( imageData, 0, imageData.length ) ) );
   }

   private static Bitmap toDirectBitmap( android.graphics.Bitmap image ) throws IOException
   {
      if( image == null )
      {
         throw new IOException( "TW2 protocol error - invalid JPEG image" );
      }
      int width = image.getWidth();
      int height = image.getHeight();
      int pixels[] = new int[ width * height ];
      image.getPixels( pixels, 0, width, 0, 0, width, height );
      image.recycle();
      return( DirectBitmap.make( width, height, pixels ) );
   }
}
