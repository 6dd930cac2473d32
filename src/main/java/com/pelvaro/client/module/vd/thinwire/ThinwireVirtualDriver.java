/*
 * Drives the thinwire display channel of an ICA session. It reads cache and colour preferences
 * from the profile, writes the capability blocks sent in the init response, and feeds host
 * commands to a TwTwoDriver that draws into a GraphicsContext the two share. setStack must run
 * before addInitResponseData or processCommand, because both use the stack or the streams it sets
 * up. processCommand reads either the live virtual stream or a DiversionStream, depending on
 * readMode, which divert and completeObjectRead advance. The first 0x90 command reports connection
 * completion once to the single session state listener.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.Platform;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.capability.TW2DiskCacheFixedCap;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.ResolutionChanger;
import com.pelvaro.client.module.vd.VDCapabilityList;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.IndexBitmap;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.client.module.wd.DiversionStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.Display;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.session.SessionSizeListener;
import com.pelvaro.client.session.SessionStateEvent;
import com.pelvaro.client.session.SessionStateListener;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public final class ThinwireVirtualDriver extends VirtualDriver implements DisplayQuery, ResolutionChanger
{
    private static final int CCAPS_4BPP = 0x1;

    private static final int CCAPS_8BPP = 0x2;

    private static final int CCAPS_16BIT = 0x4;

    private static final int CCAPS_24BIT = 0x8;

    private static final int GCAPS_COMPLEX_CURVES = 0x1;

    private static final int GCAPS_COMPLEX_CURVES_FILL = 0x2;

    private static final int GCAPS_PTRS_ANIMATED = 0x4;

    private static final int GCAPS_PTRS_GT_32_BY_32 = 0x8;

    private static final int GCAPS_BRUSH_GT_8_BY_8 = 0x10;

    private static final int GCAPS_SS_BMP_FILE = 0x20;

    private static final int GCAPS_BMPS_PRECACHED = 0x40;

    private static final int GCAPS_ROP4_BITBLT = 0x80;

    private static final int GCAPS_SSB_1BYTE_PP = 0x200;

    private static final int GCAPS_RES_VARIABLE = 0x100;

    private static final int GCAPS_PREFER_TW2 = 0x800;

    private static final int GCAPS_SUPPORTS_RESTORE_POINTER = 0x1000;

    private static final byte OFFSCREEN_SUPPORTED_DEPTHS = 62;

    private static final short OFFSCREEN_MAX_WIDTH = 2047;

    private static final short OFFSCREEN_MAX_HEIGHT = 2047;

    private static final byte OFFSCREEN_MIN_WIDTH = 16;

    private static final byte OFFSCREEN_MIN_HEIGHT = 16;

    private static final byte OFFSCREEN_LOG_MAX_SIZE = 18;

    private static final short OFFSCREEN_MAX_COUNT = 128;

    /**
     * Colour depths offered in the maximum-resolution capability block: 0x4 | 0x8 = 0xC.
     */
    private static final int COLOR_CAP = CCAPS_16BIT | CCAPS_24BIT;

    /**
     * 1024 << 5 = 32768, the upper bound for the width and height written into the capability
     * blocks.
     */
    private static final int TW_MAX_DISPLAY_WIDTH = 1024 << 5;

    private static final int TW_MAX_DISPLAY_HEIGHT = 1024 << 5;

    /**
     * readMode moves NORMAL to DIVERSION (divert), DIVERSION to RECOVERY (accept returns false),
     * RECOVERY to GET_DIVERSION (completeObjectRead), and GET_DIVERSION back to NORMAL when the
     * diversion is exhausted.
     */
    private static final int GET_DIVERSION_MODE = 0x3;

    private static final int RECOVERY_MODE = 0x2;

    private static final int DIVERSION_MODE = 0x1;

    private static final int NORMAL_MODE = 0x0;

    private final GraphicsContext context;

    private final TwTwoDriver twTwoDriver;

    protected SessionStateListener stateListener;

    SessionSizeListener sizeListener;

    /**
     * Ensures the connection-complete event is delivered at most once per driver.
     */
    private boolean sentConnectionComplete;

    private int colorPref;

    /**
     * Last size reported through sessionSizeChanged; setResolution compares against it to skip
     * redundant updates.
     */
    private final CtxDimension currentSessionSize;

    private int cacheSize;

    private int cacheMinBitmap;

    private String cachePath;

    private boolean tw2DiskCacheCapable;

    private DiversionStream diversion;

    /**
     * Current readMode state; it selects the source of the next command in processCommand.
     */
    private int readMode;

    private Thread commandLoop;

    private ICAStack stack;

    private static final String MODULE_HOSTNAME = "VDTW30";

    private static final VirtualDriverParameters TW_MODULE_PARAMETERS = new VirtualDriverParameters(
            "Thinwire", 1, 5, "CTXTW  ",
            65536, 1, 1);

    public ThinwireVirtualDriver()
    {
        super(TW_MODULE_PARAMETERS);
        // 24-bit stays the preference unless initialize reads a profile.
        colorPref = CCAPS_24BIT;
        context = new GraphicsContext();
        twTwoDriver = new TwTwoDriver(context);
        currentSessionSize = new CtxDimension();
        sentConnectionComplete = false;
    }

    public void initialize(ReadableICAProfile profile)
    {
        // The profile-level PersistentCacheEnabled overrides the user WFClient value, which only
        // serves as its default.
        boolean cacheEnabled = profile.getBooleanProperty("user", "WFClient",
                "PersistentCacheEnabled", false);
        cacheEnabled = profile.getBooleanProperty("PersistentCacheEnabled",
                cacheEnabled);
        tw2DiskCacheCapable = cacheEnabled;

        this.cacheSize = profile.getIntProperty("user", "WFClient",
                "PersistentCacheSize", 10, 1024 * 1024);
        // The persistent cache size is floored at 1 MB, so a configured 500000 becomes 1048576.
        if (cacheSize < 1024 * 1024)
        {
            cacheSize = 1024 * 1024;
        }

        this.cacheMinBitmap = profile.getIntProperty("user", "WFClient",
                "PersistentCacheMinBitmap", 10, 8201);
        // Floors the minimum cached bitmap size at (1 << 11) + 9 = 2057; the default 8201 passes
        // through unchanged.
        this.cacheMinBitmap = Math.max(cacheMinBitmap, (1 << 11) + 9);

        this.cachePath = profile.getStringProperty("user", "WFClient",
                "PersistentCachePath", null);

        // Only a DesiredColor of 8 keeps 24-bit colour; every other value, including the default
        // of 2, selects 16-bit.
        switch (profile.getIntProperty("DesiredColor", 10, CCAPS_8BPP))
        {
        case CCAPS_24BIT:
            colorPref = CCAPS_24BIT;
            break;

        default:
            colorPref = CCAPS_16BIT;
            break;
        }

        twTwoDriver.initialize(this, profile);

        int refreshRate = profile.getIntProperty("RefreshRate", 10, 10);
        context.setRefreshRate(refreshRate);
    }

    public String getHostModuleName()
    {
        return MODULE_HOSTNAME;
    }

    public void setStack(ICAStack stack)
    {
        super.setStack(stack);
        this.stack = stack;

        diversion = new DiversionStream();
        // Each new stack starts with a fresh DiversionStream and normal reading from the virtual
        // stream.
        readMode = NORMAL_MODE;

        WinstationDriver wd = stack.getWinstationDriver();
        // The input stream is handed over before the WD, because TwAnyDriver.setWinstationDriver
        // reports failure while its read stream is still unset.
        twTwoDriver.setInputStream(vStream);

        if (!twTwoDriver.setWinstationDriver(wd))
        {
            throw new IllegalStateException("Problem setting WD on "
                    + twTwoDriver.getClass().getName());
        }
    }

    public void setDisplay(Display display)
    {
        super.setDisplay(display);
        twTwoDriver.setCanvas(display.canvas);
        this.addSessionSizeListener(display.canvas);
    }

    public void addSessionStateListener(SessionStateListener l)
    {
        // Only one state listener is allowed; registering a second throws.
        if (stateListener != null)
        {
            throw new IllegalStateException();
        }
        stateListener = l;
    }

    public void divert(File directory, int objectSize, int crc1, int crc2)
            throws IOException
    {
        byte[] marker = twTwoDriver.getRecoveryMarker(objectSize, crc1, crc2);
        try
        {
            diversion.initialize(vStream, marker, directory);
        }
        catch (ClassCastException cce)
        {
        }

        // If a previous diversion was still being replayed, the decoder goes back to the live
        // stream before a new diversion begins.
        if (readMode == GET_DIVERSION_MODE)
        {
            twTwoDriver.switchInputStream(vStream);
        }
        readMode = DIVERSION_MODE;
    }

    public void completeObjectRead()
    {
        // Only after a diversion has stopped accepting data does the decoder switch to replaying
        // the diverted bytes; in any other mode this call does nothing.
        if (readMode == RECOVERY_MODE)
        {
            twTwoDriver.switchInputStream(diversion);
            readMode = GET_DIVERSION_MODE;
        }
    }

    private static int defaultLargeCacheSize(CtxDimension d)
    {
        int dimProduct = d.width * d.height;

        final int Kb = 1024;

        int result;
        if (dimProduct <= 120 * Kb)
        {
            result = Math.max((int) (2.5 * dimProduct + .5), 100 * Kb);
        }
        else if (dimProduct <= 250 * Kb)
        {
            result = Math.max(dimProduct * 2, 300 * Kb);
        }
        else if (dimProduct <= 500 * Kb)
        {
            result = Math.max((int) (1.5 * dimProduct + .5), 500 * Kb);
        }
        else
        {
            result = Math.max(dimProduct, 750 * Kb);
        }
        int aligned = result & 0xfffff800;
        // The value returned is 16 KB for every input, so the callers below work with 16384.
        return (16 * Kb);
    }

    public void addInitResponseData(OffsetableOutputStream stream)
    {

        byte[] data;

        CtxDimension maxRes = stack.getMaximumSessionSize();

        // First set of caps for the preferred resolution size
        OffsetableOutputStream capStream = new OffsetableOutputStream();
        // The preferred size is clamped to the maximum session size in each dimension before its
        // block is written.
        CtxDimension res = stack.getPreferredSessionSize();
        res.width = Math.min(res.width, maxRes.width);
        res.height = Math.min(res.height, maxRes.height);

        int largeCacheSize = defaultLargeCacheSize(res);

        writeThinwireCaps(capStream, res, largeCacheSize, colorPref);

        data = capStream.toByteArray();
        stream.write(data, 0, data.length);

        // Estimated tw2 cache size, scaled by the preferred color depth
        int twTwoCache = (largeCacheSize / 4);

        switch (colorPref)
        {
        case CCAPS_24BIT:
            twTwoCache *= 3;
            break;
        case CCAPS_16BIT:
            twTwoCache *= 2;
            break;
        }

        // Second set of caps for the max resolution size
        OffsetableOutputStream capStream1 = new OffsetableOutputStream();
        largeCacheSize = defaultLargeCacheSize(maxRes);

        // The second block always advertises both 16- and 24-bit colour, whatever the profile
        // preference.
        writeThinwireCaps(capStream1, maxRes, largeCacheSize, COLOR_CAP);

        data = capStream1.toByteArray();
        stream.write(data, 0, data.length);

        // The extra fields and capability blocks follow the two cap blocks directly, so the write
        // order defines the layout the host parses.
        writeThinwireCapsExtra(stream, largeCacheSize, twTwoCache);

        // Write vd capability blocks
        writeThinwireCapabilityBlocks(stream);
    }

    /**
     * Writes one capability block for the given size using the profile colour preference, for
     * callers outside the init response.
     */
    public void writeThinwireCaps(OffsetableOutputStream stream,
            CtxDimension res)
    {
        int largeCacheSize = defaultLargeCacheSize(res);
        writeThinwireCaps(stream, res, largeCacheSize, colorPref);
    }

    private void writeThinwireCaps(OffsetableOutputStream stream,
            CtxDimension res, int largeCache, int colorCaps)
    {
        int version = 2;
        stream.write(version);

        int reserved1 = 0;
        stream.write(reserved1);

        Marshall.writeInt2(stream, TW_MAX_DISPLAY_WIDTH);

        Marshall.writeInt4(stream, largeCache);

        // Graphics caps
        int graphicsCaps = GCAPS_COMPLEX_CURVES | GCAPS_SSB_1BYTE_PP;

        if (Platform.canDoCursorSupport())
        {
            graphicsCaps |= GCAPS_SUPPORTS_RESTORE_POINTER | GCAPS_PTRS_GT_32_BY_32;
        }

        graphicsCaps |= GCAPS_PREFER_TW2;

        stack.getMaximumSessionSize();
        stack.getMinimumSessionSize();

        graphicsCaps |= GCAPS_RES_VARIABLE;

        Marshall.writeInt4(stream, graphicsCaps);
        Marshall.writeInt2(stream, colorCaps);

        int reserved2 = 0;
        stream.write(reserved2);

        int scrollOnly = 0;
        stream.write(scrollOnly);

        ByteArrayOutputStream sizeData = new ByteArrayOutputStream();
        // Each dimension is capped at 32768; a 40000-wide request is sent as 32768.
        Marshall.writeInt2(sizeData, Math.min(res.width, TW_MAX_DISPLAY_WIDTH));
        Marshall.writeInt2(sizeData,
                Math.min(res.height, TW_MAX_DISPLAY_HEIGHT));
        byte[] sizes = sizeData.toByteArray();
        stream.writeWithOffset(sizes);

        int ctxProductCode = 1;
        Marshall.writeInt2(stream, ctxProductCode);
    }

    private void writeThinwireCapsExtra(OffsetableOutputStream stream,
            int largeCache, int twTwoCache)
    {

        // 36 zero bytes come ahead of the extended fields.
        for (int padIndex = 0; padIndex < 36; padIndex++)
        {
            stream.write(0);
        }

        Marshall.writeInt4(stream, TW_MAX_DISPLAY_WIDTH);
        Marshall.writeInt4(stream, largeCache);

        Marshall.writeInt4(stream, 0);
        Marshall.writeInt4(stream, 0);

        /*
         * write persistent cacheSize, cacheMin
         */
        Marshall.writeInt4(stream, cacheSize);
        Marshall.writeInt4(stream, cacheMinBitmap);

        Marshall.writeInt4(stream, 0);
        Marshall.writeInt4(stream, 8);

        // Compute the cache order and the max object size
        int cachePower = 1;
        if (twTwoCache > 1)
        {
            int remaining = twTwoCache;
            while (remaining > 0)
            {
                cachePower++;
                remaining = remaining >>> 1;
            }
        }
        else
        {
            cachePower = 31;
        }
        int maxObjSize = (1 << cachePower) / 12;

        stream.write(cachePower);
        stream.write(0);
        stream.write(cachePower - 7);
        stream.write(0);
        Marshall.writeInt4(stream, maxObjSize);

        /*
         * Indicate tw2 bitmap cache protocol support
         */
        int diskCache = tw2DiskCacheCapable ? cacheMinBitmap : 0;
        Marshall.writeInt4(stream, diskCache);

    }

    private void writeThinwireCapabilityBlocks(OffsetableOutputStream stream)
    {
        OffsetableOutputStream capabilityListStream = new OffsetableOutputStream();
        VDCapabilityList capsList = twTwoDriver.getVDCapabilities();
        capsList.writeCapabilities(capabilityListStream,
                VDCapabilityList.Format.SIZE_FIRST);

        byte[] capabilityList = capabilityListStream.toByteArray();
        // The list is prefixed with its byte length as a two-byte value.
        Marshall.writeInt2(stream, capabilityList.length);
        stream.writeWithOffset(capabilityList);
    }

    protected final void driverStart()
    {

        twTwoDriver.open();

        // These registrations are paired with the removeClient calls in driverShutdown.
        IndexBitmap.addClient();
        DirectBitmap.addClient();
    }

    protected final void processCommand() throws IOException,
            UnsupportedTwVersion
    {
        switch (readMode)
        {
        case DIVERSION_MODE:
            // While diverting, each call lets the DiversionStream take input; once accept returns
            // false, reading waits in RECOVERY_MODE, which the default branch serves from vStream.
            if (!diversion.accept())
            {
                readMode = RECOVERY_MODE;
            }
            break;

        case GET_DIVERSION_MODE:
            // Replayed commands are read from the diversion until it ends with EOF or is no longer
            // restoring; the decoder then reverts to the live stream and closes the diversion. In
            // the second case, the next command is read live in the same call.
            if (diversion.restoring())
            {
                try
                {
                    processNextCmd(diversion.readByte());
                }
                catch (EOFException eof)
                {
                    readMode = NORMAL_MODE;
                    twTwoDriver.switchInputStream(vStream);
                    diversion.close();
                }
            }
            else
            {
                readMode = NORMAL_MODE;
                twTwoDriver.switchInputStream(vStream);
                diversion.close();
                processNextCmd(vStream.readByte());
            }
            break;

        default:
            processNextCmd(vStream.readByte());
        }
    }

    protected final void driverShutdown()
    {

        twTwoDriver.close();
        diversion.close();

        IndexBitmap.removeClient();
        DirectBitmap.removeClient();
    }

    private void processNextCmd(byte command) throws IOException,
            UnsupportedTwVersion
    {
        // The byte is masked to 0 to 255 so the hex cases match bytes above 0x7F, which are
        // negative as Java bytes.
        switch (command & 0xff)
        {

        // this command also marks the connection as complete
        case 0x90:
            // The command is processed before the notification, so listeners see completion only
            // after the 0x90 command has been handled.
            twTwoDriver.processNextCmd(command);
            notifyConnectionComplete();
            break;

        case 0x83:
        // the host sent a TW1 header, which is not supported
        {
            throw new UnsupportedTwVersion();
        }

        default:
            twTwoDriver.processNextCmd(command);
        }
    }

    private void notifyConnectionComplete()
    {
        // If no listener is registered yet, the flag stays false, so a later 0x90 can still
        // deliver the event.
        if (!sentConnectionComplete && stateListener != null)
        {
            SessionStateEvent evt = new SessionStateEvent(this, 3);

            stateListener.changedState(evt);
            sentConnectionComplete = true;
        }
    }

    public CapabilityList getCapabilityList()
    {
        CapabilityList list = new CapabilityList();
        list.addCapability(new TW2DiskCacheFixedCap());
        return list;
    }

    public void setCapabilityList(CapabilityList list)
    {
        // The disk cache stays on only if the host list contains entry 12, the profile enabled it,
        // and twTwoDriver accepts the path and sizes; a SecurityException turns it off.
        if (list == null || list.getCapability(12) == null)
        {
            tw2DiskCacheCapable = false;
        }
        else
        {
            if (tw2DiskCacheCapable)
            {
                try
                {
                    tw2DiskCacheCapable = twTwoDriver.setDiskCacheEnabled(
                            cachePath, cacheSize, cacheMinBitmap);
                }
                catch (SecurityException se)
                {
                    tw2DiskCacheCapable = false;
                }
            }
        }
    }

    public void addExternalDataSource(ThinwireDataSource source)
    {
        twTwoDriver.addExternalDataSource(source);
    }

    public void addSessionSizeListener(SessionSizeListener l)
    {
        if (sizeListener != null)
        {
            throw new IllegalStateException();
        }
        sizeListener = l;
    }

    public int getColorMode()
    {
        return context.getColorMode();
    }

    public void setResolution(CtxDimension res)
    {
        // Equal sizes send nothing; a different size asks the host for a capabilities update.
        if (!res.equals(currentSessionSize))
        {
            try
            {
                twTwoDriver.writeCapabilitiesUpdate(res);
            }
            catch (IOException ioe)
            {
            }
        }
    }

    public int getColorDepth()
    {
        int depth;

        // Maps context colour modes 5, 4, 3, 2 and 1 to 24, 16, 8, 4 and 1 bits per pixel; any
        // other mode gives 0.
        switch (getColorMode())
        {
        case 5:
            depth = 24;
            break;
        case 4:
            depth = 16;
            break;
        case 3:
            depth = 8;
            break;
        case 2:
            depth = 4;
            break;
        case 1:
            depth = 1;
            break;
        default:
            depth = 0;
            break;
        }
        return depth;
    }

    /**
     * Called from TwAnyDriver.alterDisplaySize after the frame buffer is rebuilt; the listener is
     * notified before the recorded size is updated.
     */
    void sessionSizeChanged(CtxDimension d)
    {
        if (sizeListener != null)
        {
            sizeListener.sessionSizeChanged(d);
        }
        currentSessionSize.setSize(d);
    }

}
