/*
 * Builds the message view for alert dialogs by inflating the alertdialog layout and setting the
 * text of its alertDialogMessage TextView. One overload takes a string resource id and the other a
 * string.
 */
package com.pelvaro.client.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tallenia.emass.R;

public class CenteredAlertDialogView {
    /* Create view for alertDialogView.
     * This way the text will be centered. */

    public static View getAlertDialogMessageView(Context context, int msgId)
    {
        View alertDialogView;

        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alertDialogView=inflater.inflate(R.layout.alertdialog, null);

        TextView tv = (TextView) alertDialogView.findViewById(R.id.alertDialogMessage);
        tv.setText(msgId);

        return alertDialogView;
    }

    public static View getAlertDialogMessageView(Context context, String msg)
    {
        View alertDialogView;

        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alertDialogView=inflater.inflate(R.layout.alertdialog, null);

        TextView tv = (TextView) alertDialogView.findViewById(R.id.alertDialogMessage);
        tv.setText(msg);

        return alertDialogView;
    }
}
