/*
 * Runs one session. Setters supply the profile, display, input dispatcher, Handler and Context,
 * and then connect builds an ICAStack through StackFactory and wires the engine's forwarders to
 * it. Listeners registered on the engine attach to those forwarders, which are created once and
 * outlive any single stack, so they keep receiving events across reconnects. A session state
 * listener on each stack drops the stack when it reports closed (0) or auto-reconnecting (5), and
 * in the second case it asks the reconnector to reconnect. Methods that need a live session go
 * through connectedStack and throw NotConnectedException while there is no stack.
 */
package com.pelvaro.client.session;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.application.AppReconnector;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.HIDDispatcher;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.util.LocalizableException;
import com.pelvaro.client.util.ReflectionUtilities;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

/**
 * This class represents an entire ICA Engine.
 */
public final class Engine
{

    /**
     * Set by connect and cleared on closed or auto-reconnecting, or when connect fails; connect
     * refuses to run while it is set, and isConnected tests it.
     */
    private ICAStack stack;

    private AutoReconnector reconnector;

    private DisplayStateForwarder displayForwarder;

    private SessionStateForwarder stateForwarder;

    private ObserverForwarder loginForwarder;

    private SessionSizeForwarder sizeForwarder;

    private HIDDispatcher hidDispatcher;

    private ReadableICAProfile profile;

    private Display display;

    private boolean alwaysFullscreen;

    /**
     * Set by the login observer added in the constructor and cleared when the stack closes or
     * starts auto-reconnecting; it is written from observer callbacks and read by isLoggedOn.
     */
    private volatile boolean loggedOn;

    private String engineName;

    /**
     * Passed to startConnection to decide whether the user may abort connecting; true unless
     * setAllowCancelConnect changes it.
     */
    private boolean allowCancelConnect;

    private Handler m_handler;

    private Context m_context;

    /**
     * Create a new Engine
     */
    public Engine()
    {
        // The forwarders are created first because the closed-state event just below and the login
        // observer both go through them.
        stateForwarder = new SessionStateForwarder();
        displayForwarder = new DisplayStateForwarder();
        loginForwarder = new ObserverForwarder();
        sizeForwarder = new SessionSizeForwarder();

        loggedOn = false;
        allowCancelConnect = true;
        // state 0: closed
        stateForwarder.changedState(new SessionStateEvent(this, 0));

        // Registered on the engine's forwarder, so it sees logins reported by any stack that
        // connect later attaches the forwarder to.
        addLoginObserver(new Observer()
        {
            public void update(Observable o, Object arg)
            {
                loggedOn = true;
            }
        });
    }

    /**
     * Set the profile for this engine
     * 
     * @param profile the profile
     */
    public void setProfile(final ReadableICAProfile profile)
    {
        this.profile = profile;
    }

    public ReadableICAProfile getProfile()
    {
        return profile;
    }

    /**
     * Set the display for this engine
     * 
     * @param display the display for this engine
     */
    public void setDisplay(final Display display)
    {
        this.display = display;
    }

    /**
     * Set an auto-reconnector for this engine If not set a default one will be created when connecting
     * 
     * @param reconnector the auto-reconnector for this engine
     */
    public void setAutoReconnector(final AutoReconnector reconnector)
    {
        // If this is left null, connect creates an AppReconnector from this engine, the profile,
        // the Handler and the Context.
        this.reconnector = reconnector;
    }

    /**
     * Set this engine's name
     * 
     * @param name the name of this engine
     */
    public void setEngineName(final String name)
    {
        engineName = name;
    }

    /**
     * Sets whether the user should be allowed to abort a connection attempt. Default is true.
     * 
     * @param enable true to allow abort; false otherwise
     */
    public void setAllowCancelConnect(final boolean enable)
    {
        allowCancelConnect = enable;
    }

    public void setHandler(Handler handler)
    {
        m_handler = handler;
    }

    public void setContext(Context context)
    {
        m_context = context;
    }

    /**
     * Begin a connection with the server. If the profile, display etc. have not yet been set, an IllegalStateException is thrown
     */
    public void connect() throws LocalizableException
    {
        // Checks run in this order, so the IllegalStateException message names the first piece
        // that is missing; an existing stack also fails, so connect cannot run twice until the
        // session has closed.
        if (this.stack != null)
        {
            throw new IllegalStateException("stack");
        }

        if (this.display == null)
        {
            throw new IllegalStateException("display");
        }

        if (this.profile == null)
        {
            throw new IllegalStateException("profile");
        }

        if (hidDispatcher == null)
        {
            throw new IllegalStateException("input");
        }
        if (m_handler == null)
        {
            throw new IllegalStateException("handler");
        }
        if (m_context == null)
        {
            throw new IllegalStateException("context");
        }

        // A reconnector created here is kept for later connects, since the field is never cleared.
        if (reconnector == null)
        {
            reconnector = new AppReconnector(this, profile, m_handler, m_context);
        }

        // state 1: connecting
        stateForwarder.changedState(new SessionStateEvent(this, 1));

        try
        {
            // The stack is hooked to the forwarders before startConnection, so events raised while
            // connecting reach the engine's listeners.
            stack = StackFactory.makeStack(profile, display, reconnector);

            stack.addDisplayStateListener(displayForwarder);
            stack.addLoginObserver(loginForwarder);
            stack.registerHIDDispatcher(hidDispatcher);
            stack.addSessionSizeListener(sizeForwarder);

            // Full-screen support is applied to each new stack, because setAlwaysSupportFullscreen
            // only records the choice on the engine.
            if (alwaysFullscreen)
            {
                stack.setAlwaysSupportFullscreen();
            }

            stack.addSessionStateListener(new SessionStateListener()
            {
                public void changedState(SessionStateEvent evt)
                {
                    // Example: state 5 tears the stack down as state 0 does and then requests a
                    // reconnect; any other state, such as 1, only passes through to the engine's
                    // listeners.
                    final int evtNo = evt.getNew();

                    // state 0: closed, state 5: auto-reconnecting
                    if ((evtNo == 0) || (evtNo == 5))
                    {
                        // Listeners first hear that the display is off (event id 0), while the
                        // stack is still set and the input dispatcher is still attached.
                        DisplayStateEvent dse = new DisplayStateEvent(this, 0);
                        displayForwarder.dispatchEvent(dse);
                        stack.deregisterHIDDispatcher();

                        stack.removeLoginObserver(loginForwarder);
                        stack.removeDisplayStateListener(displayForwarder);
                        stack.removeSessionStateListener(this);
                        // Clearing the field makes connectedStack throw and lets a later connect
                        // run.
                        stack = null;

                        loggedOn = false;
                        if (evtNo == 5)
                        {
                            reconnector.requestReconnect();
                        }
                    }

                    // Forwarded after teardown, so engine listeners that see closed or
                    // auto-reconnecting already find isConnected false.
                    stateForwarder.changedState(evt);
                }
            });

            stack.startConnection(allowCancelConnect);
        }
        catch (ConnectCancelledException ex)
        {
            // A cancelled connect ends quietly: the stack is dropped and listeners see closed, but
            // no exception reaches the caller.
            stack = null;
            stateForwarder.changedState(new SessionStateEvent(this, 0));
        }
        catch (LocalizableException ex)
        {
            // Other failures also leave the engine closed and without a stack, and are then
            // rethrown so the caller can report them.
            stack = null;
            stateForwarder.changedState(new SessionStateEvent(this, 0));
            throw ex;
        }

    }

    /**
     * Only reports closed to engine listeners; by the time of an auto-reconnect the stack field is
     * already null, so there is nothing to tear down.
     */
    public void reconnectCancelled()
    {
        stateForwarder.changedState(new SessionStateEvent(this, 0));
    }

    public void addLoginObserver(Observer o)
    {
        loginForwarder.addObserver(o);
    }

    public void removeLoginObserver(Observer o)
    {
        loginForwarder.deleteObserver(o);
    }

    public void disconnect()
    {
        // Reads the field once, so a teardown that nulls it cannot cause a NullPointerException
        // between the check and closeConnection.
        final ICAStack s = stack;
        if (s != null)
        {
            // state 4: disconnecting
            stateForwarder.changedState(new SessionStateEvent(this, 4));
            s.closeConnection();
        }
    }

    public HIDDispatcher getHIDDispatcher()
    {
        return hidDispatcher;
    }

    public void setHIDDispatcher(HIDDispatcher inputTemp)
    {
        // A null dispatcher is refused here; otherwise connect would fail later with
        // IllegalStateException("input").
        if (inputTemp == null)
        {
            throw new IllegalArgumentException("HID Dispatcher cannot be null");
        }
        hidDispatcher = inputTemp;
    }

    public synchronized void addSessionStateListener(SessionStateListener l)
    {
        stateForwarder.addSessionStateListener(l);
    }

    public synchronized void removeSessionStateListener(SessionStateListener l)
    {
        stateForwarder.removeSessionStateListener(l);
    }

    public int getSessionState()
    {
        return stateForwarder.getState();
    }

    public synchronized void addDisplayStateListener(DisplayStateListener l)
    {
        displayForwarder.addDisplayStateListener(l);
    }

    public synchronized void removeDisplayStateListener(DisplayStateListener l)
    {
        displayForwarder.removeDisplayStateListener(l);
    }

    public synchronized void addSessionSizeListener(SessionSizeListener l)
    {
        sizeForwarder.addSessionSizeListener(l);
    }

    public synchronized void removeSessionSizeListener(SessionSizeListener l)
    {
        sizeForwarder.removeSessionSizeListener(l);
    }

    public void launchApp(final String appName, final String cmdLine, final AppLaunchCallback cb) throws UnsupportedOperationException,
            NotConnectedException
    {
        connectedStack().launchApp(appName, cmdLine, cb);
    }

    public void logoutRequest() throws UnsupportedOperationException, NotConnectedException
    {
        Log.v("logoutRequest", "Received logoutRequest in Engine");
        connectedStack().logoutRequest();
    }

    public boolean isSSLSecured() throws NotConnectedException
    {
        return connectedStack().isSSLSecured();
    }

    public int getSSLStrength() throws NotConnectedException
    {
        return connectedStack().getSSLStrength();
    }

    public int getColorMode() throws NotConnectedException
    {
        return connectedStack().getColorMode();
    }

    public int getDisplayMode()
    {
        // mode 0: display off
        final ICAStack s = stack;
        // With no stack the mode is 0 (display off), so isSeamless is false and isLoggedOn falls
        // back to the loggedOn flag.
        return (s == null) ? 0 : s.getDisplayMode();
    }

    public void setDisplayMode(int newMode) throws NotConnectedException
    {
        connectedStack().setDisplayMode(newMode);
    }

    /**
     * Set a new resolution
     * 
     * @param d the requested resolution
     * @throws NotConnectedException if there is no connection
     */
    public void setResolution(CtxDimension d) throws NotConnectedException
    {
        connectedStack().setResolution(d);
    }

    public void setAlwaysSupportFullscreen()
    {
        alwaysFullscreen = true;
    }

    public boolean isSeamless()
    {
        // mode 2: seamless
        return getDisplayMode() == 2;
    }

    public String getSessionSharingKey()
    {
        return this.profile.getStringProperty("SessionSharingKey", null);
    }

    public boolean isSharingEnabled()
    {
        // Sharing is on unless the profile sets TWIDisableSessionSharing to true; false is the
        // default passed for an absent property.
        return !profile.getBooleanProperty("TWIDisableSessionSharing", false);
    }

    public String getFarmName()
    {
        return profile.getStringProperty("NeighborhoodName", null);
    }

    public String getUserName() throws NotConnectedException
    {
        return connectedStack().getUserName();
    }

    public String getDomain() throws NotConnectedException
    {
        return connectedStack().getDomain();
    }

    public String getServerName() throws NotConnectedException
    {
        return connectedStack().getServerName();
    }

    public String getAddress()
    {
        // Uses Object.toString of this engine, its class name and hash, as the default when the
        // profile has no Address.
        return profile.getStringProperty("Address", super.toString());
    }

    public String getEngineName()
    {
        return engineName;
    }

    public boolean isLoggedOn()
    {
        final ICAStack s = stack;
        // In seamless mode (2) the answer comes from the stack's getTWILoggedOn; in any other mode
        // it is the loggedOn flag. The null test covers the stack being cleared between the two
        // reads.
        return isSeamless() ? ((s == null) ? false : s.getTWILoggedOn()) : loggedOn;
    }

    /**
     * Set whether the engine can draw to the Canvas.
     * 
     * @param pause should processing pause?
     */
    public void setPauseDisplay(boolean pause) throws NotConnectedException
    {
        connectedStack().setPauseDisplay(pause);
    }

    public int getEncryptionLevel()
    {
        // Returns 0 when no profile has been set, instead of calling into SecureConfiguration.
        return profile != null ? SecureConfiguration.getEncryptionLevel(profile) : 0;
    }

    public boolean isReliable() throws NotConnectedException
    {
        return connectedStack().isReliable();
    }

    public String[] getBrowserList()
    {
        String[] ss = null;

        try
        {
            // this gets around the problem of not having the
            // BrowserFactory class as part of the build, but accessing it
            // if available

            Class browserFactoryClass = ReflectionUtilities.getClass("com.pelvaro.client.browse.BrowserFactory");
            // The factory is looked up by name at run time, so the engine works whether or not
            // that class is present; any failure in the lookup or the call leaves the result null.
            Method getBrowserAdrressMethod = ReflectionUtilities.getMethod(browserFactoryClass, "getBrowserAddresses", new Class[] {ReadableICAProfile.class});
            ss = (String[]) getBrowserAdrressMethod.invoke(browserFactoryClass, profile);
        }
        catch (Exception e)
        {
            // no browser functionality there.
        }

        return ss;
    }

    public boolean isConnected()
    {
        return (stack != null);
    }

    private void checkConnected() throws NotConnectedException
    {
        if (stack == null)
        {
            throw new NotConnectedException("Stack does not exist");
        }
    }

    private ICAStack connectedStack() throws NotConnectedException
    {
        // The field is read once into a local, so the null check and the returned reference agree
        // even if the state listener clears the field in between.
        final ICAStack s = stack;
        if (s == null)
        {
            throw new NotConnectedException("Stack does not exist");
        }
        return s;
    }

    public String toString()
    {
        return this.profile.getStringProperty("Address", super.toString());
    }
}
