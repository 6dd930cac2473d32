/*
 * Preference that opens a dialog showing a connection's server address, encryption text, security
 * icon and a cgp on/off line. The setters only store values, and onCreateDialogView reads them
 * when the dialog view is built. Values set after the dialog opens are not shown in it.
 */
package com.pelvaro.client.gui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallenia.emass.R;

public class ConnectionPropertiesDialog extends DialogPreference
{
	private String m_serverAddress;
	private String m_encryptionString;
	private boolean m_bSsl;
	private boolean m_bCgp;
	private Context m_context;

	@Override
	protected View onCreateDialogView()
	{
		View v;
		
		LayoutInflater inf = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inf.inflate(R.layout.connectionproperties, null);

		TextView tv = (TextView) v.findViewById(R.id.serverAddress);
		tv.setText(m_serverAddress);

		TextView tv1 = (TextView) v.findViewById(R.id.encryptionLevel);
		tv1.setText(m_encryptionString);

		// Only the non-SSL case changes the icon; with SSL, the layout's own image stays.
		if (!m_bSsl)
		{
			ImageView iv = (ImageView) v.findViewById(R.id.securityIcon);
			iv.setImageResource(R.drawable.padlock_unlocked);
		}

		// tv is reused for the srEnabled field, which shows one of two fixed strings.
		tv = (TextView) v.findViewById(R.id.srEnabled);
		if (m_bCgp)
		{
			tv.setText(R.string.cgpEnabled);
		}
		else
		{
			tv.setText(R.string.cgpDisabled);
		}

		return v;
	}

	public ConnectionPropertiesDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		m_context = context;
	}

	public void setServerAddresss(String serverAddress)
	{
		m_serverAddress = serverAddress;
	}

	public void setEncryptionString(String encryptionString)
	{
		m_encryptionString = encryptionString;
	}

	public void setSsl(boolean bSsl)
	{
		m_bSsl = bSsl;
	}

	public void setCgp(boolean bCgp)
	{
		m_bCgp = bCgp;
	}
}
