/*
 * Fans each session size change out to every registered size listener, so one source can notify
 * many listeners through this single object.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.graphics.CtxDimension;

import java.util.Enumeration;
import java.util.Vector;

class SessionSizeForwarder implements SessionSizeListener
{
    Vector listeners = new Vector();

    public void sessionSizeChanged(CtxDimension size)
    {
        // Iterates over a clone so that listeners added or removed during a callback do not change
        // this pass.
        Enumeration en = ((Vector) listeners.clone()).elements();
        while (en.hasMoreElements()) 
        {
            SessionSizeListener l = (SessionSizeListener) en.nextElement();
            l.sessionSizeChanged(size);
        }
    }

    synchronized void addSessionSizeListener(SessionSizeListener l) {
		if (l == null) {
			throw new NullPointerException("SessionSizeForwarder");
		}
	
		// Duplicates are ignored, so each listener is called once per change.
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

    synchronized void removeSessionSizeListener(SessionSizeListener l) {
		listeners.removeElement(l);
	}
}
