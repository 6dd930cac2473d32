package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.gui.AndroidDialogManager;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.SSLConfig;
import com.pelvaro.client.io.net.ip.SSLLibraryException;
import com.pelvaro.client.util.ReflectionUtilities;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * A proxy implementation that implements the SSL protocol
 * using an external SSL SDK loaded by reflection.
 */
public class SSLProxy extends Proxy {

	/**
	 * Reflection handles are static and shared by every SSLProxy. They are loaded once.
	 */
	private static Class socketFactoryClass;
	private static Class modelClass;
	private static Class sslExceptionClass;

	private static Method getOverHeadMethod = null;
	private static Method socketFromSocketMethod;

	private static boolean doneOnce = false;

	private final Object connectionModel;
	private final ConnectionStartupListener csl;
	
	private final SSLConfig sslConfig;

	public SSLProxy (SSLConfig sslConfig, 
			String proxyHost,
			ConnectionStartupListener csl) throws IOException {
		// Host comes from the config unless it says to use the default, in which case the caller's
		// host is used. Port always comes from the config.
		super (new HostPort(!sslConfig.defaultProxyHost()? sslConfig.getProxyHost() : proxyHost, sslConfig.getProxyPort()));
		if (!doneOnce) {
			setupClasses();
			AndroidDialogManager.setupClasses();
		}
		// Reached only if setupClasses returned normally, so a failed load is retried on the next
		// construction.
		doneOnce	 = true;
		this.sslConfig = sslConfig;
		this.connectionModel = sslConfig.getConnectionModel();
		this.csl = csl;
	}

	/**
	 * Setups the class instance variables for dynamic loading and usage
	 * of the external SSL SDK and in particular the interface to same.
	 * 
	 * Don't try and setup this with class casting or anything else statically 
	 * as this introduces a dependency on the presence of the SSL libraries
	 * on the client.  
	 * @throws SSLLibraryException 
	 */
	private static void setupClasses() throws SSLLibraryException {
		String block = "com.pelvaro.sdk.jsse.SocketFactory";
		socketFactoryClass = ReflectionUtilities.getClass(block);
		
		// Sanity check to ensure the library was actually loaded. 
		if( socketFactoryClass == null ) {
		    // Only the factory class is checked here. The other lookups' results are used
		    // unchecked.
		    throw new SSLLibraryException( "EXC_LIBRARY_NOT_AVAILABLE", null );
		}

		block = "com.pelvaro.sdk.jsse.ConnectionModel";
		modelClass = ReflectionUtilities.getClass(block);

		block = "com.pelvaro.sdk.jsse.CitrixSSLException";
		sslExceptionClass = ReflectionUtilities.getClass(block);
		
		Class[] params = { Socket.class, modelClass };
		socketFromSocketMethod = ReflectionUtilities.getMethod(socketFactoryClass, "createSslSocket", params);

		getOverHeadMethod = ReflectionUtilities.getMethod(socketFactoryClass,
				"getFramingOverhead",
				new Class [] {Socket.class});
	}

	public Socket connect (Socket s, HostPort entryPoint, ConnectionStartupListener csl) throws ProxyException {		
		Socket tunnel;
		
		// Configure the SSL socket for the required host and port
		sslConfig.setFinalHostPort(entryPoint);

		// Invoke the SSL Socket connect method
		try {
			Object params[] = {s, connectionModel};
			tunnel = (Socket)(socketFromSocketMethod.invoke(socketFactoryClass, params));
			// If the ssl proxy asks to be notified about the ssl overhead being added
			if (csl != null){
				Integer overhead = (Integer)(getOverHeadMethod.invoke(socketFactoryClass, new Object [] {tunnel}));
				csl.sslOverheadSet(overhead.intValue());
			}
		}
		catch (InvocationTargetException e)
		{
			// The SDK's own exception becomes an SSL error. Anything else, or an unloaded
			// exception class, is reported as an invalid library.
			Throwable t = e.getCause();
			if (sslExceptionClass != null && sslExceptionClass.isInstance(t))
				throw new ProxyException("EXC_SSL_ERROR", t, (String)null);
			else
				throw new ProxyException("EXC_LIBRARY_INVALID", t, (String)null);
		}
		catch (IllegalAccessException e)
		{
			throw new ProxyException("EXC_LIBRARY_INVALID", e, (String)null);
		}

		return tunnel;
	}
	
}
