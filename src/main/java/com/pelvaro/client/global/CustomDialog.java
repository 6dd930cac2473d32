/*
 * Shows a dialog with a fixed title and image whose message is chosen from the status code held in
 * appValues. showText maps each listed code to a string resource: appValues.g_nID_EXIT maps to the
 * agent connection error text, while appValues.g_nID_INIT and any unlisted code fall through to a
 * generic unknown message. onCreate reads the code, so it should be set through appValues.setID
 * before the dialog is first shown.
 */
package com.pelvaro.client.global;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallenia.emass.R;

public class CustomDialog extends Dialog  {
	
	/**
	 * Status codes compared against appValues.getID() in showText; they are positive, so they
	 * cannot clash with the negative appValues IDs used in the same switch.
	 */
	private static final int DEF_CODE_VerifyAllow           =    1;
	private static final int DEF_CODE_VerifyDeny            =    2;
	private static final int DEF_CODE_OfflineOK             =    3;
	private static final int DEF_CODE_OfflineFailure        =    4;
	private static final int DEF_CODE_UserNotOnline         =    5;
	private static final int DEF_CODE_UserNotAllowed        =    6;
	private static final int DEF_CODE_OverActiveMax         =    7;
	private static final int DEF_CODE_OverDiffIPMax         =    8;
	private static final int DEF_CODE_NotAllowDiffIP        =    9;
	private static final int DEF_CODE_UnknowCommand         =   10;
	private static final int DEF_CODE_RegisterAllow         =   11;
	private static final int DEF_CODE_RegisterDeny          =   12;
	private static final int DEF_CODE_ServerExpired         =   13;
	private static final int DEF_CODE_AgentAlreadyOn        =   14;
	private static final int DEF_CODE_ConAgengError         =   15;
	private static final int DEF_CODE_ConAgengSrvError      =  100;

	// Shows the message matching the current license status code.
	protected void showText(TextView text)
	{
		// The appValues IDs can be case labels because they are static final int constants. For
		// example, getID() returning 7 shows LicOverActiveMax, while -2 (g_nID_STOP) has no case
		// and shows LicUnknow.
		switch (appValues.getID()) 
		{
		case appValues.g_nID_EXIT:
			text.setText(R.string.LicConAgengError);
			break;
		case DEF_CODE_VerifyAllow:
			text.setText(R.string.LicVerifyAllow);
			break;
		case DEF_CODE_VerifyDeny:
			text.setText(R.string.LicVerifyDeny);
			break;
		case DEF_CODE_OfflineOK:
			text.setText(R.string.LicOfflineOK);
			break;
		case DEF_CODE_OfflineFailure:
			text.setText(R.string.LicOfflineFailure);
			break;
		case DEF_CODE_UserNotOnline:
			text.setText(R.string.LicUserNotOnline);
			break;
		case DEF_CODE_UserNotAllowed:
			text.setText(R.string.LicUserNotAllowed);
			break;
		case DEF_CODE_OverActiveMax:
			text.setText(R.string.LicOverActiveMax);
			break;
		case DEF_CODE_OverDiffIPMax:
			text.setText(R.string.LicOverDiffIPMax);
			break;
		case DEF_CODE_NotAllowDiffIP:
			text.setText(R.string.LicNotAllowDiffIP);
			break;
		case DEF_CODE_UnknowCommand:
			text.setText(R.string.LicUnknowCommand);
			break;
		case DEF_CODE_RegisterAllow:
			text.setText(R.string.LicRegisterAllow);
			break;
		case DEF_CODE_RegisterDeny:
			text.setText(R.string.LicRegisterDeny);
			break;
		case DEF_CODE_ServerExpired:
			text.setText(R.string.LicServerExpired);
			break;
		case DEF_CODE_AgentAlreadyOn:
			text.setText(R.string.LicAgentAlreadyOn);
			break;
		case DEF_CODE_ConAgengSrvError:
			text.setText(R.string.LicConAgengSrvError);
			break;
		// g_nID_INIT (-1) is the value appValues.onCreate sets, so a dialog shown before any
		// status arrives reads as unknown.
		case appValues.g_nID_INIT:
		default :
			text.setText(R.string.LicUnknow);
			break;
		}
	}

	public CustomDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, which searches the content view; customdlg
		// must contain R.id.text and R.id.image or the calls below get null.
		setContentView(R.layout.customdlg);
		setTitle(R.string.LicTitle);
		TextView text = (TextView) findViewById(R.id.text);
		// The message reflects the ID at creation time, and a later setID does not update a dialog
		// that has already been created.
		showText(text);
		ImageView image = (ImageView) findViewById(R.id.image);
		image.setImageResource(R.drawable.sepurple);
	}

	/**
	 * Empty body with no super call, so nothing runs when the dialog stops.
	 */
	@Override
	protected void onStop() {
	}

}
