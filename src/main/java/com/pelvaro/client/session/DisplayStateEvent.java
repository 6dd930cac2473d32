package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * A display mode change: 0 off, 1 windowed, 2 seamless, 3 full screen.
 */
public final class DisplayStateEvent extends EventObject {

	private final int mode;

	public DisplayStateEvent(Object source, int mode) {
		super(source);
		this.mode = mode;
	}

	public int getID() {
		return mode;
	}
}
