/*
 * Robolectric tests that start WelcomeScreen or SignupWebActivity and check which activity is
 * started next and with what extras. The sign-up case drives the WebView client by hand and
 * cancels the progress dialog it shows.
 */
package com.pelvaro.client.WelcomeScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.ProfileListActivity;
import com.tallenia.emass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's two paths and the sign-up page. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    @Test
    public void emptyDatabaseShowsWelcomeButtons() {
        // setupActivity runs create, start and resume, and Robolectric gives each test a fresh
        // application, so the profile database starts empty here.
        WelcomeScreen screen = Robolectric.setupActivity(WelcomeScreen.class);
        Button have = (Button) screen.findViewById(R.id.welcomeScreenButtonAlreadyHaveAccount);
        Button signUp = (Button) screen.findViewById(R.id.welcomeScreenButtonSignUpForDemo);
        assertEquals(screen.getString(R.string.welcomeScreenTitle), screen.getTitle().toString());

        have.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileListActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0, so reading 1 proves the button set the key rather than
        // leaving it out.
        assertEquals(1, next.getIntExtra("WelcomeScreenInvocationKey", 0));

        // getNextStartedActivity removes the intent it returns, so this call sees only what the
        // second click started.
        signUp.performClick();
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignupWebActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedProfileGoesStraightToTheList() {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        db.createProfileEntry("Office", "alice", "pw", "corp", "apps.example.test", false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        db.close();

        WelcomeScreen screen = Robolectric.setupActivity(WelcomeScreen.class);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileListActivity.class.getName(), next.getComponent().getClassName());
        // 0 is also the fallback of getIntExtra, so this passes whether the screen writes 0 or
        // writes no key at all.
        assertEquals(0, next.getIntExtra("WelcomeScreenInvocationKey", 0));
        assertTrue(screen.isFinishing());
        // A null lookup shows the welcome buttons were never put on screen.
        assertNull(screen.findViewById(R.id.welcomeScreenButtonAlreadyHaveAccount));
    }

    @Test
    public void signupPageLoadsAndCancelCloses() {
        SignupWebActivity page = Robolectric.setupActivity(SignupWebActivity.class);
        WebView web = (WebView) page.findViewById(R.id.signupWebView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The shadow WebView loads no page, so the page-start callback is called by hand to make
        // the page open its progress dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertTrue(progress.isShowing());
        progress.cancel();
        // A cancelled dialog reaches its listener through the main looper, so the queue is drained
        // before checking that the page finished.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }
}
