/*
 * Immutable event carrying the session's new connection state as one of the integer codes below,
 * from UNKNOWN (-1) through RECONNECTING (5).
 */
package com.pelvaro.client.session;

import java.util.EventObject;

public final class SessionStateEvent extends EventObject {
	/**
	 * SessionStateForwarder reports this state until its first event arrives.
	 */
	public static final int UNKNOWN = -1;

	public static final int DISCONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int INITIALISING = 2;
	public static final int CONNECTED = 3;
	public static final int DISCONNECTING = 4;
	public static final int RECONNECTING = 5;

	private final int newState;

	public SessionStateEvent(Object source, int newState) {
		super(source);
		this.newState = newState;
	}

	public int getNew() {
		return newState;
	}
}
