/*
 * Robolectric tests for the dialogs and summaries PreferencesActivity shows, with and without a
 * running session. open(inSession) creates a profile and launches the activity for it; with
 * inSession set it adds the extras a running session passes in. Those extras are the in-session
 * flag, the resolution and SD-card settings the session started with, and the connection details.
 * click() opens a dialog preference the way a tap would, so the dialog's views can be read. The
 * tests cover the about box, the connection-properties dialog (present only in a session), and the
 * note added to a summary when a setting differs from the session's starting value.
 */
package com.pelvaro.client.pnagent.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.tallenia.emass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** About, connection properties and the next-connection note of the in-session settings. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesInSessionTest {

    /**
     * Builds a fresh profile for each call and returns the fully set-up activity for it; the
     * profile id is not kept because these tests read only views and summaries.
     */
    private PreferencesActivity open(boolean inSession) {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        int id = (int) db.createProfileEntry("Office", "alice", "pw", "corp", "apps.example.test", false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                .putExtra(PreferencesActivity.PROFILE_ID_KEY, id);
        if (inSession) {
            // The original SD-card and resolution settings are the baseline that later changes are
            // compared against. The address, encryption text and the SSL and CGP flags feed the
            // connection-properties dialog.
            intent.putExtra("launchedInSessionKey", 1).putExtra("originalSdCardSettingKey", ProfileDatabase.SDCARD_ACCESS_LEVEL_NONE)
                    .putExtra("originalSesResSettingKey", ProfileDatabase.RESOLUTION_SCREEN).putExtra("serverAddressKey", "10.0.0.5")
                    .putExtra("encryptionKey", "RC5 (128 bit)").putExtra("sslkey", false).putExtra("cgpkey", true);
        }
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    /** Opens a dialog preference as a tap does and returns its dialog. */
    public static Dialog click(DialogPreference p) {
        // DialogPreference.onClick is not public, so it is called by reflection; it builds and
        // shows the dialog, which getDialog then returns, or null if nothing was shown.
        ReflectionHelpers.callInstanceMethod(DialogPreference.class, p, "onClick");
        return p.getDialog();
    }

    @Test(timeout = 60000)
    public void aboutShowsTheInstalledVersion() {
        PreferencesActivity prefs = open(false);
        Dialog d = click((DialogPreference) prefs.findPreference("aboutKey"));
        TextView version = d.findViewById(R.id.aboutScreenVersion);
        // Must match the manifest's versionName, or the expected string differs from what the
        // about box formats.
        String versionName = "1.0"; // android:versionName in the manifest
        assertEquals(prefs.getString(R.string.aboutVersionString, versionName), version.getText().toString());
    }

    @Test(timeout = 60000)
    public void inSessionConnectionPropertiesShowTheSession() {
        PreferencesActivity prefs = open(true);
        Dialog d = click((DialogPreference) prefs.findPreference("connectionPropertiesPreference"));
        // The address and encryption text are shown exactly as passed in the extras.
        assertEquals("10.0.0.5", ((TextView) d.findViewById(R.id.serverAddress)).getText().toString());
        assertEquals("RC5 (128 bit)", ((TextView) d.findViewById(R.id.encryptionLevel)).getText().toString());
        // cgpkey true selects the cgpEnabled text for this field.
        assertEquals(prefs.getString(R.string.cgpEnabled), ((TextView) d.findViewById(R.id.srEnabled)).getText().toString());
        ImageView icon = d.findViewById(R.id.securityIcon);
        // sslkey false selects the unlocked padlock; the shadow reports which drawable resource
        // the icon was created from.
        assertEquals(R.drawable.padlock_unlocked, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test(timeout = 60000)
    public void outsideASessionThereAreNoConnectionProperties() {
        // Without the in-session flag, the connection-properties entry is removed from the screen
        // entirely.
        assertNull(open(false).findPreference("connectionPropertiesPreference"));
    }

    @Test(timeout = 60000)
    public void changedResolutionAndSdCardInSessionTakeEffectNextConnection() {
        // Set before the activity opens so that the SD-card choice is offered enabled; the test
        // asserts this further down.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferencesActivity prefs = open(true);
        String note = prefs.getString(R.string.effectiveNextConnection);
        ListPreference res = (ListPreference) prefs.findPreference("sessionResolutionKey");
        // The starting value matches the session's original fit-screen setting, so no note is
        // shown yet.
        assertFalse(res.getSummary().toString().contains(note));
        res.setValue(prefs.getString(R.string.largeResolution));
        // When the value differs from the original, the summary becomes the entry text, one space,
        // then the note.
        assertEquals(prefs.getString(R.string.largeResolution) + " " + note, res.getSummary().toString());
        res.setValue(prefs.getString(R.string.fitScreenResolution)); // the resolution the session started with
        // Returning to the original value removes the note, which shows that the note comes from
        // comparison with the starting value, not from the fact that something changed.
        assertFalse(res.getSummary().toString().contains(note));

        ListPreference sd = (ListPreference) prefs.findPreference("allowSdCardAccessKey");
        assertTrue(sd.isEnabled());
        // The session began with SD-card access NONE, so read access differs from it and also gets
        // the note.
        sd.setValue(prefs.getString(R.string.readAccess));
        assertEquals(prefs.getString(R.string.readAccess) + " " + note, sd.getSummary().toString());
    }
}
