/*
 * Callback interfaces for the dialogs in CredentialsGatherer. Each pairs onPositiveButton, which
 * carries the entered values, with onCancel, which both the negative button and dialog
 * cancellation call. Secrets arrive as char arrays and plain text as Strings.
 */
package com.pelvaro.client.gui.credentialsgatherer;

public interface CredentialsGathererInterface {

    /** Collect a username
     */
	interface UsernameCallback {
		void onPositiveButton(String username);
		void onCancel();
	}
	
	/** Collect a single password
	 */
	interface PasswordCallback {
		void onPositiveButton(char[] password);
		void onCancel();
	}
	
	/** Collect a username, password, and domain. 
	 */
	interface UsernamePasswordDomainCallback {
		void onPositiveButton(String username, char[] password, String domain);
		void onCancel();
	}
	
	/** Collect username and passcode
	 */
	interface RsaUserNamePasscodeCallback {
		void onPositiveButton(String username, char[] passcode);
		void onCancel();
	}

	/** Collect username, password, and passcode
	 */
	interface RsaUserNamePasswordPasscodeCallback {
		void onPositiveButton(String username, char[] password, char[] passcode);
		void onCancel();
	}
	
	interface ChangePasswordInformationCallback {
		/**
		 * All three arrays are passed in without any comparison, so checking the confirmation
		 * against the new password is up to the implementer.
		 */
		void onPositiveButton(char[] oldPassword, char[] newPassword, char[] confirmationNewPassword);
		void onCancel();
	}
	
	interface CollectNewPinCallback {
		void onPositiveButton(char[] newPin, char[] confirmedNewPin);
		void onCancel();
	}
	
	interface CollectGenericSingleLineCallback {
		/**
		 * Serves both collectNextTokencode and collectSingleLineInput, including masked input.
		 */
		void onPositiveButton(String input);
		void onCancel();
	}
}
