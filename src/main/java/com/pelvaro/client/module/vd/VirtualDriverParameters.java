/*
 * Holds a virtual driver's stream name, size, flags and framing, and passes fixed module settings
 * to ModuleParameters.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ModuleParameters;

public final class VirtualDriverParameters extends ModuleParameters {
	public final int streamSize;
	public final String streamName;
	public final int vdFlags;
	/**
	 * VirtualDriver.setStack passes the name, size and this flag to ICAStack.getVirtualStream.
	 */
	public final boolean streamFramed;

	public VirtualDriverParameters(String displayName, int minVersion, int maxVersion,
			String streamName, int streamSize, int charEncoding, int vdFlags) {
		// The seven-argument form always requests an unframed stream.
		this(displayName, minVersion, maxVersion, streamName, streamSize, charEncoding, vdFlags, false);
	}

	public VirtualDriverParameters(String displayName, int minVersion, int maxVersion,
			String streamName, int streamSize, int charEncoding, int vdFlags, boolean framed) {
		super(displayName, 3, minVersion, maxVersion, null,
				"ICA", null, 0, charEncoding);
		this.streamSize = streamSize;
		this.streamName = streamName;
		// When bit VDFLAGS_ESSENTIAL is set, VirtualDriver.run reports failures as
		// FatalVirtualDriverException.
		this.vdFlags = vdFlags;
		this.streamFramed = framed;
	}
}
