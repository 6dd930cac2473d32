/*
 * Holds per-connection flags for the interrupt, resume and partial-write status of virtual writes
 * and for high-throughput support; each flag is volatile, so a value set on one thread is seen by
 * others. The maximum virtual write length is not stored but is read from the driver's buffer
 * length on each call.
 */
package com.pelvaro.client.module.wd;

public class WDContext {
	private volatile boolean needToSendInterrupt = false;

	private volatile boolean needToResumeVirtualWrite = false;

	private volatile boolean lastVirtualWriteWasPartial = false;

	private volatile boolean highThroughputSupported = false;

	private WinstationDriver wd = null;

	public WDContext(WinstationDriver wd) {
		this.wd = wd;
	}

	public boolean needToSendInterrupt() {
		return this.needToSendInterrupt;
	}

	public boolean needToResumeVirtualWrite() {
		return this.needToResumeVirtualWrite;
	}

	public boolean lastVirtualWriteWasPartial() {
		return this.lastVirtualWriteWasPartial;
	}

	public boolean highThroughputSupported() {
		return this.highThroughputSupported;
	}

	public void setNeedToSendInterrupt(boolean value) {
		this.needToSendInterrupt = value;
	}

	public void setNeedToResumeVirtualWrite(boolean value) {
		this.needToResumeVirtualWrite = value;
	}

	public void setLastVirtualWriteWasPartial(boolean value) {
		this.lastVirtualWriteWasPartial = value;
	}

	public void setHighThroughputSupported(boolean value) {
		this.highThroughputSupported = value;
	}

	public int getMaxVirtualWriteLength() {
		return wd.getICABufferLength();
	}
}
