/*
 * Handles text commands: setting the text and background colours, and drawing a string of cached
 * one-bit glyphs into a GraphicsContext. cmdTextOut reads the text area, glyph count and starting
 * point, and optionally fills the area with the background colour. Then, for each glyph, getGlyph
 * fetches its description through MemoryCache and moves the pen, and the glyph is blitted. The
 * fields are scratch objects reused across glyphs and calls, so each instance carries that state
 * from one command to the next.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

public class TextGraphics {
   private static final CtxPoint glyphDeltaZero = new CtxPoint(0, 0);
   private CtxPoint glyphDelta;
   private CtxRectangle textArea = new CtxRectangle();
   private CtxPoint glyphPosition = new CtxPoint();
   private CtxPoint glyphSize = new CtxPoint();
   private CtxPoint glyphOrigin = new CtxPoint();
   private CtxPoint glyphDestination = new CtxPoint();
   private CtxPoint glyphDeltaInput = new CtxPoint();
   private byte[] glyphBuffer = new byte[100];
   CtxRectangle glyphBounds = new CtxRectangle(0, 0, 0, 0);

   public void cmdChangeTextColor(GraphicsContext c, TwTwoReadStream input) throws IOException {
      // The colour's width depends on the colour mode: one byte for modes 1 to 3, readRGB16 for
      // mode 4 and readRGB for mode 5. Any other mode reads nothing and leaves the text colour
      // unchanged.
      switch(c.getColorMode()) {
      case 1:
      case 2:
      case 3:
         c.setTextColor(input.readByte());
         break;
      case 4:
         c.setTextColor(input.readRGB16());
         break;
      case 5:
         c.setTextColor(input.readRGB());
      }

   }

   public void cmdChangeTextBackgroundColor(GraphicsContext c, TwTwoReadStream input) throws IOException {
      // The same mode rules as cmdChangeTextColor, applied to the background colour.
      switch(c.getColorMode()) {
      case 1:
      case 2:
      case 3:
         c.setTextBgColor(input.readByte());
         break;
      case 4:
         c.setTextBgColor(input.readRGB16());
         break;
      case 5:
         c.setTextBgColor(input.readRGB());
      }

   }

   public void cmdTextOut(GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
      input.readRectangle(this.textArea);
      // The count is sent minus one, so a byte of 0 draws one glyph and 255 draws 256.
      int glyphCount = input.readUInt1() + 1;
      input.readCoordinate(this.glyphPosition);
      // In opaque mode, the whole text area is filled with the background colour before any glyph
      // is blitted over it.
      if (c.isTextOpaque()) {
         c.useTextBgColor();
         c.blockFillClipped(this.textArea);
      }

      // The first glyph is placed with no advance. From the second glyph on, glyphDelta is the
      // same object that getGlyph refills with each glyph's own delta before moving the pen, so
      // each later glyph advances by the delta read with it.
      this.glyphDelta = glyphDeltaZero;

      for(int i = 0; i < glyphCount; ++i) {
         this.getGlyph(input, cache);
         // glyphBounds is reused: its position is the pen plus the glyph origin, its size is the
         // glyph's, and textBitblt reads the shared glyphBuffer.
         this.glyphBounds.x = this.glyphDestination.x;
         this.glyphBounds.y = this.glyphDestination.y;
         this.glyphBounds.width = this.glyphSize.x;
         this.glyphBounds.height = this.glyphSize.y;
         c.textBitblt(this.glyphBounds, this.glyphBuffer);
         this.glyphDelta = this.glyphDeltaInput;
      }

   }

   private final void getGlyph(TwTwoReadStream input, MemoryCache cache) throws IOException {
      // A two-byte handle selects the cached glyph stream. Its first byte is skipped, and the
      // sizes are stored minus one, hence the +1; the origin offset and then the advance follow.
      TwTwoReadStream glyphStream = cache.readObject(input.readUInt2());
      glyphStream.readByte();
      glyphStream.readUIntXY(this.glyphSize);
      this.glyphSize.translate(1, 1);
      glyphStream.readIntXY(this.glyphOrigin);
      glyphStream.readIntXY(this.glyphDeltaInput);
      this.glyphPosition.translate(this.glyphDelta.x, this.glyphDelta.y);
      this.glyphDestination.setLocation(this.glyphPosition);
      this.glyphDestination.translate(this.glyphOrigin.x, this.glyphOrigin.y);
      // One bit per pixel, each row padded to a whole byte
      int numPixels = (this.glyphSize.x + 7 >> 3) * this.glyphSize.y;
      // A glyph 10 wide and 12 high needs 2 bytes per row, 24 in all. The buffer starts at 100
      // bytes, only grows, and is shared by every glyph.
      if (this.glyphBuffer.length < numPixels) {
         this.glyphBuffer = new byte[numPixels];
      }

      glyphStream.readBytes(this.glyphBuffer, 0, numPixels);
   }
}
