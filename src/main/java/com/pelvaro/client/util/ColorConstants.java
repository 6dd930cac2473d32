/*
 * Integer codes for colour formats, running from 1-bit paletted up to 24-bit RGB.
 */
package com.pelvaro.client.util;

public final class ColorConstants
{
	public static final int COLOR_PALETTED_1BIT  = 0x01;
	public static final int COLOR_PALETTED_4BIT  = 0x02;
	public static final int COLOR_PALETTED_8BIT  = 0x03;
	public static final int COLOR_RGB_16BIT      = 0x04;
	public static final int COLOR_RGB_24BIT      = 0x05;
}
