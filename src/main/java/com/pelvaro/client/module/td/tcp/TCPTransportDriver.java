/*
 * Transport driver that opens a TCP connection to the server named in the profile, then moves raw
 * bytes between the socket streams and the inherited transport driver logic. initialize must run
 * first, since it stores the profile and builds the ConnectionConfig that connect reads. connect
 * may resolve a host name through a browse library loaded by reflection, which can also change the
 * port, SSL proxy and CGP endpoint. The socket factory then opens the link and reports back
 * through the ConnectionStartupListener callbacks. After that, pumpData reads incoming packets and
 * sendData writes outgoing ones until stopReceiving or close ends the streams.
 */
package com.pelvaro.client.module.td.tcp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.client.Localization;
import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ProfileSupport;
import com.pelvaro.client.icaprofile.ReadWriteICAProfile;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.net.ip.ConnectionConfig;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.SSLConfig;
import com.pelvaro.client.io.net.ip.TCPSocketFactory;
import com.pelvaro.client.io.net.ip.proxy.CGPProxy;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.session.SessionStateEvent;
import com.pelvaro.client.util.ReflectionUtilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class TCPTransportDriver extends TransportDriver implements ConnectionStartupListener {

	private static final ModuleParameters TCPTD_MODULE_PARAMETERS;
	/**
	 * Default outbound buffer size. getOutBufLength returns this until setMTU swaps in the value
	 * read from the profile.
	 */
	private static final int    TD_OUTBUFLENGTH    = 1460;
	/**
	 * Size of the buffer each pumpData call reads into, so one read delivers at most this many
	 * bytes.
	 */
	private static final int    MAX_ICA_PACKET     = 4240;

	/**
	 * Last fallback port, used when neither the Address string nor either ICAPortNumber setting
	 * gives a positive port.
	 */
	private static final int    DEFAULT_PORT       = 1494;
	static {
		TCPTD_MODULE_PARAMETERS =
			new ModuleParameters("TCP/IP", 5, 1, 2, null, null, null, 0, 1);
	}

	/**
	 * Volatile, so streams set by connect or cleared by close are seen by other threads that read
	 * them.
	 */
	private volatile InputStream  input;
	private volatile OutputStream output;
	private          Socket       socket;
	private          int          gPotentialOutBufLength;
	private          byte[]       clientAddress;
	/**
	 * Progress percentage for the next connectAttempt callback; 0 means only the progress label is
	 * updated.
	 */
	private          int          nextConnectProgress = 0;
	private          CGPProxy     cgpProxy;
	private          String       serverAddress       = null;
	private          int          outbufLength        = TD_OUTBUFLENGTH;
	/**
	 * Set by initialize and cleared at the end of connect once the socket is open.
	 */
	private volatile ReadableICAProfile profile;

	private          Class        browserFactoryClass;
	private          Method       resolveNameMethod;

	public TCPTransportDriver() {
		super(TCPTD_MODULE_PARAMETERS, "ICA Transport Driver - TCP");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.pelvaro.client.module.td.TransportDriver#initialize(com.pelvaro.client
	 * .icaprofile.ReadableICAProfile)
	 */
	@Override
	public void initialize(ReadableICAProfile profile) {
		if (profile == null) {
			throw new IllegalArgumentException();
		}
		connectionConfig = new ConnectionConfig(profile);
		this.profile = profile;

		// Read now but applied only when setMTU is called.
		gPotentialOutBufLength = profile.getIntProperty("global", "TCP/IP", "OutBufLength", 10, TD_OUTBUFLENGTH);
	}

	@Override
	protected final void connect() throws IOException {

		Socket tcpSocket = null;
		Log.i("vpn", "TCPTransportDriver connect" );
		// Port and address both come from the profile's Address value, which must be present; see
		// getHostPort for the port fallbacks.
		int    port      = getHostPort(profile);
		String address   = getHostAddress(profile);
		Log.i("vpn", new StringBuilder("address").append(address).toString() );
		Log.i("vpn", new StringBuilder("port").append(port).toString() );
		String browserAddress = profile.getStringProperty("HttpBrowserAddress", "!");

		// Name resolution through the browse library runs only for a non-dotted-quad address, and
		// only when HttpBrowserAddress is set to something other than "!".
		if (!Util.isDottedQuad(address) && !browserAddress.equals("!")) {
			try {
				// A missing archive or class is reported as BrowseLibraryException, which is
				// caught below and only logged, so connect goes on with the unresolved name.
				if (!ProfileSupport.archiveAvailable(profile, "JICA-browseN.jar")) {
					throw new BrowseLibraryException("BROWSE_LIBRARY_NOT_FOUND");
				}

				browserFactoryClass = ReflectionUtilities.getClass("com.pelvaro.client.browse.BrowserFactory");
				if (browserFactoryClass == null) {
					throw new BrowseLibraryException("BROWSE_LIBRARY_NOT_FOUND");
				}
				resolveNameMethod = ReflectionUtilities.getMethod(browserFactoryClass, "resolveName",
					new Class[] {
						String.class, ReadableICAProfile.class, ConnectionConfig.class, ConnectionStartupListener.class
					});
				// resolveName is invoked as a static method, so the first argument is ignored.
				// This driver is passed as the listener for progress callbacks.
				AddressData resolvedAddress =
					(AddressData) resolveNameMethod.invoke(browserFactoryClass,
						address, profile, connectionConfig,
						this);

				SSLConfig oldSSL = connectionConfig.getSSLConfig();
				// The resolved SSL proxy only replaces a default proxy host, and a resolved port
				// of 0 becomes 443.
				if (oldSSL.defaultProxyHost()) {
					String newSSLAddress = resolvedAddress.sslAddress;
					if (newSSLAddress != null && !newSSLAddress.equals("")) {
						oldSSL.setProxyHost(newSSLAddress);
						oldSSL.setProxyPort(resolvedAddress.sslPort != 0 ? resolvedAddress.sslPort : 443);
					}
				}
				HostPort oldCgpHostPort = connectionConfig.getCgpHostPort();
				// A resolved CGP endpoint is used only when no CGP host is already configured.
				if (Util.isEmpty(oldCgpHostPort.host) && resolvedAddress.cgpAddress != null) {
					connectionConfig.setCgpHostPort(new HostPort(resolvedAddress.cgpAddress, resolvedAddress.cgpPort, false));
				}

				serverAddress = resolvedAddress.address;
				// When the browse returns a different server, progress jumps to 30 with a message
				// naming both addresses. The port changes only if the resolved one is positive.
				if (serverAddress != null && !serverAddress.equals(address)) {
					String[] progressArgs =
					{
						address, serverAddress
					};

					ResourceBundle messages = Localization.Messages;
					String         progressString =
						messages.getString("ENG_PROGRESS_FOUND_SERVER");
					String progressMessage =
						MessageFormat.format(progressString, progressArgs);
					updateProgress(30, progressMessage);
					address = serverAddress;
					int newPort = resolvedAddress.port;
					if (newPort > 0) {
						port = newPort;
					}
				}
			} catch (SecurityException e) {
				warn(e);
			} catch (InvocationTargetException e) {
				// The browse error is unwrapped. An UnknownBrowserProtocolException aborts
				// connect, while other causes are logged and connect continues with the original
				// address.
				Throwable t = e.getCause();
				Class unknownBrowserProtocol =
					ReflectionUtilities.getClass(
						"com.pelvaro.client.browse.UnknownBrowserProtocolException");
				if (unknownBrowserProtocol != null
					&& unknownBrowserProtocol.isInstance(t)) {
					throw (IOException) t;
				} else {
					if (t instanceof BrowseFailedException
						&& !"unspecified".equals(t.getMessage())) {
						// Kept in the inherited field unless its message is "unspecified". It is
						// cleared only after makeSocket returns, so it stays set if the socket
						// attempt fails.
						browseFailedException = (BrowseFailedException) t;
					}
					warn(t);
				}
			} catch (IllegalAccessException e) {
				warn(e);
			} catch (BrowseLibraryException e) {
				warn(e);
			}
		}
		// The first connectAttempt callback from the socket factory reports 35 percent; later ones
		// only change the label.
		nextConnectProgress = 35;
		if (autoReconnector != null) {
			ReadWriteICAProfile reconnectProfile = autoReconnector.getProfile();
			if (reconnectProfile != null) {
				// The reconnect profile gets the already resolved address and port, plus
				// HttpBrowserAddress "!", so a reconnect skips the browse step above.
				reconnectProfile.putProperty("Address",
					address + ":" + port);
				reconnectProfile.putProperty("BrowserProtocol", "HTTPonTCP");
				reconnectProfile.putProperty("HttpBrowserAddress", "!");
				SSLConfig ssl = connectionConfig.getSSLConfig();
				// SSLEnable records the current proxy host and port, or "*" when the proxy host is
				// "*".
				if (!"*".equals(ssl.getProxyHost())) {
					reconnectProfile.putProperty("SSLEnable",
						ssl.getProxyHost() + ":" + ssl.getProxyPort());
				} else {
					reconnectProfile.putProperty("SSLEnable", "*");
				}
			}
		}
		tcpSocket =
			TCPSocketFactory.makeSocket(address, port, connectionConfig,
				getAuthenticator(), this);

 		Log.i("vpn", new StringBuilder("tcpSocket  ").append(tcpSocket).toString());
		browseFailedException = null;
		socket  = tcpSocket;
		// connect reads profile at its start, so it needs initialize to set the profile again
		// before it can run another time.
		profile = null;
		// Needs socket assigned just above, since setClientAddress reads its port.
		setClientAddress();
		input  = socket.getInputStream();
		output = socket.getOutputStream();

		notifyConnected();

	}

	/**
	 * Sends a state event with code 2 to the listener, if one is set.
	 */
	private void notifyConnected() {
	   if (stateListener != null) {
	        SessionStateEvent evt = new SessionStateEvent(this, 2);
	        stateListener.changedState(evt);
	   }
	}

	private static String getHostAddress(ReadableICAProfile profile) {
		return getAddress(profile.getStringProperty("Address", null));
	}

	private static int getHostPort(ReadableICAProfile profile) {
		String hostAddress = profile.getStringProperty("Address", null);
		int port = getPort(hostAddress);
		if (port <= 0) {
			port = profile.getIntProperty("ICAPortNumber", 10, 0);
			port = port > 0
				? port
				: profile.getIntProperty("global", "TCP/IP",
					"ICAPortNumber", 10,
					DEFAULT_PORT);
		}
		return port;
	}

	/**
	 * Returns 0 for no colon, a trailing colon or a non-numeric suffix, which makes getHostPort
	 * fall back.
	 */
	private static int getPort(String addressAndPort) {
		int colonPos = addressAndPort.lastIndexOf(':');
		if (colonPos >= 0 && colonPos < addressAndPort.length() - 1) {
			String portStr = addressAndPort.substring(colonPos + 1);
			try {
				return Integer.parseInt(portStr);
			} catch (NumberFormatException ignored) {

			}
		}
		return 0;
	}

	/**
	 * Unlike getPort, this cuts at any last colon, so "srv:" and "srv:abc" both give "srv".
	 */
	private static String getAddress(String addressAndPort) {
		int colonPos = addressAndPort.lastIndexOf(':');
		if (colonPos >= 0) {
			return addressAndPort.substring(0, colonPos);
		}
		return addressAndPort;
	}

	@Override
	public void stopReceiving(Throwable ex) {
		// Shutting down input makes further reads on the socket return end of stream, which
		// pumpData reports as EOFException. Errors, and sockets that do not support half-close,
		// are ignored.
		Socket s = socket;
		super.stopReceiving(ex);

		if (s != null) {
			try {
				s.shutdownInput();
			} catch(IOException ex2) {
				// ignored
			} catch(UnsupportedOperationException ex3) {
				// ignored
			}
		}
	}

	@Override
	public String getAddress() {
		return serverAddress;
	}

	@Override
	public final int getOutBufLength() {
		return outbufLength;
	}

	@Override
	public final int getClientAddressFamily() {
		return 2;
	}

	@Override
	public final byte[] getClientAddress() {
		return clientAddress;
	}

	@Override
	public final boolean isSSLSecured() {
		return connectionConfig.isSSLEnabled();
	}

	@Override
	public final int getSSLStrength() {
		// Reports a fixed 128 whenever SSL is enabled in the connection config, otherwise -1.
		return isSSLSecured() ? 128 : -1;
	}

	/**
	 * Builds a 20-byte array holding the socket's port big-endian in bytes 0 and 1, so port 1494
	 * gives 0x05 and 0xD6, followed by the four bytes of the local host address. The remaining
	 * bytes stay zero, and the address bytes also stay zero if the local host can't be resolved.
	 */
	private final void setClientAddress() {
		int  localPort    = socket.getPort();
		byte localAddress[] =
		{
			(byte) (localPort >>> 8), (byte) localPort
		};
		byte[] clientAddr = new byte[20];

		try {
			System.arraycopy(localAddress, 0, clientAddr, 0, 2);
			System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, clientAddr, 2, 4);
		} catch (UnknownHostException ingored) {

		}

		clientAddress = clientAddr;
	}

	@Override
	public final void setMTU() {
		// Switches from the 1460 default to the OutBufLength value read in initialize.
		outbufLength = gPotentialOutBufLength;
	}

	@Override
	protected boolean shouldReconnect(Throwable e) {
		// BindException is a SocketException subclass, so it is excluded explicitly. Other socket
		// errors and unknown hosts trigger a reconnect.
		return (e instanceof SocketException || e instanceof UnknownHostException)
			&& !(e instanceof BindException);
	}

	@Override
	public void connectInit(String source) {
		ResourceBundle messages = Localization.Messages;
		// source is a resource key, not display text.
		updateProgressLabel(messages.getString(source));
	}

	@Override
	public void connectAttempt(String dest) {

		String[] progressArgs =
		{
			dest
		};
		ResourceBundle messages = Localization.Messages;
		String         progressString = messages.getString("ENG_PROGRESS_CONTACTING");
		String         progressMessage = MessageFormat.format(progressString, progressArgs);

		// Reset to 0 after one use, so the progress value is reported only once.
		if (nextConnectProgress != 0) {
			updateProgress(nextConnectProgress, progressMessage);
			nextConnectProgress = 0;
		} else {
			updateProgressLabel(progressMessage);
		}
	}

	@Override
	public void connectFailed() {

	}

	@Override
	public void connectSuccess() {

	}

	@Override
	public void sslOverheadSet(int sslOverhead) {
		this.sslOverhead = sslOverhead;
	}

	@Override
	public void reliabilitySet(CGPProxy proxy) {

		// A CGP proxy marks the link reliable; null clears both the flag and the proxy.
		reliable = proxy != null;
		cgpProxy = proxy;
	}

	@Override
	protected void setStopped() {
		super.setStopped();
		if (cgpProxy != null) {
			// Keeps the CGP proxy from reconnecting a session that has been stopped.
			cgpProxy.disableReconnect();
		}
	}

	@Override
	protected void pumpData() throws Exception {
		if (input == null) {
			throw new EOFException("Connection ended");
		}

		// A fresh buffer is used for each read, and only the first length bytes are handed on.
		byte[] buffer = new byte[MAX_ICA_PACKET];
		int    length = input.read(buffer, 0, MAX_ICA_PACKET);
		// A return of -1, at end of stream or after stopReceiving shuts input down, becomes
		// EOFException, as does a null input after close.
		if (length < 0) {
			throw new EOFException("Connection ended");
		}
		dataArrived(buffer, 0, length);
	}

	@Override
	protected void sendData(byte[] data, int offset, int length)
		throws IOException {
		output.write(data, offset, length);
		// Flushed on every call, so buffered bytes are not held back between packets.
		output.flush();
	}

	@Override
	protected void close() throws IOException {
		// Input shutdown, output shutdown, socket close and input close share one try, while
		// output close runs in its own try so it still happens. The last IOException seen is
		// thrown after both streams are nulled, so pumpData then fails with EOFException.
		IOException ioe = null;

		try {
			if (socket != null) {
				if (!socket.isInputShutdown()) {
					socket.shutdownInput();
				}
				if (!socket.isOutputShutdown()) {
					socket.shutdownOutput();
				}
				socket.close();
			}
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			ioe = e;
		} catch (UnsupportedOperationException ex2) {
			// ignored
		}
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
			ioe = e;
		} catch (UnsupportedOperationException ex3) {
			// ignored
		}

		input  = null;
		output = null;

		if (ioe != null) {
			throw ioe;
		}
	}

	@Override
	public Context getContext() {
		return m_context;
	}

	@Override
	public Handler getHandler() {
		return m_handler;
	}
}
