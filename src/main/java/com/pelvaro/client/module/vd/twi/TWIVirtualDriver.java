package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.capability.SeamlessCap;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.HIDDispatcher;
import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.IOException;

/**
 * Seamless window (TWI) Virtual Driver implementation.
 *
 * Reads TWI commands from the virtual stream and hands them to a
 * {@link TWIProcessor}.
 */
public final class TWIVirtualDriver extends VirtualDriver implements
		LogoutRequester
{
	private static VirtualDriverParameters TWI_MODULE_PARAMETERS = new VirtualDriverParameters(
			"Transparent Windowing",
			1, 1, "CTXTWI\0",
			8192, 1, 0);

	private TWIProcessor processor;
    ICAStack stack;

	/**
	 * The processor is terminated before any display change. Both the processor and the stack must
	 * already be set, or this throws.
	 */
	@Override
	protected final void driverShutdown() {
		processor.terminate();
		// Display mode 2 is left only after a fatal termination; a normal shutdown keeps the
		// current mode.
		if (terminatedFatally()) {
            // leave seamless display mode after a fatal termination
            if (stack.getDisplayMode() == 2) {
                stack.toggleDisplayMode();
            }
		}
	}

	/**
	 * Package-private so the processor can fetch the stream on its first packet.
	 */
	VirtualStream getVStream() {
		return vStream;
	}

	/**
	 * Each packet starts with a 1-byte command and a 2-byte length. Both are read here, so the
	 * processor sees only the payload.
	 */
	@Override
	protected void processCommand() throws IOException {
		byte command = vStream.readByte();
        int packet_len = vStream.readUInt2();
		processor.handleCmd(command, packet_len);
	}

	/////////////////////////////////////////////////////
	// Methods exposed to back-end TWI implementations //
	/////////////////////////////////////////////////////

	/**
	 * TWI VC/DVC data written to output buffer.
	 */
	public void writeBytes(byte[] data, int offset, int length) {
		// Flushed after each write so every packet goes out at once instead of waiting for more
		// data.
		vStream.writeBytes(data, offset, length);
		vStream.flush();
	}

	/**
	 * Adds a TWI event listener
	 * 
	 * @param evl
	 *            A listener to be notified of TWI events
	 */
	public void addTWIEventListener(TWIEventListener evl) {
		processor.addTWIEventListener(evl);
	}

	ICACanvas getICACanvas() {
		return display.canvas;
	}
 

	@Override
    public void addInitResponseData(OffsetableOutputStream buf) {
    }

    @Override
    public void registerHIDDispatcher(HIDDispatcher dispatcher) {
        super.registerHIDDispatcher(dispatcher);
    }

    /**
     * The processor must already exist, so initialize has to run before this call.
     */
    @Override
    public void setStack(ICAStack stack) {
        super.setStack(stack);
        this.stack = stack;
        processor.setStack(stack);
    }

    public void zlGainedFocus() {
        processor.zlGainedFocus();
    }

    public void zlLostFocus() {
        processor.zlLostFocus();
    }

    @Override
    public void logoutRequest() {
        processor.logoutRequest();
    }

    /**
	 * Constructs the TWI virtual driver with the default parameters.
	 */
	public TWIVirtualDriver() {
		super(TWI_MODULE_PARAMETERS);
	}

	/**
	 * Creates the TWI processor if needed and initializes it.
	 */
	@Override
	public void initialize(ReadableICAProfile profile) {
		if (processor == null) {
			processor = new TWIProcessor();
		}
		processor.initialize(this, profile);
	}
	
	/*
     * (non-Javadoc)
     * 
     * @see com.pelvaro.client.module.vd.VirtualDriver#getCapabilityList()
     */
    @Override
    public CapabilityList getCapabilityList() {
        CapabilityList clist = new CapabilityList();
        clist.addCapability(new SeamlessCap(-1));
        return clist;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvaro.client.module.vd.VirtualDriver#setCapabilityList(com.pelvaro.client.capability.CapabilityList)
     */
    @Override
    public void setCapabilityList(CapabilityList caplist) {
        SeamlessCap capability = (SeamlessCap) caplist.getCapability(3);
    }
}
