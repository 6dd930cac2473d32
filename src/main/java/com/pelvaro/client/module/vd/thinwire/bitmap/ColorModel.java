package com.pelvaro.client.module.vd.thinwire.bitmap;

/**
 * The base model passes pixel values through unchanged as 24-bit RGB.
 */
public class ColorModel {
    ColorModel() {}

    /**
     * Assumes that the base color model is always an RGB 24 bit model.
     * @return The 24 bit value of the resolved color.
     */
    public int getRGB(int pixel) {
        return pixel;
    }
}
