/*
 * Lists the stored connection profiles and lets the user create, edit, delete or mark one as
 * default. It also starts a PNAgent connection for a chosen profile. The default profile's row id
 * is kept in shared preferences. On create, a stored default is opened at once unless the activity
 * came from the welcome screen, and a welcome-screen launch with no profiles goes straight to
 * profile creation. Opening a profile either uses a stored password (with an RSA dialog for
 * SecurID gateways), connects without a prompt when the cached app list is flagged readable, or
 * asks for a password or RSA credentials.
 */
package com.pelvaro.client.profilemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.tallenia.emass.R;
import com.pelvaro.client.Util;
import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.pnagent.PNAgent;

public class ProfileListActivity extends ListActivity 
{
	/**
	 * Intent extra that a caller sets to mark a welcome-screen launch; onCreate reads it with -1
	 * as the fallback and compares it against LAUNCHED_FROM_WELCOMESCREEN_DATA.
	 */
	public final static String LAUNCHED_FROM_WELCOMESCREEN_KEY = "WelcomeScreenInvocationKey";
	public final static int LAUNCHED_FROM_WELCOMESCREEN_DATA = 1;

	/**
	 * Set only when a welcome-screen launch found zero profiles; onActivityResult then finishes
	 * this activity if profile creation comes back cancelled.
	 */
	private boolean m_bLaunchedFromWelcomeScreen;
	private ProfileDatabase m_db;
    /**
     * Preference key holding the default profile's row id; -1 means no default, and every read
     * here uses -1 as the fallback.
     */
    private static final String SHARED_PREF_DEFAULT_PROFILE_KEY = "DefaultProfileKey";

	/**
	 * Managed cursor over all profiles, recreated on each layout and requeried after default or
	 * delete changes; the context menu reads rows from it by list position.
	 */
	private Cursor m_profileCursor;
	private ConnectionProfileAdapter m_cursorAdapter;
	private SharedPreferences m_prefs;
	/**
	 * Request codes that onActivityResult uses to tell creation results from edit results.
	 */
	private static final int CREATE_PROFILE = 0;
	private static final int EDIT_PROFILE = 1;
	/**
	 * Last toast shown; it is cancelled before a new one is made so messages replace each other
	 * instead of queuing.
	 */
	private Toast m_toast;

    /**
     * While true, layoutActivity leaves the content view alone; every credential callback clears
     * it before launching or re-laying out.
     */
    private boolean m_bShowingDefaultProfilePasswordDlg;

    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null check covers the case where onCreate never reached the database open.
		if(m_db != null)
		{
			m_db.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);

		m_db = ProfileDatabase.openProfileDatabase(this);
		boolean bLaunchedFromWelcomeScreen = false;

		if(getIntent().getIntExtra(LAUNCHED_FROM_WELCOMESCREEN_KEY, -1) == LAUNCHED_FROM_WELCOMESCREEN_DATA)
		{
			bLaunchedFromWelcomeScreen = true;
		}

		// A welcome-screen launch with zero profiles skips the list entirely; every other launch
		// looks up the stored default.
		if(bLaunchedFromWelcomeScreen && getAccountCount() == 0)
		{
			m_bLaunchedFromWelcomeScreen = true;
			startCreateProfileActivity();
		}
		else
		{
			// Example: with no stored default the key yields -1, getProfileForId returns null and
			// nothing opens; with default 5 and row 5 present, a normal launch opens profile 5
			// immediately.
			int defaultProfileRowId = m_prefs.getInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1);

			Cursor defaultProfileCursor = getProfileForId(defaultProfileRowId);
			if(defaultProfileCursor != null)
			{
				if(!bLaunchedFromWelcomeScreen)
				{
					openAccountFromCursor(defaultProfileCursor, defaultProfileRowId);
				}
				else
				{
					// A welcome-screen launch never auto-connects, so the looked-up cursor is only
					// closed.
					defaultProfileCursor.close();
				}
			}
		}

	}
	/**
	 * A stored password either connects directly or, for RSA SecurID gateway profiles, is handed
	 * to the RSA dialog. With no stored password, openProfile decides between the cached app list
	 * and a prompt. The cursor is closed here after whichever branch ran.
	 */
	private void openAccountFromCursor(Cursor accountCursor, int rowId)
	{
		if(accountCursor.moveToFirst())
		{
            String profileName = accountCursor.getString(accountCursor.getColumnIndex("profileName"));
			String password = accountCursor.getString(accountCursor.getColumnIndex("password"));
			if(password != null)
			{
                if(accountRequiresSecurId(accountCursor))
                {
                    hasRequiresSecurId(profileName, accountCursor, rowId, password);
                }
                else
                {
                    launchConnectionWithPassword(rowId, password.toCharArray());
                }
			}
			else
			{
				openProfile(profileName, accountCursor, rowId);
			}
			accountCursor.close();
		}
	}

    /**
     * Shows the RSA username/password/passcode dialog, passing the stored password and the
     * profile's stored user name to mycollectRsaUsernamePasswordPasscode. When called from a list
     * click the cursor is null, so the row is fetched by id and handed to activity cursor
     * management.
     */
    private void hasRequiresSecurId(String profileName,
            Cursor accountCursor, final int rowId, String password)
    {
		Resources res = getResources();

		String strPositive = res.getString(R.string.strConnect);
		String strNegative = res.getString(R.string.strCancel);

		if(accountCursor == null)
		{
			accountCursor = getProfileForId(rowId);
			startManagingCursor(accountCursor);
		}

		String passwordPrompt = null;
		// The prompt names the profile only when a name was given; callers that pass null leave
		// the prompt null.
		if(profileName != null)
		{
			passwordPrompt = res.getString(R.string.enterYourCredentialsFor);
            passwordPrompt = String.format(passwordPrompt, profileName);
		}

        String title = res.getString(R.string.strRsaSecurId);

		CredentialsGathererInterface.RsaUserNamePasswordPasscodeCallback callback = new CredentialsGathererInterface.RsaUserNamePasswordPasscodeCallback()
		{

			@Override
			public void onPositiveButton(String username, char[] password,
					char[] passcode)
			{
                m_bShowingDefaultProfilePasswordDlg = false;
				launchConnectionWithRsaCredentials(rowId, username, password, passcode);
				// The entered arrays are zeroed only after the connection intent has been started
				// with them.
				Util.zeroBuffer(password);
				Util.zeroBuffer(passcode);
			}

			@Override
			public void onCancel()
			{
                m_bShowingDefaultProfilePasswordDlg = false;
                // Cancelling rebuilds the list layout so the profile list is what the user sees
                // next.
                layoutActivity();
			}
		};
        CredentialsGatherer.mycollectRsaUsernamePasswordPasscode(title, passwordPrompt, this, strPositive, strNegative, false, getUserNameForAccount(accountCursor), password, callback);
    }

	/**
	 * Counts profile rows by opening and closing a cursor over all entries; onCreate uses it only
	 * to choose the welcome-screen path.
	 */
	private int getAccountCount()
	{
		Cursor accountCursor = m_db.getAllProfileEntries();

		int accountCount = accountCursor.getCount();

		accountCursor.close();

		return accountCount;
	}
	/**
	 * Returns a cursor positioned on the profile's row, or null for id -1 or for a row that no
	 * longer exists. The caller is responsible for a non-null result.
	 */
	private Cursor getProfileForId(int rowId)
	{
		Cursor cursor = null;
		if(rowId != -1)
		{
			cursor = m_db.getProfile(rowId);

			if(cursor.getCount() == 0)
			{
				cursor.close();
				cursor = null;
			}
			else
			{
				cursor.moveToFirst();
			}
		}
		return cursor;
	}

	/**
	 * Connects without prompting when the profile's cached app list is flagged readable. Otherwise
	 * it shows the RSA dialog for SecurID gateway profiles or a plain password dialog. List clicks
	 * and the context menu pass a null name and cursor, so the row is fetched here and managed by
	 * the activity.
	 */
	private void openProfile(String profileName, Cursor accountCursor, final int rowId)
	{
		Resources res = getResources();

		String strPositive = res.getString(R.string.strConnect);
		String strNegative = res.getString(R.string.strCancel);

		if(accountCursor == null)
		{
			accountCursor = getProfileForId(rowId);
			startManagingCursor(accountCursor);
		}

		if(accountHasCachedAppList(accountCursor, rowId))
		{
			launchConnectionBare(rowId);
		}
		else
		{
			if(accountRequiresSecurId(accountCursor))
			{
				String passwordPrompt = null;
				if(profileName != null)
				{
					passwordPrompt = res.getString(R.string.enterYourCredentialsFor);
                    passwordPrompt = String.format(passwordPrompt, profileName);
				}
				String title = res.getString(R.string.strRsaSecurId);
				CredentialsGathererInterface.RsaUserNamePasswordPasscodeCallback callback = new CredentialsGathererInterface.RsaUserNamePasswordPasscodeCallback()
				{

					@Override
					public void onPositiveButton(String username, char[] password,
							char[] passcode)
					{
                        m_bShowingDefaultProfilePasswordDlg = false;
						launchConnectionWithRsaCredentials(rowId, username, password, passcode);
						Util.zeroBuffer(password);
						Util.zeroBuffer(passcode);
					}

					@Override
					public void onCancel()
					{
                        m_bShowingDefaultProfilePasswordDlg = false;
                        layoutActivity();
					}
				};
				// Unlike hasRequiresSecurId, no stored password is supplied to this dialog.
				CredentialsGatherer.collectRsaUsernamePasswordPasscode(title, passwordPrompt, this, strPositive, strNegative, false, getUserNameForAccount(accountCursor), callback);
			}
			else
			{
				String passwordPrompt = null;
				if(profileName != null)
				{
					passwordPrompt = res.getString(R.string.passwordPromptDefault);
                    passwordPrompt = String.format(passwordPrompt, profileName);
				}
                String title = res.getString(R.string.pleaseEnterPasswordTitle);
				CredentialsGathererInterface.PasswordCallback callback = new CredentialsGathererInterface.PasswordCallback()
				{

					@Override
					public void onPositiveButton(char[] password)
					{
                        m_bShowingDefaultProfilePasswordDlg = false;
						launchConnectionWithPassword(rowId, password);
						Util.zeroBuffer(password);
					}

					@Override
					public void onCancel()
					{
                        m_bShowingDefaultProfilePasswordDlg = false;
                        layoutActivity();
					}
				};
				CredentialsGatherer.collectPassword(title, passwordPrompt, null, this, strPositive, strNegative, false, callback);
			}
		}
	}

    /**
     * Reads the safeReadApplist flag, where any nonzero value, e.g. 1, gives true. An empty cursor
     * returns false and also clears that flag in the database for the row.
     */
    private boolean accountHasCachedAppList(Cursor accountCursor, long rowId)
    {
        boolean bResult = false;
        if (accountCursor.moveToFirst()) {
            int safeToReadCacheFile = accountCursor.getInt(accountCursor.getColumnIndex("safeReadApplist"));

            bResult = (safeToReadCacheFile != 0);
        } else {
            Log.v("accountHasCachedAppList", "cursor.moveToFirst failed!");
            m_db.setSafeToReadCachedAppData((int) rowId, false);
        }
        return bResult;

    }

	private String getUserNameForAccount(Cursor accountCursor)
	{
		// Positions the cursor itself, so callers need not move it first.
		accountCursor.moveToFirst();
		return accountCursor.getString(accountCursor.getColumnIndex("userName"));
	}

	/**
	 * True only for gateway profiles (useAg nonzero) whose agAuth maps to domain-plus-RSA or
	 * RSA-only mode. With useAg 0, agAuth is never read and the result is false.
	 */
	private boolean accountRequiresSecurId(Cursor accountCursor)
	{
		accountCursor.moveToFirst();

		boolean bSecurId = false;

		int bUsingAg = accountCursor.getInt(accountCursor.getColumnIndex("useAg"));

		if(bUsingAg != 0)
		{
			int agAuthMode = accountCursor.getInt(accountCursor.getColumnIndex("agAuth"));

			AccessGatewaySupport.AgAuthMode authMode = AccessGatewaySupport.mapGatewayAuthToEnum(agAuthMode);

			if(authMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID || authMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY)
			{
				bSecurId = true;
			}
		}

		return bSecurId;
	}

	/**
	 * Builds a fresh managed cursor and adapter on every layout and tells the adapter which row is
	 * the stored default (-1 for none).
	 */
	private void createAndRegisterDataSource()
	{
		m_profileCursor = m_db.getAllProfileEntries();
		startManagingCursor(m_profileCursor);
		m_cursorAdapter = new ConnectionProfileAdapter(this, m_profileCursor);
		m_cursorAdapter.setDefaultProfileId(m_prefs.getInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1));
		getListView().setAdapter(m_cursorAdapter);
	}

	/**
	 * Re-inflates the list layout and reattaches the context menu, adapter and click handlers; it
	 * runs from onResume and after every credential dialog is cancelled.
	 */
	private void layoutActivity()
	{
        if(!m_bShowingDefaultProfilePasswordDlg)
		{
			setContentView(R.layout.profileselection);

			registerForContextMenu(getListView());
			createAndRegisterDataSource();

			findViewById(R.id.createProfileButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startCreateProfileActivity();
				} // onClick(View)
			});

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> listView, View clickedView, int position, long rowId)
				{
					// Makes the same choice as openAccountFromCursor for the clicked row id. A
					// stored password connects or feeds the RSA dialog, and no password goes to
					// openProfile. The prompts shown from here carry no profile name.
					Cursor c = m_db.getProfile((int)rowId);
					if(c != null && c.getCount()>0)
					{
						c.moveToFirst();
						// Read password (if any)
						String password = c.getString(c.getColumnIndex("password"));
						if(password != null)
						{
                            if(c != null && accountRequiresSecurId(c))
                            {
                                hasRequiresSecurId(null, null, (int) rowId, password);
                            }
                            else
                                {
									launchConnectionWithPassword((int)rowId, password.toCharArray());
								}
							}
							else
							{
								openProfile(null, null, (int)rowId);
							}
							c.close();
						}
					}
			});
		}
	}

	protected void startCreateProfileActivity()
	{
		// The result returns to onActivityResult under CREATE_PROFILE.
		startActivityForResult(new Intent(this, CreateProfileActivity.class), CREATE_PROFILE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Laying out here also covers the welcome-screen path, where onCreate never builds the
		// list.
		layoutActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CREATE_PROFILE:
			{
				if(resultCode == Activity.RESULT_OK)
				{
					displayProfileCreatedToast();
					// If the list cursor reports no rows, the new profile, whose id arrives under
					// profileRowIdKey, becomes the default. For example, a first profile with row
					// id 1 is stored as default 1.
					if(m_profileCursor.getCount() == 0)
					{
						int rowId = data.getIntExtra("profileRowIdKey", -1);
						makeProfileDefault((long)rowId);
					}
				}
				else
				{
					if(resultCode == Activity.RESULT_CANCELED)
					{
						// If welcome activity has started this one and the user
						// has sequenced back out of it, then
						// finish this activity to prevent looping
						if(m_bLaunchedFromWelcomeScreen)
						{
							finish();
						}
					}
				}
			}
			break;

			case EDIT_PROFILE:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					displayProfileSavedToast();
				}
			}
			break;

			default:
			{
			}
		}
	}

	private void displayProfileCreatedToast()
	{
		if(m_toast != null)
		{
			m_toast.cancel();
		}
		m_toast = Toast.makeText(this, R.string.profileCreatedToast, Toast.LENGTH_SHORT);
		m_toast.show();
	}

	private void displayProfileSavedToast()
	{
		if(m_toast != null)
		{
			m_toast.cancel();
		}
		m_toast = Toast.makeText(this, R.string.profileUpdatedToast, Toast.LENGTH_SHORT);
		m_toast.show();
	}

	private void displayProfileDeletedToast()
	{
		if(m_toast != null)
		{
			m_toast.cancel();
		}
		m_toast = Toast.makeText(this, R.string.profileDeletedToast, Toast.LENGTH_SHORT);
		m_toast.show();
	}

	/**
	 * Alert with a title, a centered message and an OK button that only dismisses it.
	 */
	private void displayGenericError(int titleResId, int messageId)
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(titleResId);
		dlgBuilder.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, messageId));
		dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dlgBuilder.setPositiveButton(R.string.strOk, 
				new DialogInterface.OnClickListener()
				{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
				});
		dlgBuilder.show();
	}

	/**
	 * PNAgent receives the row id under DatabaseRowIdKey and the password under IntentPasswordKey.
	 * launchConnectionBare sends only the row id, and the RSA variant adds the passcode and the
	 * RSA user name.
	 */
	protected void launchConnectionWithPassword(int rowId, char[] password)
	{
		Intent intent = new Intent(this, PNAgent.class);
		intent.putExtra("DatabaseRowIdKey", rowId);
    	intent.putExtra("IntentPasswordKey", password);
		startActivity(intent);
	}

	protected void launchConnectionBare(int rowId)
	{
		Intent intent = new Intent(this, PNAgent.class);
		intent.putExtra("DatabaseRowIdKey", rowId);
		startActivity(intent);
	}

	protected void launchConnectionWithRsaCredentials(int rowId, String rsaUsername, char[] password, char[] rsaPasscode)
	{
		Intent intent = new Intent(this, PNAgent.class);
		intent.putExtra("DatabaseRowIdKey", rowId);
		intent.putExtra("RsaPasscodeKey", rsaPasscode);
		intent.putExtra("RsaUsernameKey", rsaUsername);
		intent.putExtra("IntentPasswordKey", password);
		startActivity(intent);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The row is read from m_profileCursor by list position to fill the header and find its
		// _id, so the cursor order must match what the adapter displays.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.profilecontextmenu, menu);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		m_profileCursor.moveToPosition(adapterMenuInfo.position);
		String profileName = m_profileCursor.getString(m_profileCursor.getColumnIndex("profileName"));
		menu.setHeaderTitle(profileName);

		// Hide "Remove Default" if context menu is for a non-default profile
		// and similarly hide "Make Default" if the context menu is for a current default
		int rowId = m_profileCursor.getInt(m_profileCursor.getColumnIndex("_id"));
		// Exactly one of Make Default and Remove Default stays in the menu, depending on whether
		// this row id equals the stored default.
		if(rowId == m_prefs.getInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1))
		{
			menu.removeItem(R.id.menuItemMakeProfileDefault);
		}
		else
		{
			menu.removeItem(R.id.menuItemRemoveProfileDefault);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.id is the list item's id, which every handler below treats as the profile's row id,
		// cast to int for the database calls.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case R.id.menuItemOpenProfile:
			{
				openProfile(null, null, (int) info.id);
			}
			break;
			case R.id.menuItemEditProfile:
			{
				editProfile((int)info.id);
			}
			break;

			case R.id.menuItemMakeProfileDefault:
			{
				makeProfileDefault(info.id);
			}
			break;

			case R.id.menuItemRemoveProfileDefault:
			{
				removeDefaultProfile();
			}
			break;

			case R.id.menuItemDeleteProfile:
			{
				// Deletion happens only from this confirmation dialog's positive button; Cancel
				// does nothing.
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
				dlgBuilder.setTitle(R.string.confirmProfileDeleteTitle);
				dlgBuilder.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, R.string.confirmProfileDeleteMsg));
				dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dlgBuilder.setPositiveButton(R.string.strRemove, 
						new DialogInterface.OnClickListener()
						{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deleteProfile((int)info.id);
					}
						});
				dlgBuilder.setNegativeButton(R.string.strCancel, 
						new DialogInterface.OnClickListener()
						{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
						});

				dlgBuilder.show();
			}
			break;

			default:
				// Items not handled here go to the platform; handled items fall through to return
				// true.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Writes -1, requeries, then reassigns the adapter so the list redraws without a default
	 * marker.
	 */
	private void removeDefaultProfile()
	{
		SharedPreferences.Editor ed = m_prefs.edit();
		ed.putInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1);
		ed.commit();
		m_profileCursor.requery();
		m_cursorAdapter.setDefaultProfileId(-1L);
		getListView().setAdapter(m_cursorAdapter);
	}

	private void makeProfileDefault(long id) 
	{
		SharedPreferences.Editor ed = m_prefs.edit();
		// The id is narrowed to int because the preference stores an int.
		ed.putInt(SHARED_PREF_DEFAULT_PROFILE_KEY, (int)id);
		ed.commit();
		m_profileCursor.requery();
		m_cursorAdapter.setDefaultProfileId(id);
		getListView().setAdapter(m_cursorAdapter);
	}

	/**
	 * The app-list cache file is deleted first, using the name looked up while the row still
	 * exists, and then the profile and its favorites are removed. If the removed row was the
	 * default, the default is cleared too. A false return from the database shows an error and
	 * leaves the preference unchanged.
	 */
	private void deleteProfile(int rowid) 
	{
		String cacheFileName = m_db.getApplistCacheFileName(rowid);
		AppListCacheFileManager cacheFile = new AppListCacheFileManager(this, cacheFileName);
		cacheFile.deleteApplistCacheFile();

		if (m_db.removeProfileEntryAndAllFavoritesForProfile(rowid)) {
			if (m_prefs.getInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1) == rowid) {
				removeDefaultProfile();
				m_cursorAdapter.clearDefaultProfileId();
			}
			m_profileCursor.requery();
			getListView().setAdapter(m_cursorAdapter);
			displayProfileDeletedToast();
		} else {
			displayGenericError(R.string.profileNotDeletedErrorTitle, R.string.profileNotDeletedErrorMessage);
		}
	}

	/**
	 * Reuses CreateProfileActivity with the row id under profileRowIdKey; a RESULT_OK return shows
	 * the saved toast.
	 */
	private void editProfile(int rowId)
	{
		Intent editIntent = new Intent(this, CreateProfileActivity.class);
		editIntent.putExtra("profileRowIdKey", rowId);
		startActivityForResult(editIntent, EDIT_PROFILE);
	}
}
