package com.pelvaro.client.pnagent;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallenia.emass.R;
import com.pelvaro.client.pnagent.icon.Icon;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;

/**
 * Adapter for populating a list with application and folder icons and names.
 * The resource layout for the list elements (currently @layout/ctxapplistrow) must
 * contain a ImageView and a TextView with ID's of "@id/publishedapplicationicon" and
 * "@id/publishedapplicationname".  These are used for displaying the icon and text respectively
 *
 */
public class PublishedEntityAdapter
extends ArrayAdapter<PublishedEntity>
{
    /**
     * This is the same list handed to ArrayAdapter, so the owner can refill it in place and later
     * getView calls read the new contents.
     */
    private ArrayList<PublishedEntity>  m_dataArray;
    private Context                     m_context;
    private boolean                     m_bDisplayFavoriteStar;
    private boolean                     m_bDisplayTextHighlight;
    private boolean                     m_bDisplayFolderPathForApplications;

    /**
     * Constructor for ArrayAdapter
     * @param context Activity Context
     * @param textViewResourceId resource layout for published entity row
     * @param apps published entities to display
     */
    public PublishedEntityAdapter(Context context, int textViewResourceId, ArrayList<PublishedEntity> apps)
    {
        super(context, textViewResourceId, apps);
        this.m_dataArray = apps;
        this.m_context = context;
        // By default the star is shown, and there is no bold highlight and no folder path.
        this.m_bDisplayFavoriteStar = true;
        m_bDisplayTextHighlight = false;
        m_bDisplayFolderPathForApplications = false;
    }

    /**
     * The star indicating that an application is an favorite may be suppressed
     * by setting this to false
     * @param bDisplayFavoriteStar will be displayed if true. Not if false
     */
    public void setDisplayFavoriteStar(boolean bDisplayFavoriteStar)
    {
        this.m_bDisplayFavoriteStar = bDisplayFavoriteStar;
    }

    /**
     * When set to true the highlight range of each application name will be shown in bold
     * @param bDisplayTextHighlight whether to highlight
     */
    public void enableHighlightText(boolean bDisplayTextHighlight)
    {
        m_bDisplayTextHighlight = bDisplayTextHighlight;
    }

    /**
     * When set the name of the leaf folder will be displayed for each application
     */
    public void enableFolderPathDisplay()
    {
        // Nothing here turns the folder path display off again once it is enabled.
        m_bDisplayFolderPathForApplications = true;
    }
    /**
     * Is called for each row in the list.  When this method exits the list will be populated
     * with the published entities provided to the PublishedEntityAdapter constructor
     * @return row view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled convertView still carries the view state the previous entity set. Only a null
        // one is inflated, always from ctxapplistrow.
        View row = convertView;
        if (row == null)
        {
            LayoutInflater li = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = li.inflate(R.layout.ctxapplistrow, null);
        }
        PublishedEntity     entity = m_dataArray.get(position);
        // This is computed before the null check, and instanceof yields false for null.
        boolean             bPublishedApplication = entity instanceof PublishedApplication;
        if (entity != null)
        {
            ImageView iconImageView = (ImageView)row.findViewById(R.id.publishedapplicationicon);
            if (iconImageView != null)
            {
                if (bPublishedApplication)
                {
                    // The new icon is tried first, then the legacy icon, both at
                    // DEFAULT_NEW_ICON_SIZE. If both are null, the bundled icon2 drawable is used.
                    Bitmap applicationIcon = ((PublishedApplication)entity).getNewIcon().getIconBitmap(Icon.DEFAULT_NEW_ICON_SIZE);
                    if (applicationIcon == null)
                    {
                        applicationIcon = ((PublishedApplication)entity).getLegacyIcon().getIconBitmap(Icon.DEFAULT_NEW_ICON_SIZE);
                    }
                    if (applicationIcon != null)
                    {
                        iconImageView.setImageBitmap(applicationIcon);
                    }
                    else
                    {
                        iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon2));
                    }
                    ImageView favoritesStarImageView = (ImageView)row.findViewById(R.id.FavoritesStar);
                    // When the star is disabled, its visibility is left as the layout or a
                    // recycled row had it.
                    if (m_bDisplayFavoriteStar)
                    {
                        if (((PublishedApplication)entity).isFavorite())
                        {
                            favoritesStarImageView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            favoritesStarImageView.setVisibility(View.INVISIBLE);
                        }
                    }
                    TextView tv = (TextView)row.findViewById(R.id.publishedapplicationpath);
                    if (m_bDisplayFolderPathForApplications)
                    {
                        String strFolderPath = ((PublishedApplication)entity).getFolderPath();
                        if (!strFolderPath.equals(""))
                        {
                            // The folder path is separated by backslashes, and the regex "\\\\"
                            // matches a single backslash. Only the last element, the leaf folder,
                            // is shown: "Office\Tools" displays "Tools". split drops trailing
                            // empty strings, so "Office\" displays "Office".
                            String[] folderPathElements = strFolderPath.split("\\\\");
                            tv.setText(folderPathElements[folderPathElements.length-1]);
                            tv.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // INVISIBLE, not GONE, keeps the path line's space in the row.
                            tv.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        tv.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    // Folders always get the folder icon and never show the star.
                    iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.folder));
                    ImageView favoritesStarImageView = (ImageView)row.findViewById(R.id.FavoritesStar);
                    favoritesStarImageView.setVisibility(View.INVISIBLE);
                    TextView tv = (TextView)row.findViewById(R.id.publishedapplicationpath);
                    tv.setVisibility(View.INVISIBLE);
                }
            }
            TextView tt = (TextView)row.findViewById(R.id.publishedapplicationname);
            tt.setText(entity.getName());

            //if configured (by m_bDisplayTextHighlight) and this is an application, the entity's
            //highlight range will be shown in bold
            if (m_bDisplayTextHighlight && bPublishedApplication)
            {
                // The cast requires getText() to return a Spannable. The span covers start
                // inclusive to stop exclusive: start 0 and stop 3 on "Notepad" bold "Not". setSpan
                // throws if the range falls outside the name.
                Spannable sText = (Spannable)tt.getText();
                int start = entity.getHighlightRangeStart();
                int stop = entity.getHighlightRangeStop();
                sText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, stop , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return row;

    }
}
