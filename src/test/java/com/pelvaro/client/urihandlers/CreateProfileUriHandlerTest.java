/*
 * Drives CreateProfileUriHandler with view intents whose query describes a profile, then checks
 * the ProfileDatabase. open resolves the URI through the package manager first, so a test also
 * fails if the manifest stops routing it there, and then launches the activity with Robolectric.
 * The tests cover a create followed by a confirmed update of the same name, a prompt for a missing
 * username, and error dialogs for a missing domain and for an advanced gateway with no auth. ok
 * clicks a dialog's positive button and then idles the main looper so the handler's reaction has
 * run before the next assertion.
 */
package com.pelvaro.client.urihandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.tallenia.emass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateProfileUriHandlerTest {

    private static CreateProfileUriHandler open(String query) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("citrixreceiver://createprofile?" + query));
        // Flags 0 and no match give null, which the assertion below reports.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("manifest routes the URI", target);
        assertEquals(CreateProfileUriHandler.class.getName(), target.activityInfo.name);
        // Makes the intent explicit, so the activity built below gets exactly the intent the
        // manifest resolved.
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return Robolectric.buildActivity(CreateProfileUriHandler.class, view).setup().get();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Cursor byName(String name) {
        return ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication()).getProfileByName(name);
    }

    /**
     * The error path: a dialog with the URI error title stays up, and the activity only finishes
     * once it is confirmed.
     */
    private static void assertUriErrorFinishes(CreateProfileUriHandler h) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.getString(R.string.launchFromUriErrorTitle), shadowOf(d).getTitle().toString());
        assertFalse(h.isFinishing());
        ok(d);
        assertTrue(h.isFinishing());
    }

    @Test
    public void createsThenUpdatesByName() {
        // Uri decodes %20, so the profile is named "Lab One". As asserted below, gwt is stored as
        // agType and gwa as agAuth.
        CreateProfileUriHandler h = open("pname=Lab%20One&u=bob&s=lab.example.test&d=corp&gw=1&gwt=2&gwa=3");
        assertTrue(h.isFinishing());
        Cursor c = byName("Lab One");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("bob", c.getString(c.getColumnIndex("userName")));
        assertEquals(2, c.getInt(c.getColumnIndex("agType")));
        assertEquals(3, c.getInt(c.getColumnIndex("agAuth")));
        // Kept to show later that the update rewrites the same row instead of adding one.
        int id = c.getInt(c.getColumnIndex("_id"));

        // An existing profile is only rewritten once the user confirms.
        h = open("pname=Lab%20One&u=carol&pnagentserver=lab2.example.test&d=corp");
        // While the confirmation dialog is open the activity keeps running and the stored row
        // still holds the old user name.
        assertFalse(h.isFinishing());
        c = byName("Lab One");
        c.moveToFirst();
        assertEquals("bob", c.getString(c.getColumnIndex("userName")));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(h.isFinishing());
        c = byName("Lab One");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(id, c.getInt(c.getColumnIndex("_id")));
        assertEquals("carol", c.getString(c.getColumnIndex("userName")));
        // The pnagentserver value ends up in the hostName column.
        assertEquals("lab2.example.test", c.getString(c.getColumnIndex("hostName")));
    }

    @Test
    public void missingUsernameIsAskedFor() {
        CreateProfileUriHandler h = open("pname=Lab&s=lab.example.test&d=corp");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.getString(R.string.enterUsernameTitle), shadowOf(ask).getTitle().toString());
        // Nothing is stored until the user name has been entered and confirmed.
        assertEquals(0, byName("Lab").getCount());

        ((EditText) ask.findViewById(R.id.usernameCollectionBox)).setText("dave");
        ok(ask);
        assertTrue(h.isFinishing());
        Cursor c = byName("Lab");
        c.moveToFirst();
        assertEquals("dave", c.getString(c.getColumnIndex("userName")));
    }

    @Test
    public void missingDomainGivesErrorDialog() {
        assertUriErrorFinishes(open("pname=Lab&u=bob&s=lab.example.test"));
        assertEquals(0, byName("Lab").getCount());
    }

    @Test
    public void advancedGatewayWithNoAuthIsRejected() {
        // gwt=1 together with gwa=0 is refused, and no row is written.
        assertUriErrorFinishes(open("pname=Lab&u=bob&s=lab.example.test&d=corp&gw=1&gwt=1&gwa=0"));
        assertEquals(0, byName("Lab").getCount());
    }
}
