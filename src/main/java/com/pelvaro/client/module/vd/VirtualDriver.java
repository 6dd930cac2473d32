package com.pelvaro.client.module.vd;

import com.pelvaro.client.io.hid.HIDDispatcher;
import com.pelvaro.client.module.RunnableICAModule;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.session.Display;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.session.SessionStateListener;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.EOFException;

/**
 * Base class for all virtual driver modules.
 * <p>
 * This base class is used to implement the ICA Virtual Driver modules and is
 * typically constructed using the <code>ModuleFactory</code>. The module is
 * associated with an <code>ICAStack</code> which is able to route incoming
 * packet data for the channels specified.
 * <p>
 * <code>VirtualDriver</code>s can be instantiated without any particular
 * <code>ICAStack</code>, but before they can be used, they must be
 * <i>configured</i> to use a <code>VirtualStream</code> which has been
 * provided by the internals of the <code>ICAStack</code> using the
 * <code>setStack</code> method.
 * 
 * @see com.pelvaro.client.module.ModuleFactory
 * @see com.pelvaro.client.session.ICAStack
 * @see com.pelvaro.client.module.wd.VirtualStream
 */
public abstract class VirtualDriver extends RunnableICAModule {

	/* Flow Identifier Values */
	public static final int VD_FLOW_NONE = 0;
	public static final int VD_FLOW_ACK = 1;
	public static final int VD_FLOW_DELAY = 2;
	public static final int VD_FLOW_CDM = 3;

	/**
	 * This bit in vdFlags decides whether a failure is reported as a FatalVirtualDriverException.
	 */
	protected static final int VDFLAGS_ESSENTIAL = 1;
	protected VirtualStream vStream;
	protected Display display;
	private boolean terminationFatal = false;

	private final VirtualDriverParameters vdParams;

	protected VirtualDriver(VirtualDriverParameters params) {
		super(params, "Virtual Driver - " + params.displayName);
		vdParams = params;
	}

	/**
	 * Has to run before the driver thread starts, because run uses vStream without a null check.
	 */
	public void setStack(ICAStack stack) {
		vStream = stack.getVirtualStream(vdParams.streamName, vdParams.streamSize, vdParams.streamFramed);
		if (vStream == null)
			throw new IllegalStateException("Stack couldn't create a VD for: " + getModuleName());
	}

	/**
	 * Retrieves the name of the virtual stream used by this driver.
	 */
	public final String getStreamName() {
		return vdParams.streamName;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public void addSessionStateListener(SessionStateListener l) {
	}

	public void registerHIDDispatcher(HIDDispatcher hidd) {
	}

	/**
	 * Retrieves a bit mask for the channel of this driver's virtual stream, or
	 * 0 if no stream is set.
	 */
	public final int getChannelMask() {
		// Channel 3 gives the mask 8.
		return (vStream != null) ? (1 << vStream.getChannel()) : 0;
	}

	public final int getBandwidthQuota() {
		return 0;
	}

	public void addInitResponseData(OffsetableOutputStream out) {
	}

	public String[] getDependents() {
		return new String[0];
	}

	public void addDependent(VirtualDriver vd) {
	}

	/**
	 * Calls processCommand until something is thrown; EOFException is the normal way to end and
	 * closes writing without an error.
	 */
	public final void run() {
		driverStart();
		try {
			while (true) {
				processCommand();
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (EOFException eof) {
			vStream.endWriting();
		} catch (Exception e) {
			terminationFatal = true;
			if ((vdParams.vdFlags & VDFLAGS_ESSENTIAL) == 0) {
				vStream.endWriting(new VirtualDriverException(e, this));
			} else {
				vStream.endWriting(new FatalVirtualDriverException(e, this));
			}
		} catch (Error err) {
			terminationFatal = true;
			if ((vdParams.vdFlags & VDFLAGS_ESSENTIAL) == 0) {
				vStream.endWriting(new VirtualDriverException(err, this));
			} else {
				vStream.endWriting(new FatalVirtualDriverException(err, this));
			}
			throw err;
		} finally {
			driverShutdown();
			// After shutdown getChannelMask returns 0.
			vStream = null;
		}
	}

	protected final boolean terminatedFatally() {
		return terminationFatal;
	}

	/**
	 * Handles one unit of work per call; throw EOFException to stop cleanly.
	 */
	protected abstract void processCommand() throws Exception;

	protected void driverStart() {
	}

	protected void driverShutdown() {
	}

}
