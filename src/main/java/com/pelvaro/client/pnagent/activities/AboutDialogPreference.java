/*
 * Shows an about dialog in the preferences whose text is the app's version name inserted into a
 * string resource. The constructor looks up a fixed package once and stores the formatted text.
 * Each time the dialog opens, onCreateDialogView inflates the about layout and puts that stored
 * text into its version view.
 */
package com.pelvaro.client.pnagent.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tallenia.emass.R;

public class AboutDialogPreference extends DialogPreference
{

    /**
     * Stays null if the package lookup fails.
     */
    private String  m_versionAbout;
    private Context m_context;

    /**
     * Creates the dialog view showing the version text.
     */
    @Override
    protected View onCreateDialogView()
    {
        LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.aboutdialog, null);
        TextView tv = (TextView)v.findViewById(R.id.aboutScreenVersion);
        tv.setText(m_versionAbout);
        return v;
    }

    public AboutDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_context = context;
        String versionNumber = null;
        PackageInfo info;
        try
        {
            info = context.getPackageManager().getPackageInfo("com.tallenia.emass", 0);
            versionNumber = info.versionName;
            String versionAbout = context.getResources().getString(R.string.aboutVersionString);
            // The string resource acts as a format pattern whose placeholder receives the version
            // name.
            m_versionAbout = String.format(versionAbout, versionNumber);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            // A failed lookup is only printed, so construction still completes.
            nnfe.printStackTrace();
        }
    }
}
