/*
 * Robolectric tests for PreferencesActivity, opened for a newly created profile. They check that
 * changed preferences are written straight into that profile's database row, and that the
 * tell-a-friend and feedback entries start share choosers. open() creates the profile and records
 * its row id in profileId. stored() reads a column from that same row, so each test must call
 * open() before it calls stored().
 */
package com.pelvaro.client.pnagent.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.tallenia.emass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Settings tab stores each kind of setting for its profile; tell a friend and feedback. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Row id of the profile created by the most recent open(); stored() reads it, so it is
     * meaningful only after open() has run.
     */
    private int profileId;

    private PreferencesActivity open() {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        // createProfileEntry returns a long row id. It is narrowed to int because the extra under
        // PROFILE_ID_KEY is put as an int, and getProfile is also called with this int.
        profileId = (int) db.createProfileEntry("Office", "alice", "pw", "corp", "apps.example.test", false,
                AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD, AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        // The helper closes its own handle; the activity and stored() each open a fresh one.
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                .putExtra(PreferencesActivity.PROFILE_ID_KEY, profileId);
        // setup() runs create, start and resume, so the preference screen is inflated and bound to
        // the profile before the test reads any entry.
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    /**
     * Reads the integer in the given column for the profileId row through a new connection. The
     * row must exist, because the result of moveToFirst is not checked.
     */
    private int stored(String column) {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        Cursor c = db.getProfile(profileId);
        c.moveToFirst();
        int value = c.getInt(c.getColumnIndex(column));
        c.close();
        db.close();
        return value;
    }

    @Test
    public void changedSettingsAreStoredForTheProfile() {
        PreferencesActivity prefs = open();
        ((CheckBoxPreference) prefs.findPreference("keepscreenOnKey")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("strF1")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("strAlt")).setChecked(false);
        ((ListPreference) prefs.findPreference("sessionResolutionKey")).setValue(prefs.getString(R.string.largeResolution));
        ((ListPreference) prefs.findPreference("initialZoomKey")).setValue(prefs.getString(R.string.zoomedOut));
        ((ListPreference) prefs.findPreference("displayOrientationKey")).setValue(prefs.getString(R.string.portraitOrientation));

        // A checked checkbox is stored as 1.
        assertEquals(1, stored("keepDisplayOn"));
        // keyboardmap holds one bit per special key, so each key is tested with its own mask: the
        // F1 bit must be set and the Alt bit cleared, whatever the other bits hold.
        int mask = stored("keyboardmap");
        assertEquals(PreferencesActivity.KEY_F1, mask & PreferencesActivity.KEY_F1);
        assertEquals(0, mask & PreferencesActivity.KEY_ALT);
        // List choices are stored as integer codes, not as the entry strings; these are the codes
        // the chosen resolution, zoom and orientation entries must map to.
        assertEquals(3, stored("sessionResolution"));
        assertEquals(2, stored("initialZoom"));
        assertEquals(1, stored("screenOrientation"));
    }

    @Test
    public void tellAFriendAndFeedbackOpenSendChoosers() {
        PreferencesActivity prefs = open();
        for (String key : new String[] {"tellAFriendKey", "sendFeedbackKey"}) {
            Preference p = prefs.findPreference(key);
            // Calling onPreferenceTreeClick directly does what a tap does; the activity is
            // expected to start a chooser rather than the send intent itself.
            prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), p);
            Intent chooser = shadowOf(prefs).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the real SEND intent in its EXTRA_INTENT extra.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            if (key.equals("sendFeedbackKey")) {
                // Only the feedback message is checked for the device SDK information in its body.
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Version.SDK="));
            }
        }
    }
}
