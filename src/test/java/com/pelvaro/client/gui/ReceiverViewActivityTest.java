package com.pelvaro.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.global.CustomDialog;
import com.pelvaro.client.global.appValues;
import com.pelvaro.client.pnagent.PNAgent;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.activities.AppListActivity;
import com.pelvaro.client.pnagent.activities.PreferencesActivity;
import com.pelvaro.client.pnagent.activities.PreferencesInSessionTest;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.stubs.session.SessionServer;
import com.pelvaro.stubs.site.SiteServer;
import com.tallenia.emass.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * ReceiverViewActivity itself, started with the intent a launch gives (published-apps stand-in,
 * whose ICA file names the session stand-in). The activity's exit paths end the process
 * (onDestroy, the licence exit timer): no test destroys the activity, and the static exit timer
 * is swapped for one that records what it is asked to run and runs nothing. The activity class
 * is instrumented so that its System.currentTimeMillis reads Robolectric's clock, which the
 * licence monitor's 90 s limit is then counted on; this also gives its static timers a sandbox
 * of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelvaro.client.gui.ReceiverViewActivity")
public class ReceiverViewActivityTest {

    private SiteServer site;
    private SessionServer server;
    private ReceiverViewActivity activity;
    private ActivityController<ReceiverViewActivity> controller;
    private final List<Long> exitDelays = new CopyOnWriteArrayList<>();
    private int savedId;
    private ReceiverViewActivity savedRva;

    @Before
    public void setUp() throws Exception {
        savedId = appValues.getID();
        savedRva = ReceiverViewActivity.rva;
        setExitTimer(new Timer(true) {
            @Override
            public void schedule(TimerTask task, long delay) {
                exitDelays.add(delay);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            // Stop the session and the activity's timers without destroying it.
            // Not while a session thread waits in AndroidDialogManager's error dialog: an interrupt
            // there ends in System.exit.
            if (!threadIn("coreShowDialog")) {
                try { activity.disconnect(); } catch (Throwable t) { }
            }
            for (Field f : ReceiverViewActivity.class.getDeclaredFields()) {
                if (f.getType() == Timer.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Timer t = (Timer) f.get(activity);
                    if (t != null) t.cancel();
                }
            }
        }
        // The licence monitor's static timer is cancelled on a refusal; a fresh one for the next
        // activity in this JVM. The exit timer gets a fresh real one back.
        ReceiverViewActivity.mTimer1.cancel();
        ReceiverViewActivity.mTimer1 = new Timer(true);
        setExitTimer(new Timer(true));
        appValues.setID(savedId);
        appValues.g_bLicMon_RUN = false;
        ReceiverViewActivity.rva = savedRva;
        if (server != null) server.close();
        if (site != null) site.stop();
    }

    private static boolean threadIn(String method) {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) if (e.getMethodName().equals(method)) return true;
        }
        return false;
    }

    private int count(String hexPrefix) {
        int n = 0;
        for (byte[] c : server.received) if (SessionServer.toHex(c, 0, c.length).startsWith(hexPrefix)) n++;
        return n;
    }

    private static void setExitTimer(Timer t) throws Exception {
        Field f = ReceiverViewActivity.class.getDeclaredField("mTimerExit");
        f.setAccessible(true);
        Timer old = (Timer) f.get(null);
        f.set(null, t);
        if (old != null) old.cancel();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out: " + what, condition.getAsBoolean());
    }

    /**
     * Signs in to the site stand-in, taps an app and starts ReceiverViewActivity with the intent
     * PNAgent hands over (ICA file naming the session stand-in, the profile row).
     */
    private ReceiverViewActivity launch(SessionServer session) throws Exception {
        return launch(session, ProfileDatabase.RESOLUTION_SCREEN);
    }

    /** As above, with the profile's session resolution setting stored before the launch. */
    private ReceiverViewActivity launch(SessionServer session, int resolution) throws Exception {
        site = new SiteServer(0, Arrays.asList("user|alice|CORP|secret", "app|Paint|Paint||new|Drawing program"),
                "127.0.0.1", session.getPort());
        site.start();
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        int row = (int) db.createProfileEntry("Site", "alice", "", "CORP", site.getUrl(), false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        db.setSessionResolution(row, resolution);
        db.close();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PNAgent.class);
        i.putExtra(PNAgent.DB_ROW_ID_KEY, row);
        i.putExtra(PNAgent.INTENT_PASSWORD_KEY, "secret".toCharArray());
        PNAgent agent = Robolectric.buildActivity(PNAgent.class, i).setup().get();
        waitFor("signed in", () -> String.valueOf(agent.getTitle()).endsWith(" - Site"));
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        PNAgentBackplane.getInstance().notifyAppListAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = apps.getListView();
        ListAdapter a = list.getAdapter();
        int pos = -1;
        for (int k = 0; a != null && k < a.getCount(); k++) {
            if ("Paint".equals(((PublishedEntity) a.getItem(k)).getName())) pos = k;
        }
        list.performItemClick(list.getChildCount() > pos ? list.getChildAt(pos) : null, pos, pos);
        waitFor("launch", () -> shadowOf(agent).peekNextStartedActivity() != null);
        Intent started = shadowOf(agent).getNextStartedActivity();
        assertEquals(ReceiverViewActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(ReceiverViewActivity.class, started);
        activity = controller.setup().get();
        return activity;
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        }
        return null;
    }

    @Test(timeout = 120000)
    public void licenceRefusalShowsTheDialogAndSchedulesTheExit() throws Exception {
        // The ICA file asks for basic encryption (level 1); the stand-in refuses on CFLIC.
        server = new SessionServer(0, true, 1);
        server.start();
        ReceiverViewActivity rva = launch(server);
        assertNotNull("connected", server.waitEvent("connected", 20000));
        waitFor("licence dialog", () -> shown(CustomDialog.class) != null);
        TextView text = shown(CustomDialog.class).findViewById(R.id.text);
        assertEquals(rva.getString(R.string.LicVerifyDeny), text.getText().toString());
        // The licence monitor sees the refusal and asks the exit timer for System.exit 7 s later.
        waitFor("exit scheduled", () -> !exitDelays.isEmpty());
        assertEquals(Long.valueOf(7000), exitDelays.get(0));
        assertEquals(appValues.g_nID_STOP, appValues.getID());
    }

    @Test(timeout = 120000)
    public void silentLicenceServiceShowsTheDialogAfter90Seconds() throws Exception {
        // The stand-in sends nothing on CFLIC here: the monitor's own 90 s limit applies, counted
        // on Robolectric's clock (the activity class is instrumented, see @Config).
        server = new SessionServer(0, false, 1);
        server.start();
        ReceiverViewActivity rva = launch(server);
        waitFor("graphics init ack", () -> count("3A 05 00 15") > 0);
        assertTrue("counting from the first layout", appValues.g_bLicMon_RUN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(88));
        Thread.sleep(2500); // one 2 s tick of the monitor
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no dialog before 90 s", null, shown(CustomDialog.class));
        assertTrue(ReceiverViewActivity.progress.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("licence dialog", () -> shown(CustomDialog.class) != null);
        assertEquals(rva.getString(R.string.LicConAgengError),
                ((TextView) shown(CustomDialog.class).findViewById(R.id.text)).getText().toString());
        assertTrue("verifying dialog gone", !ReceiverViewActivity.progress.isShowing());
        waitFor("exit scheduled", () -> !exitDelays.isEmpty());
        assertEquals(Long.valueOf(7000), exitDelays.get(0));
    }

    /** Opens Settings from the in-session menu as the user does; returns the request. */
    private ShadowActivity.IntentForResult openSettingsFromMenu(ReceiverViewActivity rva) {
        Menu menu = new RoboMenu(rva);
        rva.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menuItemSettings);
        assertNotNull("Settings in the in-session menu", item);
        assertTrue(rva.onOptionsItemSelected(item));
        return shadowOf(rva).getNextStartedActivityForResult();
    }

    @Test(timeout = 120000)
    public void inSessionSettingsOpenForResultAndTheSessionKeepsItsOriginalValues() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new SessionServer(0, false, 1);
        server.start();
        ReceiverViewActivity rva = launch(server);
        waitFor("graphics init ack", () -> count("3A 05 00 15") > 0);
        // The key row follows the profile's key map (a new profile's has Tab, not F1 or Save).
        assertEquals(View.VISIBLE, rva.findViewById(R.id.btnTab).getVisibility());
        assertEquals(View.GONE, rva.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.GONE, rva.findViewById(R.id.btnF1).getVisibility());

        ShadowActivity.IntentForResult req = openSettingsFromMenu(rva);
        assertEquals(PreferencesActivity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(0, req.requestCode); // EDIT_SETTINGS
        assertEquals(1, req.intent.getIntExtra("launchedInSessionKey", 0));
        assertEquals(rva.getString(R.string.strEncryptionLevel, rva.getString(R.string.strEncryptionLevelBasic)),
                req.intent.getStringExtra("encryptionKey"));
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, req.intent).setup().get();
        // Connection properties show the server name that the server sent as client data (CTXSRVR).
        Dialog props = PreferencesInSessionTest.click((DialogPreference) prefs.findPreference("connectionPropertiesPreference"));
        assertEquals(java.net.InetAddress.getLocalHost().getHostName(),
                ((TextView) props.findViewById(R.id.serverAddress)).getText().toString());
        props.dismiss();
        String note = prefs.getString(R.string.effectiveNextConnection);
        ListPreference res = (ListPreference) prefs.findPreference("sessionResolutionKey");
        ListPreference sd = (ListPreference) prefs.findPreference("allowSdCardAccessKey");
        res.setValue(prefs.getString(R.string.largeResolution));
        sd.setValue(prefs.getString(R.string.readAccess));
        ((CheckBoxPreference) prefs.findPreference("strF1")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("strTab")).setChecked(false);
        ((ListPreference) prefs.findPreference("displayOrientationKey")).setValue(prefs.getString(R.string.landscapeOrientation));
        assertEquals(prefs.getString(R.string.largeResolution) + " " + note, res.getSummary().toString());
        assertEquals(prefs.getString(R.string.readAccess) + " " + note, sd.getSummary().toString());
        // Back closes Settings (no result set) and returns to the session.
        prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(prefs.isFinishing());
        shadowOf(rva).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // onActivityResult reloads the profile: the key row shows F1, not Tab, the orientation is
        // set ...
        assertEquals(View.VISIBLE, rva.findViewById(R.id.btnF1).getVisibility());
        assertEquals(View.GONE, rva.findViewById(R.id.btnTab).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rva.getRequestedOrientation());
        // ... while the running session keeps the resolution and SD access it started with: no
        // size is sent, and Settings opened again still compares with the original values.
        assertEquals(0, count("3A 4C 00 19"));
        ShadowActivity.IntentForResult again = openSettingsFromMenu(rva);
        assertEquals(ProfileDatabase.RESOLUTION_SCREEN, again.intent.getIntExtra("originalSesResSettingKey", -1));
        assertEquals(0, again.intent.getIntExtra("originalSdCardSettingKey", -1));
        PreferencesActivity prefs2 = Robolectric.buildActivity(PreferencesActivity.class, again.intent).setup().get();
        assertEquals(prefs2.getString(R.string.largeResolution) + " " + note,
                prefs2.findPreference("sessionResolutionKey").getSummary().toString());
    }

    @Test(timeout = 120000)
    public void closeAppSendsAltF4AndCloseAllAppsSendsTheLogoutRequest() throws Exception {
        server = new SessionServer(0, false, 1);
        server.start();
        ReceiverViewActivity rva = launch(server);
        waitFor("graphics init ack", () -> count("3A 05 00 15") > 0);
        Menu menu = new RoboMenu(rva);
        rva.onCreateOptionsMenu(menu);
        // Close app: Alt (8) down, F4 (14) down, F4 up, Alt up.
        assertTrue(rva.onOptionsItemSelected(menu.findItem(R.id.menuItemCloseApp)));
        waitFor("Alt+F4", () -> count("3C 03 00 03 08 00") == 1);
        assertEquals(1, count("3C 03 00 02 0E 00"));
        // Close all apps: the seamless driver writes its logout command (33 00 00) on its channel.
        assertTrue(rva.onOptionsItemSelected(menu.findItem(R.id.menuItemCloseAllApps)));
        waitFor("logout request", () -> {
            for (byte[] c : server.received) {
                String h = SessionServer.toHex(c, 0, c.length);
                if ((c[0] & 0xF0) == 0x30 && h.endsWith(" 33 00 00")) return true;
            }
            return false;
        });
        assertEquals("no second Alt+F4", 1, count("3C 03 00 03 08 00"));
    }

    @Test(timeout = 120000)
    public void rotationAsksTheServerForTheNewResolution() throws Exception {
        server = new SessionServer(0, false, 1);
        server.offerResize = true; // graphics INIT version 3 listing capability 8
        server.start();
        // Large resolution: 800x1280 in portrait, 1280x800 in landscape.
        ReceiverViewActivity rva = launch(server, ProfileDatabase.RESOLUTION_LARGE);
        waitFor("graphics init ack", () -> count("3A 05 00 15 01") > 0);
        Configuration before = new Configuration(rva.getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_PORTRAIT, before.orientation);

        RuntimeEnvironment.setQualifiers("+land");
        // The manifest lets the activity handle these itself (the window configuration bit,
        // 0x20000000, never recreates); anything else would recreate it, and onDestroy ends the
        // process.
        int handled = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_KEYBOARD_HIDDEN | ActivityInfo.CONFIG_KEYBOARD | 0x20000000;
        Configuration now = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, now.orientation);
        assertEquals(0, before.diff(now) & ~handled);
        controller.configurationChange();

        // Landscape: 1280x800 in a capabilities update; the stand-in answers with a new INIT at
        // that size, which the client acks and takes as its session size.
        waitFor("capabilities update", () -> !server.resizeRequests.isEmpty());
        assertEquals("1280x800", server.resizeRequests.get(0)[0] + "x" + server.resizeRequests.get(0)[1]);
        waitFor("second init ack", () -> count("3A 05 00 15 02") > 0);
        ReceiverView view = rva.findViewById(R.id.ReceiverView);
        waitFor("session size", () -> sessionWidth(view) == 1280);
    }

    private static int sessionWidth(ReceiverView v) {
        try {
            Field f = ReceiverView.class.getDeclaredField("m_sessionWidth");
            f.setAccessible(true);
            return f.getInt(v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches a session, drops its connection as a failed network does and returns the countdown
     * dialog that AppReconnector shows; events from before the drop are cleared.
     */
    private AlertDialog droppedSessionReconnectDialog() throws Exception {
        server = new SessionServer(0, false, 1);
        server.start();
        launch(server);
        waitFor("graphics init ack", () -> count("3A 05 00 15") == 1);
        server.drop();
        server.events.clear();
        // The transport sees a reset: state 5, AppReconnector shows its countdown dialog.
        waitFor("reconnect dialog", () -> reconnectDialog() != null);
        return reconnectDialog();
    }

    @Test(timeout = 120000)
    public void droppedConnectionOffersReconnectAndReachesANewSession() throws Exception {
        AlertDialog dlg = droppedSessionReconnectDialog();
        TextView msg = dlg.findViewById(R.id.reconnectMessage);
        assertEquals(String.format(activity.getString(R.string.reconnectMessage), 30), msg.getText().toString());
        dlg.findViewById(R.id.connectButton).performClick(); // connect now
        assertNotNull("second session", server.waitEvent("connected", 20000));
        waitFor("second graphics init ack", () -> count("3A 05 00 15") == 2);
        // The drop closed the canvas (display off); the new session draws the red box again.
        waitFor("screen drawn again", () -> canvasPixel(5, 5) == 0xFF0000);
    }

    @Test(timeout = 120000)
    public void cancelledReconnectEndsTheCountdownAndDoesNotReconnect() throws Exception {
        droppedSessionReconnectDialog().findViewById(R.id.cancelButton).performClick();
        // The countdown no longer holds the serial AsyncTask executor: a later task runs at once.
        java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                ran.countDown();
                return null;
            }
        }.execute();
        assertTrue("a later AsyncTask waited for the countdown", ran.await(5, java.util.concurrent.TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, reconnectDialog());
        assertEquals(null, server.waitEvent("detect", 1000));
    }

    /** The session's pixel at (x,y) as the activity's canvas last got it (64-pixel rows), or -1. */
    private int canvasPixel(int x, int y) {
        try {
            Field f = ReceiverViewActivity.class.getDeclaredField("m_canvas");
            f.setAccessible(true);
            ICACanvas canvas = (ICACanvas) f.get(activity);
            int[] px = canvas == null ? null : canvas.getPixels();
            return px == null || px.length < 64 * 48 ? -1 : px[y * 64 + x] & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test(timeout = 120000)
    public void keyboardFromTheActivityReachesTheServer() throws Exception {
        server = new SessionServer(0, false, 1);
        server.start();
        ReceiverViewActivity rva = launch(server);
        waitFor("graphics init ack", () -> count("3A 05 00 15") > 0);
        // The key row's Tab (shown by a new profile's key map): special key 2 down, then up.
        rva.findViewById(R.id.btnTab).performClick();
        waitFor("Tab", () -> keys().size() == 2);
        // Batch input: each character of the field as a unicode key down and up; the field empties.
        rva.showBatchInput();
        EditText field = rva.findViewById(R.id.batch_input_et);
        field.setText("hi");
        rva.findViewById(R.id.batch_input_btn).performClick();
        assertEquals("", field.getText().toString());
        waitFor("batch input", () -> keys().size() == 6);
        // Soft keyboard: text the IME commits through the view's input connection.
        ReceiverView view = rva.findViewById(R.id.ReceiverView);
        assertTrue(view.onCreateInputConnection(new EditorInfo()).commitText("Z", 1));
        waitFor("committed text", () -> keys().size() == 8);
        assertEquals(Arrays.asList("3C 03 00 02 02 00", "3C 03 00 03 02 00",
                "3C 03 00 00 68 00", "3C 03 00 01 68 00", "3C 03 00 00 69 00", "3C 03 00 01 69 00",
                "3C 03 00 00 5A 00", "3C 03 00 01 5A 00"), keys());
    }

    @Test(timeout = 120000)
    public void launchAppUriSessionShowsTheKeyboardAndAsksBeforeExit() throws Exception {
        // A launchapp URI naming server, user and app (no stored profile): the session has no
        // profile row, and its settings come from the URI.
        server = new SessionServer(0, false, 1);
        server.start();
        site = new SiteServer(0, Arrays.asList("user|alice|CORP|secret", "app|Paint|Paint||new|Drawing program"),
                "127.0.0.1", server.getPort());
        site.start();
        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("citrixreceiver://launchapp?s="
                + java.net.URLEncoder.encode(site.getUrl(), "UTF-8") + "&u=alice&d=CORP&inname=Paint&askexit=1"));
        i.setClass(RuntimeEnvironment.getApplication(), PNAgent.class);
        PNAgent agent = Robolectric.buildActivity(PNAgent.class, i).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.passwordCollectionBox)).setText("secret");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("launch", () -> shadowOf(agent).peekNextStartedActivity() != null);
        Intent started = shadowOf(agent).getNextStartedActivity();
        assertEquals(-1, started.getIntExtra(ReceiverViewActivity.INTENT_KEY_ROW_ID, -1));
        controller = Robolectric.buildActivity(ReceiverViewActivity.class, started);
        ReceiverViewActivity rva = activity = controller.setup().get();
        waitFor("graphics init ack", () -> count("3A 05 00 15") > 0);
        Menu menu = new RoboMenu(rva);
        rva.onCreateOptionsMenu(menu);
        assertTrue(rva.onOptionsItemSelected(menu.findItem(R.id.menuItemShowKeyboard)));
        // Back (not a long press) asks first, as the URI's askexit says; the dialog is left open.
        View view = rva.findViewById(R.id.ReceiverView);
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(rva.getString(R.string.exitAffirm_title), String.valueOf(shadowOf(ask).getTitle()));
        assertTrue(!rva.isFinishing());
    }

    /** The key (3C) or mouse (0D) packets the stand-in received, in order, as hex. */
    private List<String> packets(int command) {
        List<String> k = new java.util.ArrayList<>();
        for (byte[] c : server.received) if (c[0] == command) k.add(SessionServer.toHex(c, 0, c.length));
        return k;
    }

    private List<String> keys() { return packets(0x3C); }

    private static void touch(View v, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static float viewFloat(ReceiverView v, String name) {
        try {
            Field f = ReceiverView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getFloat(v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test(timeout = 120000)
    public void touchModesAndZoomFromTheActivityReachTheServer() throws Exception {
        server = new SessionServer(0, false, 1);
        server.start();
        ReceiverViewActivity rva = launch(server);
        waitFor("graphics init ack", () -> count("3A 05 00 15") > 0);
        ReceiverView view = rva.findViewById(R.id.ReceiverView);
        waitFor("session size", () -> sessionWidth(view) == 64);
        // The 64x48 session sits centred at 1x in the 320x470 view: view (160,235) is session
        // (32,24), which the packets scale to 0x8000.
        assertEquals(320, view.getWidth());
        assertEquals(470, view.getHeight());
        assertEquals(-128f, viewFloat(view, "m_scrollX"), 1e-4);
        assertEquals(-211f, viewFloat(view, "m_scrollY"), 1e-4);
        // Double tap: a click, then a press with the double-click bit (0x80) and a release.
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, 160, 235);
        touch(view, t, MotionEvent.ACTION_UP, 160, 235);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // within the double-tap window
        t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, 160, 235);
        touch(view, t, MotionEvent.ACTION_UP, 160, 235);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("double click", () -> packets(0x0D).size() == 4);

        // Mouse mode from the menu: a drag moves the pointer (status 1) instead of panning.
        Menu menu = new RoboMenu(rva);
        rva.onCreateOptionsMenu(menu);
        assertTrue(rva.onOptionsItemSelected(menu.findItem(R.id.menuItemShowMouse)));
        t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, 160, 235);
        touch(view, t, MotionEvent.ACTION_MOVE, 176, 247);
        touch(view, t, MotionEvent.ACTION_MOVE, 184, 253);
        touch(view, t, MotionEvent.ACTION_UP, 184, 253);
        waitFor("moves", () -> packets(0x0D).size() == 6);
        assertEquals(Arrays.asList("0D 00 80 00 80 02", "0D 00 80 00 80 04", "0D 00 80 00 80 82",
                "0D 00 80 00 80 04", "0D 00 C0 00 C0 01", "0D 00 E0 00 E0 01"), packets(0x0D));
        assertEquals("no pan", -128f, viewFloat(view, "m_scrollX"), 1e-4);
        // Scroll mode from the menu: a drag puts the pointer under the finger, then turns the
        // wheel, which the stand-in does not offer (no IntelliMouseCap): nothing more is sent.
        assertTrue(rva.onOptionsItemSelected(menu.findItem(R.id.menuItemToggleScrollMode)));
        t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, 160, 255);
        touch(view, t, MotionEvent.ACTION_MOVE, 160, 230); // session (32,19)
        touch(view, t, MotionEvent.ACTION_MOVE, 160, 215);
        touch(view, t, MotionEvent.ACTION_UP, 160, 215);
        waitFor("pointer under the finger", () -> packets(0x0D).size() == 7);
        assertEquals("0D 00 80 55 65 01", packets(0x0D).get(6));
        assertEquals(0, packets(0x3D).size());

        // Zoom buttons (this device has no multitouch): in to 1.25x, out to the 1x floor, where
        // the zoom-out button is disabled.
        ViewGroup zoom = rva.findViewById(R.id.zoomcontrols);
        View zoomOut = zoom.getChildAt(0), zoomIn = zoom.getChildAt(1);
        zoomIn.performClick();
        assertEquals(1.25f, viewFloat(view, "m_scale"), 1e-4);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertTrue(zoomOut.isEnabled());
        zoomOut.performClick();
        assertEquals(1.0f, viewFloat(view, "m_scale"), 1e-4);
        assertTrue(!zoomOut.isEnabled());
        assertTrue(zoomIn.isEnabled());
    }

    private static AlertDialog reconnectDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.connectButton) != null) return (AlertDialog) d;
        }
        return null;
    }
}
