/*
 * Base class for thinwire protocol decoders. It holds the GraphicsContext shared with
 * ThinwireVirtualDriver, the read stream, the winstation driver and the canvas. A subclass must
 * set its read stream through setReadStream before setWinstationDriver, which then registers the
 * decoder for mode changes. initialize must run before alterDisplaySize, which needs the owning
 * virtual driver. close clears the context and stream, so it should be the last call.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.ModeChangeListener;
import com.pelvaro.client.module.wd.WinstationDriver;

import java.io.IOException;

public abstract class TwAnyDriver implements ModeChangeListener
{

    protected ThinwireVirtualDriver virtualDriver;

    protected WinstationDriver gWD;

    protected GraphicsContext context;

    private ReadStream gVStream;

    private ICACanvas canvas;

    public TwAnyDriver(GraphicsContext context)
    {
        super();
        this.context = context;
    }

    public boolean setWinstationDriver(WinstationDriver wd)
    {
        boolean success = true;
        gWD = wd;
        // Without a read stream, the decoder is not registered as a mode listener and false is
        // returned, although the WD is still stored.
        if (gVStream != null)
        {
            wd.addModeChangeListener(this);
        }
        else
        {
            success = false;
        }
        return success;
    }

    public void setCanvas(ICACanvas c)
    {
        this.canvas = c;
    }

    public void setCanvasColorMode(int mode)
    {
        if (canvas != null)
        {
            canvas.setSessionColorMode(mode);
        }
    }

    protected void setReadStream(ReadStream input)
    {
        gVStream = input;
    }

    public abstract void processNextCmd(byte command) throws IOException;

    public void open()
    {
    }

    public void initialize(ThinwireVirtualDriver driver,
            ReadableICAProfile profile)
    {
        virtualDriver = driver;
    }

    public void close()
    {
        context.close();
        context = null;
        gVStream = null;
    }

    public abstract void setInputStream(ReadStream input);

    public void addExternalDataSource(ThinwireDataSource source)
    {

    }

    public abstract boolean setDiskCacheEnabled(String cachePath, int cacheSize,
            int cacheMinBitmap);

    public final void modeChange(int modeFlags)
    {
        // Bit 0 of the mode flags triggers a reset of the keyboard state on the WD.
        if ((modeFlags & 1) != 0)
        { // check status of mouse/keyboard
            if (gWD != null)
            {
                gWD.initializeKeyboardState();
            }
        }
    }

    public void alterDisplaySize(int width, int height)
    {
        // The frame buffer is rebuilt before the owning driver is told, so listeners see the new
        // size only once drawing can use it.
        context.makeFrameBuffer(width, height, canvas);
        virtualDriver.sessionSizeChanged(new CtxDimension(width, height));
    }
}
