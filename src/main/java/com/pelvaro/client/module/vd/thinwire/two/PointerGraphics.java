/*
 * Parses the set-pointer command, consuming its flag byte, hot spot and trailing two-byte fields
 * and storing the hot spot in a field, but draws nothing; the hide and restore commands do
 * nothing.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.WinstationDriver;

import java.io.IOException;

public class PointerGraphics {
    private int MONOCROME_FLAG = 1;
    private CtxPoint hotSpot = new CtxPoint();

    public void cmdSetMousePointer(GraphicsContext g, WinstationDriver wd,
            TwTwoReadStream input, MemoryCache bitmapCache) throws IOException {
        boolean hasPalette;
        boolean isMonochrome = ((input.readUInt1() & MONOCROME_FLAG) != 0);
        input.readAbsoluteCoordinate(hotSpot);

        // Monochrome pointers carry one two-byte field; colour pointers carry a control byte, a
        // two-byte field only when its low bit is set, then two more two-byte fields.
        if (isMonochrome) {
            input.readUInt2();
        } else {
            int control = input.readUInt1();
            hasPalette = ((control & 1) != 0);

            if (hasPalette)
                input.readUInt2();

            input.readUInt2();
            input.readUInt2();
        }
    }

    public void cmdHideMousePointer(WinstationDriver wd) {
    }

    public void cmdRestoreMousePointer(WinstationDriver wd) {
    }
}
