/*
 * Builds and owns the driver stack for one remote session, then exposes it to the session code.
 * The constructor resolves driver names to classes and loads each module through a CanLoad check,
 * in this order: the winstation driver, the transport driver, the protocol drivers in order, then
 * the virtual drivers. It then chains input upward and output downward between them. Between steps
 * it polls a cancel flag, which closeConnection sets from the progress monitor's cancel action.
 * After the stack is built, it routes display mode changes, login client data, app launching and
 * logout to whichever loaded modules registered for those roles.
 */
package com.pelvaro.client.session;

import android.util.Log;

import com.pelvaro.client.CtxActionEvent;
import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.Localization;
import com.pelvaro.client.Platform;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.ProgressMonitor;
import com.pelvaro.client.icaprofile.ProfileSupport;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.HIDDispatcher;
import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.DetailedCanLoad;
import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.AppLauncher;
import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.ResolutionChanger;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.lyga.LYGAVirtualDriver;
import com.pelvaro.client.module.vd.xmcg.XMCGVirtualDriver;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WDDispatcher;
import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.util.LocalizableException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

/**
 * Listens to its own session state so it can pick a display mode at login, and listens to the
 * progress monitor so that its cancel button aborts the connection.
 */
public final class ICAStack implements SessionStateListener, CtxActionListener {

	/**
	 * Created with new so no string read from a profile can be the same object; makeStack skips a
	 * protocol driver only when getClassName returns this exact reference.
	 */
	private static final String NULL_CLASS_NAME = new String(); // sentinel for drivers that need no class,
	// compared by identity

	private static final String DRIVERNAME_KEY = "DriverNameJava";
	private static final int VD_GROWTH_FACTOR = 10; // increment to default
	// VD array if necessary

	private SessionStateForwarder stateForwarder = new SessionStateForwarder();
	/**
	 * Passes display mode changes on to listeners, and lets any listener veto a change before it
	 * happens (see setDisplayMode).
	 */
	private DisplayStateForwarder displayForwarder = new DisplayStateForwarder();
	private SessionSizeForwarder sizeForwarder = new SessionSizeForwarder();
	private LoggedInObservable loginObserver = new LoggedInObservable();

	/**
	 * Stays 0 until the first successful setDisplayMode, so toggleDisplayMode does nothing before
	 * login.
	 */
	private int displayMode = 0;
	/**
	 * May be longer than pdCount when a protocol driver name resolved to no class; only the first
	 * pdCount slots hold drivers.
	 */
	private ProtocolDriver[] protocolDrivers;
	// we have to keep vdCount because virtualDrivers.length is actually the capacity of the VD array
	private VirtualDriver[] virtualDrivers;
	/**
	 * The live counts of drivers. The loops in this class use these counts, while
	 * virtualDrivers.length is only the capacity.
	 */
	private int pdCount, vdCount;
	private TransportDriver transportDriver;
	private WinstationDriver winstationDriver;
	private HighThroughputExtractor highThroughput;
	private DisplayQuery displayQuery;
	private LogoutRequester logoutRequester;

	private HIDDispatcher hidDispatcher;
	private boolean twiMode;
	private boolean fullScreen;
	private final ReadableICAProfile profile;
	private Display display;

	/**
	 * Written by closeConnection and polled by makeStack and startConnection. It is volatile, so
	 * the cancel request is seen even when it comes from another thread.
	 */
	private volatile boolean disconnectRequested = false;

	private boolean allowFullScreen = false;

	private CtxDimension twiDimension = null;

	private boolean twiLoggedOn = false;
	/**
	 * Guards dismissProgress, so the monitor is dismissed at most once.
	 */
	private volatile boolean progressOn = true;

	/**
	 * Ordered by descending launcher priority. registerAppLauncher keeps this order.
	 */
	private Vector appLaunchers = new Vector();

	private ResolutionChanger resChanger;

	private RefreshRequestForwarder refreshRequestForwarder = new RefreshRequestForwarder();

	private class RefreshRequestForwarder extends Vector {
	}

	private UserInterface uiModule;
	/**
	 * Maps a client data key to the raw bytes sent by the server. A second put under the same key
	 * replaces the first.
	 */
	private Hashtable clientData = new Hashtable();

	/**
	 * Shared by every stack in the process. The SDK reflection lookup runs once, whether or not it
	 * succeeds.
	 */
	private static boolean sdkInitialised = false;
	private static boolean sdkAvailable = false;
	// Reflection items for testing and constructing SDK VD objects
	private static Class sdkVChannelBase;
	/**
	 * Wraps an SDK virtual channel object in an SDK virtual driver. It is only set when
	 * sdkAvailable is true.
	 */
	private static Constructor sdkVDriverConstructor;
	private static Method sdkTestCanLoad;

	private static final String CLIENT_DATA_USERNAME = "CTXUSRN";
	private static final String CLIENT_DATA_DOMAIN = "CTXDOMN";
	private static final String CLIENT_DATA_SERVERNAME = "CTXSRVR";

	/**
	 * The stack is built synchronously here, so a cancel can only take effect at the polling
	 * points inside makeStack. A LocalizableException is rethrown with the progress monitor still
	 * showing, while a cancel dismisses the monitor first. The profile field is assigned last,
	 * after the stack already exists.
	 */
	ICAStack(String transportDriverName, String winstationDriverName, String[] protocolDriverNames, DriverID[] virtualDriverIDs, UserInterface uiModule, ReadableICAProfile profile, Display display, AutoReconnector autoReconnector) throws LocalizableException, ConnectCancelledException {

		this.display = display;

		highThroughput = new HighThroughputExtractor();

		// Cancel is disabled during the build. startConnection can turn it back on later, and the
		// listener added here makes any later cancel close the connection.
		ProgressMonitor pm = this.display.getProgressMonitor();
		// if a progress monitor is set then report that we are building the stack
		if (pm != null) {
			pm.addListener(this);
			pm.setCancelEnabled(false);
			pm.showMonitor();

			String message = Localization.Messages
			.getString("ENG_PROGRESS_BUILDING");
			pm.updateProgress(1, message);
		}

		// SDK support is only looked up when the winstation driver's section of the profile names
		// SDK virtual drivers.
		String wdName = profile.getStringProperty("WinStationDriver", "ICA 3.0");
		// Check for SDK drivers
		String sdkDrivers = profile.getStringProperty("global", wdName, "SDKVirtualDrivers", null);
		if(sdkDrivers != null)
			initialiseSDK();

		try {
			makeStack(transportDriverName, winstationDriverName, protocolDriverNames, virtualDriverIDs, profile, autoReconnector);
			this.uiModule = uiModule;
		} catch (LocalizableException exc) {
			throw exc;
		} catch (ConnectCancelledException exc) {
			dismissProgress();
			throw exc;
		}

		// Registering itself means changedState runs on every state change that the transport or
		// virtual drivers forward.
		addSessionStateListener(this);
		addSessionSizeListener(this.display.canvas);

		// TWI mode needs both the profile flag and platform support.
		twiMode = profile.getBooleanProperty("TWIMode", false) && Platform.canDoTWI();
		fullScreen = ProfileSupport.isFullScreen(profile);

		this.profile = profile;
	}

	void setAlwaysSupportFullscreen() {
		allowFullScreen = true;
	}

	/**
	 * If any class or member lookup fails, the failure is swallowed and sdkAvailable stays false.
	 * testCanLoad and makeLoadableICAModule then treat SDK channels as unloadable.
	 */
	private void initialiseSDK() {
		if (!sdkInitialised) {
			try {
				sdkVChannelBase = Class.forName("com.pelvaro.client.sdk.VirtualChannel");
				Class sdkVDriverBase = Class.forName("com.pelvaro.client.sdkimpl.SDKVirtualDriver");
				sdkVDriverConstructor = sdkVDriverBase.getConstructor(new Class[]{ sdkVChannelBase });
				sdkTestCanLoad = sdkVDriverBase.getMethod("testCanLoad", new Class[] { Object.class, ReadableICAProfile.class });
				sdkAvailable = true;
			} catch (NoSuchMethodException nsme) {
			} catch (ClassNotFoundException cnfe) {
			} catch (NoSuchMethodError nsme) {
			} catch (ClassFormatError cfe) {
			} finally {
				// Set in finally, so a failed lookup is never retried for the life of the process.
				sdkInitialised = true;
			}
		}
	}

	/**
	 * Safe to call repeatedly. Only the first call reaches the monitor.
	 */
	private void dismissProgress() {
		if (progressOn) {
			ProgressMonitor p = display.getProgressMonitor();
			if (p != null) {
				p.dismissProgress();
			}
			progressOn = false;
		}
	}

	/**
	 * Any ModuleLoadException from the winstation, transport or protocol drivers becomes a fatal
	 * StackException. A virtual driver failure is fatal only when its DriverID is marked
	 * essential. The cancel flag is checked after each driver, so a cancel stops the build at the
	 * next boundary.
	 */
	private void makeStack(String transportDriverName, String winstationDriverName, String[] protocolDriverNames, DriverID[] virtualDriverIDs, ReadableICAProfile profile, AutoReconnector autoReconnector) throws LocalizableException, ConnectCancelledException {
		if (disconnectRequested) {
			throw new ConnectCancelledException();
		}

		String wdClassName = getClassName(winstationDriverName, profile);

		try {
			winstationDriver = makeWinstationDriver(wdClassName, profile, autoReconnector);
		} catch (ModuleLoadException exc) {
			throw new StackException("Couldn't create the WinstationDriver (" + wdClassName + ")", exc, "EXC_FATAL_STACK");
		}

		if (disconnectRequested) {
			throw new ConnectCancelledException();
		}

		String tdClassName = getClassName(transportDriverName, profile);

		try {
			transportDriver = makeTransportDriver(tdClassName, profile, autoReconnector);
		} catch (ModuleLoadException exc) {
			throw new StackException("Couldn't create the TransportDriver (" + tdClassName + ")", exc, "EXC_FATAL_STACK");
		}

		if (disconnectRequested) {
			throw new ConnectCancelledException();
		}

		// pdCount starts at the number of names and shrinks for each name that maps to no class.
		// For example, names {A, Encrypt, B} with encryption level 0 fill slots 0 and 1 with A and
		// B, and leave pdCount at 2 in an array of 3.
		pdCount = protocolDriverNames.length;
		protocolDrivers = new ProtocolDriver[pdCount];

		int counter = 0;
		for (int i = 0, loopMax = pdCount; i < loopMax; i++) {
			String pdClassName = getClassName(protocolDriverNames[i], profile);

			// When no driver is needed, the counter is stepped back here and forward again at the
			// end of the pass, so the next real driver reuses the same slot.
			if (pdClassName == NULL_CLASS_NAME) {
				// no driver class needed: reduce pdCount
				counter--;
				--pdCount;
			} else {

				try {
					protocolDrivers[counter] = makeProtocolDriver(pdClassName, profile);
				} catch (ModuleLoadException exc) {
					String errorID = "EXC_FATAL_STACK";
					// The secure protocol driver gets its own error ID, so the user sees a
					// library-missing message instead of the generic fatal stack message.
					if(pdClassName.equals("com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver"))
						errorID = "EXC_SICA_LIBRARY_NOT_AVAILABLE";
					
					throw new StackException("Couldn't create a necessary ProtocolDriver (" + pdClassName + ")", exc, errorID);
				}
			}

			if (disconnectRequested) {
				throw new ConnectCancelledException();
			}
			
			++counter;
		}

		// vdCount may be different to virtualDrivers.length
		vdCount = virtualDriverIDs.length;
		// Optional drivers that fail reduce vdCount and reuse their slot, the same way as the
		// protocol driver loop. The array can therefore end up with spare capacity.
		virtualDrivers = new VirtualDriver[vdCount];

		counter = 0;
		for (int i = 0, loopMax = vdCount; i < loopMax; i++) {
			String vdClassName = getClassName(virtualDriverIDs[i].driverName, profile);
			DriverID vdid = virtualDriverIDs[i];

			try {
				virtualDrivers[counter] = makeVirtualDriver(vdClassName, profile, winstationDriver);
			} catch (ModuleLoadException exc) {
				if (vdid.essential) {
					throw new StackException("Couldn't create a necessary VirtualDriver (" + vdClassName + ")", exc, "EXC_FATAL_STACK");
				}
				// Only a non-essential driver reaches this point; an essential one has already
				// thrown. The stack carries on without it.
				vdCount--;
				counter--;
			}

			if (disconnectRequested) {
				throw new ConnectCancelledException();
			}
			++counter;
		}

		// A dependency that fails to load stops dependency resolution here, but the stack is still
		// built with the drivers already in place.
		try {
			resolveVirtualDriverDependencies(profile);
		} catch (ModuleLoadException ex) {
			// ignore virtual driver that can't load
		}

		// The input chain runs from the transport driver through each protocol driver in array
		// order. With pdCount of 0, the transport driver feeds the winstation driver chain
		// directly.
		DataProvider provider = transportDriver;

		// link protocol driver input stream
		for (int i = 0; i < pdCount; i++) {
			DataConsumer pd = protocolDrivers[i];
			linkInput(provider, pd);
			provider = protocolDrivers[i];
		}

		// link WD input
		linkWinstationDriverInput(provider, winstationDriver, highThroughput);

		// Output runs the other way. Each protocol driver writes into the one before it, and the
		// first one writes into the transport driver, so the winstation driver writes into the
		// last protocol driver.
		WriteStream stream = transportDriver;

		// link protocol driver output
		for (int i = 0; i < pdCount; i++) {
			WriteStreamUser pd = protocolDrivers[i];
			linkOutput(pd, stream);
			stream = protocolDrivers[i];
		}

		// link WD output
		linkWinstationDriverOutput(stream, winstationDriver, highThroughput);

		winstationDriver.setTransportDriver(transportDriver);

		// Runs before the constructor assigns uiModule, so the last slot of getICAModules is still
		// null at this point and matches none of the role checks.
		registerDriverHooks();

		if (disconnectRequested) {
			throw new ConnectCancelledException();
		}
	}

	public String getAddress() {
		return transportDriver.getAddress();
	}

	/**
	 * A DriverNameJava entry in the profile section named after the driver overrides the built-in
	 * table. A name found in neither place yields null.
	 */
	private String getClassName(String driverName, ReadableICAProfile profile) {
		String name = driverName.trim();

		// look for the name of the driver in the "DriverNameJava" property
		// (done in global just to keep things simple)
		String cname = profile.getStringProperty("global", name, DRIVERNAME_KEY, null);
		if (cname == null) {
			// not found: look for individual Citrix drivers
			cname = getCitrixClassName(name, profile);
		}
		return cname;
	}

	/**
	 * Compares the whole trimmed name exactly and falls through to null for anything not listed.
	 * Encrypt is resolved from the profile's encryption level rather than from a fixed class.
	 */
	private String getCitrixClassName(String name, ReadableICAProfile profile) {
		return "ICA 3.0".equals(name) ? "com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver"
				: "TCP/IP".equals(name) ? "com.pelvaro.client.module.td.tcp.TCPTransportDriver"
						: "RFrame".equals(name) ? "com.pelvaro.client.module.pd.rframe.RFrameProtocolDriver"
								: "Audio".equals(name) ? "com.pelvaro.client.module.vd.audio.AudioVirtualDriver"
										: "CDM".equals(name) ? "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver"
												: "Clipboard".equals(name) ? "com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver"
														: "ClientPrinter".equals(name) ? "com.pelvaro.client.module.vd.printer.PrinterVirtualDriver"
																: "Thinwire3.0".equals(name) ? "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver"
																		: "XMCG".equals(name) ? XMCGVirtualDriver.class.getName()
																				: "LYGAPRO".equals(name) ? LYGAVirtualDriver.class.getName()
																						: "CFLIC".equals(name) ? "com.pelvaro.client.module.vd.lic.LicVirtualDriver"
																								: "CFCSP1".equals(name) ? "com.pelvaro.client.module.vd.cfcsp.CspVirtualDriver"
																										: "TWI".equals(name) ? "com.pelvaro.client.module.vd.twi.TWIVirtualDriver"
																												: "ZLC".equals(name) ? "com.pelvaro.client.module.vd.zl.ZLVirtualDriver"
																														: "ZLFont".equals(name) ? "com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver"
																																: "Encrypt".equals(name) ? getEncryptionDriverClassName(profile)
																																		: "CTL".equals(name) ? "com.pelvaro.client.module.vd.cvc.CTLVirtualDriver"
																																				: "SpeedBrowse".equals(name) ? "com.pelvaro.client.module.vd.speedbrowse.SpeedBrowseVirtualDriver"
																																						: "SSPI".equals(name) ? "com.pelvaro.client.module.vd.sspi.SSPIVirtualDriver" : null;
	}

	/**
	 * SecureConfiguration supplies both the level and the relative class name.
	 */
	private String getEncryptionDriverClassName(ReadableICAProfile profile) {
		int encryptionLevel = SecureConfiguration.getEncryptionLevel(profile);
		// Level 0 means no encryption driver is loaded. Otherwise the class name from
		// SecureConfiguration is prefixed, e.g. "x.Y" becomes "com.pelvaro.client.module.x.Y".
		return (encryptionLevel != 0) ? "com.pelvaro.client.module."
				+ SecureConfiguration.getEncryptionDriverClassName(profile)
				: NULL_CLASS_NAME;
	}

	/**
	 * Indexed by short class name. Each entry gives the archive that must be available for the
	 * driver and whether its package provides a CanLoad class to consult.
	 */
	private static final DriverLoadingInfo[] builtinDrivers = {
		new DriverLoadingInfo("AudioVirtualDriver", "JICA-audioN.jar", true),
		new DriverLoadingInfo("CDMVirtualDriver", "JICA-cdmN.jar", false),
		new DriverLoadingInfo("ClipboardVirtualDriver", "JICA-clipboardN.jar", false),
		new DriverLoadingInfo("CTLVirtualDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("EncryptProtocolDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("ICA30WinstationDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("PrinterVirtualDriver", "JICA-printerN.jar", true),
		new DriverLoadingInfo("RFrameProtocolDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("SecureICAProtocolDriver", "JICA-sicaN.jar", true),
		new DriverLoadingInfo("SpeedBrowseVirtualDriver", "JICA-coreN.jar", true),
		new DriverLoadingInfo("SSPIVirtualDriver", "JICA-coreN.jar", true),
		new DriverLoadingInfo("TCPTransportDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("ThinwireVirtualDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("LicVirtualDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("TWIVirtualDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("ZLFontVirtualDriver", "JICA-zlcN.jar", false),
		new DriverLoadingInfo("ZLVirtualDriver", "JICA-zlcN.jar", true),
		new DriverLoadingInfo("XMCGVirtualDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("LYGAVirtualDriver", "JICA-coreN.jar", false),
		new DriverLoadingInfo("CspVirtualDriver", "JICA-coreN.jar", false)
	};

	/**
	 * An SDK virtual driver whose stream name equals one of these exactly, including trailing
	 * spaces or NUL, is refused by makeLoadableICAModule.
	 */
	private static final String[] INTERNAL_VD_STREAM_NAMES = {
		"CTXCAM ",
		"CTXCDM ",
		"CTXCLIP",
		"CTXCTL ",
		"CTXCPM ",
		"CTXTW  ",
		"CTXTWI\0",
		"CTXZLC ",
		"CTXZLFK",
		"CTXSBR\0",
		"CFLIC",
		"LYGAPRO",
		"CFCSP1"
	};

	/**
	 * Linear scan; returns null for a driver not in the built-in table, for example an SDK
	 * channel.
	 */
	private static DriverLoadingInfo lookupDriverLoadingInfo(String driverName) {
		for (int i = 0; i < builtinDrivers.length; ++i) {
			if (builtinDrivers[i].driverName.equals(driverName)) {
				return builtinDrivers[i];
			}
		}
		return null;
	}

	/**
	 * Returning false means the module declines to load, so loadModule returns null. Throwing
	 * means the module should load but cannot.
	 */
	private static boolean testCanLoad(String className, ReadableICAProfile p)
	throws ModuleLoadException {
		
		// For example, a class name ending in "vd.audio.AudioVirtualDriver" gives the short name
		// "AudioVirtualDriver". Its entry has hasCanLoad true, so the code goes on to instantiate
		// the CanLoad class of package "vd.audio".
		final String shortName = className.substring(className.lastIndexOf(".") + 1);
		final DriverLoadingInfo li = lookupDriverLoadingInfo(shortName);
		
		// A built-in driver fails as soon as its archive is missing. One without a CanLoad class
		// is then accepted without further checks.
		if(li != null){
			if (!ProfileSupport.archiveAvailable(p, li.archiveName)) {
				return false;
			}
			if (!li.hasCanLoad) {
				return true;
			}
		}

		final String packageName = className.substring(0, className.lastIndexOf("."));
		Class canLoadClass = null;

		// Every module's load gate is a class named CanLoad in the same package as the driver,
		// created through its no-argument constructor.
		final String classString = null == packageName || packageName.length() == 0? null : packageName + ".CanLoad";

		if(classString == null)
			throw new ModuleLoadException(className);

		Object objCanLoad = null;

		try {
			// Try to load the canLoad handler of the Virtual Driver
			canLoadClass = Class.forName(classString);
			objCanLoad = canLoadClass.newInstance();

			// Check if this is an ICA Client module interface
			if(objCanLoad instanceof BaseCanLoad) {
				BaseCanLoad canLoad = (BaseCanLoad) objCanLoad;

				// shouldLoad false means the profile does not want this module, which is not an
				// error. isLoadable false means the module is wanted but missing something, which
				// is an error.
				if (!canLoad.shouldLoad(p)) {
					return false;
				}

				// A DetailedCanLoad with a non-null reason raises JavaLibraryNotFoundException
				// carrying that reason. Otherwise a ModuleLoadException naming the class is
				// thrown.
				if(!canLoad.isLoadable()) {
					// The module requested a load, but it can't be loaded
					// If it is a detailedCanLoad interface -- then use the information given
					// by getReasonForFailure
					if(canLoad instanceof DetailedCanLoad) {
						String message = ((DetailedCanLoad) canLoad).getReasonForFailure();
						if(message != null)
							throw new JavaLibraryNotFoundException(message);
					}
					throw new ModuleLoadException(className);
				}
			} else if(sdkAvailable) {
				// Must be an SDK virtual channel, so run the sdk testCanLoad
				Boolean sdkLoadResult = (Boolean) sdkTestCanLoad.invoke(null, new Object[]{ objCanLoad, p } );
				if(sdkLoadResult == null)
					return false;
				if(!sdkLoadResult.booleanValue())
					throw new ModuleLoadException(className);

			} else {
				// Unable to load -- not an ICA module, and we don't have the SDK
				throw new ModuleLoadException(className);
			}

		} catch (ClassFormatError cfe) {
			throw new ModuleLoadException(cfe);
		} catch (ModuleLoadException mle) {
			// Rethrown as is, so the generic Exception handler below does not wrap it a second
			// time.
			throw mle;
		} catch (Exception exc) {
			throw new ModuleLoadException(exc);
		} catch (NoClassDefFoundError exc2){
			throw new ModuleLoadException(exc2);
		}

		return true;
	}

	/**
	 * Ordinary modules are returned as instantiated. An SDK virtual channel is first wrapped in an
	 * SDK virtual driver, and is then refused if it claims a reserved stream name. A class that is
	 * not a LoadableICAModule fails at the final cast with a ClassCastException, which is turned
	 * into a ModuleLoadException.
	 */
	private LoadableICAModule makeLoadableICAModule(Class cls) throws ModuleLoadException {

		try {
			Object o = cls.newInstance();

			if(sdkAvailable && sdkVChannelBase.isInstance(o)) {
				// SDK virtual channel: wrap it in an SDK virtual driver via reflection
				o = sdkVDriverConstructor.newInstance(new Object[] { o });
				String streamName = ((VirtualDriver) o).getStreamName();

				// The check runs after wrapping because the stream name comes from the wrapper
				// driver.
				for(int i = 0; i < INTERNAL_VD_STREAM_NAMES.length; ++i) {
					if(streamName.equals(INTERNAL_VD_STREAM_NAMES[i]))
						throw new ModuleLoadException("SDK virtual driver attempting to use illegal stream name (" + streamName + ")");
				}
			}

			return (LoadableICAModule) o;
		} catch (ClassCastException exc) {
			throw new ModuleLoadException(exc);
		} catch (IllegalArgumentException exc) {
			throw new ModuleLoadException(exc);
		} catch (IllegalAccessException exc) {
			throw new ModuleLoadException(exc);
		} catch (InstantiationException exc) {
			throw new ModuleLoadException(exc);
		} catch (InvocationTargetException exc) {
			throw new ModuleLoadException(exc);
		}
	}

	private static final void linkInput(DataProvider lastModule, DataConsumer nextModule) {
		lastModule.setDataConsumer(nextModule);
	}

	private static final void linkOutput(WriteStreamUser nextModule, WriteStream lastModule) {
		nextModule.setWriteStream(lastModule);
	}

	/**
	 * Builds the chain from the last protocol driver: HighThroughputExtractor, then Expander, then
	 * WDDispatcher, then WDStream, which the winstation driver reads. The extractor also gets a
	 * direct reference to the dispatcher and is handed to the driver.
	 */
	private static final void linkWinstationDriverInput(DataProvider pd, WinstationDriver wd, HighThroughputExtractor highThroughput) {
		WDStream readStream = new WDStream();
		WDDispatcher wdd = new WDDispatcher(wd);
		Expander expander = new Expander();

		highThroughput.setDispatcher(wdd);

		pd.setDataConsumer(highThroughput);
		highThroughput.setDataConsumer(expander);
		wd.setHighThroughputExtractor(highThroughput);
		expander.setDataConsumer(wdd);
		wdd.setDataConsumer(readStream);

		wd.setReadStream(readStream);
		wd.setExpander(expander);
	}

	private static final void linkWinstationDriverOutput(WriteStream output, WinstationDriver wd, HighThroughputExtractor hte) {
		wd.setWriteStream(output);
	}

	/**
	 * loadModule returns null when the module declines through its CanLoad, and this is reported
	 * as a load failure, because a stack cannot run without a winstation driver.
	 */
	private WinstationDriver makeWinstationDriver(String className, ReadableICAProfile profile, AutoReconnector autoReconnector) throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
		LoadableICAModule lim = loadModule(className, profile);
		if (lim == null)
			throw new ModuleLoadException(new Exception("Unable to load module for " + className));
		try {
			WinstationDriver wd = (WinstationDriver) lim;
			wd.setICAStack(this);
			wd.setDisplay(display);
			wd.registerAutoReconnector(autoReconnector);
			return wd;
		} catch (ClassCastException exc) {
			throw new ModuleLoadException(exc);
		}
	}

	/**
	 * The transport driver takes its network context from the Display and reports session state
	 * through stateForwarder. That is how changedState learns of login.
	 */
	private TransportDriver makeTransportDriver(String className, ReadableICAProfile profile, AutoReconnector autoReconnector) throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
		LoadableICAModule lim = loadModule(className, profile);
		if (lim == null)
			throw new ModuleLoadException(new Exception("Unable to load module for " + className));
		try {
			TransportDriver td = (TransportDriver) lim;
			td.setAuthenticator(display.getAuthenticator());
			td.setHandler(display.getHandler());
			td.setContext(display.getContext());
			td.registerAutoReconnector(autoReconnector);
			td.addSessionStateListener(stateForwarder);
			return td;
		} catch (ClassCastException exc) {
			throw new ModuleLoadException(exc);
		}
	}

	private ProtocolDriver makeProtocolDriver(String className, ReadableICAProfile profile) throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
		LoadableICAModule lim = loadModule(className, profile);

		if (lim == null)
			throw new ModuleLoadException(new Exception("Unable to load module for " + className));

		try {
			ProtocolDriver pd = (ProtocolDriver) lim;
			return pd;
		} catch (ClassCastException exc) {
			throw new ModuleLoadException(exc);
		}
	}

	/**
	 * When loadModule returns null because the CanLoad declined, the first call on vd throws a
	 * NullPointerException. The RuntimeException handler turns that into a ModuleLoadException, so
	 * makeStack drops a declined optional driver the same way as a failed one.
	 */
	private VirtualDriver makeVirtualDriver(String className, ReadableICAProfile profile, WinstationDriver wd) throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
		try {
			LoadableICAModule lim = loadModule(className, profile);
			VirtualDriver vd = (VirtualDriver) lim;
			vd.addSessionStateListener(stateForwarder);

			vd.setStack(this);
			vd.setDisplay(display);

			return vd;
		} catch (ClassCastException exc) {
			throw new ModuleLoadException(exc);
		} catch (RuntimeException exc) {
			// LinkageError is caught as well, so class-linking errors raised while loading the
			// driver also surface as ModuleLoadException.
			throw new ModuleLoadException(exc);
		} catch (LinkageError exc) {
			// A driver whose native library is absent fails here like any other optional driver.
			throw new ModuleLoadException(exc);
		}
	}

	/**
	 * The order is fixed: testCanLoad, then class lookup, then instantiation, then initialize with
	 * the profile. Null is returned only when testCanLoad declines.
	 */
	private LoadableICAModule loadModule(String className, ReadableICAProfile p)
			throws ModuleLoadException, ModuleException,
			JavaLibraryNotFoundException {

		LoadableICAModule lim = null;
		if (testCanLoad(className, p)) {
			Class cls;
			try {
				cls = Class.forName(className);
			} catch (ClassNotFoundException exc) {
				throw new ModuleLoadException(exc);
			} catch (ClassFormatError exc2) {
				throw new ModuleLoadException(exc2);
			}
			lim = makeLoadableICAModule(cls);

			try {
				// A runtime failure inside the module's own initialize is reported as
				// FatalModuleException, which carries the half-made module.
				lim.initialize(p);
			} catch (RuntimeException e) {
				throw new FatalModuleException(e, lim);
			}

		}

		return lim;
	}

	/**
	 * The loop bound reads vdCount on every pass, so drivers added to the end of the array are
	 * also checked for dependencies of their own. Each class name is loaded at most once, and
	 * later dependents share the instance found in the table.
	 */
	private void resolveVirtualDriverDependencies(ReadableICAProfile profile) throws ModuleLoadException, ModuleException, JavaLibraryNotFoundException {
		Hashtable loadedVirtualDrivers = new Hashtable(vdCount);

		// translate the VD array into a table for easy reference
		for (int i = 0; i < vdCount; i++) {
			VirtualDriver vd = virtualDrivers[i];
			loadedVirtualDrivers.put(vd.getClass().getName(), vd);
		}

		// loop through the VDs, checking for and resolving dependencies
		for (int i = 0; i < vdCount; i++) {
			VirtualDriver vd = virtualDrivers[i];
			String[] dependentClassnames = vd.getDependents();
			for (int j = 0; j < dependentClassnames.length; j++) {
				String classname = dependentClassnames[j];
				VirtualDriver newVD = (VirtualDriver) loadedVirtualDrivers
				.get(classname);
				if (newVD == null) {
					// not yet loaded: load it
					newVD = makeVirtualDriver(classname, profile, winstationDriver);
					// When the array is full it grows by VD_GROWTH_FACTOR. For example, 5 drivers
					// in an array of 5 plus one new dependency gives a new array of 15, with slot
					// 5 filled and vdCount becoming 6.
					if (virtualDrivers.length <= vdCount) {
						// increase the size of the VD array
						VirtualDriver[] newVDs = new VirtualDriver[vdCount + VD_GROWTH_FACTOR];
						System.arraycopy(virtualDrivers, 0, newVDs, 0, vdCount);
						virtualDrivers = newVDs;
					}
					virtualDrivers[vdCount] = newVD;
					vdCount++;
					loadedVirtualDrivers.put(newVD.getClass().getName(), newVD);
				}
				// The dependent is linked whether it was just loaded or found already in the
				// table.
				vd.addDependent(newVD);
			}
		}
	}

	public ICAModule[] getICAModules() {
		// The layout is fixed: winstation driver, transport driver, the protocol drivers, the
		// virtual drivers, then the UI module. For example, pdCount 2 and vdCount 5 give 10 slots,
		// with protocol drivers at 2 to 3, virtual drivers at 4 to 8 and the UI at 9.
		int arraySize = pdCount + 2 + vdCount + 1;
		ICAModule[] ret = new ICAModule[arraySize];

		ret[0] = winstationDriver;
		ret[1] = transportDriver;
		System.arraycopy(protocolDrivers, 0, ret, 2, pdCount);
		System.arraycopy(virtualDrivers, 0, ret, pdCount + 2, vdCount);
		ret[pdCount + 2 + vdCount] = uiModule;

		return ret;
	}

	public void resetProtocolDrivers() {
		for (int i = 0; i < pdCount; ++i) {
			protocolDrivers[i].reset();
		}
	}

	public void enableProtocolDrivers() {
		for (int i = 0; i < pdCount; ++i) {
			protocolDrivers[i].setEnabled(true);
		}
	}

	/**
	 * Synchronized with closeConnection, so a cancel is either seen before anything starts or
	 * happens after startup. Virtual drivers are started before the transport driver.
	 */
	public synchronized void startConnection(boolean enableCancelButton) throws ConnectCancelledException {
		ProgressMonitor pm = this.display.getProgressMonitor();

		if (disconnectRequested) {
			throw new ConnectCancelledException();
		}

		transportDriver.setProgressMonitor(pm);

		// if we have a progress monitor then start up the progress
		if (pm != null) {
			if (enableCancelButton) {
				pm.setCancelEnabled(true);
			}

			String message = Localization.Messages.getString("ENG_PROGRESS_STARTING");
			pm.updateProgress(5, message);
		}

		for (int i = 0; i < vdCount; ++i) {
			virtualDrivers[i].start();
		}

		transportDriver.start();
	}

	public void connectionClosed() {
	}

	/**
	 * Goes over the full array capacity and skips empty slots. Each driver gets up to 500 ms to
	 * end on its own, and drivers still alive then get an interrupt and another 500 ms. Slots of
	 * finished drivers are set to null.
	 */
	public void waitForVDs() {

		// first, give each VD a chance to finish on its own
		for (int i = 0; i < virtualDrivers.length; ++i) {
			if (virtualDrivers[i] != null) {
				try {
					virtualDrivers[i].join(500);
				} catch (InterruptedException ignored) {
				}
				if (!virtualDrivers[i].isAlive()) {
					virtualDrivers[i] = null;
				}
			}
		}

		// then interrupt the ones still running
		for (int i = 0; i < virtualDrivers.length; ++i) {
			if (virtualDrivers[i] != null) {
				// Only drivers still alive after the first pass are interrupted.
				virtualDrivers[i].interrupt();
				try {
					virtualDrivers[i].join(500);
				} catch (InterruptedException ignored) {
				}
				if (!virtualDrivers[i].isAlive()) {
					virtualDrivers[i] = null;
				}
			}
		}
	}

	public void reportCondition(Throwable t, boolean isFatal) {
		display.dialogs.showExceptionDialog(t, !isFatal);
	}

	void addSessionStateListener(SessionStateListener l) {
		stateForwarder.addSessionStateListener(l);
	}

	void removeSessionStateListener(SessionStateListener l) {
		stateForwarder.removeSessionStateListener(l);
	}

	public void addSessionSizeListener(SessionSizeListener l) {
		sizeForwarder.addSessionSizeListener(l);
	}

	void removeSessionSizeListener(SessionSizeListener l) {
		sizeForwarder.removeSessionSizeListener(l);
	}

	/**
	 * Besides setting the flag for the build and start checks, this asks the winstation driver to
	 * end writing, but only while the transport driver thread is alive.
	 */
	synchronized void closeConnection() {
		disconnectRequested = true;
		if (transportDriver != null && transportDriver.isAlive()) {
			winstationDriver.endWriting(null);
		}
	}

	/**
	 * Only one dispatcher may be registered until deregisterHIDDispatcher clears it. Every
	 * non-null virtual driver slot and the winstation driver receive it.
	 */
	void registerHIDDispatcher(HIDDispatcher hid) {
		if (hidDispatcher != null) {
			throw new IllegalStateException("HIDDispatcher already exists");
		}
		hidDispatcher = hid;

		for (int i = 0; i < virtualDrivers.length; i++) {
			VirtualDriver vd = virtualDrivers[i];
			if (vd != null) {
				vd.registerHIDDispatcher(hid);
			}
		}
		winstationDriver.registerHIDDispatcher(hid);

		String[] twiHotkeys = ProfileSupport.getHotkey(profile, 3);
		String windowFocus = twiHotkeys[1];
		String twiPreferred = twiHotkeys[0];
	}

	void deregisterHIDDispatcher() {
		if (hidDispatcher != null) {
			hidDispatcher.unlinkChain();
			hidDispatcher = null;
		}
	}

	public HIDDispatcher getHIDDispatcher() {
		return hidDispatcher;
	}

	public WinstationDriver getWinstationDriver() {
		return winstationDriver;
	}

	public VirtualStream getVirtualStream(String name, int priority, boolean framed) {
		return winstationDriver.getVirtualStream(name, priority, framed);
	}

	/**
	 * Each module is checked against every role interface, so one module can fill several roles. A
	 * second DisplayQuery throws IllegalStateException out of makeStack. For LogoutRequester and
	 * ResolutionChanger, the last module found wins.
	 */
	private void registerDriverHooks() {
		ICAModule[] mods = getICAModules();
		for (int i = 0; i < mods.length; i++) {
			ICAModule m = mods[i];
			if (m instanceof AppLauncher) {
				registerAppLauncher((AppLauncher) m);
			}
			if (m instanceof DisplayQuery) {
				registerDisplayQuery((DisplayQuery) m);
			}
			if (m instanceof LogoutRequester) {
				Log.v("ICAStack", "registering logoutRequester");
				registerLogoutRequester((LogoutRequester) m);
			}
			if (m instanceof ResolutionChanger) {
				registerResolutionChanger((ResolutionChanger) m);
			}
		}
	}

	/**
	 * Inserts before the first launcher with a lower priority, so equal priorities keep
	 * registration order. For example, inserting priority 4 into [5, 3] gives [5, 4, 3], while
	 * inserting 3 gives [5, 3, 3] with the new one last.
	 */
	private void registerAppLauncher(AppLauncher h) {
		int i;
		for (i = 0; i < appLaunchers.size(); i++) {
			AppLauncher l = (AppLauncher) appLaunchers.elementAt(i);
			if (l.getAppLauncherPriority() < h.getAppLauncherPriority()) {
				break;
			}
		}
		appLaunchers.insertElementAt(h, i);
	}

	/**
	 * Launchers are tried from highest priority down, and the first one that returns true ends the
	 * search. If none accepts, the call returns without error.
	 */
	public void launchApp(String name, String workDir, AppLaunchCallback acb)
	throws UnsupportedOperationException {
		if (appLaunchers.size() <= 0) {
			throw new UnsupportedOperationException("No AppLauncher available");
		}

		for (int i = 0; i < appLaunchers.size(); i++) {
			AppLauncher l = (AppLauncher) appLaunchers.elementAt(i);
			if (l.launchApp(name, workDir, acb)) {
				break;
			}
		}
	}

	private void registerLogoutRequester(LogoutRequester m) {
		logoutRequester = m;
	}

	private void registerResolutionChanger(ResolutionChanger m) {
		resChanger = m;
	}

	public void logoutRequest() throws UnsupportedOperationException {
		Log.v("logoutRequest", "STACK logoutRequest");
		if (logoutRequester == null) {
			throw new UnsupportedOperationException(
			"No LogoutRequester available");
		}
		logoutRequester.logoutRequest();
	}

	public boolean isSSLSecured() {
		return transportDriver.isSSLSecured();
	}

	public int getSSLStrength() {
		return transportDriver.getSSLStrength();
	}

	private void registerDisplayQuery(DisplayQuery q) {
		if (displayQuery != null) {
			throw new IllegalStateException("Already have a DisplayQuery");
		}
		displayQuery = q;
	}

	public int getColorMode() {
		return displayQuery.getColorMode();
	}

	public boolean twiOn() {
		return twiMode;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Returns true when the mode is unchanged or the change succeeds, and false when a listener
	 * vetoes it in preDisplayChange. A change to window or full screen mode also dismisses the
	 * progress monitor.
	 */
	public boolean setDisplayMode(int newMode) {
		boolean allowed = true;
		if (newMode != displayMode) {
			DisplayStateEvent evt = new DisplayStateEvent(this, newMode);
			if (displayForwarder.preDisplayChange(evt)) {
				allowed = false;
			} else {
				displayMode = newMode;
				displayForwarder.dispatchEvent(evt);
				if ((displayMode == 1)
						|| (displayMode == 3)) {
					dismissProgress();
				}
			}
		}
		return allowed;
	}

	public void setResolution(CtxDimension d) {
		if (resChanger != null) {
			resChanger.setResolution(d);
		}
	}

	/**
	 * From window mode, TWI takes precedence over full screen. Full screen needs the profile
	 * setting or setAlwaysSupportFullscreen, and with neither the call does nothing. From mode 0,
	 * newMode stays 0 and setDisplayMode sees no change.
	 */
	public void toggleDisplayMode() {
		int newMode = 0;

		// 1 = window, 2 = TWI, 3 = full screen
		switch (displayMode) {
		case 1:
			if (twiOn()) {
				newMode = 2;
			} else if (fullScreen || allowFullScreen) {
				newMode = 3;
			} else {
				return;
			}
			break;

		case 2:
		case 3:
			newMode = 1;
			break;
		}

		setDisplayMode(newMode);
	}

	/**
	 * At login the mode is chosen with the same precedence as in toggleDisplayMode. Only a vetoed
	 * full screen request falls back to window mode; a vetoed TWI or window request leaves the
	 * mode unchanged.
	 */
	public void changedState(SessionStateEvent evt) {
		// 3 = logged in
		if (evt.getNew() == 3) {
			int mode = 0;
			if (twiOn()) {
				mode = 2;
			} else if (fullScreen) {
				mode = 3;
			} else {
				mode = 1;
			}
			if (!setDisplayMode(mode)) {
				if (mode == 3) {
					setDisplayMode(1);
				}
			}
		}
	}

	public void addDisplayStateListener(DisplayStateListener ds) {
		displayForwarder.addDisplayStateListener(ds);
	}

	public void removeDisplayStateListener(DisplayStateListener ds) {
		displayForwarder.removeDisplayStateListener(ds);
	}

	public CtxDimension getMaximumSessionSize() {
		return this.display.canvas.getMaximumSessionSize();
	}

	public CtxDimension getMinimumSessionSize() {
		return this.display.canvas.getMinimumSessionSize();
	}

	/**
	 * In TWI mode the canvas is not asked. twiDimension is returned instead, and it starts as
	 * null.
	 */
	public CtxDimension getPreferredSessionSize() {
		if (twiOn()) {
			return twiDimension;
		} else {
			return this.display.canvas.getPreferredSessionSize();
		}
	}

	// default
	void addLoginObserver(Observer o) {
		loginObserver.addObserver(o);
	}

	// default
	void removeLoginObserver(Observer o) {
		loginObserver.deleteObserver(o);
	}

	/**
	 * Storing the server name is the signal that login is complete, so login observers are
	 * notified each time that key is set.
	 */
	public void setClientData(String name, byte[] data) {
		clientData.put(name, data);
		if (name.equals(CLIENT_DATA_SERVERNAME)) {
			loginObserver.loggedIn();
		}
	}

	public String getUserName() {
		return getClientDataString(CLIENT_DATA_USERNAME);
	}

	public String getDomain() {
		return getClientDataString(CLIENT_DATA_DOMAIN);
	}

	public String getServerName() {
		return getClientDataString(CLIENT_DATA_SERVERNAME);
	}

	/**
	 * Decodes up to the first zero byte, or the whole array if there is none. For example, bytes
	 * {'A','B',0,'C'} decode only the first two bytes to "AB". An absent key gives null.
	 */
	private String getClientDataString(String which) {
		byte[] b = (byte[]) clientData.get(which);
		if (b != null) {
			for (int i = 0; i < b.length; i++) {
				if (b[i] == 0) {
					return readServerEncodedString(b, 0, i);
				}
			}
			return readServerEncodedString(b, 0, b.length);
		}
		return null;
	}

	public boolean isReliable() {
		return transportDriver.isReliable();
	}

	public void setTWILoggedOn() {
		twiLoggedOn = true;
	}

	public boolean getTWILoggedOn() {
		return twiLoggedOn;
	}

	/**
	 * Uses the encoding the winstation driver reports for the server. If Java does not support
	 * that encoding name, the platform default charset is used instead.
	 */
	private String readServerEncodedString(byte[] b, int start, int len) {
		String s = null;
		try {
			String enc = winstationDriver.getServerEncoding();
			s = new String(b, start, len, enc);
		} catch (UnsupportedEncodingException e) {
			s = new String(b, start, len);
		}
		return s;
	}

	void setPauseDisplay(boolean val) {
		winstationDriver.setPauseDisplay(val);
	}

	/**
	 * Called for the progress monitor's cancel action registered in the constructor.
	 */
	public void actionPerformed(CtxActionEvent e) {
		closeConnection();
	}
}
