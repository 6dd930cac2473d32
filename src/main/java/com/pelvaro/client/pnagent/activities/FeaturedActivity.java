/*
 * Lists the featured published entities with a search box, launching applications on tap and
 * offering launch, favorite and shortcut actions from a context menu. onCreate wires the backplane
 * favorite listener, back-key handler, text watcher, click and context-menu callbacks; onResume
 * fetches the featured list once and attaches the matching adapter. The text watcher is attached
 * before any data is loaded, so it checks m_data for null. Entries may be applications or
 * folder-type entities, and taps and menu creation handle the two kinds differently.
 */
package com.pelvaro.client.pnagent.activities;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallenia.emass.R;
import com.pelvaro.client.pnagent.AppFinder;
import com.pelvaro.client.pnagent.ExitListener;
import com.pelvaro.client.pnagent.FavoriteChangeListener;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PublishedEntityAdapter;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;

public class FeaturedActivity extends ListActivity implements FavoriteChangeListener{

	private PNAgentBackplane m_backPlane;
	private PublishedEntityAdapter m_dataAdapter;
	private PublishedEntityAdapter m_searchAdapter;
	private ArrayList<PublishedEntity> m_data;
	private ArrayList<PublishedEntity> m_searchResults;
	private TextView m_textViewEmptyList;
	private EditText m_searchBox;	
	private View m_emptyView;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
						
		setContentView(R.layout.featuredactivity);
				
		// initialize variables
		m_backPlane = PNAgentBackplane.getInstance();
		m_backPlane.addFavoriteChangeListener(this);
		// Routes back-key presses received by the backplane to onKeyDown; every other event
		// reports not handled.
		m_backPlane.registerFeaturedListKeyHandler(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {								
				boolean bResult = false;
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
					bResult = onKeyDown(keyCode, event);
				}				
				return bResult;
			}
			
		});
				
		// initialize the search data structures and adapter
		m_searchResults = new ArrayList<PublishedEntity>();
		// The favorite star setting is left at the adapter's default here, while matched text is
		// highlighted and the folder path shown.
		m_searchAdapter = new PublishedEntityAdapter(this, R.layout.ctxapplistrow, m_searchResults);	
		m_searchAdapter.enableHighlightText(true);			
		m_searchAdapter.enableFolderPathDisplay();
		
		m_searchBox = (EditText) findViewById(R.id.searchBoxFeatured);		
		
		// Attached before onResume loads m_data, which is why onTextChanged tests m_data for null.
		setTextChangeCallback();
		setClearSearchCallback();
		setListViewOnItemClickCallback();
		registerForContextMenu(getListView());		
		createTextViewForEmptyList();
	}	
		
	private void createTextViewForEmptyList(){
		m_emptyView = findViewById(R.id.emptyview);
		m_textViewEmptyList = (TextView)m_emptyView.findViewById(R.id.emptytext);
		m_textViewEmptyList.setText(R.string.noFeatured);
		getListView().setEmptyView(m_emptyView);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Fetched once per instance; later resumes reuse the same list and adapters.
		if(m_data == null){			
			m_data = m_backPlane.getAllFeatured();
			m_dataAdapter = new PublishedEntityAdapter(this, R.layout.ctxapplistrow, m_data);
			// Text already in the search box when data first arrives is applied at once, so the
			// list opens filtered and the empty view reads noFeaturedFound if nothing matches.
			if(!m_searchBox.getText().toString().equals("") && !m_data.isEmpty()){
				AppFinder.findMatchingApplications(m_searchBox.getText().toString(), m_data, m_searchResults);
				m_textViewEmptyList.setText(R.string.noFeaturedFound);
			}
			refreshListView();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// we release references to make sure the GC does what it's supposed to do
		m_data = null;
		
		// Stops favorite change callbacks, which call refreshListView and read m_data.
		m_backPlane.removeFavoriteChangeListener(this);
	}
	
	private void setTextChangeCallback(){		
		m_searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {								
				if(s.toString().equals("")){			
					findViewById(R.id.btnClearSearchFeatured).setVisibility(View.GONE);
					m_searchResults.clear();
					m_textViewEmptyList.setText(R.string.noFeatured);
					refreshListView();				
				} else {
					findViewById(R.id.btnClearSearchFeatured).setVisibility(View.VISIBLE);
					// note: don't do a search when there's really no data to search for
					if(m_data != null && !m_data.isEmpty()) {
						AppFinder.findMatchingApplications(s.toString(), m_data, m_searchResults);
						m_textViewEmptyList.setText(R.string.noFeaturedFound);
						refreshListView();
					} else {
						m_textViewEmptyList.setText(R.string.noFeatured);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				
			}
		});
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.pnagentcontextmenu, menu);	    
	    int position = info.position;
	    PublishedEntity pubEntity;
	    // With search text, the long-pressed position refers to m_searchResults; position 2 is the
	    // third match, not the third featured entry.
	    if(m_searchBox.getText().toString().equals("")){
			pubEntity = m_data.get(position);
		} else {
			pubEntity = m_searchResults.get(position);
		}
	    
	    // only applications (or OEM applications) may be favorited
	    // the other "folder" type objects are not launchable	    
	    if(pubEntity instanceof PublishedApplication){
	    	// A favorited application loses the add action and any other loses the remove action,
	    	// so only the action that changes its current state is offered.
	    	if(((PublishedApplication)pubEntity).isFavorite()){
	    		menu.removeItem(R.id.addToFavorites);
	    	} else {
	    		menu.removeItem(R.id.removeFromFavorites);
	    	}
	    	menu.setHeaderTitle(((PublishedApplication)pubEntity).getFName());
	    } else {
	    	// Folder-type entries cannot be launched or favorited, so all four actions are removed
	    	// and no header title is set.
	    	menu.removeItem(R.id.openApplication);
	    	menu.removeItem(R.id.removeFromFavorites);
	    	menu.removeItem(R.id.addToFavorites);
	    	menu.removeItem(R.id.copyToHomeScreen);
	    }	    
	}
	
	public boolean onContextItemSelected(MenuItem item){
		boolean bResult = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		PublishedApplication pubApp;
		if(m_searchBox.getText().toString().equals("")){
			// The entry is cast to PublishedApplication without a type check.
			pubApp = (PublishedApplication)m_data.get(info.position);
		} else {
			pubApp = (PublishedApplication)m_searchResults.get(info.position);
		}
		
		if(item.getItemId() == R.id.openApplication) {
			m_backPlane.launchApplication(pubApp);
		} else if (item.getItemId() == R.id.addToFavorites) {
			// The flag is set on the entity first, then the backplane is told about the new
			// favorite.
			pubApp.setAsFavorite();			
			m_backPlane.favoriteCreated(pubApp);			
		} else if (item.getItemId() == R.id.removeFromFavorites) {
			pubApp.removeAsFavorite();
			m_backPlane.favoriteRemoved(pubApp);			
		} else if (item.getItemId() == R.id.copyToHomeScreen) {
			m_backPlane.createHomeScreenAppShortcut(pubApp);
		}
		// bResult is never changed, so this returns false for every item.
		return bResult;
	}
	
	protected void refreshListView(){
		// if we have some search terms we display the search adapter
		if(!m_searchBox.getText().toString().equals("") && !m_data.isEmpty()){			
			getListView().setAdapter(m_searchAdapter);
		} else {
			getListView().setAdapter(m_dataAdapter);
		}		
	}
	
	// sets the call back to be executed when a particular item on the list view is clicked
	private void setListViewOnItemClickCallback(){
		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// hide the soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_searchBox.getWindowToken(), 0);
				
				// Taps on rows that are not applications are ignored, since only applications can
				// be launched.
				Object item = ((ListView)parent).getItemAtPosition(position);
				if(item instanceof PublishedApplication){
					m_backPlane.launchApplication((PublishedApplication)item);
				}
			}
		});
	}
	
	private void setClearSearchCallback(){
		findViewById(R.id.btnClearSearchFeatured).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Setting empty text triggers onTextChanged, which hides this button, clears the
				// results and shows the full list.
				m_searchBox.setText("");				
			}
		});		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning true consumes the back press; the exit prompt's listener asks the backplane to
		// exit.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			result = true;
			m_backPlane.promptForExit(this, new ExitListener(){
				@Override
				public void exit() {
					m_backPlane.exit();
				}				
			});
		}			
		return result;
	}
	
	// // FavoriteChangeListener interface
	@Override
	public void onFavoriteCreated(PublishedApplication pubApp) {
		// Re-attaching the adapter makes the list rebuild its rows after a favorite changes; the
		// featured list itself is not re-sorted or searched again.
		refreshListView();
	}
	
	@Override
	public void onFavoriteRemoved(PublishedApplication pubApp) {
		refreshListView();
	}
	// // end
}
