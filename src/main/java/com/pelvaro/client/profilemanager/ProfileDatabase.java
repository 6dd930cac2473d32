/*
 * Stores connection profiles and their favorites in a local SQLite database and exposes create,
 * read, update and delete calls on them. A caller builds the object, then calls open() (or uses
 * openProfileDatabase) before any other method and close() when done; every query runs on the
 * single SQLiteDatabase held in m_db. Profile rows live in one table keyed by an auto-assigned
 * _id, and favorites rows point back to that _id. The nested DatabaseHelper creates both tables on
 * first use and, when opening an older schema, copies profiles and favorites into freshly built
 * tables. Methods returning a Cursor leave closing it to the caller.
 */
package com.pelvaro.client.profilemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.util.Random;

/**
 * Manages the profile database.
 * 
 */
public class ProfileDatabase {

	/**
	 * Column names of the profile table; each constant must match the literal column name written
	 * in CREATE_PROFILE_TABLE, because queries and ContentValues use these constants while the
	 * schema uses the raw strings.
	 */
	public static final String COLUMN_PROFILEID = "_id";
	public static final String COLUMN_PROFILENAME = "profileName";
	public static final String COLUMN_USERNAME = "userName";
	public static final String COLUMN_DOMAIN = "domain";
	/**
	 * The constant is named for an address but the column it names is hostName.
	 */
	public static final String COLUMN_ADDRESS = "hostName";
	public static final String COLUMN_ENABLE_KBD = "enableExtendedKeyboard";
	public static final String COLUMN_ENABLE_INPUT = "enableBatchInput";
	public static final String COLUMN_KBD_MAP = "keyboardmap";
	public static final String COLUMN_SDCARD_ACCESSLEVEL = "sdCardAccessLevel";
	public static final String COLUMN_USE_AG = "useAg";
	public static final String COLUMN_AG_TYPE = "agType";
	public static final String COLUMN_AG_AUTH = "agAuth";
	public static final String COLUMN_SHORTCUT_COOKIE = "shortcutCookie";
	public static final String COLUMN_SAFE_READ_APPLIST = "safeReadApplist";
	public static final String COLUMN_APPLIST_FILE_NAME = "cachedAppListFileName";
	public static final String COLUMN_SCREEN_ORIENTATION = "screenOrientation";
	public static final String COLUMN_SESSION_RESOLUTION = "sessionResolution";
	public static final String COLUMN_START_CENTERED = "startCentered";
	public static final String COLUMN_KEEP_DISPLAY_ON = "keepDisplayOn";
	public static final String COLUMN_ASK_BEFORE_EXITING = "askBeforeExiting";
	public static final String COLUMN_INITIAL_ZOOM = "initialZoom";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_ENABLE_SAVE_PASSWORD = "enableSavePassword";

	/**
	 * In the favorites table this _id is not a key of its own: it holds the _id of the owning
	 * profile row, so several favorites share one value.
	 */
	public static final String COLUMN_FAVORITES_PROFILEID = "_id";
	public static final String COLUMN_FAVORITES_FNAME = "fName";
	public static final String COLUMN_FAVORITES_INNAME = "inName";

	/**
	 * Shortcut cookies are drawn at random until they differ from this value, so no stored profile
	 * ever has a cookie of -1.
	 */
	public static final int RESERVED_SHORTCUT_COOKIE_VALUE = -1;

	/**
	 * Values written to the screenOrientation column; new and migrated profiles get
	 * ORIENTATION_AUTO.
	 */
	public static final int ORIENTATION_AUTO = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_LANDSCAPE = 2;
	
	/**
	 * Values written to the sdCardAccessLevel column; new profiles start at
	 * SDCARD_ACCESS_LEVEL_NONE.
	 */
	public static final int SDCARD_ACCESS_LEVEL_NONE = 0;
	public static final int SDCARD_ACCESS_LEVEL_FULL = 1;
	public static final int SDCARD_ACCESS_LEVEL_READONLY = 2;
	
	/**
	 * Values written to the sessionResolution column; new and migrated profiles get
	 * RESOLUTION_SCREEN.
	 */
	public static final int RESOLUTION_DEFAULT = 0;
	public static final int RESOLUTION_SCREEN = 1;
	public static final int RESOLUTION_WIDESCREEN = 2;
	public static final int RESOLUTION_LARGE = 3;
	public static final int RESOLUTION_MEDIUM = 4;
	public static final int RESOLUTION_SMALL = 5;
	
	/**
	 * Values written to the initialZoom column; new and migrated profiles get ZOOM_ACTUAL_SIZE.
	 */
	public static final int ZOOM_ACTUAL_SIZE = 0;
	public static final int ZOOMED_IN = 1;
	public static final int ZOOMED_OUT = 2;

	private static final String DATABASE_NAME = "PNAgentDatabase";
	private static final String PROFILE_TABLE = "ProfilesTable";
	private static final String FAVORITES_TABLE = "FavoritesTable";
	/**
	 * Schema version handed to SQLiteOpenHelper; opening a file stamped with a lower version
	 * triggers onUpgrade, which recognises versions 2 and 3 as sources to migrate.
	 */
	private static final int CURRENT_DATABASE_VERSION = 4;
	private static final int DATABASE_V1_VERSION = 3;
	private static final int DATABASE_TECHPREVIEW_VERSION = 2;
	@SuppressWarnings("unused")
	private static final int DATABASE_V1_1_VERSION = 4;

	/**
	 * _id is an integer primary key, so SQLite assigns it when an insert leaves it out;
	 * profileName is not null and unique, so inserting or renaming to an existing name fails.
	 */
	private static final String CREATE_PROFILE_TABLE = 
			"create table " +
			PROFILE_TABLE + 
			"(_id integer primary key," +
			"profileName text not null unique, " +
			"userName text, " +
			"domain text, " +
			"password text, " +
			"hostName text, " +
			"enableExtendedKeyboard integer, " +
			"enableBatchInput integer, " +
			"keyboardmap long, " +
			"sdCardAccessLevel integer, " +
			"shortcutCookie integer, " +
			"useAg integer, " +
			"agType integer, " +
			"agAuth integer, " +
			"safeReadApplist integer, " +
			"cachedAppListFileName text, " +
			" screenOrientation integer, " +
			"sessionResolution integer, " +
			"startCentered integer, " +
			"keepDisplayOn integer, " +
			"askBeforeExiting integer, " +
			"initialZoom integer, " +
			"enableSavePassword integer);";

	/**
	 * The favorites table has no key and no uniqueness, so the same favorite can be stored more
	 * than once and nothing in the schema removes favorites when their profile goes;
	 * removeProfileEntryAndAllFavoritesForProfile does that in code.
	 */
	private static final String CREATE_FAVORITES_TABLE = 
			"create table " +
			FAVORITES_TABLE +
			"(_id integer not null, " +
			"fName text not null, " +
			"inName text not null);";

	/**
	 * Context used only to build the DatabaseHelper in open().
	 */
	private final Context m_context;

	/**
	 * Set by open(); stays null until then, so calling any query method first throws
	 * NullPointerException.
	 */
	private SQLiteDatabase m_db;
	private DatabaseHelper m_dbHelper;

	/**
	 * Only records the context; no database work happens until open() is called.
	 */
	public ProfileDatabase(Context ctx) {
		m_context = ctx;
	}

	/**
	 * Returns an opened instance, or null when opening throws SQLException (SQLiteException is a
	 * subclass), so callers must test the result for null.
	 */
	public static ProfileDatabase openProfileDatabase(Context ctx) {
		ProfileDatabase pdb;

		try {
			pdb = new ProfileDatabase(ctx);
			pdb.open();
		} catch (SQLException e) {
			pdb = null;
		}

		return pdb;
	}

	/**
	 * getWritableDatabase creates the file and tables or runs onUpgrade as needed before
	 * returning, so schema changes happen inside this call.
	 */
	public ProfileDatabase open() throws SQLException {
		m_dbHelper = new DatabaseHelper(m_context);
		m_db = m_dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * After this both the helper and m_db are closed; open() must be called again before further
	 * use.
	 */
	public void close() {
		m_dbHelper.close();
		m_db.close();
	}

	/*
	 * Return a cursor listing all of the profile entries in the database sorted
	 * by the profile names.
	 */
	public Cursor getAllProfileEntries() {

		// Sorting is by profile name ascending, using SQLite's default text comparison.
		String orderBy = COLUMN_PROFILENAME + " ASC";

		Cursor cursor = m_db.query(PROFILE_TABLE, null, null, null,
				null, null, orderBy);

		return cursor;
	}

	/**
	 * The name is passed as a bound argument; a null name becomes the text "null" through
	 * String.valueOf, so it matches only a profile literally named that.
	 */
	public Cursor getProfileByName(String name) {
	    String wherePart = COLUMN_PROFILENAME + " = ?";
		Cursor cursor = m_db.query(PROFILE_TABLE, null, wherePart, new String[] { String.valueOf(name) },
			null, null, null);
		return cursor;
	}
	
	/*
	 * Return a Cursor of all favorites related to the specified profile ID.
	 */
	public Cursor getAllFavoritesForProfile(int id) {
		// Only favorites whose _id equals the profile's id are returned, sorted by favorite name.
		String wherePart = COLUMN_FAVORITES_PROFILEID + " = " + id;
		String orderBy = COLUMN_FAVORITES_FNAME + " ASC";
		
		Cursor cursor = m_db.query(FAVORITES_TABLE, null, wherePart, null,
			null, null, orderBy);

		return cursor;
	}
	
	/*
	 * TODO: Does it make sense to make 'password' and 'domain' NOT NULL by
	 * initializing them to empty strings?
	 */
	public long createProfileEntry(String profileName, String username, String password,
			String domain, String hostAddress, boolean bUseAccessGateway,
			AccessGatewaySupport.AgType agType, AccessGatewaySupport.AgAuthMode agAuth)
			throws IllegalArgumentException
	{
		// Builds a complete new row: the caller supplies identity, credentials, host and gateway
		// choices, and every other setting gets a fixed default.
		ContentValues initialValues = new ContentValues();

		initialValues.put(COLUMN_PROFILENAME, profileName);
		initialValues.put(COLUMN_USERNAME, username);
		initialValues.put(COLUMN_PASSWORD, password);
		initialValues.put(COLUMN_DOMAIN, domain);
		initialValues.put(COLUMN_ADDRESS, hostAddress);
		// Booleans are stored as integers 1 or 0, as in every other flag column of this table.
		initialValues.put(COLUMN_USE_AG, bUseAccessGateway ? 1 : 0);
		initialValues.put(COLUMN_ENABLE_KBD, 1);
		initialValues.put(COLUMN_ENABLE_INPUT, 1);
		initialValues.put(COLUMN_AG_TYPE, AccessGatewaySupport.mapEnumToGatewayType(agType));
		initialValues.put(COLUMN_AG_AUTH, AccessGatewaySupport.mapEnumToGatewayAuth(agAuth));
		// Fixed default keyboard mapping for new profiles; updateProfileKeyboardMapping replaces
		// it later.
		initialValues.put(COLUMN_KBD_MAP, 0x11e001e6L);
		initialValues.put(COLUMN_ENABLE_SAVE_PASSWORD, 1);
		
		// Starts at the reserved value so the loop draws at least once and keeps drawing until the
		// cookie differs from -1; with 2^32 possible ints a redraw is rare.
		int cookie = RESERVED_SHORTCUT_COOKIE_VALUE;
		Random rand = new Random();
		while (cookie == RESERVED_SHORTCUT_COOKIE_VALUE)
			cookie = rand.nextInt();
		initialValues.put(COLUMN_SHORTCUT_COOKIE, cookie);

		initialValues.put(COLUMN_SDCARD_ACCESSLEVEL, SDCARD_ACCESS_LEVEL_NONE);
		initialValues.put(COLUMN_SAFE_READ_APPLIST, 0);
		// The cache file name is derived from the profile name once, at creation; renaming the
		// profile later leaves it as is unless setCacheFileName is called.
		initialValues.put(COLUMN_APPLIST_FILE_NAME, AppListCacheFileManager.generateAppListCacheFilename(profileName));
		
		initialValues.put(COLUMN_SCREEN_ORIENTATION, ORIENTATION_AUTO);
		initialValues.put(COLUMN_SESSION_RESOLUTION, RESOLUTION_SCREEN);
		initialValues.put(COLUMN_START_CENTERED, 1);
		initialValues.put(COLUMN_KEEP_DISPLAY_ON, 0);
		initialValues.put(COLUMN_ASK_BEFORE_EXITING, 1);
		initialValues.put(COLUMN_INITIAL_ZOOM, ZOOM_ACTUAL_SIZE);
		
		// Returns the new row id, or -1 when SQLite rejects the insert, for example when the
		// profile name already exists.
		return m_db.insert(PROFILE_TABLE, null, initialValues);
	}

	/**
	 * Rewrites only name, username, password, domain, address and the gateway fields of one row;
	 * keyboard, display, SD card and cache settings are kept.
	 */
	public boolean updateProfileEntry(long rowId, String profileName,
			String username, String password, String domain, String address, 
			boolean bUseAccessGateway, AccessGatewaySupport.AgType agType, AccessGatewaySupport.AgAuthMode agAuth)
		throws IllegalArgumentException, SQLiteException
	{
		// The row id is concatenated into the where clause as a number, so no bound arguments are
		// needed.
		String where = COLUMN_PROFILEID + " = " + rowId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_PROFILENAME, profileName);
		args.put(COLUMN_USERNAME, username);
		args.put(COLUMN_PASSWORD, password);
		args.put(COLUMN_DOMAIN, domain);
		args.put(COLUMN_ADDRESS, address);
		args.put(COLUMN_USE_AG, bUseAccessGateway ? 1 : 0);
		args.put(COLUMN_AG_TYPE, AccessGatewaySupport.mapEnumToGatewayType(agType));
		args.put(COLUMN_AG_AUTH, AccessGatewaySupport.mapEnumToGatewayAuth(agAuth));

		// update returns the number of rows matched; 0 means no profile had this id (or the change
		// was rejected), giving false.
		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}

	/**
	 * Changes only username and domain of the profile; the password column is left as it was.
	 */
	public boolean updateAccountCredentials(int profileId,
			String username, String domain) 
	{
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_USERNAME, username);
		args.put(COLUMN_DOMAIN, domain);

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}

	/**
	 * Writes the profileName argument into the username column, and the domain; strPassword must
	 * not be null because equals is called on it.
	 */
	public boolean myupdateAccountCredentials(int profileId,String profileName, String strDomain, String strPassword) 
	{
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_USERNAME, profileName);
		args.put(COLUMN_DOMAIN, strDomain);
		
		// An empty password string leaves the stored password unchanged, so callers pass "" to
		// update only username and domain.
		if (!strPassword.equals(""))
		{
			args.put(COLUMN_PASSWORD, strPassword);
		}

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}
	/**
	 * Stores the given password text together with the save-password flag in one update, so both
	 * change together.
	 */
	public boolean updateEnableSavePassword(int profileId, String encyrptedPassword, int value)
	{
		String where = COLUMN_PROFILEID + " = " + profileId;
		ContentValues args = new ContentValues();
		args.put(COLUMN_PASSWORD, encyrptedPassword);
		args.put(COLUMN_ENABLE_SAVE_PASSWORD, value);
		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}
	
	/**
	 * Changes only the save-password flag and keeps whatever password is stored.
	 */
	public boolean updateEnableSavePasswordWithoutPassword(int profileId, int value)
	{
		String where = COLUMN_PROFILEID + " = " + profileId;
		ContentValues args = new ContentValues();
		args.put(COLUMN_ENABLE_SAVE_PASSWORD, value);
		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}
	
	/**
	 * Replaces the keyboard mapping value of one profile; the mapping is stored as a long.
	 */
	public boolean updateProfileKeyboardMapping(long rowId, long mapping) {
		String where = COLUMN_PROFILEID + " = " + rowId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_KBD_MAP, mapping);

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}
	
	/**
	 * Sets the extended keyboard flag to 1 or 0 for one profile.
	 */
	public boolean updateProfileKeyboardEnabled(long rowId, boolean bEnabled) {
		String where = COLUMN_PROFILEID + " = " + rowId;
		
		ContentValues args = new ContentValues();
		int enabled = bEnabled ? 1 : 0;
		args.put(COLUMN_ENABLE_KBD, enabled);

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}
	
	/**
	 * Sets the batch input flag to 1 or 0 for one profile.
	 */
	public boolean updateProfileBatchInputEnabled(long rowId, boolean bEnabled) {
		String where = COLUMN_PROFILEID + " = " + rowId;
		
		ContentValues args = new ContentValues();
		int enabled = bEnabled ? 1 : 0;
		args.put(COLUMN_ENABLE_INPUT, enabled);

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}
	
	/**
	 * Returns a cursor over all columns of the matching row; it is empty when no profile has this
	 * id.
	 */
	public Cursor getProfile(int id) {
		String wherePart = COLUMN_PROFILEID + "=" + id;
		
		Cursor cursor = m_db.query(PROFILE_TABLE, null, wherePart, null,
				null, null, null);

		return cursor;
	}
	
	/**
	 * Favorites are deleted first and the result reflects only the profile delete: true when a
	 * profile row was removed, even if it had no favorites.
	 */
	public boolean removeProfileEntryAndAllFavoritesForProfile(long rowId) {
		removeAllFavoritesForProfile(rowId);
		
		String where = COLUMN_PROFILEID + "=" + rowId;
		int deletedCount = m_db.delete(PROFILE_TABLE, where, null);

		return deletedCount > 0;
	}
	
	/**
	 * Deletes every favorite row whose _id equals the profile id; the count is not checked, so
	 * zero matches is not an error.
	 */
	private void removeAllFavoritesForProfile(long rowId) {
		String where = COLUMN_PROFILEID + "=" + rowId;
		m_db.delete(FAVORITES_TABLE, where, null);
	}
	
	/*
	 * Returns true if the favorite was inserted, false if the insert failed.
	 */
	public boolean createFavorite(long profileId, String fName, String inName) {
		
		// The row is stored exactly as given; an identical favorite can be inserted again because
		// the table has no uniqueness constraint. A result of -1 from insert means failure.
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(COLUMN_FAVORITES_PROFILEID, profileId);
		initialValues.put(COLUMN_FAVORITES_FNAME, fName);
		initialValues.put(COLUMN_FAVORITES_INNAME, inName);
		
		return m_db.insert(FAVORITES_TABLE, null, initialValues) != -1;
	}
	
	/**
	 * Matches on profile id, favorite name and the inName value together; both names are bound
	 * arguments.
	 */
	public boolean removeFavorite(long profileId, String fName, String inName) {
		String where = COLUMN_FAVORITES_PROFILEID + "=" + profileId + " and " + 
			COLUMN_FAVORITES_FNAME + " = ? and " + 
			COLUMN_FAVORITES_INNAME + " = ?";
		
		// Every duplicate row matching all three values is removed, so one call clears all copies.
		int deletedCount = m_db.delete(FAVORITES_TABLE, where,
				new String[] { String.valueOf(fName), String.valueOf(inName) });

		return deletedCount > 0;
	}
	
	/**
	 * accessLevel is stored as given with no check that it is one of the SDCARD_ACCESS_LEVEL
	 * values.
	 */
	public boolean setSdCardAccessLevel(int profileId, int accessLevel) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_SDCARD_ACCESSLEVEL, accessLevel);

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}
	
	/**
	 * Returns a cursor holding only the SD card access level column of the matching profile.
	 */
	public Cursor getSdCardSettingsCursor(int profileId) {
		String whereClause = COLUMN_PROFILEID + "=" + profileId;
		String[] columns = { COLUMN_SDCARD_ACCESSLEVEL };
		
		Cursor cursor = m_db.query(PROFILE_TABLE, columns, whereClause, null,
				null, null, null);

		return cursor;
	}
	
	/**
	 * Reads the safe-read flag of one profile and closes its own cursor before returning.
	 */
	public boolean getSafeToReadCachedAppData(int profileId) {
		boolean bResult = false;
		
		String whereClause = COLUMN_PROFILEID + "=" + profileId;
		String[] columns = { COLUMN_SAFE_READ_APPLIST };
		
		Cursor cursor = m_db.query(PROFILE_TABLE, columns, whereClause, null,
				null, null, null);
		
		// With no matching row the result stays false; any non-zero stored value counts as true.
		if (cursor.moveToFirst()) {
			int safeRead = cursor.getInt(cursor.getColumnIndex(COLUMN_SAFE_READ_APPLIST));
			bResult = (safeRead == 0) ? false : true;
		}
		
		cursor.close();
		return bResult;
	}

	
	/**
	 * Stores 1 or 0 in the safe-read flag; returns false when no profile had this id.
	 */
	public boolean setSafeToReadCachedAppData(int profileId, boolean bSafe) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_SAFE_READ_APPLIST, bSafe ? 1 : 0);

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}

	/**
	 * Returns the stored cache file name, or the empty string when no profile has this id.
	 */
	public String getApplistCacheFileName(int rowid) {
		String result = "";
		
		String wherePart = COLUMN_PROFILEID + "=" + rowid;
		String[] columns = { COLUMN_APPLIST_FILE_NAME };
		
		Cursor cursor = m_db.query(PROFILE_TABLE, columns, wherePart, null,
				null, null, null);

		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_FILE_NAME));
		
		cursor.close();
		return result;
	}

	/**
	 * Overwrites the cache file name of one profile; returns false when no row matched.
	 */
	public boolean setCacheFileName(int profileId, String fname) {
		
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_APPLIST_FILE_NAME, fname);

		return m_db.update(PROFILE_TABLE, args, where, null) > 0;
	}

	/**
	 * Returns the stored password text, or null when no profile has this id or the column holds
	 * NULL.
	 */
	public String getPassword(int profileId) {
		String result = null;
		
		String whereClause = COLUMN_PROFILEID + "=" + profileId;
		String[] columns = { COLUMN_PASSWORD };
		
		Cursor cursor = m_db.query(PROFILE_TABLE, columns, whereClause, null,
				null, null, null);
		
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD));
		}
		
		cursor.close();
		return result;
	}

	/**
	 * This setter and the ones after it ignore the update count, so a missing profile id is
	 * silently a no-op; values are stored without range checks.
	 */
	public void setStartCentered(int profileId, boolean checked) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_START_CENTERED, checked ? 1 : 0);

		m_db.update(PROFILE_TABLE, args, where, null);
	}

	/**
	 * value is expected to be one of the ORIENTATION constants.
	 */
	public void setScreenOrientationSetting(int profileId, int value) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_SCREEN_ORIENTATION, value);
		
		m_db.update(PROFILE_TABLE, args, where, null);
	}

	/**
	 * value is expected to be one of the RESOLUTION constants.
	 */
	public void setSessionResolution(int profileId, int value) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_SESSION_RESOLUTION, value);
		
		m_db.update(PROFILE_TABLE, args, where, null);
	}

	public void setKeepDisplayOn(int profileId, boolean checked) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_KEEP_DISPLAY_ON, checked ? 1 : 0);
		m_db.update(PROFILE_TABLE, args, where, null);
	}

	public void setAskBeforeExiting(int profileId, boolean checked) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_ASK_BEFORE_EXITING, checked ? 1 : 0);
		m_db.update(PROFILE_TABLE, args, where, null);
	}
	
	/**
	 * value is expected to be one of the zoom constants above.
	 */
	public void setInitialZoom(int profileId, int value) {
		String where = COLUMN_PROFILEID + " = " + profileId;
		
		ContentValues args = new ContentValues();
		args.put(COLUMN_INITIAL_ZOOM, value);
		
		m_db.update(PROFILE_TABLE, args, where, null);
	}
	
	/**
	 * Opens the database file and keeps its schema at CURRENT_DATABASE_VERSION: creates both
	 * tables on a new file, and on an older file either migrates rows or rebuilds empty tables.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// No CursorFactory is given, so the default cursors are used.
			super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file has no schema yet, and is also reused by the upgrade paths
			// to rebuild the dropped tables.
			db.execSQL(CREATE_PROFILE_TABLE);
			db.execSQL(CREATE_FAVORITES_TABLE);
		}

		/*
		 * The current V1 database is based on version 3 of the database. Will 
		 * this require writing a doUpgrade routine or will the default behavior 
		 * of "DROP all the tables and recreate them" be ok?
		 * (non-Javadoc)
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
		 * .sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//
			// only support upgrade to Citrix - support migrating some profiles from the initial tech preview deployment
			// and the existing v1 deployment - depending on which database version you're upgrading from
			boolean bUpgradingToCitrix = (newVersion == CURRENT_DATABASE_VERSION);
			// The helper is built with CURRENT_DATABASE_VERSION, so SQLiteOpenHelper passes that
			// as newVersion; old version 2 and old version 3 are migrated, and any other old
			// version leaves the tables untouched.
			if (bUpgradingToCitrix) {
				
				if (oldVersion == DATABASE_TECHPREVIEW_VERSION)
					migrateDatabaseFromTechPreview(db);
				else
				if(oldVersion == DATABASE_V1_VERSION)
					migrateDatabaseFromV1(db);
				
			} else {
				// IMPORTANT: There is no upgrade plan for upgrading the database
				// version. Simply tear down the existing database, and rebuild
				// it.
				Log.v("onUpgrade", "newVersion == " + newVersion + " which is an " + "unsupported upgrade path");
				// Drops both tables and recreates them empty, losing all profiles and favorites.
				db.execSQL("DROP TABLE IF EXISTS " + PROFILE_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE);
				onCreate(db);
			}
		}
		
		/**
		 * Copies profiles and favorites from the version 2 schema, which only has the eight
		 * profile columns listed below, into newly created tables.
		 */
		private void migrateDatabaseFromTechPreview(SQLiteDatabase db) {
			String[] columns = {
					COLUMN_PROFILEID, 
					COLUMN_PROFILENAME, 
					COLUMN_USERNAME,
					COLUMN_DOMAIN, 
					COLUMN_ADDRESS, 
					COLUMN_ENABLE_KBD, 
					COLUMN_ENABLE_INPUT,
					COLUMN_KBD_MAP };

			// Both cursors are opened before the tables are dropped, because the copy loop later
			// reads the old rows from them after onCreate has built the new empty tables.
			Cursor profileCursor = db.query(PROFILE_TABLE, columns, null,
					null, null, null, null);
			Cursor favoritesCursor = db.query(FAVORITES_TABLE, null, null, null,
					null, null, null);

			Log.v("migrateDatabaseFromV2","entry beforeCount = " + profileCursor.getCount() + " favCount="+ favoritesCursor.getCount());

			// Dropping and recreating gives every table the current column set; the old rows
			// survive only through the two cursors.
			db.execSQL("DROP TABLE IF EXISTS " + PROFILE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE);
			onCreate(db);

			// not really expecting migration from tech preview many records, just copy them all I guess
			int profileCount = profileCursor.getCount();

			// Walks the profile cursor row by row; each call copies the current profile and its
			// favorites, then the cursor moves on.
			if ((profileCount > 0) && profileCursor.moveToFirst()) {
				for (int i = 0; i < profileCount; i++) {
					createProfileEntryFromTechPreviewCursor(db, profileCursor, favoritesCursor);
					profileCursor.moveToNext();
				}
			}

			profileCursor.close();
			favoritesCursor.close();
		}
		
		/**
		 * Same flow as the version 2 migration, but the version 3 schema also has SD card level
		 * and gateway settings, which are carried over.
		 */
		private void migrateDatabaseFromV1(SQLiteDatabase db) {
			String[] columns = {
					COLUMN_PROFILEID, 
					COLUMN_PROFILENAME, 
					COLUMN_USERNAME,
					COLUMN_DOMAIN, 
					COLUMN_ADDRESS, 
					COLUMN_ENABLE_KBD, 
					COLUMN_ENABLE_INPUT,
					COLUMN_KBD_MAP, 
					COLUMN_SDCARD_ACCESSLEVEL,
					COLUMN_USE_AG,
					COLUMN_AG_TYPE,
					COLUMN_AG_AUTH
			};

			Cursor profileCursor = db.query(PROFILE_TABLE, columns, null, null, null, null, null);
			Cursor favoritesCursor = db.query(FAVORITES_TABLE, null, null, null, null, null, null);

			Log.v("migrateDatabaseFromV3","entry beforeCount = " + profileCursor.getCount() + " favCount="+ favoritesCursor.getCount());

			db.execSQL("DROP TABLE IF EXISTS " + PROFILE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE);
			onCreate(db);

			// not really expecting many records to migrate, just copy them all I guess
			int profileCount = profileCursor.getCount();

			if ((profileCount > 0) && profileCursor.moveToFirst()) {
				for (int i = 0; i < profileCount; i++) {
					createProfileEntryFromV1Cursor(db, profileCursor, favoritesCursor);
					profileCursor.moveToNext();
				}
			}

			profileCursor.close();
			favoritesCursor.close();
		}
		
		/**
		 * Inserts one version 2 profile under a new auto-assigned id, fills the columns the old
		 * schema lacked with defaults, then copies that profile's favorites re-keyed to the new
		 * id. Password and save-password columns are not written, so they stay null.
		 */
		private long createProfileEntryFromTechPreviewCursor(SQLiteDatabase db, Cursor profileCursor, Cursor favoritesCursor)
		{
			ContentValues initialValues = new ContentValues();

			String profileName = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_PROFILENAME));
			String username = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_USERNAME));
			String domain = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_DOMAIN));
			String address = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_ADDRESS));
			int enableKbd = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_ENABLE_KBD));
			int enableBI = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_ENABLE_INPUT));
			long kbd = profileCursor.getLong(profileCursor.getColumnIndex(COLUMN_KBD_MAP));
			
			initialValues.put(COLUMN_PROFILENAME, profileName);
			initialValues.put(COLUMN_USERNAME, username);
			initialValues.put(COLUMN_DOMAIN, domain);
			initialValues.put(COLUMN_ADDRESS, address);
			initialValues.put(COLUMN_ENABLE_KBD, enableKbd);
			initialValues.put(COLUMN_ENABLE_INPUT, enableBI);
			initialValues.put(COLUMN_KBD_MAP, kbd);
			// Version 2 rows have no gateway data, so gateway use is off with the standard type
			// and domain authentication.
			initialValues.put(COLUMN_USE_AG, 0);
			initialValues.put(COLUMN_AG_TYPE, 
					AccessGatewaySupport.mapEnumToGatewayType(AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD));
			initialValues.put(COLUMN_AG_AUTH,
					AccessGatewaySupport.mapEnumToGatewayAuth(AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN));
			
			initialValues.put(COLUMN_SDCARD_ACCESSLEVEL, SDCARD_ACCESS_LEVEL_NONE);

			int cookie = RESERVED_SHORTCUT_COOKIE_VALUE;
			Random rand = new Random();
			while (cookie == RESERVED_SHORTCUT_COOKIE_VALUE)
				cookie = rand.nextInt();
			initialValues.put(COLUMN_SHORTCUT_COOKIE, cookie);

			initialValues.put(COLUMN_SAFE_READ_APPLIST, 0);
			initialValues.put(COLUMN_APPLIST_FILE_NAME, AppListCacheFileManager.generateAppListCacheFilename(profileName));
				
			initialValues.put(COLUMN_SCREEN_ORIENTATION, ORIENTATION_AUTO);
			initialValues.put(COLUMN_SESSION_RESOLUTION, RESOLUTION_SCREEN);
			initialValues.put(COLUMN_START_CENTERED, 1);
			initialValues.put(COLUMN_KEEP_DISPLAY_ON, 0);
			initialValues.put(COLUMN_ASK_BEFORE_EXITING, 1);
			initialValues.put(COLUMN_INITIAL_ZOOM, ZOOM_ACTUAL_SIZE);

			// No _id is supplied, so the new row gets a fresh id that can differ from the old one;
			// the favorites below are linked by this new id.
			long newProfileId = db.insert(PROFILE_TABLE, null, initialValues);
			
			if (newProfileId != -1) {
				int count = favoritesCursor.getCount();
				
				// The favorites cursor is rewound for every profile and scanned in full, so the
				// work grows with profiles times favorites.
				if (count > 0 && favoritesCursor.moveToFirst()) {
					// migrate the favorites for this profile
					int oldProfileId = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_PROFILEID));
					
					// Example: if old profile 5 is inserted as new id 1, each favorite with _id 5
					// is inserted again with _id 1 and the rest are skipped.
					for (int i = 0; i < count; i++) {
						int favProfileId = favoritesCursor.getInt(favoritesCursor.getColumnIndex(COLUMN_PROFILEID));
						if (favProfileId == oldProfileId) {
							// copy this one over
							ContentValues favInitialValues = new ContentValues();
							String fName = favoritesCursor.getString(favoritesCursor.getColumnIndex(COLUMN_FAVORITES_FNAME));
							String inName = favoritesCursor.getString(favoritesCursor.getColumnIndex(COLUMN_FAVORITES_INNAME));
							
							favInitialValues.put(COLUMN_FAVORITES_PROFILEID, newProfileId);
							favInitialValues.put(COLUMN_FAVORITES_FNAME, fName);
							favInitialValues.put(COLUMN_FAVORITES_INNAME, inName);
							
							db.insert(FAVORITES_TABLE, null, favInitialValues);
						}
						favoritesCursor.moveToNext();
					}
				}

			} else {
				Log.v("createProfileEntryFromV2Cursor", "Failed to create profile entry");
			}
			
			return newProfileId;
		}
		
		/**
		 * Inserts one version 3 profile under a new auto-assigned id, keeping its SD card level
		 * and gateway settings and defaulting the display, cookie and cache columns, then copies
		 * its favorites re-keyed to the new id. Password and save-password columns are not
		 * written.
		 */
		private long createProfileEntryFromV1Cursor(SQLiteDatabase db, Cursor profileCursor, Cursor favoritesCursor)
		{
			ContentValues initialValues = new ContentValues();

			String profileName = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_PROFILENAME));
			String username = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_USERNAME));
			String domain = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_DOMAIN));
			String address = profileCursor.getString(profileCursor.getColumnIndex(COLUMN_ADDRESS));
			int enableKbd = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_ENABLE_KBD));
			int enableBI = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_ENABLE_INPUT));
			long kbd = profileCursor.getLong(profileCursor.getColumnIndex(COLUMN_KBD_MAP));
			// Version 3 columns are copied as stored, without mapping through the gateway enum
			// helpers.
			int sdcard = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_SDCARD_ACCESSLEVEL));
			int useAg = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_USE_AG));
			int agType = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_AG_TYPE));
			int agAuth = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_AG_AUTH));
			
			initialValues.put(COLUMN_PROFILENAME, profileName);
			initialValues.put(COLUMN_USERNAME, username);
			initialValues.put(COLUMN_DOMAIN, domain);
			initialValues.put(COLUMN_ADDRESS, address);
			initialValues.put(COLUMN_ENABLE_KBD, enableKbd);
			initialValues.put(COLUMN_ENABLE_INPUT, enableBI);
			initialValues.put(COLUMN_KBD_MAP, kbd);
			initialValues.put(COLUMN_SDCARD_ACCESSLEVEL, sdcard);
			initialValues.put(COLUMN_USE_AG, useAg);
			initialValues.put(COLUMN_AG_TYPE, agType);
			initialValues.put(COLUMN_AG_AUTH, agAuth);
			// The safe-read flag is reset to 0 and a new cache file name is generated from the
			// profile name.
			initialValues.put(COLUMN_SAFE_READ_APPLIST, 0);
			initialValues.put(COLUMN_APPLIST_FILE_NAME, AppListCacheFileManager.generateAppListCacheFilename(profileName));

			int cookie = RESERVED_SHORTCUT_COOKIE_VALUE;
			Random rand = new Random();
			while (cookie == RESERVED_SHORTCUT_COOKIE_VALUE)
				cookie = rand.nextInt();
			initialValues.put(COLUMN_SHORTCUT_COOKIE, cookie);

			initialValues.put(COLUMN_SCREEN_ORIENTATION, ORIENTATION_AUTO);
			initialValues.put(COLUMN_SESSION_RESOLUTION, RESOLUTION_SCREEN);
			initialValues.put(COLUMN_START_CENTERED, 1);
			initialValues.put(COLUMN_KEEP_DISPLAY_ON, 0);
			initialValues.put(COLUMN_ASK_BEFORE_EXITING, 1);
			initialValues.put(COLUMN_INITIAL_ZOOM, ZOOM_ACTUAL_SIZE);
			
			// Returns -1 on failure, for example a duplicate profile name, in which case that
			// profile's favorites are not copied.
			long newProfileId = db.insert(PROFILE_TABLE, null, initialValues);
			
			if (newProfileId != -1) {
				int count = favoritesCursor.getCount();
				
				if (count > 0 && favoritesCursor.moveToFirst()) {
					// migrate the favorites for this profile
					int oldProfileId = profileCursor.getInt(profileCursor.getColumnIndex(COLUMN_PROFILEID));
					
					for (int i = 0; i < count; i++) {
						int favProfileId = favoritesCursor.getInt(favoritesCursor.getColumnIndex(COLUMN_PROFILEID));
						if (favProfileId == oldProfileId) {
							// copy this one over
							ContentValues favInitialValues = new ContentValues();
							String fName = favoritesCursor.getString(favoritesCursor.getColumnIndex(COLUMN_FAVORITES_FNAME));
							String inName = favoritesCursor.getString(favoritesCursor.getColumnIndex(COLUMN_FAVORITES_INNAME));
							
							favInitialValues.put(COLUMN_FAVORITES_PROFILEID, newProfileId);
							favInitialValues.put(COLUMN_FAVORITES_FNAME, fName);
							favInitialValues.put(COLUMN_FAVORITES_INNAME, inName);
							
							db.insert(FAVORITES_TABLE, null, favInitialValues);
						}
						favoritesCursor.moveToNext();
					}
				}

			} else {
				Log.v("createProfileEntryFromV2Cursor", "Failed to create profile entry");
			}
			
			return newProfileId;
		}

	}

}
