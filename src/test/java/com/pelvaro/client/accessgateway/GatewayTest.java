/*
 * Each test starts a GatewayServer for one edition and auth mode, then drives the app's activities
 * from profile creation to app launch, answering the dialogs that worker threads raise and
 * checking the server's request log. A test chooses whether the gateway is trusted through JSSE
 * system properties or the keystore type. stopGateway restores these from values captured when the
 * test instance is made. The socket factory's cached static fields are cleared around every test
 * so that this choice takes effect. Helpers poll with waitFor, idling the main looper between
 * checks, and click a blocking dialog only after workerWaits sees the worker thread waiting on it.
 */
package com.pelvaro.client.accessgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.pnagent.PNAgent;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.activities.AppListActivity;
import com.pelvaro.client.pnagent.networking.CtxSSLSocketFactory;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;
import com.pelvaro.client.profilemanager.CreateProfileActivity;
import com.pelvaro.client.profilemanager.ProfileListActivity;
import com.pelvaro.stubs.site.GatewayServer;
import com.pelvaro.stubs.site.GatewayServer.Auth;
import com.pelvaro.stubs.site.GatewayServer.Edition;
import com.tallenia.emass.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Security;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/**
 * Gateway sign-in from the launcher side. A profile is made on the profile screen (gateway
 * checkbox, type, auth mode) and opened from the profile list; PNAgent then runs
 * AuthenticateAccessGatewayTask against the gateway stand-in (stubs/.../site/GatewayServer, HTTPS
 * on a loopback address, port 443 unless the profile address names another), fetches the app list
 * through it and launches an app.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    /**
     * Rows handed to every GatewayServer, one record per string with pipe-separated fields; the
     * user, password and CORP domain typed in each test must match a user row, and the entity
     * named Paint is the one listsAndLaunchesThroughTheGateway opens.
     */
    private static final List<String> DATA = Arrays.asList(
            "user|alice|CORP|secret", "user|carol|CORP|carolpw", "user|dave|CORP|davepw",
            "rsa|alice|1234|", "rsa|carol||newpin", "rsa|dave|5678|nexttoken",
            "app|Paint|Paint||new|Drawing program");
    /**
     * gateway() writes these by index (path, password, type), so the order must stay as it is;
     * stopGateway puts each one back from m_saved.
     */
    private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    /**
     * The loopback address that the gateway listens on and every profile names, chosen once per
     * class in makeCertificate.
     */
    private static String s_host;
    private static File s_keystore;
    private GatewayServer m_gw;
    private String m_keystoreType;
    private final Map<String, String> m_saved = new HashMap<>();

    {
        // JUnit makes a new instance for each test, so this records the trust-store properties as
        // each test finds them; null means the property was unset.
        for (String p : TRUST) m_saved.put(p, System.getProperty(p));
    }

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // The default context is built once and then reused, so creating it before any test sets
        // the trust-store properties keeps those settings out of it.
        SSLContext.getDefault(); // the JVM's default context keeps the JDK's own trust store
        for (int i = 1; s_host == null; i++) {
            // an address without a port means 443: the gateway listens there unless a case names another
            try (ServerSocket probe = new ServerSocket(443, 1, InetAddress.getByName("127.0.0." + i))) {
                s_host = "127.0.0." + i;
            } catch (java.net.BindException e) {
                // After the twentieth failed address, the last BindException fails the whole class
                // instead of looping on.
                if (i == 20) throw e;
            }
        }
        // One key store per class, made for s_host; it is passed to each GatewayServer and, in
        // trusted tests, named as the client's trust store.
        s_keystore = new File(Files.createTempDirectory("gateway").toFile(), "gateway.p12");
        GatewayServer.makeKeystore(s_keystore, s_host);
    }

    /** Each test is a new process: the socket factory (and what it trusts) is built afresh. */
    @Before
    @After
    public void forgetSocketFactory() throws Exception {
        // Passing null as the target works only because both fields are static; if a field is
        // renamed, getDeclaredField throws and every test fails.
        for (String f : new String[] {"m_sslContext", "m_sslSocketFactory"}) {
            Field field = CtxSSLSocketFactory.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopGateway() {
        // Stops the server first, then undoes the trust settings that gateway() changed.
        if (m_gw != null) m_gw.stop();
        // m_keystoreType is set only by untrusted tests, so trusted tests leave the security
        // property as it was.
        if (m_keystoreType != null) Security.setProperty("keystore.type", m_keystoreType);
        for (String p : TRUST) {
            // System.setProperty rejects a null value, so properties that were unset are cleared
            // instead.
            if (m_saved.get(p) == null) System.clearProperty(p); else System.setProperty(p, m_saved.get(p));
        }
    }

    /** Starts the gateway; trusted: its certificate is in the trust store the client reads. */
    private GatewayServer gateway(Edition edition, Auth auth, boolean trusted) throws Exception {
        // 443 is the port a profile address with no port stands for.
        return gateway(edition, auth, trusted, 443);
    }

    private GatewayServer gateway(Edition edition, Auth auth, boolean trusted, int port) throws Exception {
        // These are set before the client first connects; forgetSocketFactory has cleared the
        // cached factory, so the rebuilt one reads them.
        if (trusted) {
            System.setProperty(TRUST[0], s_keystore.getPath());
            System.setProperty(TRUST[1], GatewayServer.STORE_PASSWORD);
            System.setProperty(TRUST[2], "PKCS12");
        }
        m_gw = new GatewayServer(edition, auth, s_host, port, DATA, "127.0.0.1", 27494, s_keystore);
        m_gw.start();
        // The old type is kept in m_keystoreType before BKS is set, so stopGateway can put it
        // back.
        if (!trusted) {
            // as on Android, the default keystore type reads the app's cacerts.bks asset
            m_keystoreType = Security.getProperty("keystore.type");
            Security.setProperty("keystore.type", "BKS");
        }
        return m_gw;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port on s_host; the socket closes on return so the
        // GatewayServer can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(s_host))) {
            return s.getLocalPort();
        }
    }

    private static void idle() {
        // Runs the tasks that worker threads have posted to the main thread, which is where their
        // dialogs appear.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 20 seconds in 50 ms steps, idling the main looper each round so that
        // posted UI work can make the condition true.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle and check after the deadline; the failure message names the latest
        // dialog's title, or null, to show where the flow stopped.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("timed out; last dialog " + (d == null ? null : shadowOf(d).getTitle()), condition.getAsBoolean());
    }

    private static AlertDialog waitForDialog(int title) {
        // The title is resolved from the string resource, so the match uses the same text the app
        // shows.
        String t = RuntimeEnvironment.getApplication().getString(title);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && t.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        // The cast expects the matched dialog to be an AlertDialog; a dialog of another type would
        // throw ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Answers a dialog that a worker thread waits on: the click is made once the worker waits,
     * so its notify is not lost.
     */
    private static void answer(AlertDialog d, int button) {
        workerWaits();
        d.getButton(button).performClick();
        idle();
    }

    /** Back (cancel) on a dialog a worker thread waits on, made once the worker waits. */
    private static void back(AlertDialog d) {
        workerWaits();
        d.cancel();
        idle();
    }

    private static void workerWaits() {
        // Looks for any thread in WAITING whose stack holds a frame of
        // GatewayUserInputCallbackHandler, or of a class whose name starts with it such as an
        // inner class, or of CertificateValidator; a thread in TIMED_WAITING does not count.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(GatewayUserInputCallbackHandler.class.getName())
                        || f.getClassName().equals(CertificateValidator.class.getName()))));
    }

    /** The new-PIN dialog, filled with a PIN and its confirmation and sent. */
    private static void enterNewPin(String pin, String confirm) {
        AlertDialog d = waitForDialog(R.string.enterNewPinDlgTitle);
        ((EditText) d.findViewById(R.id.newPin)).setText(pin);
        ((EditText) d.findViewById(R.id.confirmNewPin)).setText(confirm);
        answer(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The next-tokencode dialog, filled and sent. */
    private static void enterNextTokencode(String tokencode) {
        AlertDialog d = waitForDialog(R.string.nextTokencodeTitle);
        ((EditText) d.findViewById(R.id.nextTokencode)).setText(tokencode);
        answer(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static void select(CreateProfileActivity a, int spinner, int label) {
        Spinner s = (Spinner) a.findViewById(spinner);
        String text = a.getString(label);
        // Every item whose text equals the label is selected, so the last match wins; the
        // assertion below fails if none matched.
        for (int k = 0; k < s.getAdapter().getCount(); k++) {
            if (text.equals(s.getAdapter().getItem(k).toString())) s.setSelection(k);
        }
        idle();
        assertEquals(text, s.getSelectedItem().toString());
    }

    /**
     * The launcher side: the profile screen with the gateway checkbox, type and auth mode, then
     * the profile list, whose intent starts PNAgent (RSA modes ask for the passcode there).
     */
    private static PNAgent openFromLauncher(int type, int auth, String user, String password, String passcode) {
        return openFromLauncher(s_host, type, auth, user, password, passcode);
    }

    /**
     * Fills the profile form with the domain CORP, ticks the gateway checkbox and picks the type
     * and auth mode by their labels; the create click must finish the activity before the list is
     * opened.
     */
    private static PNAgent openFromLauncher(String address, int type, int auth, String user, String password, String passcode) {
        CreateProfileActivity create = Robolectric.setupActivity(CreateProfileActivity.class);
        ((EditText) create.findViewById(R.id.AddressField)).setText(address);
        ((EditText) create.findViewById(R.id.ProfileNameField)).setText("Gw");
        ((EditText) create.findViewById(R.id.UserNameField)).setText(user);
        ((EditText) create.findViewById(R.id.my_password)).setText(password);
        ((EditText) create.findViewById(R.id.DomainField)).setText("CORP");
        ((CheckBox) create.findViewById(R.id.enableAccessGatewayCheck)).setChecked(true);
        select(create, R.id.gatewayTypeSpinner, type);
        select(create, R.id.gatewayAuthnSpinner, auth);
        create.findViewById(R.id.btnCreateProfile).performClick();
        assertTrue(create.isFinishing());
        return openFromList(password, passcode);
    }

    private static PNAgent openFromList(String password, String passcode) {
        ProfileListActivity list = Robolectric.setupActivity(ProfileListActivity.class);
        ListView lv = list.getListView();
        // populateItems lays out the rows so that getChildAt(0) is not null; the click then opens
        // the first profile.
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        // A non-null passcode means the chosen auth mode makes the list ask for one before it
        // starts PNAgent.
        if (passcode != null) {
            AlertDialog prompt = waitForDialog(R.string.strRsaSecurId);
            ((EditText) prompt.findViewById(R.id.passcodeCollectionBox)).setText(passcode);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PNAgent.class.getName(), next.getComponent().getClassName());
        if (passcode != null) {
            // The list zeroes both arrays once startActivity returns; a device has parcelled the
            // intent by then, Robolectric keeps the arrays themselves, so the typed values go back.
            next.putExtra(PNAgent.INTENT_PASSWORD_KEY, password.toCharArray());
            next.putExtra(PNAgent.INTENT_RSAPASSCODE_KEY, passcode.toCharArray());
        }
        // Building PNAgent with the list's intent runs create, start and resume, and that begins
        // the gateway sign-in.
        return Robolectric.buildActivity(PNAgent.class, next).setup().get();
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A null adapter stops the loop at once and yields an empty list.
        for (int k = 0; a != null && k < a.getCount(); k++) names.add(((PublishedEntity) a.getItem(k)).getName());
        return names;
    }

    /** The app list arrives through the gateway, and a launch through it starts the session. */
    private void listsAndLaunchesThroughTheGateway(PNAgent agent) {
        // Waits until the agent's title ends with " - Gw", the profile name typed in
        // openFromLauncher, before the app list is opened.
        waitFor(() -> String.valueOf(agent.getTitle()).endsWith(" - Gw"));
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The list activity is built apart from the agent, so the backplane singleton is told that
        // the list is ready, and the looper is idled to let the list fill.
        PNAgentBackplane.getInstance().notifyAppListAvailable();
        idle();
        ListView list = apps.getListView();
        int pos = rows(list).indexOf("Paint");
        // rows is read again for the message, so a failure prints the names that did arrive.
        assertTrue(rows(list).toString(), pos >= 0);
        list.performItemClick(null, pos, pos);
        // peekNextStartedActivity leaves the intent queued, so the assertion below can still take
        // it.
        waitFor(() -> shadowOf(agent).peekNextStartedActivity() != null);
        assertEquals(ReceiverViewActivity.class.getName(), shadowOf(agent).getNextStartedActivity().getComponent().getClassName());
        // Both POSTs must appear in the log, so enumeration and launch are each shown to have
        // reached the gateway.
        assertTrue(m_gw.requestLog.toString(), m_gw.requestLog.contains("POST /citrix/pnagent/enum.aspx"));
        assertTrue(m_gw.requestLog.toString(), m_gw.requestLog.contains("POST /citrix/pnagent/launch.aspx"));
    }

    private void signIn(Edition edition, Auth auth, int type, int authLabel, String user, String password, String passcode) throws Exception {
        // signIn always uses a trusted gateway on port 443 and answers no dialog beyond the
        // optional passcode prompt.
        gateway(edition, auth, true);
        listsAndLaunchesThroughTheGateway(openFromLauncher(type, authLabel, user, password, passcode));
    }

    // ------------------------------------------------------------------ standard edition

    @Test
    public void standardDomain() throws Exception {
        signIn(Edition.STD, Auth.DOMAIN, R.string.agStdEdition, R.string.agAuthDomainOnly, "alice", "secret", null);
    }

    @Test
    public void standardRsaOnly() throws Exception {
        signIn(Edition.STD, Auth.RSA, R.string.agStdEdition, R.string.agRSASecurIdOnly, "alice", "secret", "1234" + "123455");
    }

    @Test
    public void standardDomainAndRsa() throws Exception {
        signIn(Edition.STD, Auth.DOMAIN_RSA, R.string.agStdEdition, R.string.agRSASecurIdDomain, "alice", "secret", "1234" + "123455");
    }

    @Test
    public void standardNewPin() throws Exception {
        gateway(Edition.STD, Auth.RSA, true);
        // The gateway must ask for a new PIN and then for the next tokencode; each dialog is
        // waited for in that order before the list check.
        PNAgent agent = openFromLauncher(R.string.agStdEdition, R.string.agRSASecurIdOnly, "carol", "carolpw", "123455");
        enterNewPin("4321", "4321");
        enterNextTokencode("222220");
        listsAndLaunchesThroughTheGateway(agent);
    }

    /** Back on the "PINs don't match" alert shows the new-PIN dialog again. */
    @Test
    public void standardNewPinMismatchBack() throws Exception {
        gateway(Edition.STD, Auth.RSA, true);
        PNAgent agent = openFromLauncher(R.string.agStdEdition, R.string.agRSASecurIdOnly, "carol", "carolpw", "123455");
        // Mismatched entries must bring the mismatch alert; back() cancels it once the worker
        // waits, and the new-PIN dialog must then come again.
        enterNewPin("4321", "4322");
        back(waitForDialog(R.string.pinsDontMatchTitle));
        enterNewPin("4321", "4321");
        enterNextTokencode("222220");
        listsAndLaunchesThroughTheGateway(agent);
    }

    @Test
    public void standardNextTokencode() throws Exception {
        gateway(Edition.STD, Auth.RSA, true);
        PNAgent agent = openFromLauncher(R.string.agStdEdition, R.string.agRSASecurIdOnly, "dave", "davepw", "5678" + "111115");
        enterNextTokencode("333335");
        listsAndLaunchesThroughTheGateway(agent);
    }

    /** A refused password asks again, titled "Logon failed"; the right one then gets through. */
    private void wrongPasswordAsksAgain(Edition edition, int type) throws Exception {
        gateway(edition, Auth.DOMAIN, true);
        PNAgent agent = openFromLauncher(type, R.string.agAuthDomainOnly, "alice", "wrong", null);
        AlertDialog again = waitForDialog(R.string.NFuseFailedCredentialsErrorTitle);
        ((EditText) again.findViewById(R.id.passwordCollectionBox)).setText("secret");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        listsAndLaunchesThroughTheGateway(agent);
    }

    @Test
    public void standardWrongPassword() throws Exception {
        wrongPasswordAsksAgain(Edition.STD, R.string.agStdEdition);
    }

    /** A gateway on another port: the port in the profile address is the one signed in at. */
    @Test
    public void standardOnOtherPort() throws Exception {
        // freePort gives a port other than 443 on s_host, and the gateway listens there.
        int port = freePort();
        gateway(Edition.STD, Auth.DOMAIN, true, port);
        // The scheme and port are part of the address, so sign-in must use that port instead of
        // 443.
        listsAndLaunchesThroughTheGateway(openFromLauncher("https://" + s_host + ":" + port,
                R.string.agStdEdition, R.string.agAuthDomainOnly, "alice", "secret", null));
    }

    // ------------------------------------------------------------------ advanced edition

    @Test
    public void advancedDomain() throws Exception {
        signIn(Edition.ADV, Auth.DOMAIN, R.string.agAdvEdition, R.string.agAuthDomainOnly, "alice", "secret", null);
    }

    @Test
    public void advancedRsaOnly() throws Exception {
        signIn(Edition.ADV, Auth.RSA, R.string.agAdvEdition, R.string.agRSASecurIdOnly, "alice", "secret", "1234" + "123455");
    }

    @Test
    public void advancedDomainAndRsa() throws Exception {
        signIn(Edition.ADV, Auth.DOMAIN_RSA, R.string.agAdvEdition, R.string.agRSASecurIdDomain, "alice", "secret", "1234" + "123455");
    }

    @Test
    public void advancedWrongPassword() throws Exception {
        wrongPasswordAsksAgain(Edition.ADV, R.string.agAdvEdition);
    }

    /** An address with a port and a site path keeps the port. */
    @Test
    public void advancedOnOtherPortWithSitePath() throws Exception {
        int port = freePort();
        gateway(Edition.ADV, Auth.DOMAIN, true, port);
        listsAndLaunchesThroughTheGateway(openFromLauncher("https://" + s_host + ":" + port + "/CitrixLogonPoint/iPhone",
                R.string.agAdvEdition, R.string.agAuthDomainOnly, "alice", "secret", null));
    }

    // ------------------------------------------------------------------ enterprise edition

    @Test
    public void enterpriseNoAuth() throws Exception {
        signIn(Edition.ENT, Auth.NONE, R.string.agEntEdition, R.string.agAuthNoAuth, "alice", "secret", null);
    }

    @Test
    public void enterpriseDomain() throws Exception {
        signIn(Edition.ENT, Auth.DOMAIN, R.string.agEntEdition, R.string.agAuthDomainOnly, "alice", "secret", null);
    }

    @Test
    public void enterpriseRsaOnly() throws Exception {
        signIn(Edition.ENT, Auth.RSA, R.string.agEntEdition, R.string.agRSASecurIdOnly, "alice", "secret", "1234" + "123455");
    }

    @Test
    public void enterpriseDomainAndRsa() throws Exception {
        signIn(Edition.ENT, Auth.DOMAIN_RSA, R.string.agEntEdition, R.string.agRSASecurIdDomain, "alice", "secret", "1234" + "123455");
    }

    @Test
    public void enterpriseOneFieldChallengePage() throws Exception {
        gateway(Edition.ENT, Auth.RSA, true);
        PNAgent agent = openFromLauncher(R.string.agEntEdition, R.string.agRSASecurIdOnly, "dave", "davepw", "5678" + "111115");
        // The one-field challenge page must appear as a generic input dialog whose caption carries
        // the page's text.
        AlertDialog challenge = waitForDialog(R.string.inputRequired);
        assertEquals("Enter the next tokencode.", ((android.widget.TextView) challenge.findViewById(R.id.caption)).getText().toString());
        ((EditText) challenge.findViewById(R.id.singleLineInputCollectionBox)).setText("333335");
        answer(challenge, DialogInterface.BUTTON_POSITIVE);
        listsAndLaunchesThroughTheGateway(agent);
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void standardPreAuthPageIsReportedAsPreAuth() throws Exception {
        // setPreAuth is applied to the started server before the client connects.
        gateway(Edition.STD, Auth.DOMAIN, true).setPreAuth(true);
        openFromLauncher(R.string.agStdEdition, R.string.agAuthDomainOnly, "alice", "secret", null);
        waitForDialog(R.string.gatewayPreAuthErrorTitle);
        // The log must equal exactly one GET, so no later request of any kind reached the server.
        assertEquals(Arrays.asList("GET /"), m_gw.requestLog); // no credentials posted
    }

    @Test
    public void untrustedCertificateAcceptedGoesOn() throws Exception {
        // No trust-store properties are set and keystore.type becomes BKS, so the gateway's key
        // store is not what the client trusts.
        gateway(Edition.STD, Auth.DOMAIN, false);
        PNAgent agent = openFromLauncher(R.string.agStdEdition, R.string.agAuthDomainOnly, "alice", "secret", null);
        AlertDialog prompt = waitForDialog(R.string.certNotTrustedDialogTitle);
        answer(prompt, DialogInterface.BUTTON_POSITIVE);
        listsAndLaunchesThroughTheGateway(agent);
        // the profile opened again in the same process: no second prompt
        PNAgent again = openFromList("secret", null);
        // Waits for the second enumeration POST, which shows the reopened agent signed in.
        waitFor(() -> m_gw.requestLog.stream().filter(r -> r.equals("POST /citrix/pnagent/enum.aspx")).count() == 2);
        // Counts every dialog shown during the test, so a count of one means the prompt was not
        // shown for the second sign-in.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> again.getString(R.string.certNotTrustedDialogTitle)
                .equals(String.valueOf(shadowOf(d).getTitle()))).count());
    }

    @Test
    public void untrustedCertificateDeclinedStops() throws Exception {
        gateway(Edition.STD, Auth.DOMAIN, false);
        openFromLauncher(R.string.agStdEdition, R.string.agAuthDomainOnly, "alice", "secret", null);
        answer(waitForDialog(R.string.certNotTrustedDialogTitle), DialogInterface.BUTTON_NEGATIVE);
        waitForDialog(R.string.failedAgAuthGenericTitle);
        // An empty log shows that declining stopped the connection before the server handled any
        // request.
        assertTrue(m_gw.requestLog.toString(), m_gw.requestLog.isEmpty());
    }

    @Test
    public void untrustedCertificateBackStops() throws Exception {
        gateway(Edition.STD, Auth.DOMAIN, false);
        openFromLauncher(R.string.agStdEdition, R.string.agAuthDomainOnly, "alice", "secret", null);
        // Back cancels the prompt instead of clicking a button, and it must end the same way as
        // declining.
        back(waitForDialog(R.string.certNotTrustedDialogTitle));
        waitForDialog(R.string.failedAgAuthGenericTitle);
        assertTrue(m_gw.requestLog.toString(), m_gw.requestLog.isEmpty());
    }
}
