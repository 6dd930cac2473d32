/*
 * Drives the PNAgent activity under Robolectric against a SiteServer started fresh for each test
 * with two users and three published apps. The tests cover sign-in, folder browsing, search,
 * favourites, expired-password changes, launches, home-screen shortcuts and error dialogs. Each
 * test stores a profile row in ProfileDatabase pointing at the site and starts PNAgent with that
 * row and a password. waitFor then pumps the main looper until a condition holds, and dialogs are
 * recognised by their title. The Apps tab is built by hand and handed the list through the
 * PNAgentBackplane instance, which also carries favourites, shortcuts and launches, so listeners
 * added to it are removed before a test ends.
 */
package com.pelvaro.client.pnagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.pnagent.activities.AppListActivity;
import com.pelvaro.client.pnagent.contenthandlers.AppEnumXmlHandler;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.stubs.site.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Sign-in, browsing and launch against the stand-in published-apps site (stubs/.../site/SiteServer). */
@RunWith(RobolectricTestRunner.class)
public class PNAgentSiteTest {

    /**
     * Started in startSite and stopped in stopSite, so every test sees the same users and apps
     * with nothing left over from an earlier test.
     */
    private SiteServer m_site;
    /**
     * Row of the profile most recently created by openProfile; the favourites and shortcut tests
     * look the profile up by it.
     */
    private long m_row;
    /**
     * The URL new profiles point at; a test may change it before calling openProfile, as
     * addressWithNoSiteSaysInvalidAddress does.
     */
    private String m_address;

    @Before
    public void startSite() throws Exception {
        // Pipe-separated records. A user line gives name, domain, password and an optional expired
        // mark. An app line gives internal name, display name, folder, icon format and
        // description. Notepad and Calculator share the Office folder and Paint has none, so the
        // top level lists Office and Paint. Only Calculator's description holds the FEATURED
        // keyword.
        List<String> data = Arrays.asList(
                "user|alice|CORP|secret",
                "user|bob|CORP|oldpw|expired",
                "app|Notepad|Notepad|Office|legacy|Plain text editor",
                "app|Calc|Calculator|Office|new|KEYWORDS: FEATURED",
                "app|Paint|Paint||new|Drawing program");
        m_site = new SiteServer(0, data, "127.0.0.1", 27494);
        m_site.start();
        // Read after start so the URL holds the port the server actually listens on.
        m_address = m_site.getUrl();
    }

    @After
    public void stopSite() {
        m_site.stop();
    }

    private PNAgent openProfile(String password) {
        // The first user with a password choice; tests that pass the matching password sign in
        // without a prompt.
        return openProfile("alice", password);
    }

    private PNAgent openProfile(String user, String password) {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        // The profile name Site is what signedInApps later looks for at the end of the activity
        // title.
        long row = db.createProfileEntry("Site", user, "", "CORP", m_address, false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        db.close();
        m_row = row;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PNAgent.class);
        // The activity reads the row id as an int extra, so the long row is narrowed here.
        i.putExtra(PNAgent.DB_ROW_ID_KEY, (int) row);
        i.putExtra(PNAgent.INTENT_PASSWORD_KEY, password.toCharArray());
        // setup runs the activity through create, start and resume, which is where the sign-in
        // against the site begins.
        return Robolectric.buildActivity(PNAgent.class, i).setup().get();
    }

    /**
     * Polls for up to 20 s, idling the main looper before each check so work posted by background
     * tasks gets to run on it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // A last idle and check, so a condition that turned true during the final sleep still
        // passes; the failure message names the latest dialog's title to show where the flow
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out; last dialog " + (ShadowDialog.getLatestDialog() == null ? null : shadowOf(ShadowDialog.getLatestDialog()).getTitle()), condition.getAsBoolean());
    }

    /**
     * Collects the display name of every adapter item, folders included; an unset adapter gives an
     * empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int k = 0; a != null && k < a.getCount(); k++) {
            names.add(((PublishedEntity) a.getItem(k)).getName());
        }
        return names;
    }

    /**
     * Waits until the sign-in has shown the tabs, then opens the Apps tab's activity as the
     * TabHost would (Robolectric does not start LocalActivityManager children) and lets the
     * backplane hand it the list.
     */
    private static ListView signedInAppsList(PNAgent agent) throws InterruptedException {
        return signedInApps(agent).getListView();
    }

    private static AppListActivity signedInApps(PNAgent agent) throws InterruptedException {
        // The title gains the profile name once sign-in has put up the tabs, which is the signal
        // that an app list exists.
        waitFor(() -> String.valueOf(agent.getTitle()).endsWith(" - Site"));
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // Fired after the activity is set up, so the new activity is among those handed the list.
        PNAgentBackplane.getInstance().notifyAppListAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        return apps;
    }

    @Test
    public void signInListsTheApps() throws Exception {
        PNAgent agent = openProfile("secret");
        List<String> names = rows(signedInAppsList(agent));
        // Office is a folder row and Paint a top-level app; Notepad and Calculator are not
        // expected here, being inside Office.
        assertTrue(names.toString(), names.contains("Office"));
        assertTrue(names.toString(), names.contains("Paint"));
        assertTrue(m_site.requestLog.toString(), m_site.requestLog.contains("GET /citrix/pnagent/config.xml"));
        assertTrue(m_site.requestLog.contains("POST /citrix/pnagent/enum.aspx"));
    }

    @Test
    public void foldersAndIconsInBothFormats() throws Exception {
        PNAgent agent = openProfile("secret");
        ListView list = signedInAppsList(agent);
        // Clicking the folder row replaces the list's contents with the folder's two apps in the
        // same ListView.
        int office = rows(list).indexOf("Office");
        list.performItemClick(null, office, office);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = rows(list);
        assertEquals(2, names.size());
        PublishedApplication legacy = (PublishedApplication) list.getAdapter().getItem(names.indexOf("Notepad"));
        PublishedApplication fresh = (PublishedApplication) list.getAdapter().getItem(names.indexOf("Calculator"));
        // Notepad is served in the legacy icon format and Calculator in the new one, so a bitmap
        // from each proves both formats decode.
        assertNotNull("legacy icon", legacy.getLegacyIcon().getIconBitmap());
        assertNotNull("new icon", fresh.getNewIcon().getIconBitmap());
    }

    @Test
    public void searchFiltersAcrossFolders() throws Exception {
        PNAgent agent = openProfile("secret");
        AppListActivity apps = signedInApps(agent);
        android.widget.EditText box = (android.widget.EditText) apps.findViewById(com.tallenia.emass.R.id.searchBox);
        box.setText("calc");
        shadowOf(Looper.getMainLooper()).idle();
        // The lowercase query still finds Calculator, which sits inside Office, from the top
        // level, so the match ignores case and folders.
        assertEquals(Arrays.asList("Calculator"), rows(apps.getListView()));
    }

    @Test
    public void failedCredentialsInTheNFuseBody() throws Exception {
        // The list is written to the cache file and parsed from there; an NFuse error found in
        // the cached list drops it and asks for the password again.
        m_site.setEnumErrorsInBody(true);
        PNAgent agent = openProfile("wrong");
        // The enter-password prompt, unlike wrongPasswordGivesBadCredentialsPrompt, where the same
        // wrong password gives the failed-credentials dialog.
        String title = agent.getString(com.tallenia.emass.R.string.strEnterPassword);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
    }

    /** The enumeration reply's reader: a folder entry after an app, and an indented error body. */
    @Test
    public void enumerationReplyWithFolderAndIndentedError() throws Exception {
        ArrayList<PublishedEntity> apps = new ArrayList<>();
        // An app entry followed by a folder entry; the handler appends only the app to the list it
        // was given.
        parse("<NFuseProtocol version=\"5.1\"><ResponseAppData><AppData type=\"app\"><InName>Paint</InName>"
                + "<FName>Paint</FName><ClientType>ica30</ClientType></AppData>"
                + "<AppData type=\"folder\"><FName>Tools</FName></AppData></ResponseAppData></NFuseProtocol>", apps);
        assertEquals(1, apps.size());
        assertEquals("Paint", apps.get(0).getName());
        // The newline before the closing ResponseError tag is the indentation; the error id must
        // still read back without it.
        AppEnumXmlHandler h = parse("<NFuseProtocol version=\"5.1\"><ResponseAppData><ResponseError>"
                + "<ErrorId>failed-credentials</ErrorId>\n</ResponseError></ResponseAppData></NFuseProtocol>", new ArrayList<>());
        assertEquals("failed-credentials", h.getErrorInformation().getErrorString());
    }

    private static AppEnumXmlHandler parse(String xml, ArrayList<PublishedEntity> apps) throws Exception {
        // A plain SAX reader built here, so the handler is tested alone, with no site or activity
        // involved.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        AppEnumXmlHandler h = new AppEnumXmlHandler();
        h.setAllApplicationArrayList(apps);
        reader.setContentHandler(h);
        reader.parse(new InputSource(new StringReader(xml)));
        return h;
    }

    @Test
    public void favouritesAddRemoveAndFeatured() throws Exception {
        PNAgent agent = openProfile("secret");
        ListView list = signedInAppsList(agent);
        PublishedApplication paint = (PublishedApplication) list.getAdapter().getItem(rows(list).indexOf("Paint"));
        // Added through the backplane, then checked both in the agent's memory and in the
        // profile's rows in the database.
        PNAgentBackplane.getInstance().favoriteCreated(paint);
        assertEquals(1, agent.getAllFavorites().size());
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        // Queried by the row openProfile stored, proving the favourite was persisted and not only
        // held in memory.
        android.database.Cursor c = db.getAllFavoritesForProfile((int) m_row);
        assertEquals(1, c.getCount());
        c.close();
        PNAgentBackplane.getInstance().favoriteRemoved(paint);
        assertEquals(0, agent.getAllFavorites().size());
        c = db.getAllFavoritesForProfile((int) m_row);
        assertEquals(0, c.getCount());
        c.close();
        db.close();
        // Featured comes from the FEATURED keyword, which only Calculator carries, so the list has
        // one entry.
        assertEquals(1, agent.getAllFeatured().size());
        assertEquals("Calculator", agent.getAllFeatured().get(0).getName());
    }

    @Test
    public void expiredPasswordIsChanged() throws Exception {
        // The expired user's stored password, which the site still accepts for the change request.
        PNAgent agent = openProfile("bob", "oldpw");
        changeExpiredPassword(agent, "oldpw", "newpw");
        // Polls the site's own user record, so the pass shows the change request reached the
        // server.
        waitFor(() -> "newpw".equals(m_site.getUser("bob").password));
        assertTrue(m_site.requestLog.contains("POST /citrix/pnagent/changepassword.aspx"));
        // the sign-in goes on with the new password straight to the app list
        assertTrue(rows(signedInAppsList(agent)).contains("Paint"));
    }

    @Test
    public void wrongPasswordGivesBadCredentialsPrompt() throws Exception {
        PNAgent agent = openProfile("wrong");
        // With the error reported normally, the failed-credentials dialog is expected rather than
        // the enter-password prompt seen in failedCredentialsInTheNFuseBody.
        String title = agent.getString(com.tallenia.emass.R.string.NFuseFailedCredentialsErrorTitle);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        assertTrue(m_site.requestLog.contains("POST /citrix/pnagent/enum.aspx"));
    }

    @Test
    public void launchingAnAppStartsTheSessionWithTheIcaFile() throws Exception {
        PNAgent agent = openProfile("secret");
        ListView list = signedInAppsList(agent);
        int pos = rows(list).indexOf("Paint");
        // Passes the row's view when the list has a child at that position, else null, as
        // performItemClick takes either.
        list.performItemClick(list.getChildCount() > pos ? list.getChildAt(pos) : null, pos, pos);
        waitFor(() -> shadowOf(agent).peekNextStartedActivity() != null);
        Intent started = shadowOf(agent).getNextStartedActivity();
        assertEquals(ReceiverViewActivity.class.getName(), started.getComponent().getClassName());
        // The literal key here matches the ReceiverViewActivity.INTENT_KEY_ICA_FILE constant used
        // in launchHandsTheStoredProfileSettingsToTheSession.
        InMemoryICAFile ica = (InMemoryICAFile) started.getSerializableExtra("IntentKeyIcaFile");
        assertNotNull(ica);
        // m_address is private in InMemoryICAFile, so it is read through reflection; it must equal
        // the host and port the site was given.
        Field address = InMemoryICAFile.class.getDeclaredField("m_address");
        address.setAccessible(true);
        assertEquals("127.0.0.1:27494", address.get(ica));
        assertTrue(m_site.requestLog.contains("POST /citrix/pnagent/launch.aspx"));
    }

    /**
     * Reads the shortcut cookie stored in the profile row; moveToFirst assumes the row exists.
     */
    private static int storedCookie(long row) {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        android.database.Cursor c = db.getProfile((int) row);
        c.moveToFirst();
        int cookie = c.getInt(c.getColumnIndex(ProfileDatabase.COLUMN_SHORTCUT_COOKIE));
        c.close();
        db.close();
        return cookie;
    }

    private static PNAgent launchUri(String uri) {
        // ACTION_VIEW with the URI as data and PNAgent set explicitly as the target, the way a
        // home-screen shortcut would open it.
        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
        i.setClass(RuntimeEnvironment.getApplication(), PNAgent.class);
        return Robolectric.buildActivity(PNAgent.class, i).setup().get();
    }

    private static void waitForDialog(String title) throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
    }

    /** YES on the password-expired prompt, then the change-password dialog filled and sent. */
    private static void changeExpiredPassword(PNAgent agent, String oldPassword, String newPassword) throws InterruptedException {
        // YES is the positive button; after the click, an idle lets the change-password dialog
        // appear before it is read as the latest dialog.
        waitForDialog(agent.getString(com.tallenia.emass.R.string.passwordExpired));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog change = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) change.findViewById(com.tallenia.emass.R.id.oldPasswordEdit)).setText(oldPassword);
        ((android.widget.EditText) change.findViewById(com.tallenia.emass.R.id.newPasswordEdit)).setText(newPassword);
        ((android.widget.EditText) change.findViewById(com.tallenia.emass.R.id.confirmNewPasswordEdit)).setText(newPassword);
        change.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int enumCount() {
        int n = 0;
        // Counts enumeration requests so far, holding the log's lock while iterating.
        synchronized (m_site.requestLog) {
            for (String r : m_site.requestLog) if (r.equals("POST /citrix/pnagent/enum.aspx")) n++;
        }
        return n;
    }

    @Test
    public void refreshFromTheMenuEnumeratesAgain() throws Exception {
        PNAgent agent = openProfile("secret");
        signedInApps(agent);
        // Taken after the first sign-in's enumeration, so the final check counts only the refresh.
        int before = enumCount();
        // A one-element array so the lambda can set the flag.
        boolean[] done = {false};
        AppListAvailableListener l = () -> done[0] = true;
        PNAgentBackplane.getInstance().addAppListAvailableListener(l);
        try {
            // onOptionsItemSelected returns true only when the refresh item was handled.
            assertTrue(agent.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.tallenia.emass.R.id.menuRefreshAppList)));
            waitFor(() -> done[0]); // the refreshed list arrives; no task is left running
        } finally {
            // Removed in finally because the backplane instance outlives the test, and a stale
            // listener would fire in later tests.
            PNAgentBackplane.getInstance().removeAppListAvailableListener(l);
        }
        assertEquals(before + 1, enumCount());
    }

    @Test
    public void passwordExpiredOnRefreshIsChangedAndTheListEnumeratedAgain() throws Exception {
        PNAgent agent = openProfile("secret");
        signedInApps(agent);
        // Marked expired only after sign-in, so the refresh is the first request to meet it.
        m_site.getUser("alice").expired = true;
        boolean[] done = {false};
        AppListAvailableListener l = () -> done[0] = true;
        PNAgentBackplane.getInstance().addAppListAvailableListener(l);
        try {
            assertTrue(agent.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.tallenia.emass.R.id.menuRefreshAppList)));
            changeExpiredPassword(agent, "secret", "newpw");
            waitFor(() -> done[0]); // after the change the list is enumerated again, nothing launched
        } finally {
            PNAgentBackplane.getInstance().removeAppListAvailableListener(l);
        }
        assertEquals("newpw", m_site.getUser("alice").password);
        // After the change the flow must return to enumeration, not go on to a launch.
        assertTrue(!m_site.requestLog.contains("POST /citrix/pnagent/launch.aspx"));
    }

    /** An Apps tab that has been destroyed is no longer handed the list. */
    @Test
    public void destroyedAppListIsNoLongerHandedTheList() throws Exception {
        PNAgent agent = openProfile("secret");
        // An Apps tab built and destroyed before sign-in has produced any list.
        org.robolectric.android.controller.ActivityController<AppListActivity> gone =
                Robolectric.buildActivity(AppListActivity.class).setup();
        ListView goneList = gone.get().getListView();
        gone.pause().stop().destroy();
        assertTrue(rows(signedInAppsList(agent)).contains("Paint"));
        // The destroyed tab's list stays empty while the new tab receives Paint, so the backplane
        // no longer hands the list to activities that have been destroyed.
        assertTrue(rows(goneList).toString(), rows(goneList).isEmpty());
    }

    @Test
    public void copyToHomeScreenBroadcastsALaunchAppShortcut() throws Exception {
        PNAgent agent = openProfile("secret");
        ListView list = signedInAppsList(agent);
        PublishedApplication paint = (PublishedApplication) list.getAdapter().getItem(rows(list).indexOf("Paint"));
        PNAgentBackplane.getInstance().createHomeScreenAppShortcut(paint);
        Intent sent = null;
        // The application's broadcasts are scanned and the last install-shortcut intent is kept.
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())) sent = b;
        assertNotNull(sent);
        Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String uri = target.getDataString();
        // pid is the profile row, inname and fname are the app's names, and the cookie must be the
        // one stored in that profile.
        assertEquals("citrixreceiver://launchapp?pid=" + m_row + "&inname=Paint&fname=Paint&shortcutCookie=" + storedCookie(m_row), uri);
    }

    /** A launch URI without the profile's shortcut cookie is refused; with it the app starts. */
    @Test
    public void launchAppUriStartsTheSession() throws Exception {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        // Made without starting PNAgent, so the URI launches are the only route into this profile.
        long row = db.createProfileEntry("Site", "alice", "", "CORP", m_address, false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        db.close();
        int cookie = storedCookie(row);
        PNAgent foreign = launchUri("citrixreceiver://launchapp?pid=" + row + "&inname=Paint&fname=Paint&shortcutCookie=0&p=secret");
        waitForDialog(foreign.getString(com.tallenia.emass.R.string.invalidAppLaunchUriTitle));
        // The refused URI must not reach the site's launch endpoint.
        assertTrue(!m_site.requestLog.contains("POST /citrix/pnagent/launch.aspx"));

        // Same URI with the stored cookie; the password travels in p, so no prompt is needed.
        PNAgent agent = launchUri("citrixreceiver://launchapp?pid=" + row + "&inname=Paint&fname=Paint&shortcutCookie=" + cookie + "&p=secret");
        waitFor(() -> shadowOf(agent).peekNextStartedActivity() != null);
        Intent started = shadowOf(agent).getNextStartedActivity();
        assertEquals(ReceiverViewActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getSerializableExtra("IntentKeyIcaFile"));
        assertTrue(m_site.requestLog.contains("POST /citrix/pnagent/launch.aspx"));
    }

    @Test
    public void addressWithNoSiteSaysInvalidAddress() throws Exception {
        // Points the profile at a path the site does not serve.
        m_address = m_site.getUrl() + "/nosite/config.xml";
        PNAgent agent = openProfile("secret");
        waitForDialog(agent.getString(com.tallenia.emass.R.string.strPnAgentInvalidAddressTitle));
    }

    @Test
    public void removedAppOffersRefresh() throws Exception {
        PNAgent agent = openProfile("secret");
        ListView list = signedInAppsList(agent);
        PublishedApplication paint = (PublishedApplication) list.getAdapter().getItem(rows(list).indexOf("Paint"));
        // Removes Paint from the site's private app list after the client has listed it, so the
        // client still offers an app the site no longer has.
        Field apps = SiteServer.class.getDeclaredField("m_apps");
        apps.setAccessible(true);
        ((List<?>) apps.get(m_site)).removeIf(a -> ((SiteServer.App) a).inName.equals("Paint"));
        PNAgentBackplane.getInstance().launchApplication(paint);
        waitForDialog(agent.getString(com.tallenia.emass.R.string.strPnAgent500ApplicationRemovedTitle));
    }

    @Test
    public void backUpFolderClearsSearchAndAsksBeforeExit() throws Exception {
        PNAgent agent = openProfile("secret");
        AppListActivity apps = signedInApps(agent);
        ListView list = apps.getListView();
        List<String> top = rows(list);
        int office = top.indexOf("Office");
        // Opens the Office folder, whose two apps replace the top-level rows.
        list.performItemClick(null, office, office);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(list).size());
        android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
        // Inside a folder, back moves up and reports the key handled.
        assertTrue(apps.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back)); // up to the parent
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top, rows(list));
        android.widget.EditText box = (android.widget.EditText) apps.findViewById(com.tallenia.emass.R.id.searchBox);
        box.setText("calc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Calculator"), rows(apps.getListView()));
        // With search text present, back clears the text before doing anything else.
        assertTrue(apps.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back)); // clears the search
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", box.getText().toString());
        assertEquals(top, rows(apps.getListView()));
        box.setText("paint");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Paint"), rows(apps.getListView()));
        // The clear button empties the box and restores the full top-level list, as back does.
        apps.findViewById(com.tallenia.emass.R.id.btnClearSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", box.getText().toString());
        assertEquals(top, rows(apps.getListView()));
        // At the top level with no search, back asks before leaving.
        assertTrue(apps.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back)); // at the top: ask first
        waitForDialog(agent.getString(com.tallenia.emass.R.string.promptForAppListExitTitle));
        android.app.AlertDialog exit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // NEGATIVE dismisses the prompt and leaves the activity running.
        exit.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); // never confirm
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!exit.isShowing() && !apps.isFinishing());
    }

    @Test
    public void removingAFavouriteAsksFirst() throws Exception {
        PNAgent agent = openProfile("secret");
        ListView list = signedInAppsList(agent);
        PublishedApplication paint = (PublishedApplication) list.getAdapter().getItem(rows(list).indexOf("Paint"));
        PNAgentBackplane.getInstance().favoriteCreated(paint);
        com.pelvaro.client.pnagent.activities.FavoritesActivity favs =
                Robolectric.buildActivity(com.pelvaro.client.pnagent.activities.FavoritesActivity.class).setup().get();
        assertEquals(Arrays.asList("Paint"), rows(favs.getListView()));
        // The menu item is given a context-menu info at position 0, which is Paint, the only
        // favourite.
        favs.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(com.tallenia.emass.R.id.removeFromFavorites) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        waitForDialog(agent.getString(com.tallenia.emass.R.string.confirmFavoriteDeleteTitle));
        // Deletion waits for the confirmation dialog's positive button.
        assertEquals(1, agent.getAllFavorites().size()); // nothing removed before confirming
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, agent.getAllFavorites().size());
        // The favourites tab's adapter is emptied too, not only the agent's list.
        assertEquals(0, favs.getListView().getAdapter().getCount());
    }

    @Test
    public void launchHandsTheStoredProfileSettingsToTheSession() throws Exception {
        // Settings stored for the profile before the launch: read-only SD card, resolution 4, zoom 2.
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        int row = (int) db.createProfileEntry("Site", "alice", "", "CORP", m_address, false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        db.setSdCardAccessLevel(row, 2);
        db.setSessionResolution(row, 4);
        db.setInitialZoom(row, 2);
        db.close();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PNAgent.class);
        i.putExtra(PNAgent.DB_ROW_ID_KEY, row);
        i.putExtra(PNAgent.INTENT_PASSWORD_KEY, "secret".toCharArray());
        PNAgent agent = Robolectric.buildActivity(PNAgent.class, i).setup().get();
        ListView list = signedInAppsList(agent);
        int pos = rows(list).indexOf("Paint");
        list.performItemClick(list.getChildCount() > pos ? list.getChildAt(pos) : null, pos, pos);
        waitFor(() -> shadowOf(agent).peekNextStartedActivity() != null);
        Intent started = shadowOf(agent).getNextStartedActivity();
        // SD card access travels in the ICA file: the session's connection parameters carry it.
        InMemoryICAFile ica = (InMemoryICAFile) started.getSerializableExtra(ReceiverViewActivity.INTENT_KEY_ICA_FILE);
        // getConnectionParameters takes a screen size, here 1024 by 768; drive access arrives as
        // two flags in the parameters.
        List<String> params = Arrays.asList(ica.getConnectionParameters(new com.pelvaro.client.graphics.CtxDimension(1024, 768)));
        assertTrue(params.toString(), params.contains("-DriveEnabled:true") && params.contains("-DriveWriteAccess:false"));
        // Resolution and zoom: the session opens the profile row named by the intent, as onCreate does.
        assertEquals(row, started.getIntExtra(ReceiverViewActivity.INTENT_KEY_ROW_ID, -1));
        db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        android.database.Cursor c = db.getProfile(started.getIntExtra(ReceiverViewActivity.INTENT_KEY_ROW_ID, -1));
        com.pelvaro.client.profilemanager.profileproxy.ProfileProxy proxy =
                com.pelvaro.client.profilemanager.profileproxy.ProfileProxyFactory.createProfileProxy(c);
        assertEquals(4, proxy.getSessionResolution());
        assertEquals(2, proxy.getInitialZoom());
        c.close();
        db.close();
    }
}
