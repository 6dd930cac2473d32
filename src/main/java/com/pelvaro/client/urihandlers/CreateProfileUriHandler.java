package com.pelvaro.client.urihandlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.widget.Toast;

import com.tallenia.emass.R;
import com.pelvaro.client.UriParsers.CreateProfileUriParser;
import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.net.URISyntaxException;

public class CreateProfileUriHandler extends Activity{
	private ProfileDatabase m_db;
	// Attempts to create or update an account based on the data provided in the URI
	// used to launch this activity
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emptylayout);
        
		Intent intent = getIntent();
		String intentUri = intent.getDataString();

		if(intentUri != null){	
			m_db = ProfileDatabase.openProfileDatabase( this );

			try{
				CreateProfileUriParser configUri = new CreateProfileUriParser(intentUri);
				
				if((configUri.getAccessGatewayAuthentication() == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_NONE) &&
					(configUri.getAccessGatewayType() == AccessGatewaySupport.AgType.GATEWAY_TYPE_ADVANCED)){
					//cannot have NONE as an access gateway auth mode when type is the advanced type
					displayUriError();
				}else{
					createAccountFromUri(configUri);
				}
			}catch(URISyntaxException e){
				// something is very wrong...
				// throw up an alert and exit
				displayUriError();
			}
		}else{
			// something is very wrong...
			// throw up an alert and exit
			displayUriError();
		}
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(m_db != null){
			m_db.close();
		}
	}
	
	private void createAccountFromUri( CreateProfileUriParser createProfileUri ){
		String profileName;
		String domain;
		String address;
		String userName;
		boolean bUseAG;
		AccessGatewaySupport.AgType agType;
		AccessGatewaySupport.AgAuthMode agAuthMode;
		String password;
		profileName = createProfileUri.getProfileName();
		domain = createProfileUri.getDomain();
		address = createProfileUri.getHostAddress();
		userName = createProfileUri.getUserName();
		bUseAG = createProfileUri.getUseAccessGateway();
		agType = createProfileUri.getAccessGatewayType();
		agAuthMode = createProfileUri.getAccessGatewayAuthentication();
		// A password from the URI is only accepted for this one host
		if (address != null && address.equalsIgnoreCase("trial.host.example")) {
			password = createProfileUri.getPassword();
		} else {
			password = null;
		}
		if( (profileName == null) || (domain == null) || (address == null) ){
			// something is very wrong...
			// throw up an alert and exit
			displayUriError();
		}else{
			if(userName == null){
				// We didn't receive a username in the URI, so
				// we need to ask for it
				gatherUsernameAndCreateAccount(profileName, domain, address, password, bUseAG, agType, agAuthMode);
			}else{
				// We got a username from the URI, so go ahead and
				// create the account in the database
				insertAccountIntoDatabase(profileName, userName, domain, address, password, bUseAG, agType, agAuthMode);
			}
		}		
	}
	
	private void gatherUsernameAndCreateAccount( final String profileName, 
												 final String domain, 
												 final String address, 
												 final String password, 
												 final boolean bUseAG, 
												 final AccessGatewaySupport.AgType agType, 
												 final AccessGatewaySupport.AgAuthMode agAuthMode ){
		// Create an anonymous UsernameCallback to provide the UI
		// with an action to execute upon the entry of a username
		CredentialsGathererInterface.UsernameCallback usernameCallback = new CredentialsGathererInterface.UsernameCallback(){
			@Override
			public void onCancel(){
				finish();
			}
			
			@Override
			public void onPositiveButton( String username ){
				if( "".equals(username) ){
					displayNoUsernameError(profileName, domain, address, password, bUseAG, agType, agAuthMode);
				}else{
					insertAccountIntoDatabase(profileName, username, domain, address, password, bUseAG, agType, agAuthMode);
				}
			}
		};
		
		// Display a "username input" view.  
		// If a username is entered, the OnPositiveButton() method of our
		// UsernameCallback is invoked.
		// If the activity is canceled, the OnCancel() method of our
		// UsernameCallback is invoked.
		Resources r = getResources();
		CredentialsGatherer.collectUsername(	r.getString(R.string.enterUsernameTitle),
												this,
												r.getString(R.string.strOk),
												r.getString(R.string.strCancel),
												usernameCallback   );   
	}
	
	private void displayNoUsernameError( final String profileName, 
										 final String domain, 
										 final String address, 
										 final String password, 
										 final boolean bUseAG, 
										 final AccessGatewaySupport.AgType agType, 
										 final AccessGatewaySupport.AgAuthMode agAuthMode ){
		// Create and display an alert dialog showing an error that
		// the user did not enter a username.  This will usually be
		// because they hit the OK button without specifying anything
		// in the field.
		// If they hit the OK button now display the previous "username input"
		// screen asking the user to enter the information
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle( R.string.usernameMustBeProvidedTitle );
		alertBuilder.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, R.string.usernameMustBeProvidedCaption));
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setPositiveButton( R.string.strOk, new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog, int id ){
				gatherUsernameAndCreateAccount(profileName, domain, address, password, bUseAG, agType, agAuthMode);
			}
		});
		alertBuilder.show();
	}
	
	private void insertAccountIntoDatabase(	String profileName, 
											String username, 
											String domain, 
											String address, 
											String password, 
											boolean bUseAG, 
											AccessGatewaySupport.AgType agType, 
											AccessGatewaySupport.AgAuthMode agAuthMode ){
		int rowId;
		Cursor cursor = m_db.getProfileByName(profileName);
		if( 1 == cursor.getCount() ){
			cursor.moveToFirst();
			rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			confirmProfileUpdate(rowId, profileName, username, password, domain, address, bUseAG, agType, agAuthMode);
		}else{
			rowId = (int)m_db.createProfileEntry(profileName, username, password, domain, address, bUseAG, agType, agAuthMode);
			if( -1 != rowId ){
				displayAccountCreatedToast();
				this.finish();
			}else{
				displayUriError();
			}
		}
		cursor.close();
	}
	
	private void confirmProfileUpdate( final int rowId, final String profileName, final String username, final String password, final String domain, final String address, final boolean bUseAG, final AccessGatewaySupport.AgType agType, final AccessGatewaySupport.AgAuthMode agAuthMode ){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle( profileName );
		alertBuilder.setMessage( "Replace the settings of the existing profile \"" + profileName + "\" with server " + address + "?" );
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setPositiveButton( R.string.strOk, new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog, int id ){
				try{
					if(m_db.updateProfileEntry(rowId, profileName, username, password, domain, address, bUseAG, agType, agAuthMode)){
						displayAccountUpdatedToast();
						finish();
					}else{
						displayUriError();
					}
				}catch(SQLiteException e){
					e.printStackTrace();
					displayUriError();
				}
			}
		});
		alertBuilder.setNegativeButton( R.string.strCancel, new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog, int id ){
				finish();
			}
		});
		alertBuilder.setOnCancelListener( new DialogInterface.OnCancelListener(){
			public void onCancel( DialogInterface dialog ){
				finish();
			}
		});
		alertBuilder.show();
	}
	
	private void displayAccountUpdatedToast(){
		Toast t = Toast.makeText( this, R.string.profileUpdatedToast, Toast.LENGTH_SHORT );
		t.show();
	}	
	
	private void displayAccountCreatedToast(){
		Toast t = Toast.makeText( this, R.string.profileCreatedToast, Toast.LENGTH_SHORT );
		t.show();
	}
	
	private void displayUriError(){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		
		alertBuilder.setTitle( R.string.launchFromUriErrorTitle );
		alertBuilder.setView(CenteredAlertDialogView.getAlertDialogMessageView(this,R.string.launchFromUriErrorMessage));
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setPositiveButton( R.string.strOk, new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog, int id ){
				finish();
			}
		});
		alertBuilder.setOnCancelListener( new DialogInterface.OnCancelListener(){
			public void onCancel( DialogInterface dialog ){
				finish();
			}
		});
		alertBuilder.show();
	}
}
