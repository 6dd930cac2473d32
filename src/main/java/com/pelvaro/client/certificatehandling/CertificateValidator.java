/*
 * Asks the user whether to trust a certificate chain. It posts an alert dialog to the Handler's
 * thread, then blocks the calling thread on m_syncLock until a button, a cancel or an interrupt
 * ends the wait, and the answer comes back through m_bAccept. It must not be called on the
 * handler's own thread, because the wait would then block the very thread that has to show and
 * answer the dialog.
 */
package com.pelvaro.client.certificatehandling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;

import com.tallenia.emass.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;

import java.security.cert.X509Certificate;

public class CertificateValidator implements ValidateCertificateCallback
{
  private Handler m_handler;
  private Object m_syncLock;
  /**
   * Written by the dialog listeners on the handler thread and read by the blocked caller after its
   * wait ends.
   */
  private boolean m_bAccept = false;
  private Resources m_resources;
  private Context m_context;
  /**
   * Kept so the interrupt path can dismiss the dialog from the handler thread.
   */
  private AlertDialog m_dialog;

  public CertificateValidator(Context context, Handler handler, Resources resources)
  {
    m_handler = handler;
    m_syncLock = new Object();
    m_resources = resources;
    m_context = context;
  }

  public boolean promptUserForCertificateChainTrust(X509Certificate[] certChain)
  {
    // Reset so that an answer from an earlier prompt cannot carry into this call.
    m_bAccept = false;

    m_handler.post(new Runnable() {
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        AlertDialog certificateInvalid = builder.create();
       
        certificateInvalid.setTitle(m_resources.getString(R.string.certNotTrustedDialogTitle));
        certificateInvalid.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.certNotTrustedDialogMessage));
        certificateInvalid.setIcon(android.R.drawable.ic_dialog_alert);
        certificateInvalid.setButton(AlertDialog.BUTTON_POSITIVE,
        		m_resources.getString(R.string.certNotTrustedPositiveButton),
        		new DialogInterface.OnClickListener() 
        {
               public void onClick(DialogInterface dialog, int which) 
               {
                  // Set before notifying, so the value is in place when the waiting thread
                  // resumes.
                  m_bAccept = true;
                  synchronized (m_syncLock) {
                    m_syncLock.notify();
                  }
               }
         });
        certificateInvalid.setButton(AlertDialog.BUTTON_NEGATIVE,m_resources.getString(R.string.certNotTrustedNegativeButton),
       		new DialogInterface.OnClickListener()
                {
                        public void onClick(DialogInterface dialog, int which)
                        {
                                m_bAccept = false;
                                synchronized (m_syncLock) {
                          m_syncLock.notify();
                        }
                 }
       });
        // Cancelling, for example with the back button, counts as a rejection and also wakes the
        // waiter.
        certificateInvalid.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            m_bAccept = false;
            synchronized (m_syncLock) {
              m_syncLock.notify();
            }
          }
        });
        m_dialog = certificateInvalid;
        certificateInvalid.show();
      }
    });

    // Block until the user has answered the dialog
    synchronized (m_syncLock) {
      try {
        m_syncLock.wait();
      } catch (InterruptedException e) {
        // On interrupt the chain is rejected, the interrupt flag is restored, and the dismissal is
        // posted to the handler thread. m_dialog may still be null here if the show runnable has
        // not run yet.
        m_bAccept = false;
        Thread.currentThread().interrupt();
        m_handler.post(new Runnable() {
          public void run() {
            if (m_dialog != null) {
              m_dialog.dismiss();
            }
          }
        });
      }
    }

    // True only when the positive button's listener ran before the caller woke.
    return m_bAccept;
  }
}
