package com.pelvaro.client.pnagent.activities;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallenia.emass.R;
import com.pelvaro.client.pnagent.AppFinder;
import com.pelvaro.client.pnagent.AppListAvailableListener;
import com.pelvaro.client.pnagent.ExitListener;
import com.pelvaro.client.pnagent.FavoriteChangeListener;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PublishedEntityAdapter;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplicationFolder;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * This activity shows either the current folder's contents or search results. Whether the search
 * box is empty decides which list every position index refers to.
 */
public class AppListActivity extends ListActivity
    implements AppListAvailableListener, FavoriteChangeListener
{

    private ArrayList<PublishedEntity>      m_allApps;
    private ArrayList<PublishedEntity>      m_searchResults; //this is the subset of the allApps list that matches the search
    private ArrayList<PublishedEntity>      m_activeAppsAndFolders; //apps and folders of the current folder
    private PublishedEntityAdapter          m_dataAdapter;
    private PublishedEntityAdapter          m_searchAdapter;
    private Stack<Integer>                  m_parentStack;
    private PublishedApplicationFolder      m_currentFolder;
    private EditText                        m_searchBox;
    private PNAgentBackplane                m_backPlane;
    private TextView						m_textViewEmptyList;
    private View                            m_emptyView;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applistactivity);
        m_backPlane = PNAgentBackplane.getInstance();
        m_backPlane.addAppListAvailableListener(this);
        m_backPlane.addFavoriteChangeListener(this);
        // Back presses delivered through the backplane reach onKeyDown only on ACTION_DOWN, so
        // each press is handled once.
        m_backPlane.registerAppListKeyHandler(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                boolean bResult = false;

                if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN))
                {
                    bResult = onKeyDown(keyCode, keyEvent);
                }
                return bResult;
            }
        });
        m_activeAppsAndFolders              = new ArrayList<PublishedEntity>();
        m_searchResults                     = new ArrayList<PublishedEntity>();
        // Both adapters wrap lists that are refilled in place, and refreshListView chooses which
        // adapter the ListView shows.
        m_dataAdapter                       = new PublishedEntityAdapter(this, R.layout.ctxapplistrow, m_activeAppsAndFolders);
        m_searchAdapter                     = new PublishedEntityAdapter(this, R.layout.ctxapplistrow, m_searchResults);
        m_parentStack                       = new Stack<Integer>();
        // Only search results show the leaf folder path and bold the matched range.
        m_searchAdapter.enableFolderPathDisplay();
        m_searchAdapter.enableHighlightText(true);
        m_searchBox = (EditText)findViewById(R.id.searchBox);
        setTextChangeCallback();
        setClearSearchCallback();
        setListViewOnItemClickCallback();
        registerForContextMenu(getListView());
        createTextViewForEmptyList();
    }

	/**
	 * Update and display the text in the text view for an empty application list 
	 */
	private void createTextViewForEmptyList() 
	{
		m_emptyView = (View) findViewById(R.id.emptyview);
		View emptylistWithTextview = m_emptyView.findViewById(R.id.emptytext);
		m_textViewEmptyList = (TextView) emptylistWithTextview;
		m_textViewEmptyList.setText(R.string.noAppList);
		// The empty view's text switches between noAppList and noAppsFound, depending on the
		// search state.
		getListView().setEmptyView(m_emptyView);
	}

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        m_allApps = null;
        m_backPlane.removeFavoriteChangeListener(this);
        m_backPlane.removeAppListAvailableListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.pnagentoptionsmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bResult = false;

        switch (item.getItemId())
        {
        case R.id.menuRefreshAppList:
            m_backPlane.requestApplicationListRefresh();
            bResult = true;
            break;
        default:
            break;
        }
        return bResult;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean bResult = false;

        AdapterView.AdapterContextMenuInfo contextInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        //Application must be selected as opposed to a folder
        //for this to work
        PublishedApplication app;
        // A non-empty search box means the position indexes m_searchResults rather than the folder
        // contents.
        if (m_searchBox.getText().toString().equals(""))
        {
            // The cast assumes an application is selected. onCreateContextMenu removes every item
            // for folders, so no item can be picked on one.
            app = (PublishedApplication)m_activeAppsAndFolders.get(contextInfo.position);
        }
        else
        {
            app = (PublishedApplication)m_searchResults.get(contextInfo.position);
        }

        if (item.getItemId() == R.id.openApplication)
        {
            m_backPlane.launchApplication(app);
        }
        else if (item.getItemId() == R.id.addToFavorites)
        {
            // The local favorite flag is set before the backplane is told.
            app.setAsFavorite();
            m_backPlane.favoriteCreated(app);
        }
        else if (item.getItemId() == R.id.removeFromFavorites)
        {
            app.removeAsFavorite();
            m_backPlane.favoriteRemoved(app);
        }
        else if (item.getItemId() == R.id.copyToHomeScreen)
        {
            m_backPlane.createHomeScreenAppShortcut(app);
        }
        return bResult;
    }

    /**
     * When list item is clicked set the callback that should be called
     * The behavior varies based on the state of the search text box
     * When search text box is empty (user is not searching), a click on a folder
     * pushes the current scroll position on the stack and opens the folder,
     * while a click on an application launches it.
     * When any text is set in the search text box, list item click implies launch
     * of application.
     */
    private void setListViewOnItemClickCallback()
    {
        Log.v("setListViewOnItemClickCallback", "onEntry");
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> listView, final View view, final int position,
                                    final long id)
            {
                //hide the keyboard, in case it is visible
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m_searchBox.getWindowToken(),0);
                if (m_searchBox.getText().toString().equals(""))
                {
                    Log.v("setListViewOnItemClickCallback", "clicked with empty search");
                    if (m_activeAppsAndFolders.get(position) instanceof PublishedApplicationFolder)
                    {
                        // The first visible row is saved so back navigation can restore it. There
                        // is one push per folder entered and one pop per level left.
                        m_parentStack.push(new Integer(getListView().getFirstVisiblePosition()));
                        populateAppListWithFolderContents((PublishedApplicationFolder)m_activeAppsAndFolders.get(position));
                    }
                    else
                    {
                        m_backPlane.launchApplication((PublishedApplication)((ListView)listView).getItemAtPosition(position));
                    }
                }
                else
                {
                    m_backPlane.launchApplication((PublishedApplication)((ListView)listView).getItemAtPosition(position));
                }
            }
        });

    }

    private void setClearSearchCallback()
    {
        View btnClearSearch = findViewById(R.id.btnClearSearch);
        btnClearSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_searchBox.setText("");
            }
        });

    }

    /**
     * Set text change callback.
     * On text change, iterate app list to find apps
     * that match search text.
    */
    private void setTextChangeCallback()
    {
        m_searchBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Clearing the text empties the results, and refreshListView switches back to the
                // folder adapter.
                if ((s == null) || ("".equals(s.toString())))
                {
                    findViewById(R.id.btnClearSearch).setVisibility(View.GONE);
                    m_searchResults.clear();
                    m_textViewEmptyList.setText(R.string.noAppList);
                    refreshListView();
                }
                else
                {
                    //cross button to clear the search box visible only when search box has any text
                    findViewById(R.id.btnClearSearch).setVisibility(View.VISIBLE);
                    // Search runs only once the app list has arrived. Until then the empty view
                    // keeps saying there is no list.
                    if ((m_allApps != null) && !m_allApps.isEmpty())
                    {
                        //Matching apps stored in m_searchResults array list
                        AppFinder.findMatchingApplications(s.toString(),m_allApps,m_searchResults);
                        m_textViewEmptyList.setText(R.string.noAppsFound);
                        refreshListView();
                    }
                    else
                    {
                    	m_textViewEmptyList.setText(R.string.noAppList);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }
            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
    }

    /**
     * populate apps and folders that belong to passed folder
     * set current folder object
     * @param folder the folder with apps and sub folders to set
     */
    private void populateAppListWithFolderContents(final PublishedApplicationFolder folder)
    {
        //get apps and folders within this folder
        ArrayList<PublishedApplicationFolder> folders = folder.getChildFolders();
        ArrayList<PublishedApplication> apps = folder.getApps();

        //sort all children (folders and apps, under current folder) in alpha order
        folder.sortAllContent();
        
        //first clear active array and then populate with folders and apps
        m_activeAppsAndFolders.clear();
        // Apps are listed before subfolders.
        m_activeAppsAndFolders.addAll(apps);
        m_activeAppsAndFolders.addAll(folders);
        // A non-null current folder tells onKeyDown to navigate up rather than prompt to exit.
        m_currentFolder = folder;
        refreshListView();
    }

    protected void refreshListView()
    {
        //based on search box text, set appropriate adapter
        if ((m_searchBox.getText().toString().equals("")) || (m_allApps == null) || (m_allApps.isEmpty()))
        {
            // The folder adapter is used whenever the box is empty or there is no app list to
            // search.
            getListView().setAdapter(m_dataAdapter);
        }
        else
        {
            getListView().setAdapter(m_searchAdapter);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
        //create context menu for app list
        getMenuInflater().inflate(R.menu.pnagentcontextmenu, menu);
        int position = contextInfo.position;
        PublishedEntity menuObject;
        if (m_searchBox.getText().toString().equals(""))
        {
            menuObject = m_activeAppsAndFolders.get(position);
        }
        else
        {
            menuObject = m_searchResults.get(position);
        }
        // For an application, only the favorite action that applies stays in the menu, and the
        // header shows its FName.
        if (menuObject instanceof PublishedApplication)
        {
            //update context menu to reflect current favorite state for any given app
            if (((PublishedApplication)menuObject).isFavorite())
            {
                menu.removeItem(R.id.addToFavorites);
            }
            else
            {
                menu.removeItem(R.id.removeFromFavorites);
            }
            //update context menu name
            menu.setHeaderTitle(((PublishedApplication)menuObject).getFName());
        }
        else
        {
            //remove all menu items as context menu for folder not defined.
            menu.removeItem(R.id.openApplication);
            // Folders get no context menu items.
            menu.removeItem(R.id.removeFromFavorites);
            menu.removeItem(R.id.addToFavorites);
            menu.removeItem(R.id.copyToHomeScreen);
        }
    }

    /**
     * Handles the population of the app list on first load
     */

    private void populateAppListWithRootFolder()
    {
        PublishedApplicationFolder rootFolder = m_backPlane.getRootFolder();

        // A root with neither apps nor folders leaves the list empty, so the empty view is shown.
        if ((rootFolder != null) && (!rootFolder.getApps().isEmpty() || (!rootFolder.getChildFolders().isEmpty())))
        {
            //Get apps only from root (top) folder
            populateAppListWithFolderContents(rootFolder);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bResult = false;
        if (keyCode ==  KeyEvent.KEYCODE_BACK)
        {
            if ((m_searchBox.getText().toString().equals("")))
            {
                // Here no folder has been populated yet, so back prompts to exit.
                if (m_currentFolder == null)
                {
                    bResult = true;
                    m_backPlane.promptForExit(this, new ExitListener()
                    {
                        public void exit()
                        {
                            finish();
                            m_backPlane.exit();
                        }
                    });
                }
                else
                {
                    // The root has no parent, so back at the root prompts to exit instead of
                    // popping m_parentStack.
                    PublishedApplicationFolder parent = m_currentFolder.getParent();
                    if (parent != null)
                    {
                        Integer position = m_parentStack.pop();
                        populateAppListWithFolderContents(parent);
                        // This restores the scroll position saved when the folder was entered.
                        getListView().setSelection(position.intValue());
                        bResult = true;
                    }
                    else
                    {
                        bResult = true;
                        m_backPlane.promptForExit(this, new ExitListener()
                        {
                            public void exit()
                            {
                                finish();
                                m_backPlane.exit();
                            }
                        });
                    }
                }
            }
            else
            {
                //back key press when search text box active, clear the text and do NOT kill the activity
                m_searchBox.setText("");
                //indicates that backkey action is taken care off in this callback
                //and should not be passed on upstream
                bResult = true;
            }
        }
        return bResult;
    }

    /**
    * Called when the application list is available. Stores the complete
    * application list and populates the list with the root folder.
    */
   @Override
   public void onAppListAvailable()
   {
       // This complete list is the source for searching and for the search-versus-folder decision.
       m_allApps = m_backPlane.getAllApps();
       populateAppListWithRootFolder();
       String searchText = m_searchBox.getText().toString();
       if (!"".equals(searchText) && (m_allApps != null) && !m_allApps.isEmpty())
       {
           AppFinder.findMatchingApplications(searchText, m_allApps, m_searchResults);
           m_textViewEmptyList.setText(R.string.noAppsFound);
           refreshListView();
       }
   }

    /**
     * A favorite has been added notifications are sent here
     * @param app the indicated as being a favorite
     */
    @Override
    public void onFavoriteCreated(PublishedApplication app)
    {
        // Resetting the adapter redraws the rows, so the star reflects the new favorite state.
        this.refreshListView();
    }

    /**
     * A favorite has been removed notifications are sent here
     * @param app the application that was removed a favorite
     */
    @Override
    public void onFavoriteRemoved(PublishedApplication app)
    {
        this.refreshListView();
    }
}
