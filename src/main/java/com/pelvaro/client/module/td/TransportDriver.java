package com.pelvaro.client.module.td;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.client.Localization;
import com.pelvaro.client.SystemExitManager;
import com.pelvaro.client.gui.ProgressMonitor;
import com.pelvaro.client.icaprofile.ReadWriteICAProfile;
import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.ConnectionCancelledException;
import com.pelvaro.client.io.net.ip.ConnectionConfig;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.RunnableICAModule;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.td.tcp.BrowseFailedException;
import com.pelvaro.client.session.SessionStateEvent;
import com.pelvaro.client.session.SessionStateListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;

/**
 * Common base for the transport drivers. Handles the connection,
 * the ICA detect handshake and passing received data to the consumer.
 */
public abstract class TransportDriver extends RunnableICAModule
  implements DataProvider, WriteStream
{

  private static final int READ_TIMEOUT = 20;

  /**
   * Order: connect, wait for the server's detect string, echo it and wait for non-detect data,
   * then connected.
   */
  private static final int STATE_UNCONNECTED = 0;
  private static final int STATE_WAITING_FOR_ICADETECT = 1;
  private static final int STATE_WAITING_FOR_NON_ICADETECT = 2;
  private static final int STATE_CONNECTED = 3;
  private static final int STATE_DISCONNECTED = 4;

  public static final int TD_AF_UNSPEC = 0;
  public static final int TD_AF_UNIX = 1;
  public static final int TD_AF_INET = 2;
  public static final int TD_AF_IMPLINK = 3;
  public static final int TD_AF_PUP = 4;
  public static final int TD_AF_CHAOS = 5;
  public static final int TD_AF_NS = 6;
  /**
   * These are aliases: TD_AF_IPX equals TD_AF_NS, and TD_AF_OSI equals TD_AF_ISO.
   */
  public static final int TD_AF_IPX = 6;
  public static final int TD_AF_ISO = 7;
  public static final int TD_AF_OSI = 7;
  public static final int TD_AF_ECMA = 8;
  public static final int TD_AF_DATAKIT = 9;
  public static final int TD_AF_CCITT = 10;
  public static final int TD_AF_SNA = 11;
  public static final int TD_AF_DECnet = 12;
  public static final int TD_AF_DLI = 13;
  public static final int TD_AF_LAT = 14;
  public static final int TD_AF_HYLINK = 15;
  public static final int TD_AF_APPLETALK = 16;
  public static final int TD_AF_NETBIOS = 17;

  protected Authenticator authenticator;
  protected ConnectionConfig connectionConfig;
  
  protected SessionStateListener stateListener; 
  protected ProgressMonitor progress;

  private int state = STATE_UNCONNECTED;
  
  private volatile boolean stopped = false;

  private volatile DataConsumer consumer;

  private volatile Throwable reasonToStop;

  private boolean ourInterrupt;

  /** true if we have sent the write EOF message */
  private volatile boolean writeClosed = false;

  /** Whether this class can be used for reconnects */
  private boolean allowReconnect;

  /** How many bytes of the ICA detect header we've seen */
  private int icaDetectByteCount = 0;

  /** The value of the ICA detect header we've seen so far */
  private byte[] icaDetectHeader = new byte[6];

  /**
   * The server must send these six bytes first; the same bytes are then sent back.
   */
  private static final byte[] ICA_DETECT_STRING = new byte[]{127, 127, 73, 67, 65, 0};

  /**
   * The overhead required by SSL for packet encryption in
   * bytes.
   * @see getSSLOverhead
   */
  protected int sslOverhead;

  /**
   * True iff this transport is reliable (TCP-like).
   * @see TransportDriver#isReliable
   */
  protected boolean reliable = false;

  /**
   * If set, reported instead of the IOException that ended the connection.
   */
  protected BrowseFailedException browseFailedException = null;

  /**
   * The autoreconnector for this session.  Null if reconnects aren't wanted.
   */
  protected AutoReconnector autoReconnector = null;

  /**
   * The session's profile, stored when in a reconnectable state.  Only
   * valid after the header has been moved onto the WD chain, and
   * only if autoreconnection is a possibility.
   */
  private ReadWriteICAProfile reconnectProfile;

  protected TransportDriver(ModuleParameters params, String threadName)
  {
    super(params, threadName);
    SystemExitManager.addObject(this);
  }

  protected Handler m_handler;
  protected Context m_context;
  public void setHandler(Handler handler)
  {
      m_handler = handler;
  }
  public void setContext(Context context)
  {
      m_context = context;
  }
  
  public void setAuthenticator(Authenticator auth)
  {
    authenticator = auth;
  }
  protected Authenticator getAuthenticator()
  {
    return authenticator;
  }

  /**
   * Get the connection configuration.
   **/
  public ConnectionConfig getConnectionConfig()
  {
      return connectionConfig;
  }


  /**
   * Subclasses should implement this.
   */
  protected abstract void close() throws IOException;

  /**
   * Only one listener is allowed; a second call throws IllegalStateException.
   */
  public void addSessionStateListener(SessionStateListener listener) { 
      if(stateListener != null) 
        throw new IllegalStateException();
      stateListener = listener;
  }

  public void setProgressMonitor(ProgressMonitor progressMonitor) {
      // The monitor cannot change while the thread runs, because run() uses it and clears it on
      // exit.
      if(isAlive()) {
          String s = "Attempting to set progress monitor on running TransportDriver";
          throw new IllegalThreadStateException(s);
      }
      progress  = progressMonitor;
  }

  /** 
   * Called by subclass to connect to ICA server.
   */
  protected abstract void connect() throws IOException;

  public abstract String getAddress();

  /**
   * Get the IP address that the local machine is using, or will be using
   * when it connects to the server.   
   */
  public abstract byte[] getClientAddress();

  /**
   * Get the address family of the address returned from getClientAddress.
   */  
  public abstract int getClientAddressFamily();

  /**
   * Get the length of the largest packet that can be sent.
   */
  public abstract int getOutBufLength();

  public abstract void setMTU();
      
  public final void setDataConsumer(DataConsumer consumer)
  {
    this.consumer = consumer;
  }

  // Implementation of Runnable:

  /*
   * Returns true iff a reconnect should be attempted.
   */
  protected abstract boolean shouldReconnect(Throwable error);
  public final void run()
  {
    // setDataConsumer must be called before the thread starts.
    if(consumer == null)
      throw new IllegalStateException("Attempting to connect in uninitialized state");

    int errcode = 1;
    Throwable t;
    boolean doReconnect = false;
    // This starts true only while already reconnecting; otherwise dataArrived may enable it after
    // the handshake.
    allowReconnect = (autoReconnector == null) ? false : autoReconnector.getReconnecting();
    ResourceBundle messages = Localization.Messages;
    try
    {
      updateProgress(10, messages.getString("ENG_PROGRESS_CONNECTING"));
      connect();
      updateProgress(50, messages.getString("ENG_PROGRESS_CONTACTED_WAITING"));
      changeState(STATE_WAITING_FOR_ICADETECT);
      try
      {
          // There is no normal exit; only an exception ends the connection.
          while(true)
          {
                pumpData();
          }
      }
      catch(EOFException eofe)
      {
          // An EOF that was not requested becomes an IOException, so the outer IOException handler
          // decides between reconnecting and reporting an error.
          if(!stopped)
              throw new IOException("Server dropped connection");
          Log.i("vpn", "EOFException" + eofe);
          throw eofe;
          
      }
    }
    catch (RuntimeException rte)
    {
    	// Code 2 is reported and the exception is rethrown; finally still runs.
    	endConsuming(2,rte);
      Log.i("vpn", "RuntimeException" + rte);
    	throw rte;
    }
    catch(Error e)
    {
      endConsuming(2,e);
      Log.i("vpn", "Error" + e);
      throw e;
    }
    catch(InterruptedException ie)
    {
      Log.i("vpn", "InterruptedException" + ie);
      // If stopReceiving caused the interrupt, its reason is reported instead of the
      // InterruptedException.
      t = stopped ? reasonToStop : ie;
      endConsuming(0,t);    
    }
    catch(EOFException e)
    {
        Log.i("vpn", "EOFException" + e);
        endConsuming(0, null);
    }
    catch(ConnectionCancelledException e)
    {
	    Log.i("vpn", "ConnectionCancelledException" + e);
	    endConsuming(0, null);
	    // The finally block still runs after this return.
	    return;
    }
    catch(IOException e)
    {
      Log.i("vpn", "IOException" + e);
      // Priority: a requested stop's reason, then browseFailedException, then a reconnect (code 0,
      // no error), otherwise the IOException with code 1.
      if (stopped)
      {
        t = reasonToStop;
      }
      else if (browseFailedException != null)
      {
        t = browseFailedException;
      }
      else if (allowReconnect && shouldReconnect(e))
      {
        doReconnect = true;
        t = null;
      }
      else
      {
        t = e;
      }
      endConsuming((t == null)
                     ? 0
                     : errcode,
                   t);
    }
    catch(Exception ex)
    {
      endConsuming(1, ex);
    }
    finally
    {
      // This always runs. Listeners get event 5 when reconnecting and 0 otherwise.
      dismissProgress();
      notifyDisconnected(doReconnect);
      
      SystemExitManager.removeObject(this, 0);
    }
  }

  /**
   * Sets the connection state.
   */
  private void changeState(int newState)
  {
    state = newState;
  }

  /**
   * Handles the ICA detect handshake; once connected, all data passed
   * into this function is treated as ICA data and sent to the consumer.
   */
  protected final void dataArrived(byte[] buf, int offset, int lengthRead)
    throws Exception
  {
  	Log.i("vpn", "dataArrived 执行");
  	while(lengthRead > 0)
  	{
  		
      switch(state)
      {
        case STATE_WAITING_FOR_ICADETECT:
        case STATE_WAITING_FOR_NON_ICADETECT:
          // The header may be split across reads, so only enough bytes to fill six are copied. For
          // example, with 4 held and 10 arriving, 2 are copied and the other 8 go through the next
          // loop pass.
          int bytesToRead = Math.min(icaDetectHeader.length - icaDetectByteCount, lengthRead);
          System.arraycopy(buf, offset, icaDetectHeader, icaDetectByteCount, bytesToRead);
          icaDetectByteCount += bytesToRead;
          offset += bytesToRead;
          lengthRead -= bytesToRead;

          if (state == STATE_WAITING_FOR_ICADETECT)
          {
            // The prefix is checked as bytes arrive, so the first wrong byte fails the handshake.
            if (!isICADetectString(icaDetectHeader, icaDetectByteCount))
            {
              throw new ProtocolException("Server did not send ICA detect string");
            }

            if (icaDetectByteCount == icaDetectHeader.length)
            {
              updateProgress(60, Localization.Messages.getString("ENG_PROGRESS_CONTACTED"));
              // The detect string is echoed only once the server's full copy has been seen.
              writeBytes(ICA_DETECT_STRING, 0, ICA_DETECT_STRING.length);
              changeState(STATE_WAITING_FOR_NON_ICADETECT);
              icaDetectByteCount = 0;
            }
          }
          else
          {
            // The first data that is not the detect string ends the handshake. The bytes gathered
            // so far are already ICA data and go to the consumer ahead of the rest of buf.
            if (!isICADetectString(icaDetectHeader, icaDetectByteCount))
            {
              updateProgress(70, Localization.Messages.getString("ENG_PROGRESS_CONTACTED"));
              if(autoReconnector != null)
              {
                reconnectProfile = autoReconnector.getProfile();
                // Transport reconnect needs no SSL and TransportReconnectEnabled in the profile,
                // which defaults to true.
                if(!isSSLSecured() && reconnectProfile != null && reconnectProfile.getBooleanProperty("TransportReconnectEnabled",true))
                {
                  allowReconnect = true;
                }
              }

              changeState(STATE_CONNECTED);
              consumer.consumeData(icaDetectHeader, 0, icaDetectByteCount);
              // Free it
              icaDetectHeader = null;
            }
            else if (icaDetectByteCount == icaDetectHeader.length)
            {
              // The server repeated the full detect string: echo it again and keep waiting.
              icaDetectByteCount = 0;
              writeBytes(ICA_DETECT_STRING, 0, ICA_DETECT_STRING.length);
            }
          }
          break;

        case STATE_CONNECTED:
          consumer.consumeData(buf, offset, lengthRead);
          lengthRead = 0;
          break;
          
        default:
          // Data is not expected while unconnected or disconnected.
          throw new IllegalStateException("Data arrived when not expected");
      }
  	}
  }

   /**
    * Updates the dialog box display.
    */
   protected void updateProgress(int percentDone, String progressString)
   {
      if(progress != null) progress.updateProgress(percentDone, progressString);
   }

   protected void updateProgressLabel(String progressString)
   {
      if(progress != null) progress.updateProgressLabel(progressString);
   }

   /**
    * Dismisses the progress dialog box.
    */
   private void dismissProgress()
   {
      if(progress != null) {
          progress.dismissProgress();
          progress = null;
      }
   }

  /**
   * Send the data to the outbound stream.
   */
  public final synchronized void writeBytes(byte[] data, int off, int len)
  {
    // After endWriting, writes are dropped silently.
    if(!writeClosed)
    {
      try
      {
        sendData(data,off,len);
      }
      catch(IOException e)
      {
        // A send failure closes the writing side and stops receiving with this exception as the
        // reason.
        endWriting(e);
      }
    }
  }

  /*
   * If this returns normally, no more data will be sent to the server, and
   * if possible, no more will be received.
   */
  public synchronized void endWriting(Throwable reason)
  {
    // This is set first so no later write reaches sendData; a close failure is ignored.
    writeClosed = true;
    stopReceiving(reason);
    try
    {
      close();
    }
    catch(IOException e)
    {
    }
  }

  /**
   * Marks this driver as stopped.
   */
  protected void setStopped()
  {
    stopped = true;
  }

  private void endConsuming(int returnCode, Throwable t)
  {
    // Marking the driver stopped first turns any later stopReceiving into a no-op.
    setStopped();
    DataConsumer tempConsumer;
    synchronized(this)
    {
      tempConsumer = consumer;
        try
        {
          close();
        }
        catch(IOException e)
        {
          if(tempConsumer != null)
          {
            tempConsumer.warn(e);
          }
        }
      }
      // The consumer is told outside the lock; a close failure was only passed on as a warning.
      if(tempConsumer != null)
      {
        tempConsumer.endConsuming(returnCode,t);
      }
  }

 /**
  * Notify state listener that the session is disconnected or reconnecting.
  */
  private void notifyDisconnected(boolean reconnecting) {
      if(stateListener != null) {
          SessionStateEvent evt = new SessionStateEvent(this,
               reconnecting ? 5 : 0);
          stateListener.changedState(evt);
       }
  }

  protected synchronized void warn(Throwable t)
  {
    if(consumer != null)
    {
      consumer.warn(t);
    }
  }

  /**
   * Stops receiving, interrupting the running thread if it is alive.
   */
  public void stopReceiving(Throwable reason)
  {
    // One stop only, please
    if(!stopped)
    {
      setStopped();

      // Only the first reason is kept.
      reasonToStop = reason;

      // The interrupt ends run(), which then reports reasonToStop instead of the resulting
      // exception.
      if(this.isAlive())
      {
        interrupt();
        ourInterrupt = true;
      }
    }
  }

  /**
   * Return true iff the first <code>len</code> bytes of <code>arr</code>
   * (at most the length of the ICA detect string) match the ICA detect
   * string.
   */
   private static boolean isICADetectString(byte[] arr, int len)
   {
     // Only a prefix is compared. For example, len 3 checks three bytes, so a partial header still
     // counts as a match.
     int lengthToCheck = Math.min(len, ICA_DETECT_STRING.length);
     for (int i = 0; i < lengthToCheck; ++i)
     {
       if (arr[i] != ICA_DETECT_STRING[i])
       {
         return false;
       }
     }

     // It's an ica detect string as far as we know
     return true;
   }

   /**
    * Sets the mechanism to automatically reconnect this transport if
    * it dies.
    *
    * @param reconnector the reconnect engine
    */
   public void registerAutoReconnector(AutoReconnector reconnector)
   {
     autoReconnector = reconnector;
   }

  /**
   * Gets the number of bytes of SSL overhead for packet
   * encryption.
   *
   * @return the number of bytes of overhead used by SSL
   */
  public int getSSLOverhead()
  {
    return sslOverhead;
  }

  /**
   * Reads data from the transport; called repeatedly by run().
   */
  protected abstract void pumpData() throws Exception;

  protected abstract void sendData(byte[] data, int off, int len) throws IOException;

  /**
   * True iff this transport is reliable and packets don't need to be
   * retransmitted.
   *
   * @return true iff this transport is reliable and packets don't need to be
   * retransmitted.
   */
  public boolean isReliable()
  {
    return reliable;
  }
  
  /**
   * True iff the transport uses SSL.
   *
   * @return true iff the transport uses SSL.
   */
  public abstract boolean isSSLSecured();
  /**
   * The SSL security level of the transport.
   */
  public abstract int getSSLStrength();
}
