/*
 * Fills each profilelistrow with the profile's name, a default marker and an icon chosen by the
 * useAg column. The marker shows only on the row whose _id equals the stored default id. Column
 * indices are looked up once from the constructor's cursor, so that cursor must not be null. Any
 * cursor swapped in later needs the same column layout. Changes made through setDefaultProfileId
 * or clearDefaultProfileId appear only as rows are bound again.
 */
package com.pelvaro.client.profilemanager;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallenia.emass.R;

/**
 * CursorAdapter used to display Cursors from the Connections Manager profiles.
 */
public class ConnectionProfileAdapter extends CursorAdapter
{	
	private Context 	m_context;
	/**
	 * -1 means no default, and it matches no row unless some _id is -1.
	 */
	private long 		m_defaultProfileId = -1;
	private int 		m_profileNameColumnIndex;
	private int 		m_profileIdColumnIndex;
	private int 		m_usingAgIndex;
	
	public ConnectionProfileAdapter(Context context, Cursor cursor)
	{
		super(context, cursor);
		
		m_context = context;
		m_profileNameColumnIndex = cursor.getColumnIndex("profileName");
		m_profileIdColumnIndex = cursor.getColumnIndex("_id");
		m_usingAgIndex = cursor.getColumnIndex("useAg");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		if (view == null)
		{
           LayoutInflater inflater = (LayoutInflater) m_context.getSystemService("layout_inflater");
           view = inflater.inflate(R.layout.profilelistrow, null);
		}
		
		TextView profileNameTextView = (TextView) view.findViewById(R.id.profileName);
		profileNameTextView.setText(cursor.getString(m_profileNameColumnIndex));
		
		ImageView defaultProfileImageView = (ImageView) view.findViewById(R.id.androidDefaultProfileImage);
		// The _id is read as an int and widened to long before it is compared with the default id.
		long profileId = cursor.getInt(m_profileIdColumnIndex); 
		// INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or not
		// the marker shows.
		if (profileId == m_defaultProfileId)
			defaultProfileImageView.setVisibility(View.VISIBLE);
		else
			defaultProfileImageView.setVisibility(View.INVISIBLE);
		
		ImageView androidAccountImageView = (ImageView) view.findViewById(R.id.androidAccountImage);
		// A useAg value of 0 selects the white icon; any nonzero value selects the gateway icon.
		if (cursor.getInt(m_usingAgIndex) == 0)
			androidAccountImageView.setImageResource(R.drawable.appstabwhite);
		else
			androidAccountImageView.setImageResource(R.drawable.appstabaccessgateway);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
	     LayoutInflater inflater = (LayoutInflater) m_context.getSystemService("layout_inflater");
	     View view = inflater.inflate(R.layout.profilelistrow, null);
	     
	     // Binding here fills the row at once; CursorAdapter also calls bindView after newView, so
	     // each new row is bound twice.
	     bindView(view, context, cursor);
	     
	     return view;
	}
	
	/**
	 * Sets the id of the profile that is marked as the default one.
	 * 
	 * @param defaultProfileId
	 */
	public void setDefaultProfileId(long defaultProfileId)
	{
		m_defaultProfileId = defaultProfileId;
	}
	
	/**
	 * Puts back the -1 sentinel, so no row shows the default marker once rows are rebound.
	 */
	public void clearDefaultProfileId()
	{
		m_defaultProfileId = -1;
	}
}
