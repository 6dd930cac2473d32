/*
 * Holds a one-byte-per-pixel indexed bitmap whose instances are recycled through a static stock
 * shared by every instance. The make factories first try to grab a pooled bitmap and allocate only
 * when none is returned; release hands the bitmap back to that stock. The palette is either a byte
 * array (type 3) or an int array (type 1), and type 2 means no palette; the palette getters and
 * setPaletteEntry check the type before casting.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

public class IndexBitmap extends Bitmap
{
	private final static int stockPartitionPower = 8;
	private final static Vector stock = new Vector();
	/**
	 * Counts registered clients through addClient and removeClient; release and reduceStock get
	 * the count to size the pool.
	 */
	private static int noClients = 0;

	protected byte[] pixels;
	protected Object palette;
	protected int alphaPixel = -1;

	private int arraySize;

	protected IndexBitmap(int width, int height)
	{
		super(width, height);

		// Capacity of the current pixel array, which lets resize keep the array whenever the new
		// size fits.
		arraySize = width * height;
		setType(2);
	}

	protected byte[] createPixels(int width, int height)
	{
		return new byte[width * height];
	}

	protected IndexBitmap(int width, int height, byte[] palette)
	{
		this(width, height);
		if (palette != null) setPalette(palette);
	}

	protected IndexBitmap(int width, int height, int[] palette)
	{
		this(width, height);
		if (palette != null) setPalette(palette);
	}


	public static IndexBitmap make(int width, int height)
	{
		// A null result means the stock had nothing to give, so a new bitmap gets its own array.
		IndexBitmap bitmap = (IndexBitmap) grab(width, height, stockPartitionPower, stock);

		if (bitmap == null)
		{
			bitmap = new IndexBitmap(width, height);
			bitmap.pixels = bitmap.createPixels(width, height);
		}
		return bitmap;
	}

	public static IndexBitmap make(int width, int height, byte[] palette)
	{
		IndexBitmap bitmap = make(width, height);
		bitmap.setPalette(palette);
		return bitmap;
	}

	public static IndexBitmap make(int width, int height, int[] palette)
	{
		IndexBitmap bitmap = make(width, height);
		bitmap.setPalette(palette);
		return bitmap;
	}

	public static IndexBitmap make(int width, int height, byte[] src, int offset)
	{
		IndexBitmap bitmap = make(width, height);
		// src must hold width*height bytes starting at offset.
		System.arraycopy(src, offset, bitmap.pixels, 0, width * height);
		return bitmap;
	}

	public static IndexBitmap make(int width, int height, byte[] src, int offset, byte[] palette)
	{
		IndexBitmap bitmap = make(width, height, src, offset);
		bitmap.setPalette(palette);
		return bitmap;
	}

	public static IndexBitmap make(int width, int height, byte[] pixels, int[] palette)
	{
		IndexBitmap bitmap = make(width, height);
		// The caller's array is used as is and not copied, so later writes to it change this
		// bitmap.
		bitmap.pixels = pixels;
		bitmap.setPalette(palette);
		return bitmap;
	}

	/*
	 * Creates a client bitmap object from a TW2 protocol stream
	 */
	final static IndexBitmap make(int width, int height, TwTwoReadStream stream,
			int numBytes, int bitmaptype) throws IOException
	{
		IndexBitmap bitmap = make(width, height);

		// Only codec types 0 and 1 are decoded; any other value throws a ProtocolException.
		switch (bitmaptype)
		{
		case 0:
			BitmapDecoder.expandNullBitmap(numBytes, width, height, stream, bitmap.pixels);
			break;
		case 1:
			BitmapDecoder.rleDecompress2D(numBytes, width, height, stream, bitmap.pixels);
			break;
		default:
			throw new ProtocolException("TW2 protocol error - invalid codec type: " + bitmaptype);
		}

		return bitmap;
	}

	public void decorateBitmap(int bitmaptype)
	{
	}

	public void release()
	{
		// The stock is keyed on the array length; clearing the palette and resetting the type
		// means a reused bitmap starts with no palette.
		release(pixels.length, stockPartitionPower, stock, noClients);
		palette = null;
		setType(2);
	}

	public static void addClient()
	{
		noClients++;
	}

	public static void removeClient()
	{
		noClients--;
		reduceStock(stock, noClients);
	}

	public void setPalette(byte[] palette)
	{
		this.palette = palette;
		setType(palette == null ? 2 : 3);
	}

	public void setPalette(int[] palette)
	{
		this.palette = palette;
		setType(palette == null ? 2 : 1);
	}

	protected void setPaletteEntry(int index, byte pixel)
	{
		// Writes happen only when the palette is a byte array; otherwise the call does nothing.
		if (getType() == 3)
			((byte[]) palette)[index] = pixel;
	}

	protected void setPaletteEntry(int index, int pixel)
	{
		switch (getType())
		{
		case 1:
			((int[]) palette)[index] = pixel;
			break;
		case 3:
			((byte[]) palette)[index] = (byte) pixel;
			break;
		}
	}

	// Special pixel that should be transparent in an image.
	public void setAlphaPixel(int index)
	{
		this.alphaPixel = index;
	}

	protected void resize(int width, int height)
	{
		super.resize(width, height);

		final int pixelCount = width * height;

		// The array only ever grows, so after a shrink pixels.length can be larger than
		// width*height.
		if (arraySize < pixelCount)
		{
			pixels = null;
			pixels = createPixels(width, height);
			arraySize = pixelCount;
		}
	}

	protected byte[] getIndexPalette()
	{
		return (getType() == 3 ? (byte[])palette : null);
	}

	protected int[] getColorPalette()
	{
		return (getType() == 1 ? (int[])palette : null);
	}

	public Bitmap getPixels(CtxRectangle area)
	{
		final IndexBitmap result;

		switch (getType())
		{
		case 3:
			// The result shares this bitmap's palette object, since setPalette stores the
			// reference.
			result = make(area.width, area.height, (byte[])palette);
			break;
		case 1:
			result = make(area.width, area.height, (int[])palette);
			break;
		default:
			result = make(area.width, area.height);
			break;
		}

		final int lineSkip = getLineSkip();
		// For area x=3, y=2 and line skip 10 this starts at 23; each row copies area.width bytes
		// into the result, packed at area.width*i.
		int offset = area.x + area.y * lineSkip;

		for (int i = 0; i < area.height; i++)
		{
			System.arraycopy(pixels, offset, result.pixels, area.width * i, area.width);
			offset += lineSkip;
		}

		return result;
	}
}
