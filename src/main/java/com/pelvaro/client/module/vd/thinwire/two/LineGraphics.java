/*
 * Decodes path drawing commands and renders them through a GraphicsContext's line cursor, breaking
 * each path into horizontal, vertical and diagonal runs. cmdDrawPath reads a control byte that may
 * change the line colour and mix, then reads the start point and moves the cursor there. It then
 * takes the path data either inline from the command stream or from a cached stream looked up by a
 * two-byte id. Strips are relative runs in one of sixteen direction codes. Segments are absolute
 * endpoint pairs, drawn directly when straight or at 45 degrees and split by Bresenham's method
 * otherwise.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

public class LineGraphics {
    private static final int PATH_FLAG_DRAW = 0x80;

    // Strip flags
    private static final int PATH_FLAG_CONTINUATION = 0x40;
    private static final int PATH_PIXEL_LENGTH_MASK = 0x3F;

    // Control flags
    private static final int PATH_CONTROL_IMMEDIATE = 0x80;
    private static final int PATH_CONTROL_COLORCHANGE = 0x10;
    private static final int PATH_CONTROL_MIXCHANGE = 0x08;
    private static final int PATH_CONTROL_TYPE_MASK = 0x07;

    // path types
    private static final int PATH_TYPE_STRIPS = 0x00;
 	private static final int PATH_TYPE_SEGMENTS = 0x01;
    private static final int PATH_TYPE_BEZIERS = 0x02;
    private static final int PATH_TYPE_ELLIPSE = 0x03;
 	
 	// reusable objects
    private final CtxPoint startPoint = new CtxPoint();
    /**
     * These names all refer to the startPoint object, so reading into any of them overwrites the
     * start; the start has already been passed to moveLineStartTo by then.
     */
    private final CtxPoint segmentPoint = startPoint;
    private final CtxPoint bezierControl1 = startPoint;
    private final CtxPoint bezierControl2 = new CtxPoint();
    private final CtxPoint bezierEnd = new CtxPoint();
    private final CtxPoint ellipsePoint = startPoint;
    
    public void cmdDrawPath(GraphicsContext c, TwTwoReadStream input, MemoryCache cache) throws IOException {
    	int controlByte = input.readUInt1();

        if ((controlByte & PATH_CONTROL_COLORCHANGE) != 0) {
            newLineColor(c, input);
        }

        if ((controlByte & PATH_CONTROL_MIXCHANGE) != 0) {
        	// Only the low four bits of the mix byte are kept, e.g. 0x2D becomes 0x0D.
        	c.setLineRop((byte)((byte)input.readByte() & 0x0F));
        }

        input.readCoordinate(startPoint);
        
        c.moveLineStartTo(startPoint);

        TwTwoReadStream pathStream;

        // Cached path data accepts only strips and segments, each of which first skips one extra
        // byte; any other type code draws nothing here.
        if ((controlByte & PATH_CONTROL_IMMEDIATE) == 0) {
            pathStream = cache.readObject(input.readUInt2());
            // Seeds the cached stream's last coordinate with this command's start point before any
            // of its data is read.
            pathStream.resetLastCoordinate(startPoint);


            switch (controlByte & PATH_CONTROL_TYPE_MASK) {
	            case PATH_TYPE_STRIPS:
	                // strips
	                drawStrips(c, pathStream);
	                break;
	
	            case PATH_TYPE_SEGMENTS:
	                // segments
	                drawSegments(c, pathStream);
	                break;
	            }
        }
        else {
        	// Inline data comes straight from the command stream with no leading skip byte, and
        	// Bezier paths are accepted only here.
        	pathStream = input;
            switch (controlByte & PATH_CONTROL_TYPE_MASK) {
            case PATH_TYPE_STRIPS:
                // strips
                drawStripsInternal(c, pathStream);
                break;

            case PATH_TYPE_SEGMENTS:
            	drawSegmentsInternal(c, pathStream);
                break;

            case PATH_TYPE_BEZIERS:
                drawBeziers(c, pathStream);
                break;
            }
        }
    }

    private void drawStrips(GraphicsContext c, TwTwoReadStream input) throws IOException
    {
        input.readByte();   // unknown, skip
        drawStripsInternal(c, input);
    }
    
    private void drawStripsInternal(GraphicsContext c, TwTwoReadStream input) throws IOException
    {
        // The direction code carries across groups, and each group's byte adds to it modulo 16,
        // e.g. code 14 plus 3 gives 17 & 0x0F = 1; both loop counts are stored minus one, so 0
        // means one and 255 means 256.
        int stripType = 0;

        // segment count
        for (int i = input.readUInt1() + 1; i > 0; i--) {
            stripType = (stripType + (int)input.readUInt1()) & 0x0F;

            // strip count
            for (int j = input.readUInt1() + 1; j > 0; j--) {
                // Bit 0x80 draws the run (otherwise the cursor only moves), bit 0x40 marks a
                // continuation, and the low six bits hold the length; a length of 0 means a
                // variable-length value follows, which allows runs longer than 63.
                int data = input.readUInt1();
                int stripSize = data & 0x3F;
                if (stripSize == 0) {
                    stripSize = input.readVarUInt();
                }

                // A continuation first shifts the cursor by one pixel sideways to the run, in a
                // direction set by the code, before the run itself.
                if((data & PATH_FLAG_CONTINUATION) != 0) {
                	switch (stripType) {
                	case 0x00: 
                	case 0x07: 
                	case 0x09: 
                	case 0x0E:
                		c.moveLineStartBy(0,-1);
	                	break;

	                case 0x01: 
	                case 0x06: 
	                case 0x08: 
	                case 0x0F:
	                	c.moveLineStartBy(0,1);
	                	break;

	                case 0x02: 
	                case 0x04: 
	                case 0x0B: 
	                case 0x0D:
	                	c.moveLineStartBy(-1,0);
	                	break;

	                case 0x03: 
	                case 0x05: 
	                case 0x0A: 
	                case 0x0C:
	                	c.moveLineStartBy(1,0);
	                	break;
	                }
                }

                int x = 0;
                int y = 0;
                // Codes come in pairs that share a direction, e.g. code 0x01 with length 5 gives
                // (5, -5), a diagonal, while codes 0x00 and 0x0F both run along +x.
                switch(stripType) {
	                case 0x00:
	                	x = stripSize;
	                	break;
	
	                case 0x01: 
	                case 0x02:
	                	x = stripSize;
	                	y = -stripSize;
	                    break;
	
	                case 0x03: 
	                case 0x04:
	                	y = -stripSize;
	                	break;
	
	                case 0x05: 
	                case 0x06:
	                	x = -stripSize;
	                	y = -stripSize;
	                    break;
	
	                case 0x07: 
	                case 0x08:
	                	x = -stripSize;
	                    break;
	
	                case 0x09: 
	                case 0x0A:
	                	x = -stripSize;
	                	y = stripSize;
	                    break;
		              
	                case 0x0B: 
	                case 0x0C:
	                	y = stripSize;
	                    break;
	                    
	                case 0x0D: 
	                case 0x0E:
	                	x = stripSize;
	                	y = stripSize;
	                    break;
	
	                case 0x0F:
	                	x = stripSize;
	                    break;
                }
                
                if((data & PATH_FLAG_DRAW) != 0)
                {
                    // A zero y picks the horizontal call and a zero x the vertical one; every
                    // remaining direction has |x| equal to |y|, so the diagonal call fits.
                    if (y == 0) {
                    	c.drawHLine(x);
                    }
                    else if (x == 0) {
                    	c.drawVLine(y);
                    }
                    else {
                    	c.drawDLine(x, y);
                    }
                }
                else {
                	c.moveLineStartBy(x, y);
                }
            }
        }
    }

    private void drawSegments(GraphicsContext c, TwTwoReadStream input) throws IOException {
        input.readByte();   // unknown, skip
        drawSegmentsInternal(c, input);
    }
    
    private void drawSegmentsInternal(GraphicsContext c, TwTwoReadStream input) throws IOException
    {
        // segment count
        for (int i = input.readUInt2() + 1; i > 0; i--) {
        	// Each segment reads an absolute start and end into new local points, and the end
        	// becomes a delta; e.g. (10,10) to (13,15) gives (3,5), which is neither straight nor
        	// diagonal and goes to drawBresenhamLine. The count is two bytes plus one.
        	CtxPoint startPoint = new CtxPoint();
        	CtxPoint endDelta = new CtxPoint();
            input.readCoordinate(startPoint);
            input.readCoordinate(endDelta);

            // Adjust point to be relative
            endDelta.translate(-startPoint.x, -startPoint.y);

            // move to the segment start
            c.moveLineStartTo(startPoint);

            // A zero-length segment has x equal to 0 and reaches drawVLine with length 0.
            if (endDelta.x == 0) {
            	c.drawVLine(endDelta.y);
            }
            else if (endDelta.y == 0) {
            	c.drawHLine(endDelta.x);
            }
            else if (endDelta.x == endDelta.y) {
            	c.drawDLine(endDelta.x, endDelta.y);
            }
            else if (endDelta.x == -endDelta.y) {
                c.drawDLine(endDelta.x, endDelta.y);
            }
            else {
            	drawBresenhamLine(c, endDelta);
            }
        }
    }

    /**
     * Decompose an arbitrary line into horizontal or vertical runs using Bresenham's algorithm.
     */
    private void drawBresenhamLine(GraphicsContext c, CtxPoint endDelta)
    {
    	// translate stays (0,0) unless the delta along the major axis is negative; in that case
    	// the cursor is moved by the delta both before and after drawing, and the delta is negated
    	// so the run routines step positively along the major axis.
    	CtxPoint translate = new CtxPoint(0, 0);
        int absX = endDelta.x < 0 ? -endDelta.x :  endDelta.x;
        int absY = endDelta.y < 0 ? -endDelta.y :  endDelta.y;

        // With |x| >= |y|, x is the major axis and is walked one column per step; otherwise y is.
        if (absX >= absY) {
            if (endDelta.x < 0) {
                translate.x = endDelta.x;
                translate.y = endDelta.y;
                c.moveLineStartBy(endDelta.x, endDelta.y);
                endDelta.x = -endDelta.x;
                endDelta.y = -endDelta.y;
            }

            drawSmallSlopeBresenhamLine(c, endDelta);
            c.moveLineStartBy(translate.x, translate.y);
        }
        else {
            if (endDelta.y < 0) {
                translate.x = endDelta.x;
                translate.y = endDelta.y;
                c.moveLineStartBy(endDelta.x, endDelta.y);
                endDelta.x = -endDelta.x;
                endDelta.y = -endDelta.y;
            }

            drawLargeSlopeBresenhamLine(c, endDelta);
            c.moveLineStartBy(translate.x, translate.y);
        }
    }

    /**
     * Integer Bresenham: the error term starts at 2dy - dx, grows by 2dy while a run continues,
     * and changes by 2dy - 2dx when y steps by adjust. E.g. delta (5,2): slope -1 extends the run,
     * 3 draws a run of 2, -3 extends, 1 draws another 2, -5 and -1 extend, and the final run of 2
     * is drawn after the loop.
     */
    private void drawSmallSlopeBresenhamLine(GraphicsContext c, CtxPoint endDelta) {
        int slope = 0, offset = 0, adjust = 0;

        // A negative minor delta becomes a step of -1 and is made positive in the passed point
        // itself.
        if (endDelta.y < 0) {
            adjust = -1;
            endDelta.y = -endDelta.y;
        }
        else {
            adjust = 1;
        }

        offset = (endDelta.y << 1) - (endDelta.x << 1);
        slope = (endDelta.y << 1) - endDelta.x;

        int numPixels = 0;
        for (int i = 0; i < endDelta.x; i++) {
            if (slope <= 0) {
                // line is not increasing
                numPixels++;
                slope += (endDelta.y << 1);
                continue;
            }

            c.drawHLine(numPixels + 1);
            
            numPixels = 0;
            c.moveLineStartBy(0, adjust);
            slope += offset;
        }
        // The last run is drawn only if pixels were counted after the final step.
        if (numPixels > 0) c.drawHLine(numPixels + 1);
    }

    /**
     * Mirrors the small-slope routine with the axes swapped: runs are vertical, and each step
     * moves one pixel along x.
     */
    private void drawLargeSlopeBresenhamLine(GraphicsContext c, CtxPoint endDelta) {
        int slope = 0, offset = 0, i = 0, adjust = 0;

        if (endDelta.x < 0) {
            adjust = -1;
            endDelta.x = -endDelta.x;
        }
        else {
            adjust = 1;
        }

        offset = (endDelta.x << 1) - (endDelta.y << 1);
        slope = (endDelta.x << 1) - endDelta.y;

        int numPixels = 0;
        for (i = 0; i < endDelta.y; i++) {
            if (slope <= 0) {
                numPixels++; // Same line
                slope += (endDelta.x << 1);
                continue;
            }

            // draw the line
            c.drawVLine(numPixels + 1);

            numPixels = 0;
            c.moveLineStartBy(adjust, 0);
            slope += offset;
        }
        if (numPixels > 0) c.drawVLine(numPixels + 1);
    }

    private void drawBeziers(GraphicsContext c, TwTwoReadStream input) throws IOException {
        // segment count
        for (int i = input.readUInt1() + 1; i > 0; i--)
        {
            input.readCoordinate(bezierControl1);
            input.readCoordinate(bezierControl2);
            input.readCoordinate(bezierEnd);

            // TODO: implement line drawing
        }
    }
    
    /**
     * Line colour uses the same mode-dependent sizes as brush colour: modes 1 to 3 read one byte,
     * mode 4 a 16-bit RGB value and mode 5 a full RGB value, and other modes leave the stream
     * untouched.
     */
    public static void newLineColor(GraphicsContext c, TwTwoReadStream input) throws IOException {
    	switch(c.getColorMode()) {
		case 1:
		case 2:
		case 3:
			c.setLineColor(input.readByte());
			break;
		case 4:
			c.setLineColor(input.readRGB16());
			break;
		case 5:
			c.setLineColor(input.readRGB());
			break;
		}
    }
}
