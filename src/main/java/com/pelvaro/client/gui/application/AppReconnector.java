/*
 * Shows a countdown dialog when the session engine asks for an automatic reconnect, then
 * reconnects the engine when the countdown ends or the user presses connect. requestReconnect
 * reads the delay from the profile, posts an AsyncTask through m_handler and registers this object
 * with SystemExitManager. The task's dialog, background ticker and progress callbacks share the
 * outer engine, profile and cookie. The reconnect path and both cancel paths remove the object
 * from SystemExitManager again. Reconnecting installs a fresh AppReconnector over the same profile
 * and cookie before calling connect().
 */
package com.pelvaro.client.gui.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallenia.emass.R;
import com.pelvaro.client.SystemExitManager;
import com.pelvaro.client.icaprofile.OverrideableICAProfile;
import com.pelvaro.client.icaprofile.ReadWriteICAProfile;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.util.LocalizableException;

public final class AppReconnector implements AutoReconnector {
    private final Engine m_engine;
    private OverrideableICAProfile reconnectProfile;
    /**
     * Session cookie handed to the AppReconnector that replaces this one on reconnect; null when
     * the constructor without a cookie was used.
     */
    private byte[] m_cookie = null;
    /**
     * True only when init received a profile that was already an OverrideableICAProfile, as
     * happens for the instance created by reconnect().
     */
    private boolean m_bReconnecting = false;
    private Context m_context;
    private Handler m_handler;
    private AppReconnector m_reconnector;

    /**
     * Runs the countdown: onPreExecute builds the dialog, doInBackground ticks every
     * PROGRESSBAR_UPDATE_INTERVAL ms, onProgressUpdate moves the bar and seconds label, and
     * onPostExecute reconnects once the full timeout has passed without cancellation.
     */
    private class AppAsyncReconnector extends AsyncTask<Void, Integer, Void> {
        private int m_timeRemainingSeconds;
        private int m_timeOut;
        private int m_numIncrements;
        private long m_startTime;
        private static final int PROGRESSBAR_UPDATE_INTERVAL = 100;
        private String m_message;
        private ProgressBar m_progressBar;
        private AlertDialog m_dialog;
        private View m_reconnectDlgView;
        private TextView m_dlgMessage;

        public AppAsyncReconnector(int timeOut) {
            m_timeOut = timeOut;
            m_timeRemainingSeconds = m_timeOut;
            m_startTime = System.currentTimeMillis();
            m_numIncrements = timeOut * 10; // After 100 millis onProgressUpdate is invoked
                                            // on the UI thread.So for 1 second there are 10 such increments.
        }

        protected void onPreExecute() {
            LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            m_reconnectDlgView = layoutInflater.inflate(R.layout.autoreconnect, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
            m_dialog = builder.create();
            m_dialog.setTitle(R.string.reconnectTitle);
            m_dialog.setView(m_reconnectDlgView);
            m_dialog.setIcon(android.R.drawable.ic_dialog_info);

            m_progressBar = (ProgressBar) m_reconnectDlgView.findViewById(R.id.reconnectProgressBar);
            // The bar counts ticks, not seconds: a 30 second timeout gives a maximum of 300.
            m_progressBar.setMax(m_numIncrements);
            m_message = m_context.getResources().getString(R.string.reconnectMessage);
            m_dlgMessage = (TextView) m_reconnectDlgView.findViewById(R.id.reconnectMessage);
            m_dlgMessage.setText(String.format(m_message, m_timeOut));

            m_reconnectDlgView.findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // cancel(true) interrupts the sleeping background thread so doInBackground
                    // returns early and onPostExecute is skipped, leaving reconnect() to run once,
                    // from here.
                    cancel(true);
                    m_dialog.dismiss();
                    reconnect();
                }
            });

            m_reconnectDlgView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel(true);
                    m_dialog.dismiss();
                    // Tells the engine no reconnect will follow and undoes the addObject made in
                    // requestReconnect.
                    m_engine.reconnectCancelled();
                    SystemExitManager.removeObject(m_reconnector, 0);
                }
            });

            m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Reached when the dialog is cancelled without the buttons, for example with the
                // back key; it repeats the cancel-button work except dismiss, since the dialog is
                // already closing.
                public void onCancel(DialogInterface di) {
                    cancel(true);
                    m_engine.reconnectCancelled();
                    SystemExitManager.removeObject(m_reconnector, 0);
                }
            });

            m_dialog.show();
        }

        protected Void doInBackground(Void... t) {
            for (int i = 0; i < m_numIncrements; i++) {
                try {
                    Thread.sleep(PROGRESSBAR_UPDATE_INTERVAL);
                    publishProgress(i + 1);
                } catch (InterruptedException ignore) {
                    // The interrupt comes from cancel(true); AsyncTask does not call onPostExecute
                    // for a cancelled task.
                    return null;
                }
            }
            // Sends the final count again so the bar is shown full before onPostExecute.
            publishProgress(m_numIncrements);
            return null;
        }

        protected void onPostExecute(Void t) {
            m_dialog.dismiss();
            reconnect();
        }

        protected void onProgressUpdate(Integer... values) {
            long currentTime = System.currentTimeMillis();
            // Whole seconds since the task was constructed, truncated: after 12400 ms this is 12,
            // so a 30 second timeout shows 18.
            long elapsedTime = (currentTime - m_startTime) / 1000;
            // m_timeRemainingSeconds keeps its start value, so the label is rewritten whenever the
            // count differs from the full timeout, and never with a negative count from late
            // ticks.
            if (m_timeOut - elapsedTime != m_timeRemainingSeconds && m_timeOut - elapsedTime >= 0) {
                m_dlgMessage.setText(String.format(m_message, m_timeOut - elapsedTime));
            }
            m_progressBar.setProgress(values[0]);
        }

        /**
         * The successor is installed before connect() so the engine has a reconnector for a later
         * drop; because reconnectProfile is an OverrideableICAProfile, the successor is marked as
         * reconnecting. A LocalizableException is swallowed, and finally unregisters this object
         * in every case.
         */
        private void reconnect() {
            try {
                System.gc();
                AutoReconnector rec = new AppReconnector(m_engine, reconnectProfile, m_cookie, m_handler, m_context);
                m_engine.setProfile(reconnectProfile);
                m_engine.setAutoReconnector(rec);
                m_engine.connect();
            } catch (LocalizableException e) {
            } finally {
                SystemExitManager.removeObject(m_reconnector, 0);
            }
        }
    }

    public AppReconnector(Engine engine, ReadableICAProfile profile, Handler handler, Context context) {
        m_engine = engine;
        init(profile, null);
        m_handler = handler;
        m_context = context;
        // Kept as the key for the SystemExitManager calls made from the inner task's listeners.
        m_reconnector = this;
    }

    public AppReconnector(Engine engine, ReadableICAProfile profile, byte[] cookie, Handler handler, Context context) {
        m_engine = engine;
        init(profile, cookie);
        m_handler = handler;
        m_context = context;
        m_reconnector = this;
    }

    /**
     * Reuses an OverrideableICAProfile as is, so successive reconnectors share one profile, and
     * wraps any other profile in a new one; only the reuse case sets m_bReconnecting.
     */
    private void init(ReadableICAProfile profile, byte[] cookie) {
        if (profile instanceof OverrideableICAProfile) {
            this.reconnectProfile = (OverrideableICAProfile) profile;
            m_bReconnecting = true;
        } else {
            this.reconnectProfile = new OverrideableICAProfile(profile);
        }
        this.m_cookie = cookie;
    }

    public ReadWriteICAProfile getProfile() {
        return reconnectProfile;
    }

    public void requestReconnect() {
        performReconnect();
        SystemExitManager.addObject(m_reconnector);
    }

    private void performReconnect() {
        // Reads TransportReconnectDelay in base 10 with a default of 30 and never allows less than
        // 5: a value of 2 gives 5, a missing one 30.
        final int timeout = Math.max(reconnectProfile.getIntProperty("TransportReconnectDelay", 10, 30), 5);
        // AsyncTask.execute and the dialog built in onPreExecute belong on the main thread, so the
        // task is created and started inside a Runnable posted to m_handler.
        m_handler.post(new Runnable() {
            public void run() {
                AppAsyncReconnector reconnector = new AppAsyncReconnector(timeout);
                reconnector.execute((Void) null);
            }
        });
    }

    public byte[] getCookie() {
        return m_cookie;
    }

    public void setCookie(byte[] cookie) {
        m_cookie = cookie;
    }

    public boolean getReconnecting() {
        return m_bReconnecting;
    }

}
