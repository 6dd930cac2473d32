/*
 * Shows error, exception and yes/no dialogs on the Handler's thread while the calling thread
 * blocks until the user answers. Each posted runnable first dismisses the shared progress dialog
 * under this object's monitor. It then builds an alert whose buttons and cancel notify m_syncLock,
 * on which the caller waits. Error and shown exception dialogs end the process once dismissed,
 * while the yes/no dialog returns the choice. getMessageFor turns a throwable into localized text;
 * its SSL and browse cases only apply after setupClasses and setupBrowseExceptionClasses have run.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.tallenia.emass.R;
import com.pelvaro.client.Localization;
import com.pelvaro.client.util.ExceptionWrapper;
import com.pelvaro.client.util.ReflectionUtilities;
import com.pelvaro.client.util.UserLocalized;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class AndroidDialogManager implements DialogManager
{
	private Handler m_handler;
    /**
     * Locale-taking getLocalizedMessage of the SSL exception class, looked up in setupClasses and
     * invoked reflectively in getMessageFor.
     */
    private static Method getMessageMethod;
    private static Class sslExceptionClass = null;
    private static Class browseFailedClass = null;
    /**
     * Static, so it is shared by all instances; the first constructor call loads it from
     * Localization and later calls reuse it.
     */
    private static ResourceBundle messages;

	// Synchronization etc for synchronally displaying dialogs
	private Object m_syncLock;
	/**
	 * Answer of the latest yes/no dialog. The UI thread writes it before notifying m_syncLock, and
	 * the waiting caller reads it after it wakes.
	 */
	private boolean m_bAccept;
	/**
	 * Guarded by this object's monitor, both in setProgressDialog and in the runnables that
	 * dismiss it.
	 */
	private ProgressDialog m_progressDialog;

	private Activity m_parentActivity = null;

	private Context m_context;

	public AndroidDialogManager(Context context, Activity activity, Handler handler, ProgressDialog progressDlg) 
	{
		if (messages == null) 
		{	
			Localization.initResourceBundle();
			messages = Localization.Messages;
		}

		m_context = context;
		m_handler = handler;

		m_progressDialog = progressDlg;
		m_syncLock = new Object();
		m_parentActivity = activity;
	}

	/**
	 * Posts the alert, then blocks the caller on m_syncLock until OK or cancel notifies, and then
	 * calls System.exit(0). The caller must not run on the handler's own thread, because the wait
	 * would keep the posted runnable from ever running. An interrupt also ends the wait and leads
	 * to the same exit.
	 */
	private void coreShowDialog(final String title, final String message)
	{
		m_handler.post(new Runnable() 
		{
			public void run() 
			{
				synchronized (AndroidDialogManager.this) 
				{
					// Hides a running progress dialog so the alert does not appear beneath it.
					if (AndroidDialogManager.this.m_progressDialog != null && AndroidDialogManager.this.m_progressDialog.isShowing())
					{
						AndroidDialogManager.this.m_progressDialog.dismiss();
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(AndroidDialogManager.this.m_context);

				builder.setTitle(title); 
				builder.setIcon(android.R.drawable.ic_dialog_alert);
                View alertDialogView = CenteredAlertDialogView.getAlertDialogMessageView(AndroidDialogManager.this.m_context, message);
                builder.setView(alertDialogView);

				builder.setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						synchronized (AndroidDialogManager.this.m_syncLock) 
						{
							AndroidDialogManager.this.m_syncLock.notify();
						}
					}
				});
				// Cancelling releases the waiting caller just as OK does, so it is not left
				// blocked.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						synchronized (AndroidDialogManager.this.m_syncLock)
						{
							AndroidDialogManager.this.m_syncLock.notify();
						}
					}
				}
				);

				builder.show();

				return;
			}
		});

		synchronized (m_syncLock)
		{
			try
			{
				m_syncLock.wait();
			}
			catch (InterruptedException e)
			{
			}
		}

		System.exit(0);
	}

 
	/**
	 * Tries the cases in order: null, the SSL class, UserLocalized (with or without a wrapped
	 * throwable), a plain ExceptionWrapper, then a resource key chosen by type. A plain
	 * ExceptionWrapper recurses into the wrapped throwable.
	 */
	private String getMessageFor(Throwable t) 
	{
        String errMsg = null;
        String classDescr;

        if (t == null)
        {
        	errMsg = "*** Error - null exception ***";
        }
        else if ((sslExceptionClass != null) && (sslExceptionClass.isInstance(t)))
        {
            try
            {
                // Any reflective failure here becomes inline error text instead of propagating.
                errMsg = (String)getMessageMethod.invoke(t, new Object[] {Localization.getLocale()});
            }
            catch (Exception e)
            {
               	errMsg = "*** Error - exception occured ***" + e.getMessage();
            }
        }
        else if (t instanceof UserLocalized)
        {
            errMsg = ((UserLocalized)t).getUserLocalizedMessage();
            // A wrapper without its own text uses "{0}", so the result is just the wrapped
            // message.
            if (errMsg == null && t instanceof ExceptionWrapper)
                errMsg = "{0}";
            if (t instanceof ExceptionWrapper)
            {
                Throwable wt = ((ExceptionWrapper) t).getException();
                String m = wt != null ? getMessageFor(wt) : "";
                // Example: own text "Launch failed: {0}" wrapping an UnknownHostException yields
                // "Launch failed: " followed by this method's text for that exception. A null
                // wrapped exception fills {0} with "".
                errMsg = MessageFormat.format(errMsg, new Object[] {m});
            }
        }
        else if (t instanceof ExceptionWrapper)
        {
            errMsg = getMessageFor(((ExceptionWrapper)t).getException());
        }
		else
		{
	        // Subclasses are tested before their parents: SecurityException before
	        // RuntimeException, and ConnectException and NoRouteToHostException before
	        // SocketException, which comes before IOException.
	        classDescr = t instanceof SecurityException? "EXC_SECURITY" :
	            t instanceof RuntimeException ? "EXC_RUNTIME" :
	                t instanceof ProtocolException ? "EXC_PROTOCOL" :
	                    t instanceof UnknownHostException ? "EXC_UNKNOWN_HOST" :
	                        t instanceof NoRouteToHostException ? "EXC_NO_ROUTE_TO_HOST" :
	                            t instanceof ConnectException ? "EXC_CONNECT" :
	                            (browseFailedClass != null && browseFailedClass.isInstance(t)) ? "EXC_BROWSE_FAILED":
	                                    t instanceof SocketException ? "EXC_SOCKET" :
	                                        t instanceof IOException ? "EXC_IO" :
	                                            "EXC_UNKNOWN";
	
	            errMsg = messages.getString(classDescr);
	            String msg = t.getLocalizedMessage();
	
	            if (msg == null)
	            {
	            	msg = t.getMessage();
	            }
	
	            // Example: a SocketException with message "reset" uses key EXC_SOCKET and argument
	            // "java.net.SocketException: reset". A null or empty message passes the class name
	            // alone.
	            classDescr = t.getClass().getName();
	            if ((msg != null) && (!"".equals(msg)))
	            {
	            	classDescr = classDescr + ": " + msg;
	            }
	
	            errMsg = MessageFormat.format(errMsg, new Object[] {classDescr});
		}
		
		return(errMsg);
	}

	public void showErrorDialog(String title, String message)
	{
		coreShowDialog(title, message);
	}

	public void showExceptionDialog(Throwable t)
	{
        // Only these exceptions are shown to the user
        if ((t instanceof SecurityException) || (t instanceof UnknownHostException) || 
            (t instanceof ConnectException) || (t instanceof UserLocalized))
        {
    		// Only the listed types reach here and so the exit in coreShowDialog; any other
    		// throwable, null included, returns without a dialog.
    		String title = messages.getString("ERROR");
			String message = getMessageFor(t);
			coreShowDialog(title, message);
        }
	}

	/**
	 * Delegates to the one-argument form, so the same type filter applies.
	 */
	public void showExceptionDialog(Throwable t, boolean forceWarningDlg)
	{
		showExceptionDialog(t);
	}

	public void showWarningDialog(String title, final String message)
	{
	}

	/**
	 * Resets m_bAccept, posts the dialog, and blocks until Allow, Deny or cancel notifies; it
	 * returns true only after Allow. The same thread rule as coreShowDialog applies, and an
	 * interrupt of the wait propagates.
	 */
	public boolean showYesNoDialog(final String title, final String message) throws InterruptedException
	{
		m_bAccept = false;

		m_handler.post(new Runnable() 
		{
			public void run() 
			{
				synchronized (AndroidDialogManager.this) 
				{
					if (AndroidDialogManager.this.m_progressDialog != null && AndroidDialogManager.this.m_progressDialog.isShowing())
					{
						AndroidDialogManager.this.m_progressDialog.dismiss();
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(AndroidDialogManager.this.m_context);
				AlertDialog dlg = builder.create();

				dlg.setTitle(title); 
                View alertDialogView = CenteredAlertDialogView.getAlertDialogMessageView(AndroidDialogManager.this.m_context, message);
                dlg.setView(alertDialogView);

				dlg.setIcon(android.R.drawable.ic_dialog_alert);
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, 
						AndroidDialogManager.this.m_context.getResources().getString(R.string.strAllow),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Accept
								AndroidDialogManager.this.m_bAccept = true;
								synchronized (AndroidDialogManager.this.m_syncLock)
								{
									AndroidDialogManager.this.m_syncLock.notify();
								}
							}
						}
				);
				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, 
						AndroidDialogManager.this.m_context.getResources().getString(R.string.strDeny),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Deny
								AndroidDialogManager.this.m_bAccept = false;
								synchronized (AndroidDialogManager.this.m_syncLock)
								{
									AndroidDialogManager.this.m_syncLock.notify();
								}
							}
						}
				);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Deny
						AndroidDialogManager.this.m_bAccept = false;
						synchronized (AndroidDialogManager.this.m_syncLock)
						{
							AndroidDialogManager.this.m_syncLock.notify();
						}
					}
				}
				);

				dlg.show();
			}
		});

		synchronized (m_syncLock)
		{
			m_syncLock.wait();
		}

		return m_bAccept;
	}
	
	/**
	 * Synchronized on this to match the runnables that check and dismiss the dialog.
	 */
	public void setProgressDialog(ProgressDialog dlg)
	{
		synchronized (this)
		{
			m_progressDialog = dlg;
		}
	}

	/**
	 * Until this runs, sslExceptionClass stays null and getMessageFor skips the SSL case.
	 */
	public static void setupClasses() 
	{
		sslExceptionClass = ReflectionUtilities.getClass("com.pelvaro.sdk.jsse.CitrixSSLException");
        getMessageMethod = ReflectionUtilities.getMethod(sslExceptionClass, "getLocalizedMessage", 
                new Class[] {Locale.class});
	}
	
	/**
	 * Enables the EXC_BROWSE_FAILED case in getMessageFor and loads the browse resource bundle.
	 */
	public static void setupBrowseExceptionClasses()
	{
		browseFailedClass = ReflectionUtilities.getClass("com.pelvaro.client.browse.BrowseAllFailedException");
		Localization.initBrowseResourceBundle();
	}
}
