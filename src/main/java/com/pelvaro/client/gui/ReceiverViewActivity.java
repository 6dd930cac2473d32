/*
 * Runs a remote session screen: onCreate builds a profile proxy from a database row id or a URI
 * extra, lays out the session view, and either connects at once or waits for onSizeChanged, where
 * launchConnection wires the engine, canvas, display and input dispatcher from the in-memory
 * session file. Touch callbacks from ReceiverView drive zoom controls, press feedback and click
 * overlays through timers whose tasks post back to the UI handler m_handler. Menu items and the
 * back key toggle modes, send keys, open settings or log out, and onConfigurationChanged resizes
 * the session after rotation. The activity also serves a virtual driver: camera or gallery photos
 * are previewed, compressed and written to it, and location lookups and Bluetooth printing pass
 * through their own handlers. Two daemon timers started first in onCreate show a dialog and end
 * the process once the elapsed time passes a limit or appValues reports -2.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.tallenia.emass.R;
import com.pelvaro.client.ClientName;
import com.pelvaro.client.CtxActionEvent;
import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.Localization;
import com.pelvaro.client.Platform;
import com.pelvaro.client.global.CustomDialog;
import com.pelvaro.client.global.appValues;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.application.ICAApplication;
import com.pelvaro.client.gui.multitouch.ScaleGestureHelper;
import com.pelvaro.client.icaprofile.IniFileException;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.AndroidHidDispatcher;
import com.pelvaro.client.module.vd.xmcg.XMCGVirtualDriver;
import com.pelvaro.client.module.vd.xmcg.location.GetLocation;
import com.pelvaro.client.module.vd.xmcg.photo.PhotoConfirm;
import com.pelvaro.client.module.vd.xmcg.print.BluetoothService;
import com.pelvaro.client.pnagent.InMemoryICAFile;
import com.pelvaro.client.pnagent.activities.PreferencesActivity;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyFactory;
import com.pelvaro.client.session.Display;
import com.pelvaro.client.session.DisplayStateEvent;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.NotConnectedException;
import com.pelvaro.client.util.LocalizableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements the progress monitor, dialog cancel, key, motion and size-change interfaces, so the
 * engine, the dialogs and ReceiverView all report back to this one activity.
 */
public class ReceiverViewActivity extends Activity implements ProgressMonitor, DialogInterface.OnCancelListener,
        View.OnKeyListener, MotionEventListener, ViewOnSizeChangedListener {

    /**
     * Milliseconds before the zoom controls and scrollbars hide after motion stops.
     */
    private static final int ZOOMCONTROL_HIDE_TIMEOUT = 2000;
    /**
     * Used by the zoom listeners instead of the shorter timeout when the view reports that no
     * further zoom is possible in that direction.
     */
    private static final int ZOOMCONTROL_HIDE_EXTENDED_TIMEOUT = 3000;
    /**
     * Passed to the canvas in launchConnection as the largest allowed session width and height.
     */
    private static final int MAXIMUM_SESSION_H_RES = 2500;
    private static final int MAXIMUM_SESSION_V_RES = 2500;
    // The normal design resolution aka working resolution for all Android
    // devices.
    private static final int DEFAULT_SESSION_WIDTH = 1024;
    /**
     * Resolution case 0 swaps these to 768x1024 in portrait, both at launch and after rotation.
     */
    private static final int DEFAULT_SESSION_HEIGHT = 768;
    /**
     * Request codes routed in onActivityResult: a camera capture and a gallery pick both lead to
     * the preview request, whose result decides between upload and retry.
     */
    public static final int REQUEST_CODE_CAMERA = 0x101;
    public static final int REQUEST_CODE_PREVIEW = 0x102;
    public static final int REQUEST_CODE_GALLERY = 0x103;
    /**
     * Request code for PreferencesActivity; on return onActivityResult refreshes the profile and
     * rebuilds the key row and orientation whatever the result code.
     */
    private final int EDIT_SETTINGS = 0;
    /**
     * Intent extra keys: the serialized session file, the profile row id (read with a default of
     * -1) and a string used to build a profile proxy when no row id is given.
     */
    public static final String INTENT_KEY_ICA_FILE = "IntentKeyIcaFile";
    public static final String INTENT_KEY_ROW_ID = "IntentKeyProfileId";
    public static final String INTENT_KEY_URI = "UriKey";
    /**
     * Milliseconds the press feedback animation stays visible after onShowPress unless a restart
     * is flagged.
     */
    private static final int HIDE_ANIMATION_DELAY = 2500;
    /**
     * Alpha range and fade time in milliseconds handed to the click point overlay in onCreate.
     */
    private final float MOUSE_OVERLAY_START_ALPHA = 0.0f;
    private final float MOUSE_OVERLAY_STOP_ALPHA = 0.9f;
    private final int MOUSE_OVERLAY_FADE_TIME = 350;
    /**
     * Created in launchConnection and shared with the view and the engine; batch input sends its
     * characters through it.
     */
    private AndroidHidDispatcher hid;
    private ReceiverView m_receiverView;
    private ProfileProxy m_profileProxy;
    /**
     * Profile values captured in onCreate, before any settings change, and passed unchanged to
     * PreferencesActivity as extras.
     */
    private int m_originalSdCardSetting;
    private int m_originalScreenResSetting;
    private zoomInClickListener m_zoomInClickListener;
    private zoomOutClickListener m_zoomOutClickListener;
    private ZoomControls m_zoomControls;
    private boolean m_bSupportsPinchAndZoom;
    /**
     * Pending zoom-control hide timer; null when no hide is pending, which onScroll uses to choose
     * between starting a timer and flagging a restart.
     */
    private Timer m_hideZoomControlTimer;
    /**
     * Toggled from the menu and pushed to the view; it also picks the menu title, icon and toast
     * text.
     */
    private boolean m_bScrollMode;
    private boolean m_bMouseMode = false;
    /**
     * Set to the most recently created instance in onCreate and returned by getInstance to callers
     * outside the activity.
     */
    public static ReceiverViewActivity rva;

    public static ReceiverViewActivity getInstance() {
        return rva;
    }

    /**
     * When set, the pending zoom hide task restarts its timeout instead of hiding, so controls
     * stay up while scrolling continues.
     */
    private boolean m_bRestartTimerOnFire;
    /**
     * Same restart rule for the press feedback hide task.
     */
    private boolean m_bRestartAnimationTimerOnFire;
    private Toast m_toast;
    private Resources m_resources;
    private AnimationDrawable m_clickFeedbackAnim;
    /**
     * Offset last applied to the mouse feedback overlay; it is undone before the next one so
     * offsets never add up.
     */
    private int m_overlayLastXOffset;
    private int m_overlayLastYOffset;
    /**
     * UI-thread handler created in onCreate; timer tasks and progress updates post through it
     * because they run on other threads.
     */
    private Handler m_handler;
    private ICACanvas m_canvas;
    /**
     * Set by launchConnection so the first onSizeChanged does not start a second connection.
     */
    private boolean m_bConnectionLaunched;
    private Engine m_engine;
    private Display m_display;
    private Vector<CtxActionListener> m_actionListeners;
    /**
     * Guarded by the same monitor as onCancel; only when true does cancelling the dialog notify
     * listeners and finish.
     */
    private boolean m_bCancellable;
    private ProgressDialog m_progressDialog;
    private AndroidDialogManager m_dialogManager;
    private boolean m_bDisplayProgressMessages;
    private boolean m_sslConnectionEnabled;
    /**
     * Daemon timers for the elapsed-time check: mTimer ticks updateTitle through mHandler, mTimer1
     * watches the appValues ID.
     */
    public Timer mTimer = new Timer(true);
    public static Timer mTimer1 = new Timer(true);

    /**
     * Set to true before resizing in onConfigurationChanged for resolution cases 0 and 1; nothing
     * here sets it back to false.
     */
    public static boolean my_ddw_zoom = false;
    private static TimerTask mTimerTaskExit;

    public static Context getContext() {
        return ctx;
    }

    /**
     * Most recently created activity, exposed as a static Context through getContext.
     */
    public static Context ctx;

    private InMemoryICAFile m_icaFile;
    private ReadableICAProfile m_profile;
    private RelativeLayout m_extendedKeyboard;
    private View m_extendedKeyboardView;
    private ExtendedKeyboardHandler m_extendedKeyboardHandler;
    private boolean m_bExtendedKeyboardEnabled;
    private boolean m_bExtendedKeyboardShown;
    private ImageView m_clickTimeoutOverlay;
    private FadeableImage m_mouseFeedbackOverlay;
    private Timer m_requestLayoutTimer;
    private Timer m_hideAnimationTimer;
    private boolean m_bBatchInputShowing;
    private EditText batch_input_et;
    private boolean m_bSystemSoftKeyboardShowing;
    /**
     * Orientation seen at the last size change; a change resets the keyboard height estimate in
     * onSizeChanged.
     */
    private int m_orientation;
    /**
     * Elapsed milliseconds, start time and current time for the check; static because updateTitle
     * is static and runs from the static mHandler.
     */
    private static int m_Count = 0;
    private static long m_tBegin = 0;
    private static long m_tEnd = 0;
    /**
     * Dialog created in licMonitor and shown when the time limit is passed or a message 2 reaches
     * mHandler.
     */
    static CustomDialog cd = null;
    BluetoothDevice device;

    /**
     * Profile row cursor managed by the activity; null when started without a row id, which makes
     * showKeyBoard treat the extended keyboard as enabled and turns batch input off.
     */
    private Cursor c;
    private ProfileDatabase m_database;
    /**
     * Row id from the intent, -1 when absent; also passed to PreferencesActivity.
     */
    private int m_profileId;
    /**
     * Non-cancelable dialog shown at the end of onCreate; updateTitle dismisses it once the time
     * limit is reached.
     */
    public static ProgressDialog progress;
    TimerTask mTimerTask1;

    /**
     * Shows the text entry bar and sizes its field to 80 percent of the display width, for example
     * 576 px on a 720 px wide screen. Each call sets the click and key listeners again, replacing
     * the earlier ones, so text typed there is sent to the session as characters through hid.
     */
    public void showBatchInput() {
        m_bBatchInputShowing = true;
        ((RelativeLayout) findViewById(R.id.batch_input_rl)).setVisibility(View.VISIBLE);

        WindowManager manage = getWindowManager();
        android.view.Display display = manage.getDefaultDisplay();
        int myscreenHeight = display.getHeight();
        int myscreenWidth = display.getWidth();
        batch_input_et = (EditText) findViewById(R.id.batch_input_et);
        batch_input_et.setWidth((int) (myscreenWidth * 0.8));
        batch_input_et.setFocusable(true);
        batch_input_et.requestFocus();
        Button batch_input_btn = (Button) findViewById(R.id.batch_input_btn);
        batch_input_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button sends the text untrimmed, one unicode key press per character, then
                // clears the field.
                for (char curChar : batch_input_et.getText().toString().toCharArray()) {
                    hid.unicodeKeyPress(curChar, (long) 1e17);
                }

                batch_input_et.setText("");
            }
        });

        // With an empty or whitespace-only field, Delete and Enter releases go straight to the
        // session so the user can still erase or submit remotely; with text, Enter sends the text
        // and then the Enter key.
        batch_input_et.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("key", "onKey方法执行");
                boolean b = false;
                if (batch_input_et.getText().toString().trim().equals("")) {

                    if ((keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_ENTER)
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        hid.keyDown(event);
                        b = true;
                    }

                }

                else {
                    // Unlike the button path, this one trims the text before sending it.
                    if (!batch_input_et.getText().toString().trim().equals("") && keyCode == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        for (char curChar : batch_input_et.getText().toString().trim().toCharArray()) {
                            hid.unicodeKeyPress(curChar, (long) 1e17);
                        }
                        batch_input_et.setText("");
                        hid.keyDown(event);
                        b = true;
                        // Returns false even after sending, so the EditText itself also handles
                        // this Enter release.
                        return false;
                    }

                }
                // True only for the empty-field Delete or Enter release, which the field then does
                // not handle itself.
                return b;
            }

        });

    }

    private void hideBatchInput() {
        m_bBatchInputShowing = false;
        ((RelativeLayout) findViewById(R.id.batch_input_rl)).setVisibility(View.GONE);

    }

    /**
     * True only when a profile cursor exists and its enableBatchInput column is non-zero.
     */
    public boolean shouldShowBatchInput() {
        return c != null && c.getInt(c.getColumnIndex("enableBatchInput")) != 0;
    }

    /**
     * Stacks the two bottom bars: with batch input shown it sits at the parent bottom and the
     * extended keyboard goes above it; without it the extended keyboard takes the bottom. It reads
     * the two visibility flags, so it must run after the show and hide calls that set them, as in
     * showKeyBoard.
     */
    public void setBatchInputAndKeyboardLayout() {

        if (m_bBatchInputShowing) {
            RelativeLayout batch_input_rl = (RelativeLayout) findViewById(R.id.batch_input_rl);
            android.widget.RelativeLayout.LayoutParams bottom_params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bottom_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            batch_input_rl.setLayoutParams(bottom_params);

            if (m_bExtendedKeyboardShown) {

                RelativeLayout citrixkeyboard = (RelativeLayout) findViewById(R.id.citrixkeyboard);
                android.widget.RelativeLayout.LayoutParams above_params = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                above_params.addRule(RelativeLayout.ABOVE, R.id.batch_input_rl);
                citrixkeyboard.setLayoutParams(above_params);
            }
        }

        else if (!m_bBatchInputShowing) {
            if (m_bExtendedKeyboardShown) {

                RelativeLayout citrixkeyboard = (RelativeLayout) findViewById(R.id.citrixkeyboard);

                android.widget.RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tv_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                citrixkeyboard.setLayoutParams(tv_params);
            }

        }

    }

    /**
     * Menu action that applies the profile's keyboard choices in order: extended keyboard, system
     * soft keyboard, batch input, then the layout of the bars.
     */
    public void showKeyBoard() {
        // Reads the profile cursor c, which only exists when the activity was started with a
        // profile row id; without it the extended keyboard is shown. shouldShowBatchInput reads c
        // the same way, and offers no batch input without it.
        int showExtendedKeyboard = c != null ? c.getInt(c.getColumnIndex("enableExtendedKeyboard")) : 1;
        if (showExtendedKeyboard == 0) {
            hideExtendedKeyboard();
        } else {
            showExtendedKeyboard();
        }
        // The system keyboard is requested every time, whatever the profile says.
        showSystemSoftKeyboard();
        if (shouldShowBatchInput()) {
            showBatchInput();
        } else if (!shouldShowBatchInput()) {
            hideBatchInput();
        }
        setBatchInputAndKeyboardLayout();
    }

    /**
     * Runs on the timer thread and only posts message 1, so updateTitle does its dialog work on
     * the handler's thread.
     */
    private class showTask extends TimerTask {
        public void run() {
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
        }
    }

    /**
     * First tick at once, then every 2000 ms on the daemon mTimer.
     */
    private void licTimerTask() {
        mTimer.schedule(new showTask(), 0, 2000);
    }

    /**
     * Starts the elapsed-time check: resets the start time and counter, creates the dialog, starts
     * the 2 s updateTitle ticks and a second 2 s task that, once appValues reports -2, cancels its
     * own timer and schedules the process exit.
     */
    private void licMonitor() {
        m_tBegin = System.currentTimeMillis();
        cd = new CustomDialog(this);
        m_Count = 0;

        licTimerTask();

        // Every two seconds: once the ID is -2, stop checking and exit later.
        mTimerTask1 = new TimerTask() {
            public void run() {
                if (appValues.getID() == -2) {
                    mTimer1.cancel();
                    ExitTimerTask();
                }
            }
        };
        mTimer1.schedule(mTimerTask1, 0, 2 * 1000);

    }

    /**
     * Measures milliseconds since licMonitor only while appValues.g_bLicMon_RUN is set; otherwise
     * m_Count keeps its last value. At 90000 ms (30000 * 3) or more it dismisses the progress
     * dialog, shows the dialog and leaves the ID at -2, which the mTimer1 task picks up to
     * schedule the exit. Since m_Count stays past the limit, each later tick repeats this until
     * the process ends.
     */
    public static void updateTitle() {
        m_tEnd = System.currentTimeMillis();

        if (appValues.g_bLicMon_RUN)
            m_Count = (int) (m_tEnd - m_tBegin);

        if (m_Count >= 30000 * 3) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            appValues.setID(-3);
            cd.show();
            appValues.setID(-2);
        }
    }

    /**
     * Message 1 runs updateTitle; message 2 shows the dialog and sets the ID to -2 when the dialog
     * exists; other codes are ignored.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 更新显示
                case 1:
                    updateTitle();
                    break;
                case 2:
                    Log.d("LIC", "   " + appValues.getID());
                    if (cd != null) {
                        cd.show();
                        appValues.setID(-2);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Daemon timer that runs the exit task once; the task cancels the timer before calling
     * System.exit.
     */
    private static Timer mTimerExit = new Timer(true);

    private static void ExitTimerTask() {
        mTimerTaskExit = new TimerTask() {

            @Override
            public void run() {
                mTimerExit.cancel();
                System.exit(0);
            }
        };

        // The process exits 7000 ms after the ID was seen as -2, so the dialog stays visible for
        // that long.
        mTimerExit.schedule(mTimerTaskExit, 7000);
    }

    @Override
    public void dismissProgress() {
        Log.i("ReceiverView", "dismissProgress 方法销毁");
        if (m_progressDialog != null) {
            m_handler.post(new Runnable() {
                public void run() {
                    m_progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Part of the progress monitor contract; there is nothing to release here.
     */
    public void dispose() {
    }

    /**
     * Posts a reset to 0 onto the UI thread instead of touching the dialog from the caller's
     * thread.
     */
    public void reset() {
        if (m_progressDialog != null) {
            m_handler.post(new Runnable() {
                public void run() {
                    m_progressDialog.setProgress(0);
                }
            });
        }
    }

    /**
     * Synchronized with onCancel, so a cancel decides with the latest value.
     */
    public synchronized void setCancelEnabled(boolean enable) {
        m_bCancellable = enable;
    }

    private void showSystemSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_receiverView, 2);
        m_bSystemSoftKeyboardShowing = true;
    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever view has focus; the
     * flag is cleared even when the service lookup returns null.
     */
    public void hideSystemSoftKeyboard() {
        InputMethodManager inputManger = (InputMethodManager) getBaseContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputManger != null)
            inputManger.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        m_bSystemSoftKeyboardShowing = false;
    }

    /**
     * Shows the key row only when the profile enables it with a non-zero key map; the shown flag
     * avoids repeated visibility changes.
     */
    private void showExtendedKeyboard() {
        if (!m_bExtendedKeyboardShown && m_bExtendedKeyboardEnabled) {
            m_extendedKeyboard.setVisibility(View.VISIBLE);
            m_bExtendedKeyboardShown = true;
        }
    }

    private void hideExtendedKeyboard() {
        if (m_bExtendedKeyboardShown) {
            m_extendedKeyboard.setVisibility(View.GONE);
            m_bExtendedKeyboardShown = false;
        }
    }

    /**
     * Re-shows the connection dialog only when one exists and is hidden, replacing
     * m_progressDialog with a new dialog and handing it to the dialog manager so both refer to the
     * same one; this activity stays the cancel listener.
     */
    public void showMonitor() {
        final ReceiverViewActivity activity = this;
        m_handler.post(new Runnable() {
            public void run() {
                if (m_progressDialog != null && !m_progressDialog.isShowing()) {
                    CharSequence msg = getString(R.string.strConnectionDialogMsg);
                    m_progressDialog = ProgressDialog.show(activity, null, msg, true, true,
                            activity);
                    m_dialogManager.setProgressDialog(m_progressDialog);
                }
            }
        });
    }

    /**
     * percentDone is ignored; only the status text is shown, and only when progress messages are
     * enabled and a dialog exists.
     */
    public void updateProgress(int percentDone, String status) {
        if (m_bDisplayProgressMessages && m_progressDialog != null) {
            m_handler.post(new Runnable() {
                public void run() {
                    m_progressDialog.setMessage(status);
                }
            });
        }
    }

    public void updateProgressLabel(String status) {
        if (m_bDisplayProgressMessages && m_progressDialog != null) {
            final String displayStatus = status;
            m_handler.post(new Runnable() {
                public void run() {
                    m_progressDialog.setMessage(displayStatus);
                }
            });
        }
    }

    /**
     * Ignores null and duplicate listeners; onCancel notifies them in the order they were added.
     */
    public synchronized void addListener(CtxActionListener listener) {
        if (listener != null && !m_actionListeners.contains(listener))
            m_actionListeners.add(listener);
    }

    /**
     * Runs when the user cancels the connection dialog: if cancelling is allowed, every registered
     * listener receives a CANCEL action event and the activity finishes; otherwise nothing more
     * happens than the dialog closing.
     */
    public synchronized void onCancel(DialogInterface dialog) {
        if (m_bCancellable) {
            CtxActionEvent event = new CtxActionEvent("CANCEL");
            Enumeration<CtxActionListener> en = m_actionListeners.elements();
            while (en.hasMoreElements()) {
                CtxActionListener l = en.nextElement();
                l.actionPerformed(event);
            }
            finish();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.insessionmenu, menu);
        // Without an open profile database the settings item is removed.
        if (m_database == null) {
            menu.removeItem(R.id.menuItemSettings);
        }
        return true;
    }

    /**
     * The toggle is titled with the mode it switches to: in scroll mode it offers pan mode,
     * otherwise scroll mode.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem scrollModeItem = menu.findItem(R.id.menuItemToggleScrollMode);
        if (m_bScrollMode) {
            scrollModeItem.setTitle(R.string.panMode);
            scrollModeItem.setIcon(R.drawable.touchmodeicon);
        } else {
            scrollModeItem.setTitle(R.string.scrollMode);
            scrollModeItem.setIcon(R.drawable.scrollmodeicon);
        }

        return true;
    }

    /**
     * Handles the in-session menu and returns false only for item ids it does not know, so the
     * framework can pass them on.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;

        switch (item.getItemId()) {
        case R.id.menuItemShowMouse:
            // The view is told the new mouse mode and redrawn in both directions; only the toast
            // text differs.
            m_bMouseMode = m_bMouseMode ? false : true;
            m_receiverView.setMouseMode(m_bMouseMode);
            if (m_bMouseMode) {
                m_receiverView.onDrawMouse();
                Toast.makeText(this, R.string.point_on, Toast.LENGTH_SHORT).show();
            } else {
                m_receiverView.onDrawMouse();
                Toast.makeText(this, R.string.point_off, Toast.LENGTH_SHORT).show();
            }

            break;
        case R.id.menuItemShowKeyboard:
            showKeyBoard();
            break;
        case R.id.menuItemToggleScrollMode:
            m_bScrollMode = !m_bScrollMode ? true : false;
            m_receiverView.setScrollMode(m_bScrollMode);
            displayInteractionModeToast();
            break;
        case R.id.menuItemCloseApp:
            // Close app sends Alt+F4 to the session through the view's input dispatcher.
            m_extendedKeyboardHandler.sendAltF4(m_receiverView.getHid());
            break;
        case R.id.menuItemCloseAllApps:
            // Close all asks the engine to log out; if the engine throws
            // UnsupportedOperationException it falls back to Alt+F4, and when not connected
            // nothing is sent.
            try {
                m_engine.logoutRequest();
            } catch (UnsupportedOperationException e1) {
                e1.printStackTrace();
                m_extendedKeyboardHandler.sendAltF4(m_receiverView.getHid());
            } catch (NotConnectedException e) {
                e.printStackTrace();
            }
            break;
        case R.id.menuItemGesturesGuide:
            showGesturesGuide();
            break;
        case R.id.menuItemSettings:
            // Settings passes the profile id, the values read before the session, and the live
            // connection's server name, encryption text, SSL flag and reliability to
            // PreferencesActivity; a NotConnectedException skips opening it.
            try {
                String serverName = m_engine.getServerName();
                String encryptString = getEncryptString();
                Intent settingsIntent = new Intent(this, PreferencesActivity.class);
                settingsIntent.putExtra("ProfileId", m_profileId);
                settingsIntent.putExtra("launchedInSessionKey", 1);
                settingsIntent.putExtra("originalSdCardSettingKey",
                        m_originalSdCardSetting);
                settingsIntent.putExtra("originalSesResSettingKey",
                        m_originalScreenResSetting);
                settingsIntent.putExtra("serverAddressKey", serverName);
                settingsIntent.putExtra("encryptionKey", encryptString);
                settingsIntent.putExtra("sslkey", m_sslConnectionEnabled);
                settingsIntent.putExtra("cgpkey", m_engine.isReliable());
                startActivityForResult(settingsIntent, EDIT_SETTINGS);
            } catch (NotConnectedException e1) {
                e1.printStackTrace();
            }
            break;
        default:
            bResult = false;
        }
        return bResult;
    }

    /**
     * Cancels any toast still showing so quick toggles do not queue messages, then shows the mode
     * now active.
     */
    private void displayInteractionModeToast() {
        if (m_toast != null) {
            m_toast.cancel();
        }

        int toastStringId = m_bScrollMode ? R.string.scrollMode : R.string.panMode;
        m_toast = Toast.makeText(this, m_resources.getText(toastStringId), Toast.LENGTH_SHORT);
        m_toast.show();

    }

    private boolean isPortaitMode() {
        return getWindowManager().getDefaultDisplay().getOrientation() == 0;
    }

    /**
     * Formats the strEncryptionLevel template with SSL when SSL is on, otherwise with a name
     * picked from the engine's level: 0 none, 2 128-bit login only, 3 40-bit, 4 56-bit, 5 128-bit,
     * and the basic text for 1 or any other value.
     */
    private String getEncryptString() {
        String result = m_resources.getString(R.string.strEncryptionLevel);

        if (m_sslConnectionEnabled) {
            result = String.format(result, "SSL");
        } else {
            String encryptionBasicString = m_resources.getString(R.string.strEncryptionLevelBasic);
            int encryptionLevel = m_engine.getEncryptionLevel();
            switch (encryptionLevel) {
            case 0:
                encryptionBasicString = m_resources.getString(R.string.strEncryptionLevelNone);
                break;
            case 2:
                encryptionBasicString = m_resources
                        .getString(R.string.strEncryptionLevel128bitLoginOnly);
                break;
            case 3:
                encryptionBasicString = m_resources.getString(R.string.strEncryptionLevel40bit);
                break;
            case 4:
                encryptionBasicString = m_resources.getString(R.string.strEncryptionLevel56bit);
                break;
            case 5:
                encryptionBasicString = m_resources.getString(R.string.strEncryptionLevel128bit);
                break;
            }
            result = String.format(result, encryptionBasicString);
        }
        return result;
    }

    /**
     * Routes activity results: settings refresh the profile, key row and orientation; camera and
     * gallery results start background photo work behind a progress dialog; the preview result
     * either gives the file name to the driver or reopens the same source for another try.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case EDIT_SETTINGS:
            m_profileProxy.refresh();
            long keyboardMap = m_profileProxy.getExtendedKeyboardMap();
            layoutExtendedKeyboard(m_extendedKeyboardView, keyboardMap);
            // Same enable rule as onCreate: the profile flag and a non-zero key map.
            m_bExtendedKeyboardEnabled = m_profileProxy.isExtendedKeyboardEnabled()
                    && keyboardMap != 0;
            setRequiredScreenOrientation();
            break;
        case REQUEST_CODE_CAMERA:
            if (resultCode == RESULT_OK) {
                // pick records the photo source so the preview result knows which driver call to
                // make or which activity to reopen.
                pick = false;
                dialog = ProgressDialog.show(this, "请稍候", "正在处理照片，请稍候……", true);
                Thread thread = new Thread(processPhotoRunnable);
                thread.start();
            }
            break;
        case REQUEST_CODE_GALLERY: {
            if (resultCode == RESULT_OK) {
                pick = true;
                // The gallery returns a content URI; it is resolved to a file path through the
                // media store before decoding.
                Uri uri_gallery = data.getData();
                photoName = getRealPathFromURI(uri_gallery, ReceiverViewActivity.this
                        .getContentResolver());
                dialog = ProgressDialog.show(this, "请稍候", "正在预览照片，请稍候……", true);
                Thread thread = new Thread(previewPhotoRunnable);
                thread.start();
            }
            break;
        }
        case REQUEST_CODE_PREVIEW:
            if (resultCode == RESULT_OK) {
                // Accepted: gallery photos go to writePhotoName2 and camera photos to
                // writePhotoName. Rejected: the same source is opened again.
                if (pick) {
                    xmcgVD.writePhotoName2(photoName);
                } else {
                    xmcgVD.writePhotoName(photoName);
                }
            } else {
                if (pick) {
                    startSearchActivity();
                } else {
                    startCameraActivity();
                }
            }
            break;
        }
    }

    /**
     * Lets a caller on any thread close the current progress dialog through uploadPhotoHandler.
     */
    public void completeUpload() {
        uploadPhotoHandler.sendEmptyMessage(0);
    }

    /**
     * Background step after a camera capture: inserts /sdcard/camera.png into the media store,
     * resolves and decodes it, saves a compressed copy, keeps JPEG bytes in photo and posts to
     * processPhotoHandler. If the insert fails it only closes the dialog and returns.
     */
    class ProcessPhotoRunnable implements Runnable {
        public void run() {
            Uri uri = null;
            try {
                uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(),
                        "/sdcard/camera.png", null, null));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                uploadPhotoHandler.sendEmptyMessage(0);
                return;
            }
            File file2 = new File("/sdcard/camera.png");
            // Deletion is deferred to VM exit; the media store entry made above is what is read
            // next.
            file2.deleteOnExit();
            // This local photoName shadows the field. savePhoto below assigns the field, so the
            // preview dialog opened by processPhotoHandler gets the saved JPEG copy, or this
            // media-store path when saving fails.
            String photoName = getRealPathFromURI(uri, getContentResolver());
            // Decodes the full bitmap in memory; savePhoto and Bitmap2Bytes each compress it at
            // JPEG quality 20.
            Bitmap bitmap = BitmapFactory.decodeFile(photoName);
            savePhoto(bitmap);
            if (ReceiverViewActivity.this.photoName == null) {
                ReceiverViewActivity.this.photoName = photoName;
            }
            // JPEG bytes kept for a later writePhoto upload.
            photo = Bitmap2Bytes(bitmap);
            File file = new File(photoName);
            // The media store file is also queued for deletion when the VM exits.
            file.deleteOnExit();
            processPhotoHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Runs on the UI thread: closes the processing dialog and opens PhotoConfirm with the field
     * photoName; its result comes back as REQUEST_CODE_PREVIEW.
     */
    final Handler processPhotoHandler = new Handler() {
        public void handleMessage(Message msg) {
            dialog.dismiss();
            Intent intent = new Intent(ReceiverViewActivity.this, PhotoConfirm.class);
            intent.putExtra("filename", photoName);
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        }
    };

    /**
     * Queries only the DATA column for the URI and returns the first row's value, closing the
     * cursor before returning.
     */
    public static String getRealPathFromURI(Uri uri, ContentResolver captureResolver) {
        // 如果是多媒体文件不是通过mImageCaptureUri传递，而是通过getData返回，
        // 那么使用此方式获取文件路径是适用的
        String[] proj = { Images.Media.DATA };
        Cursor cursor = captureResolver.query(uri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(Images.Media.DATA);
        cursor.moveToFirst();
        String value = cursor.getString(column_index);
        cursor.close();
        return value;
    }

    /**
     * Compresses at quality 20 into memory, giving a small byte array for the driver at the cost
     * of image quality.
     */
    private byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        return baos.toByteArray();
    }

    /**
     * Creates the single-level folder if missing and writes the bitmap as a quality 20 JPEG; the
     * stream is closed even when compression throws.
     */
    private void savePhoto(Bitmap bitmap) {
        String base = "/sdcard/emass_photo";
        File file = new File(base);
        if (!file.exists()) {
            file.mkdir();
        }
        try {
            long current = System.currentTimeMillis();
            // The file name is the current time in milliseconds, for example
            // /sdcard/emass_photo/1700000000000.jpg. Any write failure is logged and clears
            // photoName.
            photoName = String.format(base + "/%d.jpg", current);
            FileOutputStream fos = new FileOutputStream(new File(photoName));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e("ReceiverView", "savePhoto", e);
            photoName = null;
        }
    }

    /**
     * Background upload: writes the stored bytes to the driver, drops the reference so the data
     * can be collected, waits 1200 ms and then closes the dialog through uploadPhotoHandler.
     */
    class UploadPhotoRunnable implements Runnable {
        public void run() {
            xmcgVD.writePhoto(photo);
            photo = null;
            System.gc();
            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            uploadPhotoHandler.sendEmptyMessage(0);
        }
    }

    ProgressDialog dialog;
    byte[] photo = null;
    String photoName = null;
    Timer checkTimer = new Timer("checkTimer", true);

    // Closes the progress dialog once the driver has no more data to write.
    Handler checkHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!xmcgVD.hasXmcgDataToWrite()) {
                dialog.dismiss();
                // checkTimer is cancelled here; finishUpload creates a new one for the next upload.
                checkTimer.cancel();
            }
        }
    };

    /**
     * Polls every 500 ms, first after 500 ms, until the driver reports nothing left to write; a
     * new Timer is built because a java.util.Timer accepts no tasks after cancel.
     */
    public void finishUpload() {
        checkTimer = new Timer("checkTimer", true);
        checkTimer.schedule(new CheckTask(), 500, 500);
    }
    
    /**
     * Timer-thread task that only forwards to checkHandler, so the driver check and the dismiss
     * run on the UI thread.
     */
    class CheckTask extends TimerTask {
        public void run() {
            checkHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Single runnable instances reused for every capture, preview and upload; each run works on
     * the shared photo, photoName and dialog fields.
     */
    Runnable processPhotoRunnable = new ProcessPhotoRunnable();
    Runnable uploadPhotoRunnable = new UploadPhotoRunnable();

    final Handler uploadPhotoHandler = new Handler() {
        public void handleMessage(Message msg) {
            dialog.dismiss();
        }
    };

    /**
     * Shows the upload dialog and starts a new thread; dialog is a shared field, so this replaces
     * any earlier dialog reference.
     */
    public void writePhoto() {
        dialog = ProgressDialog.show(this, "请稍候", "正在上传照片，请稍候……", true);
        Thread thread = new Thread(uploadPhotoRunnable);
        thread.start();
    }


    XMCGVirtualDriver xmcgVD = null;
    GetLocation getLocation;

    /**
     * Each call creates a new GetLocation for this activity and asks it for a GPS fix on behalf of
     * the given driver.
     */
    public void writeLocation(XMCGVirtualDriver xmcgVD) {
        getLocation = new GetLocation(this);
        getLocation.locateGPS(xmcgVD);
    }

    /**
     * Keeps the driver for the later onActivityResult steps, then opens the camera.
     */
    public void takeAndUploadPhoto(XMCGVirtualDriver xmcgVD) {
        this.xmcgVD = xmcgVD;
        startCameraActivity();
    }

    public void serchAndUploadPhoto(XMCGVirtualDriver xmcgVD) {
        this.xmcgVD = xmcgVD;
        startSearchActivity();
    }

    /**
     * Opens the picker on external images; the result arrives as REQUEST_CODE_GALLERY.
     */
    public void startSearchActivity() {
        Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        startActivityForResult(intent, REQUEST_CODE_GALLERY); // 执行选择照片后回调
    }

    /**
     * Asks the camera to write camera.png in external storage; ProcessPhotoRunnable later reads
     * /sdcard/camera.png.
     */
    private void startCameraActivity() {
        File file = new File(Environment.getExternalStorageDirectory(), "camera.png");
        Uri uri = Uri.fromFile(file);

        // 指定开启系统相机的Action
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA); // 执行拍照后回调
    }

    /**
     * True for a gallery pick, false for a camera capture; set in onActivityResult and read when
     * the preview returns.
     */
    boolean pick = false;

    /**
     * Same steps as processPhotoHandler, reached from the gallery path.
     */
    final Handler previewPhotoHandler = new Handler() {
        public void handleMessage(Message msg) {
            dialog.dismiss();
            Intent intent = new Intent(ReceiverViewActivity.this, PhotoConfirm.class);
            intent.putExtra("filename", photoName);
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        }
    };

    /**
     * Gallery path: decodes the picked file, keeps its quality 20 JPEG bytes in photo and opens
     * the preview; no copy is saved, so photoName stays the picked file.
     */
    class PreviewPhotoRunnable implements Runnable {
        public void run() {
            Bitmap bitmap = BitmapFactory.decodeFile(photoName);
            photo = Bitmap2Bytes(bitmap);
            previewPhotoHandler.sendEmptyMessage(0);
        }
    }

    Runnable previewPhotoRunnable = new PreviewPhotoRunnable();
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothService mService;

    /**
     * Returns the first bonded device in the set's iteration order, or null when none are paired,
     * when the adapter is null (the NullPointerException is caught and logged) or on any other
     * failure.
     */
    public BluetoothDevice getRemoteDevice() {
        BluetoothDevice mBluetoothDevice = null;
        try {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Take the first paired device
                for (BluetoothDevice device : pairedDevices) {
                    mBluetoothDevice = device;
                    break;
                }
            }
        } catch (Exception e) {
            Log.i("BluetoothPrint", e + "");
        }
        return mBluetoothDevice;
    }

    /**
     * Callable from any thread; the data travels as message 999 to printHandler, which writes it
     * on the handler's thread.
     */
    public void doPrint(byte[] data) {
        Message message = new Message();
        message.what = 999;
        message.obj = data;
        printHandler.sendMessage(message);
    }

    /**
     * Also given to BluetoothService in onStart; it writes only message 999 and drops the data
     * when the adapter or the device is unset, as they are after onStop.
     */
    Handler printHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 999) {
                if (mBluetoothAdapter == null) {
                    // bluetooth is not available
                    return;
                }
                if (device == null) {
                    return;
                }
                byte[] data = (byte[]) msg.obj;
                mService.write(data);
            }
        }
    };

    /**
     * Gets the default adapter, which is null on devices without Bluetooth, and a new service on
     * each start; onStop stops it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mService = new BluetoothService(this, printHandler);

    }

    /**
     * Pauses rendering and tears down the Bluetooth state that onStart and onResume created.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (m_receiverView != null) {
            m_receiverView.stopRendering();
        }
        device = null;
        mBluetoothAdapter = null;
        if (mService != null) {
            mService.stop();
        }
    }

    /**
     * Refreshes the profile and resumes rendering only when a profile exists, then starts the
     * Bluetooth service when its state is 0 and connects to the first paired device.
     */
    public void onResume() {
        super.onResume();

        if (m_profileProxy != null) {
            m_profileProxy.refresh();

            if (m_receiverView != null) {
                m_receiverView.resumeRendering();
            }
        }
        if (mService != null && mService.getState() == 0) {
            try {
                mService.start();
            } catch (Exception e) {
                Log.i("BluetoothPrint", e + "");
            }
        }

        // device stays null when nothing is paired, so printHandler drops print jobs until a later
        // resume finds one.
        device = getRemoteDevice();
        if (device != null) {
            mService.connect(device);
        }
    }

   
    /**
     * Read in onCreate, before any settings change, so PreferencesActivity receives the values the
     * session started with.
     */
    private void readOriginalDatabaseValues() {
        m_originalSdCardSetting = m_profileProxy.getSDCardAccessLevel();
        m_originalScreenResSetting = m_profileProxy.getSessionResolution();
    }

    /**
     * Shows each key button whose bit is set in the key map and hides the rest. For example a map
     * of 7 (bits 1, 2 and 4) leaves only Alt, Alt+Tab and Copy visible; Alt+F4 uses 1073741824,
     * which is 2^30, the highest bit checked.
     */
    private void layoutExtendedKeyboard(View keyRow, long keyboardMap) {
        boolean bKeyEnabled;
        bKeyEnabled = (keyboardMap & 1L) != 0;
        keyRow.findViewById(R.id.btnAlt).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 1073741824L) != 0;
        keyRow.findViewById(R.id.btnAltF4).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 2L) != 0;
        keyRow.findViewById(R.id.btnAltTab).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 4L) != 0;
        keyRow.findViewById(R.id.btnCopy).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 8L) != 0;
        keyRow.findViewById(R.id.btnCtrlAltDel)
                .setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 16L) != 0;
        keyRow.findViewById(R.id.btnCtrEsc).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 32L) != 0;
        keyRow.findViewById(R.id.btnCut).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 64L) != 0;
        keyRow.findViewById(R.id.btnDel).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 128L) != 0;
        keyRow.findViewById(R.id.btnEnd).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 256L) != 0;
        keyRow.findViewById(R.id.btnEsc).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 512L) != 0;
        keyRow.findViewById(R.id.btnF1).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 1024L) != 0;
        keyRow.findViewById(R.id.btnF2).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 2048L) != 0;
        keyRow.findViewById(R.id.btnF3).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 4096L) != 0;
        keyRow.findViewById(R.id.btnF4).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 8192L) != 0;
        keyRow.findViewById(R.id.btnF5).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 16384L) != 0;
        keyRow.findViewById(R.id.btnF6).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 32768L) != 0;
        keyRow.findViewById(R.id.btnF7).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 65536L) != 0;
        keyRow.findViewById(R.id.btnF8).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 131072L) != 0;
        keyRow.findViewById(R.id.btnF9).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 262144L) != 0;
        keyRow.findViewById(R.id.btnF10).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 524288L) != 0;
        keyRow.findViewById(R.id.btnF11).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 1048576L) != 0;
        keyRow.findViewById(R.id.btnF12).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 2097152L) != 0;
        keyRow.findViewById(R.id.btnHome).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 4194304L) != 0;
        keyRow.findViewById(R.id.btnPgDown).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 8388608L) != 0;
        keyRow.findViewById(R.id.btnPgUp).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 16777216L) != 0;
        keyRow.findViewById(R.id.btnPaste).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 33554432L) != 0;
        keyRow.findViewById(R.id.btnRefresh).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 67108864L) != 0;
        keyRow.findViewById(R.id.btnSave).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 134217728L) != 0;
        keyRow.findViewById(R.id.btnSlideShow).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 268435456L) != 0;
        keyRow.findViewById(R.id.btnTab).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
        bKeyEnabled = (keyboardMap & 536870912L) != 0;
        keyRow.findViewById(R.id.btnUndo).setVisibility(bKeyEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates the key row into the scrolling strip, sets visibility from the key map, and gives
     * every key one click listener that passes the button id to ExtendedKeyboardHandler and one
     * touch listener that vibrates 40 ms on touch down. It needs m_profileProxy and the content
     * view, so onCreate calls it after setContentView.
     */
    private void setupExtendedKeyboard() {
        m_extendedKeyboard = (RelativeLayout) findViewById(R.id.citrixkeyboard);
        HorizontalScrollView keyRow = (HorizontalScrollView) m_extendedKeyboard
                .findViewById(R.id.extendedKeyButtons);
        m_extendedKeyboardView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.keyrow, null);

        keyRow.addView(m_extendedKeyboardView);

        m_extendedKeyboardHandler = new ExtendedKeyboardHandler();

        long keyboardMap = m_profileProxy.getExtendedKeyboardMap();
        layoutExtendedKeyboard(m_extendedKeyboardView, keyboardMap);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                m_extendedKeyboardHandler.handleKeystroke(v.getId(), m_receiverView.getHid());
            }
        };

        // Both the gesture listener and the touch listener return false, so the buttons still
        // receive their click after the vibration.
        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(40);
                return false;
            }
        });

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gd.onTouchEvent(event);
                return false;
            }
        };

        m_extendedKeyboardView.findViewById(R.id.btnAlt).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnAltF4).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnAltTab).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnCopy).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnCtrEsc).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnCtrlAltDel).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnCut).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnDel).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnEnd).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnEsc).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF1).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF10).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF11).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF12).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF2).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF3).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF4).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF5).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF6).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF7).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF8).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnF9).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnHome).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnPaste).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnPgDown).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnPgUp).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnRefresh).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnSave).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnSlideShow).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnTab).setOnClickListener(listener);
        m_extendedKeyboardView.findViewById(R.id.btnUndo).setOnClickListener(listener);

        m_extendedKeyboardView.findViewById(R.id.btnAlt).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnAltF4).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnAltTab).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnCopy).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnCtrEsc).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnCtrlAltDel).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnCut).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnDel).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnEnd).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnEsc).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF1).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF10).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF11).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF12).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF2).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF3).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF4).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF5).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF6).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF7).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF8).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnF9).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnHome).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnPaste).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnPgDown).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnPgUp).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnRefresh).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnSave).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnSlideShow).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnTab).setOnTouchListener(touchListener);
        m_extendedKeyboardView.findViewById(R.id.btnUndo).setOnTouchListener(touchListener);
    }

    /**
     * Starts the elapsed-time check first, then builds a profile proxy from the row id or the URI
     * extra; without a proxy the activity finishes and the process exits. With one, it sets up the
     * view, dialogs, zoom controls, overlays, timers and key row, then decides whether to connect
     * now or at the first size change.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.i("ReceiverView", "oncreate 方法 ");
        super.onCreate(savedInstanceState);
        ctx = this;
        rva = this;

        licMonitor();
        Intent intent = getIntent();
        m_profileId = intent.getIntExtra(INTENT_KEY_ROW_ID, -1);
        if (m_profileId != -1) {
            m_database = ProfileDatabase.openProfileDatabase(this);
            c = m_database.getProfile(m_profileId);
            // The activity manages the cursor's lifecycle; showKeyBoard and shouldShowBatchInput
            // read it later.
            startManagingCursor(c);

            try {
                // On an invalid profile the proxy stays null, and the else branch below ends the
                // process.
                m_profileProxy = ProfileProxyFactory.createProfileProxy(c);
            } catch (InvalidProfileException ipe) {
                ipe.printStackTrace();
            }
        } else {
            String relayMain = intent.getStringExtra(INTENT_KEY_URI);
            if (relayMain != null) {
                m_profileProxy = ProfileProxyFactory.createProfileProxy(relayMain);
            }
        }

        if (m_profileProxy != null) {
            m_bExtendedKeyboardEnabled = m_profileProxy.isExtendedKeyboardEnabled()
                    && m_profileProxy.getExtendedKeyboardMap() != 0;

            ClientName.getInstance().initialize(getContentResolver());
            m_handler = new Handler();
            m_actionListeners = new Vector<CtxActionListener>();
            m_icaFile = (InMemoryICAFile) intent
                    .getSerializableExtra(ReceiverViewActivity.INTENT_KEY_ICA_FILE);
            Log.i("draw", "m_icaFile" + m_icaFile);
            readOriginalDatabaseValues();
            // No title bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // setContentView must follow requestWindowFeature, which Android rejects once content
            // is set.
            setContentView(R.layout.receiverview);
            m_resources = getResources();
            // This cancelable dialog, with this activity as listener, is the one handed to the
            // dialog manager below.
            m_progressDialog = ProgressDialog.show(this, null,
                    m_resources.getString(R.string.strConnectionDialogMsg), true, true, this);
            m_receiverView = (ReceiverView) (findViewById(R.id.ReceiverView));
            m_receiverView.setKeepScreenOn(m_profileProxy.isKeepScreenOn());
            m_receiverView.setStartCentered(m_profileProxy.isStartCentered());
            m_receiverView.setInitialZoom(m_profileProxy.getInitialZoom());
            setRequiredScreenOrientation();
            m_zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
            m_zoomControls.setVisibility(View.INVISIBLE);

            // With multi-touch, no zoom listeners are attached and the scroll and fling callbacks
            // never show the zoom buttons.
            ScaleGestureHelper helper = ScaleGestureHelper.getInstance(this);
            m_bSupportsPinchAndZoom = helper.isMultiTouchSupported();

            if (!m_bSupportsPinchAndZoom) {
                m_zoomInClickListener = new zoomInClickListener();
                m_zoomOutClickListener = new zoomOutClickListener();
                m_zoomControls.setOnZoomInClickListener(m_zoomInClickListener);
                m_zoomControls.setOnZoomOutClickListener(m_zoomOutClickListener);
            }

            m_mouseFeedbackOverlay = (FadeableImage) findViewById(R.id.ImageTarget);
            m_mouseFeedbackOverlay.setStartAlpha(MOUSE_OVERLAY_START_ALPHA);
            m_mouseFeedbackOverlay.setStopalpha(MOUSE_OVERLAY_STOP_ALPHA);
            m_mouseFeedbackOverlay.setTransitionTime(MOUSE_OVERLAY_FADE_TIME);
            m_clickTimeoutOverlay = (ImageView) findViewById(R.id.clickTimerFeedback);
            // Both timers are non-daemon; the hide animation timer is replaced on each
            // startAnimationHideTimer call.
            m_requestLayoutTimer = new Timer("RequestLayoutTimer", false);
            m_hideAnimationTimer = new Timer("HideAnimationTimer", false);
            // Baseline for the orientation check in onSizeChanged.
            m_orientation = m_resources.getConfiguration().orientation;
            setupExtendedKeyboard();
            // Created after the progress dialog exists, so the manager starts out holding that
            // dialog.
            m_dialogManager = new AndroidDialogManager(this, this, m_handler, m_progressDialog);

            m_receiverView.setOnKeyListener(this);
            m_receiverView.setMotionEventListener(this);
            m_receiverView.setOnSizeChangedListener(this);

            // Resolutions 1 and 2 connect from onSizeChanged once the view has a size.
            int sesRes = m_profileProxy.getSessionResolution();
            if (sesRes != 1 && sesRes != 2) {
                launchConnection();
            }
            progress = ProgressDialog.show(this, "", "正在验证注册", true, false, null);
        } else {
            finish();

            // 强制退出程序
            System.exit(0);
        }

    }

    /**
     * Profile value 0 follows the sensor, 1 locks portrait and 2 locks landscape; other values
     * leave the current request unchanged.
     */
    private void setRequiredScreenOrientation() {
        int qcomScreenOrientation = m_profileProxy.getScreenOrientation();
        switch (qcomScreenOrientation) {
        case 0:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
        case 1:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 2:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }

    /**
     * Runs on the timer thread and posts the layout request to the UI handler, since views must be
     * touched on the UI thread.
     */
    private class RequestLayoutTask extends TimerTask {
        public void run() {
            m_handler.post(new Runnable() {
                public void run() {
                    m_receiverView.requestLayout();
                }
            });
        }
    }

    /**
     * Cancels any pending hide and schedules a new one 2500 ms out, so each press restarts the
     * full delay.
     */
    void startAnimationHideTimer() {

        if (m_hideAnimationTimer != null) {
            m_hideAnimationTimer.cancel();
        }

        m_hideAnimationTimer = new Timer("HideAnimationTimer", false);
        m_hideAnimationTimer.schedule(new HideAnimationTimerTask(), HIDE_ANIMATION_DELAY);
    }

    /**
     * On the UI thread, hides the press feedback, or, if a restart was flagged meanwhile, clears
     * the flag and waits another full delay.
     */
    private class HideAnimationTimerTask extends TimerTask {
        public void run() {
            m_handler.post(new Runnable() {
                public void run() {
                    if (!m_bRestartAnimationTimerOnFire) {
                        m_clickTimeoutOverlay.setVisibility(View.INVISIBLE);
                    } else {
                        m_bRestartAnimationTimerOnFire = false;
                        startAnimationHideTimer();
                    }
                }
            });
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Closes the profile database and stops Bluetooth, then ends the whole process, so nothing
     * else runs after onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (m_database != null) {
            m_database.close();
        }
        device = null;
        mBluetoothAdapter = null;
        if (mService != null) {
            mService.stop();
        }
        System.exit(0);

    }

    // Largest height loss seen in the current orientation, taken as the soft
    // keyboard height.
    private int softKeyboard_height = 0;

    /**
     * Called by the view. The first sizing (old size 0x0) launches the connection onCreate
     * deferred. Within one orientation a shrink is taken as the soft keyboard height, and growth
     * of at least two thirds of it as the keyboard closing, which hides the bars. Example: 1200 to
     * 700 records 500; then 700 to 1150 grows 450, at least 333, so both bars hide. With no height
     * recorded, any change that does not shrink the view also hides them.
     */
    public void onSizeChanged(int w, int h, int oldW, int oldH) {

        if (oldW == 0 && oldH == 0 && !m_bConnectionLaunched) {
            launchConnection();
        }

        int currentOrientation = m_resources.getConfiguration().orientation;

        if (currentOrientation != m_orientation) {
            m_orientation = currentOrientation;
            softKeyboard_height = 0;
        } else {
            if (h < oldH) {
                softKeyboard_height = Math.max(softKeyboard_height, oldH - h);
            }
            if ((h - oldH) >= ((softKeyboard_height * 2) / 3)) {
                m_bSystemSoftKeyboardShowing = false;
                hideExtendedKeyboard();
                hideBatchInput();
            }
        }
        // Allow for software keyboard to be hidden
        startRequestLayoutTimer(0);
    }

    private void startRequestLayoutTimer(int delay) {
        m_requestLayoutTimer.schedule(new RequestLayoutTask(), delay);
        // Also sets the flag updateTitle waits for; from then on it measures time from
        // licMonitor's start, not from this call.
        appValues.g_bLicMon_RUN = true;
    }

    /**
     * Sizes the session file from the profile, derives connection parameters for a 1024x768
     * request, creates the profile and engine, links canvas, view and display, installs a
     * display-off listener that closes the canvas, creates the input dispatcher and connects.
     * Parse and localizable errors close the dialog and show a toast; other exceptions propagate
     * to the caller.
     */
    public void launchConnection() {
        m_bConnectionLaunched = true;
        Platform.readFeatures();
        Localization.initResourceBundle();

        try {
            // prior to setting the display resolution, need to free memory.
            System.gc();
            adjustIcaFileDimensionsBasedOnScreenPreference();

            CtxDimension requestedSessionSize = new CtxDimension(DEFAULT_SESSION_WIDTH,
                    DEFAULT_SESSION_HEIGHT);
            String[] connectionParameters = m_icaFile.getConnectionParameters(requestedSessionSize);
            m_profile = ICAApplication.createNewProfile(connectionParameters);
            Localization.configureLocale(m_profile);
            Localization.initResourceBundle(); // Reset after configuring the
                                               // locale.
            m_engine = new Engine();
            m_engine.setProfile(m_profile);
            m_engine.setHandler(m_handler);
            m_engine.setContext(this);
            m_canvas = ICACanvas.getInstance(m_profile);
            m_canvas.setMaximumSessionSize(MAXIMUM_SESSION_H_RES, MAXIMUM_SESSION_V_RES);
            m_canvas.setPreferredSessionSize(requestedSessionSize.width, requestedSessionSize.height);
            m_canvas.addSizeChangeListener(m_receiverView);
            // The view receives both the canvas's size-change events and the canvas itself.
            m_canvas.setSurfaceView(m_receiverView);

            m_receiverView.setIcaCanvas(m_canvas);
            m_display = new Display("ICA Connection", m_canvas, m_dialogManager, new Handler(),
                    this, new StatusDisplay() {

                        // Records the SSL state for getEncryptString and the settings intent.
                        public void notifySSL(boolean sslConnectionEnabled) {
                            m_sslConnectionEnabled = sslConnectionEnabled;
                        }

                        public void notifyZL(boolean zlibCompressionEnabled) {
                        }

                    });
            m_display.setPreferredProgressMonitor(this);
            m_engine.setDisplay(m_display);
            m_engine.addDisplayStateListener(new DisplayStateListener() {
                public void displayFullScreen(DisplayStateEvent evt) {
                }

                // When the display goes off the canvas is closed and memory reclaimed; m_canvas
                // keeps its reference here.
                public void displayOff(DisplayStateEvent evt) {
                    if (m_canvas != null) {
                        m_canvas.close();
                        System.gc();
                    }
                }

                public void displaySeamless(DisplayStateEvent evt) {
                }

                public void displayWindowed(DisplayStateEvent evt) {
                }

                public boolean preDisplayChange(DisplayStateEvent evt) {
                    return false;
                }
            });
            // hid exists only from this point on; batch input and the key row send through it.
            hid = new AndroidHidDispatcher();
            m_receiverView.setHid(hid);
            m_engine.setHIDDispatcher(hid);
            m_engine.connect();
        } catch (IniFileException e) {
            reportLaunchFailure(e);
        } catch (LocalizableException e) {
            reportLaunchFailure(e);
        }
    }

    /**
     * Logs the failure, closes the connection dialog from the posted runnable and shows the
     * exception text as a long toast.
     */
    private void reportLaunchFailure(Exception e) {
        e.printStackTrace();
        dismissProgress();
        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the desired session size of the ICA file from the profile's session
     * resolution setting and the current orientation.
     */
    private void adjustIcaFileDimensionsBasedOnScreenPreference() {
        // Case 0 uses 1024x768, swapped in portrait; 1 uses the display width and height minus the
        // visible frame's top (1080x1920 with a 60 px top gives 1080x1860); 2 uses the view size
        // when wider than tall, else the display; 3, 4 and 5 use 1280x800, 800x600 and 600x400,
        // swapped in portrait. The case is also sent to the view and kept in isAutoAdapter; other
        // values change nothing.
        switch (m_profileProxy.getSessionResolution()) {
        case 0:
            if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                m_icaFile.setDesiredHRes(768);
                m_icaFile.setDesiredVRes(1024);
            } else if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                m_icaFile.setDesiredHRes(DEFAULT_SESSION_WIDTH);
                m_icaFile.setDesiredVRes(DEFAULT_SESSION_HEIGHT);
            }

            m_receiverView.setSessionResolution(0);
            isAutoAdapter = 0;

            break;
        case 1:
            WindowManager manage = getWindowManager();
            android.view.Display myscreen_display = manage.getDefaultDisplay();
            int myscreenHeight = myscreen_display.getHeight();
            int myscreenWidth = myscreen_display.getWidth();

            Rect frame = new Rect();
            m_receiverView.getWindowVisibleDisplayFrame(frame);

            m_icaFile.setDesiredHRes(myscreenWidth);
            m_icaFile.setDesiredVRes(myscreenHeight - frame.top);
            Log.i("onsize 11", "11" + myscreenWidth + "  " + myscreenHeight);
            m_receiverView.setSessionResolution(1);
            isAutoAdapter = 1;
            break;
        case 2:
            int oldV = m_receiverView.getHeight();
            int oldH = m_receiverView.getWidth();
            // Case 2 falls back to the full display size when the view is not laid out yet (0x0)
            // or is taller than wide.
            if (oldH > oldV) {
                m_icaFile.setDesiredHRes(oldH);
                m_icaFile.setDesiredVRes(oldV);
            } else {
                WindowManager s = getWindowManager();
                android.view.Display display = s.getDefaultDisplay();
                int screenHeight = display.getHeight();
                int screenWidth = display.getWidth();

                Rect rect = new Rect();
                m_receiverView.getWindowVisibleDisplayFrame(rect);

                m_icaFile.setDesiredHRes(screenWidth);
                m_icaFile.setDesiredVRes(screenHeight);

            }

            m_receiverView.setSessionResolution(2);
            isAutoAdapter = 2;
            break;
        case 3:
            if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                m_icaFile.setDesiredHRes(1280);
                m_icaFile.setDesiredVRes(800);
            } else if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                m_icaFile.setDesiredHRes(800);
                m_icaFile.setDesiredVRes(1280);
            }

            m_receiverView.setSessionResolution(3);
            isAutoAdapter = 3;

            break;
        case 4:
            if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                m_icaFile.setDesiredHRes(800);
                m_icaFile.setDesiredVRes(600);
            } else if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                m_icaFile.setDesiredHRes(600);
                m_icaFile.setDesiredVRes(800);
            }

            m_receiverView.setSessionResolution(4);
            isAutoAdapter = 4;

            break;
        case 5:
            // These lines run before the orientation branches, so 600x400 is the default that
            // the branches below replace.
            m_icaFile.setDesiredHRes(600);
            m_icaFile.setDesiredVRes(400);
            if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                m_icaFile.setDesiredHRes(600);
                m_icaFile.setDesiredVRes(400);
            } else if (m_resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                m_icaFile.setDesiredHRes(400);
                m_icaFile.setDesiredVRes(600);
            }
            m_receiverView.setSessionResolution(5);
            isAutoAdapter = 5;
            break;
        }

    }

    /**
     * Last resolution case chosen at launch; onConfigurationChanged uses it to pick the size after
     * rotation. Starts at 0.
     */
    private int isAutoAdapter = 0;

    /**
     * Hides every input bar, then asks the engine for the size matching isAutoAdapter in the new
     * orientation; for example case 3 becomes 1280x800 in landscape and 800x1280 in portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int keyboardConfigChanged = newConfig.keyboard;
        m_receiverView.setIsConfigurationChanged(true);
        // A hidden hardware keyboard with no extended keyboard marks the system keyboard as not
        // showing, so the hide call below is skipped.
        if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES
                && !m_bExtendedKeyboardEnabled) {
            m_bSystemSoftKeyboardShowing = false;

        }
        if (m_bSystemSoftKeyboardShowing) {
            hideSystemSoftKeyboard();
        }
        if (m_bBatchInputShowing) {
            hideBatchInput();
        }
        if (m_bExtendedKeyboardShown) {
            hideExtendedKeyboard();
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (isAutoAdapter) {
            case 0:
                my_ddw_zoom = true;
                processAutoResulation(DEFAULT_SESSION_WIDTH, DEFAULT_SESSION_HEIGHT);

                break;
            case 1:

                WindowManager manage = getWindowManager();
                android.view.Display myscreen_display = manage.getDefaultDisplay();

                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int itop = frame.top;
                my_ddw_zoom = true;
                Log.i("ReceiverView",
                        "-------- 横屏  " + myscreen_display.getWidth() + " "
                                + (myscreen_display.getHeight() - itop));
                processAutoResulation(myscreen_display.getWidth(), myscreen_display.getHeight()
                        - itop);

                break;

            case 2:
                // Same rule as case 2 at launch, with the sizes read from the view as it is when
                // this callback runs.
                int oldV = m_receiverView.getHeight();
                int oldH = m_receiverView.getWidth();
                if (oldH > oldV) {
                    processAutoResulation(oldH, oldV);
                } else {
                    WindowManager s = getWindowManager();
                    android.view.Display display = s.getDefaultDisplay();
                    int screenHeight = display.getHeight();
                    int screenWidth = display.getWidth();

                    Rect rect = new Rect();
                    m_receiverView.getWindowVisibleDisplayFrame(rect);

                    processAutoResulation(screenWidth, screenHeight);
                }

                break;
            case 3:
                processAutoResulation(1280, 800);
                break;
            case 4:
                processAutoResulation(800, 600);

                break;
            case 5:
                processAutoResulation(600, 400);

                break;
            }

        }

        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("test", "竖屏");
            switch (isAutoAdapter) {
            case 0:
                my_ddw_zoom = true;
                // Portrait case 0 swaps the defaults to 768x1024.
                processAutoResulation(DEFAULT_SESSION_HEIGHT, DEFAULT_SESSION_WIDTH);

                break;
            case 1:

                WindowManager manage = getWindowManager();
                android.view.Display myscreen_display = manage.getDefaultDisplay();

                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int itop = frame.top;
                my_ddw_zoom = true;
                Log.i("ReceiverView",
                        "-------- 竖屏  " + myscreen_display.getWidth() + " "
                                + (myscreen_display.getHeight() - itop));
                processAutoResulation(myscreen_display.getWidth(), myscreen_display.getHeight()
                        - itop);

                break;
            case 2:

                int oldV = m_receiverView.getHeight();
                int oldH = m_receiverView.getWidth();
                if (oldH > oldV) {
                    processAutoResulation(oldH, oldV);
                } else {
                    WindowManager s = getWindowManager();
                    android.view.Display display = s.getDefaultDisplay();
                    int screenHeight = display.getHeight();
                    int screenWidth = display.getWidth();

                    Rect rect = new Rect();
                    m_receiverView.getWindowVisibleDisplayFrame(rect);
                    processAutoResulation(screenWidth, screenHeight);
                }

                break;
            case 3:
                processAutoResulation(800, 1280);

                break;
            case 4:
                processAutoResulation(600, 800);

                break;
            case 5:
                processAutoResulation(400, 600);

                break;
            }
        }
    }

    /**
     * Sends the size to the engine; with no engine, before launchConnection or after disconnect,
     * it does nothing, and when not connected the request is dropped after logging.
     */
    private void processAutoResulation(int width, int height) {
        CtxDimension d = new CtxDimension(width, height);

        try {
            if (m_engine != null) {
                m_engine.setResolution(d);
            }
        } catch (NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops rendering, closes the canvas and disconnects the engine, nulling both so a second call
     * skips them.
     */
    public void disconnect() {
        m_receiverView.stopRendering();
        if (m_engine != null) {
            if (m_canvas != null) {
                m_canvas.close();
                m_canvas = null;
            }

            m_engine.disconnect();
            m_engine = null;
        }

    }

    /**
     * Handles back on the session view. A long press asks the engine to log out, with Alt+F4 when
     * unsupported, and returns false. A short press hides the input bars, then quits at once or
     * asks first. Other keys return false so the view handles them.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean bResult = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.isLongPress()) {
            try {
                m_engine.logoutRequest();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                m_extendedKeyboardHandler.sendAltF4(m_receiverView.getHid());
            } catch (NotConnectedException e) {
                e.printStackTrace();
            }

            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN && !event.isLongPress()) {
            if (m_bExtendedKeyboardShown) {
                hideExtendedKeyboard();
            }
            if (m_bBatchInputShowing) {
                hideBatchInput();
            }
            // The profile's askBeforeExiting setting decides between quitting at once and asking
            // first. Both paths kill the process after finish().
            int askBeforeExiting = m_profileProxy.bAskBeforeExiting() ? 1 : 0;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (askBeforeExiting == 0) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());

                    // 强制退出程序
                    System.exit(0);

                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.exitAffirm_title)
                            .setMessage(R.string.exitAffirm)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                // Exit confirmed: log out or send Alt+F4, then finish and end the
                                // process.
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        m_engine.logoutRequest();
                                    } catch (UnsupportedOperationException e) {
                                        e.printStackTrace();
                                        m_extendedKeyboardHandler.sendAltF4(m_receiverView.getHid());
                                    } catch (NotConnectedException e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                }
                            }).show();
                }
                bResult = true;
            } else {
                bResult = true;
            }
        }
        return bResult;
    }


    /**
     * Exit prompt that disconnects and finishes without ending the process; the negative button
     * only closes the dialog.
     */
    private void displayAskBeforeExitPrompt() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setTitle(R.string.askBeforeExitTitle);
        dlg.setView(CenteredAlertDialogView.getAlertDialogMessageView(this,
                R.string.askBeforeExitMessage));
        Resources r = getResources();
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.strExit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                        finish();
                    }
                });

        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.strCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        dlg.show();

    }

    /**
     * Shows the gestures guide layout in a dialog with no title or message.
     */
    private void showGesturesGuide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.gesturesguide, null);
        builder.setTitle(null);
        builder.setMessage(null);
        builder.setView(v);
        builder.show();
    }

    /**
     * Each tap, click, double tap and scroll callback hides the press feedback ring that
     * onShowPress started.
     */
    public void onSingleTapUp(int x, int y) {
        m_clickTimeoutOverlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels any pending hide and shows zoom controls, only without multi-touch, and scrollbars
     * for the fling; onFlingStop then starts the 2000 ms hide timer.
     */
    public void onFlingStart() {
        m_bRestartTimerOnFire = false;
        if (m_hideZoomControlTimer != null) {
            m_hideZoomControlTimer.cancel();
            m_hideZoomControlTimer = null;
        }
        if (!m_zoomControls.isShown() && !m_bSupportsPinchAndZoom) {
            m_zoomControls.show();
        }
        m_receiverView.enableScrollbars();
    }

    public void onFlingStop() {
        m_bRestartTimerOnFire = false;
        startTimer(ZOOMCONTROL_HIDE_TIMEOUT);
    }

    /**
     * While dragging only the feedback ring is hidden. After a non-drag scroll, a pending hide
     * timer is flagged to restart rather than replaced; otherwise a new 2000 ms timer starts.
     */
    public void onScroll(boolean bDragging) {
        m_clickTimeoutOverlay.setVisibility(View.INVISIBLE);
        if (!bDragging) {
            if (m_hideZoomControlTimer != null) {
                m_bRestartTimerOnFire = true;
            } else {
                startTimer(ZOOMCONTROL_HIDE_TIMEOUT);
            }
            if (!m_zoomControls.isShown() && !m_bSupportsPinchAndZoom) {
                m_zoomControls.show();
                m_receiverView.enableScrollbars();
            }

        }
    }

    /**
     * Replaces the hide timer with a new one, since a cancelled Timer accepts no tasks.
     */
    private void startTimer(long timeOut) {
        if (m_hideZoomControlTimer != null) {
            m_hideZoomControlTimer.cancel();
        }
        m_hideZoomControlTimer = new Timer("ZoomControlHideTimer", false);
        m_hideZoomControlTimer.schedule(new PostMotionTimerTask(), timeOut);
    }

    /**
     * Moves the overlay so its centre lands on the click point: the previous offset is undone
     * first, then the new one applied. For example a 40 px overlay clicked at (100, 60) is offset
     * by (80, 40).
     */
    private void displayMouseFeedbackAtClickPoint(int xClick, int yClick) {
        m_mouseFeedbackOverlay.offsetLeftAndRight(-1 * m_overlayLastXOffset);
        m_mouseFeedbackOverlay.offsetTopAndBottom(-1 * m_overlayLastYOffset);
        m_overlayLastXOffset = xClick - m_mouseFeedbackOverlay.getWidth() / 2;
        m_overlayLastYOffset = yClick - m_mouseFeedbackOverlay.getHeight() / 2;
        m_mouseFeedbackOverlay.offsetLeftAndRight(m_overlayLastXOffset);
        m_mouseFeedbackOverlay.offsetTopAndBottom(m_overlayLastYOffset);
        m_mouseFeedbackOverlay.show();
        m_mouseFeedbackOverlay.hide();
    }

    public void onDoubleClick(int x, int y) {
        m_clickTimeoutOverlay.setVisibility(View.INVISIBLE);
        displayMouseFeedbackAtClickPoint(x, y);
    }

    public void onDoubleTapEvent() {
        m_clickTimeoutOverlay.setVisibility(View.INVISIBLE);
    }

    public void onRightClick(int x, int y) {
        m_clickTimeoutOverlay.setVisibility(View.INVISIBLE);
        displayMouseFeedbackAtClickPoint(x, y);
    }

    public void onSingleLeftClick(int x, int y) {
        m_clickTimeoutOverlay.setVisibility(View.INVISIBLE);
        displayMouseFeedbackAtClickPoint(x, y);
    }

    /**
     * Centers a 110 dp square press animation on the point; at density 2.0 it is 220 px wide and
     * placed at (x - 110, y - 110). The hide timer removes it after 2500 ms.
     */
    public void onShowPress(int x, int y) {
        final float scale = getResources().getDisplayMetrics().density;
        int width = (int) (110 * scale);

        int radius = width / 2;

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, width, x
                - radius, y - radius);
        m_clickTimeoutOverlay.setLayoutParams(params);
        m_clickTimeoutOverlay.setBackgroundResource(R.drawable.clickfeedback);
        m_clickFeedbackAnim = (AnimationDrawable) m_clickTimeoutOverlay.getBackground();
        m_clickTimeoutOverlay.setVisibility(View.VISIBLE);
        m_clickFeedbackAnim.setVisible(true, true);
        startAnimationHideTimer();
    }

    /**
     * On the UI thread, hides zoom controls and scrollbars and clears the timer field, or restarts
     * the 2000 ms wait if a scroll flagged it.
     */
    private class PostMotionTimerTask extends TimerTask {
        public void run() {
            m_handler.post(new Runnable() {
                public void run() {
                    if (!m_bRestartTimerOnFire) {
                        if (!m_bSupportsPinchAndZoom && m_zoomControls.isShown()) {
                            m_zoomControls.hide();
                        }
                        m_receiverView.disableScrollbars();
                        m_hideZoomControlTimer = null;
                    } else {
                        m_bRestartTimerOnFire = false;
                        startTimer(ZOOMCONTROL_HIDE_TIMEOUT);
                    }
                }
            });
        }
    }

    /**
     * Zooms the view in; when the view reports that no further zoom in is possible the button is
     * disabled and the controls stay 3000 ms instead of 2000. Zoom out is re-enabled after any
     * zoom in.
     */
    private class zoomInClickListener implements View.OnClickListener {
        public void onClick(View v) {
            boolean bEnableZoomIn = m_receiverView.zoomIn();
            m_zoomControls.setIsZoomInEnabled(bEnableZoomIn);
            m_zoomControls.setIsZoomOutEnabled(true);
            startTimer(bEnableZoomIn ? ZOOMCONTROL_HIDE_TIMEOUT : ZOOMCONTROL_HIDE_EXTENDED_TIMEOUT);
            m_zoomControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of the zoom-in listener: disables zoom out at its limit, re-enables zoom in and
     * restarts the hide timer.
     */
    private class zoomOutClickListener implements View.OnClickListener {
        public void onClick(View v) {
            boolean bEnableZoomOut = m_receiverView.zoomOut();
            m_zoomControls.setIsZoomOutEnabled(bEnableZoomOut);
            m_zoomControls.setIsZoomInEnabled(true);
            startTimer(bEnableZoomOut ? ZOOMCONTROL_HIDE_TIMEOUT : ZOOMCONTROL_HIDE_EXTENDED_TIMEOUT);
            m_zoomControls.setVisibility(View.VISIBLE);
        }
    }
}
