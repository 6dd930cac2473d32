/*
 * Decodes run-length encoded pixel data at 16 or 24 bits per pixel into a caller-supplied int
 * array, as the int-pixel form of RleDecode. readLengths reads each encoding byte, which picks a
 * two-colour or multi-colour section and a left or other run. The overridden doRawData,
 * doRunDataLeft and doRunDataUp then write pixels at outputCount. pixelZero and pixelOne hold the
 * two most recent colours and carry over between all these calls; two-colour sections draw only
 * from them. initialize must run first. In photo mode, multi-colour raw pixels arrive as colour
 * deltas or through a 128-entry two-way cache, chosen by a running weighting.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

final class RleDecodeInt extends RleDecode {
   private static final int PIXEL_ZERO_INITIAL_STATE = 0;
   private static final int PIXEL_ONE_INITIAL_STATE = -1;
   /**
    * pixelZero is the most recent colour and pixelOne the one before it. Left runs repeat
    * pixelZero, and two-colour output alternates between the pair, swapping them whenever an odd
    * pixel is emitted.
    */
   private int pixelZero;
   private int pixelOne;
   private boolean isMultiColorSection;
   private boolean isPhotoCodec;
   private static final int INITIAL_PHOTOGRAPHIC_WEIGHTING = -10;
   /**
    * Serves as the row above the first row when a run copies upwards. It only grows to the image
    * width, and its entries stay zero because nothing in this class writes them after the fill.
    */
   private int[] initialScanLine = new int[0];
   private int[] output;
   /**
    * Two-way colour cache: each even slot holds the newer colour of a pair and the odd slot after
    * it the older one. Photo-mode initialize reloads it from one of the two static tables.
    */
   private final int[] pixelCache = new int[128];
   /**
    * Built once at class load by parsing hex strings. The tables are only copied from, never
    * written, so each photo image starts from the same cache contents.
    */
   private static final int[] initialPixelCache16 = getPixelCache16();
   private static final int[] initialPixelCache24 = getPixelCache24();

   public void disablePhotoCodec() {
      this.isPhotoCodec = false;
   }

   /**
    * Rejects any depth other than 16 or 24 before touching any state, then resets the colour
    * history and passes geometry and stream to RleDecode. pixels is kept by reference, so decoded
    * output lands directly in the caller's array.
    */
   protected final void initialize(int w, int h, int bpp, TwTwoReadStream stream, int[] pixels, boolean isPhotoCodec) {
      if (bpp == 16 || bpp == 24) {
         this.isPhotoCodec = isPhotoCodec;
         this.isMultiColorSection = true;
         this.pixelZero = 0;
         this.pixelOne = -1;
         super.initialize(w, h, bpp, stream);
         this.output = pixels;
         // Because the buffer only grows, a narrower later image reuses the larger array and reads
         // just its first w entries.
         if (this.initialScanLine.length < w) {
            this.initialScanLine = new int[w];

            for(int i = 0; i < w; ++i) {
               this.initialScanLine[i] = 0;
            }
         }

         // Photo mode starts the weighting at -10 so that raw data begins in cache mode. It also
         // restores the initial cache that matches the depth, so an earlier image's cache contents
         // do not carry over.
         if (isPhotoCodec) {
            this.photographicWeighting = -10;
            System.arraycopy(bpp == 16 ? initialPixelCache16 : initialPixelCache24, 0, this.pixelCache, 0, this.pixelCache.length);
         }

      } else {
         throw new IllegalArgumentException("Invalid depth :" + bpp);
      }
   }

   @Override
   protected void reset() {
      super.reset();
      // Drops this decoder's reference to the caller's pixel array; a later decode needs
      // initialize to supply one again.
      this.output = null;
   }

   @Override
   protected void doRawData(int length) throws IOException {
      try {
         boolean odd;
         int limit;
         // In a two-colour section, a raw length of n emits n pixels alternating pixelOne and
         // pixelZero, and whole pairs leave the history unchanged. For length 5 the output is one,
         // zero, one, zero, one, and the odd last pixel swaps the pair so that pixelZero is the
         // colour just written.
         if (!this.isMultiColorSection) {
            if ((length & 1) != 0) {
               odd = true;
            } else {
               odd = false;
            }

            limit = length >> 1;

            // Two-colour section: alternate between the two most recent pixels
            for(int i = 0; i < limit; ++i) {
               this.output[this.outputCount++] = this.pixelOne;
               this.output[this.outputCount++] = this.pixelZero;
            }

            if (odd) {
               int pixel = this.pixelOne;
               this.output[this.outputCount++] = pixel;
               this.pixelOne = this.pixelZero;
               this.pixelZero = pixel;
            }

         } else {
            // Multi-colour raw pixels come from the stream, through the photo decoder unless photo
            // mode is off.
            if (this.isPhotoCodec) {
               this.readRawPhoto(length);
            } else {
               this.readRaw(length);
            }

         }
      } catch (IndexOutOfBoundsException e) {
         e.printStackTrace();
      }
   }

   private void readRaw(int length) throws IOException {
      // A single pixel shifts the history by one. The bulk path instead loads both history slots
      // from the last two pixels it wrote, which needs at least two new pixels.
      if (length == 1) {
         int pixel = this.getPixel();
         this.output[this.outputCount++] = pixel;
         this.pixelOne = this.pixelZero;
         this.pixelZero = pixel;
      } else {
         if (this.bpp == 16) {
            this.input.readRGB16(this.output, this.outputCount, length);
         } else if (this.bpp == 24) {
            this.input.readBGR(this.output, this.outputCount, length);
         }

         this.outputCount += length;
         this.pixelZero = this.output[this.outputCount - 1];
         this.pixelOne = this.output[this.outputCount - 2];
      }

   }

   private void readRawPhoto(int length) throws IOException {
      int pixel;
      int cached;
      // The mode is chosen once per raw run. A positive weighting decodes every pixel of the run
      // as a delta, starting from the last pixel already in the output; otherwise each pixel is a
      // literal colour or a cache reference. Literals raise the weighting and cache hits lower it,
      // so starting from -10, a net eleven literals are needed before delta mode.
      if (this.photographicWeighting > 0) {
         // Each pixel is encoded as a colour delta from the previous one
         for(pixel = this.output[this.outputCount - 1]; length-- > 0; this.output[this.outputCount++] = pixel) {
            if (this.bpp == 16) {
               pixel = this.readColorDelta16(pixel);
            } else {
               pixel = this.readColorDelta24(pixel);
            }
         }
      } else {
         // Each pixel is either a new colour or a reference into the pixel cache
         while(length-- > 0) {
            // A set top bit means a literal colour follows and is inserted into the cache. A clear
            // top bit makes the control byte itself, 0 to 127, the cache slot to read.
            int control = this.input.readUInt1();
            if ((control & 128) != 0) {
               ++this.photographicWeighting;
               if (this.bpp == 16) {
                  cached = this.readCache16(control);
               } else {
                  cached = this.readCache24();
               }

               this.output[this.outputCount++] = cached;
            } else {
               --this.photographicWeighting;
               this.output[this.outputCount++] = this.readCache(control);
            }
         }
      }

      // With only one pixel in the output, the older slot takes the previous pixelZero rather than
      // reading before the start of the array.
      if (this.outputCount > 1) {
         this.pixelOne = this.output[this.outputCount - 2];
      } else {
         this.pixelOne = this.pixelZero;
      }

      this.pixelZero = this.output[this.outputCount - 1];
   }

   private int getPixel() throws IOException {
      return this.bpp == 16 ? this.input.readRGB16() : (this.bpp == 24 ? this.input.readBGR() : 0);
   }

   @Override
   protected final void doRunDataLeft(int length) {
      // Nothing is written for a zero length or when the output is already full, and the run is
      // clamped to end.
      if (length != 0 && this.outputCount < this.end) {
         int finalPixel = Math.min(this.end, this.outputCount + length);
         int numToCopy;
         int numValidPixels;
         int pixelCopyOrigin;
         // Short runs are filled pixel by pixel. Longer ones start from a solid line of pixelZero
         // and then double the filled span with each copy, so with a 256-pixel line a 600-pixel
         // run copies 256, then 256, then 88.
         if (length < 20) {
            while(this.outputCount < finalPixel) {
               this.output[this.outputCount] = this.pixelZero;
               ++this.outputCount;
            }
         } else {
            int[] line = GraphicsContext.getSolidLine(this.pixelZero, 256);
            numValidPixels = line.length;
            numToCopy = Math.min(numValidPixels, finalPixel - this.outputCount);
            System.arraycopy(line, 0, this.output, this.outputCount, numToCopy);
            this.outputCount += numToCopy;
            pixelCopyOrigin = this.outputCount - numValidPixels;

            while(this.outputCount < finalPixel) {
               numToCopy = Math.min(numValidPixels, finalPixel - this.outputCount);
               System.arraycopy(this.output, pixelCopyOrigin, this.output, this.outputCount, numToCopy);
               this.outputCount += numToCopy;
               numValidPixels += numToCopy;
            }
         }

         // In a two-colour section, a left run ends with one pixel of the other colour, which then
         // becomes pixelZero; it is written only if room remains.
         if (!this.isMultiColorSection && this.outputCount < this.end) {
            int newPixel = this.pixelOne;
            this.pixelOne = this.pixelZero;
            this.pixelZero = newPixel;
            this.output[this.outputCount++] = newPixel;
         }

      }
   }

   @Override
   protected final void doRunDataUp(int length) {
      // Copies from the row above, which starts width pixels back. On the first row, the positions
      // above come from the zero-filled initialScanLine.
      int finalPixel = Math.min(this.outputCount + length, this.end);
      int pixelCopyOrigin = this.outputCount - this.width;
      if (pixelCopyOrigin < 0) {
         int numToCopy = Math.min(Math.abs(pixelCopyOrigin), length);
         System.arraycopy(this.initialScanLine, 0, this.output, this.outputCount, numToCopy);
         this.outputCount += numToCopy;
         pixelCopyOrigin = 0;
      }

      // outputCount minus pixelCopyOrigin stays equal to numValidPixels, so each chunk copies only
      // pixels already written and the span grows after every chunk. A single overlapping
      // arraycopy acts as if through a temporary array and would not repeat the row. For width 100
      // and a 250-pixel run, the chunks are 100, then 150.
      int numValidPixels = this.width;

      while(this.outputCount < finalPixel) {
         int numToCopy = Math.min(numValidPixels, finalPixel - this.outputCount);
         System.arraycopy(this.output, pixelCopyOrigin, this.output, this.outputCount, numToCopy);
         this.outputCount += numToCopy;
         numValidPixels += numToCopy;
      }

      // Multi-colour: if the last pixel written differs from pixelZero, it becomes pixelZero and
      // the old value moves to pixelOne; an empty output counts as colour 0.
      if (this.isMultiColorSection) {
         int index = this.outputCount - 1;
         int lastPixel;
         if (index < 0) {
            lastPixel = 0;
         } else {
            lastPixel = this.output[index];
         }

         if (lastPixel != this.pixelZero) {
            this.pixelOne = this.pixelZero;
            this.pixelZero = lastPixel;
         }
      } else {
         // Two-colour: one terminating pixel is chosen against the pixel above it. If that pixel
         // equals pixelOne, the terminator is pixelZero and the pair is kept; otherwise the
         // terminator is pixelOne and the pair swaps.
         int index = this.outputCount - this.width;
         int abovePixel;
         if (index < 0) {
            abovePixel = 0;
         } else {
            abovePixel = this.output[index];
         }

         int newPixel;
         if (abovePixel == this.pixelOne) {
            newPixel = this.pixelZero;
         } else {
            newPixel = this.pixelOne;
            this.pixelOne = this.pixelZero;
            this.pixelZero = newPixel;
         }

         if (this.outputCount < this.end) {
            this.output[this.outputCount++] = newPixel;
         }
      }
   }

   @Override
   protected void readLengths() throws IOException {
      // Bit 6 of the encoding byte selects a multi-colour section, and a clear bit 7 a left run;
      // the low six bits go to interpretEncoding. For 0xC5 the section is multi-colour, the run is
      // not a left run, and 5 is passed on.
      int encoding = this.input.readUInt1();
      this.isMultiColorSection = (encoding & 64) != 0;
      this.isLeftRun = (encoding & 128) == 0;
      this.interpretEncoding(encoding & 63);
   }

   private int readColorDelta16(int pixel) throws IOException {
      int control = this.input.readUInt1();
      int green;
      int blue;
      int red;
      // With the top bit clear, one byte carries two-bit blue and red fields and a three-bit green
      // field, and the weighting rises. With it set, a second byte supplies five-bit fields, and
      // the weighting falls.
      if ((control & 128) == 0) {
         blue = control & 3;
         green = control >> 4;
         red = control >> 2 & 3;
         ++this.photographicWeighting;
      } else {
         int b1 = this.input.readUInt1();
         blue = control >>> 2 & 31;
         green = control << 3 & 24 | b1 & 7;
         red = b1 >>> 3;
         --this.photographicWeighting;
      }

      // Each field's low bit selects an XOR with 63, so even values pass unchanged and odd ones
      // are complemented within six bits: 2 stays 2 and 1 becomes 62. The results are shifted to
      // bits 18, 10 and 2, one six-bit lane per colour byte.
      int dRed = ((red & 1) * 63 ^ red) << 18;
      int dGreen = ((green & 1) * 63 ^ green) << 10;
      int dBlue = ((blue & 1) * 63 ^ blue) << 2;
      int delta = dRed + dGreen + dBlue;
      int sum = (pixel | 0x70707) + delta;
      // Keeps the top five bits of each byte and copies their top three into the low three, so a
      // component byte of 0xF8 comes back as 0xFF.
      return 0xf8f8f8 & sum | sum >> 5 & 0x70707;
   }

   private int readColorDelta24(int pixel) throws IOException {
      int control = this.input.readByte();
      int green;
      int blue;
      int red;
      // The leading bits give four forms. 0 plus one more byte gives five-bit fields (+1
      // weighting); 10 gives two-bit fields inside the control byte (+2); 110 plus two bytes gives
      // seven-bit fields (-1); 111 reads three full bytes (-2).
      if ((control & 128) == 0) {
         ++this.photographicWeighting;
         int b1 = this.input.readUInt1();
         blue = control & 31;
         green = control >>> 2 & 24 | b1 & 7;
         red = b1 >>> 3;
      } else if ((control & 64) == 0) {
         this.photographicWeighting += 2;
         blue = control & 3;
         green = control >> 2 & 3;
         red = control >> 4 & 3;
      } else if ((control & 32) == 0) {
         --this.photographicWeighting;
         int b1 = this.input.readUInt2();
         blue = control << 2 & 124 | b1 >> 7 & 2 | b1 & 1;
         green = b1 >>> 1 & 127;
         red = b1 >>> 9;
      } else {
         this.photographicWeighting -= 2;
         blue = this.input.readUInt1();
         green = this.input.readUInt1();
         red = this.input.readUInt1();
      }

      // Odd fields are XORed with 511. After that, every nine-bit value has a zero low bit, so red
      // at bit 15, green at bit 7 and blue shifted right by one never collide under OR. A blue
      // field of 4 adds 2 to the low byte, and a blue field of 1 adds 255.
      int dRed = ((red & 1) * 511 ^ red) << 15;
      int dGreen = ((green & 1) * 511 ^ green) << 7;
      int dBlue = ((blue & 1) * 511 ^ blue) >> 1;
      int delta = dRed | dGreen | dBlue;
      pixel += delta;
      pixel &= 16777215;
      return pixel;
   }

   private int readCache16(int control) throws IOException {
      int b1 = this.input.readUInt1();
      // The low seven bits of the control byte and the next byte form a fifteen-bit colour. Its
      // hash picks an even cache slot from 0 to 126.
      int pixel = (control & 127) << 8 | b1;
      int shifted = pixel >>> 4;
      int hash = pixel ^ shifted;
      shifted = pixel >>> 7;
      hash ^= shifted;
      shifted = pixel >>> 13;
      shifted ^= hash;
      shifted &= 63;
      shifted <<= 1;
      // Expand the 15-bit colour to 24 bits, replicating the high bits into the low ones
      int expanded = (pixel << 9 | pixel << 3) & 0xf800f8 | pixel << 6 & '\uf800';
      pixel = expanded | expanded >> 5 & 0x70707;
      // Insertion moves the slot's current colour to the odd slot after it, so the pair keeps the
      // two latest colours with that hash.
      this.pixelCache[shifted + 1] = this.pixelCache[shifted];
      this.pixelCache[shifted] = pixel;
      return pixel;
   }

   private int readCache24() throws IOException {
      int pixel = this.input.readBGR();
      // Hashes the 24-bit colour by XORing it with right-shifted copies of itself, then keeps six
      // bits and doubles them to get an even slot, and inserts as readCache16 does.
      int hash = pixel >>> 5;
      hash ^= pixel;
      int shifted = pixel >>> 11;
      hash ^= shifted;
      shifted = pixel >>> 15;
      hash ^= shifted;
      shifted = pixel >>> 20;
      hash ^= shifted;
      hash &= 63;
      hash <<= 1;
      this.pixelCache[hash + 1] = this.pixelCache[hash];
      this.pixelCache[hash] = pixel;
      return pixel;
   }

   private int readCache(int index) {
      int pixel = this.pixelCache[index];
      // An odd entry is promoted to the even slot of its pair
      if ((index & 1) != 0) {
         int other = index & -2;
         this.pixelCache[index] = this.pixelCache[other];
         this.pixelCache[other] = pixel;
      }

      return pixel;
   }

   /**
    * Each entry is four hex digits, high digit first, widened to 24 bits with the same shifts and
    * masks as readCache16.
    */
   private static final int[] getPixelCache16() {
      int[] pixels = new int[128];
      char[] hex = "0000611020007e1f400021106000011063ff000043ff7f0823ff7e1803ff673903f0611823f0411843f0211863f00118011f5ad67f00211f411f7e10611f000041002010610000100100601021007f1f7f18000000000000084200007e087bde23e0201803e0001863e0601843e04018401f7f10601f35ad001f00007e00201f39ce00007d084a527fe07c18000000000200631022007c1f4200231062000310031f00007d00231f431f7c10631f0421631802084318220823184208031862087d18252956b50000000000007ff07c0843002210630002100300621023007d1f421f7d10621f0000021f6b5a7c00221f7fff2218021863086218030842182308".toCharArray();
      int index = 0;
      int count = pixels.length;

      for(int i = 0; i < count; ++i) {
         int next = index + 1;
         int high = Character.digit(hex[index], 16) << 12;
         index = next + 1;
         int digit = Character.digit(hex[next], 16) << 8;
         int value = high | digit;
         next = index + 1;
         digit = Character.digit(hex[index], 16) << 4;
         int partial = value | digit;
         index = next + 1;
         digit = Character.digit(hex[next], 16);
         value = partial | digit;
         int expanded = (value << 9 | value << 3) & 0xf800f8 | value << 6 & '\uf800';
         value = expanded | expanded >> 5 & 0x70707;
         pixels[i] = value;
      }

      return pixels;
   }

   /**
    * Each entry is six hex digits taken directly as a 24-bit value, high digit first.
    */
   private static final int[] getPixelCache24() {
      int[] pixels = new int[128];
      char[] hex = "000000ff8000ecececbfbfbfc7c7c7949494dedede8d8d8d000080ff8080c2c2c29191910000c0ff80c0f0f0f0a3a3a3800000ffc000e3e3e3b0b0b0c000c0c8c8c8d1d1d1828282c00000800080cdcdcd9e9e9e8000c0ffc0c0ffffffacacacebebebb8b8b8ff0000008000c0ffffd9d9d9c0c0c0939393c5c5c5969696008080c0c00080fffff7f7f7ff00c00080c0e4e4e4b7b7b780800000c000d6d6d6858585c080c0cfcfcfcacaca999999808080c0800000fffff8f8f88080c000c0c000ffc0d0d0d08080ff00c0ff00ff80e2e2e2fbfbfba8a8a8fefefeadadadc080ffe7e7e700ff00ccccccd5d5d586868680ffc0dfdfdfff00ff0080ffc0ff0080ff80f4f4f4a7a7a7c0ffc0f1f1f1c0c0ffe8e8e880ff00c0ff80dadada8989898000ffffc0ffffffc0d7d7d7fcfcfcafafafffff80e5e5e5c000ffe0e0e0f9f9f9aaaaaad2d2d2818181ffff00cbcbcb0000ffff80ffd8d8d88b8b8bf3f3f3a0a0a0eaeaeab9b9b9efefefbcbcbcf6f6f6a5a5a5dddddd8e8e8ec4c4c4979797".toCharArray();
      int index = 0;
      int count = pixels.length;

      for(int i = 0; i < count; ++i) {
         int next = index + 1;
         int high = Character.digit(hex[index], 16) << 20;
         index = next + 1;
         int digit = Character.digit(hex[next], 16) << 16;
         int value = high | digit;
         next = index + 1;
         digit = Character.digit(hex[index], 16) << 12;
         int partial = value | digit;
         index = next + 1;
         digit = Character.digit(hex[next], 16) << 8;
         int partial2 = partial | digit;
         next = index + 1;
         digit = Character.digit(hex[index], 16) << 4;
         partial = partial2 | digit;
         index = next + 1;
         digit = Character.digit(hex[next], 16);
         value = partial | digit;
         pixels[i] = value;
      }

      return pixels;
   }
}
