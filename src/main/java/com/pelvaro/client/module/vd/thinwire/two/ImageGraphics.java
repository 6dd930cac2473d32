/*
 * Decodes image drawing commands from a TwTwoReadStream and applies them to a GraphicsContext. The
 * commands cover block transfers with or without a source bitmap, screen-to-screen copies, "trick"
 * transfers, and solid or pattern brush setup. A source bitmap comes from the stream through a
 * MemoryCache, or from an off-screen surface looked up by id. When no bitmap is available and a
 * WinstationDriver is set, a redraw of the area is requested instead. The rectangle and point
 * fields are reused and overwritten by each command.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.WinstationDriver;

import java.io.IOException;

public final class ImageGraphics {
	private final OffScreenGraphics offscreen;

	private WinstationDriver wd;
	
	// reusable objects
	private final CtxPoint trickOrigin = new CtxPoint();
	private final CtxRectangle trickClip = new CtxRectangle();
	private final CtxRectangle bltRect = new CtxRectangle();
	private final CtxPoint bltPoint = new CtxPoint();
	private final CtxPoint brushOffset = new CtxPoint();

	// control byte flags
	private static final int BRUSH_OFFSET_FLAG = 2;
	
	public ImageGraphics(OffScreenGraphics offscreen) {
		this.offscreen = offscreen;
	}

	public void setWinstationDriver(WinstationDriver microWD) {
		this.wd = microWD;
	}
	
	/**
	 * The first byte is the ternary raster operation, and whether it reads a source decides which
	 * of the two data layouts follows.
	 */
	void cmdBitblt(GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
		byte rop3 = (byte) input.readByte();

		if (ropUsesSource(rop3)) {
			srcBitblt(rop3, c, input, cache);
		}
		else {
			noSrcBitblt(rop3, c, input);
		}
	}
	
	void cmdScrToScrBitblt(GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
    	byte rop3 = (byte)input.readByte();
    	
    	input.readRectangle(this.bltRect);
    	input.readCoordinate(this.bltPoint);
    	c.bitBlt(rop3, this.bltRect, this.bltPoint);
    	
    }
	
	private void srcBitblt(byte rop3, GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
		Bitmap source;

		// Bit 0x04 (off-screen surface id) is checked before 0x01 (paletted), so the paletted flag
		// has no effect for an off-screen source; bit 0x02 adds a clip rectangle after the source.
		int control = input.readUInt1();
		boolean isPaletted = (control & 0x01) != 0;
		boolean hasClip = (control & 0x02) != 0;
		boolean isOffscreen = (control & 0x04) != 0;

		if (isOffscreen) {
			GraphicsContext srcContext = offscreen.getSurface(input.readUInt2());
			// With no surface for the id, only the rectangle's size is set, taken from the target,
			// so its origin is whatever an earlier command left there; a surface without a bitmap
			// likewise sets only the size, from the surface.
			if (srcContext == null) {
				source = null;
				bltRect.setSize(c.getSize());
			}
			else {
				source = srcContext.getBitmap();
				if(source == null)
					bltRect.setSize(srcContext.getSize());
			}
		}
		else if (isPaletted) {
			source = input.readBitmapPaletted(cache);
		}
		else {
			source = input.readBitmapUnpaletted(cache);
		}

		// An explicit clip replaces the whole rectangle; without one a known source is used whole,
		// e.g. a 64x32 bitmap gives (0,0,64,32).
		if (hasClip) {
			input.readAbsoluteRectangle(bltRect);
		}
		else if(source != null)
			bltRect.setBounds(0, 0, source.getWidth(), source.getHeight());

		// The destination point is read even when nothing is drawn, so the stream stays aligned
		// for the next command.
		input.readCoordinate(bltPoint);
		if(source != null) 
			c.bitBlt(rop3, bltRect, source, bltPoint);
		else if (wd != null)
			wd.writePacketRedraw(bltPoint.x, bltPoint.y, bltRect.width, bltRect.height);
		
	}
	
	private void noSrcBitblt(byte rop3, GraphicsContext c, TwTwoReadStream input) throws IOException {
		input.readRectangle(bltRect);
		c.bitBlt(rop3, bltRect);
	}
	
	/**
	 * Unlike cmdBitbltTrick, this reads an absolute clip rectangle before the bitmap.
	 */
	void cmdBitbltTrickPartial(GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
		input.readAbsoluteRectangle(trickClip);

		Bitmap source = input.readBitmapUnpaletted(cache);

		input.readCoordinate(trickOrigin);
		c.bitbltTrick(trickOrigin, trickClip, source);
	}
	
	void cmdBitbltTrick(GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
		Bitmap source = input.readBitmapUnpaletted(cache);

		input.readCoordinate(trickOrigin);
		c.bitbltTrick(trickOrigin, source);
	}
	
	/**
	 * The colour's size in the stream follows the colour mode: modes 1 to 3 read one byte, mode 4
	 * a 16-bit RGB value and mode 5 a full RGB value, while any other mode reads nothing.
	 */
	public void cmdNewSolidBrush(GraphicsContext c, TwTwoReadStream input) throws IOException {
		switch(c.getColorMode()) {
		case 1:
		case 2:
		case 3:
			c.setSolidBrushColor(input.readByte());
			break;
		case 4:
			c.setSolidBrushColor(input.readRGB16());
			break;
		case 5:
			c.setSolidBrushColor(input.readRGB());
			break;
		}
	}
	
	/**
	 * The offset is read after the brush bitmap and only when its flag is set; otherwise the
	 * context keeps its earlier offset.
	 */
	public void cmdNewPatternBrush(GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
		int control = input.readUInt1();
		boolean isPaletted = (control & 0x01) != 0;
		boolean hasOffset = (control & BRUSH_OFFSET_FLAG) != 0;

		Bitmap bitmap = isPaletted ? input.readBrushPaletted(cache) :
								input.readBrushUnpaletted(cache);

		if (hasOffset) {
			input.readUIntXY(brushOffset);
			c.setBrushOffset(brushOffset);
		}
		c.setBrush(bitmap);
	}

	/**
	 * Shifting by 2 lines up each truth-table entry with the entry whose source bit differs, and
	 * 0x33 keeps those four pairs, so any difference means the result depends on the source; e.g.
	 * 0xCC gives (0xF3 ^ 0xCC) & 0x33 = 0x33 (uses a source), while 0xF0 gives (0xFC ^ 0xF0) &
	 * 0x33 = 0 (does not).
	 */
	private static boolean ropUsesSource(byte rop) {
		return (((rop >>> 2) ^ rop) & 0x33) != 0;
	}
}
