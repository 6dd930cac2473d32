/*
 * Picks the first screen from the saved profile count. With no profiles it shows a welcome layout
 * with two buttons: one opens the profile list with an extra flag, the other opens the web sign-up
 * screen. With at least one profile it starts the profile list directly and finishes itself. If
 * the profile database cannot be opened, an error dialog is shown instead, and its OK button
 * closes the activity.
 */
package com.pelvaro.client.WelcomeScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.tallenia.emass.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.ProfileListActivity;

/**
 * This class implements the basic Welcome screen
 *
 */
public class WelcomeScreen extends Activity
{
    /**
     * Any result delivered with this request code closes the screen, whatever its resultCode.
     */
    public static final int REQUEST_INSTALL = 1234;
   
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	
    @Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results for any other request code pass through the switch with no effect.
			switch (requestCode) {
			case REQUEST_INSTALL:
				Log.i("Installed", "requestCode:" + requestCode + ",resultCode:"
						+ resultCode);
				finish();
			}
	
		}

	/**
     * Called when the activity is first created.
     * 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		//
		// Check if the profiles database contains any entries. If it does then skip the welcome screen
		// and go directly to the profile list activity
		//
		ProfileDatabase m_db = ProfileDatabase.openProfileDatabase(this);
		// A null database handle is treated as fatal and routed to the error dialog.
		if(m_db != null) {
			Cursor cursor = m_db.getAllProfileEntries();
			// Only the row count is needed, so the cursor and the database are closed before any
			// UI is built.
			int profileCount = cursor.getCount();
			cursor.close();
			m_db.close();

			if(profileCount == 0) {
				setContentView(R.layout.welcomescreen);
				setTitle(R.string.welcomeScreenTitle);
				// Inside the anonymous listeners, this refers to the listener, so the activity is
				// captured here to build the intents.
				final Context screen = this;
				findViewById(R.id.welcomeScreenButtonAlreadyHaveAccount).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Create a new Intent to launch the Profile Manager Activity
                        Intent profileManagerIntent = new Intent(screen, ProfileListActivity.class);
                        // Only the welcome path adds this extra with value 1; the direct path
                        // below starts the same activity without it.
                        profileManagerIntent.putExtra("WelcomeScreenInvocationKey", 1);
                        // Start the profile Manager activity
                        startActivity(profileManagerIntent);
					}
				});
				findViewById(R.id.welcomeScreenButtonSignUpForDemo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent signupIntent = new Intent(screen, SignupWebActivity.class);
						startActivity(signupIntent);
					}
				});
			} else {
				Intent profileManagerIntent = new Intent(this, ProfileListActivity.class);
                startActivity(profileManagerIntent);
				// This path never sets a content view, so finishing drops the empty activity from
				// the back stack.
				finish();
			}
		} else {
			// No content view is set here; the alert dialog is the only UI.
			displayFatalDatabaseError();
		}
    }

	private void displayFatalDatabaseError() {
		AlertDialog d = new AlertDialog.Builder(this).create();
		View v = CenteredAlertDialogView.getAlertDialogMessageView(this,
				R.string.strDatabaseNotCreatedMsg);
		d.setTitle(R.string.strDatabaseNotCreated);
		d.setView(v);
		d.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.strOk),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK finishes the activity, because nothing can run without the database.
						finish();
					}
				}
		);
		d.show();
    }
}
