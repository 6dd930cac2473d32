/*
 * Decodes a server-to-client Thinwire 2 drawing stream and answers it with client-to-server cache
 * packets. processNextCmd receives each command byte, reads that command's operands from the
 * TwTwoWireStream in input, and mostly hands them to helper objects for pointer, text, block,
 * line, image and off-screen drawing. Those helpers draw into the current context and share one
 * MemoryCache of server-sent objects. setSurface keeps context, currentSurface and the stream's
 * last-coordinate origin in step as drawing moves between the screen and off-screen surfaces.
 * setInputStream must run before any command; INIT then sets color mode, display size, cache
 * limits and the recovery-marker seed, reads server capabilities for version 3 and later, and
 * sends an acknowledgement through gWD.writeCachePacket.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.Util;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.icaprofile.ProfileSupport;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.VDCapability;
import com.pelvaro.client.module.vd.VDCapabilityList;
import com.pelvaro.client.module.vd.thinwire.ThinwireDataSource;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.TwAnyDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

public final class TwTwoDriver extends TwAnyDriver {
    /**
     * Server-to-client command codes dispatched by processNextCmd and named by cmdString. Being
     * bytes, codes from 0x80 up are negative values; for example (byte) 0x90 is -112.
     */
    private static final byte TW2_CMD_INIT = (byte) 0x90;

    private static final byte TW2_CMD_SET_MOUSE_POINTER = (byte) 0x91;

    private static final byte TW2_CMD_HIDE_MOUSE_POINTER = (byte) 0x92;

    private static final byte TW2_CMD_CHANGE_CLIP_REGION_COMPLEX = (byte) 0x95;

    private static final byte TW2_CMD_CHANGE_CLIP_REGION_SIMPLE = (byte) 0x94;

    private static final byte TW2_CMD_CHANGE_CLIP_REGION_EMPTY = (byte) 0x93;

    private static final byte TW2_CMD_NEW_SOLID_BRUSH = (byte) 0x96;

    private static final byte TW2_CMD_NEW_PATTERN_BRUSH = (byte) 0x97;

    private static final byte TW2_CMD_CHANGE_PALETTE = (byte) 0x9b;

    private static final byte TW2_CMD_CHANGE_TEXT_BACKGROUND_COLOR = (byte) 0x9a;

    private static final byte TW2_CMD_CHANGE_TEXT_COLOR = (byte) 0x99;

    private static final byte TW2_CMD_CHANGE_TEXT_MODE = (byte) 0x98;

    private static final byte TW2_CMD_TEXT_OUT = (byte) 0xA4;

    private static final byte TW2_CMD_DRAW_PATH = (byte) 0xa5;

    private static final byte TW2_CMD_SOLID_FILL = (byte) 0x9c;

    private static final byte TW2_CMD_SOLID_FILL_NEW_COLOR = (byte) 0x9d;

    private static final byte TW2_CMD_SOLID_FILL_NO_CLIP = (byte) 0x9e;

    private static final byte TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP = (byte) 0x9f;

    private static final byte TW2_CMD_BITBLT_TRICK = (byte) 0xa1;

    private static final byte TW2_CMD_BITBLT_TRICK_PARTIAL = (byte) 0xa0;

    private static final byte TW2_CMD_STRETCHIMAGE_SPEEDBROWSE = (byte) 0xbd;

    private static final byte TW2_CMD_CREATE_SPEEDBROWSE_IMAGE = (byte) 0xb8;

    private static final byte TW2_CMD_BITBLT_SPEEDBROWSE = (byte) 0xb7;

    private static final byte TW2_CMD_DELETE_SPEEDBROWSE_IMAGE = (byte) 0xb9;

    private static final byte TW2_CMD_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK = (byte) 0xba;

    private static final byte TW2_CMD_SCR_TO_SCR_BITBLT = (byte) 0xa2;

    private static final byte TW2_CMD_BITBLT = (byte) 0xa3;

    private static final byte TW2_NEW_OBJECT_INCOMPLETE = (byte) 0xa7;

    private static final byte TW2_NEW_OBJECT_COMPLETE = (byte) 0xa6;

    private static final byte TW2_EXTEND_OBJECT_COMPLETE = (byte) 0xa8;

    private static final byte TW2_EXTEND_OBJECT_INCOMPLETE = (byte) 0xa9;

    private static final byte TW2_PURGE_MEMORY_CACHE = (byte) 0xad;

    private static final byte TW2_READ_DISK_OBJECT = (byte) 0xac;

    private static final byte TW2_WRITE_DISK_COOKIES = (byte) 0xAB;

    private static final byte TW2_WRITE_DISK_OBJECTS = (byte) 0xaa;

    private static final byte TW2_RECOVERY_MARKER = (byte) 0xB0;

    private static final byte TW2_CMD_SAVE_SCREEN_BITS = (byte) 0xb1;

    private static final byte TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS = (byte) 0xb2;

    private static final byte TW2_CMD_FREE_SCREEN_BITS = (byte) 0xb3;

    private static final byte TW2_CMD_CREATE_SURFACE = (byte) 0xb4;

    private static final byte TW2_CMD_DELETE_SURFACE = (byte) 0xb5;

    private static final byte TW2_CMD_CHANGE_SURFACE = (byte) 0xb6;

    private static final byte TW2_CMD_ACTIVATE_THINWIRE_REDUCER = (byte) 0xbb;

    private static final byte TW2_CMD_RESTORE_MOUSE_POINTER = (byte) 0xbc;

    /**
     * Client-to-server command codes; each is stored in byte 3 of the reply packet it names.
     */
    private static final byte COMMAND_TW2_C2S_STOPWATCH_RESULT = 0x14;

    private static final byte COMMAND_TW2_C2S_ACK_TW2_INIT = 0x15;

    private static final byte COMMAND_TW2_C2S_OSS_ERROR = 0x16;

    private static final byte COMMAND_TW2_C2S_CAPABILITIES_UPDATE = 0x19;

    private static final byte TW2_CMD_START_STOPWATCH = (byte) 0xae;

    private static final byte TW2_CMD_STOP_STOPWATCH = (byte) 0xaf;

    /**
     * First byte of every reply packet built in this class; bytes 1 and 2 that follow carry a
     * length field.
     */
    private static final byte PACKET_COMMAND_CACHE = (byte) 0x3a;

    private static final int TW2_VERSION = 2;

    private static final int TW2_VERSION_CAPS_MIN = 3; // Minimum server version that supports caps exchange.

    private static final int SSB_MAX_COUNT = 32; // Maximum 32 entries

    /**
     * Second value of the SSB capability, sent after SSB_MAX_COUNT; each of the two is encoded in
     * one byte.
     */
    private static final int SSB_MAX_POW2 = 16;

    /**
     * Capability identifiers used by getVDCapabilities; TW2_CAPID_CAPABILITIES_UPDATE is also
     * looked up in serverCaps by writeCapabilitiesUpdate.
     */
    private static final int TW2_CAPID_SSB = 1;

    private static final int TW2_CAPID_OSS = 2;

    private static final int TW2_CAPID_PALNOREDRAW = 3;

    private static final int TW2_CAPID_NEWCODEC = 4;

    private static final int TW2_CAPID_JPEGCODEC = 6;

    private static final int TW2_CAPID_THINWIRE_REDUCER_ACTIVATION = 7;

    private static final int TW2_CAPID_CAPABILITIES_UPDATE = 8;

    private static final int TW2_CAPID_RESIZEIMAGE = 9;

    private static final int TW2_CAPID_JPEG_THRESHOLD_OVERRIDE = 10;
    
    private static final int TW2_CAPID_CAN_DRAW_SEGMENTS = 11;

    private static final int TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX = 12;

    /**
     * Flag bits OR'd into the capability update's fixed field, giving 1 | 2 = 3.
     */
    private static final int TW2_CAPUPDATE_PREFMODE = 1;

    private static final int TW2_CAPUPDATE_CAPS = 2;

    /**
     * Off-screen surface limits, advertised in this order as the seven values of the OSS
     * capability, with byte widths 2, 1, 1, 1, 1, 2, 2.
     */
    private static final short OFFSCREEN_MAX_COUNT = 4;

    private static final byte OFFSCREEN_MIN_WIDTH = 16;

    private static final byte OFFSCREEN_MIN_HEIGHT = 16;

    private static final short OFFSCREEN_MAX_WIDTH = 256;

    private static final short OFFSCREEN_MAX_HEIGHT = 256;

    private static final byte OFFSCREEN_LOG_MAX_SIZE = 12;

    private static final byte OFFSCREEN_SUPPORTED_DEPTHS = 62;

    /**
     * Surface id 0 is the screen context that the constructor registers with offscreen. setSurface
     * falls back to it on close, resize, INIT and deletion of the current surface.
     */
    private static final int SCREEN_SURFACE = 0;

    private static final int NULL_SURFACE = -1;

    private static final GraphicsContext NULL_CONTEXT = new GraphicsContext(); // Stand-in context for missing surfaces; drawing on it is discarded.

    private int displayWidth;

    private int displayHeight;

    /**
     * When true and the winstation driver is not interactive, cmdStopwatchStart stores a start
     * time of 0, so the matching read reports 0 ms.
     */
    private boolean stopwatchHack;

    // Allows (or disallows) the use of the speed browse image cache.

    private boolean allowThinimage;

    // JPEG bandwidth threshold advertised to the server. If set to -1, no threshold
    // capability is sent; otherwise it is clamped to 0..65535 before being advertised.

    private int jpegBandwidthThreshold = 128;

    /**
     * Pair of consecutive Fibonacci values. INIT resets it to (0, 1) and fast-forwards it by the
     * seed, and each getRecoveryMarker call advances it five steps.
     */
    private int fibA;

    private int fibB;

    /**
     * Protocol version from the last INIT; a value of 3 or more makes cmdInit read the server
     * capability block.
     */
    private int version;

    /**
     * Wire stream over the current read stream, null until setInputStream runs. It also holds the
     * last-coordinate origin that setSurface saves and restores per surface.
     */
    private TwTwoWireStream input;

    /**
     * Object cache shared by the drawing helpers; INIT sizes it, and it is polled for disk-cache
     * work before every command.
     */
    private final MemoryCache memoryCache = new MemoryCache();

    private final LineGraphics line = new LineGraphics();

    private final BlockGraphics block = new BlockGraphics();

    private final TextGraphics text = new TextGraphics();

    private final OffScreenGraphics offscreen = new OffScreenGraphics();

    /**
     * Built with the same offscreen instance the driver uses, so image commands and surface
     * commands work on one set of surfaces.
     */
    private final ImageGraphics image = new ImageGraphics(offscreen);

    private final PointerGraphics pointer = new PointerGraphics();

    /**
     * Server capability list; it stays null until an INIT of version 3 or later, and
     * writeCapabilitiesUpdate sends nothing while it is null.
     */
    private VDCapabilityList serverCaps;

    /**
     * Client capability list, built lazily by getVDCapabilities and then reused. It is
     * package-visible, so a non-null value placed here is advertised as is.
     */
    VDCapabilityList clientCaps;

    /**
     * Id of the surface that drawing goes to. It can name a surface that offscreen does not have,
     * in which case context is NULL_CONTEXT.
     */
    private int currentSurface = SCREEN_SURFACE;

    /**
     * One marker-type byte followed by five 4-byte words: 1 + 5 * 4 = 21.
     */
    private static final int RECOVERY_MARKER_SIZE = 5 * 4 + 1;

    /**
     * Reused by every getRecoveryMarker call. cmdInit sets byte 0, and bytes 1 to 20 are rewritten
     * on each call.
     */
    private byte[] recoveryMarker = new byte[RECOVERY_MARKER_SIZE];

    /**
     * Last two command bytes, kept only for the unknown-command message; both are -1 before any
     * command arrives.
     */
    private byte previousCmd = -1;

    private byte currentCmd = -1;

    private boolean lastMousePointerCmdIsHide = false;

    /**
     * Start times keyed by the 2-byte stopwatch id. A second start with the same id replaces the
     * entry, and reading an entry does not remove it.
     */
    private final IntHashtable stopwatches = new IntHashtable();

    /**
     * Stopwatch result packet reused for every reply. The constructor fixes its header, and
     * cmdStopwatchRead rewrites the id and the elapsed time.
     */
    private final byte[] stopwatchReplyPacket;

    /**
     * Fixes the stopwatch reply header. The length byte 7 is the 10-byte packet minus its 3-byte
     * header, byte 2 stays 0 as the high length byte, and byte 3 holds the command.
     */
    public TwTwoDriver(GraphicsContext graphicsContext) {
        super(graphicsContext);
        stopwatchReplyPacket = new byte[10];
        stopwatchReplyPacket[0] = PACKET_COMMAND_CACHE;
        stopwatchReplyPacket[3] = COMMAND_TW2_C2S_STOPWATCH_RESULT;
        stopwatchReplyPacket[1] = 7;
        // Register the screen surface with the off screen manager, so that we can
        // get the buffered image when needed.
        offscreen.setScreenSurface(graphicsContext);
    }

    /**
     * Advances the pair one step, from (a, b) to (b, a + b). Int overflow wraps, and
     * getRecoveryMarker writes these 32-bit values unchanged.
     */
    private void stepFibonacci() {
        final int temp = fibA + fibB;
        fibA = fibB;
        fibB = temp;
    }

    // Sets fibA and fibB to the values reached after the given number of
    // steps from (0, 1), using fast doubling (arithmetic wraps as in stepFibonacci).
    private void seedFibonacci(int steps) {
        int a = 0;
        int b = 1;
        // Walks the bits of steps from the highest set bit down. With (a, b) = (F(k), F(k+1)), c =
        // F(2k) and d = F(2k+1); a 1 bit moves to (F(2k+1), F(2k+2)) and a 0 bit to (F(2k),
        // F(2k+1)). For steps = 3, bit 1 gives (1, 1) and bit 0 gives (2, 3), matching three
        // stepFibonacci calls from (0, 1).
        for (int bit = 31 - Integer.numberOfLeadingZeros(steps); bit >= 0; bit--) {
            final int c = a * (2 * b - a);
            final int d = a * a + b * b;
            if (((steps >>> bit) & 1) != 0) {
                a = d;
                b = c + d;
            } else {
                a = c;
                b = d;
            }
        }
        fibA = a;
        fibB = b;
    }

    /**
     * Each call advances the sequence five times and writes the five new fibB values after byte 0,
     * XOR-ing the middle three with type, stride and totalLength. It returns the shared
     * recoveryMarker array, so a caller must use the bytes before the next call overwrites them.
     */
    public byte[] getRecoveryMarker(int type, int stride, int totalLength) {
        int n = 1;
        stepFibonacci();
        n = Marshall.writeInt4(recoveryMarker, n, fibB);
        stepFibonacci();
        n = Marshall.writeInt4(recoveryMarker, n, fibB ^ type);
        stepFibonacci();
        n = Marshall.writeInt4(recoveryMarker, n, fibB ^ stride);
        stepFibonacci();
        n = Marshall.writeInt4(recoveryMarker, n, fibB ^ totalLength);
        stepFibonacci();
        Marshall.writeInt4(recoveryMarker, n, fibB);
        return recoveryMarker;
    }

    @Override
    public void initialize(ThinwireVirtualDriver parent, ReadableICAProfile profile) {
        super.initialize(parent, profile);
        if (profile != null) {
            CtxDimension clientDimension = ProfileSupport.getClientDimension(profile);
            displayWidth = clientDimension.width;
            displayHeight = clientDimension.height;
            stopwatchHack = profile.getBooleanProperty("StopWatchHack", true);
            allowThinimage = profile.getBooleanProperty("SpeedScreenIA", true);
            jpegBandwidthThreshold = profile.getIntProperty("SpeedScreenIAThreshold", 10, 128);
        }
    }

    @Override
    public boolean setWinstationDriver(WinstationDriver winstationDriver) {
        image.setWinstationDriver(winstationDriver);
        boolean retval = super.setWinstationDriver(winstationDriver);
        return retval;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        setSurface(SCREEN_SURFACE);
        super.close();
    }

    // Overridden to use a wirestream bound to the new input stream.
    //
    @Override
    public void setInputStream(ReadStream inputStream) {
        setReadStream(inputStream);
        input = new TwTwoWireStream(inputStream);
    }

    // Switches the underlying input stream for a new one.
    //
    public void switchInputStream(ReadStream newStream) {
        input.switchReadStream(newStream);
    }

    // Called to process a command.
    //
    @Override
    public final void processNextCmd(byte command) throws IOException {
        // Poll the disk cache before each command.

        memoryCache.pollDiskCache(gWD);
        // The previous command is kept only so the unknown-command error can report the byte that
        // came before the bad one.
        previousCmd = currentCmd;
        currentCmd = command;

        switch (command) {
            case TW2_CMD_INIT:
                cmdInit();
                break;

            case TW2_CMD_SET_MOUSE_POINTER:
                pointer.cmdSetMousePointer(context, gWD, input, memoryCache);
                break;

            case TW2_CMD_HIDE_MOUSE_POINTER:
                pointer.cmdHideMousePointer(gWD);
                break;

            case TW2_CMD_CHANGE_CLIP_REGION_EMPTY:
                // A clip size of 0 is the empty clip region; this command carries no operands.
                context.setClipRegionSize(0);
                break;

            case TW2_CMD_CHANGE_CLIP_REGION_SIMPLE:
                // Of the clip forms, only the complex one draws on the memory cache.
                input.cmdChangeClipRegionSimple(context);
                break;

            case TW2_CMD_CHANGE_CLIP_REGION_COMPLEX:
                input.cmdChangeClipRegionComplex(context, memoryCache);
                break;

            case TW2_CMD_NEW_SOLID_BRUSH:
                image.cmdNewSolidBrush(context, input);
                break;

            case TW2_CMD_NEW_PATTERN_BRUSH:
                image.cmdNewPatternBrush(context, input, memoryCache);
                break;

            case TW2_CMD_CHANGE_TEXT_MODE:
                // No operands: each CHANGE_TEXT_MODE flips opaque text, and cmdInit resets it.
                context.toggleOpaqueText();
                break;

            case TW2_CMD_CHANGE_TEXT_COLOR:
                text.cmdChangeTextColor(context, input);
                break;

            case TW2_CMD_CHANGE_TEXT_BACKGROUND_COLOR:
                text.cmdChangeTextBackgroundColor(context, input);
                break;

            case TW2_CMD_CHANGE_PALETTE:
                input.cmdChangePalette(context, memoryCache);
                break;

            case TW2_CMD_SOLID_FILL:
                block.cmdClippedSolidFill(context, input);
                break;

            case TW2_CMD_SOLID_FILL_NEW_COLOR:
                // The new color's operands come first on the wire, so newSolidColor must read
                // before the fill reads its own operands.
                block.newSolidColor(context, input);
                block.cmdClippedSolidFill(context, input);
                break;

            case TW2_CMD_SOLID_FILL_NO_CLIP:
                block.cmdSolidFill(context, input);
                break;

            case TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP:
                block.newSolidColor(context, input);
                block.cmdSolidFill(context, input);
                break;

            case TW2_CMD_BITBLT_TRICK_PARTIAL:
                image.cmdBitbltTrickPartial(context, input, memoryCache);
                break;

            case TW2_CMD_BITBLT_TRICK:
                image.cmdBitbltTrick(context, input, memoryCache);
                break;

            case TW2_CMD_SCR_TO_SCR_BITBLT:
                image.cmdScrToScrBitblt(context, input, memoryCache);
                break;

            case TW2_CMD_BITBLT:
                image.cmdBitblt(context, input, memoryCache);
                break;

            case TW2_CMD_TEXT_OUT:
                text.cmdTextOut(context, input, memoryCache);
                break;

            case TW2_CMD_DRAW_PATH:
                line.cmdDrawPath(context, input, memoryCache);
                break;

            case TW2_NEW_OBJECT_COMPLETE:
                // The flag is true for the COMPLETE command byte and false for INCOMPLETE; the
                // extend commands below use the same flag distinction.
                memoryCache.newObject(input, true);
                break;

            case TW2_NEW_OBJECT_INCOMPLETE:
                memoryCache.newObject(input, false);
                break;

            case TW2_EXTEND_OBJECT_COMPLETE:
                memoryCache.extendObject(input, true);
                break;

            case TW2_EXTEND_OBJECT_INCOMPLETE:
                memoryCache.extendObject(input, false);
                break;

            case TW2_PURGE_MEMORY_CACHE:
                memoryCache.purge(input);
                break;

            case TW2_WRITE_DISK_OBJECTS:
                memoryCache.writeDiskObjects(input);
                break;

            case TW2_WRITE_DISK_COOKIES:
                memoryCache.writeDiskCookies(input);
                break;

            case TW2_READ_DISK_OBJECT:
                // Unlike the other cache commands, reading a disk object also receives the
                // winstation driver and the virtual driver.
                memoryCache.readDiskObject(input, gWD, virtualDriver);
                break;

            case TW2_CMD_START_STOPWATCH:
                cmdStopwatchStart();
                break;

            case TW2_CMD_STOP_STOPWATCH:
                cmdStopwatchRead();
                break;

            // Four 4-byte ints and one byte, 17 bytes in all, must still be consumed so that the
            // next command byte is read from the right place.
            case TW2_CMD_ACTIVATE_THINWIRE_REDUCER:
                // The command's parameters are read and discarded.

                input.readInt4();
                input.readInt4();
                input.readInt4();
                input.readInt4();
                input.readByte();

                break;

            case TW2_CMD_RESTORE_MOUSE_POINTER:
                pointer.cmdRestoreMousePointer(gWD);
                break;

            case TW2_CMD_SAVE_SCREEN_BITS:
                offscreen.saveBits(context, input);
                break;

            case TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS:
                offscreen.restoreBits(context, input);
                break;

            case TW2_CMD_FREE_SCREEN_BITS:
                offscreen.releaseBits(input);
                break;

            case TW2_CMD_CREATE_SURFACE:
                createSurface(input);
                break;

            case TW2_CMD_DELETE_SURFACE:
                // If the deleted surface is the current one, drawing moves back to the screen;
                // setSurface still saves the coordinate into the deleted context object first.
                final int deletedSurface = input.readVarUInt();
                offscreen.deleteSurface(deletedSurface);
                if (deletedSurface == currentSurface) {
                    setSurface(SCREEN_SURFACE);
                }
                break;

            case TW2_CMD_CHANGE_SURFACE:
                // An id that offscreen does not know sends drawing to NULL_CONTEXT, where it stays
                // until another surface change.
                setSurface(input.readVarUInt());
                break;

            // Speed browse commands are not supported and are ignored.
            case TW2_CMD_BITBLT_SPEEDBROWSE: // 0xB7
                // These cases read no operand bytes from the stream.
                break;

            case TW2_CMD_CREATE_SPEEDBROWSE_IMAGE: // 0xB8
                break;

            case TW2_CMD_DELETE_SPEEDBROWSE_IMAGE: // 0xB9
                break;

            case TW2_CMD_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK: // 0xBA
                break;

            case TW2_CMD_STRETCHIMAGE_SPEEDBROWSE: // 0xBD
                break;

            default:
                // Any byte without a case ends processing with a ProtocolException that shows both
                // the current and previous command bytes in hex.
                throw new ProtocolException("Thinwire unknown command: 0x" + Util.twoHexChars(currentCmd)
                        + ", previous=0x" + Util.twoHexChars(previousCmd));
        }
    }

    /**
     * Creates the persistent disk cache at the given path with the given maximum size.
     * The minimum disk object size is not used here.
     */
    @Override
    public boolean setDiskCacheEnabled(String path, int maxSize, int minDiskCacheObjectSize) {
        return memoryCache.createDiskCache(path, maxSize);
    }

    // Overridden to switch back to the screen surface before resizing.

    @Override
    public void alterDisplaySize(int width, int height) {
        // cmdInit also calls this, so the INIT resize goes through the same switch to the screen.
        setSurface(SCREEN_SURFACE);
        super.alterDisplaySize(width, height);
    }

    // Processes a TW2 INIT command. If initialization is successful, then a client
    // ack packet is sent.
    //
    private void cmdInit() throws IOException {
        // Operands are read in a fixed order: version, session, color mode mask, dimensions, four
        // cache varints and the seed, then, for version 3 and later, two 2-byte fields and the
        // capability block.
        try {
            // Read version and session ID

            version = input.readUInt1();
            final int session = input.readInt4();
            final int colorModeMask = input.readUInt1();

            // Switching to the screen first makes the color mode below apply to the screen context
            // rather than to an off-screen one.
            setSurface(SCREEN_SURFACE);

            if (!context.setColorMode(colorModeMask)) {
                throw new ProtocolException("Thinwire 2 color mode not supported: " + colorModeMask);
            }
            setCanvasColorMode(colorModeMask);
            // NULL_CONTEXT is kept in the same color mode as the screen, so drawing discarded into
            // it is handled in that mode.
            NULL_CONTEXT.setColorMode(colorModeMask);

            // Read geometry.

            final CtxPoint dimension = new CtxPoint();
            input.readUIntXY(dimension);
            // The display is resized to the size sent in INIT through this class's
            // alterDisplaySize.
            alterDisplaySize(dimension.x, dimension.y);

            // Read cache limits.

            final int cachePower = input.readVarUInt();
            final int handlePower = input.readVarUInt();
            final int maxObjectBytes = input.readVarUInt();
            final int minDiskObjectLength = input.readVarUInt();

            memoryCache.initialize(cachePower, handlePower, maxObjectBytes, minDiskObjectLength, virtualDriver);

            // Read recovery marker seed value.
            recoveryMarker[0] = (byte) TW2_RECOVERY_MARKER;
            // Resetting to (0, 1) and fast-forwarding seedValue steps leaves the pair where
            // seedValue calls of stepFibonacci would; a seed of 0 keeps (0, 1).
            fibA = 0;
            fibB = 1;
            final int seedValue = input.readVarUInt();
            if (seedValue > 0) {
                seedFibonacci(seedValue);
            }

            // Reinitialize (without resizing) wirestream

            input.reInitialize();

            // Reset opaque text mode

            context.resetOpaqueText();

            // Older servers send no capability block, so serverCaps keeps whatever value it had
            // before.
            if (version >= TW2_VERSION_CAPS_MIN) {
                // This 2-byte value is read and not used.
                input.readUInt2();
                final int capabilitiesOffset = input.readUInt2();

                // Calculate no. of bytes discarded until the end of the init command
                final int initCommandBytesRead = varUIntSize(cachePower) + varUIntSize(handlePower)
                        + varUIntSize(maxObjectBytes) + varUIntSize(minDiskObjectLength) + varUIntSize(seedValue)
                        + varUIntXYSize(dimension.x, dimension.y) + 6 + 2 + 2;
                // initCommandBytesRead counts the bytes of this command read so far: the varints
                // and the XY pair at their encoded sizes, 6 for version, session and color mask,
                // and 2 + 2 for the two fields above. For example, cachePower 20, handlePower 10,
                // maxObjectBytes 8000, minDiskObjectLength 2048, seed 0 and 1024 x 768 give
                // 1+1+2+2+1+4+6+4 = 21, so an offset of 24 skips 3 bytes; an offset at or below
                // the count skips nothing.
                int toDiscard = capabilitiesOffset - initCommandBytesRead;

                if (toDiscard > 0) {
                    input.skipBytes(toDiscard);
                }

                // Read in caps packet.
                serverCaps = (VDCapabilityList) getVDCapabilities().clone();
                // Server capabilities are read from the stream in size-first format into a clone
                // of the client list, not into the client list object itself.
                serverCaps.readCapabilities(input, 0, VDCapabilityList.Format.SIZE_FIRST);
            }

            // The ack is sent only after everything above has succeeded; an unsupported color mode
            // throws first and no ack goes out.
            sendInitAck(session);

        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError anywhere in the INIT handling reaches the caller as an
            // IOException.
            throw new IOException("Out of memory in cmdInit");
        }
    }

    /**
     * Byte count of the shortest 7-bits-per-byte encoding of value. For example, 127 takes 1 byte,
     * 128 takes 2 and 16384 takes 3, and any value from 268435456 up counts as 5.
     */
    private int varUIntSize(int value) {
        return value < 128 ? 1 : value < 16384 ? 2 : value < 2097152 ? 3
                : value < 268435456 ? 4 : 5;
    }

    /**
     * Byte count that cmdInit uses for the coordinate pair: 1 when both values are at most 7, 2
     * when y <= 63 and x <= 255, 4 when y <= 16383 and x <= 65535, and 8 otherwise. For 1024 x 768
     * it gives 4.
     */
    private int varUIntXYSize(int xCoordinate, int yCoordinate) {
        return yCoordinate <= 7 && xCoordinate <= 7 ? 1 : yCoordinate <= 63 && xCoordinate <= 255 ? 2
                : yCoordinate <= 16383 && xCoordinate <= 65535 ? 4 : 8;
    }

    // Called to write an init ack packet
    // which includes the current session id.
    //
    private final void sendInitAck(int id) throws IOException {
        // Builds an 8-byte packet: the header byte, length 5 (8 minus the 3-byte header) with byte
        // 2 as the zero high byte, the ack command, then the session id low byte first. Session
        // 0x01020304 goes out as 04 03 02 01.
        final byte[] sessionValueBuffer = new byte[8];
        sessionValueBuffer[0] = PACKET_COMMAND_CACHE;
        sessionValueBuffer[1] = 5;
        sessionValueBuffer[3] = COMMAND_TW2_C2S_ACK_TW2_INIT;
        sessionValueBuffer[4] = (byte) id;
        sessionValueBuffer[5] = (byte) (id >> 8);
        sessionValueBuffer[6] = (byte) (id >> 16);
        sessionValueBuffer[7] = (byte) (id >> 24);
        gWD.writeCachePacket(sessionValueBuffer);
    }

    // Processes a command to create an off screen buffer.
    //
    private final void createSurface(TwTwoReadStream input) throws IOException {
        // The new surface becomes current right away, so the next drawing commands target it.
        final int surfaceId = input.readVarUInt();
        final CtxDimension dimension = new CtxDimension();
        input.readUIntXY(dimension);

        // Create data structures.

        offscreen.createSurface(surfaceId, dimension);

        // Switch to the surface that was just created.

        setSurface(surfaceId);

        // If we could not instantiate the new context, send an OSS error packet.

        if (this.context.getBitmap() == null) {
            // The switched-to context has no bitmap, so the server is sent an OSS error packet
            // carrying the same id and size; context stays on that surface.
            writeOssErrorPacket(surfaceId, dimension);
        }
    }

    // Called to write an OSS error packet which is used
    // to notify the server's off screen manager that there were
    // errors creating the specified surface.
    //
    private void writeOssErrorPacket(int surfaceId, CtxDimension dimension) throws IOException {

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // Write the cache packet header; the length bytes are filled in once the size is known.

        buf.write(PACKET_COMMAND_CACHE);
        buf.write(0);
        buf.write(0);

        // Write command

        buf.write(COMMAND_TW2_C2S_OSS_ERROR);

        // Write the id followed by the dimension.

        int id = surfaceId;
        // Writes the id 7 bits at a time, low bits first, with 0x80 set on every byte except the
        // last; write keeps only the low 8 bits. Id 300 becomes 0xAC, 0x02, and ids up to 127 take
        // one byte.
        while (id > 127) {
            buf.write(0x80 | id);
            id = id >>> 7;
        }
        buf.write(id);

        int x = dimension.width;
        int y = dimension.height;
        // The dimension uses the first form that fits, and the top three bits of the first byte
        // name the form: 000 for x alone, 001 for y alone, 010 for a small x then y, and 011 for a
        // small y then x. A 10 x 0 size is the single byte 0x0A, and 5 x 100 becomes 0x45, 0x64.
        if (x < 16 && y == 0) {
            buf.write(x);
        } else if (y < 16 && x == 0) {
            buf.write(0x20 | y);
        } else if (x < 16 && y < 128) {
            buf.write(0x40 | x);
            buf.write(y);
        } else if (y < 16 && x < 128) {
            buf.write(0x60 | y);
            buf.write(x);
        } else if (y < 8192 && x < 32768) {
            // Largest form, with top bits 100: y's high bits go in the first byte, then y's low
            // byte, then x's high and low bytes. A 256 x 256 size gives 0x81, 0x00, 0x01, 0x00.
            buf.write(0x80 | (y >>> 8));
            buf.write(y);
            buf.write(x >>> 8);
            buf.write(x);
        } else {
            // A size with y of 8192 or more or x of 32768 or more raises a ProtocolException, and
            // no packet is sent.
            throw new ProtocolException("OSS dimension out of range: " + dimension);
        }
        final byte[] ossReplyPacket = buf.toByteArray();
        // Length of everything after the 3-byte header, low byte first; a 9-byte packet stores 6,
        // 0.
        ossReplyPacket[1] = (byte) (ossReplyPacket.length - 3);
        ossReplyPacket[2] = (byte) ((ossReplyPacket.length - 3) >>> 8);
        gWD.writeCachePacket(ossReplyPacket);
    }

    // Switches drawing to the given surface. If the surface is not available,
    // drawing goes to NULL_CONTEXT and the last coordinate is reset.
    //
    private final void setSurface(int id) {
        // Does nothing when id is already current; offscreen is asked for a context only when the
        // id changes.
        if (id != currentSurface) {
            // Save the previous context's state.

            context.setWireState(input.getLastCoordinate());

            // Retrieve the new context.

            currentSurface = id;
            // Each surface keeps its own last-coordinate origin, saved above and restored below,
            // so coordinate tracking for that surface resumes where it stopped.
            context = offscreen.getSurface(currentSurface);

            if (context == null) {

                // The surface does not exist, so throw away drawing results.

                context = NULL_CONTEXT;
                // The discard context starts from a fresh CtxPoint rather than from any saved
                // state.
                input.resetLastCoordinate(new CtxPoint());
            } else {

                // Initialize the last coordinate origin properly for this
                // surface.

                input.resetLastCoordinate(context.getWireState());
            }
        }
    }

    // Processes a command to start the stopwatch for the given id.
    //
    private void cmdStopwatchStart() throws IOException {
        // The operand is a 2-byte stopwatch id.
        final int watchId = input.readUInt2();

        long startTime;
        // With stopwatchHack on and no interaction reported by the winstation driver, 0 is stored
        // as a marker so the read reports 0 without timing anything.
        if (stopwatchHack && !gWD.isInteractive()) {
            startTime = 0L;
        } else {
            // Flushing before reading the clock keeps already queued drawing out of the measured
            // time; the interactive flag is then reset for the next start.
            context.flushDisplay();
            startTime = System.currentTimeMillis();
            gWD.resetInteractive();
        }
        stopwatches.put(watchId, new Long(startTime));
    }

    // Processes a command to read the stopwatch for the given id.
    //
    private void cmdStopwatchRead() throws IOException {
        final int watchId = input.readUInt2();
        // Any NullPointerException inside this block ends it without sending a reply packet.
        try {
            long stopTime;
            final long startTime = ((Long) stopwatches.get(watchId)).longValue();
            // A start time of 0 reports 0. Otherwise the display is flushed first and the elapsed
            // milliseconds since the start are sent.
            if (startTime == 0L) {
                stopTime = 0L;
            } else {
                context.flushDisplay();
                stopTime = System.currentTimeMillis();
                stopTime -= startTime;
            }

            // Bytes 4 and 5 get the id and bytes 6 to 9 the low 32 bits of the elapsed time, both
            // low byte first; id 0x0102 after 1000 ms gives 02 01 E8 03 00 00.
            int index = 4;
            final byte[] buffer = stopwatchReplyPacket;
            buffer[index++] = (byte) watchId;
            buffer[index++] = (byte) (watchId >>> 8);
            buffer[index++] = (byte) (stopTime);
            buffer[index++] = (byte) (stopTime >>> 8);
            buffer[index++] = (byte) (stopTime >>> 16);
            buffer[index++] = (byte) (stopTime >>> 24);
            gWD.writeCachePacket(stopwatchReplyPacket);
        } catch (NullPointerException e) {
            // Stopwatch does not exist
        }
    }

    /**
     * Sends nothing unless the server listed TW2_CAPID_CAPABILITIES_UPDATE in its INIT
     * capabilities. The packet holds the header, the command, fixed fields, the flags CAPS |
     * PREFMODE, preferred mode 0, the virtual driver's color depth, the new width and height, the
     * Thinwire capabilities the virtual driver writes for that size, and then padding.
     */
    public void writeCapabilitiesUpdate(CtxDimension newDimension) throws IOException {
        if (serverCaps != null && serverCaps.getCapability(TW2_CAPID_CAPABILITIES_UPDATE) != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(PACKET_COMMAND_CACHE);
            Marshall.writeInt2(baos, 76);
            baos.write(COMMAND_TW2_C2S_CAPABILITIES_UPDATE);
            baos.write(0);
            Marshall.writeInt2(baos, 72);
            // Fixed update caps field
            Marshall.writeInt2(baos, TW2_CAPUPDATE_CAPS | TW2_CAPUPDATE_PREFMODE);
            Marshall.writeInt2(baos, 0);

            baos.write(0); // Preferred display mode
            // write keeps only the low 8 bits, so the color depth goes out as one byte.
            baos.write(virtualDriver.getColorDepth()); // Pref clientcolordepth
            Marshall.writeInt2(baos, newDimension.width); // The new width
            Marshall.writeInt2(baos, newDimension.height); // The new height
            Marshall.writeInt2(baos, 0);

            OffsetableOutputStream oos = new OffsetableOutputStream();

            virtualDriver.writeThinwireCaps(oos, newDimension);

            byte[] capsBytes = oos.toByteArray();
            baos.write(capsBytes, 0, capsBytes.length);

            // Padding
            for (int i = 0; i < 9; i++) {
                // Nine rounds of two writeInt2 zeros make up the trailing padding.
                Marshall.writeInt2(baos, 0);
                Marshall.writeInt2(baos, 0);
            }
            byte[] buffer = baos.toByteArray();
            gWD.writeCachePacket(buffer);
        }
    }

    @Override
    public void addExternalDataSource(ThinwireDataSource dataSource) {
        // External data sources are not used by this driver.
    }

    /**
     * Built once and cached in clientCaps, so later changes to allowThinimage or
     * jpegBandwidthThreshold have no effect after the first call, which may come from cmdInit's
     * clone.
     */
    public VDCapabilityList getVDCapabilities() {
        if (clientCaps != null) {
            return clientCaps;
        } else {
            VDCapabilityList theCaps = new VDCapabilityList();
            // Capabilities built with 0 and Type.NONE carry no value; the others list per-value
            // byte sizes, types and values in matching arrays.
            theCaps.addCapability(new VDCapability(TW2_CAPID_NEWCODEC, 0, VDCapability.Type.NONE));
            theCaps.addCapability(new VDCapability(TW2_CAPID_PALNOREDRAW, 0, VDCapability.Type.NONE));
            // Enable the SSB
            theCaps
                    .addCapability(new VDCapability(TW2_CAPID_SSB, new int[] { 1, 1 }, new VDCapability.Type[] {
                            VDCapability.Type.VALUE, VDCapability.Type.VALUE }, new int[] { SSB_MAX_COUNT,
                            SSB_MAX_POW2 }));

            // Enable the OSS
            theCaps.addCapability(new VDCapability(TW2_CAPID_OSS, new int[] { 2, 1, 1, 1, 1, 2, 2 },
                    new VDCapability.Type[] { VDCapability.Type.VALUE,
                    VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE,
                    VDCapability.Type.VALUE, VDCapability.Type.VALUE }, new int[] { OFFSCREEN_MAX_COUNT,
                    OFFSCREEN_SUPPORTED_DEPTHS, OFFSCREEN_MIN_WIDTH, OFFSCREEN_MIN_HEIGHT, OFFSCREEN_LOG_MAX_SIZE,
                    OFFSCREEN_MAX_WIDTH, OFFSCREEN_MAX_HEIGHT }));

            // Enable ACTIVATE_THINWIRE_REDUCER
            theCaps.addCapability(new VDCapability(TW2_CAPID_THINWIRE_REDUCER_ACTIVATION, 0, VDCapability.Type.NONE));

            // JPEG support and its threshold are advertised only when allowThinimage is true,
            // which initialize takes from the profile's SpeedScreenIA value, defaulting to true.
            if (allowThinimage) {
                // Enable the JPEG codec
                theCaps.addCapability(new VDCapability(TW2_CAPID_JPEGCODEC, 0, VDCapability.Type.NONE));
                if (jpegBandwidthThreshold != -1) {
                    // Clamp examples: 128 stays 128, 70000 becomes 65535 and -5 becomes 0. Only -1
                    // leaves the threshold capability out; otherwise it is sent as a 2-byte value.
                    int thresholdClamp = Math.min(Math.max(jpegBandwidthThreshold, 0), 65535);
                    theCaps.addCapability(new VDCapability(TW2_CAPID_JPEG_THRESHOLD_OVERRIDE, 2, VDCapability.Type.VALUE,
                            thresholdClamp));
                }
            }

            // Enable capabilities update
            theCaps.addCapability(new VDCapability(TW2_CAPID_CAPABILITIES_UPDATE, 0, VDCapability.Type.NONE));

            // Enable segments (for enhanced bitmap updates) capability
            theCaps.addCapability(new VDCapability(TW2_CAPID_CAN_DRAW_SEGMENTS, 0, VDCapability.Type.NONE));

            // Advertise the hot bitmap cache JPEG fix
            theCaps.addCapability(new VDCapability(TW2_CAPID_HOTBITMAP_CACHE_JPEG_FIX, 0, VDCapability.Type.NONE));
            
            clientCaps = theCaps;
            return clientCaps;
        }
    }

    /**
     * Maps a command byte to a readable name, and any other value gives Unrecognized. The case
     * labels are negative byte values, so callers must pass the sign-extended byte, such as
     * currentCmd, rather than 0x90 as an unsigned int.
     */
    private String cmdString(int command) {
        String buf;
        switch (command) {
            case TW2_CMD_INIT:
                buf = "INIT";
                break;

            case TW2_CMD_SET_MOUSE_POINTER:
                buf = "SET_MOUSE_POINTER";
                break;

            case TW2_CMD_HIDE_MOUSE_POINTER:
                buf = "HIDE_MOUSE_POINTER";
                break;

            case TW2_CMD_CHANGE_CLIP_REGION_EMPTY:
                buf = "CHANGE_CLIP_REGION_EMPTY";
                break;

            case TW2_CMD_CHANGE_CLIP_REGION_COMPLEX:
                buf = "CHANGE_CLIP_REGION_COMPLEX";
                break;

            case TW2_CMD_CHANGE_CLIP_REGION_SIMPLE:
                buf = "CHANGE_CLIP_REGION_SIMPLE";
                break;

            case TW2_CMD_NEW_SOLID_BRUSH:
                buf = "CHANGE_NEW_SOLID_BRUSH";
                break;

            case TW2_CMD_NEW_PATTERN_BRUSH:
                buf = "CHANGE_NEW_PATTERN_BRUSH";
                break;

            case TW2_CMD_CHANGE_TEXT_MODE:
                buf = "CHANGE_TEXT_MODE";
                break;

            case TW2_CMD_CHANGE_TEXT_COLOR:
                buf = "CHANGE_TEXT_COLOR";
                break;

            case TW2_CMD_CHANGE_TEXT_BACKGROUND_COLOR:
                buf = "CHANGE_BACKGROUND_COLOR";
                break;

            case TW2_CMD_CHANGE_PALETTE:
                buf = "CHANGE_PALETTE";
                break;

            case TW2_CMD_SOLID_FILL:
                buf = "SOLID_FILL";
                break;

            case TW2_CMD_SOLID_FILL_NEW_COLOR:
                buf = "SOLID_FILL_NEW_COLOR";
                break;

            case TW2_CMD_SOLID_FILL_NO_CLIP:
                buf = "SOLID_FILL_NO_CLIP";
                break;

            case TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP:
                buf = "SOLID_FILL_NEW_COLOR_NO_CLIP";
                break;

            case TW2_CMD_BITBLT_TRICK_PARTIAL:
                buf = "BITBLT_TRICK_PARTIAL";
                break;

            case TW2_CMD_BITBLT_TRICK:
                buf = "BITBLT_TRICK";
                break;

            case TW2_CMD_SCR_TO_SCR_BITBLT:
                buf = "SCR_TO_SCR_BITBLT";
                break;

            case TW2_CMD_BITBLT:
                buf = "BITBLT";
                break;

            case TW2_CMD_TEXT_OUT:
                buf = "TEXT_OUT";
                break;

            case TW2_CMD_DRAW_PATH:
                buf = "DRAW_PATH";
                break;

            case TW2_NEW_OBJECT_COMPLETE:
                buf = "NEW_OBJECT";
                break;

            case TW2_NEW_OBJECT_INCOMPLETE:
                buf = "NEW_OBJECT (incomplete)";
                break;

            case TW2_EXTEND_OBJECT_COMPLETE:
                buf = "EXTEND_OBJECT";
                break;

            case TW2_EXTEND_OBJECT_INCOMPLETE:
                buf = "EXTEND_OBJECT (incomplete)";
                break;

            case TW2_WRITE_DISK_OBJECTS:
                buf = "WRITE_DISK_OBJECTS";
                break;

            case TW2_WRITE_DISK_COOKIES:
                buf = "WRITE_DISK_COOKIES";
                break;

            case TW2_READ_DISK_OBJECT:
                buf = "READ_DISK_OBJECT";
                break;

            case TW2_PURGE_MEMORY_CACHE:
                buf = "PURGE_MEMORY_CACHE";
                break;

            case TW2_CMD_START_STOPWATCH:
                buf = "CMD_START_STOPWATCH";
                break;

            case TW2_CMD_STOP_STOPWATCH:
                buf = "CMD_STOP_STOPWATCH";
                break;

            case TW2_RECOVERY_MARKER:
                buf = "RECOVERY_MARKER";
                break;

            case TW2_CMD_SAVE_SCREEN_BITS:
                buf = "TW2_CMD_SAVE_SCREEN_BITS";
                break;

            case TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS:
                buf = "TW2_CMD_RESTORE_AND_FREE_SCREEN_BITS";
                break;

            case TW2_CMD_FREE_SCREEN_BITS:
                buf = "TW2_CMD_FREE_SCREEN_BITS";
                break;

            case TW2_CMD_CREATE_SURFACE:
                buf = "TW2_CMD_CREATE_SURFACE";
                break;

            case TW2_CMD_DELETE_SURFACE:
                buf = "TW2_CMD_DELETE_SURFACE";
                break;

            case TW2_CMD_CHANGE_SURFACE:
                buf = "TW2_CMD_CHANGE_SURFACE";
                break;

            case TW2_CMD_BITBLT_SPEEDBROWSE:
                buf = "TW2_CMD_BITBLT_SPEEDBROWSE";
                break;

            case TW2_CMD_CREATE_SPEEDBROWSE_IMAGE:
                buf = "TW2_CMD_CREATE_SPEEDBROWSE_IMAGE";
                break;

            case TW2_CMD_DELETE_SPEEDBROWSE_IMAGE:
                buf = "TW2_CMD_DELETE_SPEEDBROWSE_IMAGE";
                break;

            case TW2_CMD_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK:
                buf = "TW2_CMD_DELETE_SPEEDBROWSE_IMAGE";
                break;

            case TW2_CMD_RESTORE_MOUSE_POINTER:
                buf = "RESTORE_MOUSE_POINTER";
                break;

            case TW2_CMD_STRETCHIMAGE_SPEEDBROWSE:
                buf = "TW2_CMD_STRETCHIMAGE_SPEEDBROWSE";
                break;

            default:
                buf = "Unrecognized";
                break;
        }
        return buf;
    }

}
