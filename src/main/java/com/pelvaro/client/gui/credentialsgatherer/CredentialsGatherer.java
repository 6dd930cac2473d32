/*
 * Shows Android dialogs that collect credentials and other single entries from the user, then
 * hands the results to a callback from CredentialsGathererInterface. Every public method follows
 * the same sequence: create an AlertDialog, inflate a layout, look up its input fields, register
 * positive, negative and cancel handlers, show the dialog, optionally move focus to a chosen
 * field, then force the soft keyboard open. Each handler first hides the keyboard and then calls
 * the callback, so results arrive after the method has already returned. Secret fields are read
 * through getCharsFromInputField and delivered as char arrays, while usernames, domains and
 * generic input arrive as Strings. The class has no fields, so nothing is shared between calls
 * beyond what each dialog's listeners capture.
 */
package com.pelvaro.client.gui.credentialsgatherer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tallenia.emass.R;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.ChangePasswordInformationCallback;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.CollectGenericSingleLineCallback;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.CollectNewPinCallback;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.PasswordCallback;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.RsaUserNamePasscodeCallback;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.RsaUserNamePasswordPasscodeCallback;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.UsernameCallback;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface.UsernamePasswordDomainCallback;

public class CredentialsGatherer {

	/**
	 * Get a char array of the contents of the input field. 
	 * @param inputField
	 * 			The input field with password-like text.
	 * @return
	 * 			char array holding exactly the input field's characters.
	 */
	private static char[] getCharsFromInputField(EditText inputField) {
		// Copies the Editable's characters directly into a new array sized to its length, so the
		// secret is never turned into a String here; an empty field yields a zero-length array
		// rather than null.
		Editable editable = inputField.getText();
		int length = editable.length();
		char[] text = new char[length];
		editable.getChars(0, length, text, 0);
		return text;
	}
	
	/**
	 * Pop up a dialog (ala an AlertDialog) to collect a username from the user
	 * @param title The title of the dialog.
	 * @param context The context used to build this dialog.
	 * @param callback Action to take after user collects username (See CredentialsGathererInterface)
	 */
	public static void collectUsername(String title, Context context, String positiveButtonText, String negativeButtonText, final UsernameCallback callback)
	{
		// The builder only creates the dialog; the title, view and buttons are then set on the
		// AlertDialog itself rather than on the builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because setView attaches the view to the dialog, not to any
		// existing hierarchy.
		View layout = inflater.inflate(R.layout.collectusername, null);
		     
		dialog.setTitle(title);
		dialog.setView(layout);
		// Unlike the other dialogs, no field is given focus explicitly here; the keyboard is
		// forced open without a requestFocus call.
		final EditText usernameEdit = (EditText)layout.findViewById(R.id.usernameCollectionBox);


		// Captured by every listener below so that each exit path can hide the keyboard that the
		// last statement forces open.
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(),0);
				// The name is trimmed, so "  user1 " arrives as "user1"; the other methods in this
				// class pass usernames untrimmed.
				callback.onPositiveButton(usernameEdit.getText().toString().trim());
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(),0);
				// A button click dismisses the dialog rather than cancelling it, so the cancel
				// listener below does not also run; both routes end in callback.onCancel().
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {

			// Reached when the dialog is cancelled, for example with the back key, which bypasses
			// the negative button.
			public void onCancel(DialogInterface arg0) {
				imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(),0);
				callback.onCancel();
			}
		});
		dialog.show();
		// Runs after show() so the dialog window is present; SHOW_FORCED keeps the keyboard up
		// until it is hidden explicitly, which every handler does before calling back.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}




	/**
	 * Dialog for one secret. A non-null message fills the caption, a non-null hint becomes the
	 * field hint, and bDisplayAlert adds the alert icon; a null message or hint leaves the
	 * layout's own text in place.
	 */
	public static void collectPassword(String title, String message, String hint, Context context,
			String positiveButtonText, String negativeButtonText, boolean bDisplayAlert, final PasswordCallback callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog = builder.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.collectsinglesecret, null);
		dialog.setTitle(title);
		dialog.setView(layout);
		final EditText passwordEdit = (EditText)layout.findViewById(R.id.passwordCollectionBox);
		
		if(message != null) {
			TextView tv = (TextView)layout.findViewById(R.id.caption);
			tv.setText(message);
		}
		if(hint != null) {
			passwordEdit.setHint(hint);
		}
		if(bDisplayAlert) {
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),0);
				// Read at click time, so it holds whatever the field contains then; the array is
				// passed to the callback as is and is not cleared here.
				char[] password = getCharsFromInputField(passwordEdit);
				callback.onPositiveButton(password);
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),0);
				callback.onCancel();
			}
		});
		
		dialog.show();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}


	/**
	 * Dialog for username, password and passcode. A non-null username pre-fills the name field and
	 * moves initial focus to the password field. Both secrets come back as char arrays, the
	 * username as an untrimmed String.
	 */
	public static void collectRsaUsernamePasswordPasscode(String title, String message,
			Context context, String positiveButtonText, String negativeButtonText, boolean bDisplayAlert,
			String username, final RsaUserNamePasswordPasscodeCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog = builder.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.collectusernamepasswordrsapasscode, null);
		dialog.setTitle(title);
		dialog.setView(layout);
		final EditText usernameEdit = (EditText)layout.findViewById(R.id.usernameCollectionBox);
		final EditText passwordEdit = (EditText)layout.findViewById(R.id.passwordCollectionBox);
		final EditText passcodeEdit = (EditText)layout.findViewById(R.id.passcodeCollectionBox);

		// Focus rule: username "user1" selects passwordEdit, null selects usernameEdit; an empty
		// string still counts as supplied in this method.
		EditText text = (username==null)?usernameEdit:passwordEdit;
		if(message != null) {
			TextView tv = (TextView)layout.findViewById(R.id.caption);
			tv.setText(message);
		}
		if(username!= null) {
			usernameEdit.setText(username);
		}
		if(bDisplayAlert) {
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Final copy of the chosen field so the anonymous listeners can capture it; all fields
		// share the dialog window, so this token hides the keyboard whichever field actually has
		// focus.
		final EditText focusedWindow = text;
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				char[] password = getCharsFromInputField(passwordEdit);
				char[] passcode = getCharsFromInputField(passcodeEdit);
				callback.onPositiveButton(usernameEdit.getText().toString(),
						password, passcode);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.show();
		// Focus is requested after show() so it applies to the field in the visible dialog before
		// the keyboard is forced open.
		text.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	
	/**
	 * Same layout and callback as collectRsaUsernamePasswordPasscode, plus a password parameter
	 * that pre-fills the password field. The focus rule still depends only on username, so a known
	 * username puts focus on the password field even when it is already filled.
	 */
	public static void mycollectRsaUsernamePasswordPasscode(String title, String message,
			Context context, String positiveButtonText, String negativeButtonText, boolean bDisplayAlert,
			String username,String password, final RsaUserNamePasswordPasscodeCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog = builder.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.collectusernamepasswordrsapasscode, null);
		dialog.setTitle(title);
		dialog.setView(layout);
		final EditText usernameEdit = (EditText)layout.findViewById(R.id.usernameCollectionBox);
		final EditText passwordEdit = (EditText)layout.findViewById(R.id.passwordCollectionBox);
		final EditText passcodeEdit = (EditText)layout.findViewById(R.id.passcodeCollectionBox);

		EditText text = (username==null)?usernameEdit:passwordEdit;
		if(message != null) {
			TextView tv = (TextView)layout.findViewById(R.id.caption);
			tv.setText(message);
		}
		if(username!= null) {
			usernameEdit.setText(username);
		}
		if(password!=null){
			// pre-fill the password field
			passwordEdit.setText(password);
		}
		if(bDisplayAlert) {
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		final EditText focusedWindow = text;

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
						// This local password shadows the method parameter: it holds the field's
						// contents at click time, which match the pre-filled value only if the
						// user left the field unchanged.
						char[] password = getCharsFromInputField(passwordEdit);
						char[] passcode = getCharsFromInputField(passcodeEdit);
						callback.onPositiveButton(usernameEdit.getText().toString(),
								password, passcode);
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
						callback.onCancel();
					}
				});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.show();
		text.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Dialog for username, domain and password. A supplied username and domain pre-fill their
	 * fields, and focus goes to the first field that still needs input, in the order username,
	 * domain, password.
	 */
	public static void collectUsernamePasswordDomain(String title, String message, Context context,
			String positiveButtonText, String negativeButtonText, boolean bDisplayAlert,
			String username, String domain, 
			final UsernamePasswordDomainCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog = builder.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.collectusernamedomainpassword, null);
		dialog.setTitle(title);
		dialog.setView(layout);
		final EditText usernameEdit = (EditText)layout.findViewById(R.id.usernameCollectionBox);
		final EditText domainEdit = (EditText)layout.findViewById(R.id.domainCollectionBox);
		final EditText passwordEdit = (EditText)layout.findViewById(R.id.passwordCollectionBox);

		EditText text;
		// Here an empty username counts as missing. Examples: username "" gives the username
		// field; "user1" with a null domain gives the domain field; "user1" with domain "" gives
		// the password field, because only null marks the domain as missing.
		if (username == null || (username != null && username.equals(""))) {
			text = usernameEdit;
		}else if (domain == null) {
			text = domainEdit;
		} else {
			text = passwordEdit;
		}
		if(message != null) {
			TextView tv = (TextView)layout.findViewById(R.id.caption);
			tv.setText(message);
		}
		// An empty username is still written into the field, which leaves it blank.
		if(username != null) {
			usernameEdit.setText(username);
		}
		if(domain != null) {
			domainEdit.setText(domain);
		}
		if(bDisplayAlert) {
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		final EditText focusedWindow = text;

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				char[] password = getCharsFromInputField(passwordEdit);
				// The domain is read back from the field, so any edit the user made to the
				// pre-filled domain is what the callback receives.
				callback.onPositiveButton(usernameEdit.getText().toString(),
						password, domainEdit.getText().toString());
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.show();
		text.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}


	/**
	 * Dialog for username and passcode. A supplied username pre-fills the name field and moves
	 * focus to the passcode field. The passcode comes back as a char array and the username as a
	 * String.
	 */
	public static void collectRsaUsernamePasscode(String title, String message,
			Context context, String positiveButtonText, String negativeButtonText, boolean bDisplayAlert,
			String username, final RsaUserNamePasscodeCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog = builder.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.collectrsausernamepasscode, null);
		dialog.setTitle(title);
		dialog.setView(layout);
		final EditText userNameEdit = (EditText)layout.findViewById(R.id.usernameCollectionBox);
		final EditText passcodeEdit = (EditText)layout.findViewById(R.id.passcodeCollectionBox);

		// Null username selects userNameEdit; any non-null value, including "", selects
		// passcodeEdit.
		EditText text = (username==null)?userNameEdit:passcodeEdit;
		if(message != null) {
			TextView tv = (TextView)layout.findViewById(R.id.caption);
			tv.setText(message);
		}
		if(username != null) {
			userNameEdit.setText(username);
		}
		if(bDisplayAlert) {
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		final EditText focusedWindow = text;

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				char[] passcode = getCharsFromInputField(passcodeEdit);
				callback.onPositiveButton(userNameEdit.getText().toString(), passcode);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(focusedWindow.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.show();
		text.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Change-password dialog whose OK and Cancel labels come from string resources. The username
	 * is shown in its own field but never read back: the callback receives only the old, new and
	 * confirmation passwords, and new and confirmation are not compared here.
	 */
	public static void collectChangePasswordInformation(final String username, String title, Context context, final ChangePasswordInformationCallback callback) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final AlertDialog dialog = b.create();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Final so the listeners can look up the password fields by id at click time instead of
		// holding separate references to them.
		final View layout = inflater.inflate(R.layout.changepassword,null);

		dialog.setTitle(title);
		dialog.setView(layout);
		final EditText usernameBox = (EditText)layout.findViewById(R.id.userNameEdit);
		usernameBox.setText(username);
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.strOk),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Each field is looked up by id on every click; an empty field gives a zero-length
				// array.
				char[] oldPassword = getCharsFromInputField((EditText)layout.findViewById(R.id.oldPasswordEdit));
				char[] newPassword = getCharsFromInputField((EditText)layout.findViewById(R.id.newPasswordEdit));
				char[] confirmationPassword = getCharsFromInputField((EditText)layout.findViewById(R.id.confirmNewPasswordEdit));
				// The old-password field's window token is used for every exit path, since all
				// fields share the dialog window.
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.oldPasswordEdit).getWindowToken(),0);
				callback.onPositiveButton(oldPassword, newPassword, confirmationPassword);
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.strCancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.oldPasswordEdit).getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.oldPasswordEdit).getWindowToken(),0);
				callback.onCancel();
			}
		});
		dialog.show();
		// Focus starts on the old-password field, not on the username field that was filled in.
		layout.findViewById(R.id.oldPasswordEdit).requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * New-PIN dialog with an entry field and a confirmation field. Both are returned as char
	 * arrays, and checking that they match is left to the callback.
	 */
	public static void collectNewPin(String title, Context context, final CollectNewPinCallback callback) {

		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final AlertDialog dialog = b.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.collectnewpin,null);

		dialog.setView(layout);
		dialog.setTitle(title);

		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.strOk),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty PIN field yields a zero-length array, never null.
				char[] newPin = getCharsFromInputField((EditText)layout.findViewById(R.id.newPin));
				char[] confirmNewPin = getCharsFromInputField((EditText)layout.findViewById(R.id.confirmNewPin));
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.newPin).getWindowToken(),0);
				callback.onPositiveButton(newPin, confirmNewPin);
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.strCancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.newPin).getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.newPin).getWindowToken(),0);
				callback.onCancel();
			}
		});
		dialog.show();
		layout.findViewById(R.id.newPin).requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Prompts for the next tokencode in a single field and returns it as a String. A null caption
	 * leaves the layout's caption unchanged.
	 */
	public static void collectNextTokencode(String title, String caption, Context context,
			final CollectGenericSingleLineCallback callback) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final AlertDialog dialog = b.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.collectnexttokencode,null);

		dialog.setView(layout);
		dialog.setTitle(title);

		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		final EditText nextTokencode = (EditText)layout.findViewById(R.id.nextTokencode);
		
		if(caption != null) {
			TextView captionView = (TextView) layout.findViewById(R.id.caption);
			captionView.setText(caption);
		}
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.strOk),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				imm.hideSoftInputFromWindow(nextTokencode.getWindowToken(),0);
				String value = nextTokencode.getText().toString();
				callback.onPositiveButton(value);
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.strCancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Looks the field up again by id; this is the same view as nextTokencode, so the
				// window token is the same.
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.nextTokencode).getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(layout.findViewById(R.id.nextTokencode).getWindowToken(),0);
				callback.onCancel();
			}
		});
		dialog.show();

		layout.findViewById(R.id.nextTokencode).requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Generic one-line prompt with fixed OK and Cancel labels. With bPassword set, the field
	 * switches to a masked text type, but the result is still returned as a String.
	 */
	public static void collectSingleLineInput(String title, String caption, boolean bPassword,
			Context context, final CollectGenericSingleLineCallback callback) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final AlertDialog dialog = b.create();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.collectsinglelineuserinput,null);

		dialog.setView(layout);
		dialog.setTitle(title);

		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		final EditText collectionBox = (EditText)layout.findViewById(R.id.singleLineInputCollectionBox);
		if(bPassword) {
			// TYPE_CLASS_TEXT must be combined with the password variation because a variation
			// alone has no input class; without bPassword the layout's own input type stays.
			collectionBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		TextView captionView = (TextView)layout.findViewById(R.id.caption); 
		// Unlike the other methods, the caption is set without a null check.
		captionView.setText(caption);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.strOk),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(collectionBox.getWindowToken(),0);
				String input = collectionBox.getText().toString();
				callback.onPositiveButton(input);
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.strCancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				imm.hideSoftInputFromWindow(collectionBox.getWindowToken(),0);
				callback.onCancel();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				imm.hideSoftInputFromWindow(collectionBox.getWindowToken(),0);
				callback.onCancel();
			}
		});
		dialog.show();
		collectionBox.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
