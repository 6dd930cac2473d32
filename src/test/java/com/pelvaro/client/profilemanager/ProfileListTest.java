/*
 * Robolectric tests for managing connection profiles: the list screen, the create/edit screen and
 * the step that launches a session. Profiles are seeded straight into ProfileDatabase, and the
 * default profile is tracked under "DefaultProfileKey" in the default shared preferences.
 * Activities are chained by hand: each test takes the intent one activity started from its shadow,
 * builds the next activity from that intent, and feeds results back with receiveResult. Context
 * menus are driven through the activity's own callbacks with hand-made AdapterContextMenuInfo
 * objects. Dialogs are found through ShadowAlertDialog. Where a click posts work, the main looper
 * is idled so that the work runs before any assertion.
 */
package com.pelvaro.client.profilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvaro.client.WelcomeScreen.WelcomeScreen;
import com.pelvaro.client.accessgateway.AccessGatewaySupport.AgAuthMode;
import com.pelvaro.client.accessgateway.AccessGatewaySupport.AgType;
import com.pelvaro.client.pnagent.PNAgent;
import com.tallenia.emass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    /**
     * Creates a profile for user "alice" in domain "corp", with the address made from the name,
     * and returns its row id. The gw flag and the auth mode set the gateway options; a null
     * password means none is stored.
     */
    private static long seed(String name, String password, boolean gw, AgAuthMode auth) {
        ProfileDatabase db = ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication());
        long id = db.createProfileEntry(name, "alice", password, "corp", name + ".example.test", gw,
                AgType.GATEWAY_TYPE_STANDARD, auth);
        db.close();
        return id;
    }

    /**
     * Opens a new connection on each call, so every count reflects the database as it is now.
     */
    private static Cursor profiles() {
        return ProfileDatabase.openProfileDatabase(RuntimeEnvironment.getApplication()).getAllProfileEntries();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Clicks the positive button, then idles the main looper so that work posted by the click,
     * such as deletes or activity starts, runs before the caller asserts.
     */
    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless some alert dialog has been shown, and returns the title of the newest one.
     */
    private static CharSequence latestTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return shadowOf(d).getTitle();
    }

    /**
     * Takes the next started activity and checks it targets cls; if nothing was started, next is
     * null and the call fails.
     */
    private static Intent nextStarted(Activity a, Class<?> cls) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Goes through the welcome screen's existing-account button, so the list receives exactly the
     * intent the welcome screen sends.
     */
    private static ProfileListActivity listFromWelcome() {
        WelcomeScreen welcome = Robolectric.setupActivity(WelcomeScreen.class);
        welcome.findViewById(R.id.welcomeScreenButtonAlreadyHaveAccount).performClick();
        Intent toList = shadowOf(welcome).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileListActivity.class, toList).setup().get();
    }

    @Test
    public void welcomeWithNoProfilesCreatesOneAndItIsListedAsDefault() {
        ProfileListActivity list = listFromWelcome();
        // With no profiles stored, the list at once starts the create screen for a result.
        Intent toCreate = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CreateProfileActivity.class.getName(), toCreate.getComponent().getClassName());

        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class, toCreate).setup().get();
        for (String lib : new String[] { "sdvpn_api_HSIC.so", "sdvpn_api_WA.so", "sdvpn_api_YY.so", "libUAI.so" }) {
            // Each bundled native library must have been extracted into the app's data directory
            // under assets and be non-empty; the file name is used as the failure message.
            assertTrue(lib, new java.io.File(create.getApplicationInfo().dataDir + "/assets", lib).length() > 0);
        }
        EditText name = (EditText) create.findViewById(R.id.ProfileNameField);
        type(create, R.id.AddressField, "apps.example.test");
        // An untouched profile name follows the typed address.
        assertEquals("apps.example.test", name.getText().toString());
        type(create, R.id.UserNameField, "alice");
        type(create, R.id.my_password, "secret");
        type(create, R.id.DomainField, "corp");
        CheckBox gw = (CheckBox) create.findViewById(R.id.enableAccessGatewayCheck);
        gw.setChecked(true);
        // Checking the gateway box reveals the gateway settings section.
        assertEquals(View.VISIBLE, create.findViewById(R.id.accessGatewaySettings).getVisibility());
        ((Spinner) create.findViewById(R.id.gatewayTypeSpinner)).setSelection(2);
        ((Spinner) create.findViewById(R.id.gatewayAuthnSpinner)).setSelection(3);
        // Idling lets the spinners' selection listeners run before the create click, since the
        // auth choices depend on the gateway type.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        create.findViewById(R.id.btnCreateProfile).performClick();

        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        int rowId = result.getIntExtra(CreateProfileActivity.PROFILE_ROWID_KEY, -1);
        Cursor c = profiles();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("secret", c.getString(c.getColumnIndex("password")));
        // Here the spinner positions (type 2, auth 3) are stored as the same numbers in the agType
        // and agAuth columns.
        assertEquals(2, c.getInt(c.getColumnIndex("agType")));
        assertEquals(3, c.getInt(c.getColumnIndex("agAuth")));

        // Handing the OK result back makes the new row the default and refreshes the list to one
        // entry.
        shadowOf(list).receiveResult(toCreate, Activity.RESULT_OK, result);
        assertEquals(rowId, PreferenceManager.getDefaultSharedPreferences(list).getInt("DefaultProfileKey", -1));
        assertEquals(1, list.getListView().getAdapter().getCount());
    }

    @Test
    public void cancellingCreationFromWelcomeFinishesTheList() {
        ProfileListActivity list = listFromWelcome();
        Intent toCreate = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class, toCreate).setup().get();
        create.findViewById(R.id.btnCancelProfile).performClick();
        // Cancelling creation that was started from the welcome path gives RESULT_CANCELED, and
        // the list then finishes because it has nothing to show.
        shadowOf(list).receiveResult(toCreate, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void missingFieldAndDuplicateNameShowErrors() {
        // The seeded "Office" row gives the duplicate-name check something to match.
        seed("Office", "pw", false, AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        CreateProfileActivity create = Robolectric.setupActivity(CreateProfileActivity.class);
        type(create, R.id.AddressField, "other.example.test");
        type(create, R.id.UserNameField, "bob");
        create.findViewById(R.id.btnCreateProfile).performClick();
        // With no domain the domain error appears first and the activity stays open; the name has
        // not yet been typed, so no duplicate check applies.
        assertEquals(create.getString(R.string.noDomainTitle), latestTitle().toString());
        assertFalse(create.isFinishing());

        type(create, R.id.DomainField, "corp");
        // The name is set explicitly to collide with the seeded row.
        type(create, R.id.ProfileNameField, "Office");
        create.findViewById(R.id.btnCreateProfile).performClick();
        assertEquals(create.getString(R.string.dupAccountTitle), latestTitle().toString());
        assertFalse(create.isFinishing());
        // Neither failed attempt wrote a row.
        assertEquals(1, profiles().getCount());
    }

    @Test
    public void advancedGatewayDropsTheNoAuthChoice() {
        CreateProfileActivity create = Robolectric.setupActivity(CreateProfileActivity.class);
        Spinner auth = (Spinner) create.findViewById(R.id.gatewayAuthnSpinner);
        ((Spinner) create.findViewById(R.id.gatewayTypeSpinner)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The gateway type at position 1 leaves three auth choices, and the first is domain-only,
        // so the no-auth choice is gone.
        assertEquals(3, auth.getAdapter().getCount());
        assertEquals(create.getString(R.string.agAuthDomainOnly), auth.getAdapter().getItem(0).toString());
    }

    @Test
    public void editMakeDefaultRemoveDefaultAndDelete() {
        seed("Office", "pw", false, AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        // Lab has no stored password.
        long lab = seed("Lab", null, false, AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        ProfileListActivity list = Robolectric.setupActivity(ProfileListActivity.class);
        ListView lv = list.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        // List order is not assumed; Lab's position is found by comparing item ids.
        int labPos = lv.getAdapter().getItemId(0) == lab ? 0 : 1;

        // The menu offers make-default for a non-default row, and after that it offers
        // remove-default instead.
        assertNotNull(contextMenu(list, labPos, lab).findItem(R.id.menuItemMakeProfileDefault));
        select(list, R.id.menuItemMakeProfileDefault, labPos, lab);
        assertEquals((int) lab, PreferenceManager.getDefaultSharedPreferences(list).getInt("DefaultProfileKey", -1));
        assertNotNull(contextMenu(list, labPos, lab).findItem(R.id.menuItemRemoveProfileDefault));
        select(list, R.id.menuItemRemoveProfileDefault, labPos, lab);
        // Removing the default clears the key, so the lookup falls back to -1.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(list).getInt("DefaultProfileKey", -1));

        // Edit starts the create screen for a result, loaded with Lab's stored fields.
        select(list, R.id.menuItemEditProfile, labPos, lab);
        Intent toEdit = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateProfileActivity edit = Robolectric.buildActivity(CreateProfileActivity.class, toEdit).setup().get();
        assertEquals("Lab", ((EditText) edit.findViewById(R.id.ProfileNameField)).getText().toString());
        type(edit, R.id.UserNameField, "carol");
        edit.findViewById(R.id.btnCreateProfile).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Cursor c = ProfileDatabase.openProfileDatabase(list).getProfile((int) lab);
        c.moveToFirst();
        assertEquals("carol", c.getString(c.getColumnIndex("userName")));
        // Editing updates Lab's row in place; no new row is added.
        assertEquals(2, profiles().getCount());

        // Lab is made default again so that deleting it can be shown to clear the default key.
        select(list, R.id.menuItemMakeProfileDefault, labPos, lab);
        select(list, R.id.menuItemDeleteProfile, labPos, lab);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.confirmProfileDeleteTitle), shadowOf(confirm).getTitle().toString());
        // The confirmation dialog is shown first, and nothing is deleted until it is accepted.
        assertEquals(2, profiles().getCount());
        ok(confirm);
        assertEquals(1, profiles().getCount());
        assertEquals(1, lv.getAdapter().getCount());
        // Deleting the default profile also removes it as default.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(list).getInt("DefaultProfileKey", -1));
    }

    /**
     * Fills a real context-menu builder through the activity's own onCreateContextMenu, with menu
     * info for the given position and id; no target view is needed.
     */
    private static ContextMenu contextMenu(ProfileListActivity list, int pos, long id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, pos, id));
        return menu;
    }

    /**
     * Supplies the position and id through an overridden getMenuInfo, as a long-pressed list row
     * would, so onContextItemSelected can find the profile.
     */
    private static void select(ProfileListActivity list, int itemId, int pos, long id) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, id);
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void defaultProfileWithStoredPasswordOpensOnNormalLaunch() {
        long id = seed("Office", "pw", false, AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        // commit() writes synchronously, so the default is stored before the list activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DefaultProfileKey", (int) id).commit();
        ProfileListActivity list = Robolectric.setupActivity(ProfileListActivity.class);
        // A default profile with a stored password skips the list and starts PNAgent straight
        // away, passing the row id and the password as a char array.
        Intent next = nextStarted(list, PNAgent.class);
        assertEquals((int) id, next.getIntExtra("DatabaseRowIdKey", -1));
        assertEquals("pw", new String(next.getCharArrayExtra("IntentPasswordKey")));
    }

    @Test
    public void openWithoutPasswordPromptsFirst() {
        long id = seed("Lab", null, false, AgAuthMode.GATEWAY_AUTH_TYPE_NONE);
        ProfileListActivity list = Robolectric.setupActivity(ProfileListActivity.class);
        ListView lv = list.getListView();
        // Items must be populated so that getChildAt(0) returns a row view to click.
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(0), 0, id);
        // With no stored password, nothing is started; a password prompt appears instead.
        assertNull(shadowOf(list).getNextStartedActivity());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.pleaseEnterPasswordTitle), shadowOf(prompt).getTitle().toString());
        ((EditText) prompt.findViewById(R.id.passwordCollectionBox)).setText("typed");
        ok(prompt);
        Intent next = nextStarted(list, PNAgent.class);
        assertEquals((int) id, next.getIntExtra("DatabaseRowIdKey", -1));
    }

    @Test
    public void gatewayRsaProfilePromptsForUserPasswordAndPasscode() {
        // A gateway profile using domain plus token authentication, with no stored password.
        long id = seed("Remote", null, true, AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID);
        ProfileListActivity list = Robolectric.setupActivity(ProfileListActivity.class);
        ListView lv = list.getListView();
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(0), 0, id);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.strRsaSecurId), shadowOf(prompt).getTitle().toString());
        EditText user = (EditText) prompt.findViewById(R.id.usernameCollectionBox);
        // The username field is prefilled from the profile.
        assertEquals("alice", user.getText().toString());
        ((EditText) prompt.findViewById(R.id.passwordCollectionBox)).setText("pw");
        ((EditText) prompt.findViewById(R.id.passcodeCollectionBox)).setText("123456");
        ok(prompt);
        Intent next = nextStarted(list, PNAgent.class);
        assertEquals((int) id, next.getIntExtra("DatabaseRowIdKey", -1));
        // The username and the passcode typed in the prompt are passed to PNAgent as extras.
        assertEquals("alice", next.getStringExtra("RsaUsernameKey"));
        assertNotNull(next.getCharArrayExtra("RsaPasscodeKey"));
    }
}
