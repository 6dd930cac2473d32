/*
 * Shows the user's favorite published applications in a list with a search box that filters them,
 * and lets each entry be launched, copied to the home screen or removed. onCreate wires the
 * backplane favorite listener, the back-key handler, the click and context-menu callbacks and the
 * search adapter. onResume loads the favorites once and only then attaches the text watcher, so
 * the watcher never sees a null m_data. refreshListView picks m_dataAdapter or m_searchAdapter
 * from the search text. The context-menu methods pick m_data or m_searchResults by the same text,
 * so a row position maps to the list actually shown.
 */
package com.pelvaro.client.pnagent.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.pnagent.AppFinder;
import com.pelvaro.client.pnagent.ExitListener;
import com.pelvaro.client.pnagent.FavoriteChangeListener;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PublishedEntityAdapter;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;
import java.util.Collections;

public class FavoritesActivity extends ListActivity implements FavoriteChangeListener{
	
	private PNAgentBackplane m_backPlane;
	private PublishedEntityAdapter m_dataAdapter;
	private PublishedEntityAdapter m_searchAdapter;
	/**
	 * Loaded on the first onResume and reset to null in onDestroy; null means the favorites have
	 * not been fetched for this instance yet.
	 */
	private ArrayList<PublishedEntity> m_data;
	/**
	 * Holds the matches for the current search text; m_searchAdapter is built over this same list
	 * object.
	 */
	private ArrayList<PublishedEntity> m_searchResults;
	private TextView m_textViewEmptyList;	
	private EditText m_searchBox;		
	private View m_emptyView;
	/**
	 * Keeps later onResume calls from adding a second TextWatcher, since each watcher would run
	 * its own search on every keystroke.
	 */
	private boolean m_textWatcherSet;
	
	@Override
	protected void onCreate(Bundle bundle) {		
		super.onCreate(bundle);
		
		setContentView(R.layout.favoritesactivity);
				
		// initialize variables
		m_backPlane = PNAgentBackplane.getInstance();
		m_backPlane.addFavoriteChangeListener(this);
		// The backplane is handed this handler so a back press it receives goes to onKeyDown,
		// which asks before exiting; other keys and key-up events return false and are not
		// consumed.
		m_backPlane.registerFavListKeyHandler(new OnKeyListener() {			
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
		m_searchAdapter = new PublishedEntityAdapter(this, R.layout.ctxapplistrow, m_searchResults);
		// Search rows hide the favorite star, as every row here is already a favorite, but
		// highlight the matched text and show the folder path.
		m_searchAdapter.setDisplayFavoriteStar(false);		
		m_searchAdapter.enableHighlightText(true);			
		m_searchAdapter.enableFolderPathDisplay();
			
		m_searchBox = (EditText) findViewById(R.id.searchBoxFavorites);		
		
		// The callbacks set up below read m_searchBox, so it must be looked up first.
		setClearSearchCallback();
		setListViewOnItemClickCallback();
		registerForContextMenu(getListView());		
		// m_textViewEmptyList is created here; the text watcher later switches its message between
		// noFavorites and noFavoritesFound.
		createTextViewForEmptyList();		
	}	
	
	private void createTextViewForEmptyList(){
		m_emptyView = findViewById(R.id.emptyview);
		m_textViewEmptyList = (TextView)m_emptyView.findViewById(R.id.emptytext);
		m_textViewEmptyList.setText(R.string.noFavorites);
		// The ListView shows m_emptyView by itself whenever its current adapter has no rows.
		getListView().setEmptyView(m_emptyView);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Data is fetched only once per instance; a resume after a pause keeps the existing list
		// and adapters.
		if(m_data == null){			
			m_data = m_backPlane.getAllFavorites();
			m_dataAdapter = new PublishedEntityAdapter(this, R.layout.ctxapplistrow, m_data);
			m_dataAdapter.setDisplayFavoriteStar(false);
			// The search box may already hold text at this point, so matches are computed before
			// choosing which adapter to attach.
			updateSearchResults();
			refreshListView();
		}
		
		if(!m_textWatcherSet){
			setTextChangeCallback();
			m_textWatcherSet = true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning true consumes the back press so default handling does not close the screen;
		// the exit prompt decides instead, and its listener finishes this activity before telling
		// the backplane to exit.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			result = true;
			m_backPlane.promptForExit(this, new ExitListener(){
				@Override
				public void exit() {
					finish();
					m_backPlane.exit();				
				}				
			});
		} 			
			
		return result;
	}
		
	// sets the call back to be executed when a particular item on the list view is clicked
	private void setListViewOnItemClickCallback(){
		getListView().setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// hide the soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard opened by the search box before launching.
				imm.hideSoftInputFromWindow(m_searchBox.getWindowToken(), 0);
				// getItemAtPosition reads from whichever adapter is attached, so the same position
				// works for the full list and for search results; the entry is cast to
				// PublishedApplication without a type check.
				m_backPlane.launchApplication((PublishedApplication)((ListView)parent).getItemAtPosition(position));					
			}
		});
	}
		
	private void setClearSearchCallback(){
		findViewById(R.id.btnClearSearchFavorites).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with an empty string, which hides this
				// button and brings back the full list.
				m_searchBox.setText("");				
			}
		});		
	}
	
	private void setTextChangeCallback(){		
		m_searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {								
				// Example: typing "m" with five favorites shows the clear button, runs the search
				// over all five and sets the empty text to noFavoritesFound in case nothing
				// matches; deleting back to an empty box clears the results and shows all five
				// again.
				if(s.toString().equals("")){			
					findViewById(R.id.btnClearSearchFavorites).setVisibility(View.GONE);
					m_searchResults.clear();
					m_textViewEmptyList.setText(R.string.noFavorites);
					refreshListView();				
				} else {
					findViewById(R.id.btnClearSearchFavorites).setVisibility(View.VISIBLE);
					// note: don't do a search when there's really no data to search for
					if(!m_data.isEmpty()) {
						AppFinder.findMatchingApplications(s.toString(), m_data, m_searchResults);			
						m_textViewEmptyList.setText(R.string.noFavoritesFound);
						refreshListView();
					} else {
						m_textViewEmptyList.setText(R.string.noFavorites);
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

	private void updateSearchResults(){
		// Uses the same two conditions as refreshListView, so results are only computed when the
		// search adapter is the one that will be shown.
		if(!m_searchBox.getText().toString().equals("") && !m_data.isEmpty()){
			AppFinder.findMatchingApplications(m_searchBox.getText().toString(), m_data, m_searchResults);
		}
	}

	protected void refreshListView(){
		// if we have some search terms we display the search adapter
		if(!m_searchBox.getText().toString().equals("") && !m_data.isEmpty()){			
			getListView().setAdapter(m_searchAdapter);
		} else {
			getListView().setAdapter(m_dataAdapter);
		}		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// we release references to make sure the GC does what it's supposed to do
		m_data = null;
		
		// Unregistering stops the backplane from calling onFavoriteCreated and onFavoriteRemoved,
		// which both use m_data.
		m_backPlane.removeFavoriteChangeListener(this);
	}
	
	public boolean onContextItemSelected(MenuItem item){		
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		PublishedEntity pubEntity;
		// Row positions index into the list behind the visible adapter: with search text, position
		// 0 is the first match in m_searchResults, not the first favorite.
		if(m_searchBox.getText().toString().equals("")){
			pubEntity = m_data.get(info.position);
		} else {
			pubEntity = m_searchResults.get(info.position);
		}
		
		final PublishedApplication pubApp = (PublishedApplication)pubEntity;
				
		// Removal only happens after the user confirms; the cancel button just closes the dialog.
		if (item.getItemId() == R.id.removeFromFavorites) {
			// warn on destructive action (favorite removal in this case)
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.confirmFavoriteDeleteTitle);
            builder.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, R.string.confirmFavoriteDeleteMsg));            
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setNegativeButton(R.string.strCancel, new Dialog.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
            builder.setPositiveButton(R.string.strRemove, new Dialog.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The entity is unmarked first, the list re-attached, and only then is the
					// removal reported to the backplane.
					pubApp.removeAsFavorite();								
					refreshListView();
					m_backPlane.favoriteRemoved(pubApp);
				}
			});
            builder.show();						
		} else if (item.getItemId() == R.id.copyToHomeScreen) {
			m_backPlane.createHomeScreenAppShortcut(pubApp);
		} else if (item.getItemId() == R.id.openApplication) {
			m_backPlane.launchApplication(pubApp);
		}
		
		// Always reports the selection as handled, including item ids not matched above.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pnagentcontextmenu, menu);
		PublishedEntity pubEntity;
		if(m_searchBox.getText().toString().equals("")){
			pubEntity= m_data.get(info.position);
		} else {
			pubEntity = m_searchResults.get(info.position);
		}
		
		// considering that this is the favorites screen, all the entries will 
		// necessarily be favorites, so we remove the "add to favorites" option
		menu.removeItem(R.id.addToFavorites);
		// The menu header shows the entry's getFName value.
		menu.setHeaderTitle(((PublishedApplication)pubEntity).getFName());		
	}
	
	// // FavoriteChangeListener interface
	public void onFavoriteCreated(PublishedApplication pubApp) {		
		// m_data is sorted in place, then the search results are recomputed and the adapter
		// re-attached so the list shows the new order and contents.
		Collections.sort(m_data);
		updateSearchResults();
		refreshListView();
	}
	
	public void onFavoriteRemoved(PublishedApplication pubApp) {		
		Collections.sort(m_data);
		updateSearchResults();
		refreshListView();
	}
	// // end

}
