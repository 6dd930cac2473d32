package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class holds the list of DisplayStateListeners and is used to dispatch
 * all DisplayStateEvents for the stack.
 * @see DisplayStateEvent
 * @see DisplayStateListener
 */
public class DisplayStateForwarder implements DisplayStateListener {
    
  /**
   * Raw Vector of DisplayStateListener. Add and remove lock this forwarder; iteration uses the
   * Vector's enumeration.
   */
  Vector listeners;
  
  public DisplayStateForwarder() {
    listeners = new Vector();
  } 
  
  public void displayOff(DisplayStateEvent evt) {
    dispatchEvent(evt);
  }
  
  public void displayWindowed(DisplayStateEvent evt) {
    dispatchEvent(evt);
  }
  
  public void displaySeamless(DisplayStateEvent evt) {
    dispatchEvent(evt);
  }
  
  public void displayFullScreen(DisplayStateEvent evt) {
    dispatchEvent(evt);
  }

  /**
   * @return true if any listener wishes to veto the proposed mode change
   */
  public boolean preDisplayChange(final DisplayStateEvent evt) {
    
    // Stops at the first veto, so later listeners are not asked. An empty list never vetoes.
    for (final Enumeration en = ((Vector) listeners.clone()).elements(); en.hasMoreElements(); ) {
      final DisplayStateListener l = (DisplayStateListener)en.nextElement();
      if (l.preDisplayChange(evt)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Adds a DisplayStateListener to the stack.
   * @param l the listener to add
   */
  public synchronized void addDisplayStateListener(DisplayStateListener l) {
    // Null is rejected here so dispatch never calls through a null listener.
    if (l == null) {
      throw new NullPointerException("DisplayStateListener");
    }

    // Duplicates are ignored, so each listener gets every event once.
    if ( !listeners.contains(l) ) { 
      listeners.addElement(l);
    }
  }

  /**
   * Removes a DisplayStateListener from the stack
   * @param l the listener to remove
   */
  public synchronized void removeDisplayStateListener(DisplayStateListener l) {
    listeners.removeElement(l);
  }

  /**
   * Package-private so Engine can send a display-off event directly. Event IDs 0 to 3 map to off,
   * windowed, seamless and full screen. Any other ID reaches no listener.
   */
  void dispatchEvent(DisplayStateEvent evt) {
    for (Enumeration en = ((Vector) listeners.clone()).elements(); en.hasMoreElements(); ) {

      DisplayStateListener l = (DisplayStateListener)en.nextElement();

      switch(evt.getID()) {

      case 0: // display off
        l.displayOff(evt);
        break;

      case 3: // full screen
        l.displayFullScreen(evt);
        break;

      case 2: // seamless
        l.displaySeamless(evt);
        break;

      case 1: // windowed
        l.displayWindowed(evt);
        break;
      }
    }
  }
}
