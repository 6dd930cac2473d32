package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

/**
 * This class implements the TW2 Solid Fill commands. These commands allow a
 * color and rectangle to be specified. Commands are provided to redefine the
 * color and to issue a fill with that color.
 */
public class BlockGraphics
{
   /**
    * The persistent instance of rectangle, which is repeatedly reassigned as
    * new rectangles are read.
    */
   private CtxRectangle block = new CtxRectangle();


   /**
    * Reads a rectangle and fills it with the current solid color, clipped to
    * the drawing regions.
    */
   public void cmdClippedSolidFill(
      GraphicsContext   c,
      TwTwoReadStream   input )
   throws IOException
   {
      // The same rectangle object is refilled by every command, so its contents hold only until
      // the next rectangle is read.
      input.readRectangle( block );

      // The solid color set by newSolidColor is selected before the fill is issued.
      c.useSolidColor();
      c.blockFillClipped( block );
   }


   /**
    * This solid fill command is similar to the clipped fill, but does not
    * restrict the filling to within the drawing regions.
    */
   public void cmdSolidFill(
      GraphicsContext   c,
      TwTwoReadStream   input )
   throws IOException
   {
      input.readRectangle( block );

      c.useSolidColor();
      c.blockFillUnclipped( block );
   }


   /**
    * Reads a new solid color to be used for fill operations.
    */
   public void newSolidColor(
      GraphicsContext   c,
      TwTwoReadStream   input )
   throws IOException
   {
      //
      // The number of bytes read here depend upon the bitmap pixel format, not actually the color
      // support of the hardware where decompression and display actually occurs.
      //

      switch( c.getColorMode() )
      {
         // Every palette depth sends a single index byte, even the 1 and 4-bit schemes.
         case BitmapDecoder.GCS_PALETTED_1BIT :
         case BitmapDecoder.GCS_PALETTED_4BIT :
         case BitmapDecoder.GCS_PALETTED_8BIT :
            c.setSolidColor( input.readByte() );
            break;

         case BitmapDecoder.GCS_RGB_16BIT:
            c.setSolidColor( input.readRGB16() );
            break;

         case BitmapDecoder.GCS_RGB_24BIT:
            c.setSolidColor( input.readRGB() );
            break;

         // In 32-bit and unspecified modes no bytes are read, and the current solid color stays
         // unchanged.
         case BitmapDecoder.GCS_RGB_32BIT:
         case BitmapDecoder.GCS_UNSPECIFIED:
         default :
            break;
      }
   }

}  // BlockGraphics
