/*
 * Process-wide hub that lets the list screens reach the app data, featured and favorites
 * providers, the launcher, the refresher, the exit handler, the shortcut maker and per-list key
 * handlers without holding them directly. Each is registered through a setter, and each request is
 * forwarded only if something is registered. Otherwise getters return null and actions do nothing.
 * Favorite changes and app-list availability are fanned out to listener lists held here, with the
 * favorites provider's own listener told first.
 */
package com.pelvaro.client.pnagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.tallenia.emass.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplicationFolder;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;

import java.util.ArrayList;

public class PNAgentBackplane {

    /**
     * Created lazily on the first getInstance call and never reset. close empties the instance but
     * does not discard it.
     */
    private static PNAgentBackplane m_instance = null;

    private AppLauncher m_appLauncher;
    
    private AppDataProvider m_appDataProvider;
    private FeaturedProvider m_featuredProvider;
    private FavoritesProvider m_favoritesProvider;
    /**
     * This listener belongs to the favorites provider and is notified ahead of every registered
     * listener, so the provider's data is updated before the UI listeners react.
     */
    private FavoriteChangeListener m_favoritesProviderListener;
    
    private ArrayList<FavoriteChangeListener> m_favoriteChangeListeners = new ArrayList<FavoriteChangeListener>();
    private ArrayList<AppListAvailableListener> m_appListAvailableListeners = new ArrayList<AppListAvailableListener>();

    private AppListRefresher m_appListRefresher;

    private ExitListener m_exitListener;
    
    private ShortcutCreationProvider m_shortcutProvider;
    
    private View.OnKeyListener m_appListKeyListener;
    private View.OnKeyListener m_FavListKeyListener;
    private View.OnKeyListener m_FeaturedListKeyListener;
    
    private PNAgentBackplane() { }

    /**
     * Clears only the app data provider, the launcher and both listener lists. The featured and
     * favorites providers, the refresher, the exit listener, the shortcut provider and the key
     * handlers stay registered.
     */
    public void close() {
        m_appDataProvider = null;
        m_appLauncher = null;
        m_favoriteChangeListeners.clear();
        m_appListAvailableListeners.clear();
    }

    public void setShortcutCreationProvider(ShortcutCreationProvider shortcutProvider)
    {
        m_shortcutProvider = shortcutProvider;
    }
    
    public void createHomeScreenAppShortcut(PublishedApplication app)
    {
        if(m_shortcutProvider != null)
        {
            m_shortcutProvider.createApplicationShortcut(app);
        }
    }

    public void setAppDataProvider(AppDataProvider provider) {
        m_appDataProvider = provider;
    }

    /**
     * Returns null, not an empty list, when no provider is set, so callers must check for null.
     * The same holds for getRootFolder, getAllFeatured and getAllFavorites.
     */
    public ArrayList<PublishedEntity> getAllApps() {
        
        ArrayList<PublishedEntity> allApps = null;
        
        if (m_appDataProvider != null) {
            allApps = m_appDataProvider.getAllApps();
        }

        return allApps;
    }


    public PublishedApplicationFolder getRootFolder() {

        PublishedApplicationFolder rootFolder = null;

        if (m_appDataProvider != null) {
            rootFolder = m_appDataProvider.getRootFolder();
        }

        return rootFolder;
    }
    
    public void setFeaturedProvider(FeaturedProvider provider) {
        m_featuredProvider = provider;
    }

    public ArrayList<PublishedEntity> getAllFeatured() {
        
        ArrayList<PublishedEntity> featured = null;
        
        if (m_featuredProvider != null) {
            featured = m_featuredProvider.getAllFeatured();
        }
       
        return featured;
    }

    /**
     * setFavoritesProvider must be called before favoriteCreated or favoriteRemoved, because those
     * methods call the internal listener without a null check.
     */
    public void setFavoritesProvider(FavoritesProvider provider, FavoriteChangeListener internalListener) {
        m_favoritesProvider = provider;
        m_favoritesProviderListener = internalListener;
    }

    public ArrayList<PublishedEntity> getAllFavorites() {
        
        ArrayList<PublishedEntity> favorites = null;

        if (m_favoritesProvider != null) {
            favorites = m_favoritesProvider.getAllFavorites();
        }

        return favorites;
    }
    
    /**
     * The same listener can be added twice and is then notified twice. Each remove call takes away
     * one occurrence.
     */
    public void addFavoriteChangeListener(FavoriteChangeListener listener) {
        m_favoriteChangeListeners.add(listener);
    }

    public void removeFavoriteChangeListener(FavoriteChangeListener listener) {
        m_favoriteChangeListeners.remove(listener);
    }

    public void addAppListAvailableListener(AppListAvailableListener listener) {
        m_appListAvailableListeners.add(listener);
    }

    public void removeAppListAvailableListener(AppListAvailableListener listener) {
        m_appListAvailableListeners.remove(listener);
    }

    /**
     * Notifies the provider's listener, then the registered listeners in the order they were
     * added. A listener must not add or remove listeners during the callback, because the for-each
     * loop over the ArrayList would then throw ConcurrentModificationException.
     */
    public void favoriteCreated(PublishedApplication application) {
        m_favoritesProviderListener.onFavoriteCreated(application);
        for (FavoriteChangeListener l: m_favoriteChangeListeners) {
            l.onFavoriteCreated(application);
        }
    }
    
    public void favoriteRemoved(PublishedApplication application) {
        m_favoritesProviderListener.onFavoriteRemoved(application);
        for (FavoriteChangeListener l: m_favoriteChangeListeners) {
            l.onFavoriteRemoved(application);
        }
    }

    /**
     * The same rule applies here: a listener must not register or unregister during
     * onAppListAvailable.
     */
    public void notifyAppListAvailable() {
        for (AppListAvailableListener l: m_appListAvailableListeners) {
            l.onAppListAvailable();
        }
    }
    
    public void setAppLauncher(AppLauncher appLauncher) {
        this.m_appLauncher = appLauncher;
    }

    /**
     * With no launcher registered, for example after close, a launch request is silently dropped.
     */
    public void launchApplication(PublishedApplication app) {
        if (m_appLauncher != null) {
            m_appLauncher.onAppLaunchRequest(app);
        }
    }

    /**
     * Creation is not synchronized, so the first call is expected to come from one thread.
     */
    public static PNAgentBackplane getInstance() {
        if (m_instance == null) {
            m_instance = new PNAgentBackplane();
        }
        return m_instance;
    }
    
    public void registerAppListKeyHandler(View.OnKeyListener appListKeyListener) {
        m_appListKeyListener = appListKeyListener;
    }
    
    public void registerFavListKeyHandler(View.OnKeyListener favListKeyListener) {
        m_FavListKeyListener = favListKeyListener;
    }
    
    public void registerFeaturedListKeyHandler(View.OnKeyListener featuredListKeyListener) {
        m_FeaturedListKeyListener = featuredListKeyListener;
    }
    
    /**
     * Simulates a back-key press by handing the registered handler a synthetic ACTION_DOWN event
     * with a null view, so the handler must not rely on the view. It returns the handler's result,
     * or false when none is registered, which lets the caller fall back to default back handling.
     * The two methods below work the same way.
     */
    public boolean onAppListBackButton() {
        boolean bResult = false;
        if (m_appListKeyListener != null) {

            bResult = m_appListKeyListener.onKey(null, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        return bResult;
    }
    
    public boolean onFavListBackButton() {
        boolean bResult = false;
        if (m_FavListKeyListener != null) {

            bResult = m_FavListKeyListener.onKey(null, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        return bResult;
    }

    public boolean onFeaturedListBackButton() {
        boolean bResult = false;
        if (m_FeaturedListKeyListener != null) {

            bResult = m_FeaturedListKeyListener.onKey(null, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        return bResult;
    }

    
    public void setExitListener(ExitListener listener) {
        m_exitListener = listener;
    }
    
    public void exit() {
        if (m_exitListener != null) {
            m_exitListener.exit();
        }        
    }

    public void setAppListRefresher(AppListRefresher refresher) {
        m_appListRefresher = refresher;
    }
    
    public void requestApplicationListRefresh() {
        if (m_appListRefresher != null) {
            m_appListRefresher.refreshAppList();
        }
    }
    
    /**
     * Shows a confirmation dialog. Only OK calls the supplied exitCallback, which is separate from
     * the registered exit listener. Cancel, the back key and tapping outside the dialog just let
     * Android dismiss it.
     */
    public void promptForExit(Context context, final ExitListener exitCallback) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        Resources r = context.getResources();

        alertDialog.setTitle(r.getString(R.string.promptForAppListExitTitle));

        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        alertDialog.setView(
            CenteredAlertDialogView.getAlertDialogMessageView(
            context,
            r.getString(R.string.promptForAppListExitMessage)));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
            r.getString(R.string.strOk),
            new DialogInterface.OnClickListener() {
            // exitCallback is final so the anonymous listener can capture it. It must be non-null
            // by the time OK is pressed.
            public void onClick(DialogInterface dialog, int which) {
                // Go ahead & do the exit
                exitCallback.exit();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
            r.getString(R.string.strCancel),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Don't do anything - the dialog is closed by Android
            }
        });
    
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Don't do anything, the dialog is closed by Android
            }                           
        });

        alertDialog.show();
    }
}
