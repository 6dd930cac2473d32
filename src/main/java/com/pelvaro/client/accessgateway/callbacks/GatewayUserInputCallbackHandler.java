/*
 * Lets a background thread ask the user for a next tokencode, a new PIN or one line of text, and
 * block until the answer arrives. Each display method resets m_bResult, posts a Runnable to the
 * Handler that shows a CredentialsGatherer dialog, then waits on m_syncLock. The dialog callbacks
 * store the input, set m_bResult and notify the lock. The caller reads the matching getter only
 * after a display call returned true. The result fields are shared across calls, so each getter
 * returns whatever the latest confirmed dialog of its kind stored.
 */
package com.pelvaro.client.accessgateway.callbacks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;

import com.tallenia.emass.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;

import java.util.Arrays;

public class GatewayUserInputCallbackHandler {

	private Context m_context;
	private Handler m_handler;
	private Object m_syncLock;
	private Resources m_resources;
	/**
	 * Outcome of the latest dialog: true only when the user confirmed, false on cancel or an
	 * interrupted wait.
	 */
	private boolean m_bResult;
	private String m_nextTokencode;
	/**
	 * Owned copy of the confirmed PIN; getNewPin hands out a clone and zeroes this array.
	 */
	private char[] m_newPin;
	private String m_userInputString;



	/**
	 * Dialogs are built inside Runnables posted to handler, so its thread must be one that can
	 * show Android dialogs.
	 */
	public GatewayUserInputCallbackHandler(Context context, Handler handler, Resources resources) {
		m_resources = resources;
		m_context = context;
		m_handler = handler;

		//the calling thread waits on this lock until the dialog on the handler's thread delivers a result
		m_syncLock = new Object();
	}

	/**
	 * Overwrites a char buffer with zeros so PIN characters do not linger in memory after they
	 * have been copied.
	 */
	private void zeroBuffer(char[] buf) {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = 0;
		}
	}

	public boolean displayNextTokencodeDialog() {
		return displayNextTokencodeDialog(m_resources.getString(R.string.nextTokencodeMessage));
	}

	public boolean displayPinChangedSuccessfullyNextTokencodeDialog() {
		return displayNextTokencodeDialog(m_resources.getString(R.string.nextTokencodeAfterPinChangeSuccessfulMessage));
	}	

	/**
	 * Shared body of both tokencode prompts, which differ only in caption. m_bResult is reset
	 * before posting so a true result from an earlier dialog cannot leak into this call's return
	 * value.
	 */
	private boolean displayNextTokencodeDialog(final String caption) {
		m_bResult = false;

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				displayDialog();
			}

			private void displayDialog() {
				CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback() {

					@Override
					public void onPositiveButton(String userInput) {
						m_nextTokencode = userInput;
						m_bResult = true;

						synchronized (m_syncLock) {
							m_syncLock.notify();
						}
					}

					@Override
					public void onCancel() {
						m_bResult = false;
						synchronized (m_syncLock) {
							m_syncLock.notify();
						}
					}
				};

				CredentialsGatherer.collectNextTokencode(m_resources.getString(R.string.nextTokencodeTitle), caption, m_context, callback);
			}
		});

		// Blocks the calling thread until a callback notifies; an interrupt ends the wait with
		// false, as if the user had cancelled.
		synchronized (m_syncLock) {
			try {
				m_syncLock.wait();
			} catch (InterruptedException e) {
				m_bResult = false;
			}
		}

		return m_bResult;
	}

	/**
	 * The posted Runnable loops until the user enters two matching PINs of at least four
	 * characters, or cancels. Each error dialog, whether dismissed with OK or cancelled, reopens
	 * the PIN dialog. The waiting thread is woken only by a valid PIN or a cancel of the PIN
	 * dialog itself.
	 */
	public boolean displayNewPinDialog() {
		m_bResult = false;

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				displayNewPinDialog();
			}

			private void displayNonMatchingPinError() {
				AlertDialog.Builder b = new AlertDialog.Builder(m_context);
				b.setTitle(m_resources.getString(R.string.pinsDontMatchTitle));
				b.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.pinsDontMatchMessage));
				b.setIcon(android.R.drawable.ic_dialog_alert);
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						 displayNewPinDialog();
					}
				});
				b.setPositiveButton(m_resources.getString(R.string.strOk), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 displayNewPinDialog();
					}
				});

				b.show();
			}

			private void displayPinTooShortError() {
				AlertDialog.Builder b = new AlertDialog.Builder(m_context);
				// The too-short error reuses the mismatch title, with its own message.
				b.setTitle(m_resources.getString(R.string.pinsDontMatchTitle));
				b.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.pinTooShortMessage));
				b.setIcon(android.R.drawable.ic_dialog_alert);
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						 displayNewPinDialog();
					}
				});
				b.setPositiveButton(m_resources.getString(R.string.strOk), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 displayNewPinDialog();
					}
				});

				b.show();
			}

			private void displayNewPinDialog() {
				m_bResult = false;

				CredentialsGathererInterface.CollectNewPinCallback callback = new CredentialsGathererInterface.CollectNewPinCallback() {

					@Override
					public void onPositiveButton(char[] newPin1, char[] newPin2) {
						// '1234' and '1234' pass both checks. '1234' and '1235' show the mismatch
						// error. '12' and '12' match but show the too-short error.
						if (Arrays.equals(newPin1, newPin2)) {
							if (newPin1.length >= 4) {
								// Cloned before zeroing because both input arrays are cleared
								// right after, leaving this copy as the only one.
								m_newPin = newPin1.clone();
								zeroBuffer(newPin2);
								zeroBuffer(newPin1);
								m_bResult = true;

								synchronized (m_syncLock) {
									m_syncLock.notify();
								}
							} else {
								displayPinTooShortError();
							}
						} else {
							displayNonMatchingPinError();
						}
					}

					@Override
					public void onCancel() {
						m_bResult = false;
						synchronized (m_syncLock) {
							m_syncLock.notify();
						}
					}
				};

				CredentialsGatherer.collectNewPin(m_resources.getString(R.string.enterNewPinDlgTitle), m_context, callback);
			}
		});

		synchronized (m_syncLock) {
			try {
				m_syncLock.wait();
			} catch (InterruptedException e) {
				m_bResult = false;
			}
		}

		return m_bResult;
	}

	/**
	 * Uses the same wait pattern as the tokencode prompt; confirmed text is kept in
	 * m_userInputString for getSingleLineUserInput.
	 */
	public boolean displaySingleUserInputDialog(final String caption) {
		m_bResult = false;

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback() {

					@Override
					public void onPositiveButton(String userInput) {
						m_userInputString = userInput;
						m_bResult = true;

						synchronized (m_syncLock) {
							m_syncLock.notify();
						}
					}

					@Override
					public void onCancel() {
						m_bResult = false;
						synchronized (m_syncLock) {
							m_syncLock.notify();
						}
					}
				};

				CredentialsGatherer.collectSingleLineInput(m_resources.getString(R.string.inputRequired), caption, true, m_context, callback);
			}
		});

		synchronized (m_syncLock) {
			try {
				m_syncLock.wait();
			} catch (InterruptedException e) {
				m_bResult = false;
			}
		}

		return m_bResult;
	}

	/**
	 * Meaningful only after displayNextTokencodeDialog returned true; otherwise it holds the
	 * previous value or null.
	 */
	public String getNextTokencode() {
		return m_nextTokencode;
	}

	/**
	 * Returns a fresh copy, which the caller owns, and wipes the stored PIN, so a second call
	 * returns zeros of the same length. Use this only after displayNewPinDialog returned true.
	 */
	public char[] getNewPin() {
		char[] ret; 
		ret = m_newPin.clone();
		zeroBuffer(m_newPin);
		return ret;
	}

	/**
	 * Holds the text from the last confirmed single-line dialog; a cancel leaves the earlier value
	 * in place.
	 */
	public String getSingleLineUserInput() {
		return m_userInputString;
	}
}
