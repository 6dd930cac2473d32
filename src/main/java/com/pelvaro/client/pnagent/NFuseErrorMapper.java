/*
 * Turns the error code carried by an NFuseErrorInformation into a localized dialog message and
 * title, both read from the app's string resources. The two methods test the same twelve codes in
 * the same order, so a given code yields a message and title that belong together. Matching is
 * exact and case-sensitive, and any code not listed gets the catch-all text.
 */
package com.pelvaro.client.pnagent;

import android.content.res.Resources;

import com.tallenia.emass.R;
import com.pelvaro.client.pnagent.contenthandlers.NFuseErrorInformation;

public class NFuseErrorMapper {
    
    /**
     * Compares the error string against each known code in turn and returns the message resource
     * for the first match. A null error string would throw at the first equals call. When adding a
     * code, also add it to getTitleForNFuseError, or the title will fall back to the catch-all
     * while the message does not.
     */
    public static String getMessageForNFuseError(Resources r, NFuseErrorInformation error) {
        
        String message;
        String errorString = error.getErrorString();
            
        if (errorString.equals("failed-credentials")) {
            message = r.getString(R.string.NFuseFailedCredentialsErrorMessage);
        } else if (errorString.equals("no-server")) {
            message = r.getString(R.string.NFuseNoServerAvailableMessage);
        } else if (errorString.equals("must-change-credentials")) {
            message = r.getString(R.string.NFuseMustChangeCredentialsMessage);
        } else if (errorString.equals("expired-credentials")) {
            message = r.getString(R.string.NFuseCredentialsExpiredMessage);
        } else if (errorString.equals("account-locked-out")) {
            message = r.getString(R.string.NFuseAccountLockedOutMessage);
        } else if (errorString.equals("invalid-logon-hours")) {
            message = r.getString(R.string.NFuseInvalidLogonHoursMessage);
        } else if (errorString.equals("account-disabled")) {
            message = r.getString(R.string.NFuseAccountDisabledMessage);
        } else if (errorString.equals("service-unavailable")) {
            message = r.getString(R.string.NFuseServiceUnavailableMessage);
        } else if (errorString.equals("not-licensed")) {
            message = r.getString(R.string.NFuseNotLicensedMessage);
        } else if (errorString.equals("no-available-workstation")) {
            message = r.getString(R.string.NFuseNoWorkstationMessage);
        } else if (errorString.equals("connection-refused")) {
            message = r.getString(R.string.NFuseConnectionRefusedMessage);
        } else if (errorString.equals("not-trusted")) {
            message = r.getString(R.string.NFuseClientNotTrustedMessage);
        } else {
            message = r.getString(R.string.NFuseCatchAllErrorMessage);
        }
        
        return message;
    }

    /**
     * Works like getMessageForNFuseError but returns the title resource. Its list of codes has to
     * stay in step with that method.
     */
    public static String getTitleForNFuseError(Resources r, NFuseErrorInformation error) {
        
        String message;
        String errorString = error.getErrorString();
            
        if (errorString.equals("failed-credentials")) {
            message = r.getString(R.string.NFuseFailedCredentialsErrorTitle);
        } else if (errorString.equals("no-server")) {
            message = r.getString(R.string.NFuseNoServerAvailableTitle);
        } else if (errorString.equals("must-change-credentials")) {
            message = r.getString(R.string.NFuseMustChangeCredentialsTitle);
        } else if (errorString.equals("expired-credentials")) {
            message = r.getString(R.string.NFuseCredentialsExpiredTitle);
        } else if (errorString.equals("account-locked-out")) {
            message = r.getString(R.string.NFuseAccountLockedOutTitle);
        } else if (errorString.equals("invalid-logon-hours")) {
            message = r.getString(R.string.NFuseInvalidLogonHoursTitle);
        } else if (errorString.equals("account-disabled")) {
            message = r.getString(R.string.NFuseAccountDisabledTitle);
        } else if (errorString.equals("service-unavailable")) {
            message = r.getString(R.string.NFuseServiceUnavailableTitle);
        } else if (errorString.equals("not-licensed")) {
            message = r.getString(R.string.NFuseNotLicensedTitle);
        } else if (errorString.equals("no-available-workstation")) {
            message = r.getString(R.string.NFuseNoWorkstationTitle);
        } else if (errorString.equals("connection-refused")) {
            message = r.getString(R.string.NFuseConnectionRefusedTitle);
        } else if (errorString.equals("not-trusted")) {
            message = r.getString(R.string.NFuseClientNotTrustedTitle);
        } else {
            message = r.getString(R.string.NFuseCatchAllErrorTitle);
        }
        
        return message;
    }

}
