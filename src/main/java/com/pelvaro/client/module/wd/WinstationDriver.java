/*
 * Base for the driver that owns a session's virtual channels and the client side of connection
 * setup. It maps channel names to numbers 0 to 31, giving each well-known name its fixed channel
 * and any other name a free, unreserved one, and it creates one VirtualStream per channel on
 * request. WDDispatcher routes inbound virtual writes through getVirtualStream(int) and sends
 * other commands to processNextCmd, gated by getConnectState. writeInitResponseBody serializes the
 * client clock, capabilities, buffer settings and channel bindings. close ends writing and every
 * virtual stream before notifying the stack.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.ConfigInfo;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.HIDDispatcher;
import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.session.Display;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.util.Fatal;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.NumberedObject;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public abstract class WinstationDriver extends LoadableICAModule implements WriteStreamUser, PingListener,
		MouseConstants {

	private static final int WD_C2H_AUTO_RECONNECT = 16;
	private static final int WD_C2H_WINDOWS_KEY = 8;
	private static final int WD_C2H_DOUBLE_CLICK = 4;
	private static final int WD_C2H_MOUSE = 2;
	private static final int WD_C2H_GRAPHICS = 1;
	private static final int VIRTUALNAME_LENGTH = 7;
	private static final int INVALID_VIRTUAL_CHANNEL = -1;
	private static final int MAX_VIRTUAL_CHANNELS = 0x20;

	protected static final int STATE_EXPECT_INIT_REQUEST = 1;
	protected static final int STATE_EXPECT_INIT_CONNECT = 2;
	protected static final int STATE_CONNECTED = 3;

	protected static final int MOUSE_MASK_PRESS = 42;
	protected static final int MOUSE_MASK_RELEASE = 84;

	protected ICAStack stack;
	protected boolean interactiveMode = false;
	protected boolean dontResetInteractiveMode = false;
	protected WDStream wdStream;

	protected WriteStream gWriteStream;
	protected Display display;
	protected HIDDispatcher hidDispatcher = null;
	protected HighThroughputExtractor highThroughputExtractor;
	protected AutoReconnector autoReconnector = null;

	private Vector gModeChangeListeners = new Vector();

	/**
	 * Tracks the channels handed out by getChannelFromName and the channels reserved for
	 * well-known names; reserved channels are never given to other names.
	 */
	private BitSet gUsedChannels = new BitSet(MAX_VIRTUAL_CHANNELS);
	private BitSet gResdChannels = new BitSet(MAX_VIRTUAL_CHANNELS);
	private String[] gVirtualNames = new String[MAX_VIRTUAL_CHANNELS];
	private VirtualStream[] gVirtualStreams;

	protected WinstationDriver(ModuleParameters moduleparameters) {
		super(moduleparameters);

		// getWellKnownVirtualChannels runs during construction, before a subclass's own fields are
		// initialized, so overrides must not depend on those fields.
		int[] resd_channels = this.getWellKnownVirtualChannels();
		for (int i = 0; i < resd_channels.length; ++i) {
			gResdChannels.set(resd_channels[i]);
		}
		gVirtualStreams = new VirtualStream[MAX_VIRTUAL_CHANNELS];
	}

	public final void addModeChangeListener(ModeChangeListener l) {
		gModeChangeListeners.addElement(l);
	}

	protected final void broadcastModeChange(int mode) {
		for (Enumeration e = gModeChangeListeners.elements(); e.hasMoreElements();) {
			ModeChangeListener l = (ModeChangeListener) e.nextElement();
			l.modeChange(mode);
		}
	}

	/**
	 * Lists every channel with a bound name as a (channel, name) pair, in ascending channel order.
	 * The array is sized only after collecting, because the count is not known beforehand.
	 */
	protected final NumberedObject[] getVirtualBindings() {
		Vector v = new Vector();
		for (int i = 0; i < gVirtualNames.length; i++) {
			String s = gVirtualNames[i];
			if (s != null)
				v.addElement(new NumberedObject(i, s));
		}
		NumberedObject[] noarr = new NumberedObject[v.size()];
		int i = 0;
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			noarr[i++] = (NumberedObject) e.nextElement();
		}
		return noarr;
	}

	public final VirtualStream getVirtualStream(int channel) {
		if (channel < 0 || channel >= gVirtualStreams.length)
			return null;
		return gVirtualStreams[channel];
	}

	public final VirtualStream getVirtualStream(String s, int chunk, boolean keepFraming) {
		VirtualStream ret = null;
		int i = getChannelFromName(s);
		// A name that cannot be resolved, because all 32 channels are taken, yields null.
		// Otherwise the stream is created once and reused for that name, so chunk and keepFraming
		// take effect only on the first call.
		if (i != INVALID_VIRTUAL_CHANNEL) {
			if (gVirtualStreams[i] != null)
				ret = gVirtualStreams[i];
			else {
				ret = new VirtualStream(i, this, chunk, keepFraming);
				gVirtualStreams[i] = ret;
			}
		}
		return ret;
	}

	/**
	 * Resolves a name in three steps. A name already bound returns its channel. A well-known name
	 * binds to the channel at the same index in the parallel arrays. Any other name takes the
	 * lowest channel that is neither used nor reserved: with channels 0 to 2 reserved and 3 used,
	 * a new name gets 4.
	 */
	private int getChannelFromName(String s) {

		int i;
		for (i = 0; i < MAX_VIRTUAL_CHANNELS; i++) {
			String s1 = gVirtualNames[i];
			if (s1 != null && s1.equals(s)) {
				return i;
			}
		}

		String[] names = this.getWellKnownVirtualNames();
		int[] res = this.getWellKnownVirtualChannels();
		for (i = 0; i < names.length; i++) {
			if (s.equals(names[i])) {
				int channel = res[i];
				gUsedChannels.set(channel);
				gVirtualNames[channel] = s;
				return channel;
			}
		}

		for (i = 0; i < MAX_VIRTUAL_CHANNELS; i++) {
			if (!gUsedChannels.get(i) && !gResdChannels.get(i)) {
				gUsedChannels.set(i);
				gVirtualNames[i] = s;
				return i;
			}
		}
		return INVALID_VIRTUAL_CHANNEL;
	}

	public void initialize(ReadableICAProfile profileProps) {

	}

	public void initializeKeyboardState() {

	}

	public final void open() {
		return;
	}

	/**
	 * Stops outbound writing first, then ends and drops each virtual stream, then waits for the
	 * virtual drivers before telling the stack the connection closed. A throwable given here is
	 * reported as fatal. The listener list becomes null, so no listener can be added after this.
	 */
	public void close(int n, Throwable throwable) {
		endWriting(throwable);
		if (gModeChangeListeners != null) {
			gModeChangeListeners.removeAllElements();
			gModeChangeListeners = null;
		}
		if (gVirtualStreams != null) {
			for (int i = 0; i < gVirtualStreams.length; ++i) {
				VirtualStream v = gVirtualStreams[i];
				if (v != null) {
					v.endConsuming(0, null);
				}
				gVirtualStreams[i] = null;
			}
		}
		stack.waitForVDs();
		stack.connectionClosed();
		if (throwable != null)
			stack.reportCondition(throwable, true);
	}

	synchronized void warnUser(Throwable throwable) {
		stack.reportCondition(throwable, false);
	}

	public synchronized void endWriting(Throwable throwable) {
		gWriteStream.endWriting(throwable);
	}

	WDStream getStream() {
		return wdStream;
	}

	public void setReadStream(WDStream wdinputstream) {
		wdStream = wdinputstream;
	}

	/**
	 * An error implementing Fatal is printed and also ends writing with that error as the cause;
	 * any other error is only printed.
	 */
	public void reportVDError(VirtualDriverException error) {
		boolean fatal = false;
		if (error != null) {
			fatal = (error instanceof Fatal);
		}
		if (error != null) {
			System.err.println((fatal ? "Fatal" : "Ignorable") + " error in " + error.getSourceModuleName() + ":");
			error.getException().printStackTrace(System.err);
		}
		if (fatal)
			endWriting(error);
	}

	public void setWriteStream(WriteStream wdoutputstream) {
		gWriteStream = wdoutputstream;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	/**
	 * The write order is the wire layout: serial number, local date and time, capability flags,
	 * text modes, buffer settings, product ID, client serial number, then channel bindings.
	 */
	public void writeInitResponseBody(OffsetableOutputStream out) {

		Marshall.writeInt4(out, getSerialNumber());

		new Date();
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
		out.write((byte) gc.get(Calendar.DAY_OF_MONTH));
		// Calendar months start at 0, so one is added.
		out.write((byte) (gc.get(Calendar.MONTH) + 1));
		Marshall.writeInt2(out, gc.get(Calendar.YEAR));
		boolean am = gc.get(Calendar.AM_PM) == Calendar.AM;
		// HOUR runs from 0 to 11, so twelve is added after noon: 3 PM gives 3 + 12 = 15.
		int pmadj = (am ? 0 : 12);
		int hour = gc.get(Calendar.HOUR) + pmadj;

		out.write((byte) hour);
		out.write((byte) gc.get(Calendar.MINUTE));
		out.write((byte) gc.get(Calendar.SECOND));
		// Milliseconds are sent as hundredths of a second: 456 ms becomes 45.
		out.write((byte) (gc.get(Calendar.MILLISECOND) / 10));

		int flags = 0;
		if (isGraphicsEnabled())
			flags |= WD_C2H_GRAPHICS;
		if (isMouseEnabled())
			flags |= WD_C2H_MOUSE;
		if (autoReconnector != null && autoReconnector.getReconnecting())
			flags |= WD_C2H_AUTO_RECONNECT;
		// The double-click flag is set on every connection. The others depend on the subclass and
		// on whether an auto-reconnect is in progress.
		flags |= WD_C2H_DOUBLE_CLICK;
		Marshall.writeInt4(out, flags);

		byte[] textmodes = getTextModes();
		Marshall.writeInt2(out, textmodes.length / 12);
		out.writeWithOffset(textmodes);

		Marshall.writeInt2(out, getICABufferLength());
    
		Marshall.writeInt2(out, getOutBufCountHost());
		Marshall.writeInt2(out, getOutBufCountClient());
		Marshall.writeInt2(out, getOutBufDelayHost());
		Marshall.writeInt2(out, getOutBufDelayClient());
		Marshall.writeInt2(out, ConfigInfo.getClientProductID());
		Marshall.writeInt4(out, getClientSerialNumber());

		NumberedObject[] vcBind = getVirtualBindings();

		Marshall.writeInt2(out, vcBind.length);

		ByteArrayOutputStream temp = new ByteArrayOutputStream();

		// Each binding takes 10 bytes: the name padded or cut to 7 bytes, a zero byte, and the
		// channel in 2 bytes. The entries are built in a separate buffer and written as one block.
		for (int i = 0; i < vcBind.length; i++) {
			String s = (String) vcBind[i].object;
			int n = vcBind[i].number;
			writeString(temp, s, WinstationDriver.VIRTUALNAME_LENGTH);
			// write zero...
			temp.write(0);
			// write the channel number
			Marshall.writeInt2(temp, n);
		}
		out.writeWithOffset(temp.toByteArray());

	}

	/**
	 * The field is always maxLength bytes. It takes the first min(length, maxLength) bytes of the
	 * default-charset encoding and zero-pads the rest, so a 3-character ASCII name with maxLength
	 * 7 is followed by 4 zeros. A null string gives all zeros.
	 */
	protected static final void writeString(ByteArrayOutputStream out, String s, int maxLength) {
		byte[] arr = new byte[maxLength];
		if (s != null) {
			int l = Math.min(s.length(), maxLength);
			System.arraycopy(s.getBytes(), 0, arr, 0, l);
		}
		out.write(arr, 0, maxLength);
	}

	public void setICAStack(ICAStack _stack) {
		stack = _stack;
	}

	public void registerAutoReconnector(AutoReconnector autoReconnector) {
		this.autoReconnector = autoReconnector;
	}

	public boolean isInteractive() {
		return interactiveMode;
	}

	public void resetInteractive() {
		if (!dontResetInteractiveMode)
			interactiveMode = false;
	}

	public void registerHIDDispatcher(HIDDispatcher _hidDispatcher) {
		hidDispatcher = _hidDispatcher;
	}

	protected abstract int getClientSerialNumber();

	protected abstract int getOutBufDelayClient();

	protected abstract int getOutBufDelayHost();

	protected abstract int getOutBufCountClient();

	protected abstract int getOutBufCountHost();

	/**
	 * Sent in the init response, and used by WDContext as the maximum virtual write length.
	 */
	protected abstract int getICABufferLength();

	protected abstract byte[] getTextModes();

	protected abstract boolean isMouseEnabled();

	protected abstract boolean isGraphicsEnabled();

	protected abstract int getSerialNumber();

	/**
	 * WDDispatcher reads this for every command and accepts only STATE_EXPECT_INIT_REQUEST,
	 * STATE_EXPECT_INIT_CONNECT or STATE_CONNECTED; any other value throws.
	 */
	protected abstract int getConnectState();

	public abstract void pingReceived();

	public abstract void setTransportDriver(TransportDriver transportdriver);

	public abstract void registerZLVirtualDriver(AbstractZLDriver zldriver);

	public abstract void setPauseDisplay(boolean flag);

	public abstract void setHighThroughputExtractor(HighThroughputExtractor highthroughputextractor);

	/**
	 * Paired by index with getWellKnownVirtualNames: getChannelFromName reads the channel at the
	 * same index as the matching name.
	 */
	public abstract int[] getWellKnownVirtualChannels();

	public abstract String[] getWellKnownVirtualNames();

	public abstract String getServerEncoding();

	public abstract void sendPingRequest(PingListener pingListener);

	public abstract void startPingTimer();

	public abstract void queueVirtualAck(int channel, int bytes2Ack);

	public abstract void queueVirtualWrite(int channel, byte[] data, int offset, int length);

	public abstract void virtualFlush(int channel) throws IOException;

	public abstract void submitMouseData(int x, int y, int mask);

	public abstract int getKeyboardLayout();

	public abstract void writeCachePacket(byte[] packetdata) throws IOException;

	public abstract void writeCachePacket(byte[] packetdata, int length) throws IOException;

	public abstract void writePacketRedraw(int x, int y, int width, int height) throws IOException;

	public abstract void writePacketPingRequest(int chunkId, int chunkCount);

	public abstract void writePacketPingResponse();

	public abstract int getMaxReadAheadK();

	public abstract int getMaxPacketSize();

	public abstract void setExpander(Expander expander);

	/**
	 * WDDispatcher calls this after a command's whole payload has gone to the WDStream, passing
	 * the command code and payload length; virtual writes never reach it.
	 */
	protected abstract boolean processNextCmd(byte command, int len) throws IOException;

	public abstract boolean canUseWDHighThroughput();

	public abstract void lowLatencyThreshhold();

	public abstract void highLatencyThreshhold();

	public abstract int getSSLOverhead();
}
