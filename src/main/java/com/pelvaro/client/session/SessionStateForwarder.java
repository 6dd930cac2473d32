/*
 * Relays each session state event to its registered listeners and remembers the latest state so
 * callers can poll it through getState. Registration and the listener snapshot share the object
 * lock, while delivery runs outside it.
 */
package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

public class SessionStateForwarder implements SessionStateListener {
	/**
	 * Volatile so that getState sees the newest value from any thread without taking the lock.
	 */
	private volatile int currentState = SessionStateEvent.UNKNOWN;
	private Vector listeners = new Vector();

	public void changedState(final SessionStateEvent evt) {
		// The state is recorded before delivery, so a listener calling getState already sees the
		// new state.
		currentState = evt.getNew();
		Vector localListeners;
		// Only the copy is made under the lock; callbacks run unlocked, and changes made to the
		// listeners during delivery take effect from the next event.
		synchronized (this ) {
			localListeners = (Vector) listeners.clone();
		}
		Enumeration en = localListeners.elements();
		while (en.hasMoreElements()) {
			SessionStateListener l = (SessionStateListener) en.nextElement();
			l.changedState(evt);
		}
	}

	public synchronized void addSessionStateListener(SessionStateListener l) {
		if (l == null) {
			throw new NullPointerException("SessionStateListener");
		}

		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public synchronized void removeSessionStateListener(SessionStateListener l) {
		listeners.removeElement(l);
	}
	
	public int getState()
	{
		return currentState;
	}
}
