/*
 * Turns icon text into Android bitmaps in two formats: a fixed 32x32 legacy icon carried as Base32
 * text, made of a 1-bit mask followed by 4-bit palette indices, and a square true-color icon
 * carried as Base64 text with four bytes per pixel at the end of the data. Both methods build a
 * fresh ARGB_8888 bitmap on each call and share no state apart from the constant palette. Both
 * throw IllegalArgumentException when the input has the wrong size.
 */
package com.pelvaro.client.pnagent.icon;

import android.graphics.Bitmap;

import com.pelvaro.client.pnagent.codec.Base32Codec;
import com.pelvaro.client.pnagent.codec.Base64Codec;

public class IconDecoder {

    private static final int[] PALETTE = {            //RGB values of the standard 16-color palette
            0xff000000, 0xff800000, 0xff008000, 0xff808000,
            0xff000080, 0xff800080, 0xff008080, 0xff808080,
            0xffc0c0c0, 0xffff0000, 0xff00ff00, 0xffffff00,
            0xff0000ff, 0xffff00ff, 0xff00ffff, 0xffffffff,
    };

    public Bitmap generateBitmapFromLegacyData (String iconStringData) throws IllegalArgumentException {

        // Only text of exactly 1280 characters is decoded; anything else, including empty text, is
        // rejected before decoding starts.
        if (iconStringData.length() != 1280)
            throw new IllegalArgumentException ();

        final int width = 32;
        final int height = 32;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        final int PIXEL_COUNT = width * height;

        //AND mask (1 bit per pixel) comes first, followed by the 4bpp XOR image
        final int AND_SIZE = (PIXEL_COUNT + 7) / 8;

        byte[] image = new byte[PIXEL_COUNT];  

        final int PALETTE_SIZE = 16;
        int colors[] = new int[PALETTE_SIZE];

        byte imageBuffer[] = Base32Codec.decode(iconStringData.getBytes());

        // The decoded buffer needs 128 mask bytes plus 512 index bytes, so at least 640 bytes; a
        // shorter or null result is rejected.
        if (imageBuffer == null || imageBuffer.length < AND_SIZE + (PIXEL_COUNT + 1) / 2)
            throw new IllegalArgumentException ();

        int pixel, pixelBufferOffset;
        for (pixel = 0; pixel < PIXEL_COUNT; ++pixel) {
            //check AND mask       
            int idx = pixel / 8;
            // Mask bits run from the most significant bit, e.g. pixel 10 reads byte 1 with mask
            // 1<<5 = 0x20; a set bit marks the pixel as masked with 0xFF.
            int maskBit = (1<<(7 - (pixel % 8) ));
            if ((imageBuffer[idx] & maskBit) != 0) {
                image[pixel] = (byte)0xFF;
                continue;
            }

            pixelBufferOffset = AND_SIZE + pixel / 2;    //2 pixels per byte

            byte value = imageBuffer[ pixelBufferOffset ];

            //even pixels are stored in the high 4 bits
            if ((pixel % 2) == 0) {   
                // E.g. pixels 4 and 5 share byte 130: pixel 4 takes the high nibble after this
                // shift and pixel 5 takes the low nibble; any sign bits the shift brings in are
                // dropped by the 0x0F mask.
                value >>= 4;
            }

            int colorIdx = value & 0x0F;

            image[pixel] = (byte)colorIdx;
            // Records which palette entries occur; every palette value has a non-zero alpha, so a
            // zero entry later means that index is unused.
            colors[colorIdx] = PALETTE [colorIdx]; 
        }


        //replace 0xff with the first palette index not already in colors list (PALETTE_SIZE if all are used)
        int transparentIdx;
        // Stops at the first index that no visible pixel uses; if all 16 are used it ends at 16,
        // outside the palette.
        for (transparentIdx = 0; transparentIdx < PALETTE_SIZE && colors[transparentIdx] != 0; ++transparentIdx) { }

        for (pixel = 0; pixel < PIXEL_COUNT; ++pixel) {
            if ((image[pixel] & 0xff) == 0xff)
                image[pixel] = (byte)transparentIdx;
        }
        //end replacement

        for (int y=0; y< height; ++y) {
            for (int x=0; x< width; ++x) {
                int channel = image[ y * width + x];

                // After the replacement, values range from 0 to 16, and 16 appears only for masked
                // pixels when every palette index is taken.
                if (channel < 16) {
                    bitmap.setPixel( x, y, colors[channel]);

                    //replacement with transparent color
                    if (channel == transparentIdx)
                        bitmap.setPixel( x, y, 0);
                    else
                        bitmap.setPixel( x, y, colors[channel]);
                }
                else {
                    bitmap.setPixel( x, y, 0);   //masked pixel with no free palette index
                }
            }
        }

        return bitmap;
    }

    public Bitmap generateBitmap (String iconStringData, int dims, int bpp) throws IllegalArgumentException {
        char[] stringBuffer = iconStringData.toCharArray();
        byte[] pnData = Base64Codec.decode(stringBuffer);

        final int bytesPerPixel = 4;
        if (pnData == null || dims <= 0 || (long) dims * dims * bytesPerPixel > pnData.length)
            throw new IllegalArgumentException ();

        Bitmap bmp = Bitmap.createBitmap(dims, dims, Bitmap.Config.ARGB_8888);

        int ix, iy, a;
        final int numPackets = dims * dims;
        final int imageOffset = pnData.length - numPackets * bytesPerPixel;         

        for (int p = 0; p < numPackets; ++p) {
            ix = p % dims;
            iy = p / dims;

            a = imageOffset + p * bytesPerPixel;
            int b1 = pnData[a] & 0xFF;
            int b2 = (pnData[a + 1] << 8) & 0xFF00;
            int b3 = (pnData[a + 2] << 16) & 0xFF0000;
            int b4 = (pnData[a + 3] << 24);
            int temp = b4 | b3 | b2 | b1;

            bmp.setPixel( ix, iy, temp);
        }

        return bmp;
    }
}
