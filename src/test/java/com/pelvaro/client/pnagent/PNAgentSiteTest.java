package com.pelvaro.client.pnagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.pnagent.activities.AppListActivity;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 5, 6 and 8 against the stand-in published-apps site (stubs/.../site/SiteServer). */
@RunWith(RobolectricTestRunner.class)
public class PNAgentSiteTest {

    private SiteServer m_site;

    @Before
    public void startSite() throws Exception {
        List<String> data = Arrays.asList(
                "user|alice|CORP|secret",
                "app|Notepad|Notepad|\\Office|legacy|Plain text editor",
                "app|Calc|Calculator|\\Office|new|KEYWORDS: FEATURED",
                "app|Paint|Paint||new|Drawing program");
        m_site = new SiteServer(0, data, "127.0.0.1", 27494);
        m_site.start();
    }

    @After
    public void stopSite() {
        m_site.stop();
    }

    private PNAgent openProfile(String password) {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        long row = db.createProfileEntry("Site", "alice", "", "CORP", m_site.getUrl(), false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        db.close();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PNAgent.class);
        i.putExtra(PNAgent.DB_ROW_ID_KEY, (int) row);
        i.putExtra(PNAgent.INTENT_PASSWORD_KEY, password.toCharArray());
        return Robolectric.buildActivity(PNAgent.class, i).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int k = 0; a != null && k < a.getCount(); k++) {
            names.add(((PublishedEntity) a.getItem(k)).getName());
        }
        return names;
    }

    private static ListView appsList(PNAgent agent) {
        Activity current = agent.getLocalActivityManager().getActivity("applist_tab_tag");
        assertTrue(current instanceof AppListActivity);
        return ((AppListActivity) current).getListView();
    }

    @Test
    public void signInListsTheApps() throws Exception {
        PNAgent agent = openProfile("secret");
        waitFor(() -> appsList(agent).getAdapter() != null && appsList(agent).getAdapter().getCount() > 0);
        List<String> names = rows(appsList(agent));
        assertTrue(names.toString(), names.contains("Office"));
        assertTrue(names.toString(), names.contains("Paint"));
        assertTrue(m_site.requestLog.toString(), m_site.requestLog.contains("GET /citrix/pnagent/config.xml"));
        assertTrue(m_site.requestLog.contains("POST /citrix/pnagent/enum.aspx"));
    }

    @Test
    public void wrongPasswordGivesBadCredentialsPrompt() throws Exception {
        PNAgent agent = openProfile("wrong");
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
        waitFor(() -> appsList(agent).getAdapter() != null && appsList(agent).getAdapter().getCount() > 0);
        ListView list = appsList(agent);
        int pos = rows(list).indexOf("Paint");
        list.performItemClick(list.getChildCount() > pos ? list.getChildAt(pos) : null, pos, pos);
        waitFor(() -> shadowOf(agent).peekNextStartedActivity() != null);
        Intent started = shadowOf(agent).getNextStartedActivity();
        assertEquals(ReceiverViewActivity.class.getName(), started.getComponent().getClassName());
        InMemoryICAFile ica = (InMemoryICAFile) started.getSerializableExtra("IntentKeyIcaFile");
        assertNotNull(ica);
        Field address = InMemoryICAFile.class.getDeclaredField("m_address");
        address.setAccessible(true);
        assertEquals("127.0.0.1:27494", address.get(ica));
        assertTrue(m_site.requestLog.contains("POST /citrix/pnagent/launch.aspx"));
    }
}
