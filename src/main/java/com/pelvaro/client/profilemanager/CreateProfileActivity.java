/*
 * Lets the user enter or edit a connection profile and saves it through ProfileDatabase: host
 * address, profile name, user name, password, domain and optional access gateway settings.
 * onCreate copies bundled library assets to private storage, opens the database and binds the
 * form. It then chooses create mode when the launching intent has no extras, or edit mode, in
 * which the row named by PROFILE_ROWID_KEY is loaded into the fields. The save button checks the
 * required fields, then inserts or updates and on success finishes with RESULT_OK; cancel finishes
 * with RESULT_CANCELED. Choosing a gateway type swaps the authentication list, and checking the
 * gateway box reveals its settings and scrolls them into view through a timer thread that posts
 * back to the UI thread.
 */
package com.pelvaro.client.profilemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.tallenia.emass.R;
import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.gui.CenteredAlertDialogView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class CreateProfileActivity extends Activity {
	/**
	 * Intent extra key for the profile's row id. It carries the id into this activity to select
	 * edit mode and back out in the result of a successful create.
	 */
	public static final String PROFILE_ROWID_KEY = "profileRowIdKey";
    
    private ProfileDatabase m_db;
    /**
     * Row id of the profile being edited, or -1 while creating. The save handler chooses insert or
     * update on this value and stores the new id after a successful insert.
     */
    private int m_dbRowId;
    private EditText m_profileName;
    private EditText m_userName;
    private EditText m_mypassword;
    private EditText m_domainName;
    private EditText m_hostAddress;
    private CheckBox m_useAgCheck;
    private Spinner m_agTypeSpinner;
    private Spinner m_agAuthSpinner;
    /**
     * True only in create mode, until the user types a profile name that differs from the host
     * address; while true, host address edits are copied into the profile name.
     */
    private boolean m_bDoAutoUpdateOfDescription;
    
    private Context m_context;
    
    /**
     * Positions in the gateway type spinner; populateFieldsWithData selects 0, 1 and 2 for the
     * standard, advanced and enterprise types.
     */
    private static final int SPINNER_INDEX_SE = 0;
    private static final int SPINNER_INDEX_AE = 1;
    private static final int SPINNER_INDEX_EE = 2;
    
    /**
     * Runs ExposeAccessGatewayControlsTask on its own non-daemon thread, which is cancelled in
     * onDestroy so that thread ends with the activity.
     */
    private Timer m_requestLayoutTimer;
    /**
     * Created in onCreate on the UI thread, so runnables the timer thread posts to it run where
     * views may be touched.
     */
    private Handler m_handler;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both fields are assigned in onCreate; the null checks cover a destroy that happens
        // before they were set.
        if(m_db != null) m_db.close();
        if(m_requestLayoutTimer != null) m_requestLayoutTimer.cancel();
    }
    
    /**
     * Copies four named files from the APK assets into an assets folder under the app's data
     * directory. Any file that already exists is skipped, so after one complete copy this only
     * checks for existence.
     */
    private void releaseTfCardLib(){
    	try{
    		String  filePath = getApplicationInfo().dataDir + "/assets";
    		File rootDir = new File(filePath);
    		rootDir.mkdirs();
    		String[] fileNames = { "sdvpn_api_HSIC.so", "sdvpn_api_WA.so", "sdvpn_api_YY.so", "libUAI.so" };
    		for(String fileName : fileNames){
    			File file = new File(filePath, fileName);
    			if(!file.exists()){
	    			AssetManager am = this.getResources().getAssets();
	    			InputStream is = am.open(fileName);
	    			// 1 MiB buffer; read returns -1 at end of stream, which ends the copy loop.
	    			byte[] data = new byte[1024 * 1024];
	    			FileOutputStream fs = new FileOutputStream(file);
	    			int nSize;
	    			while((nSize = is.read(data)) > 0)
	    				fs.write(data, 0, nSize); 
	    			is.close();
	    			fs.close();
    			}
    		}	
    	}
    	catch(IOException ex){
    		ex.printStackTrace();
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editprofile);
        // Runs synchronously on the UI thread at every launch of this screen, before the database
        // is opened.
        releaseTfCardLib();
        
        m_db = ProfileDatabase.openProfileDatabase(this);
        
        // -1 marks create mode until populateFieldsWithData reads a row id from the extras.
        m_dbRowId = -1;
        m_context = this;

         
         // Get the edit fields ready for entry
         m_profileName = (EditText)findViewById(R.id.ProfileNameField);
         m_userName = (EditText)findViewById(R.id.UserNameField);
         m_mypassword = (EditText)findViewById(R.id.my_password);
         m_domainName = (EditText)findViewById(R.id.DomainField);
         m_hostAddress = (EditText)findViewById(R.id.AddressField);
         m_useAgCheck = (CheckBox)findViewById(R.id.enableAccessGatewayCheck);
         m_agTypeSpinner = (Spinner)findViewById(R.id.gatewayTypeSpinner);
         m_agAuthSpinner = (Spinner)findViewById(R.id.gatewayAuthnSpinner);
         
         m_requestLayoutTimer = new Timer("RequestLayoutTimer", false);
         m_handler = new Handler();
         
         // The adapters must be in place before populateFieldsWithData calls setSelection, or the
         // saved positions would have no items to select.
         populateAccessGatewaySpinnersWithData();
         
         Bundle extras = getIntent().getExtras(); 
         // The watchers that mirror the host address into the profile name are installed only in
         // create mode, so editing a saved profile never overwrites its name.
         if(extras == null) {
        	 setTitle(R.string.strCreateProfileActivityTitle);
        	 m_bDoAutoUpdateOfDescription = true;
        	 createTextChangedListeners();
         }
         else {
        	 setTitle(R.string.strEditProfileActivityTitle);
        	 Button createProfile = (Button)findViewById(R.id.btnCreateProfile);
        	 createProfile.setText(R.string.strUpdate);
        	 // Any extras bundle selects edit mode, even one without PROFILE_ROWID_KEY; m_dbRowId
        	 // then stays -1 and saving inserts a new row.
        	 populateFieldsWithData(extras);
         }
         
         // Position 1 swaps the auth spinner to the list without the none entry, and any other
         // position restores the full list; each branch shifts the current selection so the same
         // entry stays chosen.
         m_agTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// When AE is selected then remove NONE in Authtype Spinner
				if(position == SPINNER_INDEX_AE) {
					int nAuthSize = m_agAuthSpinner.getAdapter().getCount();
	         		int sel = m_agAuthSpinner.getSelectedItemPosition();
					ArrayAdapter<CharSequence> agAuthTypeSpinnerAdapter = ArrayAdapter.createFromResource(
			         		m_context, R.array.agAuthTypesNoNoneAuth, android.R.layout.simple_spinner_item);
			         agAuthTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			         m_agAuthSpinner.setAdapter(agAuthTypeSpinnerAdapter);
			         // Example: the full list is selected at position 2 and the new list is one
			         // item shorter, so the count changes and the selection becomes 1, the same
			         // entry now that the first one is gone. Position 0 stays 0 and lands on the
			         // shorter list's first entry. If the shorter list was already installed the
			         // counts match and nothing shifts.
			         if (sel > 0 && m_agAuthSpinner.getAdapter().getCount() != nAuthSize)
			        	sel -= 1;
			         m_agAuthSpinner.setSelection(sel);
				}
				else {
					int nAuthSize = m_agAuthSpinner.getAdapter().getCount();
					int sel = m_agAuthSpinner.getSelectedItemPosition();
					ArrayAdapter<CharSequence> agAuthTypeSpinnerAdapter = ArrayAdapter.createFromResource(
				         		m_context, R.array.agAuthTypes, android.R.layout.simple_spinner_item);
				     agAuthTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				     m_agAuthSpinner.setAdapter(agAuthTypeSpinnerAdapter);
				     // Reverse shift: when going back to the full list changes the count, position
				     // 0 of the shorter list becomes 1, so the same entry stays selected.
				     if(nAuthSize != m_agAuthSpinner.getAdapter().getCount())
				     		sel += 1;
				     m_agAuthSpinner.setSelection(sel);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
         
         CreateProfileActivity activity = this;
         View v = findViewById(R.id.btnCreateProfile);
         v.setOnClickListener(new View.OnClickListener() {
             public void onClick(View arg0) {
            	 // Required fields are checked in the order host address, profile name, user name
            	 // and domain. Only the first empty one is reported, and the save stops there.
            	 String strHostAddress = m_hostAddress.getText().toString().trim();
            	 
            	 if(strHostAddress.equals("")) {
            		 displayGenericError(R.string.noHostAddressTitle, R.string.noHostAddressMessage);
            		 return;
            	 }
            	 
            	 String strAccountDescription = m_profileName.getText().toString().trim();
            	 
            	 if(strAccountDescription.equals("")) {
            		 displayGenericError(R.string.noprofileNameTitle, R.string.noprofileNameMessage);
            		 return;
            	 }
            	 
            	 String strUserName = m_userName.getText().toString().trim();
            	 
            	 if(strUserName.equals("")) {
            		 displayGenericError(R.string.noUsernameTitle, R.string.noUsernameMessage);
            		 return;
            	 }
            	 
            	 String strDomain = m_domainName.getText().toString().trim();
            	 
            	 if(strDomain.equals("")) {
            		 displayGenericError(R.string.noDomainTitle, R.string.noDomainMessage);
            		 return;
            	 }
            	 
            	 boolean bStatus;
            	 
            	 // -1 means nothing has been stored yet; after a successful insert the id is set,
            	 // so any further save goes to the update branch.
            	 if(m_dbRowId == -1) {	
                     // The long returned is narrowed to int. Description and password are stored
                     // trimmed and user name and domain as typed; a blank password is stored as
                     // null. AccessGatewaySupport maps the spinners' display strings to stored
                     // codes.
                     m_dbRowId = (int)m_db.createProfileEntry(strAccountDescription, 
                     		m_userName.getText().toString(), 
                     		m_mypassword.getText().toString().trim().equals("")?null:m_mypassword.getText().toString().trim(), 
                     		m_domainName.getText().toString(),
                     		strHostAddress, m_useAgCheck.isChecked(), 
                     		AccessGatewaySupport.mapStringToGatewayType((String)m_agTypeSpinner.getSelectedItem(), activity),
                     		AccessGatewaySupport.mapStringToGatewayAuth((String)m_agAuthSpinner.getSelectedItem(), activity));
                     // -1 signals a failed insert; otherwise the new id is returned to the caller
                     // and the activity closes.
                     if(m_dbRowId != -1) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(PROFILE_ROWID_KEY, m_dbRowId);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                     }
                     else {
                    	// See if the user tried to create an entry with a duplicate name if so
                    	// warn him of that otherwise we do not know the reason
                    	if(bAccountDescriptionExistsInDb(strAccountDescription)) {
                    		displayGenericError(R.string.dupAccountTitle, R.string.dupAccountMsg);
                    	}
                    	else {
                    		displayGenericError(R.string.failedToSaveDbEntryTitle, R.string.failedToSaveDbEntryTitle);
                    	}
                     }
            	 }
            	 else
            	 {
            		 // Only the update path catches SQLiteException, and it reports it the same
            		 // way as a false return: a duplicate-name message if the name exists,
            		 // otherwise the generic failure.
            		 try {
            			 bStatus = m_db.updateProfileEntry(m_dbRowId, strAccountDescription, 
            					 (String)m_userName.getText().toString(),
            					 m_mypassword.getText().toString().trim().equals("")?null:m_mypassword.getText().toString().trim(), 
            					 m_domainName.getText().toString(),
            					 strHostAddress, m_useAgCheck.isChecked(),
            					 AccessGatewaySupport.mapStringToGatewayType((String)m_agTypeSpinner.getSelectedItem(), activity),
            					 AccessGatewaySupport.mapStringToGatewayAuth((String)m_agAuthSpinner.getSelectedItem(), activity));
            			 if(bStatus) {
            				 setResult(RESULT_OK);
                             finish();
            			 }
            			 else {
            				// See if the user tried to create an entry with a duplicate name if so
            				// warn him of that otherwise we do not know the reason
            				if(bAccountDescriptionExistsInDb(strAccountDescription)) {
                        		displayGenericError(R.string.dupAccountTitle, R.string.dupAccountMsg);
                        	}
                        	else {
                        		displayGenericError(R.string.failedToSaveDbEntryTitle, R.string.failedToSaveDbEntryTitle);
                        	}
            			 }
            		 }
            		 catch(SQLiteException ex) {
            			// See if the user tried to create an entry with a duplicate name if so
         				// warn him of that otherwise we do not know the reason
         				if(bAccountDescriptionExistsInDb(strAccountDescription)) {
                     		displayGenericError(R.string.dupAccountTitle, R.string.dupAccountMsg);
                     	}
                     	else {
                     		displayGenericError(R.string.failedToSaveDbEntryTitle, R.string.failedToSaveDbEntryTitle);
                     	}
            		 }
            	 }
            		 
             }

             
             
        	 // Reports a name clash only when exactly one stored profile has this name; zero or
        	 // several matches count as no clash. The cursor is closed before returning.
        	 private boolean bAccountDescriptionExistsInDb(String strAccountDescription)
        	 {
        		 boolean bResult = false;
        		 Cursor c = m_db.getProfileByName(strAccountDescription);
        		 if(c.getCount() == 1)
        			 bResult = true;
        		 c.close();
        		 return bResult;
        	 }
        	 
        	 // Shows a modal alert with the given title and a centered message view. OK only
        	 // dismisses it, so the form and its input stay as they were.
        	 private void displayGenericError(int titleId, int msgId) {
            	    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            	    alert.setTitle(titleId);
            	    alert.setView(CenteredAlertDialogView.getAlertDialogMessageView(activity, msgId));
            	    alert.setPositiveButton(R.string.strOk, 
            	    		new DialogInterface.OnClickListener() {
            	            public void onClick(DialogInterface dialog, int whichButton) { }
            	    });
            	    alert.setIcon(android.R.drawable.ic_dialog_alert);
            	    alert.show();
        	   }

        	 
         });
         
         findViewById(R.id.btnCancelProfile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
            	setResult(RESULT_CANCELED);
                finish();
			}
         });
         
         
         // Function to show the Access Gateway Layout if the enable access gateway is checked.
         
         ((CheckBox)findViewById(R.id.enableAccessGatewayCheck)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking hides the settings with GONE, so they take no space; only checking
				// scrolls them into view.
				findViewById(R.id.accessGatewaySettings).setVisibility(isChecked?View.VISIBLE:View.GONE);
				if(isChecked) bringAcessGatewayControlsIntoView();
			}
         });
    }
    
    private void bringAcessGatewayControlsIntoView()
    {
    	// Even with zero delay the work moves to the timer thread, which posts it back to the UI
    	// queue. The scroll therefore runs in a later UI message, after this callback's visibility
    	// change.
    	m_requestLayoutTimer.schedule(new ExposeAccessGatewayControlsTask(), 0);
    }
    
    private void createTextChangedListeners()
    {
       	 m_hostAddress.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each host address change replaces the whole profile name. The profile name
				// watcher then sees text equal to the host address and leaves the flag set.
				if(m_bDoAutoUpdateOfDescription) 
					m_profileName.setText(s);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
       	 });
       	 
       	 m_profileName.addTextChangedListener(new TextWatcher() {
 			public void onTextChanged(CharSequence s, int start, int before, int count) {
 				// Comparing against the host address separates a mirrored update from the user's
 				// own typing. Example: host 'a.b' mirrored into the name keeps the flag true, but
 				// typing 'x' after it gives 'a.bx' and turns mirroring off for the rest of the
 				// session.
 				if(!s.toString().equals(m_hostAddress.getText().toString())) {
 					m_bDoAutoUpdateOfDescription = false;
 				}
 			}
 			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
 			}
 			public void afterTextChanged(Editable s) {
 			}
        });
    }

    private void populateFieldsWithData(Bundle extras) {
    	// A missing key gives -1, which skips loading and leaves the activity inserting.
    	m_dbRowId = extras.getInt(PROFILE_ROWID_KEY, -1);
        if(m_dbRowId != -1) {
            Cursor profileCursor = m_db.getProfile(m_dbRowId);
            // If no row matches, the fields stay empty but m_dbRowId keeps the requested id, so
            // saving tries an update of that id.
            if (profileCursor.moveToFirst()) {
            	String profileName         = profileCursor.getString(profileCursor.getColumnIndex("profileName"));
            	String userName         = profileCursor.getString(profileCursor.getColumnIndex("userName"));
            	String my_password         = profileCursor.getString(profileCursor.getColumnIndex("password"));
            	int enableSavePassword = profileCursor.getInt(profileCursor.getColumnIndex("enableSavePassword"));
            	String hostAddress        = profileCursor.getString(profileCursor.getColumnIndex("hostName"));
            	String domainName         = profileCursor.getString(profileCursor.getColumnIndex("domain"));
            	boolean bUseAccessGateway = (profileCursor.getInt(profileCursor.getColumnIndex("useAg")) == 1);
            	AccessGatewaySupport.AgType agType = AccessGatewaySupport.mapGatewayTypeToEnum(profileCursor.getInt(profileCursor.getColumnIndex("agType")));
            	AccessGatewaySupport.AgAuthMode agAuthMode = AccessGatewaySupport.mapGatewayAuthToEnum(profileCursor.getInt(profileCursor.getColumnIndex("agAuth")));
            	
            	if(profileName != null)
            		m_profileName.setText(profileName);
            	
            	if(userName != null)
            		m_userName.setText(userName);
            	
            	// A stored 0 disables the password field and shows a hint instead of any stored
            	// password. The empty field then saves as null through the save handler's blank
            	// check.
            	if(enableSavePassword == 0)
    			{
            		m_mypassword.setHint(R.string.hint_disabled_save);
            		m_mypassword.setHintTextColor(-1);
            		m_mypassword.setEnabled(false);
            	}
            	else if(my_password != null)
            		m_mypassword.setText(my_password);
            	
            	if(domainName != null)
            		m_domainName.setText(domainName);
            	
            	if(hostAddress != null)
            		m_hostAddress.setText(hostAddress);
              	
            	// The checked listener is attached later in onCreate, so it does not fire here and
            	// the settings visibility is set directly.
            	if(bUseAccessGateway) {
            		m_useAgCheck.setChecked(true);
            		 findViewById(R.id.accessGatewaySettings).setVisibility(View.VISIBLE);
            	}
            	// These positions must match the item order of the agTypes and agAuthTypes arrays;
            	// a value that matches no case leaves position 0.
            	int agTypeSpinnerIndex = 0;
            	switch(agType) {
            		case GATEWAY_TYPE_STANDARD:
            			agTypeSpinnerIndex = 0;
            			break;   	
            		case GATEWAY_TYPE_ADVANCED:
            			agTypeSpinnerIndex = 1;
            			break;
            		case GATEWAY_TYPE_ENTERPRISE:
            			agTypeSpinnerIndex = 2;
            			break;
            	}
            	
            	int agAuthSpinnerIndex = 0;
            	switch(agAuthMode) {
					case GATEWAY_AUTH_TYPE_NONE:
						agAuthSpinnerIndex = 0;
		    			break;  
		    		case GATEWAY_AUTH_TYPE_DOMAIN:
		    			agAuthSpinnerIndex = 1;
		    			break;
		    		case GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY:
		    			agAuthSpinnerIndex = 2;
		    			break;
		    		case GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID:
		    			agAuthSpinnerIndex = 3;
		    			break;
            	}
            	m_agTypeSpinner.setSelection(agTypeSpinnerIndex);
            	// The auth position counts from the full list, with none at 0. When the type is at
            	// position 1, the type listener swaps in the shorter list and shifts this position
            	// down by one.
            	m_agAuthSpinner.setSelection(agAuthSpinnerIndex);
            }
            profileCursor.close();
        }
    }
    
    private void populateAccessGatewaySpinnersWithData()
    {
     	// Both spinners start with their full lists; the type listener later replaces the auth
     	// adapter.
     	ArrayAdapter<CharSequence> agTypeSpinnerAdapter = ArrayAdapter.createFromResource(
        		this, R.array.agTypes, android.R.layout.simple_spinner_item);
        agTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_agTypeSpinner.setAdapter(agTypeSpinnerAdapter);
        
         ArrayAdapter<CharSequence> agAuthTypeSpinnerAdapter = ArrayAdapter.createFromResource(
        		this, R.array.agAuthTypes, android.R.layout.simple_spinner_item);
        agAuthTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_agAuthSpinner.setAdapter(agAuthTypeSpinnerAdapter);	
    }
    
    
    /**
     * Timer task that only forwards its work to the UI thread through m_handler, because the view
     * calls in it must run there.
     */
    private class ExposeAccessGatewayControlsTask extends TimerTask
    {

		@Override
		public void run() {
			m_handler.post(new Runnable() {
				public void run() {
					ScrollView v = (ScrollView)findViewById(R.id.editScrollView);
					// Scrolls vertically to the checkbox's top coordinate, which getTop measures
					// relative to the checkbox's parent view.
					v.smoothScrollTo(0, m_useAgCheck.getTop());
				}
			});
		}
    }
}
