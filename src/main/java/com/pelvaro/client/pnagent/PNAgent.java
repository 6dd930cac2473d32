/*
 * Drives a client session list: a tab activity resolves a connection profile from a database row
 * id or a launch URI, optionally authenticates through an access gateway, downloads and parses
 * config.xml, then fetches the published application enumeration, streams it to a disk cache and
 * parses that cache into the all, favorites and featured lists that the tab activities read
 * through PNAgentBackplane. Launching an app posts a launch request, builds an InMemoryICAFile
 * from the reply and hands it to ReceiverViewActivity. Each step is an AsyncTask whose
 * onPostExecute starts the next one, chosen by m_pnAgentState, and all of them share one progress
 * dialog by swapping its cancel listener. Failures are reduced to a PnAgentAsyncTaskStatus and
 * turned into dialogs by handlePnAgentError; in the initial download and shortcut-launch states,
 * cancelling most dialogs ends the whole process with System.exit.
 */
package com.pelvaro.client.pnagent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.tallenia.emass.R;
import com.pelvaro.client.ClientName;
import com.pelvaro.client.UriParsers.LaunchAppUriParser;
import com.pelvaro.client.Util;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.accessgateway.AccessGateway;
import com.pelvaro.client.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgNoneAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.activities.AppListActivity;
import com.pelvaro.client.pnagent.activities.FavoritesActivity;
import com.pelvaro.client.pnagent.activities.FeaturedActivity;
import com.pelvaro.client.pnagent.activities.PreferencesActivity;
import com.pelvaro.client.pnagent.contenthandlers.AppEnumXmlHandler;
import com.pelvaro.client.pnagent.contenthandlers.ConfigXmlHandler;
import com.pelvaro.client.pnagent.contenthandlers.NFuseErrorInformation;
import com.pelvaro.client.pnagent.networking.ConfigXmlPathBuilder;
import com.pelvaro.client.pnagent.networking.CtxSSLSocketFactory;
import com.pelvaro.client.pnagent.networking.PNAgent404Exception;
import com.pelvaro.client.pnagent.networking.PNAgent500Exception;
import com.pelvaro.client.pnagent.networking.PNAgentService;
import com.pelvaro.client.pnagent.networking.XMLRequestBuilder;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;
import com.pelvaro.client.pnagent.publishedcontent.PublishedApplicationFolder;
import com.pelvaro.client.pnagent.publishedcontent.PublishedEntity;
import com.pelvaro.client.profilemanager.AppListCacheFileManager;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyFactory;
import com.pelvaro.client.profilemanager.profileproxy.UriBasedProfileProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implements the provider and listener interfaces so that getAndDisplayApplist can register this
 * one activity with the PNAgentBackplane singleton; the tab activities then pull app lists, launch
 * apps, create shortcuts and report favorite changes through the backplane instead of holding a
 * reference to this class.
 */
public class PNAgent extends TabActivity implements AppLauncher, AppDataProvider, 
                                                    ShortcutCreationProvider, FavoritesProvider, FavoriteChangeListener,
                                                    FeaturedProvider, ExitListener
{	
	/**
	 * Intent extra carrying the profile's database row id; onCreate reads it with a default of -1,
	 * and -1 means the activity was started from a launch URI rather than from a stored profile.
	 */
	public static final String DB_ROW_ID_KEY = "DatabaseRowIdKey";
	/**
	 * Char-array intent extra with a password; when present, onCreate also stores the same array
	 * reference in my_password, which later marks that the password arrived through the intent.
	 */
	public static final String INTENT_PASSWORD_KEY = "IntentPasswordKey";
	/**
	 * Token passcode handed in by the caller; onCreate stores it in m_rsaPasscode, and
	 * getAndDisplayApplist zeroes it once the gateway instance has been built from it.
	 */
	public static final String INTENT_RSAPASSCODE_KEY = "RsaPasscodeKey";
	/**
	 * Username for token authentication; getAndDisplayApplist and launchApplicationFromUriString
	 * overwrite it with the profile username when the gateway uses a token-based mode.
	 */
	public static final String INTENT_RSAUSERNAME_KEY = "RsaUsernameKey";
	
	/**
	 * Tab tags identify the four tabs; onKeyDown, onCreateOptionsMenu and the list-loading tasks
	 * compare getCurrentTabTag() or call setCurrentTabByTag with these values, so they must match
	 * the tags given to newTabSpec in buildAndHideTabLayout.
	 */
	private static final String  APPLIST_TAB_TAG =	"applist_tab_tag";
	private static final String  FAVORITES_TAB_TAG = "favorites_tab_tag";
	private static final String  SETTINGS_TAB_TAG =	"settings_tab_tag";
	private static final String  FEATURED_TAB_TAG =	"featured_tab_tag";
	
	private Resources m_resources;
	private ProgressDialog m_progressDialog;
	
	/**
	 * Built from the server address by ConfigXmlPathBuilder, or taken from the gateway's auth
	 * result after gateway login; DownloadAndParseConfigXmlTask fetches it and parseConfigXml also
	 * parses it as a URL to read the protocol.
	 */
	private String m_configXmlUrl;
	/**
	 * Name of the app whose launch is in progress; kept so that a retry, a credential re-prompt, a
	 * password change or a gateway login can rerun DownloadIcaFileAndLaunchEngine, and cleared
	 * only after a successful launch.
	 */
	private String m_pendingAppInName;
	/**
	 * Launch URL paired with m_pendingAppInName; set by DownloadIcaFileAndLaunchEngine itself, so
	 * it stays null until a launch request has been attempted at least once.
	 */
	private String m_pendingAppLaunchUrl;
	
	/**
	 * Created lazily by whichever task's doInBackground runs first; it stays null if factory
	 * creation failed, and each task checks for that before parsing.
	 */
	private SAXParserFactory m_spf;
	/**
	 * Stays null until config.xml has been parsed once; onAppLaunchRequest and
	 * refreshApplicationList read null as meaning the list came from the cache and credentials
	 * must be gathered before any network request.
	 */
	private ConfigXmlHandler m_configXmlHandler;
	private GatewayUserInputCallbackHandler m_pinTokencodeCallback;
	/**
	 * Replaced on each enumeration parse; handlePnAgentError reads its error information for a
	 * protocol error and getRootFolder returns its folder tree, so both reflect the most recent
	 * parse.
	 */
	private AppEnumXmlHandler m_appEnumXmlHandler;
	/**
	 * State that decides what each task does next and whether a cancel or OK press ends the
	 * process; StateDownloadingApplicationList and StateLaunchingHomescreenShortcut are the states
	 * in which most dialogs call System.exit.
	 */
	private PnAgentState m_pnAgentState;
	
	/**
	 * The three lists handed to the tab activities; m_allApps is replaced by each successful parse
	 * while m_favorites and m_featured are cleared and refilled from it.
	 */
	private ArrayList<PublishedEntity> m_allApps;
	private ArrayList<PublishedEntity> m_favorites;
	private ArrayList<PublishedEntity> m_featured;
	/**
	 * Copied from the profile's isSafeToReadApplist flag; together with a null password it chooses
	 * the cache-only start path in getAndDisplayApplist, and a failed cache parse resets it to
	 * false.
	 */
	private boolean                    m_bUsingCachedAppList;
	/**
	 * Set only for launches from a self-contained URI with no profile row;
	 * DownloadIcaFileAndLaunchEngine forwards it to the session activity under the "UriKey" extra.
	 */
	private String                     m_uriStringForAppLaunch;
	
	private PNAgentBackplane m_backplane;
	private Context m_context;
	
	/**
	 * Start and stop timestamps in milliseconds, used only to log how long a download and parse
	 * took.
	 */
	private long m_startTime;
	private long m_stopTime;
	
	private String m_userName;
	private String m_domain;
	/**
	 * Current password; every path that replaces it zeroes the old array first and stores a clone,
	 * then zeroes the buffer it was given.
	 */
	private char[] m_password;
    /**
     * Holds the same array reference as the intent password; non-null means the password came from
     * the intent, which makes parseConfigXml and the credential prompt apply the server's
     * save-password setting to the database.
     */
    private char[] my_password;
	private Toast m_toast;
	
	private View        m_MainTabView;
	
	private Handler m_handler;
	
	/**
	 * Maps lower-cased server error identifiers to task statuses so that getInputStreamForRequest
	 * can match them without regard to case.
	 */
	private SortedMap<String, PnAgentAsyncTaskStatus> m_errorStringMap;
	
	/**
	 * Profile row id, -1 when there is no stored profile; that value turns off database updates on
	 * credential entry and the refresh offer for a removed app.
	 */
	private int m_databaseRowId;
	private ProfileDatabase m_db;
	private ProfileProxy    m_profileProxy;
	/**
	 * Cookie read from the profile row; a launch URI must carry the same value before its shortcut
	 * is honoured, and createApplicationShortcut writes it into every shortcut it creates.
	 */
	private int				m_shortcutCookie;
	
	private String m_serverAddress;
	private String m_profileName;
	
	/**
	 * Token passcode; it is zeroed right after each gateway instance is created from it, so it
	 * holds a usable value only between credential entry and AccessGateway.createInstance.
	 */
	private char[]	m_rsaPasscode;
	private String  m_rsaUserName;
	
	/**
	 * Gateway settings for the current profile, filled by initializeProfileData; m_gateway is
	 * rebuilt whenever new credentials are entered, and m_authResult is stored by
	 * AuthenticateAccessGatewayTask and later supplies the cookies for every gateway request.
	 */
	private class AccessGatewayInformation
	{
		public boolean                          m_bUsingAccessGateway;
		public AccessGatewaySupport.AgType      m_agType;
		public AccessGatewaySupport.AgAuthMode  m_agAuthMode;
		public AccessGateway                    m_gateway;
		public AgAuthResult                     m_authResult;
		
		public AccessGatewayInformation()
		{
			m_bUsingAccessGateway = false;
		}
	}
	
	/**
	 * Outcome of PasswordChangeTask, chosen from the server's error identifier or from the kind of
	 * network exception.
	 */
	public enum PasswordChangeTaskResult
	{
		StatusSuccess,
		StatusOldPasswordInvalid,
		StatusNewPasswordInvalid,
		StatusOperationFailed,
		StatusFailedConsistencyCheck,
		StatusSSLCertCancelled;
	}
	
	/**
	 * Carries one password change request into PasswordChangeTask.
	 */
	private class PasswordChangeData
	{
		public String m_userName;
		public String m_domain;
		public char[] m_oldPassword;
		public char[] m_newPassword;
		
		public PasswordChangeData(String username, String domain, char[] oldPassword, char[] newPassword)
		{
			m_userName = username;
			m_domain = domain;
			// Both arrays are cloned so the caller can zero its own buffers right after starting
			// the task without touching the data the task will send.
			m_oldPassword = oldPassword.clone();
			m_newPassword = newPassword.clone();
		}
	}
	
	/**
	 * Created once in onCreate, so every later method can read m_bUsingAccessGateway without a
	 * null check.
	 */
	private AccessGatewayInformation m_agInfo;
	
	/**
	 * Builds the lookup used for HTTP 500 replies; each key is lower-cased here and the incoming
	 * error is lower-cased before lookup, so "NoConfigurationFile" and "noconfigurationfile" both
	 * map to STATUS_NO_CONFIGURATION_FILE.
	 */
	private void createPnAgentErrorStringMap()
	{
		m_errorStringMap = new TreeMap<String, PnAgentAsyncTaskStatus>();
		m_errorStringMap.put("CharlotteErrorBadCredentials".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_BAD_CREDENTIALS);
		m_errorStringMap.put("NoConfigurationFile".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_NO_CONFIGURATION_FILE);
		m_errorStringMap.put("ResourceUnavailable".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_RESOURCE_UNAVAILABLE);
		m_errorStringMap.put("AppRemoved".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_APPLICATION_REMOVED);
		m_errorStringMap.put("ActiveSessionLimitReached".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_ACTIVE_SESSION_LIMIT_REACHED);
		m_errorStringMap.put("CharlotteErrorAccountDisabled".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_ACCOUNT_DISABLED);
		m_errorStringMap.put("CharlotteErrorAccountLockedOut".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_ACCOUNT_LOCKED_OUT);
		m_errorStringMap.put("CharlotteErrorCredentialsMustChange".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_CREDENTIALS_MUST_CHANGE);
		m_errorStringMap.put("CharlotteErrorCredentialsExpired".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_CREDENTIALS_EXPIRED);
		m_errorStringMap.put("CharlotteErrorInvalidLogonHours".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_INVALID_LOGON_HOURS);
		m_errorStringMap.put("NoAvailableWorkstation".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_NO_AVAILABLE_WORKSTATION);
		m_errorStringMap.put("CharlotteErrorOther".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_ERROR_OTHER);
		m_errorStringMap.put("OperationInProgress".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_OPERATION_IN_PROGRESS);
		m_errorStringMap.put("WorkstationConnectionRefused".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_WORKSTATION_CONNECTION_REFUSED);
		m_errorStringMap.put("WorkstationInMaintenance".toLowerCase(), PnAgentAsyncTaskStatus.STATUS_WORKSTATION_IN_MAINTENANCE);
	}
	
	/**
	 * Installed after each successful list load; every tab switch refreshes the profile proxy so
	 * that the newly shown tab works with current profile data.
	 */
	public void setOnTabChangeListener()
	{
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		
			@Override
			public void onTabChanged(String tabId)
			{
				if(m_profileProxy != null)
				{
					m_profileProxy.refresh();
				}
			}
		});
	}
	
	/**
	 * Selects between PNAgentService.get and PNAgentService.post in getInputStreamForRequest.
	 */
	private enum HttpRequestType
	{
		GET,
		POST;
	}
	
	/**
	 * Completion codes shared by the download, parse and launch tasks; handlePnAgentError maps
	 * each to a dialog or a retry, and any code without its own case gets the generic network
	 * retry dialog.
	 */
	private enum PnAgentAsyncTaskStatus
	{
		STATUS_SUCCESS,
		STATUS_KEY_MANAGEMENT_EXCEPTION,
		STATUS_NO_SUCH_ALGORITHM_EXCEPTION,
		STATUS_KEY_STORE_EXCEPTION,
		STATUS_MALFORMED_URL_EXCEPTION,
		STATUS_IO_EXCEPTION,
		STATUS_PARSER_CONFIGURATION_EXCEPTION,
		STATUS_SAX_EXCEPTION,
		STATUS_PARSING_CONFIGXML_FAILED,
		STATUS_FACTORY_CONFIGURATION_ERROR,
		STATUS_NFUSE_PROTOCOL_ERROR,
		STATUS_PARSING_APPENUM_XML_FAILED,
		STATUS_UNKNOWN_LOCAL_IP,
		STATUS_USER_REJECTED_SSL_CERTIFICATE,
		STATUS_SSL_EXCEPTION,
		STATUS_INVALID_ADDRESS,
		STATUS_BAD_CREDENTIALS,
		STATUS_SOCKET_TIMEOUT,
		STATUS_NO_CONFIGURATION_FILE,
		STATUS_RESOURCE_UNAVAILABLE,
		STATUS_APPLICATION_REMOVED,
		STATUS_ACTIVE_SESSION_LIMIT_REACHED,
		STATUS_ERROR_OTHER,
		STATUS_INVALID_ICAFILE_RECEIVED,
		STATUS_ACCOUNT_DISABLED,
		STATUS_CREDENTIALS_MUST_CHANGE,
		STATUS_CREDENTIALS_EXPIRED,
		STATUS_INVALID_LOGON_HOURS,
		STATUS_ACCOUNT_LOCKED_OUT,
		STATUS_NO_AVAILABLE_WORKSTATION,
		STATUS_OPERATION_IN_PROGRESS,
		STATUS_WORKSTATION_CONNECTION_REFUSED,
		STATUS_WORKSTATION_IN_MAINTENANCE,
		STATUS_OUT_OF_MEMORY;
	}
	
	/**
	 * Mutable status holder passed down through the helper methods; it starts as STATUS_SUCCESS,
	 * so helpers only set it on failure and the last failure written wins.
	 */
	private class AsyncTaskResult
	{
		private PnAgentAsyncTaskStatus m_completionStatus;
		
		public AsyncTaskResult()
		{
			m_completionStatus = PnAgentAsyncTaskStatus.STATUS_SUCCESS;
		}
		
		public void setTaskCompletionStatus(PnAgentAsyncTaskStatus status)
		{
			m_completionStatus = status;
		}
		
		public PnAgentAsyncTaskStatus getTaskCompletionStatus()
		{
			return m_completionStatus;
		}
	}
	
	/**
	 * Parses an enumeration stream into the caller's list; the return value is true whenever
	 * parsing ends without an exception, even if the server reported an error, so callers in this
	 * file read the status in taskResult rather than the boolean.
	 */
	private boolean parseAppEnumXml(InputStream appEnumXmlStream, ArrayList<PublishedEntity> allApps, AsyncTaskResult taskResult)
	{
		boolean bResult = false;
		
		try
		{
			XMLReader xmlReader;
			
			// Initialize the XML parser
			m_appEnumXmlHandler = new AppEnumXmlHandler();
			// The handler appends entries directly to the caller's list, so the task's own m_apps
			// is filled in place while parsing runs.
			m_appEnumXmlHandler.setAllApplicationArrayList(allApps);
			SAXParser parser =  m_spf.newSAXParser();
			xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(m_appEnumXmlHandler);
			
			// Parse the xml
			xmlReader.parse(new InputSource(appEnumXmlStream));
			
			// If an error was returned from the N-Fuse server, take the appropriate action.
			if(null != m_appEnumXmlHandler.getErrorInformation())
			{
				// A parse that completes but carries server error information is reported only
				// through this status; handlePnAgentError later reads the details back from
				// m_appEnumXmlHandler.
				taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_NFUSE_PROTOCOL_ERROR);
			}
			
			bResult = true;
		}
		catch (ParserConfigurationException e)
		{
			Log.v("parseAppEnumXml", "caught ParserConfigurationException");
			e.printStackTrace();
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_PARSER_CONFIGURATION_EXCEPTION);
		}
		catch (SAXException e)
		{
			Log.v("parseAppEnumXml", "caught SAXException");
			e.printStackTrace();
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_SAX_EXCEPTION);
		}
		catch (IOException e)
		{
			Log.v("parseAppEnumXml", "caught IOException");
			e.printStackTrace();
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_IO_EXCEPTION);
		}
		catch(OutOfMemoryError e)
		{
			Log.v("parseAppEnumXml", "Caught out of memory error");
			e.printStackTrace();
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_OUT_OF_MEMORY);
		}
		
		return bResult;
	}
	
	
	/**
	 * Performs one GET or POST and returns the response stream, or null with taskResult set to the
	 * matching failure status; outCookie is passed only on GET, where it receives a load-balance
	 * cookie, and bIsXml picks the "text/xml" or "text" content type for POST.
	 */
	private InputStream getInputStreamForRequest(HttpRequestType    transactionType, 
												 String             url,
												 char[]             xmlRequest,
												 boolean            bIsXml,
												 CookieKeyValuePair cookies[],
												 CookieKeyValuePair outCookie,
												 AsyncTaskResult    taskResult)
	{
		Log.i("onurl", "url"+url);
		InputStream inputStream = null;
		
		try
		{
			if(transactionType == HttpRequestType.GET)
			{
				inputStream = PNAgentService.get(url, cookies, outCookie);
			}
			else
			{
				inputStream = PNAgentService.post(url, xmlRequest, (bIsXml) ? "text/xml" : "text", cookies);
			}
		}
		catch (MalformedURLException e)
		{
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_MALFORMED_URL_EXCEPTION);
		}
		// this would occur if the user does not accept a self signed certificate
		catch(SSLException e)
		{
			// A handshake failure whose cause is a CertificateException is reported separately so
			// that handlePnAgentError shows no dialog for it; any other SSL failure becomes the
			// internal-error retry dialog.
			if(e.getCause() instanceof CertificateException)
			{
				taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_USER_REJECTED_SSL_CERTIFICATE);
			}
			else
			{
				taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_SSL_EXCEPTION);
			}
			
		}
		catch (PNAgent404Exception e)
		{
			// A 404 is reported like an unknown host, so both show the invalid-address retry
			// dialog.
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_INVALID_ADDRESS);
		}
		catch (PNAgent500Exception e)
		{
			// The server's error identifier is matched case-insensitively through
			// m_errorStringMap; for example "AppRemoved" becomes "appremoved" and maps to
			// STATUS_APPLICATION_REMOVED, while an unknown or missing identifier becomes
			// STATUS_ERROR_OTHER.
			String errorString = e.getError();
			Log.v("PNAgent500Exception", String.valueOf(errorString));
			if(errorString != null)
			{
				PnAgentAsyncTaskStatus status = m_errorStringMap.get(errorString.toLowerCase());
				if(status != null)
				{
					taskResult.setTaskCompletionStatus(status);
				}
				else
				{
					taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_ERROR_OTHER);
				}
			}
			else
			{
				taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_ERROR_OTHER);
			}
		}
		catch (UnknownHostException e)
		{
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_INVALID_ADDRESS);
		}
		catch(SocketTimeoutException e)
		{
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_SOCKET_TIMEOUT);
		}
		catch (IOException e)
		{
			// The catch for IOException comes after its subclasses SocketTimeoutException,
			// UnknownHostException, MalformedURLException and SSLException, so only I/O errors not
			// already matched reach STATUS_IO_EXCEPTION.
			taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_IO_EXCEPTION);
		}
		
		return inputStream;
	}
	
	
	/**
	 * Returns null when the factory cannot be created; each caller keeps the null in m_spf and
	 * reports a parser or factory configuration status, and creation is tried again on the next
	 * task run.
	 */
	private SAXParserFactory createSaxParserFactoryInstance()
	{
		SAXParserFactory factory = null;
		
		try
		{
			factory = SAXParserFactory.newInstance();
			// The content handlers read element local names, which only a namespace-aware parser reports.
			factory.setNamespaceAware(true);
		}
		catch (FactoryConfigurationError e)
		{
		}
		
		return factory;
		
	}
	
	/**
	 * Used when ConfigXmlPathBuilder cannot build a config.xml URL from the profile address; both
	 * the OK button and cancelling the dialog end the process.
	 */
	private void displayMalformedHostnameErrorAndExit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.strPnAgentInvalidAddressTitle);
		builder.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, R.string.strPnAgentInvalidAddressMessage));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				System.exit(0);
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog)
			{
				System.exit(0);
			}
		});
		
		builder.show();
	}
	
	/**
	 * Turns a task status into user feedback: a retry dialog, a plain error dialog, a credential
	 * prompt or a password change; the shared click and cancel listeners end the process only in
	 * the initial download and shortcut-launch states, otherwise the dialog just closes and the
	 * current list stays visible.
	 */
	public void handlePnAgentError(PnAgentAsyncTaskStatus taskResult)
	{
		// One listener pair serves every plain error dialog in this switch, so the exit rule is
		// the same for all of them.
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		};
		
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		};
		
		switch(taskResult)
		{
			// Internal error
		case  STATUS_KEY_MANAGEMENT_EXCEPTION:
		case  STATUS_NO_SUCH_ALGORITHM_EXCEPTION:
		case  STATUS_KEY_STORE_EXCEPTION:
		case  STATUS_PARSER_CONFIGURATION_EXCEPTION:
		case  STATUS_FACTORY_CONFIGURATION_ERROR:
		case  STATUS_SSL_EXCEPTION:
		{
			retryCancelError(R.string.strPnAgentInternalErrorTile, R.string.strPnAgentInternalErrorMessage);
			break;
		}
		case STATUS_NFUSE_PROTOCOL_ERROR:
		{
			// Reads the handler left by the most recent enumeration parse; this status is set only
			// by parseAppEnumXml, so that handler is the one that saw the error.
			NFuseErrorInformation nfuseErrorInformation = m_appEnumXmlHandler.getErrorInformation();
			String title = NFuseErrorMapper.getTitleForNFuseError(m_resources, nfuseErrorInformation);
			String message = NFuseErrorMapper.getMessageForNFuseError(m_resources, nfuseErrorInformation);
			displayErrorMessage(title, message, click, cancel);
			break;
		}
		
		// user cancelled the self signed certificate
		case STATUS_USER_REJECTED_SSL_CERTIFICATE:
		{
			// if this was coming out of the cfg download or applist download
			// then exit
			if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
			   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
			{
				System.exit(0);
			}
			break;
		}
		// Invalid address
		case STATUS_INVALID_ADDRESS:
		{
			// Retry on this dialog reruns whichever step failed, as chosen by retryCancelError
			// from the current state.
			retryCancelError(R.string.strPnAgentInvalidAddressTitle, R.string.strPnAgentInvalidAddressMessage);
			break;
		}
		// Invalid credentials
		case STATUS_BAD_CREDENTIALS:
		{
			// prompt user for new credentials
			gatherUsernameDomainPassword(m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle), null, false);
			break;
		}
		// socket timeout
		case STATUS_SOCKET_TIMEOUT:
		{
			retryCancelError(R.string.strPnAgentSocketTimeoutTitle, R.string.strPnAgentSocketTimeoutMessage);
			break;
		}
		// no configuration file
		case STATUS_NO_CONFIGURATION_FILE:
		// Default
		case STATUS_ERROR_OTHER:
		{
			// A missing configuration file and unmatched server errors share the same generic
			// retry dialog.
			retryCancelError(R.string.strPnAgent500OtherErrorTitle, R.string.strPnAgent500OtherErrorMessage);
			break;
		}
		// Application resource unavailable
		case STATUS_RESOURCE_UNAVAILABLE:
		{
			retryCancelError(R.string.strPnAgent500ResourceUnavailableTitle, R.string.strPnAgent500ResourceUnavailableMessage);
			break;
		}
		// Application removed
		case STATUS_APPLICATION_REMOVED:
		{
			// With a stored profile the user is offered a list refresh; a URI launch has no stored
			// list to refresh, so it only shows a message.
			if(-1 != m_databaseRowId)
			{
				promptForApplicationListRefresh();
			}
			else
			{
				displayErrorMessage(R.string.strPnAgent500ApplicationRemovedTitle, R.string.strPnAgent500ApplicationRemovedNoRefreshMessage, click, cancel);
			}
			break;
		}
		// active session limit reached
		case STATUS_ACTIVE_SESSION_LIMIT_REACHED:
		{
			displayErrorMessage(R.string.strPnAgent500SessionLimitReachedTitle, R.string.strPnAgent500SessionLimitReachedMessage, click, cancel);
			break;
		}
		case STATUS_INVALID_ICAFILE_RECEIVED:
		{
			// Through a gateway, a reply without a valid client section is treated as a failed
			// gateway login and leads to the credential re-prompt for the gateway's auth mode.
			if(m_agInfo.m_bUsingAccessGateway == true)
			{
				handleGatewayAuthenticationFailure();
			}
			else
			{
				displayErrorMessage(R.string.AppLauchFailureTitle, R.string.AppLauchFailureMessage, click, cancel);
			}
			break;
		}
		case STATUS_ACCOUNT_DISABLED:
		{
			displayErrorMessage(R.string.NFuseAccountDisabledTitle, R.string.NFuseAccountDisabledMessage, click, cancel);
			break;
		}
		case STATUS_CREDENTIALS_MUST_CHANGE:
		{
			displayErrorMessage(R.string.NFuseMustChangeCredentialsTitle, R.string.NFuseMustChangeCredentialsMessage, click, cancel);
			break;
		}
		case STATUS_CREDENTIALS_EXPIRED:
		{
			// Requires config.xml to have been parsed, because whether a password change is
			// offered comes from its change-password section.
			ConfigXmlHandler.ChangePasswordInformation cpi = m_configXmlHandler.getChangePasswordInformation();

			boolean bPasswordChangeSupported = cpi.getPasswordChangeAllowed();

			if(bPasswordChangeSupported)
			{
				startPasswordChangeProcessing();
			}
			else
			{
				displayErrorMessage(R.string.passwordExpired, R.string.NFuseCredentialsExpiredMessage, click, cancel);
			}
			break;
		}
		case STATUS_INVALID_LOGON_HOURS:
		{
			displayErrorMessage(R.string.NFuseInvalidLogonHoursTitle, R.string.NFuseInvalidLogonHoursMessage, click, cancel);
			break;
		}
		case STATUS_ACCOUNT_LOCKED_OUT:
		{
			displayErrorMessage(R.string.NFuseAccountLockedOutTitle, R.string.NFuseAccountLockedOutMessage, click, cancel);
			break;
		}
		case STATUS_NO_AVAILABLE_WORKSTATION:
		{
			displayErrorMessage(R.string.NFuseNoWorkstationTitle, R.string.NFuseNoWorkstationMessage, click, cancel);
			break;
		}
		case STATUS_OPERATION_IN_PROGRESS:
		{
			displayErrorMessage(R.string.strPnAgent500OperationInProgressTitle, R.string.strPnAgent500OperationInProgressMessage, click, cancel);
			break;
		}
		case STATUS_WORKSTATION_CONNECTION_REFUSED:
		{
			displayErrorMessage(R.string.strPnAgent500WorkstationConnectionRefusedTitle, R.string.strPnAgent500WorkstationConnectionRefusedMessage, click, cancel);
			break;
		}
		case STATUS_WORKSTATION_IN_MAINTENANCE:
		{
			displayErrorMessage(R.string.strPnAgent500WorkstationInMaintenanceTitle, R.string.strPnAgent500WorkstationInMaintenanceMessage, click, cancel);
			break;
		}
		case STATUS_OUT_OF_MEMORY:
		{
			displayErrorMessage(R.string.strPnAgentNetworkErrorTitle, R.string.strPnAgentGenericErrorMessage, click, cancel);
			break;
		}
		// default
		default:
		{
			// Reached by the statuses without their own case, such as malformed URL, I/O, SAX,
			// config.xml parse failure and unknown local IP address.
			retryCancelError(R.string.strPnAgentNetworkErrorTitle, R.string.strPnAgentNetworkErrorMessage);
			break;
		}
		}
	}
	
	/**
	 * Asks whether to change an expired password; Yes opens the change dialog, No ends the process
	 * in the initial states and otherwise just closes.
	 */
	private void startPasswordChangeProcessing()
	{
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		
		// Title text
		dlg.setTitle(R.string.passwordExpired);
		
		// Message text
		dlg.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, R.string.promptForPasswordChange));
		
		// OK button text.
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, m_resources.getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				displayChangePasswordDialog();
			}
		});
		
		// Cancel button text
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, m_resources.getString(R.string.no), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Collects the old password and the new one twice; matching new entries start
	 * PasswordChangeTask, and a mismatch shows an error whose OK and cancel both reopen this
	 * dialog, so the only exit is this dialog's own cancel.
	 */
	private void displayChangePasswordDialog()
	{
		CredentialsGatherer.collectChangePasswordInformation(m_userName, m_resources.getString(R.string.passwordChangeDlgTitle), m_context, new CredentialsGathererInterface.ChangePasswordInformationCallback()
		{
			
			@Override
			public void onPositiveButton(char[] oldPassword, char[] newPassword, char[] newPassword2)
			{
				// Arrays.equals compares content, so two separately typed new passwords with the
				// same characters count as equal.
				boolean bEqual = Arrays.equals(newPassword, newPassword2);
				
				if(bEqual)
				{
					PasswordChangeData[] data = new PasswordChangeData[1];
					data[0] = new PasswordChangeData(m_userName,
													 m_domain, 
													 oldPassword,
													 newPassword);
					
					// The three buffers are zeroed right after execute; this does not affect the
					// task, because PasswordChangeData already holds its own clones.
					PasswordChangeTask task = new PasswordChangeTask();
					task.execute(data);
					
					// erase passwords
					Util.zeroBuffer(oldPassword);
					Util.zeroBuffer(newPassword);
					Util.zeroBuffer(newPassword2);
				}
				else
				{
					displayPasswordsDoNotMatchError();
				}
			}
			
			// Called from within the callback, so the loop back to displayChangePasswordDialog
			// starts a fresh prompt rather than reusing this one.
			private void displayPasswordsDoNotMatchError()
			{
				AlertDialog dlg = new AlertDialog.Builder(m_context).create();
				
				dlg.setTitle(R.string.passwordError);
				
				dlg.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.newPasswordMismatchMessage));
				
				dlg.setButton(m_resources.getString(R.string.strOk), new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						displayChangePasswordDialog();
					}
				});
				
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						displayChangePasswordDialog();
					}
				});
				dlg.show();
			}
			
			@Override
			public void onCancel()
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		});
	}
	
	
	/**
	 * Resolves both string resources and delegates to the String overload.
	 */
	public void retryCancelError(int titleId, int messageId)
	{
		retryCancelError(m_resources.getString(titleId), m_resources.getString(messageId));
	}
	
	/**
	 * Shows an error with Cancel and Retry; Retry reruns the config.xml download in the list,
	 * first-launch and refresh states, and otherwise reruns the pending app launch with the saved
	 * name and URL.
	 */
	public void retryCancelError(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		AlertDialog dialog = builder.create();
		
		dialog.setTitle(title);
		dialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, message));
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_resources.getString(R.string.strCancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, m_resources.getString(R.string.strRetry), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateAuthnForFirstAppLaunch ||
				   m_pnAgentState == PnAgentState.StateRefreshingApplicationList)
				{
					new DownloadAndParseConfigXmlTask().execute();
				}
				else
				{
					// The pending name and URL were recorded by the failed
					// DownloadIcaFileAndLaunchEngine run, so this repeats exactly that request.
					String [] params = {m_pendingAppInName, m_pendingAppLaunchUrl};
					new DownloadIcaFileAndLaunchEngine().execute(params);
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		});
		
		// The progress dialog is dismissed after the error dialog is shown, so a dialog stays on
		// screen while the tasks hand over.
		dialog.show();
		// hide progress dialog
		if((m_progressDialog != null) &&(m_progressDialog.isShowing()))
		{
			m_progressDialog.dismiss();
		}
	}
	
	
	/**
	 * Re-prompts for username and token passcode only, used when a token-only gateway rejected the
	 * login.
	 */
	private void gatherRsaUsernamePasscode(String title, String message)
	{
		CredentialsGathererInterface.RsaUserNamePasscodeCallback callback = new CredentialsGathererInterface.RsaUserNamePasscodeCallback() {
			@Override
			public void onPositiveButton(String rsaUsername, char[] rsaPasscode)
			{
				m_rsaUserName = rsaUsername;
				if(m_rsaPasscode != null)
				{
					Util.zeroBuffer(m_rsaPasscode);
				}
				// The passcode is cloned and the caller's buffer zeroed; the gateway instance must
				// be created before m_rsaPasscode is cleared, because getAccessGatewayAuthData
				// reads that field while building the auth data.
				m_rsaPasscode = rsaPasscode.clone();
				Util.zeroBuffer(rsaPasscode);
				
				// create the access gateway and pass the username/passcode to it
				m_agInfo.m_gateway = AccessGateway.createInstance(m_agInfo.m_agType, m_agInfo.m_agAuthMode, getAccessGatewayAuthData(m_agInfo.m_agAuthMode), m_serverAddress);
				
				// clear passcode
				Util.zeroBuffer(m_rsaPasscode);
				
				// start authentication
				new AuthenticateAccessGatewayTask().execute();
			}

			@Override
			public void onCancel()
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		};
		
		String positiveButtonString = m_resources.getString(R.string.strConnect);
		String negativeButtonString = m_resources.getString(R.string.strCancel);
		
		CredentialsGatherer.collectRsaUsernamePasscode(title, message, m_context, positiveButtonString, negativeButtonString, true, m_rsaUserName, callback);
		
		
	}
	/**
	 * Asks for a password alone; with bUseAccessGateway true it rebuilds the gateway and logs in
	 * again, otherwise it fetches config.xml again in the four download and launch states, and in
	 * StateDownloadedApplicationList it only stores the password.
	 */
	private void gatherPassword(String title, String message, boolean bUseAccessGateway)
	{
		CredentialsGathererInterface.PasswordCallback callback = new CredentialsGathererInterface.PasswordCallback() {
			
			@Override
			public void onCancel()
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
			
			@Override
			public void onPositiveButton(char[] password)
			{
				if(m_password != null)
				{
					Util.zeroBuffer(m_password);
				}
				m_password = password.clone();
				Util.zeroBuffer(password);
				
				// The gateway flag comes from the caller, not from m_agInfo, so one prompt serves
				// both gateway and direct server logins.
				if(bUseAccessGateway)
				{
					// create the access gateway and pass the credentials to it
					m_agInfo.m_gateway = AccessGateway.createInstance(m_agInfo.m_agType, m_agInfo.m_agAuthMode, getAccessGatewayAuthData(m_agInfo.m_agAuthMode), m_serverAddress);
					
					// start authentication
					new AuthenticateAccessGatewayTask().execute();
				}
				else
				{
					switch(m_pnAgentState)
					{
					// after getting authenticated via NFuse
					case StateDownloadingApplicationList:
					case StateLaunchingHomescreenShortcut:
					case StateAuthnForFirstAppLaunch:
					case StateRefreshingApplicationList:
					{
						new DownloadAndParseConfigXmlTask().execute();
						break;
					}
					default:
					{
						break;
					}
					}
				}
			}
		};
		
		String positiveButtonString = m_resources.getString(R.string.strConnect);
		String negativeButtonString = m_resources.getString(R.string.strCancel);
		CredentialsGatherer.collectPassword(title, message, null, this, positiveButtonString, negativeButtonString, false, callback);
	}
	
	/**
	 * Asks for username, password and token passcode together, used for token-based gateway modes;
	 * the entries are cloned into the fields and then used at once to rebuild the gateway and log
	 * in again.
	 */
	private void gatherRsaUsernamePasscodePassword(String title, String message)
	{
		CredentialsGathererInterface.RsaUserNamePasswordPasscodeCallback callback = new CredentialsGathererInterface.RsaUserNamePasswordPasscodeCallback() {
			
			@Override
			public void onPositiveButton(String rsaUsername, char[] password, char[] rsaPasscode)
			{
				m_rsaUserName = rsaUsername;
				
				if(m_password != null)
				{
					Util.zeroBuffer(m_password);
				}
				m_password = password.clone();
				Util.zeroBuffer(password);
				
				if(m_rsaPasscode != null)
				{
					Util.zeroBuffer(m_rsaPasscode);
				}
				m_rsaPasscode = rsaPasscode.clone();
				Util.zeroBuffer(rsaPasscode);
				
				// create the access gateway and pass the username/passcode to it
				m_agInfo.m_gateway = AccessGateway.createInstance(m_agInfo.m_agType, m_agInfo.m_agAuthMode, getAccessGatewayAuthData(m_agInfo.m_agAuthMode), m_serverAddress);
				
				// clear passcode
				Util.zeroBuffer(m_rsaPasscode);
				
				// start authentication
				new AuthenticateAccessGatewayTask().execute();
			}
			
			@Override
			public void onCancel()
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		};

		String positiveButtonString = m_resources.getString(R.string.strConnect);
		String negativeButtonString = m_resources.getString(R.string.strCancel);

		// the server does not allow saved passwords: tell the user
		if(m_password!=null&&"1a2o4p4a6o8k7c7l3v07j61h14d36w01c94o74x42o60q19g19n07i55q96e59r61e47261wxblz".equals(new String(m_password)))
		{
			// Reached when m_password still holds the fixed marker that parseConfigXml stores once
			// the server has disabled saved passwords; the prompt then explains that saving is
			// disabled instead of showing the caller's text.
			title = this.getString(R.string.my_disabled_save);
			message= this.getString(R.string.server_not_allow_save_password);
		}


		CredentialsGatherer.collectRsaUsernamePasswordPasscode(title, message, m_context, positiveButtonString, negativeButtonString, true, m_rsaUserName, callback);
	}
	
	/**
	 * Asks for username, domain and password; bGatewayAuthenticationFailure decides whether the
	 * entry is used to log in to the gateway again or to repeat the config.xml download or pending
	 * launch.
	 */
	void gatherUsernameDomainPassword(String title, String message, boolean bGatewayAuthenticationFailure)
	{
		String positiveButtonString = m_resources.getString(R.string.strConnect);
		String negativeButtonString = m_resources.getString(R.string.strCancel);
		CredentialsGathererInterface.UsernamePasswordDomainCallback callback = new CredentialsGathererInterface.UsernamePasswordDomainCallback() 
		{
			@Override
			public void onPositiveButton(String userName, char[] password, String domain)
			{
				// Username and domain replace the profile values for the rest of this activity,
				// whichever path follows.
				m_userName = userName;
				m_domain = domain;
				
				// erase any old password
				if(m_password != null)
				{
					Util.zeroBuffer(m_password);
				}
				m_password = password.clone();
				Util.zeroBuffer(password);

				
				// Entered credentials are written back to the stored profile; with an intent
				// password the password is stored too, otherwise only username and domain, and the
				// proxy is refreshed so listeners see the new values.
				if(m_db != null && m_databaseRowId != -1)
				{
                    if(my_password != null)
                    {
                        m_db.myupdateAccountCredentials(m_databaseRowId, userName, domain,m_password==null?"":new String(m_password));
                    }else
                    {
                        m_db.updateAccountCredentials(m_databaseRowId, userName, domain);
                    }
					m_profileProxy.refresh();
				}
				
				if(bGatewayAuthenticationFailure)
				{
					// create an AccessGateway instance with the new credentials
					m_agInfo.m_gateway = AccessGateway.createInstance(m_agInfo.m_agType, m_agInfo.m_agAuthMode, getAccessGatewayAuthData(m_agInfo.m_agAuthMode), m_serverAddress);
					
					// and re-attempt authentication
					new AuthenticateAccessGatewayTask().execute();
				}
				// a pending application launch is retried directly, otherwise config.xml is fetched again
				else if(m_pnAgentState != PnAgentState.StateDownloadingApplicationList &&
						m_pnAgentState != PnAgentState.StateAuthnForFirstAppLaunch)
				{
					// A pending launch URL exists only after a launch has been attempted, so its
					// presence decides between repeating that launch and starting again from
					// config.xml.
					if(m_pendingAppLaunchUrl != null)
					{
						String [] params = {m_pendingAppInName, m_pendingAppLaunchUrl};
						new DownloadIcaFileAndLaunchEngine().execute(params);
					}
					else
					{
						new DownloadAndParseConfigXmlTask().execute();
					}
				}
				else
				{
					// The initial download and first launch from the cached list have no earlier
					// step to resume, so they always start again from config.xml.
					new DownloadAndParseConfigXmlTask().execute();
				}
			}
			
			@Override
			public void onCancel()
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		};

		// the server does not allow saved passwords: tell the user and stop saving it
		if(m_password!=null&&new String(m_password).equals("1a2o4p4a6o8k7c7l3v07j61h14d36w01c94o74x42o60q19g19n07i55q96e59r61e47261wxblz"))
		{
			title = this.getString(R.string.my_disabled_save);
			message= this.getString(R.string.server_not_allow_save_password);
			// Clearing my_password stops later credential entries from storing the password and
			// stops parseConfigXml from applying the save-password setting again.
			my_password = null;
		}
		// Passes true for the edit flag and pre-fills the current username and domain, so the user
		// usually needs to type only the password.
		CredentialsGatherer.collectUsernamePasswordDomain(title, message, m_context, positiveButtonString, negativeButtonString, true, m_userName, m_domain, callback);

	}
	
	/**
	 * Shown when a gateway without authentication rejects the connection, since there are no
	 * credentials to ask for again.
	 */
	private void displayGatewayAuthenticationFailureError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.failedAgAuthTitle);
		dialog.setMessage(m_resources.getString(R.string.failedAgAuthMsg));
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, m_resources.getString(R.string.strOk), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Used when the list was shown from the cache and no config.xml has been fetched yet; every
	 * handled mode ends in a gateway login, after which the state decides whether the list is
	 * downloaded or an app is launched.
	 */
	public void gatherCredentialsForAppListRefreshAndAppLaunchFromCache()
	{
		switch(m_agInfo.m_agAuthMode)
		{
		case GATEWAY_AUTH_TYPE_NONE:
		case GATEWAY_AUTH_TYPE_DOMAIN:
		{
			gatherUsernameDomainPassword(m_resources.getString(R.string.strEnterPassword), m_resources.getString(R.string.strEnterYourPassword), true);
			break;
		}
		case GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY:
		case GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID:
		{
			gatherRsaUsernamePasscodePassword(m_resources.getString(R.string.enterCredentialsTitle), m_resources.getString(R.string.enterYourCredentials));
			break;
		}
		default:
		{
			break;
		}
		}
	}
	
	/**
	 * Chooses the re-prompt that matches the gateway's auth mode; every prompt path rebuilds the
	 * gateway and starts AuthenticateAccessGatewayTask again.
	 */
	public void handleGatewayAuthenticationFailure()
	{
		switch(m_agInfo.m_agAuthMode)
		{
		case GATEWAY_AUTH_TYPE_NONE:
		{
			displayGatewayAuthenticationFailureError();
			break;
		}
		case GATEWAY_AUTH_TYPE_DOMAIN:
		{
			gatherUsernameDomainPassword(m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle), null, true);
			break;
		}
		case GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY:
		{
			gatherRsaUsernamePasscode(m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle), null);
			break;
		}
		case GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID:
		{
			gatherRsaUsernamePasscodePassword(m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle), null);
			break;
		}
		default:
		{
			break;
		}
		}
	}
	
	/**
	 * Loads the favorites stored for this profile and resolves them against m_allApps into
	 * m_favorites, then sorts; with no stored favorites the list stays as the caller left it,
	 * which after a load is empty.
	 */
	private void resolveFavoriteApplications()
	{
		ArrayList<PNAgentDatabaseSupport.DataBaseFavorite> dbFavorites = new ArrayList<PNAgentDatabaseSupport.DataBaseFavorite>();
		
		// get the favorites information for this profile from the database
		int favCount = PNAgentDatabaseSupport.readFavoritesFromDatabase(dbFavorites, m_databaseRowId, m_db);
		if(favCount > 0)
		{
			// Resolution receives the database and row id as well as the lists, so it can work
			// with stored entries as well as the in-memory ones.
			PNAgentDatabaseSupport.resolveFavoritesWithAppList(dbFavorites, m_favorites, m_allApps, m_databaseRowId, m_db);
			Collections.sort(m_favorites);
		}
	}
	
	/**
	 * Marks featured and mobile-friendly apps from a keyword section in the description; for
	 * example "Payroll KEYWORDS:Finance Featured" matches the featured pattern, while
	 * "KEYWORDS:FeaturedApps" does not, because the keyword must be a whole word separated by
	 * spaces.
	 */
	private void resolveKeywordedApplications()
	{
		// matches() must cover the whole description, so the keyword has to come after "KEYWORDS:"
		// with only whole words and spaces around it until the end of the text; CASE_INSENSITIVE
		// also accepts "featured".
		Pattern featPattern = Pattern.compile(".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)FEATURED((\\s+\\w+\\s*)*|\\s*)$", 
                                              Pattern.CASE_INSENSITIVE);
		
		Pattern mobilePattern = Pattern.compile(".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)MOBILE((\\s+\\w+\\s*)*|\\s*)$", 
                                                Pattern.CASE_INSENSITIVE);
		
		for (PublishedEntity pubEnt : m_allApps)
		{
			// Every entry of m_allApps is cast to PublishedApplication, so this method expects
			// that list to hold applications only.
			PublishedApplication pubApp = (PublishedApplication)pubEnt;
			
			// get the description
			String       desc = pubApp.getDescription();
			Matcher matcher = featPattern.matcher(desc);
			Matcher mobileMatcher = mobilePattern.matcher(desc);
			
			if(matcher.matches())
			{
				m_featured.add(pubEnt);
			}
			
			// Both patterns are tested separately, so an app can be featured, mobile-friendly,
			// both or neither.
			if (mobileMatcher.matches())
			{
			  pubApp.setAsMobileFriendly();
			}
		}
	}
	

	/**
	 * Used when the profile cannot be read or the activity has neither a profile id nor a URI; OK
	 * finishes the activity and ends the process.
	 */
	private void displayFatalDatabaseError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.strDatabaseErrorTitle);
		builder.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, R.string.strDatabaseErrorMessage));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{	
				finish();
				System.exit(0);
			}
		});
		builder.show();
	}
	
	
	/**
	 * Plain error dialog with a single OK button; the click and cancel listeners come from the
	 * caller, and createApplicationShortcut passes null for both.
	 */
	private void displayErrorMessage(String title, String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();
		dialog.setTitle(title);
		dialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, message));
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, m_resources.getString(R.string.strOk), click);
		dialog.setOnCancelListener(cancel);
		dialog.show();	
	}
	
	private void displayErrorMessage(int titleId, int messageId, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
	{
		displayErrorMessage(m_resources.getString(titleId), m_resources.getString(messageId), click, cancel);
	}
	
	/**
	 * Refreshing the profile proxy on resume picks up changes made elsewhere, for example in the
	 * settings tab.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(this.m_profileProxy != null)
		{
			this.m_profileProxy.refresh();
		}
	}
	
	/**
	 * After closing the database the whole process is ended, so no task or static state survives
	 * into the next start.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(m_db != null)
		{
			m_db.close();
		}
		java.lang.System.exit(0);
	}
	
	/**
	 * Inflates the tab layout and adds the four tabs, then hides the whole view; the list-loading
	 * tasks make it visible only after a list has been parsed.
	 */
	private void buildAndHideTabLayout()
	{
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_MainTabView = mInflater.inflate(R.layout.pnagent, null);
		
		setContentView(m_MainTabView);
		TabHost tabHost = getTabHost();
		
		// Tab for Applications
		Intent AppListIntent = new Intent(this, AppListActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec(APPLIST_TAB_TAG).setIndicator(m_resources.getString(R.string.tabTitleApps), m_resources.getDrawable(R.drawable.applistdrawableselector)).setContent(AppListIntent);
		tabHost.addTab(spec);

		// Tab for Favorites
		Intent FavoritesIntent = new Intent(this, FavoritesActivity.class);
		spec = tabHost.newTabSpec(FAVORITES_TAB_TAG).setIndicator(m_resources.getString(R.string.tabTitleFavorites), m_resources.getDrawable(R.drawable.favoritesdrawableselector)).setContent(FavoritesIntent);
		tabHost.addTab(spec);
		
		// Tab for Featured
		Intent FeaturedIntent = new Intent(this, FeaturedActivity.class);
		spec = tabHost.newTabSpec(FEATURED_TAB_TAG).setIndicator(m_resources.getString(R.string.tabTitleFeatured), m_resources.getDrawable(R.drawable.featureddrawableselector)).setContent(FeaturedIntent);
		tabHost.addTab(spec);

		// Tab for Settings
		Intent SettingsIntent = new Intent(this, PreferencesActivity.class);
		// The settings tab receives the profile row id, which is -1 for launches from a
		// self-contained URI.
		SettingsIntent.putExtra("ProfileId", m_databaseRowId);
		spec = tabHost.newTabSpec(SETTINGS_TAB_TAG).setIndicator(m_resources.getString(R.string.tabTitleSettings), m_resources.getDrawable(R.drawable.settingstabdrawableselector)).setContent(SettingsIntent);
		tabHost.addTab(spec);
		
		m_MainTabView.setVisibility(View.GONE);
	}
	
	/**
	 * Startup order matters: the handler, resources and context must be set before
	 * initSSLSocketFactory, because the certificate validator is built from them, and the database
	 * must be open before any profile is read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		VERSION.initialize(this);

		// create the error string <-> status mapping
		createPnAgentErrorStringMap();
		
		m_pnAgentState = PnAgentState.StateDownloadingApplicationList;
		m_context = this;
		m_handler = new Handler();
		m_resources = this.getResources();
		
		m_pinTokencodeCallback = new GatewayUserInputCallbackHandler(this, m_handler, m_resources);
		
		m_agInfo = new AccessGatewayInformation();
		
		// Create the SSL socket factory first; nothing else happens if this fails.
		if(initSSLSocketFactory())
		{
			Intent i = getIntent();

			// A missing extra gives -1, which sends startup down the launch-URI branch below.
			m_databaseRowId = i.getIntExtra(DB_ROW_ID_KEY, -1);
			m_password = i.getCharArrayExtra(INTENT_PASSWORD_KEY);
            // my_password now aliases the intent password array, so a null intent password leaves
            // both fields null.
            my_password = m_password;
			m_rsaPasscode = i.getCharArrayExtra(INTENT_RSAPASSCODE_KEY);
			m_rsaUserName = i.getStringExtra(INTENT_RSAUSERNAME_KEY);

			// build the tab layout (apps, favorites, featured, settings), hidden for now
			buildAndHideTabLayout();
			// The client name is initialized here because getIcaFileStream reads it when building
			// every launch request.
			ClientName.getInstance().initialize(getContentResolver());
			
			// Open the database.
			m_db = ProfileDatabase.openProfileDatabase(this);
			
			// If this activity was not started via a shortcut intent, launch application list activity for the
			// given profile.
			if(m_databaseRowId != -1)
			{
				// The cursor for the profile row feeds both the proxy factory and the shortcut
				// cookie column read below.
				Cursor c = m_db.getProfile(m_databaseRowId);
				
				try
				{
					// get a profile proxy
					m_profileProxy = ProfileProxyFactory.createProfileProxy(c);
					m_shortcutCookie = c.getInt(c.getColumnIndex(ProfileDatabase.COLUMN_SHORTCUT_COOKIE));
					getAndDisplayApplist();
				}
				catch (InvalidProfileException e)
				{
					// A row that cannot become a valid profile is treated as a database failure,
					// which ends the process after the dialog.
					displayFatalDatabaseError();
				}
			}
			// otherwise this was started via a launch uri
			else
			{
				// Get the intent uri
				String intentUri = i.getDataString();
				// Without a profile id the data URI is the only source of connection details.
				if(intentUri != null)
				{
					launchApplicationFromUriString(intentUri);
				}
				// neither a profile id nor a uri was given
				else
				{
					displayFatalDatabaseError();
				}
			}
		}
	}
	
	/**
	 * Installs the SSL socket factory with a certificate validator that can ask the user about
	 * certificates; returns false on any of the three key or algorithm exceptions, and onCreate
	 * then does nothing further.
	 */
	private boolean initSSLSocketFactory()
	{
		boolean bResult = false;
		
		try
		{
			CertificateValidator certValidator = new CertificateValidator(m_context, m_handler, m_resources);
			
			CtxSSLSocketFactory.instantiate(certValidator, this);
			bResult = true;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (KeyManagementException e)
		{
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * Starts the profile-based flow: sets up the lists, registers with the backplane and picks one
	 * of three starts, namely parsing the cached list, logging in to the gateway, or fetching
	 * config.xml directly.
	 */
	private void getAndDisplayApplist()	// initialize from the database profile and fetch the app list
	{
		if(initializeProfileData())
		{
			// Fresh lists are created here so the backplane getters never return null once
			// registration below has happened.
			m_allApps = new ArrayList<PublishedEntity>();
			m_favorites = new ArrayList<PublishedEntity>();
			m_featured = new ArrayList<PublishedEntity>();
			
			// in case of RSA, copy the username into the separate RSA usrname field.
			if(m_agInfo.m_bUsingAccessGateway == true && 
			  (m_agInfo.m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID ||
			   m_agInfo.m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY))
			{
				// In token-based modes the profile username doubles as the token username, so it
				// is copied into m_rsaUserName before the gateway auth data is built.
				m_rsaUserName = m_userName;
			}
			
			// Get the PnAgentBackplane singleton instance and register with it all the callbacks.
			// this association is here for the duration of the processing. This is so that we can
			// show the applist (readable) if it is safe to read even though the password has not
			// been specified
			m_backplane = PNAgentBackplane.getInstance();
			m_backplane.setAppDataProvider(this);
			m_backplane.setAppLauncher(this);
			m_backplane.setShortcutCreationProvider(this);
			m_backplane.setFavoritesProvider(this, this);
			m_backplane.setFeaturedProvider(this);
			m_backplane.setExitListener(this);
			m_backplane.setAppListRefresher(new AppListRefresher() {
				
				@Override
				public void refreshAppList()
				{
					refreshApplicationList();
				}
			});
			
			// If the app list data is safe
			if(m_bUsingCachedAppList == true && m_password == null)
			{
				// build the config.xml path
				m_configXmlUrl = ConfigXmlPathBuilder.buildConfigXmlUrl(m_serverAddress);
				
				// The config.xml URL is built even on the cache path, because a later launch or
				// refresh needs it once credentials are given.
				if(m_configXmlUrl != null)
				{
					// start the timer
					m_startTime = System.currentTimeMillis();
					// parse the cached app list
					String[] params = new String[1];
					// The cache file name comes from the profile; the cache task opens and parses
					// that file without any network request.
					params[0] = m_profileProxy.getApplistCacheFileName();
					new DownloadAndParseApplistFromCacheFileTask().execute(params);
				}
				else
				{
					displayMalformedHostnameErrorAndExit();
				}
			}
			else 
			{  
				// is using a gateway
				if(m_agInfo.m_bUsingAccessGateway)
				{

					// create the authentication data according to the gateway type
					m_agInfo.m_gateway = AccessGateway.createInstance(m_agInfo.m_agType, m_agInfo.m_agAuthMode, getAccessGatewayAuthData(m_agInfo.m_agAuthMode), m_serverAddress);
					 // clear out sensitive info
					if(m_rsaPasscode != null)
					{
						// The passcode is cleared only after createInstance above has read it
						// through getAccessGatewayAuthData.
						Util.zeroBuffer(m_rsaPasscode);
					}
					
					// start timer
					m_startTime = System.currentTimeMillis();
					
					// when auth completes, it downloads and parses the config.xml
					AuthenticateAccessGatewayTask task = new AuthenticateAccessGatewayTask();
					// When authentication succeeds, AuthenticateAccessGatewayTask reads the
					// config.xml path from the auth result and starts the download itself.
					task.execute();
				}
				// is not using a gateway
				else
				{
					// build the config.xml path
					m_configXmlUrl = ConfigXmlPathBuilder.buildConfigXmlUrl(m_serverAddress);
					Log.i("pnagent_trace", "m_configXmlUrl" + m_configXmlUrl);
					// A null URL means the address could not be turned into a config.xml path,
					// which ends the process after the dialog.
					if(m_configXmlUrl != null)
					{
						// start the timer
						m_startTime = System.currentTimeMillis();
						// download the config.xml file
						new DownloadAndParseConfigXmlTask().execute();
					}
					else
					{
						displayMalformedHostnameErrorAndExit();
					}
				}
			}
		}
	}
	
	/**
	 * Builds the credential object that matches the gateway auth mode from the current fields; it
	 * returns null for any mode without a case.
	 */
	private AgAuthnData getAccessGatewayAuthData(AccessGatewaySupport.AgAuthMode agAuthMode)
	{
		AgAuthnData authData = null;
		
		switch(agAuthMode)
		{
		case GATEWAY_AUTH_TYPE_NONE:
		{
			authData = new AgNoneAuthnData();
			break;
		}
		case GATEWAY_AUTH_TYPE_DOMAIN:
		{
			authData = new AgDomainOnlyAuthnData(m_userName, m_password, m_domain);
			break;
		}
		case GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY:
		{
			authData = new AgRsaAuthnData(m_rsaUserName, m_rsaPasscode);
			break;
		}
		case GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID:
		{
			authData = new AgRsaDomainAuthnData(m_rsaUserName, m_rsaPasscode, m_password, m_domain);
			break;
		}
		default:
		{
			break;
		}
		}
		
		return authData;
	}
	
	/**
	 * Handles both launch URI forms: one names a stored profile row and must carry a matching
	 * shortcut cookie, the other carries the whole profile in the URI and always asks for
	 * credentials.
	 */
	private void launchApplicationFromUriString(String uri)
	{
		// Setting this state first makes every error or cancel on the way end the process, since
		// no list is shown in this flow.
		m_pnAgentState = PnAgentState.StateLaunchingHomescreenShortcut;
		
		try
		{
			// create the parser
			LaunchAppUriParser uriParser = new LaunchAppUriParser(uri);
			
			// get the database row id
			m_databaseRowId = uriParser.getDatabaseProfileRowId();
			// A row id of -1 from the parser means the URI describes its own profile instead of
			// naming a stored one.
			if(m_databaseRowId != -1)
			{
				// get the app inname
				String appInName = uriParser.getAppInName();
				
				// get the app fname
				String appFName = uriParser.getAppFName();
				
				// get password, if any
				String password = uriParser.getPassword();
				// A password in the URI, added by createApplicationShortcut for the demo address,
				// replaces any intent password.
				m_password = password != null ? password.toCharArray() : null;
				
				// create a profile proxy
				try
				{
					Cursor profileCursor = m_db.getProfile(m_databaseRowId);
					m_profileProxy = ProfileProxyFactory.createProfileProxy(profileCursor);
					m_shortcutCookie = profileCursor.getInt(profileCursor.getColumnIndex(ProfileDatabase.COLUMN_SHORTCUT_COOKIE));
					
					// if we could initialize the profile data
					if(initializeProfileData())
					{
						// used for the RSA SecurID case. The username from the AG screen should
						// be copied ot the rsa username field.
						if(m_agInfo.m_bUsingAccessGateway == true && 
						  (m_agInfo.m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID ||
						   m_agInfo.m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY))
						{
							m_rsaUserName = m_userName;
						}

						// Get the cookie value. It will be -1 if not set.
						int cookie = uriParser.getShortcutCookie();

						// Only shortcuts carrying this profile's cookie are honoured; for example
						// profile cookie 42 with "shortcutCookie=42" passes, while 41 or a missing
						// cookie (-1) shows the not-started error.
						if((cookie != -1) && (cookie == m_shortcutCookie))
						{
							// Now get the password
							if(m_password == null)
							{
								// Without a password the user is prompted first, and the prompt's
								// callback starts the gateway login or the config.xml download.
								getCredentialsAndStartHomescreenShortcut(appInName, appFName);
							}
							else if(m_agInfo.m_bUsingAccessGateway)
							{
								// A URI that carries a password is refused when the profile uses a
								// gateway.
								displayHomescreenShortcutNotStartedError();
							}
							else
							{
								startHomescreenShortcut(appInName);
							}
						}
						else
						{
							Log.v("launchApplicationFromUriString", "Detected shortcut that has no cookie value or a cookie value that doesn't match");
							displayHomescreenShortcutNotStartedError();
						}						
					}
					else
					{
						displayHomescreenShortcutNotStartedError();
					}
				}
				catch (InvalidProfileException e)
				{
					displayHomescreenShortcutNotStartedError();
				}	
			}
			else
			{
				// create profile proxy
				m_profileProxy = ProfileProxyFactory.createProfileProxy(uriParser);
				
				// save the uri for the app launch
				m_uriStringForAppLaunch = uri;
				
				// The factory may return null for a URI it cannot turn into a profile, and that
				// case shows the not-started error.
				if(m_profileProxy != null && initializeProfileData())
				{
					// The cast holds because the proxy was created from the URI parser just above.
					String appName = ((UriBasedProfileProxy)m_profileProxy).getAppName();
					// Domain, server, user and app name must all be present in the URI before any
					// prompt is shown.
					if(m_domain != null && m_serverAddress != null && m_userName != null && appName != null)
					{
						// used for the RSA SecurID case. The username from the AG screen should
						// be copied ot the rsa username field.
						if(m_agInfo.m_bUsingAccessGateway == true && 
						  (m_agInfo.m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID ||
						   m_agInfo.m_agAuthMode == AccessGatewaySupport.AgAuthMode.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY))
						{
							m_rsaUserName = m_userName;
						}
						// No friendly name is passed, so the prompt uses the undecorated message.
						getCredentialsAndStartHomescreenShortcut(appName, null);
					}
					else
					{
						displayHomescreenShortcutNotStartedError();
					}
				}
				else
				{
					displayHomescreenShortcutNotStartedError();
				}
			}
		}
		catch (URISyntaxException e)
		{
			displayHomescreenShortcutNotStartedError();
		}
	}
	
	/**
	 * Error for a launch URI that cannot be used; both OK and cancel end the process, since
	 * nothing else is shown in this flow.
	 */
	private void displayHomescreenShortcutNotStartedError()
	{
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				System.exit(0);
			}
		};
		
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				System.exit(0);
			}
		};
		
		
		displayErrorMessage(R.string.invalidAppLaunchUriTitle, R.string.invalidAppLaunchUriMessage, click, cancel);
	}
	
	/**
	 * Records the app to launch and shows the credential prompt that fits the connection; through
	 * a gateway the prompt leads to a gateway login, and without one the config.xml URL is built
	 * first and the prompt leads to its download.
	 */
	private void getCredentialsAndStartHomescreenShortcut(String appInName, String appFName)
	{
		m_pendingAppInName = appInName;
		
		// gather the password
		String title = null;
		String message;
		
		if(m_agInfo.m_bUsingAccessGateway)
		{
			switch(m_agInfo.m_agAuthMode)
			{
			case GATEWAY_AUTH_TYPE_NONE:
			case GATEWAY_AUTH_TYPE_DOMAIN:
			{
				title = m_resources.getString(R.string.pleaseEnterPasswordTitle);
				if(appFName != null)
				{
					message = m_resources.getString(R.string.passwordPromptAppLaunch);
					// The message template takes the app's friendly name and the profile name, in
					// that order.
					message = String.format(message, appFName, m_profileName);
				}
				else
				{
					message = m_resources.getString(R.string.passwordPromptAppLaunchNoDecoration);
				}
				
				// Passing true makes the password callback rebuild the gateway and log in rather
				// than fetch config.xml.
				gatherPassword(title, message, true);
				break;
			}
			case GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY:
			case GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID:
			{
				title = m_resources.getString(R.string.enterYourCredentials);
				if(appFName != null)
				{
					message = m_resources.getString(R.string.credsPromptAppLaunch);
					message = String.format(message, appFName, m_profileName);
				}
				else
				{
					message = m_resources.getString(R.string.credsPromptAppLaunchNoDecoration);
				}
				gatherRsaUsernamePasscodePassword(title, message);
				break;
			}
			default:
			{
				break;
			}
			}
		}
		else
		{
			// create the config.xml URL
			m_configXmlUrl = ConfigXmlPathBuilder.buildConfigXmlUrl(m_serverAddress);
			
			// A server address that cannot form a config.xml URL stops the launch before any
			// prompt.
			if(m_configXmlUrl != null)
			{
				// start the timer
				m_startTime = System.currentTimeMillis();
				
				title = m_resources.getString(R.string.enterYourCredentials);
				if(appFName != null)
				{
					message = m_resources.getString(R.string.credsPromptAppLaunch);
					message = String.format(message, appFName, m_profileName);
				}
				else
				{
					message = m_resources.getString(R.string.credsPromptAppLaunchNoDecoration);
				}
				
				gatherPassword(title, message, false);
			}
			else
			{
				displayHomescreenShortcutNotStartedError();
			}
		}
	}
	
	
	
	/**
	 * Copies the profile's address, names, cached-list flag and gateway settings into the fields
	 * the tasks read; every path in the shown code returns true.
	 */
	private boolean initializeProfileData()
	{
		m_serverAddress = m_profileProxy.getAddress();
		m_profileName = m_profileProxy.getProfileName();
		m_userName = m_profileProxy.getUsername();
		m_domain = m_profileProxy.getDomain();
		// This flag, with the absence of a password, decides in getAndDisplayApplist whether the
		// list is first shown from the cache.
		m_bUsingCachedAppList = m_profileProxy.isSafeToReadApplist();
		
		boolean bUseAg = m_profileProxy.isUsingAccessGateway();
		if(bUseAg)
		{
			int agType = m_profileProxy.getAgType();
			int agAuth = m_profileProxy.getAgAuthMode();
			m_agInfo.m_bUsingAccessGateway = true;
			// The profile stores gateway type and auth mode as integers, and AccessGatewaySupport
			// maps them to the enums the switches in this class use.
			m_agInfo.m_agType = AccessGatewaySupport.mapGatewayTypeToEnum(agType);
			m_agInfo.m_agAuthMode = AccessGatewaySupport.mapGatewayAuthToEnum(agAuth);
		}
		else
		{
			m_agInfo.m_bUsingAccessGateway = false;;
		}

		return true;
	}
	
	/**
	 * Closes a stream and only logs a failed close, so cleanup never changes a task's status.
	 */
	private void closeInputStream(InputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a shortcut launch without a gateway when the URI already carried a password: fetch
	 * config.xml, whose task then launches the pending app from the launch location it found.
	 */
	private void startHomescreenShortcut(String appInName)
	{
		// create the config.xml URL
		m_configXmlUrl = ConfigXmlPathBuilder.buildConfigXmlUrl(m_serverAddress);
		
		if(m_configXmlUrl != null)
		{
			m_pendingAppInName = appInName;
			m_pnAgentState = PnAgentState.StateLaunchingHomescreenShortcut;
			// start the download
			new DownloadAndParseConfigXmlTask().execute();
		}
		else
		{
			displayHomescreenShortcutNotStartedError();
		}
	}
	
	/**
	 * Cancels any toast still showing so quick repeated shortcut creations do not queue up
	 * messages.
	 */
	private void displayCreatedShortcutToast(String fName)
	{
		if(m_toast != null)
		{
			m_toast.cancel();
		}
		
		String createString = m_resources.getString(R.string.createdShortcut);
		createString = String.format(createString, fName);
		m_toast = Toast.makeText(this, createString, Toast.LENGTH_SHORT);
		m_toast.show();
	}
	
	/**
	 * Posts the enumeration request, writes the reply into a new cache file and, in onPostExecute,
	 * hands that file to DownloadAndParseApplistFromCacheFileTask; if writing the cache fails it
	 * asks the server again and parses the reply directly.
	 */
	private class DownloadAndParseAppListFromNetworkTask extends AsyncTask<Void, Void, AsyncTaskResult> implements DialogInterface.OnCancelListener
	{		
		/**
		 * Filled only on the direct-parse path; on the cache path the cache task fills its own
		 * list.
		 */
		private ArrayList<PublishedEntity> m_apps = new ArrayList<PublishedEntity>();
		/**
		 * Set once the reply is fully in the cache file; onPostExecute then switches to the cache
		 * task instead of showing results.
		 */
		private boolean m_bLoadDataFromDisk;
		private String m_cacheFileName;
		/**
		 * Starts true and becomes false after a failed cache write, so onCancel then knows no
		 * partial file needs removing.
		 */
		private boolean m_bStreamingToCacheFile = true;
		AsyncTaskResult m_taskResult = new AsyncTaskResult();
		
		public DownloadAndParseAppListFromNetworkTask()
		{
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.v("DownloadAndParseAppListTask","onPreExecute");
			// A running dialog from the previous step is kept and only its cancel listener is
			// swapped, so cancelling reaches this task.
			if(( m_progressDialog !=null) && (m_progressDialog.isShowing()))
			{
				//already showing
				m_progressDialog.setOnCancelListener(this);
			}
			else
			{
				m_progressDialog = ProgressDialog.show(m_context, null, m_resources.getString(R.string.strConnectionDialogMsg),true, true, this);
			}
		}
		
		/**
		 * Builds the enumeration request from the current credentials, adds gateway cookies when
		 * present, and posts it to the enumeration location given by config.xml; the request
		 * buffer is zeroed once the post returns.
		 */
		private InputStream getAppEnumXmlStream()
		{
			CookieKeyValuePair[] cookies = null;
			 
			 // build the request payload
			 char[] enumXmlRequest = XMLRequestBuilder.buildRequestForAppEnumEx(m_userName,m_password, m_domain);
				
			if(m_agInfo.m_bUsingAccessGateway)
			{
				cookies = m_agInfo.m_authResult.getCookies();
			}
			 
			InputStream stream = getInputStreamForRequest(HttpRequestType.POST,
															m_configXmlHandler.getEnumResourceLocation(),
															enumXmlRequest,
															true,
															cookies,
															null,
															m_taskResult);
			 
			Util.zeroBuffer(enumXmlRequest);
			enumXmlRequest = null;
			
			return stream;
		}
		
		@Override
		protected AsyncTaskResult doInBackground(Void... arg0)
		{
			Log.v("DownloadAndParseAppListTask","doInBackground entry");
			if(m_spf == null)
			{
				m_spf = createSaxParserFactoryInstance();
			}
			
			if(m_spf != null)
			{
				
				// request the app enumeration
				InputStream appEnumXmlStream = getAppEnumXmlStream();
				
				// A null stream leaves the failure status set by getInputStreamForRequest, and
				// onPostExecute shows it.
				if(appEnumXmlStream != null)
				{
					// write the stream to a disk cache first
					if(m_bStreamingToCacheFile)
					{
						// generate a cache filename
						m_cacheFileName = AppListCacheFileManager.generateAppListCacheFilename(m_profileName);
						
						Log.v("DownloadAndParseAppListFromNetworkTask","writing to cache file with name " + m_cacheFileName);
						
						// Create the cache file
						AppListCacheFileManager newCacheFile = new AppListCacheFileManager(m_context, m_cacheFileName);
						
						// On a complete write the network stream is closed and nulled, so the
						// final close below is skipped.
						if(newCacheFile.createFromInputStream(appEnumXmlStream))
						{
							closeInputStream(appEnumXmlStream);
							appEnumXmlStream = null;
							
							m_bLoadDataFromDisk = true;
						}
						else
						{
							// there went our disk cache ... again get data from network.
							Log.v("doInBackground", "Failed to create or write to cache file - requesting from host again");
							// The first reply was consumed by the failed write, so the partial
							// file is deleted and the enumeration is requested a second time for
							// direct parsing.
							m_bStreamingToCacheFile = false;
							newCacheFile.deleteApplistCacheFile();
							closeInputStream(appEnumXmlStream);
							
							appEnumXmlStream = getAppEnumXmlStream();
							
							if(appEnumXmlStream != null)
							{
								parseAppEnumXml(appEnumXmlStream, m_apps, m_taskResult);
							}
						}
					}
					// if not streaming to the cache file, parse straight from the network
					else
					{
						appEnumXmlStream = getAppEnumXmlStream();
						
						if(appEnumXmlStream != null)
						{
							parseAppEnumXml(appEnumXmlStream, m_apps, m_taskResult);
						}
					}
					
					
					// Closes whichever network stream is still open on the direct-parse paths.
					if(appEnumXmlStream != null)
					{
						closeInputStream(appEnumXmlStream);	
					}
				}
			}
			// factory configuration error
			else
			{
				// A missing parser factory is reported as a parser configuration problem, which
				// handlePnAgentError shows as an internal error.
				m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_PARSER_CONFIGURATION_EXCEPTION);
			}
			
			return m_taskResult;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result)
		{
			if(m_bLoadDataFromDisk)
			{
				// erase old cache file
				Log.v("doInBackground", "erasing old cache file");
				// The old cache name is read from the proxy before the database update and refresh
				// below, so it still names the previous file.
				AppListCacheFileManager oldCacheFile = new AppListCacheFileManager(m_context, m_profileProxy.getApplistCacheFileName());
				oldCacheFile.deleteApplistCacheFile();
				
				// the current cache filename to the database
				m_db.setCacheFileName(m_databaseRowId, m_cacheFileName);
				
				// is it safe to read applist.
				m_db.setSafeToReadCachedAppData(m_databaseRowId, true);
				
				// get the object which alerts the listeners
				m_profileProxy.refresh();
				
				// The progress dialog stays up on this path; the cache task's onPreExecute finds
				// it showing and takes it over.
				String [] params = new String[1];
				params[0] = m_cacheFileName;
				
				DownloadAndParseApplistFromCacheFileTask task = new DownloadAndParseApplistFromCacheFileTask();
				task.execute(params);
				
			}
			else
			{
				// Reached on the direct-parse path and on every failure, since only a complete
				// cache write sets m_bLoadDataFromDisk.
				m_stopTime = System.currentTimeMillis();
				
				PnAgentAsyncTaskStatus taskResult = result.getTaskCompletionStatus();
				
				// and dismiss the progress dialog
				m_progressDialog.dismiss();
				
				// log results
				Log.v("AppListDownload onPostExecute", "Time taken = " + (m_stopTime - m_startTime) + " ms taskResult = " + taskResult);
				
				// successful authentication, applist download and config file parsing
				if(PnAgentAsyncTaskStatus.STATUS_SUCCESS == taskResult)
				{
					// store the app list
					m_allApps = m_apps;
					
					// empty out the favorites and featured lists
					m_favorites.clear();
					// Favorites and featured are rebuilt from the new list, so entries for apps
					// that have disappeared are not kept.
					m_featured.clear();
					
					// resolve favorites
					resolveFavoriteApplications();
					// resolve applications with a KEYWORDS:FEATURED keyword set
					resolveKeywordedApplications();
					
					// update the UI
					m_MainTabView.setVisibility(View.VISIBLE);
					
					// Tabs are shown and the title gets the profile name only after the lists are
					// filled, so the tab activities never see a half-built list.
					setOnTabChangeListener();
					setTitle(m_resources.getString(R.string.app_name) + " - " + m_profileName);	//set the Title
					
					// notify the app list is available now
					m_backplane.notifyAppListAvailable();
					// Opens on favorites when there are any, otherwise on the full app list.
					if(m_favorites.isEmpty())
					{
						getTabHost().setCurrentTabByTag(APPLIST_TAB_TAG);
					}
					else
					{
						getTabHost().setCurrentTabByTag(FAVORITES_TAB_TAG);
					}
					
					// From here on most error and cancel dialogs no longer end the process.
					m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
				}
				else
				{
					handlePnAgentError(taskResult);
				}
			}
		}
		
		/**
		 * Cancelling stops the task, deletes any cache file being written, and ends the process
		 * only during the initial download.
		 */
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// unblock the blocking data part ...
			cancel(true);
			
			// if we were writing to a cache file, get rid of it.
			if(m_bStreamingToCacheFile)
			{	
				Log.v("DownloadAndParseAppListFromNetwork", "cancelled while file was being written");
				if(m_cacheFileName != null)
				{
					AppListCacheFileManager cacheFile = new AppListCacheFileManager(m_context, m_cacheFileName);
					cacheFile.deleteApplistCacheFile();
				}
			}
			// this was the initial app list download, cancel the activity
			if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList)
			{
				System.exit(0);
			}
		}
	}
	
	/**
	 * Parses a cache file into a new list and publishes it; on failure it marks the cache
	 * unreadable, deletes the file and asks for credentials so that the list is downloaded again
	 * from the network.
	 */
	private class DownloadAndParseApplistFromCacheFileTask extends AsyncTask<String, Void, PNAgent.AsyncTaskResult>
	implements DialogInterface.OnCancelListener
	{
		private String m_cacheFileName;
		PNAgent.AsyncTaskResult m_taskResult = new PNAgent.AsyncTaskResult();
		private ArrayList<PublishedEntity> m_apps = new ArrayList<PublishedEntity>();
		
		public DownloadAndParseApplistFromCacheFileTask()
		{
			
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.v("DownloadAndParseApplistFromCacheFileTask","onPreExecute entry");

			if(( m_progressDialog !=null) && (m_progressDialog.isShowing()))
			{
				//already showing
				m_progressDialog.setOnCancelListener(this);
			}
			else
			{
				m_progressDialog = ProgressDialog.show(m_context, null, m_resources.getString(R.string.strConnectionDialogMsg),true, true, this);
			}
		}
		
		@Override
		protected PNAgent.AsyncTaskResult doInBackground(String... params)
		{
			// The only parameter is the cache file name, either from the profile or from the file
			// the network task has just written.
			m_cacheFileName = params[0];
			
			Log.v("DownloadAndParseApplistFromCacheFileTask","doInBackground entry. Filename = " + m_cacheFileName);
			
			if(m_spf == null)
			{
				m_spf = createSaxParserFactoryInstance();
			}
			
			if( m_spf != null)
			{
				// The file is opened through the same cache manager that wrote it.
				AppListCacheFileManager cacheFile = new AppListCacheFileManager(m_context, m_cacheFileName);
				InputStream appEnumXmlStream = cacheFile.getInputStreamForCacheFile();
				parseAppEnumXml(appEnumXmlStream, m_apps, m_taskResult);
				if(appEnumXmlStream != null)
				{
					closeInputStream(appEnumXmlStream);
				}
			}
			// factory configuration error
			else
			{
				Log.v("DownloadAndParseApplistFromCacheFileTask", "doInBackground failed with STATUS_FACTORY_CONFIGURATION_ERROR");
				m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_FACTORY_CONFIGURATION_ERROR);
			}
			
			return m_taskResult;
		}
		
		@Override
		protected void onPostExecute(PNAgent.AsyncTaskResult result)
		{
			m_stopTime = System.currentTimeMillis();
			
			m_progressDialog.dismiss();
			
			PnAgentAsyncTaskStatus taskResult = result.getTaskCompletionStatus();
			
			Log.v("DownloadAndParseApplistFromCacheFileTask", "onPostExecute status = " + taskResult + " Time taken = " +(m_stopTime - m_startTime) + " ms");

			// After the initial download the favorites tab is chosen when it has entries; on other
			// paths, such as a refresh, the app list tab is shown.
			if(PnAgentAsyncTaskStatus.STATUS_SUCCESS == taskResult)
			{
				m_allApps = m_apps;
				
				// empty out the favorites and featured lists
				m_favorites.clear();
				m_featured.clear();
				
				// resolve favorites
				resolveFavoriteApplications();
				// resolve applications with a KEYWORDS:FEATURED keyword set
				resolveKeywordedApplications();
				
				m_MainTabView.setVisibility(View.VISIBLE);
				
				setOnTabChangeListener();
				setTitle(m_resources.getString(R.string.app_name) + " - " + m_profileName);
				
				m_backplane.notifyAppListAvailable();
				
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList)
				{
					if(m_favorites.isEmpty())
					{
						getTabHost().setCurrentTabByTag(APPLIST_TAB_TAG);
					}
					else
					{
						getTabHost().setCurrentTabByTag(FAVORITES_TAB_TAG);
					}
				}
				else
				{
					getTabHost().setCurrentTabByTag(APPLIST_TAB_TAG);
				}
				
				m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
			}
			else
			{
				// is safe to read applist is false.
				m_bUsingCachedAppList = false;
				// The stored flag is cleared as well as the field, so the next start does not try
				// this cache again.
				m_db.setSafeToReadCachedAppData(m_databaseRowId, false);

				// get the object which alerts the listeners
				m_profileProxy.refresh();
				
				// delete the cache file
				AppListCacheFileManager cacheFile = new AppListCacheFileManager(m_context, m_cacheFileName);
				// The file name comes from this task's parameter, so the file that failed is the
				// one deleted.
				cacheFile.deleteApplistCacheFile();
				
				// change state to read from network
				m_pnAgentState = PnAgentState.StateDownloadingApplicationList;
				
				// force authentication again
				if(m_agInfo.m_bUsingAccessGateway == true)
				{
					// The state was reset to the initial download just above, so cancelling this
					// prompt ends the process.
					gatherCredentialsForAppListRefreshAndAppLaunchFromCache();
				}
				else
				{
					gatherPassword(m_resources.getString(R.string.strEnterPassword), m_resources.getString(R.string.strEnterYourPassword), false);
				}
			}
		}
		
		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancel(true);

			// Cancelling ends the process only during the initial load, when no other list is
			// visible.
			if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList)
			{
				System.exit(0);
			}
		}
	}
	
	/**
	 * Posts a password change to the URL from config.xml's change-password section and, on
	 * success, adopts the new password and resumes the step that was interrupted.
	 */
	private class PasswordChangeTask extends AsyncTask<PasswordChangeData, Void, PasswordChangeTaskResult>
	{
		/**
		 * Server error identifiers compared case-insensitively in doInBackground.
		 */
		private final static String ERROR_OLD_PASSWORD_INVALID = "ChangePasswordErrorOldPasswordInvalid";
		private final static String ERROR_NEW_PASSWORD_INVALID = "ChangePasswordErrorNewPasswordInvalid";
		private final static String ERROR_FAILED_CONSISTENCY_CHECK = "ChangePasswordErrorFailedConsistencyCheck";
		private final static String ERROR_OPERATION_FAILED     = "ChangePasswordErrorOperationFailed";
		/**
		 * New password kept from the request data, installed as m_password on success.
		 */
		private char[] m_changedPassword;
		
		@Override
		protected void onPreExecute()
		{
			// This task reuses m_progressDialog instead of creating one, so it expects an earlier
			// task to have created it.
			if(m_progressDialog.isShowing() != true)
			{
				m_progressDialog.show();
			}
		}
		
		@Override
		protected PasswordChangeTaskResult doInBackground(PasswordChangeData... arg0)
		{
			// Starts as StatusOperationFailed, so any exception not mapped below leaves that
			// result.
			PasswordChangeTaskResult result = PasswordChangeTaskResult.StatusOperationFailed;
			
			PasswordChangeData pcd = arg0[0];
			m_changedPassword = pcd.m_newPassword;
			char[] passwordChangeXmlRequest = XMLRequestBuilder.buildChangePasswordRequest(pcd.m_userName, pcd.m_domain, pcd.m_oldPassword, pcd.m_newPassword);
			
			// Through a gateway the stored login cookies must go with the request.
			CookieKeyValuePair[] cookies = null;
			if(m_agInfo.m_bUsingAccessGateway)
			{
				cookies = m_agInfo.m_authResult.getCookies();
			}
			
			try
			{
				// perform the POST
				InputStream is = PNAgentService.post(m_configXmlHandler.getChangePasswordInformation().getPasswordChangeUrl(),
													 passwordChangeXmlRequest, "text/xml", cookies);
				
				// close the input stream
				closeInputStream(is);
				// Any reply that raises no exception counts as success; its content is not read.
				result = PasswordChangeTaskResult.StatusSuccess;

			}
			catch (MalformedURLException e)
			{
				result = PasswordChangeTaskResult.StatusOperationFailed;
				e.printStackTrace();
			}
			catch(SSLException e)
			{
				// Only a certificate rejection gets its own result, so the user is not shown the
				// change dialog again after refusing the certificate.
				if(e.getCause() instanceof CertificateException)
				{
					result = PasswordChangeTaskResult.StatusSSLCertCancelled;
				}
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (PNAgent404Exception e)
			{
				e.printStackTrace();
			}
			catch(PNAgent500Exception e)
			{
				// String.valueOf turns a missing identifier into "null", which matches none of the
				// constants and so gives StatusOperationFailed.
				String errorString = String.valueOf(e.getError());
				
				Log.v("changepassword", "Http 500 exception:dpErrorId="+errorString);
				if(errorString.equalsIgnoreCase(ERROR_FAILED_CONSISTENCY_CHECK))
				{
					result = PasswordChangeTaskResult.StatusFailedConsistencyCheck;
				}
				else
				if(errorString.equalsIgnoreCase(ERROR_NEW_PASSWORD_INVALID))
				{
					result = PasswordChangeTaskResult.StatusNewPasswordInvalid;
				}
				else
				if(errorString.equalsIgnoreCase(ERROR_OLD_PASSWORD_INVALID))
				{
					result = PasswordChangeTaskResult.StatusOldPasswordInvalid;
				}
				else
				if(errorString.equalsIgnoreCase(ERROR_OPERATION_FAILED))
				{
					result = PasswordChangeTaskResult.StatusOperationFailed;
				}
				else
				{
					result = PasswordChangeTaskResult.StatusOperationFailed;
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(PasswordChangeTaskResult result)
		{
			// Shared by the error dialogs below; OK reopens the change dialog so the user can try
			// again.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					displayChangePasswordDialog();
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
					   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
					{
						System.exit(0);
					}
				}
			};
			
			m_progressDialog.dismiss();
			
			switch(result)
			{

			case StatusSuccess:
			{
				// toast password change successful
				displayPasswordChangeSuccessfullyToast();
				
				if(m_password != null)
				{
					Util.zeroBuffer(m_password);
				}
				// The old password is zeroed first; the new array is the clone made in
				// PasswordChangeData, so no caller buffer is aliased.
				m_password = m_changedPassword;
				
				// In list states the config.xml download is repeated with the new password;
				// otherwise the pending app launch is retried.
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateRefreshingApplicationList)
				{
					new DownloadAndParseConfigXmlTask().execute();
				}
				else
				{
					String [] params = {m_pendingAppInName, m_pendingAppLaunchUrl};
					new DownloadIcaFileAndLaunchEngine().execute(params);
				}

				break;
			}
			case StatusOldPasswordInvalid:
			{
				displayErrorMessage(R.string.oldPasswordInvalidTitle, R.string.oldPasswordInvalidMessage, clickListener, cancelListener);
				break;
			}
			case StatusNewPasswordInvalid:
			{
				displayErrorMessage(R.string.newPasswordInvalidTitle, R.string.newPasswordInvalidMessage, clickListener, cancelListener);
				break;
			}
			case StatusOperationFailed:
			case StatusFailedConsistencyCheck:
			{
				// get new username/password and change it again
				displayErrorMessage(R.string.passwordError, R.string.passwordChangeFailedMessage, clickListener, cancelListener);
				break;
			}
			// No dialog; the process ends only in the initial states, otherwise nothing more
			// happens.
			case StatusSSLCertCancelled:
			{
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
				break;
			}
			}
		}
		
		/**
		 * Cancels any earlier toast before showing the success message.
		 */
		private void displayPasswordChangeSuccessfullyToast()
		{
			if(m_toast != null)
			{
				m_toast.cancel();
			}
			
			String passwordChangedString = m_resources.getString(R.string.passwordChangedSuccessfullyToastMesssage);
			m_toast = Toast.makeText(m_context, passwordChangedString, Toast.LENGTH_SHORT);
			
			m_toast.show();
		}
	}
	
	/**
	 * Logs in to the access gateway in the background and then continues by state: list and
	 * shortcut states fetch config.xml from the path in the auth result, while the downloaded
	 * state launches the pending app.
	 */
	private class AuthenticateAccessGatewayTask extends AsyncTask<Void, Void, AgAuthResult> implements DialogInterface.OnCancelListener
	{	
		@Override
		protected void onPreExecute()
		{
			if(( m_progressDialog !=null) && (m_progressDialog.isShowing()))
			{
				//already showing
				m_progressDialog.setOnCancelListener(this);
			}
			else
			{
				m_progressDialog = ProgressDialog.show(m_context, null, m_resources.getString(R.string.strConnectionDialogMsg),true, true, this);
			}
		}
		
		@Override
		protected AgAuthResult doInBackground(Void... arg0)
		{
			// The shared SSL socket factory and the PIN and tokencode callback handler are passed
			// in, so the gateway can ask the user for more input during login.
			AgAuthResult result = m_agInfo.m_gateway.authenticate(CtxSSLSocketFactory.getSSLSocketFatory(),
																		m_pinTokencodeCallback);

			return result;
		}
		
		@Override
		protected void onPostExecute(AgAuthResult authResult)
		{
			// save the auth result for later
			m_agInfo.m_authResult = authResult;
			AgAuthResult.AgAuthTaskResult taskResult = authResult.getTaskResult();
			
			Log.v("onPostExecute gatewayAuthenticateTask", "Status = " + taskResult);
			
			// on failure hide the progress dialog here; on success the next task keeps using it
			if(taskResult != AgAuthResult.AgAuthTaskResult.StatusSuccess)
			{
				m_progressDialog.dismiss();
			}
			
			switch(taskResult)
			{
			case StatusSuccess:
			{
				// States without a case here, which is none of the five shown, would leave the
				// progress dialog showing after a successful login.
				switch(m_pnAgentState)
				{
				case StateDownloadingApplicationList:
				case StateLaunchingHomescreenShortcut:
				case StateAuthnForFirstAppLaunch:
				case StateRefreshingApplicationList:
				{
					// get the config.xml file url
					m_configXmlUrl = authResult.getConfigXmlPath();
					
					new DownloadAndParseConfigXmlTask().execute();
					break;
				}
				// Used for a launch from the cached list after config.xml has been parsed, so
				// m_configXmlHandler is present to supply the launch location.
				case StateDownloadedApplicationList:
				{
					Log.v("onPostExecute", "Starting application " + m_pendingAppInName);
					String [] params = {m_pendingAppInName, m_configXmlHandler.getLaunchResourceLocation()};
					new DownloadIcaFileAndLaunchEngine().execute(params);
					break;
				}
				}
				break;
			}
			case StatusInvalidAddress:
			{
				displayGatewayFailure(R.string.invalidGatewayAddressTitle, R.string.invalidGatewayAddressMessage);
				break;
			}
			case StatusAuthenticationFailed:
			{
				handleGatewayAuthenticationFailure();
				break;
			}
			// The user cancelled during login; there is nothing to show, and the process ends in
			// the initial states.
			case StatusUserCancelled:
			{
				// this was the initial app list download, cancel the activity
				if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
				   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					System.exit(0);
				}
				break;
			}
			case StatusPreAuthEnabled:
			{
				displayGatewayFailure(R.string.gatewayPreAuthErrorTitle, R.string.gatewayPreAuthErrorMessage);
				break;
			}
			case StatusNewPinRequired:
			{
				displayGatewayFailure(R.string.failedAgAuthTitle, R.string.newPinRequiredErrorMessage);
				break;
			}
			case StatusNextTokencodeRequired:
			{
				displayGatewayFailure(R.string.failedAgAuthTitle, R.string.nextTokencodeRequiredErrorMessage);
				break;
			}
			// Any other login result gets the generic gateway failure dialog.
			default:
			{
				Log.v("onPostExecute gatewayAuthenticateTask", "Displaying error dialog");
				displayGatewayFailure(R.string.failedAgAuthGenericTitle, R.string.failedAgAuthGenericMsg);
				break;
			}
			}
		}
		
		/**
		 * Error dialog for gateway login failures; OK and cancel both end the process in the
		 * initial states.
		 */
		private void displayGatewayFailure(int title, int message)
		{
			AlertDialog dialog = new AlertDialog.Builder(m_context).create();
			
			// Title text
			dialog.setTitle(title);
			
			// Icon
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			
			// Message text
			dialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, m_resources.getString(message)));
			
			// OK button text.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, m_resources.getString(R.string.strOk), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
					   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
					{
						System.exit(0);
					}
				}
			});
			
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
					   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
					{
						System.exit(0);
					}
				}
			});
			dialog.show();
		}
		
		/**
		 * Cancelling the progress dialog during login cancels the task and, in the initial states,
		 * ends the process.
		 */
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// this will send the cancel signal to doInBackground
			cancel(true);
			// this was the initial app list download, cancel the activity
			if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
			   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
			{
				System.exit(0);
			}
		}
	}
	
	/**
	 * Fetches and parses config.xml with up to four attempts, then continues by state: a list
	 * download, or a launch of the pending app from the launch location found in the file.
	 */
	private class DownloadAndParseConfigXmlTask extends AsyncTask<Void, Void, PNAgent.AsyncTaskResult>
															implements DialogInterface.OnCancelListener
	{
		/**
		 * One result object is kept across all retry attempts of this task.
		 */
		private AsyncTaskResult m_taskResult;
		
		public DownloadAndParseConfigXmlTask()
		{
			m_taskResult = new AsyncTaskResult();
		}
		
		/**
		 * Fetches config.xml with the gateway's login cookies; for an enterprise gateway an empty
		 * cookie object is passed to capture a load-balance cookie, which is stored in the auth
		 * result only when the reply set a name.
		 */
		InputStream getConfigXmlAsStream()
		{
			CookieKeyValuePair[] cookies = null;
			CookieKeyValuePair loadBalanceCookie = null;
			
			if(m_agInfo.m_bUsingAccessGateway)
			{
				cookies = m_agInfo.m_authResult.getCookies();
				
				// Enterprise Edition
				if(m_agInfo.m_agType == AccessGatewaySupport.AgType.GATEWAY_TYPE_ENTERPRISE)
				{
					loadBalanceCookie = new CookieKeyValuePair();
				}
			}
			

			InputStream inputStream = getInputStreamForRequest(HttpRequestType.GET,
																m_configXmlUrl,
																null,
																false,
																cookies,
																loadBalanceCookie,
																m_taskResult);
			
			if(inputStream != null && loadBalanceCookie != null && loadBalanceCookie.getName() != null)
			{
				Log.v("getConfigXmlAsStream", "Got load balance cookie. name = " + loadBalanceCookie.getName() + " value = " + loadBalanceCookie.getValue());
				
				// The cast holds because this branch runs only for the enterprise gateway type,
				// whose auth result is AgAuthResultEntEdition.
				AgAuthResultEntEdition entEdition = (AgAuthResultEntEdition)m_agInfo.m_authResult;
				entEdition.setLoadBalanceCookie(loadBalanceCookie);
			}
			
			return inputStream;
		}
		
		/**
		 * Parses config.xml into a new ConfigXmlHandler, first telling it how to rewrite the URLs
		 * it finds, then applies the server's save-password setting to the stored profile; returns
		 * false with a status set on any parse or I/O failure.
		 */
		private boolean parseConfigXml(InputStream configXmlStream)
		{
			boolean bResult = false;

			
			try
			{
				// A malformed URL throws MalformedURLException, an IOException, which is reported
				// below as STATUS_PARSING_CONFIGXML_FAILED.
				URL url = new URL(m_configXmlUrl);
				
				// initialize the XML parser
				XMLReader xmlReader;
				m_configXmlHandler = new ConfigXmlHandler(m_configXmlUrl);
				
				// if we're using the access gatway
				if(m_agInfo.m_bUsingAccessGateway == true)
				{
					// and if we're using a standard gateway
					if(m_agInfo.m_agType == AccessGatewaySupport.AgType.GATEWAY_TYPE_STANDARD)
					{
						// A standard gateway gets the config.xml URL itself, while the other
						// gateway types only force HTTPS on the URLs found in the file.
						m_configXmlHandler.setGatewayConfigXmlUrl(m_configXmlUrl);
					}
					// for the other gateway types
					else
					{
						m_configXmlHandler.forceUrlsToHttps();
					}
				}
				// if we're not using the access gateway but using the HTTPS protocol
				else if("https".equals(url.getProtocol()))
				{
					// Without a gateway HTTPS is forced only when config.xml itself came over
					// HTTPS; an "http" config URL leaves the file's URLs as they are.
					m_configXmlHandler.forceUrlsToHttps();
				}
				
				SAXParser parser =  m_spf.newSAXParser();
				xmlReader = parser.getXMLReader();
				xmlReader.setContentHandler(m_configXmlHandler);
				
				// parse the stuff
				xmlReader.parse(new InputSource(configXmlStream));

				// the server decides whether the password may be saved
				if( m_configXmlHandler.isEnablesavepassword()==0 &&  my_password != null)
				{
					// A setting of 0 applies only when the password came from the intent; if the
					// database update succeeds, m_password is replaced by the fixed marker that
					// the credential prompts later compare against.
					if( m_db.updateEnableSavePassword(m_databaseRowId, null, 0))
						m_password = "1a2o4p4a6o8k7c7l3v07j61h14d36w01c94o74x42o60q19g19n07i55q96e59r61e47261wxblz".toCharArray();
				}else if(m_configXmlHandler.isEnablesavepassword()==1 )
				{
					// A setting of 1 is stored whether or not a password came from the intent.
					m_db.updateEnableSavePasswordWithoutPassword(m_databaseRowId,1);
				}
				bResult = true;
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
				m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_PARSER_CONFIGURATION_EXCEPTION);
			}
			catch (SAXException e)
			{
				e.printStackTrace();
				m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_SAX_EXCEPTION);
			} catch (IOException e)
			{
				e.printStackTrace();
				// An I/O failure here becomes a config.xml parse failure, not a network failure,
				// so it gets the generic retry dialog.
				m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_PARSING_CONFIGXML_FAILED);
			}
			
			return bResult;
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.v("DownloadConfigXml","onPreExecute");
			
			if(( m_progressDialog !=null) && (m_progressDialog.isShowing()))
			{
				Log.v("config.xml download onPreExecute", "already showing");
				//already showing
				m_progressDialog.setOnCancelListener(this);
			}
			else
			{
				Log.v("config.xml download onPreExecute", "showing for first time");
				m_progressDialog = ProgressDialog.show(m_context, null, m_resources.getString(R.string.strConnectionDialogMsg),true, true, this);
			}
		}
		
		/**
		 * Runs on a background thread; the parser factory is created here on first use.
		 */
		@Override
		protected AsyncTaskResult doInBackground(Void... arg0)
		{
			Log.v("DownloadConfigXmlTask", "doInBackground entry");
			if(m_spf == null)
			{
				m_spf = createSaxParserFactoryInstance();
			}
			
			if(m_spf != null)
			{
				// Retries on a missing stream or a SAX failure while retries is at most 3:
				// failures raise it 1, 2, 3, 4, so there are at most four attempts, and any other
				// parse failure stops at once.
				int retries = 0;
				boolean bRetry;
				
				do
				{
					bRetry = false;
					
					InputStream configXmlStream = getConfigXmlAsStream();
					Log.i("pnagent_trace", "configXmlStream" + configXmlStream);
					if(configXmlStream != null)
					{
						Log.i("pnagent_trace", "configXmlStream" + configXmlStream);
						if(parseConfigXml(configXmlStream))
						{
							Log.i("pnagent_trace", "parseConfigXml解析成功");
							// Success is set explicitly because an earlier failed attempt may have
							// left an error status in the shared result.
							m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_SUCCESS);
						}
						else	// parse failed
						{
							Log.v("doInBackground", "Failed to parse config.xml, status code is " + m_taskResult.getTaskCompletionStatus());
							
							if(m_taskResult.getTaskCompletionStatus() == PnAgentAsyncTaskStatus.STATUS_SAX_EXCEPTION)
							{
								// increment retry count and set bRetry to true if this was a SAX exception
								retries++;
								Log.v("doInBackground", "retry count is " + retries + " If <= 3 then retry on config.xml after sax exception caught");
								bRetry = true;
							}
						}
						closeInputStream(configXmlStream);
					}
					else
					{
						Log.v("doInBackground", "Failed to get config.xml");
						// A null stream means the request failed and its status is already set;
						// the request is simply repeated.
						retries++;
						bRetry = true;
					}
				}while(retries <= 3 && bRetry);
			}
			else
			{
				// Reported as a factory configuration error, which handlePnAgentError shows as an
				// internal error.
				m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_FACTORY_CONFIGURATION_ERROR);
			}
			return m_taskResult;
		}

		@Override
		protected void onPostExecute(PNAgent.AsyncTaskResult result)
		{
			PnAgentAsyncTaskStatus taskResult = result.getTaskCompletionStatus();
			Log.v("DownloadAndParseConfigXmlTask", "onPostExecute . Status = " + taskResult);
			
			// config.xml was downloaded and successfully parsed
			if(PnAgentAsyncTaskStatus.STATUS_SUCCESS == taskResult)
			{
				// StateDownloadedApplicationList has no case here, so a config.xml fetch in that
				// state stops after parsing.
				switch (m_pnAgentState)
				{
				case StateDownloadingApplicationList:
				case StateRefreshingApplicationList:
				{
					new DownloadAndParseAppListFromNetworkTask().execute();
					break;
				}
				case StateLaunchingHomescreenShortcut:
				{
					String[] params = { m_pendingAppInName, m_configXmlHandler.getLaunchResourceLocation() };
					new DownloadIcaFileAndLaunchEngine().execute(params);
					break;
				}
				case StateAuthnForFirstAppLaunch:
				{
					// The state moves to downloaded before the launch, so a later launch failure
					// shows a dialog without ending the process.
					m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
					String[] params = { m_pendingAppInName, m_configXmlHandler.getLaunchResourceLocation() };
					new DownloadIcaFileAndLaunchEngine().execute(params);
					break;
				}
				default:
				{
					break;
				}
				}
			}
			else {
				// Covers download and parse failures alike; the error dialog's Retry runs this
				// task again in the list states.
				handlePnAgentError(taskResult);
			}
		}
		
		/**
		 * Cancelling stops the task; during the initial download or a shortcut launch the process
		 * ends.
		 */
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// this will send the cancel signal to doInBackground
			cancel(true);
			// this was the initial app list download or app launch from home shortcut, cancel the activity
			if(m_pnAgentState == PnAgentState.StateDownloadingApplicationList ||
			   m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
			{
				System.exit(0);
			}
		}
	}
	
	/**
	 * Downloads the launch file for one app, fills in the user's credentials and SD card setting,
	 * and starts ReceiverViewActivity with it; on failure the status goes to handlePnAgentError.
	 */
	private class DownloadIcaFileAndLaunchEngine extends AsyncTask<String, Void, PNAgent.AsyncTaskResult>
													implements DialogInterface.OnCancelListener
	{
		private String m_inName;
		private String m_launchUrl;
		private AsyncTaskResult m_taskResult;
		/**
		 * Stays null unless a stream was received and held a client section.
		 */
		private InMemoryICAFile m_icaFile;
		
		public DownloadIcaFileAndLaunchEngine()
		{
			m_taskResult = new AsyncTaskResult();
			m_icaFile = null;
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.v("DownloadIcaFileAndLaunchEngine", "onPreExecute");
			if(( m_progressDialog !=null) && (m_progressDialog.isShowing()))
			{
				Log.v("DownloadIcaFileAndLaunchEngine onPreExecute", "already showing");
				//already showing
				m_progressDialog.setOnCancelListener(this);
			}
			else
			{
				Log.v("DownloadIcaFileAndLaunchEngine onPreExecute", "showing for first time");
				m_progressDialog = ProgressDialog.show(m_context, null, m_resources.getString(R.string.strConnectionDialogMsg),true, true, this);
			}
		}
		
		/**
		 * Looks up the local host's address for the launch request; on failure it sets
		 * STATUS_UNKNOWN_LOCAL_IP and returns null, which stops the launch.
		 */
		private String getLocalIPAddress() 
		{
			String localIPAddress = null;
			
	        try 
	        {
	        	// the address of the local host
            	localIPAddress = InetAddress.getLocalHost().getHostAddress();
	        }
	        catch (java.net.UnknownHostException ex)
	        {
	        	m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_UNKNOWN_LOCAL_IP);;
	        }
			
	        return localIPAddress;
	    }
		
		/**
		 * Posts the launch request for one app with the local address, client name and
		 * credentials; returns null when the address lookup or the request failed, with the status
		 * already set.
		 */
		private InputStream getIcaFileStream(String inName, String launchUrl)
		{
			InputStream inputStream = null;
			
			// get the local IP address
			String ipAddr = getLocalIPAddress();
			
			if(ipAddr != null)
			{
				CookieKeyValuePair[] cookies = null;
				
				// build launchapp XML 
				char[] launchXmlRequest = XMLRequestBuilder.buildRequestForAppLaunchEx(inName, m_userName, m_password, m_domain, ClientName.getInstance().getClientName(), ipAddr);
				
				if(m_agInfo.m_bUsingAccessGateway)
				{
					cookies = m_agInfo.m_authResult.getCookies();
				}
				
				inputStream = getInputStreamForRequest(HttpRequestType.POST,
														launchUrl,
														launchXmlRequest,
														true,
														cookies,
														null,
														m_taskResult);
				
				// The request buffer holds the password, so it is zeroed as soon as the post
				// returns.
				Util.zeroBuffer(launchXmlRequest);
			}
			
			return inputStream;
		}
		
		/**
		 * Builds the launch file from the reply; a file without a client section is rejected with
		 * STATUS_INVALID_ICAFILE_RECEIVED, and a read failure gives STATUS_IO_EXCEPTION.
		 */
		InMemoryICAFile createInMemoryIcaFileFromStream(InputStream inputStream)
		{
			InMemoryICAFile icaFile = null;
			try
			{
				icaFile = InMemoryICAFile.createFromStream(inputStream);
				if(icaFile.bWfClientSectionSeen())
				{
					// set the username, domain, sdcard access level
					icaFile.setUsername(m_userName);
					// The username is always replaced, but password and domain are filled only
					// when the server left them out, so values from the server win.
					if(icaFile.getPassword() == null && m_password != null)
					{
						icaFile.setPassword(new String(m_password));
					}
					if(icaFile.getDomain() == null)
					{
						icaFile.setDomain(m_domain);
					}
					// The profile's SD card access level is applied to every accepted launch file.
					icaFile.setSdCardAccessParameters(m_profileProxy.getSDCardAccessLevel());
				}
				else
				{
					Log.v("createInMemoryIcaFileFromStream", "wfclient section not found in file-this is not a valid ICA file");
					m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_INVALID_ICAFILE_RECEIVED);
					icaFile = null;
				}
			}
			catch (IOException e)
			{
				m_taskResult.setTaskCompletionStatus(PnAgentAsyncTaskStatus.STATUS_IO_EXCEPTION);
			}
			
			return icaFile;
		}
		
		@Override
		protected AsyncTaskResult doInBackground(String... arg0)
		{
			// Parameters are the app's internal name followed by the launch URL.
			m_inName = arg0[0];
			m_launchUrl = arg0[1];
			
			// remember the launch so it can be retried
			Log.v("DownloadIcaFileAndLaunchEngine", "doInBackground appInName = " + m_inName + " launchurl = " + m_launchUrl);
			// The launch is recorded before the request so a retry, re-prompt or password change
			// can repeat it even when this attempt fails.
			m_pendingAppInName = m_inName;
			m_pendingAppLaunchUrl = m_launchUrl;
			
			// get the ICA file as an inputstream
			InputStream icaFileStream = getIcaFileStream(m_inName, m_launchUrl);
			Log.i("onurl", "m_launchUrl" + m_launchUrl);
			// if the stream was successfully fetched
			if(icaFileStream != null)
			{
				// create the in-memory representation
				m_icaFile = createInMemoryIcaFileFromStream(icaFileStream);
				
				closeInputStream(icaFileStream);
			}
			
			return m_taskResult;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult result)
		{
			// Reads m_taskResult directly; it is the same object doInBackground returned as
			// result.
			PnAgentAsyncTaskStatus taskResult = m_taskResult.getTaskCompletionStatus();
			
			m_progressDialog.dismiss();
			
			Log.v("DownloadIcaFileAndLaunchEngine", "onPostExecute taskResult = " + taskResult);
			
			if(PnAgentAsyncTaskStatus.STATUS_SUCCESS != taskResult)
			{
				handlePnAgentError(taskResult);
			}
			else
			{
				// reset pending app name and app launch url
				m_pendingAppInName = null;
				m_pendingAppLaunchUrl = null;
				
				// pass the icafile instance to the session activity
				Intent i = new Intent(m_context, ReceiverViewActivity.class);
				i.putExtra("IntentKeyIcaFile", m_icaFile);
				// The profile id is added only for stored profiles; URI launches carry the URI
				// instead.
				if(-1 != m_databaseRowId)
				{
					i.putExtra("IntentKeyProfileId", m_databaseRowId);
				}
				
				// was launched by a uri style call
				if(m_uriStringForAppLaunch != null)
				{
					i.putExtra("UriKey", m_uriStringForAppLaunch);
				}
				startActivity(i);
				
				// if this was initiated by a shortcut, end this activity
				if(m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
				{
					// A shortcut launch has no list to return to, so this activity finishes once
					// the session activity starts.
					finish();
				}
			}
		}
		
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Cancelling a launch closes this activity only for shortcut launches; otherwise the
			// list stays.
			cancel(true);
			
			// kill this activity if this was being run from a launch shortcut intent
			if(m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut)
			{
				finish();
			}
		}
	}

	/***
	*		if(m_configXmlHandler == null) then first gather the user credentials and fetch config.xml,
	*			which then runs DownloadIcaFileAndLaunchEngine to load the ICA file and launch the app
	*/
	@Override
	public void onAppLaunchRequest(PublishedApplication app)
	{
		// Setting StateAuthnForFirstAppLaunch makes the config.xml task launch this app once
		// credentials and config.xml are in, and moves the state to downloaded there.
		if(m_configXmlHandler == null)
		{
			// this response comes from the applist cached information
			m_pendingAppInName = app.getInName();
			m_pnAgentState = PnAgentState.StateAuthnForFirstAppLaunch;

			if(m_agInfo.m_bUsingAccessGateway == true)
			{
				gatherCredentialsForAppListRefreshAndAppLaunchFromCache();
			}
			else
			{
				gatherPassword(m_resources.getString(R.string.strEnterPassword), m_resources.getString(R.string.strEnterYourPassword), false);
			}
		}
		else
		{
			// this response comes from the application list returned  after login
			String [] params = {app.getInName(), m_configXmlHandler.getLaunchResourceLocation()};
			// With config.xml parsed, the launch goes straight to the launch location it gave,
			// reusing the current credentials.
			new DownloadIcaFileAndLaunchEngine().execute(params);
		}
	}
	
	/**
	 * Returns the field itself, not a copy, so callers see later clears and additions.
	 */
	@Override
	public ArrayList<PublishedEntity> getAllApps()
	{
		return m_allApps;
	}

	@Override
	public ArrayList<PublishedEntity> getAllFavorites()
	{
		return m_favorites;
	}
	
	@Override
	public ArrayList<PublishedEntity> getAllFeatured()
	{
		return m_featured;
	}

	/**
	 * Comes from the handler of the most recent enumeration parse.
	 */
	@Override
	public PublishedApplicationFolder getRootFolder()
	{
		return m_appEnumXmlHandler.getRootFolder();
	}

	/**
	 * Broadcasts a home-screen install request whose launch URI carries the profile id, internal
	 * name, friendly name and shortcut cookie, all later checked by
	 * launchApplicationFromUriString; the icon is the app's new icon, else its legacy icon, else a
	 * bundled drawable.
	 */
	@Override
	public void createApplicationShortcut(PublishedApplication app)
	{
		Intent shortcutIntent = new Intent();
		
		Intent intent = new Intent();
		
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getFName());
		
		Bitmap iconBitmap = app.getNewIcon().getIconBitmap();
		
		// see if this is a large screen
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		
		boolean bLargeScreen;
		
		// Both sizes must be strictly larger: 480x800 counts as large and its icon is scaled to
		// 72x72, while 320x480 keeps the original bitmap.
		if(screenWidth > 320 && screenHeight > 480)
		{
			bLargeScreen = true;
		}
		else
		{
			bLargeScreen = false;
		}

		if(iconBitmap != null)
		{
			if(bLargeScreen)
			{
				iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 72, 72, true);
			}
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
		}
		else
		{
			iconBitmap = app.getLegacyIcon().getIconBitmap();

			if(iconBitmap != null)
			{
				if(bLargeScreen)
				{
					iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 72, 72, true);
				}
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
			}
			else
			{
				Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(m_context, R.drawable.icon2);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			}
		}
		
		try
		{
			// encode to UTF-8 the parameters passed
			String dbIdString = URLEncoder.encode(Integer.toString(m_databaseRowId), "UTF-8");
			String inNameString = URLEncoder.encode(app.getInName(), "UTF-8");
			String fNameString = URLEncoder.encode(app.getFName(), "UTF-8");
			// The one-argument encode uses the platform default charset; the cookie text is only
			// digits and possibly a minus sign, which encoding leaves unchanged.
			String cookieValue = URLEncoder.encode(Integer.toString(m_shortcutCookie));
			
			// The query names pid, inname, fname and shortcutCookie match what LaunchAppUriParser
			// reads back when the shortcut is used.
			String uriString = "citrixreceiver://launchapp?pid=" +
					  dbIdString +
					  "&inname=" +
					  inNameString +
					  "&fname=" +
					  fNameString +
					  "&shortcutCookie=" +
					  cookieValue;
			
			// Append the password if the profile points at the demo site
			String profileAddress = m_profileProxy.getAddress();
			// Only for this one demo address, a password is appended as "p", from m_password or
			// else from the stored profile; launchApplicationFromUriString reads it back as the
			// URI password.
			if (profileAddress.equalsIgnoreCase("demo.citrixcloud.net"))
			{
				String appPassword = null;

				if (m_password != null)
				{
					appPassword = new String(m_password);
				}
				else
				{
					appPassword = m_db.getPassword(m_databaseRowId);
				}
				
				if (appPassword != null)
				{
					String encodedPassword = URLEncoder.encode(appPassword, "UTF-8");
					uriString += ("&p=" + encodedPassword);
				}
			}

			Uri uri = Uri.parse(uriString);
			
			
			shortcutIntent.setData(uri);
			// NEW_TASK and RESET_TASK_IF_NEEDED let the launcher start the shortcut as its own
			// task.
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
					
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			getApplicationContext().sendBroadcast(intent);
			
			// The confirmation toast is shown only when the SDK string is exactly "3"; on other
			// levels no toast comes from here.
			if(Build.VERSION.SDK.equals("3"))
			{
				displayCreatedShortcutToast(app.getFName());
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// Encoding failure shows the error dialog with null listeners, so closing it does
			// nothing else.
			displayErrorMessage(R.string.shortcutNotCreatedErrorTitle, R.string.shortcutNotCreatedErrorMessage, null, null);
		}
	}

	/**
	 * The favorite is written to the database first and then added to the in-memory list, keeping
	 * both in step.
	 */
	@Override
	public void onFavoriteCreated(PublishedApplication app)
	{
		// add the favorite to the database
		m_db.createFavorite(m_databaseRowId, app.getFName(), app.getInName());

		// add the application to the favorites list.
		m_favorites.add(app);
	}

	/**
	 * List removal depends on PublishedApplication equality, while the database row is matched by
	 * friendly and internal name.
	 */
	@Override
	public void onFavoriteRemoved(PublishedApplication app)
	{
		// remove the favorite from the database
		m_db.removeFavorite(m_databaseRowId, app.getFName(), app.getInName());
		
		// remove the application from the favorites list
		m_favorites.remove(app);
	}
	
	/**
	 * Back on the three list tabs is passed to the backplane, which says whether it used the key;
	 * on the settings tab the activity finishes and the process ends.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bResult = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// which tab is current TabHost.getCurrentTabTag() returns the tag id ...
			final String currentTabTag = getTabHost().getCurrentTabTag();
		
			if(currentTabTag.equals(APPLIST_TAB_TAG))
			{
				bResult = m_backplane.onAppListBackButton();
			}
			else if(currentTabTag.equals(FAVORITES_TAB_TAG))
			{
				bResult = m_backplane.onFavListBackButton();
			}
			else if(currentTabTag.equals(FEATURED_TAB_TAG))
			{
				bResult = m_backplane.onFeaturedListBackButton();
			}
			else
			{
				finish();
				exit();
			}
		}
		
		return bResult;
	}
	
	/**
	 * Re-downloads the app list; without a parsed config.xml it first asks for credentials, which
	 * lead through config.xml to the enumeration download.
	 */
	private void refreshApplicationList()
	{
		// The refresh state makes later cancels leave the current list in place rather than ending
		// the process.
		m_pnAgentState = PnAgentState.StateRefreshingApplicationList;
		
		// we do not have the config.xml information
		if(m_configXmlHandler == null)
		{
			if(m_agInfo.m_bUsingAccessGateway == true)
			{
				gatherCredentialsForAppListRefreshAndAppLaunchFromCache();
			}
			else
			{
				gatherPassword(m_resources.getString(R.string.strEnterPassword), m_resources.getString(R.string.strEnterYourPassword), false);
			}
		}
		else
		{
			DownloadAndParseAppListFromNetworkTask task = new DownloadAndParseAppListFromNetworkTask();
			task.execute();
		}
	}
	
	/**
	 * Flow states read by every task and dialog callback; only the initial download and shortcut
	 * launch treat a cancel as a reason to end the process.
	 */
	private enum PnAgentState
	{
		StateDownloadingApplicationList,
		StateDownloadedApplicationList,
		StateLaunchingHomescreenShortcut,
		StateAuthnForFirstAppLaunch,
		StateRefreshingApplicationList;
	}

	/**
	 * Shared exit path: closes the database and ends the process.
	 */
	@Override
	public void exit()
	{
		Log.v("exit", "entry");
		if(m_db != null)
		{
			m_db.close();
		}
		
		java.lang.System.exit(0);
	}
	
	/**
	 * Offers a list refresh after the server reported a removed app; OK starts the refresh and
	 * Cancel only closes the dialog.
	 */
	private void promptForApplicationListRefresh()
	{
		final AlertDialog dlg = new AlertDialog.Builder(m_context).create();
		
		// Title text
		dlg.setTitle(R.string.strPnAgent500ApplicationRemovedTitle);
		dlg.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.strPnAgent500ApplicationRemovedMessage));

		dlg.setButton(DialogInterface.BUTTON_POSITIVE, m_resources.getString(R.string.strOk), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// go download the application list asynchronously
				refreshApplicationList();
			}
		});

		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, m_resources.getString(R.string.strCancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{}
		});
		dlg.show();
	}
	
	// menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean bResult = false;
		
		// only create the menu if we're visibly looking at the applications list
		final String currentTabTag = getTabHost().getCurrentTabTag();
		
		// The options menu is built only on the apps tab; returning false elsewhere shows no menu.
		if(currentTabTag.equals(APPLIST_TAB_TAG))
		{

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pnagentoptionsmenu, menu);
			bResult = true;
		}
		return bResult;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = false;
		
		// Handle item selection
		switch (item.getItemId())
		{
		// The refresh item runs the same path as the backplane's app-list refresher.
		case R.id.menuRefreshAppList:
		{
			refreshApplicationList();
			bResult = true;
			break;
		}
		default:
		{
			break;
		}
		}
		
		return bResult;
	}
}
