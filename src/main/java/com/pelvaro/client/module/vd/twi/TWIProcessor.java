/*
 * Implements the client side of the seamless window (TWI) virtual channel. The virtual driver
 * reads each command header and passes it to handleCmd. Only the start packet is parsed: it yields
 * the host type, the resolution and the host agent flags, and it triggers an 11-byte reply. Every
 * other packet's payload is read and discarded. initialize must run before handleCmd or any write,
 * because the stream is fetched through vd on first use. setStack must run before
 * getServerEncoding, because it supplies wd.
 */
package com.pelvaro.client.module.vd.twi;

import android.util.Log;

import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.AppLaunchCallback;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.util.IntHashtable;

import java.io.IOException;

/**
 * Seamless window (TWI) protocol processor.
 */
public class TWIProcessor {

    /**
     * codes for twi processor
     */
    public static final int TWI_C2H_REQUEST_WININFO = 57; // 0x39
    public static final int TWI_CHANGED_CLIENT_RECT = 16; // 0x10
    public static final int TWI_CHANGED_EXSTYLE = 4;
    public static final int TWI_CHANGED_NAME = 1;
    public static final int TWI_CHANGED_OWNER = 32; // 0x20
    public static final int TWI_CHANGED_RECT = 8;
    public static final int TWI_CHANGED_STYLE = 2;
    public static final int TWI_CHANGED_ZORDER = 64; // 0x40

    /**
     * Flags sent back in the reply. The no-TWI and ZLC bits together give 3, which is the value
     * used when the processor is not fully enabled.
     */
    public static final int TWI_CLIENT_FLAGS_NO_TWI = 2;
    public static final int TWI_CLIENT_FLAG_MM_ENABLED = 16; // 0x00000010
    public static final int TWI_CLIENT_FLAG_ZLC = 1;

    /**
     * Written at data[4] of the start reply, with TWI_PROTOCOL_VERSION at data[5].
     */
    private static final int TWI_CLIENT_VERSION = 3;
    private static final int HOST_AGENT_FLAGS_ZL_CAPABLE = 1;
    private static final int HOST_AGENT_FLAGS_MM_MAXIMIZE_SUPPORT = 16; // 0x00000010
    public static final int TWI_PACKET_C2H_CLIENTINFO = 53; // 0x35
    public static final int TWI_PACKET_C2H_CLIENTINFO__V1_LENGTH = 456; // 0x1c8
    public static final int TWI_PACKET_C2H_CLOSE = 3;
    public static final int TWI_PACKET_C2H_LOGOUT = 51;
    public static final int TWI_PACKET_C2H_MONITOR_LAYOUTINFO = 59; // 0x3b
    public static final int TWI_PACKET_C2H_OPEN = 2;
    public static final int TWI_PACKET_C2H_PAUSE = 5;
    public static final int TWI_PACKET_C2H_REDRAW = 4;
    public static final int TWI_PACKET_C2H_RESENDWND = 20; // 0x14
    public static final int TWI_PACKET_C2H_RESTORE = 12; // 0xc
    public static final int TWI_PACKET_C2H_RESTORE__LENGTH = 4;
    
    /**
     * Sending the resume packet to the server
     */
    public static final int TWI_PACKET_C2H_RESUME = 6;
    public static final int TWI_PACKET_C2H_SEND_MESSAGE = 54; // 0x36
    public static final int TWI_PACKET_C2H_SEND_MESSAGE__LENGTH = 20; // 0x14
    public static final int TWI_PACKET_C2H_SETFOCUS = 11; // 0xb
    public static final int TWI_PACKET_C2H_SETFOCUS__LENGTH = 4;
    public static final int TWI_PACKET_C2H_SETPOS = 10; // 0xa
    public static final int TWI_PACKET_C2H_SETPOS__LENGTH = 20; // 0x14
    public static final int TWI_PACKET_C2H_STARTAPP = 50;
    public static final int TWI_PACKET_C2H_START_ACK = 1;
    public static final int TWI_PACKET_C2H_START_PUBLICAPP = 52; // 0x34
    public static final int TWI_PACKET_C2H_START_PUBLICAPP__BASELENGTH = 14; // 0xe
    public static final int TWI_PACKET_C2H_TERMINATE = 14; // 0xe
    public static final int TWI_PACKET_C2H_TERMINATE__LENGTH = 4;
    public static final int TWI_PACKET_CHANGEW = 12;
    public static final int TWI_PACKET_CLOSE = 3;
    public static final int TWI_PACKET_CREATEMENU = 23; // 0x17
    public static final int TWI_PACKET_CREATEW = 10;
    public static final int TWI_PACKET_DELETEW = 11;
    public static final int TWI_PACKET_FOREGROUNDW = 20; // 0x14
    public static final int TWI_PACKET_ICON = 14; // 0xe
    public static final int TWI_PACKET_IGNORE_FOREGROUND = 24; // 0x18
    public static final int TWI_PACKET_LOGIN_SUCCEEDED = 58; // 0x3a
    public static final int TWI_PACKET_OPEN = 2;

    /**
     * Sent from Server to Client
     */
    public static final int TWI_PACKET_SERVER_CODEPAGE = 27;
    public static final int TWI_PACKET_SETFOCUS = 22; // 0x16
    public static final int TWI_PACKET_SETTOPW = 21; // 0x15
    public static final int TWI_PACKET_SIZEBOX = 25; // 0x19
    public static final int TWI_PACKET_SPA_STATUS = 50;
    public static final int TWI_PACKET_START = 1;
    public static final int TWI_PACKET_SYSCOLORS = 55; // 0x37
    public static final int TWI_PACKET_SYSINFO = 13; // 0xd
    public static final int TWI_PACKET_SYSTRAY_CMD = 26; // 0x1a
    public static final int TWI_PACKET_WININFO = 56; // 0x38
    private static final int TWI_PROTOCOL_VERSION = 2;
    /**
     * Null until the first handleCmd call fetches it from the driver.
     */
    protected VirtualStream vStream;
    /**
     * Set to true only in writeInitReplyPacket, when fullyEnabled returns true and the host sets
     * bit 16 (HOST_AGENT_FLAGS_MM_MAXIMIZE_SUPPORT).
     */
    protected boolean multiMonitorEnabled = false;
    protected WinstationDriver wd;
    private TWIVirtualDriver vd;
    private int hostType;
    private IntHashtable windowData = new IntHashtable();
    private TWIEventListener eventListener;

    protected void handleCmd(byte command, int packet_len) throws IOException {
        // Depends on initialize having set vd; otherwise this dereference fails.
        if (vStream == null) {
            // try to return the vc vstream.
            vStream = vd.getVStream();
        }
        switch (command) {
            case TWI_PACKET_START:
                handleInitRequestPacket();
                break;
            default:
                // all other packets are skipped
                consumeData(packet_len);
                break;
        }
    }

    /**
     * Reads 17 bytes in order: host type (1), five ignored bytes, an ignored uint2, xRes and yRes
     * (uint2 each), one ignored byte, then the 4-byte host agent flags. The order must match the
     * wire layout because the stream is sequential.
     */
    protected void handleInitRequestPacket() throws IOException {
        hostType = vStream.readByte();
        vStream.readByte();
        vStream.readByte();
        vStream.readByte();
        vStream.readByte();
        vStream.readByte();
        vStream.readUInt2();
        int xRes = vStream.readUInt2();
        int yRes = vStream.readUInt2();
        vStream.readByte();
        int hostAgentFlags = vStream.readInt4();
        // Runs before the reply is sent. It is a no-op here, so the resolution is not kept.
        setResolution(xRes, yRes);
        writeInitReplyPacket(hostAgentFlags);
    }

    protected void handleClosePacket() {

    }

    protected void setResolution(int xRes, int yRes) {
    }

    public void writeBytes(byte[] buffer, int offset, int length) {
        vd.writeBytes(buffer, offset, length);
    }

    protected boolean fullyEnabled() {
        return false;
    }

    /**
     * Worked example: with fullyEnabled false and host flags 0, disableZLC is 1 and clientFlags is
     * 3. The packet is then {1, 8, 0, 0, 3, 2, 1, 3, 0, 0, 0}.
     */
    private void writeInitReplyPacket(int hostAgentFlags) throws IOException {
        byte disableZLC = 0;
        // ZLC is disabled only when the host lacks the ZL-capable bit and the processor is not
        // fully enabled. If the host sets bit 0, disableZLC stays 0.
        if (((hostAgentFlags & HOST_AGENT_FLAGS_ZL_CAPABLE) == 0) && !fullyEnabled()) {
            disableZLC = 1;
        }
        int clientFlags = 0;
        if (fullyEnabled()) {
            if ((hostAgentFlags & HOST_AGENT_FLAGS_MM_MAXIMIZE_SUPPORT) != 0) {
                clientFlags |= TWI_CLIENT_FLAG_MM_ENABLED;
                multiMonitorEnabled = true;
            }

        } else {
            // Overwrites rather than ORs, so when not fully enabled the flags are exactly 3,
            // whatever the host sent.
            clientFlags = TWI_CLIENT_FLAGS_NO_TWI | TWI_CLIENT_FLAG_ZLC;
        }
        byte[] data = new byte[11];
        data[0] = TWI_PACKET_START;
        // With data[2] left zero, this encodes a payload length of 8, which matches indexes 3
        // through 10.
        data[1] = 8;
        data[4] = TWI_CLIENT_VERSION;
        data[5] = TWI_PROTOCOL_VERSION;
        data[6] = disableZLC;
        // The client flags go out in little-endian order, lowest byte first, in data[7] through
        // data[10].
        data[7] = (byte) (clientFlags);
        data[8] = (byte) (clientFlags >> 8);
        data[9] = (byte) (clientFlags >> 16);
        data[10] = (byte) (clientFlags >> 24);
        writeBytes(data, 0, data.length);
    }

    public synchronized boolean launchApp(String appName, String params, AppLaunchCallback callback) {
        return false;
    }

    protected void consumeData(int packet_len) throws IOException {
        // A zero or negative packet_len reads nothing.
        for (int i = 0; i < packet_len; i++)
            vStream.readByte();

    }

    /**
     * Returns the encoding used when transmitting data as bytes across the
     * protocol.
     *
     * @return The encoding name
     */
    protected String getServerEncoding() {
        // Depends on setStack having set wd; before that call, wd is null.
        return wd.getServerEncoding();
    }

    /**
     * Adds a TWI event listener
     *
     * @param listener
     *            A listener to be notified of TWI events
     */
    public void addTWIEventListener(TWIEventListener listener) {
        // Only one listener is held, and a later call replaces the earlier one.
        eventListener = listener;
    }

    protected void initialize(TWIVirtualDriver vd, ReadableICAProfile profile) {
        this.vd = vd;
    }

    public ICACanvas getICACanvas() {
        return vd.getICACanvas();
    }

    public void terminate() {

    }

    public void zlGainedFocus() {

    }

    public void zlLostFocus() {
    }

    public void logoutRequest() {
        // Tries to send a logout command. An IOException is only logged and is not rethrown to the
        // caller.
        Log.v("logoutRequest", "received logout request in seamless");
        try {
            writeSimpleCommand(TWI_PACKET_C2H_LOGOUT);
        } catch (IOException ex) {
            Log.v("logoutRequest", "Caught IOException while writing logout commands");
        }
    }

    public int getHostType() {
        return hostType;
    }

    private void writeSimpleCommand(int commandCode) throws IOException {
        // Bytes 1 and 2 stay zero, giving a header with a zero payload length.
        byte[] data = new byte[3];
        data[0] = (byte) commandCode;
        // Goes through the driver, which flushes the stream after each write.
        writeBytes(data, 0, data.length);
    }

    public void setStack(ICAStack stack) {
        this.wd = stack.getWinstationDriver();
    }

}
