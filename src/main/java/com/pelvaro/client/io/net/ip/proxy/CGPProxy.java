/*
 * Wraps a socket that already reaches the CGP proxy through a lower proxy chain in a CGPSocket,
 * passing the security ticket bytes and a Reconnector for this proxy. When the CGP layer reports a
 * dropped link, the Reconnector redials the proxy host through the same lower chain once per
 * second until it gets a socket or the time-to-live runs out. It posts toast messages on the
 * listener's handler as it goes. The toast is created by the first runnable in reconnectSocket and
 * reused by the later ones. disableReconnect sets a flag that makes shouldReconnect refuse every
 * exception.
 */
package com.pelvaro.client.io.net.ip.proxy;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.tallenia.emass.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.ProxyChain;
import com.pelvaro.client.io.net.ip.TCPSocketFactory;
import com.pelvaro.sdk.cgp.CGPReconnector;
import com.pelvaro.sdk.cgp.CGPSocket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A proxy implementation that implements the CGP protocol.
 */
public class CGPProxy extends Proxy {

	private final ProxyChain		lowerChain;	
	private boolean  	reconnectDisabled;
	private int 		timeToLive;	// Reconnect time-out period in milliseconds.
	private final static int CONNECT_DELAY = 1000;
	private byte []securityTicketData;

	public CGPProxy (String proxyHost, int proxyPort,
			 ProxyChain lowerChain, // The layer UNDER CGP
			 ConnectionStartupListener csl,
			 int timeToLive,                   //  Reconnect time-out period in seconds
			 String securityTicket) throws IOException
	{
		super (new HostPort(proxyHost, proxyPort));
		// The argument is in seconds and is stored in milliseconds, so 30 becomes 30000.
		this.timeToLive	 = timeToLive * 1000;			
		this.lowerChain	 = lowerChain;
		// When Util.isEmpty reports the ticket as empty, securityTicketData stays null and that
		// null is what CGPSocket receives.
		if (!Util.isEmpty(securityTicket)) {
		    try {
		        securityTicketData = securityTicket.getBytes(Platform.getEncodingFor("UTF8"));
		    }
		    catch (UnsupportedEncodingException e)
		    {
		        // If the UTF-8 lookup fails, the platform default charset encodes the ticket
		        // instead.
		        securityTicketData = securityTicket.getBytes();
		    }
		} 
	}
	

	public Socket connect (Socket baseSocket, HostPort entryPoint, ConnectionStartupListener csl) throws ProxyException {		

		try {
			// The CGP target is the loopback host with the entry point's port; entryPoint.host is
			// not used here.
			Socket cgpsocket = new CGPSocket(baseSocket, "127.0.0.1",
					  				entryPoint.port,
					  				new Reconnector(csl.getHandler(), csl.getContext()),
					                securityTicketData);
			// The listener is told about reliability only after the CGPSocket has been built
			// without an IOException.
			csl.reliabilitySet(this);
			return cgpsocket;
		} catch (IOException e) {
			throw new ProxyException("PRXY_TUNNEL_ERROR", e, "PRXY_CGP_ERROR");
		}
	}


	public void disableReconnect() {
		// Once set, the flag is never cleared in this class.
		reconnectDisabled = true;
	}

		
	/**
	 * A non-static inner class, so it reads the outer instance's timeToLive, proxyHostPort,
	 * lowerChain and reconnectDisabled.
	 */
	class Reconnector implements CGPReconnector {
		
		private Handler   	m_handler;
		private Context  	m_context;
		private Toast   		m_Toast;

		public Reconnector(Handler h, Context c) {
			m_handler = h;
			m_context = c;
		}
		
		
		/**
		 * Called to attempt a reconnect of the socket.
		 */
		public Socket reconnectSocket() throws IOException {

		Socket s;
		s = null;

		Log.v("reconnectSocket", "entry");

		// Display a toast message.
		m_handler.post(new Runnable(){
			   public void run() {
				   // m_Toast is assigned here on the handler's thread, and the later runnables
				   // call methods on this same object.
				   m_Toast = Toast.makeText(m_context, m_context.getString(R.string.cgpNetworkProblemToast), Toast.LENGTH_LONG);
				   m_Toast.setDuration(Toast.LENGTH_LONG);
				   m_Toast.show();
			   }
			});
		
		long time = System.currentTimeMillis();
		// The wait happens before each attempt. With timeToLive 30000 and CONNECT_DELAY 1000, the
		// first try is made after about 1 s and there are roughly 30 tries. If timeToLive is 0,
		// the loop never runs and null is returned.
		while( s==null && (System.currentTimeMillis() - time) < timeToLive){
			try {
				Thread.sleep(CONNECT_DELAY);
				Log.v("reconnectSocket", "Attempting reconnect");
				// Opens a new connection to the CGP proxy itself through the lower chain, not to
				// the entry point.
				s = TCPSocketFactory.makeSocket (
						proxyHostPort, lowerChain, null, null);

				// Runs only when makeSocket returned without throwing, to show the existing toast
				// again.
				m_handler.post(new Runnable(){
					   public void run() {
						   m_Toast.show();
					   }
				});
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			 catch (InterruptedException e) {
				// Restores the interrupt flag and stops retrying, so s stays null unless an
				// earlier attempt set it.
				Thread.currentThread().interrupt();
				break;
			}
			 catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	
	/**
	 * Called when the reconnect succeeded.
	 */
	public void reconnectSucceeded() {
		Log.v("reconnectSucceeded", "CGP reconnect succeeded");
		
		// Change the toast message to reflect the change.
		m_handler.post(new Runnable(){
			  public void run() {
				  m_Toast.cancel();
				  m_Toast.setText(R.string.cgpNetworkFixedToast);
				  m_Toast.show();
			  } 
			 });
	}
	
	
	/**
	 * Called when the reconnect timed-out.
	 */
	public void reconnectFailed() {
		Log.v("reconnectSucceeded", "CGP reconnect failed");
		
		// Change the toast message to reflect the change.
		m_handler.post(new Runnable(){
			  public void run() {
				  m_Toast.cancel();
				  m_Toast.setText(R.string.cgpNetworkNotFixedToast);
				  m_Toast.show();
			  } 
			 });
	}

	
	public boolean shouldReconnect(Exception e) {
		// SocketException and UnknownHostException are already subclasses of IOException.
		// BindException is also an IOException subclass, so it must be excluded explicitly. A
		// ConnectException gives true and a BindException gives false.
		return (!reconnectDisabled && 
				(e instanceof IOException ||
				 e instanceof SocketException ||
				 e instanceof UnknownHostException) &&
				 !(e instanceof BindException));
	}

} 
}
