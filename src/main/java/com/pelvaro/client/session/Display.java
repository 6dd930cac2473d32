/*
 * Holds the GUI objects one session uses: the canvas, dialog manager, status display, an Android
 * Handler and Context, and an Authenticator built on the canvas at construction. The progress
 * monitor handed out is whichever one was last set through setPreferredProgressMonitor. dispose
 * releases any monitors still held.
 */
package com.pelvaro.client.session;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.client.gui.DialogManager;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.gui.ProgressMonitor;
import com.pelvaro.client.gui.StatusDisplay;
import com.pelvaro.client.io.net.ip.Authenticator;

/**
 * Groups the GUI objects used by a session.
 */
public final class Display {

  public final ICACanvas canvas;
  public final DialogManager dialogs;
  public final StatusDisplay status;
  private final Authenticator authenticator;
  
  private Handler m_handler;
  private Context m_context;
  private ProgressMonitor progress;
  private ProgressMonitor preferredProgress;
  private final String title;
      
      /**
       * @param title the session title
       * @param canvas an ICACanvas for the stack to draw on.
       */
      public Display(final String title, final ICACanvas canvas, final DialogManager dialogs, final Handler handler, 
              Context context, StatusDisplay status) {
        this.title = title;
        this.canvas = canvas;
        this.dialogs = dialogs;
        this.status = status;
        this.m_handler = handler;
        this.m_context = context;
        // Each Display owns its own Authenticator, created from the same canvas that was passed
        // in.
        authenticator = new Authenticator(canvas);
        
      }

      public void dispose() {
        
        // Each monitor is disposed once and its field cleared, so calling dispose again skips it.
        if (progress != null) {
          progress.dispose();
          progress = null;
        }
        if (preferredProgress != null) {
          preferredProgress.dispose();
          preferredProgress = null;
        }
      }
      
     
      public Authenticator getAuthenticator() {
        return authenticator;
      }
      
      public ProgressMonitor getProgressMonitor() {
        // Null until setPreferredProgressMonitor has been called, and null again after dispose.
        return preferredProgress;
      }
      
      /**
       * Sets the progress monitor returned by getProgressMonitor.
       */
      public void setPreferredProgressMonitor(final ProgressMonitor m) {
        // Replaces any earlier monitor without disposing it; dispose later releases only the
        // monitor held at that time.
        preferredProgress = m;
      }
      
      private void dismissConnectionDialog() {
        
        progress.dismissProgress();
      }

	public Handler getHandler() 
	{
		return m_handler;
	}
	
	public Context getContext()
	{
		return m_context;
	}
}
