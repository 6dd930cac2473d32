/*
 * Contract for showing dialogs; the yes/no call returns the user's answer and may be interrupted.
 */
package com.pelvaro.client.gui;

public interface DialogManager 
{
	void showErrorDialog(String title, String message);
	void showExceptionDialog(Throwable reason);
	void showExceptionDialog(Throwable reason, boolean forceWarning);
	void showWarningDialog(String title, String message);
	boolean showYesNoDialog(String title, String message) throws InterruptedException;
}
