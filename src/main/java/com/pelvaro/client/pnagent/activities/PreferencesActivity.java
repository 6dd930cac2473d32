/*
 * Shows and edits the stored settings of one connection profile, chosen by the "ProfileId" extra,
 * as an Android preference screen. onCreate reads the launch extras, opens the profile database
 * and keeps a cursor on the profile row. onResume copies that row into the checkboxes and lists
 * and starts listening for preference changes, which onPause stops. Each change is written back to
 * the database by onSharedPreferenceChanged, through per-setting helpers that turn list strings
 * into numeric codes. The extended-keyboard keys are kept as one bit mask, one bit per key, edited
 * through enableKey and disableKey.
 */
package com.pelvaro.client.pnagent.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;

import com.tallenia.emass.R;
import com.pelvaro.client.feedbackproviders.FeedbackProvider;
import com.pelvaro.client.gui.ConnectionPropertiesDialog;
import com.pelvaro.client.pnagent.ExitListener;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.profilemanager.ProfileDatabase;

/**
 * The activity registers itself as the shared-preference listener, so every checkbox or list edit
 * on the screen comes back through onSharedPreferenceChanged.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		m_resources = getResources();
		// The session flag and the two original values come from integer extras that default to 0,
		// so an intent without them is treated as launched outside a session, with original codes
		// of 0.
		m_bInSessionActivity = intent.getIntExtra(LAUNCHED_IN_SESSION_KEY, 0) != 0;
		m_originalSdCardSetting = intent.getIntExtra(ORIGINAL_SDCARD_SETTING_KEY, 0);
		m_originalSessionRes = intent.getIntExtra(ORIGINAL_SESSION_RES_SETTING_KEY, 0);
		
		// Get the extra params...
		String serverAddress = intent.getStringExtra(SERVER_ADDRESS_KEY);
		String encryptionLevel = intent.getStringExtra(ENCRYPTION_KEY);
		boolean bSsl = intent.getBooleanExtra(SSL_KEY, false);
		boolean bCgp = intent.getBooleanExtra(CGP_KEY, false);

		// Get a reference to our backplane.
		m_backPlane = PNAgentBackplane.getInstance();
		
		// The key map must be built before onResume, because the keyboard mapping and the change
		// handler both walk m_keyMap.
		initKeyMap();
		
        addPreferencesFromResource(R.xml.preferences);
        
        m_database = ProfileDatabase.openProfileDatabase(this);
        // A missing "ProfileId" extra leaves -1, which onResume and onPause test before touching
        // the listener.
        m_profileId = getIntent().getIntExtra("ProfileId", -1);
        
        m_prefScreen = this.getPreferenceScreen();
        
        m_accountCursor = m_database.getProfile(m_profileId);
        m_accountCursor.moveToFirst();

        // Handing the cursor to the activity lets it requery on restart, which is why onResume
        // moves to the first row again.
        startManagingCursor(m_accountCursor);

		// Do some custom UI manipulation.
		ConnectionPropertiesDialog connectionProperties = (ConnectionPropertiesDialog)m_prefScreen.findPreference("connectionPropertiesPreference");
		
		// The connection properties dialog is only shown for an in-session activity.
		if (!m_bInSessionActivity) {
			// Outside a session the connection-properties entry is taken off the screen, so the
			// server, encryption, SSL and CGP extras are only used in the else branch.
			m_prefScreen.removePreference(connectionProperties);
		}
		else {		
			connectionProperties.setServerAddresss(serverAddress);
			connectionProperties.setEncryptionString(encryptionLevel);
			connectionProperties.setSsl(bSsl);
			connectionProperties.setCgp(bCgp);
		}
    }
    
	/**
	 * Returns true only for a back-key press; every other key yields false, reporting it as not
	 * handled here.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// The back key was pressed.
				bResult = true;
				
				// Outside a session, back asks for confirmation and then finishes this screen and
				// exits through the backplane; inside a session it only finishes this screen.
				if (!m_bInSessionActivity) {
					m_backPlane.promptForExit(this, new ExitListener() {
						// User has OK'd the exit.
						@Override public void exit() {
							PreferencesActivity.this.finish();
							m_backPlane.exit();
						}
					});
				}
				else {
					finish();
				}
			}
		}	  
		return bResult;
	}
	
    /**
     * Pairs each keyboard checkbox key with its bit; the 31 entries cover the KEY_ constants, and
     * every key string must name a CheckBoxPreference in the preferences XML or the casts that
     * look it up will fail.
     */
    private void initKeyMap() {
    	m_keyMap = new KeyStringToKeyValue[31];
    	
    	m_keyMap[0] = new KeyStringToKeyValue("strAlt", KEY_ALT);
    	m_keyMap[1] = new KeyStringToKeyValue("strAltTab", KEY_ALT_TAB);
    	m_keyMap[2] = new KeyStringToKeyValue("strCopy", KEY_COPY);
    	m_keyMap[3] = new KeyStringToKeyValue("strCtrlAltDel", KEY_CTLATDL);
    	m_keyMap[4] = new KeyStringToKeyValue("strCtrlEsc", KEY_CTRL_ESC);
    	m_keyMap[5] = new KeyStringToKeyValue("strCut", KEY_CUT);
    	m_keyMap[6] = new KeyStringToKeyValue("strDel", KEY_DEL);
    	m_keyMap[7] = new KeyStringToKeyValue("strEnd", KEY_END);
    	m_keyMap[8] = new KeyStringToKeyValue("strEsc", KEY_ESC);
    	m_keyMap[9] = new KeyStringToKeyValue("strF1", KEY_F1);
    	m_keyMap[10] = new KeyStringToKeyValue("strF2", KEY_F2);
    	m_keyMap[11] = new KeyStringToKeyValue("strF3", KEY_F3);
    	m_keyMap[12] = new KeyStringToKeyValue("strF4", KEY_F4);
    	m_keyMap[13] = new KeyStringToKeyValue("strF5", KEY_F5);
    	m_keyMap[14] = new KeyStringToKeyValue("strF6", KEY_F6);
    	m_keyMap[15] = new KeyStringToKeyValue("strF7", KEY_F7);
    	m_keyMap[16] = new KeyStringToKeyValue("strF8", KEY_F8);
    	m_keyMap[17] = new KeyStringToKeyValue("strF9", KEY_F9);
    	m_keyMap[18] = new KeyStringToKeyValue("strF10", KEY_F10);
    	m_keyMap[19] = new KeyStringToKeyValue("strF11", KEY_F11);
    	m_keyMap[20] = new KeyStringToKeyValue("strF12", KEY_F12);
    	m_keyMap[21] = new KeyStringToKeyValue("strHome", KEY_HOME);
    	m_keyMap[22] = new KeyStringToKeyValue("strPgDown", KEY_PGDWN);
    	m_keyMap[23] = new KeyStringToKeyValue("strPgUp", KEY_PGUP);
    	m_keyMap[24] = new KeyStringToKeyValue("strPaste", KEY_PASTE);
    	m_keyMap[25] = new KeyStringToKeyValue("strRefresh", KEY_REFRESH);
    	m_keyMap[26] = new KeyStringToKeyValue("strSave", KEY_SAVE);
    	m_keyMap[27] = new KeyStringToKeyValue("strSlideShow", KEY_SLDSHW);
    	m_keyMap[28] = new KeyStringToKeyValue("strTab", KEY_TAB);
    	m_keyMap[29] = new KeyStringToKeyValue("strUndo", KEY_UNDO);
    	m_keyMap[30] = new KeyStringToKeyValue("strAltF4", KEY_ALTF4);
    } 
    
    /**
     * Sets one bit and persists the new mask. For example, a mask of 5 with KEY_ALT_TAB (2)
     * becomes 7. The field changes only when the database update reports success, so on failure
     * the old mask is returned.
     */
    public long enableKey(long keyValue) {
    	// Compute a mask
    	long newMask = m_keyboardMask | keyValue;
    	
    	if (m_database.updateProfileKeyboardMapping(m_profileId, newMask))
    		m_keyboardMask = newMask;
    	
    	return m_keyboardMask;
    }
    
    /**
     * Clears the bits of keyValue with AND-NOT. For example, a mask of 7 with KEY_ALT (1) becomes
     * 6; clearing a bit that is already clear leaves the mask unchanged.
     */
    public long disableKey(long keyValue) {
    	// Compute a mask
    	long newMask = m_keyboardMask & ~keyValue;
    	
    	if (m_database.updateProfileKeyboardMapping(m_profileId, newMask))
    		m_keyboardMask = newMask;
    	
    	return m_keyboardMask;
    }
    
    private void mapKeyboardPreferencesToPreferenceScreen() {
    	// The mask column is read as an int and widened to long; every KEY_ bit is at most 2^30,
    	// so all of them fit.
    	m_keyboardMask = m_accountCursor.getInt(m_accountCursor.getColumnIndex("keyboardmap"));
    	m_keyboardEnabled = m_accountCursor.getInt(m_accountCursor.getColumnIndex("enableExtendedKeyboard")) != 0;
    	Log.i("test", ""+m_accountCursor.getColumnIndex("enableExtendedKeyboard"));
    	
    	// Each checkbox is ticked exactly when its bit is set in the stored mask.
    	for (KeyStringToKeyValue keyVal:m_keyMap) {
    		boolean bEnabled = (m_keyboardMask & keyVal.m_value) != 0;
    		CheckBoxPreference checkBoxPref = (CheckBoxPreference)m_prefScreen.findPreference(keyVal.m_key);
    		
    		checkBoxPref.setChecked(bEnabled);
    	}
    	CheckBoxPreference keyboardEnabledPreference = (CheckBoxPreference)m_prefScreen.findPreference("showExtendedKeyboard");    		
    	keyboardEnabledPreference.setChecked(m_keyboardEnabled);
    }

    /* This function will read up the persisted settings and show them
     * on the UI
     */
    private void mapDatabaseDisplaySettingsToUI() {
    	// The listener is already registered when these run, so a setChecked or setValue that
    	// changes a stored value may come back through onSharedPreferenceChanged.
    	CheckBoxPreference keepDisplayOnPref = (CheckBoxPreference)m_prefScreen.findPreference("keepscreenOnKey");
    	int keepDisplayOnSetting = m_accountCursor.getInt(m_accountCursor.getColumnIndex("keepDisplayOn"));
    	keepDisplayOnPref.setChecked(keepDisplayOnSetting != 0);
    	
    	CheckBoxPreference startCenteredPref = (CheckBoxPreference)m_prefScreen.findPreference("startCenteredKey");
    	int startCenteredSetting = m_accountCursor.getInt(m_accountCursor.getColumnIndex("startCentered"));
    	startCenteredPref.setChecked(startCenteredSetting != 0);
    	
    	ListPreference lp = (ListPreference)m_prefScreen.findPreference("displayOrientationKey");
    	int orientationSetting = m_accountCursor.getInt(m_accountCursor.getColumnIndex("screenOrientation"));
    	// Orientation codes: 2 is landscape, 1 is portrait, and any other value shows as
    	// automatic; updateOrientationSeting writes the same codes back.
    	switch (orientationSetting) {
    		case 2:
    			// The list value is set to the localized display string, and the update helpers
    			// compare against those same strings, so the list's entry values must match them.
    			lp.setValue(m_resources.getString(R.string.landscapeOrientation));
    			lp.setSummary(R.string.landscapeOrientation);
    			break;
    		case 1:
    			lp.setValue(m_resources.getString(R.string.portraitOrientation));
    			lp.setSummary(R.string.portraitOrientation);
    			break;
    		default:
    			lp.setValue(m_resources.getString(R.string.autoOrientation));
    			lp.setSummary(R.string.autoOrientation);
    			break;
    	}
    	
    	lp = (ListPreference)m_prefScreen.findPreference("sessionResolutionKey");
    	int sessionResSetting = m_accountCursor.getInt(m_accountCursor.getColumnIndex("sessionResolution"));
    	String summaryText = null;
    	
    	// Resolution codes run 1 to 5 (fit screen, fit widescreen, large, medium, small); 0 or any
    	// other value shows the default resolution.
    	switch (sessionResSetting) {
			case 1:
				summaryText = m_resources.getString(R.string.fitScreenResolution);
				break;

			case 2:
				summaryText = m_resources.getString(R.string.fitWidescreenResolution);
				break;

			case 3:
				summaryText = m_resources.getString(R.string.largeResolution);
				break;

			case 4:
				summaryText = m_resources.getString(R.string.mediumResolution);
				break;

			case 5:
				summaryText = m_resources.getString(R.string.smallResolution);
				break;

			default:
				summaryText = m_resources.getString(R.string.defaultResolution);
				break;
		}
		
		lp.setValue(summaryText);
		// In a session, a stored code that differs from the one passed at launch gets the
		// next-connection note. For example, an original of 1 and a stored 3 shows the
		// large-resolution text followed by that note.
		if (m_bInSessionActivity && sessionResSetting != m_originalSessionRes) {
			summaryText += " " + m_resources.getString(R.string.effectiveNextConnection); 
		}
		lp.setSummary(summaryText);

		int initialZoom = 
			m_accountCursor.getInt(m_accountCursor.getColumnIndex("initialZoom"));
		// Zoom codes: 1 is zoomed in, 2 is zoomed out, and anything else is actual size, matching
		// updateInitialZoomSetting.
		switch (initialZoom) {
			case 1:
				summaryText = m_resources.getString(R.string.zoomedIn);
				break;

			case 2:
				summaryText = m_resources.getString(R.string.zoomedOut);
				break;

			default:
				summaryText = m_resources.getString(R.string.zoomActualSize);
				break;
		}	

		lp = (ListPreference)m_prefScreen.findPreference("initialZoomKey");
		lp.setValue(summaryText);
		lp.setSummary(summaryText);
	}
    
    private void mapBatchInputPreferencesToPreferenceScreen() {
    	m_batchInputEnabled = m_accountCursor.getInt(m_accountCursor.getColumnIndex("enableBatchInput")) != 0;
    	
    	CheckBoxPreference batchInputEnabledPreference = (CheckBoxPreference)m_prefScreen.findPreference("showBatchInput");    		
    	batchInputEnabledPreference.setChecked(m_batchInputEnabled);
    }
    
    private void mapDatabaseSessionSettingsToUI() {
    	// We have to check to see if we have an SD card installed. If so,
    	// then we do something, otherwise we will disable the sd card setting.
    	boolean bSdCardPresent = bSdCardPresent();
    	
    	// The access level is read only when external storage reports MEDIA_MOUNTED; otherwise the
    	// stored level is left alone and the list is disabled.
    	if (bSdCardPresent) {
    		int sdCardAccessLevel = m_accountCursor.getInt(m_accountCursor.getColumnIndex("sdCardAccessLevel"));
    		ListPreference lp = (ListPreference)m_prefScreen.findPreference("allowSdCardAccessKey");
        	String summaryText = null;
        	
        	// Access codes: 2 is read access, 1 is full access, and any other value shows as no
        	// access.
        	switch (sdCardAccessLevel) {
    			case 2:
    				summaryText = m_resources.getString(R.string.readAccess);
    				break;

    			case 1:
    				summaryText = m_resources.getString(R.string.fullAccess);
    				break;

    			default:
    				summaryText = m_resources.getString(R.string.noAccess);
    				break;
    		}
    		
    		lp.setValue(summaryText);
    		if (m_bInSessionActivity && sdCardAccessLevel != m_originalSdCardSetting) {
    			summaryText += " " + m_resources.getString(R.string.effectiveNextConnection); 
    		}
    		lp.setSummary(summaryText);
    	}
    	else {
    		// Disable the SD card setting UI
	       	ListPreference lp = (ListPreference)m_prefScreen.findPreference("allowSdCardAccessKey");
	       	lp.setEnabled(false);
	       	lp.setSummary(R.string.noSdCardInstalled);
    	}
    	
    	int askBeforeExiting = m_accountCursor.getInt(m_accountCursor.getColumnIndex("askBeforeExiting"));
    	CheckBoxPreference checkBoxPref = (CheckBoxPreference)m_prefScreen.findPreference("askBeforeExiting");
    	checkBoxPref.setChecked(askBeforeExiting != 0);
    }
    
    /**
     * Runs each time the screen comes to the front, so the UI is refreshed from the database after
     * any restart.
     */
    @Override protected void onResume() {
    	super.onResume();
    	
        // The activity manages this cursor and requeries it when it restarts, so the row position
        // is reset here before any getInt. With no row there is nothing to show.
        if (!m_accountCursor.moveToFirst())
            return;
        // Registering and unregistering share the same -1 test, so onPause removes the listener
        // only when onResume added it.
        if (m_profileId != -1)
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The keyboard and batch-input mappers also fill the m_keyboardMask and
        // m_batchInputEnabled fields that the update paths rely on.
        mapKeyboardPreferencesToPreferenceScreen();
        mapBatchInputPreferencesToPreferenceScreen();
        mapDatabaseDisplaySettingsToUI();
        mapDatabaseSessionSettingsToUI();        
    }
    
    /**
     * Only the database is closed here; the cursor was handed to the activity in onCreate.
     */
    @Override protected void onDestroy() {
    	super.onDestroy();
    	
    	if (m_database != null) {
            m_database.close();
    	}
    }
    
    @Override protected void onPause() {
    	super.onPause();

    	if (m_profileId != -1)
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Dispatches first on preference type, then on key. A key with no matching preference on this
     * screen fails both instanceof tests and is ignored, as are list keys not named below.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	Preference pref = m_prefScreen.findPreference(key);
    	
    	if (pref instanceof CheckBoxPreference) {
    		Log.i("prefdebug", ("key" + key));
    		CheckBoxPreference checkBoxPpef = (CheckBoxPreference)pref;
    		if (key.equals("showExtendedKeyboard")) {
    			m_database.updateProfileKeyboardEnabled(m_profileId, checkBoxPpef.isChecked());
    		}
    		else if (key.equals("showBatchInput")) {
    			m_database.updateProfileBatchInputEnabled(m_profileId, checkBoxPpef.isChecked());
    		}
    		else if (key.equals("keepscreenOnKey")) {
    			m_database.setKeepDisplayOn(m_profileId, checkBoxPpef.isChecked());
    		}
    		else if (key.equals("startCenteredKey")) {
    			m_database.setStartCentered(m_profileId, checkBoxPpef.isChecked());
    		}
    		else if (key.equals("askBeforeExiting")) {
    			m_database.setAskBeforeExiting(m_profileId, checkBoxPpef.isChecked());
    		}
    		else {    		
	    		// Any other check box is one of the extended keyboard keys.
	    		mapPreferenceUiStateToDatabase(key, checkBoxPpef.isChecked());
    		}
    	}
    	else if (pref instanceof ListPreference) {
    		ListPreference listPref = (ListPreference)pref;
    		String value = listPref.getValue();
    		
    		if (key.equals("allowSdCardAccessKey")) {
    			updateSdCardAccessLevel(value, listPref);
    		}
    		else if (key.equals("sessionResolutionKey")) {
    			updateSessionResolution(value, listPref);
    		}
    		else if (key.equals("displayOrientationKey")) {
    			updateOrientationSeting(value, listPref);
    		}
    		else if (key.equals("initialZoomKey")) {
    			updateInitialZoomSetting(value, listPref);
    		}
    	}
    }

    /**
     * Turns the chosen string into a zoom code, compared ignoring case; a string matching neither
     * zoom entry stores 0, which displays as actual size.
     */
    private void updateInitialZoomSetting(String zoomSetting, ListPreference p) { 
		int settingValue = 0;
    	if (m_resources.getString(R.string.zoomedIn).equalsIgnoreCase(zoomSetting)) {
    		settingValue = 1;
    	}
    	else if (m_resources.getString(R.string.zoomedOut).equalsIgnoreCase(zoomSetting)) {
    		settingValue = 2;
    	}
    	m_database.setInitialZoom(m_profileId, settingValue);
		p.setSummary(zoomSetting);
    }
    
    /**
     * A string matching neither landscape nor portrait stores 0, which
     * mapDatabaseDisplaySettingsToUI shows as automatic.
     */
    private void updateOrientationSeting(String orientation, ListPreference p) {
    	int settingValue = 0;
    	
    	if (m_resources.getString(R.string.landscapeOrientation).equalsIgnoreCase(orientation)) {
    		settingValue = 2;
    	}
    	else if (m_resources.getString(R.string.portraitOrientation).equalsIgnoreCase(orientation)) {
    		settingValue = 1;
    	}
    	m_database.setScreenOrientationSetting(m_profileId, settingValue);
		p.setSummary(orientation);
    }
    
    /**
     * Maps the chosen string to codes 1 to 5 in the same order as the display mapping; an
     * unmatched string stores 0, shown as the default resolution.
     */
    private void updateSessionResolution(String ses_res_setting, ListPreference p) {
    	int settingValue = 0;
    	
    	if (m_resources.getString(R.string.fitScreenResolution).equalsIgnoreCase(ses_res_setting)) {
    		settingValue = 1;
    	}
    	else if (m_resources.getString(R.string.fitWidescreenResolution).equalsIgnoreCase(ses_res_setting)) {
    		settingValue = 2;
    	}
    	else if (m_resources.getString(R.string.largeResolution).equalsIgnoreCase(ses_res_setting)) {
    		settingValue = 3;
    	}
    	else if (m_resources.getString(R.string.smallResolution).equalsIgnoreCase(ses_res_setting)) {
    		settingValue = 5;
    	}
    	else if (m_resources.getString(R.string.mediumResolution).equalsIgnoreCase(ses_res_setting)) {
    		settingValue = 4;
    	}
    	
    	m_database.setSessionResolution(m_profileId, settingValue);
    	String summaryValueStr;

    	// The new code is compared with the launch-time value, so switching back to the original
    	// setting drops the next-connection note again.
    	if (m_bInSessionActivity && settingValue != m_originalSessionRes) {
    		summaryValueStr = ses_res_setting + " " + m_resources.getString(R.string.effectiveNextConnection); 
    	}
    	else {
    		summaryValueStr = ses_res_setting;
    	}
		p.setSummary(summaryValueStr);
    }
    
    /**
     * Read access stores 2, full access 1, and anything else 0, which the display mapping shows as
     * no access.
     */
    private void updateSdCardAccessLevel(String setting, ListPreference p) {
    	int settingValue = 0;
    	
    	if (m_resources.getString(R.string.readAccess).equalsIgnoreCase(setting)) {
    		settingValue = 2;
    	}
    	else if (m_resources.getString(R.string.fullAccess).equalsIgnoreCase(setting)) {
    		settingValue = 1;
    	}
    	m_database.setSdCardAccessLevel(m_profileId, settingValue);
    	String summaryValueStr;

    	// As with resolution, the note appears only inside a session and only while the stored
    	// level differs from the one at launch.
    	if (m_bInSessionActivity && settingValue != m_originalSdCardSetting) {
    		summaryValueStr = setting + " " + m_resources.getString(R.string.effectiveNextConnection); 
    	}
    	else {
    		summaryValueStr = setting;
    	}
		p.setSummary(summaryValueStr);
    }
    
    /**
     * Finds the map entry for the checkbox key and sets or clears its bit; the break stops after
     * the first match.
     */
    private void mapPreferenceUiStateToDatabase(String key, boolean bEnable) {
    	for (KeyStringToKeyValue keyVal:m_keyMap) {
    		if (keyVal.m_key.equals(key)) {
    			if (bEnable)
    				enableKey(keyVal.m_value);
    			else
    				disableKey(keyVal.m_value);
    			break;
    		}
    	}
    }
    
    /**
     * Only the MEDIA_MOUNTED state counts as present; any other storage state disables the SD card
     * setting.
     */
    private boolean bSdCardPresent() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Returns true for every preference, reporting each click as handled; only the tell-a-friend
     * and feedback keys start an action.
     */
    @Override public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference p) {
    	if (p.getKey().equals("tellAFriendKey")) {
    	    tellAFriend();	
    	}
    	else if (p.getKey().equals("sendFeedbackKey")) {
    		sendFeedback();
    	}

    	return true;
    }
    
    /**
     * The message body is the FeedbackProvider information followed by a blank line and the
     * feedback text from resources, sent through an ACTION_SEND chooser.
     */
    private void sendFeedback() {
		String subjectLine = m_resources.getString(R.string.sendFeedbackSubject);
		String chooser = m_resources.getString(R.string.sendFeedback);
		
    	String feedbackString = FeedbackProvider.getInstance(this).getFeedbackInformationString();
    	feedbackString += "\n\n" + m_resources.getString(R.string.sendFeedbackBody);
    	
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, feedbackString);
        startActivity(Intent.createChooser(emailIntent, chooser));
    }
    
    /**
     * Builds a share message from resource strings, appends a fixed web address to the body and
     * opens an ACTION_SEND chooser.
     */
    private void tellAFriend() {
		String subjectLine = m_resources.getString(R.string.tellAFriendSubject);
		String bodyTextString = m_resources.getString(R.string.tellAFriendBody);
		bodyTextString += "http://www.product-site.example/";
		String chooser = m_resources.getString(R.string.tellAFriend);
		
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyTextString);
        startActivity(Intent.createChooser(emailIntent, chooser));
    }

   	/**
   	 * Filled by initKeyMap in onCreate; it stays null until then, so the mapping and change
   	 * methods need onCreate to have run.
   	 */
   	private KeyStringToKeyValue[] m_keyMap = null;
    
    /**
     * One entry pairs a checkbox preference key with the single mask bit it controls.
     */
    private class KeyStringToKeyValue {
    	public String m_key;
    	public long m_value;
       	
       	public KeyStringToKeyValue(String key, long value) {
       		m_key = key;
       		m_value = value;
       	}
       	
    }

   	/**
   	 * True when the launch extra was nonzero; it decides whether connection properties are shown,
   	 * how back behaves and whether next-connection notes appear.
   	 */
   	private boolean m_bInSessionActivity;	
   	
   	/**
   	 * Intent extra names a caller uses to pass connection details and launch-time settings into
   	 * this activity.
   	 */
   	public static final String ENCRYPTION_KEY = "encryptionKey";
   	public static final String SERVER_ADDRESS_KEY = "serverAddressKey";
   	public static final String SSL_KEY = "sslkey";
   	public static final String CGP_KEY = "cgpkey";
   	public static final String LAUNCHED_IN_SESSION_KEY = "launchedInSessionKey";
   	public static final String ORIGINAL_SDCARD_SETTING_KEY = "originalSdCardSettingKey";
   	public static final String ORIGINAL_SESSION_RES_SETTING_KEY = "originalSesResSettingKey";
   	public static final String PROFILE_ID_KEY = "ProfileId";
   	public static final boolean DEFAULT_KEYBOARD_ENABLED_STATE = true;	
   	public static final boolean DEFAULT_BatchInput_ENABLED_STATE = true;	
   	
   	private PNAgentBackplane m_backPlane;
   	private boolean m_keyboardEnabled;
   	private boolean m_batchinputEnabled;
   	/**
   	 * Current keyboard mask, loaded from the profile row in onResume and replaced only after a
   	 * successful database update.
   	 */
   	private long m_keyboardMask;
   	private ProfileDatabase m_database;
   	/**
   	 * Row id of the profile being edited, or -1 when no id was passed.
   	 */
   	private int m_profileId;
   	private PreferenceScreen m_prefScreen;
   	private Cursor m_accountCursor;
    /**
     * Launch-time SD card and resolution codes, compared with new choices to decide on the
     * next-connection note.
     */
    private int m_originalSdCardSetting;
    private int m_originalSessionRes;
    /**
     * Loaded from the profile row in onResume; changes are written straight to the database rather
     * than through this field.
     */
    private boolean m_batchInputEnabled;
    private Resources m_resources;
    
    public static final long DEFAULT_KEYBOARD_STATE = 0x11e001e6L;
    
	/**
	 * Each key constant is a distinct power of two, from 2^0 up to 2^30, so OR and AND-NOT on the
	 * mask affect exactly one key.
	 */
	public static final long   KEY_ALT = 1;
	public static final long   KEY_ALT_TAB = 2;
	public static final long   KEY_COPY = 4;
	public static final long   KEY_CTLATDL = 8;
	public static final long   KEY_CTRL_ESC = 16;
	public static final long   KEY_CUT = 32;
	public static final long   KEY_DEL = 64;
	public static final long   KEY_END = 128;
	public static final long   KEY_ESC = 256;
	public static final long   KEY_F1 = 512;
	public static final long   KEY_F2 = 1024;
	public static final long   KEY_F3 = 2048;
	public static final long   KEY_F4 = 4096;
	public static final long   KEY_F5 = 8192;
	public static final long   KEY_F6 = 16384;
	public static final long   KEY_F7 = 32768;
	public static final long   KEY_F8 = 65536;
	public static final long   KEY_F9 = 131072;
	public static final long   KEY_F10 = 262144;
	public static final long   KEY_F11 = 524288;
	public static final long   KEY_F12 = 1048576;
	public static final long   KEY_HOME = 2097152;
	public static final long   KEY_PGDWN = 4194304;
	public static final long   KEY_PGUP = 8388608;
	public static final long   KEY_PASTE = 16777216;
	public static final long   KEY_REFRESH = 33554432;
	public static final long   KEY_SAVE = 67108864;
	public static final long   KEY_SLDSHW = 134217728;
	public static final long   KEY_TAB = 268435456;
	public static final long   KEY_UNDO = 536870912;
	public static final long   KEY_ALTF4 = 1073741824;
}
