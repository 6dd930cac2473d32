package com.pelvaro.client.module.wd.ica30;

import android.util.Log;

import com.pelvaro.client.ClientName;
import com.pelvaro.client.Localization;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.capability.CDMAcceleratorCap;
import com.pelvaro.client.capability.Capability;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.capability.ChannelMonitorCap;
import com.pelvaro.client.capability.CookieCap;
import com.pelvaro.client.capability.CredentialsCap;
import com.pelvaro.client.capability.EUKSCap;
import com.pelvaro.client.capability.HighThroughputCap;
import com.pelvaro.client.capability.IntelliMouseCap;
import com.pelvaro.client.capability.LongNameCap;
import com.pelvaro.client.capability.MTUCap;
import com.pelvaro.client.capability.ReducerCap;
import com.pelvaro.client.capability.SSLOverheadCap;
import com.pelvaro.client.capability.ServerVersionCap;
import com.pelvaro.client.capability.TSLicensingInfoCap;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.HIDDispatcher;
import com.pelvaro.client.io.net.ip.SSLConfig;
import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.RedExOutputBuffer;
import com.pelvaro.client.module.Reducer;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.FlowAckUser;
import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.FlowDelayUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.AbstractZLDriver;
import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.PingListener;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.Display;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.OffsetableOutputStream;
import com.pelvaro.client.util.Timer;
import com.pelvaro.client.util.TimerUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The WFClient Winstation Driver.  This class provides the basic control 
 * of the WFClient module which includes sending keyboard and mouse
 * packets and handling incoming status and draw requests. 
 */
public final class ICA30WinstationDriver extends WinstationDriver implements TimerUser {

    /** The command code for a initialize request */
    private final static byte  PACKET_INIT_REQUEST   = 0;
    /** The command code for a initialize request response */
    private final static byte  PACKET_INIT_CONNECT   = 2;
    /** The command code for a termination request/response */
    private final static byte  PACKET_TERMINATE      = 5;
    /** The command code for a callback */
    private final static byte  PACKET_CALLBACK       = 3;
    /** The command code for a stop */
    private final static byte  PACKET_STOP_REQUEST   = 7;
    /** The command code for a stop accept */
    private final static byte  PACKET_STOP_OK        = 8;
    /** The command code for a redisplay */
    private final static byte  PACKET_REDISPLAY      = 9;
    /** The command code for Clear screen */
    private final static byte  PACKET_CLEAR_SCREEN   = 16;
    /** The command code for Clear EOL */
    private final static byte  PACKET_CLEAR_EOL      = 18;
    /** The command code for a raw write--row, column */
    private final static byte  PACKET_RAW_WRITE0     = 20;
    /** The command code for a raw write--column */
    private final static byte  PACKET_RAW_WRITE1     = 21;
    /** The command code for a raw write */
    private final static byte  PACKET_RAW_WRITE2     = 22;
    /** The command code for a text string with 1 byte attrs */
    private final static byte  PACKET_WRTCHARSTRATTR1 = 23;
    /** The command code for a text string with 2 byte attrs */
    private final static byte  PACKET_WRTCHARSTRATTR2 = 24;
    /** The command code for a repeated cell 1 byte attr */
    private final static byte  PACKET_WRTNCELL1     = 25;
    /** The command code for a repeated cell 2 byte attr */
    private final static byte  PACKET_WRTNCELL2     = 26;
    private final static byte  PACKET_BEEP           = 27;
    private final static byte  PACKET_SETMOU_POSITION = 28;
    private final static byte  PACKET_SETMOU_ATTR    = 29;
    private final static byte  PACKET_SETCUR_POSITION = 30;
    private final static byte  PACKET_SETCUR_ROW     = 31;
    private final static byte  PACKET_SETCUR_COLUMN  = 32;
    private final static byte  PACKET_SETCUR_SIZE    = 33;
    private final static byte  PACKET_SCROLL_SCREEN  = 34;
    private final static byte  PACKET_SCROLLUP       = 35;
    private final static byte  PACKET_SCROLLLF       = 37;
    private final static byte  PACKET_SCROLLRT       = 38;
    private final static byte  PACKET_SCROLLUP1      = 39;
    private final static byte  PACKET_SCROLLDN1      = 40;
    private final static byte  PACKET_SCROLLUP2      = 43;
    private final static byte  PACKET_SCROLLLF1      = 41;
    private final static byte  PACKET_SCROLLRT1      = 42;
    private final static byte  PACKET_SCROLLDN2      = 44;
    private final static byte  PACKET_SCROLLRT2      = 46;
    private final static byte  PACKET_SCROLLLF2      = 45;
    private final static byte  PACKET_SCROLLDN       = 36;
    private final static byte  PACKET_VIRTUAL_WRITE0  = 47;
    private final static byte  PACKET_VIRTUAL_WRITE1 = 48;
    private final static byte  PACKET_VIRTUAL_WRITE2 = 49;
    private final static byte  PACKET_SET_GRAPHICS   = 51;
    private final static byte  PACKET_SET_TEXT       = 52;
    private final static byte  PACKET_SET_GLOBAL_ATTR = 53;
    private final static byte  PACKET_SET_VIDEO_MODE  = 54;
    private final static byte  PACKET_SET_LED        = 55;
    private final static byte  PACKET_VIRTUAL_FLUSH  = 56;
    private final static byte  PACKET_SET_CLIENT_DATA = 59;
    private final static byte  PACKET_CHANNEL_MONITORING = 63;
    private final static byte  PACKET_COOKIE = 65;
    private final static byte  PACKET_WDCREDENTIALS  = 68;

    /** Constants for the terminate command */
    private final static byte TERMINATE_LOGOFF      = 1;
    private final static byte TERMINATE_DISCONNECT = 0;

    /** Constants for WD VC credentials */
    private final static byte CREDENTIALS_QUERY = 1;
    private final static byte CREDENTIALS_DATA = 2;
    private final static byte CREDENTIALS_XOR_ENCRYPTION_ALGORITHM = 1;

    /** Flags for the unicode keyboard packet */
    private static final int KEY_DOWN_FLAG = 0;
    private static final int KEY_UP_FLAG = 1;
    private static final int SPECIAL_KEY_FLAG = 2;
    private static final int INJECTION_FLAG = 4;

    /** Upper limit of the expander buffer size */
    private static final int DEFAULT_MAX_NEW_DATA = 4096;

    /** The full ICA module parameters */
    private static final ModuleParameters ICA_MODULE_PARAMETERS =
    new ModuleParameters("ICA 3.0", 2, 1, 9, "WinstationDriver.class", "WDICA", null, 0x00, 1);

    
    /** True while mouse chording is still in use */
    private static boolean gChordingSupported = true;

    /** Per virtual channel counters. */
    public static int[] vdCounts = new int[64];

    /** Mouse button press packet. */
    private final byte[] mousePacket = new byte[] { 13, 0, 0, 0, 0, 0 };
    
    private final byte[] extendedMousePacket = new byte[] { 61, 8, 8, 0, 0, 0, 0, 0, 0, 0 };
    
    /** Default mouse sampling interval. */
    private static final int DEF_MOU_SAMPLING_INTRVL = 0;

    /** The module list */
    private static final String[] gWellKnownVNames = {
        
        "CTXSCRN", /* Screen data via ICA  */	// 1
        "CTXLPT1", /* LPT1  */				// 2
        "CTXLPT2", /* LPT2  */				// 3
        "CTXINT ", /* Internal system commands  */	// 4
        "CTXCPM ", /* Clipboard Mapping  */		// 5 
        "CTXCOM1", /* COM1  */				// 6
        "CTXCOM2", /* COM2  */						// 7
        "CTXINT ", /* Internal system commands  */		// 8 
        "CTXCCM ", /* Client Client Mapping  */		// 9
        "CTXTW  ", /* Twain  */				// 10 
        "CTXCDM ", /* Client Drive Mapping  */		// 11 
        "CTXSHDW", /* Shadow Channel  */			// 12
        "CTXOEM ", /* OEM Channel  */			// 13
        "CTXOEM2", /* Second OEM Channel  */				// 14
        "CTXCLIP", /* Clipboard  */		// 15
        "CFLIC",   // 16
        "XMCG",    // 17
        "LYGAPRO", // 18
        "CFCSP1"   // 19
    };
    
    /** The equivilent Well Known Virtual Channels (Zero based) */
    private static final int[] gWellKnownVChannels = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 16, 17, 18, 19, 20, 21 };

    /** Header of the credentials packet */ 
    private final static byte[] PACKET_WDCREDENTIALS_HEADER = {PACKET_WDCREDENTIALS, 0x00, 0x00, CREDENTIALS_DATA, 
	 						       CREDENTIALS_XOR_ENCRYPTION_ALGORITHM};
    /** ICA buffer length, WD_ICABUFFERLENGTH - (OUTBUFHEADERLEN + MAC_POSITION) */
    private static final int WD_ICABUFFERLENGTH = 2048;
    /** ICA buffer length for high throughput, WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT - (OUTBUFHEADERLEN + MAC_POSITION) */
    private static final int WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT = 5000;

    /**Output buffer count */
    private static final int WD_OUTBUFCOUNTHOST = 6;
    /** Output buffer count for high throughput */
    private static final int WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT = 44;
    /**Output buffer count */
    private static final int WD_OUTBUFCOUNTCLIENT = 6;
    /** Output buffer count for high throughput */
    private static final int WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT = 44;
    /**Output buffer delay */
    private static final int WD_OUTBUFDELAYHOST = -1;
    /**Output buffer delay */
    private static final int WD_OUTBUFDELAYCLIENT = -1;

    /** True if graphics enabled. */
    private static final boolean WD_GRAPHICSENABLED     =  true;
    /** True if mouse enabled. */
    private static final boolean WD_MOUSEENABLED    =  true;
    /** Client serial number anonymous */
    private static final int     WD_CLIENTSERIALNUMBER      = 0;
    /** Client name length in ICA */
    private static final int     WD_CLIENTNAMELENGTH     =  20;
    /** Client directory length in ICA */
    private static final int     WD_CLIENTDIRLENGTH     =  256;
    /** Client license length in ICA */
    private static final int     WD_CLIENTLICENSELENGTH        = 32;
    /** Initial program length in ICA */
    private static final int     WD_INITIALPROGLENGTH    =  256;
    /** Launcher string length in ICA */
    private static final int     WD_LAUNCHERLENGTH         = 256;
    /** Version string length in ICA */
    private static final int     WD_VERSIONLENGTH        =   256;
    /** Short username length */
	
    private static final int     WD_USERNAMELENGTH_SHORT     =   20;
    /** Long username length */
	
    private static final int     WD_USERNAMELENGTH_LONG     =   256;
    /** Short domain length */
	
    private static final int     WD_DOMAINLENGTH_SHORT     =   17;
    /** Long domain length */
	
    private static final int     WD_DOMAINLENGTH_LONG     =   256;
    /** Short password length */
	
    private static final int     WD_PASSWORDLENGTH_SHORT     =   14;
    /** Long password length */
	
    private static final int     WD_PASSWORDLENGTH_LONG     =   256;
    /** Working directory length in ICA */
    private static final int     WD_WORKDIRLENGTH        =  256;

    /** Lock bits of the set-LED command. */
    private final static int ICA_NUM_LOCK_SET = 0x20;
    private final static int ICA_CAPS_LOCK_SET = 0x40;
    private final static int ICA_SCROLL_LOCK_SET = 0x10;

    /** Mouse sampler */
    private Timer gMouSampler = null;
    /** Last mouse position sent by the sampler */
    private CtxPoint gLastMouSent;
    /** Timer used to detect mouse chording */
    private Timer gMouseChordTimer;

    private int gServerLevel;
    private String gClientName;
    private String gDomain;
    private String gInitProg;
    private String gPassword;
    private String gUsername;
    private String gWorkDir;
   
    /** The module version string. */
    private String versionString;
    /** The launcher string. */
    private String launcherString;
    /** The keyboard layout name. */
    protected String keyboardLayout;
    /** Keyboard subtype (automatic). */
    private int keyboardSubtypeCode;
    /** Keyboard layout (automatic). */
    private int keyboardLayoutCode;

    /** The canvas of the current display */
    private ICACanvas canvas;
    /** The transport driver of the stack */
    private TransportDriver transportDriver;
    /** The ZL driver, if one is registered */
    private AbstractZLDriver gZLDriver;
    /** Flags set once the keyboard dispatching has been started */
    private boolean gAddedAWTListeners = false;
    private boolean gKeyboardActive = false;

    /**
     * The Expander.  This is used to decompress data received from the server.
     * This is only present and used if WinFrame level 5 and above is active.
     * However, it may be used even when we are level 4 or below to decompress
     * an incoming PowerPacket initialized from the server.
     */
    private Expander expander;
    /**
     * The Reducer.  This is used to compress data being sent to the server.
     * This is only present and used if WinFrame level 5 and above is active.
     */
    private Reducer reducer = new Reducer();
    /** The buffer length of the reducer/expander. */
    private byte gExpanderPow2 = 17;
    private byte gReducerPow2 = 17;
    /** The compression level negotiated with the server. */
    private int gExpanderLevel = 2;
    /** Client specific features */
    private boolean noExpander = false;
    private boolean noReducer = false;
    private boolean highExpanderPow2 = false;
    private boolean allowV3 = true;
    /** Field lengths of the user interface data. */
    private int domainLength = 17;
    private int usernameLength = 20;
    private int passwordLength = 14;
    private boolean gMTUDetermine = false;
    private boolean gLongFields = false;
    private boolean gCredentialsCommand = false;
    private volatile boolean mouseWheel = false;
    private boolean euksEnabled = true;
    private boolean useWDHighThroughput = true;
    private volatile boolean enableHighThroughput = false;
    private boolean enableReadAhead;
    private boolean enableAsyncWrites;
    private boolean enableDirCaching;
    private int maxReadAheadK;

    /**
     * The max (compression) buffer size.  This is set to the min of the maximum
     * expander buffer size and the size sent by via a capability
     */
    private int gMaxExpanderSize = Math.min(DEFAULT_MAX_NEW_DATA, 1 << gExpanderPow2 - 1);

    /** Flag set when user input may be sent to the server */
    private boolean gUserInputEnabled = false;
    /** Flag set if the connection is open (a termination request / response was not sent). */
    private boolean gConnectionOpen = false;
    /** Flag set if PowerPacket comrpession is enabled */
    private boolean gRedExEnabled = true;
    /**
     * The HID filter for the WD.  All HID that is destined for the WD
     * first goes through this filter.
     */
    private WDInputDriverFilter filter;
    /** The Virtual write queue object.  Used to send queued up virtual writes */
    private VirtualWriteQueue virtualWrites;
    /** A Timer object.  */
    private Timer virtualWriteTimer;
	
    //the VW_SENDTIMER, default value is 20 ms.
    private static final int VIRTUAL_WRITE_INTERVAL = 20;
    // Capablity List
    private boolean gCapabilityEnabled = false;
    private CapabilityList gHostCapabilities = null;
    private CapabilityList gWDCapabilities = null;
    
    private ServerVersionCap serverVersion = null;
    
    private boolean gChannelMonitoringEnabled = false;
    private int gChannelMonitorTickRate;
    private int gZLMouseMode;
    private int gZLMouseLowerThreshold;
    private int gZLMouseUpperThreshold;
    private ChannelMonitor channelMonitor;
    private boolean gShowMouseFeedback = false;
    private Timer gPingTimer;
    private boolean keyboardDebug = false;
    private int gZLTextMode;
	
	/** Flag indicating whether or not the user has requested encryption. */
    private boolean encryptionRequired = false;
	
    /** Flag indicating whether or not the server supports encryption. */
    private boolean encryptionAvailable = false;
    
    private int encryptionLevel;
    private boolean autoLogonAllowed = false;
    private boolean supportTSEquivalencyOnWinXP = true;
    
    private final static int CHORD_TIME = 80;
    
    private boolean displayPaused = false;

    private final WDContext context = new WDContext(this);

    private boolean usingSG;
    
    private int connectState = 1;
    
    /** The single supported ping listener */
    private PingListener listener = null;
    
    private boolean disableIME;

    /** Server code page, 0 if the server did not send one */
    private int gServerCodepage = 0;
    /** Cached server encoding */
    private String serverEncoding;

    /** Mouse buttons currently held down */
    private int pressedMouseButtons;
    /** True while ZL mouse mode is active */
    boolean zlActive = false;

    /** State of a pending mouse chording check */
    private volatile boolean waitingForChordingCheck = false;
    int waitingFlags;
    private int waitingX;
    private int waitingY;
    
    public ICA30WinstationDriver()
    {
        super(ICA_MODULE_PARAMETERS);
    }
    
    protected int getConnectState()
    {
        return connectState;
    }

    /**
     * This flag is used to filter the mouse button-up messages. Typically we never want them, but sometimes when
     *  we send button up, the server counters that by sending button down and then button up at the same time.
     *  So we have to catch it.
     */
    private int buttonUpFilter = 0;

    public void registerZLVirtualDriver(AbstractZLDriver zlDriver)
    {
    	gZLDriver = zlDriver;
    	if (gZLDriver != null)
    		gZLDriver.setZLMode(gZLTextMode == 1);
    }

	public void setWriteStream(WriteStream str)
	{
		super.setWriteStream(str);
	}
	
	private HighThroughputExtractor highThroughputExtractor;
	/** The HT context object.  Created and destroyed with the creation and destruction of the WD */
	private HighThroughputContext htContext;
	public void setHighThroughputExtractor(HighThroughputExtractor highThroughputExtractor) {
	    this.highThroughputExtractor = highThroughputExtractor;
	    htContext = this.highThroughputExtractor.getContext();
	}
    /**
     * Handle the PacketInit request command
	 * @param serverLevel the level requested by the server
     */
    private final void handlePacketInitRequest(int serverLevel) throws IOException{
        /* dcl = number of protocol modules */
        ICAModule[] modules = stack.getICAModules();
        int szModules = modules.length;
        int modIndex = szModules;
        
        ICAModule module;
        gServerLevel = serverLevel;
            
        if ((gCapabilityEnabled) && (gHostCapabilities.size() != 0))
        {
        	for (int iter = 0; iter < szModules; iter++)
        	{
        		module = modules[iter];
		    
        		CapabilityList moduleList = module.getCapabilityList();
		    
        		if(moduleList != null) {
        			CapabilityList capList = gHostCapabilities.negotiateWithClient(moduleList);
        			module.setCapabilityList(capList);
        		}
		    
        	}
        }//if
        
        gRedExEnabled = (gServerLevel >= 5) ? true : false;
        
        if(gCapabilityEnabled) {

            setCapabilitiesInformation(modules);
        }
        
        if (!noExpander)
            gExpanderPow2 = (gExpanderLevel >= 2) ? ((highExpanderPow2) ? (byte)(18) : 
            	(byte)(17)): (byte)0;
        else gExpanderPow2 = (byte) 0;
            
        if (!noReducer)
            gReducerPow2 = (gExpanderLevel >= 3) ? (byte)(17) : (byte)0;
        else gReducerPow2 = (byte) 0;

        OffsetableOutputStream stream = new OffsetableOutputStream();
        
        if( gMTUDetermine ) {
        	
            transportDriver.setMTU();
        }

        if (gServerLevel >= 6){
        
        	// write open connections for unicode server 
        	for (int iter = 0; iter < szModules;) {
        		modIndex--;
        		module = modules[iter++];
        
        		stream.reset();
        		writeModuleHeader(stream, module);
        		writeModuleBody(stream, module);
        		byte[] packet = stream.toByteArray();
        		int szPacket = packet.length;		
        		packet[(int)0] = (byte)(szPacket);
        		packet[(int)1] = (byte)(szPacket >> 8);
        		packet[(int)2] = (byte)(modIndex & 0xff);
        		writePacketInitResponse(packet);
		
        	}
        }else { 
            throw new ProtocolException("WD-ICA30 cannot connect to a server that doesn't support Unicode");
        }
    }
    
    private final void writeModuleHeader(ByteArrayOutputStream stream, ICAModule module) {

        Marshall.writeInt2(stream, 0); /* where to stick length byte */
        stream.write(0); /* Index */
        
        stream.write(module.getModuleClass());
        stream.write(module.getVersionL());
        stream.write(module.getVersionH()); 
        
        writeString(stream, module.getModuleName(), 12); 
        stream.write(0);    /* Terminator */
        writeString(stream, module.getHostModuleName(), 8); 
        stream.write(0);    /* Last byte always NULL */

        /** Module date */
        Date moduleDate = module.getModuleDate();

        // pack the date in DOS format
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        calendar.setTime(moduleDate);
        
        int day      = calendar.get(Calendar.DAY_OF_MONTH);
        int year     = calendar.get(Calendar.YEAR) - 1980;
        int month    = calendar.get(Calendar.MONTH) + 1;
        int date = (((month << 5) & 0x01e0) | ((year << 9) & 0xfe00) | (day & 0x1f));

        // pack the time in DOS format
        int hrs      = calendar.get(Calendar.HOUR_OF_DAY);
        int min      = calendar.get(Calendar.MINUTE);
        int sec      = calendar.get(Calendar.SECOND);
        int time = (((hrs << 11) & 0xf800) | ((min << 5) & 0x7e0) | ((sec / 2) & 0x1f));
        
        Marshall.writeInt2(stream, date);
        Marshall.writeInt2(stream, time);
        Marshall.writeInt4(stream, module.getModuleSize());        
    }
    
    /**
     * Write the module body of an initialize response 
     * @param stream  The stream to write to
     * @param module  The module to describe
     */
    private final void writeModuleBody(OffsetableOutputStream stream, ICAModule module) {
        
        if(module instanceof WinstationDriver) {
            
            ((WinstationDriver) module).writeInitResponseBody(stream);
        }
        else if (module instanceof TransportDriver ) {

            writeTransportDriverBody(stream, (TransportDriver) module);                    
        }
        else if( module instanceof ProtocolDriver ) {
            
            writeProtocolDriverBody(stream, (ProtocolDriver) module);
        }
        else if( module instanceof VirtualDriver ) {
            
            writeVirtualDriverBody(stream, (VirtualDriver) module);
        }
        else if( module instanceof UserInterface ) {
            
            writeUserInterfaceBody(stream, (UserInterface) module);
        }
    }
    
    private final void writeProtocolDriverBody(OffsetableOutputStream stream, ProtocolDriver pd) {
        
        stream.write((byte) pd.getProtocolClass());            
        stream.write(0); /* Index */ /* Environment */
        stream.write(0); /* Index */ /* Launch mode */
        stream.write(0); /* Just to be the same */
        
        pd.addInitResponseData(stream);
        
        // protocol class 11 is the encryption module
        if (pd.getProtocolClass() == 11)
            encryptionRequired = true;
    }

    public void writeInitResponseBody(OffsetableOutputStream stream) {
        
        super.writeInitResponseBody(stream);
    
        if (gRedExEnabled)
        {
        
            stream.write(this.getReductionBufferSize());
            stream.write(this.getExpansionBufferSize());
            Marshall.writeInt2(stream, 0);
            Marshall.writeInt2(stream, gExpanderLevel);
        }
        
        if (gCapabilityEnabled) {

            if (gWDCapabilities.size() != 0) {
            
                byte[] capData = gWDCapabilities.getWDBytes();
                
                Marshall.writeInt2(stream, capData.length);

                if (capData.length == 0) {
                    
                    stream.writeWithOffset((byte) 0);
                }
                else {
                    
                    stream.writeWithOffset(capData);
                }
            }
        }//if        

    }
    
    /**
     * Writes the client transport portion of an initialize response.
     */
    private static final void writeTransportDriverBody(OffsetableOutputStream stream, TransportDriver td) {
        
        Marshall.writeInt2(stream, td.getOutBufLength());
        Marshall.writeInt2(stream, td.getClientAddressFamily());
        
        byte[] address = td.getClientAddress();
        int length = address.length;
        
        if (length > 19) {
            
            length = 19;
        }
        
        stream.write(address, 0, length);
        
        if (length < 19) {
            
            for(int i = length; i < 19; i++) {
                
                stream.write(0);
            }
        }
        
        stream.write(0); // Terminating byte
    }
    
    private final void writeVirtualDriverBody(OffsetableOutputStream stream, VirtualDriver vd) {

        Marshall.writeInt4(stream, vd.getChannelMask());
        
        stream.write(vd.getBandwidthQuota());
        
        if (vd instanceof FlowAckUser) {

            FlowAckUser fau = (FlowAckUser)vd;

            // this is flow control with acks
            stream.write(1);  /* flow control type */
            stream.write(0);  /* flags - not used yet */
            stream.write(0);  /* reserved */
            if (enableHighThroughput) {
                Marshall.writeInt2(stream, fau.getMaxWindowSize2());
                Marshall.writeInt2(stream, fau.getWindowSize2());
            } else {
                Marshall.writeInt2(stream, fau.getMaxWindowSize());
                Marshall.writeInt2(stream, fau.getWindowSize());
            }            
        } else if (vd instanceof FlowDelayUser) {
            
            FlowDelayUser fdu = (FlowDelayUser)vd;
            
            // this is flow control with delay
            stream.write(2);  /* flow control type */
            stream.write(0);  /* flags - not used yet */
            stream.write(0);  /* reserved */
            Marshall.writeInt4(stream, fdu.getDelayTime());
        } else if (vd instanceof FlowCdmUser) {
        	// this is Cdm Accelerator Flow control
        	FlowCdmUser fcu = (FlowCdmUser)vd;
        	stream.write(3);  /* flow control type */
            stream.write(0);  /* flags - not used yet */
            stream.write(0);  /* reserved */
            if (enableHighThroughput) {
                Marshall.writeInt2(stream, fcu.getMaxWindowSize2());
                Marshall.writeInt2(stream, fcu.getMaxByteCount2());
            } else {
                Marshall.writeInt2(stream, fcu.getMaxWindowSize());
                Marshall.writeInt2(stream, fcu.getMaxByteCount());
            }            
        } else {
            
            // no flow control
            stream.write(0);  /* flow control type */
            stream.write(0);  /* flags - not used yet */
            stream.write(0);  /* reserved */
            stream.write(0);  /* reserved */
            stream.write(0);  /* reserved */
            stream.write(0);  /* reserved */
            stream.write(0);  /* reserved */
        }
        
        vd.addInitResponseData(stream);
    }

    /** Switches the credential fields to their long lengths. */
    private final void increaseFieldLengths() {
        domainLength = WD_DOMAINLENGTH_LONG;
        usernameLength = WD_USERNAMELENGTH_LONG;
        passwordLength = WD_PASSWORDLENGTH_LONG;
    }

    /**
     * Appends a null terminated string to the buffer.
     * @return the number of characters appended, 0 for a null string
     */
    private static final int stringAppender(String s, StringBuffer sb) {
        int length = 0;
        if (s != null) {
            length = s.length() + 1;
            sb.append(s);
            sb.append("\0");
        }
        return length;
    }

    /**
     * Appends a string cut to at most <code>count</code> characters.
     */
    private static final int uiHelper(String s, StringBuffer sb, int count) {
        return stringAppender((s != null) ? s.substring(0, Math.min(count, s.length())) : null, sb);
    }

    private final void writeUserInterfaceBody( OffsetableOutputStream stream, UserInterface ui ) {
        
        if(gLongFields) {
            
            increaseFieldLengths();
        }
        
        int flags = 0; // Just to guarantee validity
        if(ui.isSoundEnabled()) {
            
            flags = flags | 0x01;
        }
        
        flags = flags | 0x04;
        
        if (stack.twiOn()) {
            flags = flags | 0x10;
        }
        
        if (usingSG) {
            flags = flags | 0x40;
        }
        
        Marshall.writeInt4(stream, flags);
        
        Marshall.writeInt4(stream, keyboardLayoutCode);

        StringBuffer sb = new StringBuffer();
        int szDomain, szUsername, szPassword;
        
        boolean sendCredentials = (okToSendCredentials(encryptionLevel, gDomain) && !gCredentialsCommand);
        szDomain = szUsername = szPassword = 0;
        
        if( sendCredentials == false ) {
            
            szDomain = uiHelper(null, sb, domainLength);
            szUsername = uiHelper(null, sb, usernameLength);
            szPassword = uiHelper(null, sb, passwordLength);
        }
        else {
            
            szDomain = uiHelper(gDomain, sb, domainLength);
            szUsername = uiHelper(gUsername, sb, usernameLength);
            szPassword = uiHelper(gPassword, sb, passwordLength);
        }
        
        int szClientDir = uiHelper(ui.getClientDirectory(), sb, WD_CLIENTDIRLENGTH);
        int szWorkDir = uiHelper(gWorkDir, sb, WD_WORKDIRLENGTH);
        
        int szInitProg = uiHelper(gInitProg, sb, WD_INITIALPROGLENGTH);
        int szCloudName = 0;
        int szClientName = uiHelper(gClientName, sb, WD_CLIENTNAMELENGTH);
        int szClientLic = uiHelper(null, sb, WD_CLIENTLICENSELENGTH);
        int szLauncher = uiHelper(launcherString, sb, WD_LAUNCHERLENGTH);
        int szVersion = uiHelper(versionString, sb, WD_VERSIONLENGTH);
        
        // the lengths are in bytes of 16 bit characters
        szDomain *= 2;
        szUsername *= 2;
        szPassword *= 2;
        szClientDir *= 2;
        szWorkDir *= 2;
        szInitProg *= 2;
        szCloudName *= 2;
        szClientName *= 2;
        szClientLic *= 2;
        szLauncher *= 2;
        szVersion *= 2;
        
        // now convert the 16 bit chars... to 8 bit chars to send
        byte[] uidata = new byte[sb.length()*2];
        int uiindex=0;
        for (int i=0;i<sb.length();i++) {
            uidata[uiindex++] = (byte)sb.charAt(i);
            uidata[uiindex++] = (byte)(sb.charAt(i)>>8);
        }
        
        int encryptLevel = 0;
        byte rand = 0;
            
        if (gServerLevel != 0)
        {
            // use the simple encryption
            encryptLevel = 1;
            
            Random rng = new Random();
            rand = (byte)rng.nextInt();
            
            lightEncrypt(uidata, rand);
        }
        
        stream.write((byte)encryptLevel);
        stream.write(rand);

        // the length fields of the user interface data to help process it
        // at the server
        
        int dataOff = 0;
        
        stream.writeWithOffset(uidata, dataOff, szDomain);
        dataOff += szDomain;
        stream.writeWithOffset(uidata, dataOff, szUsername);
        dataOff += szUsername;
        stream.writeWithOffset(uidata, dataOff, szPassword);
        dataOff += szPassword;
        stream.writeWithOffset(uidata, dataOff, szClientDir);
        dataOff += szClientDir;
        stream.writeWithOffset(uidata, dataOff, szWorkDir);
        dataOff += szWorkDir;
        stream.writeWithOffset(uidata, dataOff, szInitProg);
        dataOff += szInitProg;
        stream.write(0);
        stream.write(0);
        stream.write(0);
        stream.write(0);
        stream.write(0);
        stream.write(0);
        stream.writeWithOffset(uidata, dataOff, szCloudName);
        dataOff += szCloudName;
        
        Marshall.writeInt2(stream, 1);
		
        stream.writeWithOffset(uidata, dataOff, szClientName);
        dataOff += szClientName;

        int bytesToCome = 22;
		  
        Marshall.writeInt2(stream, stream.size() + bytesToCome);
        
        Marshall.writeInt2(stream, uidata.length);
        stream.writeWithOffset(uidata, dataOff, szClientLic);
        dataOff += szClientLic;
        Marshall.writeInt2(stream, 1);
        
        Marshall.writeInt2(stream, 0);
        Marshall.writeInt2(stream, keyboardSubtypeCode);

        byte keyboardByte;
        
        keyboardByte = (byte)(keyboardSubtypeCode >>> 24);
        
        if ((keyboardByte & 0x80) != 0) {
        	int nExtSubtype;
        	nExtSubtype = Util.mapExtSubtype(keyboardByte);
        	stream.write((byte)nExtSubtype);
        	stream.write((byte)(keyboardSubtypeCode >>> 16));
        	Marshall.writeInt2(stream, 0);
        	Marshall.writeInt2(stream, nExtSubtype >>> 8);
        } else {
        	stream.write(keyboardByte);
        	stream.write((byte)(keyboardSubtypeCode >>> 16));
        	Marshall.writeInt2(stream, 0);
        	Marshall.writeInt2(stream, 0);
        }
		    
        stream.writeWithOffset(uidata, dataOff, szLauncher);
        dataOff += szLauncher;
        stream.writeWithOffset(uidata, dataOff, szVersion);
        dataOff += szVersion;
    }

    /**
     * Encrypt the data just enough to prevent casual inspection.  This is not used for security.
     * @param arr   The data to encrypt
     * @param seed  The seed to use
     */    
    static private void lightEncrypt(byte[] arr, byte seed) {

        if (arr != null) {
            arr[0] = (byte) (arr[0] ^ (byte)(seed | 0x43));
            for (int i = 1 ; i < arr.length ; i++) {
                arr[i] = (byte) (arr[i] ^ (byte) (arr[i-1] ^ seed));
            }
        }
    }
    
    /**
     * Handle the PacketInitConnect command response
     */
    private final void handlePacketInitConnect(byte[] packet) throws IOException {

        
        int packetLength = (packet[0]  & 0xff) | ((packet[1] << 8) & 0xff00);
        int modulesLeft =  (packet[2] & 0xff);
        int moduleClass = (packet[3] & 0xff);
        
        // module class 4 is a protocol driver
        if(moduleClass == 4) {
                    
            if (packet[8] == 11)
                encryptionAvailable = true;
        }
        
        // module class 2 is the winstation driver
        if( (moduleClass == 2) && gRedExEnabled ) {
            
            int winstationConnectionVersion = packet[6] & 0xff;
            
            int nextIndex = 8;
            nextIndex += 8 + 8 + 2; // Skip over strings

            gReducerPow2 = packet[nextIndex++];
            gExpanderPow2 = packet[nextIndex++];
            gMaxExpanderSize = (packet[nextIndex++] & 0xff) | (packet[nextIndex++] << 8 & 0xff00);
            gExpanderLevel = (packet[nextIndex++] & 0xff) | (packet[nextIndex++] << 8 & 0xff00);

            if (gCapabilityEnabled) {
            
                // Length of the capability list
                int capListLength = (packet[nextIndex++] & 0xff) | (packet[nextIndex++] << 8 & 0xff00);
                int oCapList = (packet[nextIndex++] & 0xff) | (packet[nextIndex++] << 8 & 0xff00);
                
                if ((oCapList + capListLength) > packet.length) {
                    
                    throw new ProtocolException("Invalid capability list length: " + capListLength);
                }
                
                gWDCapabilities.readWDCapabilityList(packet, oCapList);
                
                // check channel monitoring cap

                Capability cap = gWDCapabilities.getCapability(6);
                
                if (cap != null && cap instanceof ChannelMonitorCap) {
                    
                    ChannelMonitorCap chanCap = (ChannelMonitorCap) cap;
                    
                    if (chanCap.isEnabled()) {
                        
                        gChannelMonitoringEnabled = true;
                        
                        gChannelMonitorTickRate = chanCap.repeatDelay;
                        
                        channelMonitor = new ChannelMonitor(this, chanCap.mouseThresholdLower, chanCap.mouseThresholdUpper);
                        
                        if (chanCap.isMouseEnabled()) {
                            
                            gShowMouseFeedback = true;
                        }
                    }
                }

                cap = gWDCapabilities.getCapability(13);
                if(cap != null && cap instanceof ServerVersionCap) {
                    serverVersion = (ServerVersionCap) cap;
                }
            }

            if (winstationConnectionVersion >= 0x09) {
            	gServerCodepage = (packet[nextIndex++] & 0xff) | (packet[nextIndex++] << 8 & 0xff00);
            }

        }

        if (modulesLeft == 0) {
            
            if ((encryptionRequired == true) && (encryptionAvailable == false)) {
                throw new ProtocolException("WD-ICA30 server doesn't support the requested encryption");
            }
            
            if (isExpanderEnabled() || (gExpanderLevel == 3) || (gExpanderLevel == 4)) {
            
                expander.ActivateExpander(getExpansionBufferSize(), gMaxExpanderSize, gExpanderLevel);
            }
            //we have already got the confirm  packet
            writePacketInitConnectResponse();
            
            highThroughputExtractor.setUseInterruption(gExpanderLevel < 3);
            highThroughputExtractor.setUseHighThroughput();
            
            stack.enableProtocolDrivers();
            
            if (isExpanderEnabled() || (gExpanderLevel == 3) || (gExpanderLevel == 4)) {

                int reduceSize = getReductionBufferSize();
                
                reducer.ActivateReducer(reduceSize, gMaxExpanderSize, (reduceSize > 0 ? gExpanderLevel : ((gExpanderLevel == 3 || gExpanderLevel == 4) ? gExpanderLevel : 0)));
            }
            
            if ((virtualWriteTimer != null) && (virtualWriteTimer.isAlive())) {
                
                virtualWriteTimer.endTimer();
                virtualWriteTimer = new Timer(this, VIRTUAL_WRITE_INTERVAL, "VWT");
            }
            
            virtualWriteTimer.start();

            enableUserInput();

            if( gChannelMonitoringEnabled ) {
                
                channelMonitor.enable();
            }
            
            setZLMode(gZLMouseMode == 1);
        }
    }
    
    public final void initialize(ReadableICAProfile profile)
    {
        super.initialize(profile);

        if (profile != null) {

            encryptionLevel = SecureConfiguration.getEncryptionLevel(profile);

            gUsername = profile.getStringProperty("username", null); //Username
            gDomain   = profile.getStringProperty("domain", null); //Domain
            gPassword = profile.getStringProperty("password", null); //Password
            gInitProg = profile.getStringProperty("InitialProgram", null); //Initial Program
            gWorkDir = profile.getStringProperty("workdirectory", null); //Work dir passed
            
            useWDHighThroughput = profile.getBooleanProperty("WDHighThroughput", true);
            
            // append parameters passed to initprogram
            String param = profile.getStringProperty("param", null);

            if(param != null) {
               
                if(gInitProg != null) {
                    
                    if(gInitProg.startsWith("#") ) {
                        gInitProg = "#\"" + gInitProg.substring(1) + "\" \"" + param + "\"";
                   }
                }
            }
            gClientName = ClientName.getInstance().getClientName();//Client Name

            //mouse timer
            {
           	 int interval = profile.getIntProperty("user", "WFClient", "MouseTimer", 10, DEF_MOU_SAMPLING_INTRVL);
           	 if(interval < 0) {
           		 interval = 0; // we should never run it in a dire way...
           	 }
           	 if(interval > 0)  {
           		 gMouSampler = new Timer(this, interval, "ICA30WinstationDriver.MouseTimer");
           		 gLastMouSent = new CtxPoint(0,0);
           	 }
            }
            
            gChannelMonitorTickRate = profile.getIntProperty("user", "WFClient", "ChannelMonitorDelay", 10, 20);
            
            gZLMouseMode = profile.getIntProperty("user", "WFClient", "ZLMouseMode", 10, 2);
            gZLMouseMode = profile.getIntProperty("ZLMouseMode", 10, gZLMouseMode);
            gZLTextMode = profile.getIntProperty("user", "WFClient", "ZLKeyboardMode", 10, 0);
            gZLTextMode = profile.getIntProperty("ZLKeyboardMode", 10, gZLTextMode);

            // Extra ZL parameters used for latency measurements
            gZLMouseLowerThreshold = profile.getIntProperty("user", "WFClient", "ZLMouseLowLimit", 10, 150);
            gZLMouseUpperThreshold = profile.getIntProperty("user", "WFClient", "ZLMouseHiLimit", 10, 250);

            parseCompress(profile);
            setupKeyboard(profile);

            autoLogonAllowed = profile.getBooleanProperty("AutoLogonAllowed", false);
            
            supportTSEquivalencyOnWinXP = profile.getBooleanProperty("SupportTSEquivalencyOnWinXP", false);

            versionString = "${engineno}";
            
            launcherString = profile.getStringProperty("launcher", "PN Classic/Others");
            
            usingSG = isUsingSG(profile);

            maxReadAheadK = profile.getIntProperty("MaxReadAheadK", 10, 168);
            enableReadAhead = profile.getBooleanProperty("EnableReadAhead", true);
            enableAsyncWrites = profile.getBooleanProperty("EnableAsyncWrites", true);
            enableDirCaching = profile.getBooleanProperty("EnableDirectoryCaching", true);
        }

        virtualWrites = new VirtualWriteQueue();
        virtualWriteTimer = new Timer(this, VIRTUAL_WRITE_INTERVAL, "VWT");
    }
    
    private final boolean isUsingSG(ReadableICAProfile profile) {
        
        boolean result = false;
        
        String address = profile.getStringProperty("Address", null);
        
        Boolean ssl = profile.getTristateProperty("SSLEnable");
        
        if (ssl == null) {
        
            ssl = profile.getTristateProperty("user", "WFClient", "SSLEnable");
        }
        
        result = ssl == null ? false : ssl.booleanValue();
        
        result = result && address != null && address.startsWith(";");
        
        return result;
    }
    
    public final void initializeKeyboardState()
    {
           
    }
    
    private final synchronized void disableUserInput() {
        
        gUserInputEnabled = false;
    }
    
    private final synchronized void enableUserInput() {
    	if (gMouSampler != null && !gMouSampler.isAlive()) {
    		gMouSampler.start();
    	}
        gUserInputEnabled = true;
    }
    
    public final void close(int level, Throwable reason)
    {
        disableUserInput();
        
        try {
            
            if( (gMouSampler!=null) && (gMouSampler.isAlive()) ) {
                gMouSampler.endTimer();
                gMouSampler = null;
            }
            
            if((gPingTimer != null) && (gPingTimer.isAlive())) {
                gPingTimer.endTimer();
                gPingTimer = null;
                
            }
            
            if((virtualWriteTimer!=null) && (virtualWriteTimer.isAlive())) {
                
                virtualWriteTimer.endTimer();
                virtualWriteTimer = null;
            }
        }
        catch(NullPointerException e) { /* ignore */ }
            
        if (canvas != null && filter != null) {
            
            canvas.removeSizeChangeListener(filter);
        }
        
        gConnectionOpen = false;
        
        super.close(level, reason);
    }
    
    /**
     * Timer callback.  Sends virtual writes, sampled mouse moves, ping requests
     * and handles the mouse chording timeout.
     * @see com.pelvaro.client.util.TimerUser#tick(com.pelvaro.client.util.Timer)
     */
    public final void tick(Timer src)
    {
        if (src == virtualWriteTimer) {

            sendVirtualWrites();
        }
        else if(src == gMouSampler) {
                
            CtxPoint lastSent = gLastMouSent;
            CtxPoint mousePos = gMouPos;
            if ((lastSent.x != mousePos.x) || (lastSent.y != mousePos.y)) {
                writePacketMouse(gMouPos, 1);
                lastSent.x = mousePos.x;
                lastSent.y = mousePos.y;
             }
        }
        else if (src == gPingTimer) {
        	
            if (channelMonitor != null) {
	
        		channelMonitor.addPingRequest();
            }
        }
        else if (src == gMouseChordTimer) {
            
            chordTimeout();
        }
    }

    
    public void sendPingRequest(PingListener l)
    {
        if (listener != null && listener != l) {
            throw new IllegalStateException("Cannot support multiple ping listeners");
        }
        listener = l;
        
        if (channelMonitor != null) {
            
            channelMonitor.addPingRequest();
        }
    }
    
    public void pingReceived() 
    {
        if (listener != null) {
            
            listener.pingReceived(this);
        }
    }

    public void startPingTimer() {
        
        gPingTimer = new Timer(this, gChannelMonitorTickRate * 1000, "ICA30WinstationDriver.PingTimer");
        gPingTimer.start();
        
    }
    public void highLatencyThreshhold()
    {
        if (gZLMouseMode == 2) {
            
            setZLMode(true);
        }
        
        if ((gZLTextMode == 2) && (gZLDriver != null))
            gZLDriver.setZLMode(true);
    }

    public void lowLatencyThreshhold()
    {
        if (gZLMouseMode == 2) {
            
            setZLMode(false);
        }
        
        if ((gZLTextMode == 2) && (gZLDriver != null)) {
            
            gZLDriver.setZLMode(false);
        }
    }

    public CapabilityList getCapabilityList() {
        return gWDCapabilities;
    }

    public void setCapabilityList(CapabilityList caplist) {
        gWDCapabilities = caplist;
        gWDCapabilities.addCapability(new TSLicensingInfoCap(supportTSEquivalencyOnWinXP));
    }

    /** Returns the list of Virtual Drivers that the WD wants included in the
     *  init sequence.  This is used to add Drivers to the list automatically.
     *  The list is a String array of channel names where the virtual driver must
     *  have equivilent names to those specified.  The side effect of this is that
     *  the channel names are copied out and the <code>getWellKnownVChannels</code>
     *  returns the array of virtual channel numbers for the names.
     */

    public final String[] getWellKnownVirtualNames() {


        return gWellKnownVNames;
    }
    
    /** Returns the list of Virtual Driver channel numbers that the WD wants
     *  included in the init sequence.
     */
    public final int[] getWellKnownVirtualChannels() {

        return gWellKnownVChannels;
    }
    /**
     * Disables mouse chording.
     */
    public void button2Detected()
    {
        gChordingSupported = false;
    }

    
    /** Last saved Mouse event viewer, convinient to send mouse position
     * when switching between serveral screens
     */
    private CtxPoint gMouPos = new CtxPoint(0,0);
    
    
    /**
     * Sends mouse data to the server.  Plain mouse moves are left to the
     * mouse sampler when one is running, and a left or right button press
     * is held back briefly to detect chording of both buttons.
     */
    public final void submitMouseData(int x, int y, int flags)
    {
    	
        CtxPoint p = gMouPos;
        p.x = x;
        p.y = y;
                
        // Now, the question is if we need to process a button-up.
        int upFlags = buttonUpFilter & flags;
        if (upFlags != 0) {
            // Turn off the looked button or buttons.
            flags = (flags & ~buttonUpFilter | 0x40);
            // Now, "unlock" the UP filter for these buttons.
            buttonUpFilter ^= upFlags;
            // If that did not toggle off all the buttons we expected to turn off, then ignore this button-up event.
            if (buttonUpFilter != 0) {
                return;
            }
        }
        
        if((flags == 1) && (null!=gMouSampler)) {
            
        } else {
            if (gChordingSupported) {
                // left and right button down flags
                int chordingFlags = flags&0xa;
                synchronized (this) {
                    if (chordingFlags != 0) {
                        // The mouse is being pressed.
                        if (!waitingForChordingCheck) {
                            // There is no pending gesture.  This is intiating a chording.  Queue it up.
                            waitingForChordingCheck = true;
                            waitingX = x;
                            waitingY = y;
                            waitingFlags = flags;
                            gMouseChordTimer = new Timer(this, CHORD_TIME, "WD Mouse Chording Check");
                            gMouseChordTimer.start();
                            return;
                        } else {
                            int waitingChordingFlags = waitingFlags&0xa;
                            if (chordingFlags != waitingChordingFlags) {
                                // Both buttons are down: send a chorded press instead
                                // and ignore the matching button-up events.
                                waitingForChordingCheck = false;
                                Timer t = gMouseChordTimer;
                                gMouseChordTimer = null;
                                if (t != null) {
                                    t.endTimer();
                                }
                                flags = flags&~0xa|0x20;
                                buttonUpFilter = 0x14;
                            }
                        }
                    } else {
                        // Look for existing mouse gesture in progress now!
                        if (waitingForChordingCheck) {
                            // timeout causes gesture to complete, so that end-button-press flags get sent.
                            chordTimeout();
                        }
                    }
                }
            }
            writePacketMouse(p, flags);
        }
    }
    
    /**
     * Sends IntelliMouse wheel and button data when the server supports it.
     */
    public void submitExtendedMouseData(int x, int y, int flags, short intelliMouse)
    {           	
    	if (mouseWheel)
    	{
    		CtxPoint p = gMouPos;
            p.x = x;
            p.y = y;            
   				writePacketMouseExtended(p, flags, intelliMouse);	
    	}
    	
    }
    
    /**
     * There hasn't been a button2 event. Stop the timer.
     */
    private synchronized void chordTimeout() {
        
        if (gMouseChordTimer != null) {
            gMouseChordTimer.endTimer();
        }
        
        if (waitingForChordingCheck) {
            waitingForChordingCheck = false;
            // Time has expired, send out the mouse hit!
            CtxPoint p = gMouPos;
            p.x = waitingX;
            p.y = waitingY;
            writePacketMouse(p, waitingFlags);
        }
    }

    /** Virtual channel flushes need no handling here. */
    public final void virtualFlush(int vchan) {
        
    
    }
    public void setDisplay(Display display)
    {
        super.setDisplay(display);
    	this.canvas = display.canvas;
        
        // in case the display is being reset. (it can be)
        if (gAddedAWTListeners) {
            stack.getHIDDispatcher().stopDispatching();
            gKeyboardActive = false;
            gAddedAWTListeners = false;
        }
        if (filter!=null) {
            canvas.addSizeChangeListener(filter);
            filter.setSessionSize(canvas.getSessionSize());
        }
        
        synchronized (this) {
            if (gConnectionOpen) {
                addAWTListeners();
            }
        }
    }

    private void addAWTListeners() {
        if (!gAddedAWTListeners) {
            gKeyboardActive = true;
            stack.getHIDDispatcher().startDispatching();
            gAddedAWTListeners = true;
        }
    }

    /**
     * Return the keyboard layout code for the session.
     * @return keyboard layout code
     */
    public int getKeyboardLayout() {
        return keyboardLayoutCode;
    }

    
    /**
     * Handles the received termination request packet.
     * Both types are acknowledged; a disconnect resets the protocol drivers
     * and pauses compression, a logoff ends writing.
     * @return true if the connection has been terminated.
     */
    private final boolean handlePacketTerminate(byte terminateMode)  throws ProtocolException
    {
        boolean terminate = false;
        switch(terminateMode) {
        case TERMINATE_DISCONNECT:
           //Terminate connectivity
            
            gUserInputEnabled = false;
            
            writePacketTerminateAck();
            stack.resetProtocolDrivers();
            gRedExEnabled = false;
            expander.pause();
            reducer.pause();
            terminate = true;
            break;
        case TERMINATE_LOGOFF:
            
            writePacketTerminateAck();
            endWriting(null);
            break;
        default:
            throw new ProtocolException("Invalid termination type: " + terminateMode);
        }
        return terminate;
    }    
    
    private final void handlePacketBeep(int frequency, int duration) {
        
        // beeps are ignored
    }
    
    private final void handlePacketWDCredentials(byte[] packet) {
        
        int command = packet[0];
        switch(command)
        {
            case CREDENTIALS_QUERY:
                
                int format = packet[1];
                if (format == CREDENTIALS_XOR_ENCRYPTION_ALGORITHM) {
                    
                    writePacketWDCredentials();
                }
                break;                
        }
    }
        
    /**
     * We got a command from the server to manage.
     * Protocol Driver modules get some control priviledges
     */
    public final boolean processNextCmd(byte command, int l) throws IOException 
    {
        WDStream stream = wdStream;
        boolean processMore = true;
        
        // Clear the stream's read position and set the limit to the length of the query.
        stream.resetRead();
        
        switch( command) {
            
        case PACKET_INIT_REQUEST:
        {
            /*
             * InitRequest +- NProtocolModules where N adds extra byte
             *		before ModuleHeader
             *		The last ModuleHeaderand its Body each get byte
             *		overwriten with ModuleId
             */
            int serverLevel = 0;
            if( l != 0 ){
        		serverLevel = stream.readUInt1();
            }
            
            /************ Reverse Capability - Host to WD - Start ************************/
            
            if( serverLevel > 6){
        		
	            int ndx = 1; //one byte is already read (requstedlevel)
	            byte[] packet;
	            packet = new byte[l-ndx];
	            stream.readBytes(packet, 0, l-ndx);
		
	            gCapabilityEnabled = true;
	        
	            if(gCapabilityEnabled) {
	            
	                processWDCapabilities();
	                gHostCapabilities = new CapabilityList();
	                gHostCapabilities.readWDCapabilityList(packet, 0);
	            }
            
            }
            /************ Reverse Capability - Host to WD - End ************************/
            
            handlePacketInitRequest(serverLevel);
            connectState = 2;
            break;
        }

        case PACKET_INIT_CONNECT:
        {
        	int ndx = 0;
            byte[] packet = new byte[l];
            stream.readBytes(packet, ndx, l);
            handlePacketInitConnect(packet);
            connectState = 3;
            break;
        }

        case PACKET_TERMINATE:
            
            byte terminateType = stream.readByte();
            if (l > 1) {
            
                stream.skipBytes(l - 1);
            }

            processMore = handlePacketTerminate(terminateType);
            break;
            
        case PACKET_STOP_OK:
            break;
            
        case PACKET_CLEAR_SCREEN:
            stream.skipBytes(1);
            break;
        
        case PACKET_CLEAR_EOL:
            stream.skipBytes(3);
            break;
            
        case PACKET_RAW_WRITE0:
            
            stream.skipBytes(1);
            break;
            
        case PACKET_RAW_WRITE1:
            stream.skipBytes(l);
            break;
            
        case PACKET_RAW_WRITE2:
            stream.skipBytes(l);
            break;
            
        case PACKET_WRTCHARSTRATTR1:
            stream.skipBytes(l);
            break;
            
        case PACKET_WRTCHARSTRATTR2:
            stream.skipBytes(l);
            break;
            
        case PACKET_WRTNCELL1:
            stream.skipBytes(5);
            break;
            
        case PACKET_WRTNCELL2:
            stream.skipBytes(6);
            break;
            
        case PACKET_BEEP:

            int frequency = stream.readUInt2();
            int duration = stream.readUInt2();
            handlePacketBeep(frequency, duration);
            break;
            
        case PACKET_SETMOU_POSITION:
            stream.skipBytes(4);
            break;
            
        case PACKET_SETMOU_ATTR:
            stream.skipBytes(1);
            break;
            
        case PACKET_SETCUR_POSITION:
            stream.skipBytes(2);
            break;
            
        case PACKET_SETCUR_ROW:
            stream.skipBytes(1);
            break;
            
        case PACKET_SETCUR_COLUMN:
            stream.skipBytes(1);
            break;
            
        case PACKET_SETCUR_SIZE:
            stream.skipBytes(1);
            break;
            
        case PACKET_SCROLL_SCREEN:
            stream.skipBytes(1);
            break;

        case PACKET_SCROLLUP:
            stream.skipBytes(7);
            break;
            
        case PACKET_SCROLLDN:
            stream.skipBytes(7);
            break;
            
        case PACKET_SCROLLLF:
            stream.skipBytes(7);
            break;
            
        case PACKET_SCROLLRT:
            stream.skipBytes(7);
            break;
            
        case PACKET_SCROLLUP1:
        case PACKET_SCROLLDN1:
        case PACKET_SCROLLLF1:
        case PACKET_SCROLLRT1:
            break;
            
        case PACKET_SCROLLUP2:
            stream.readUInt1();
            break;
            
        case PACKET_SCROLLDN2:
            stream.skipBytes(1);
            break;

        case PACKET_SCROLLLF2:
            stream.skipBytes(1);
            break;
            
        case PACKET_SCROLLRT2:
            stream.skipBytes(1);
            break;

        case PACKET_VIRTUAL_WRITE0:
        case PACKET_VIRTUAL_WRITE1:
        case PACKET_VIRTUAL_WRITE2:
            
            /* These are stripped out of reduced/non-reduced data.  We
             * should never see them here.
             */
            throw new RuntimeException("Command re-processing is invalid.");
            
        case PACKET_VIRTUAL_FLUSH:
            
            stream.skipBytes(2);  // flush data is ignored
            break;
        
        case PACKET_SET_GRAPHICS:
            
            if( l != 0 ) {
                
                stream.skipBytes(l);
            }
            broadcastModeChange(1);
            break;
            
        case PACKET_SET_TEXT:
            
            if( l != 0 ) {
                
                stream.skipBytes(l);
            }
            broadcastModeChange(2);
            break;
            
        case PACKET_SET_GLOBAL_ATTR:
            stream.skipBytes(1);
            break;
            
        case PACKET_SET_VIDEO_MODE:
            stream.skipBytes(3);
            break;
            
        case PACKET_SET_LED:
            
            byte ledBitmask;
            ledBitmask = stream.readByte();
            
            handlePacketSetLed(ledBitmask);
            break;
            
        case PACKET_SET_CLIENT_DATA:
        {
            byte[] packet = new byte[l];
            stream.readBytes(packet, 0, l);
            
            try {
                // 7 byte ASCII key, one separator byte, then the data
                String key = new String(packet, 0, 7, Platform.getEncodingFor("ASCII"));
                byte[] data = new byte[l - 8];
                System.arraycopy(packet, 8, data, 0, data.length);
                stack.setClientData(key, data);
            }
            catch (UnsupportedEncodingException e) {
                // the client data is dropped
            }
            break;
        }
            
        case PACKET_CHANNEL_MONITORING:
            
            if (channelMonitor != null) {
                
                channelMonitor.readPing(stream, l);
            }
            break;
            
        case PACKET_COOKIE:
        {
            Capability cap = getCapabilityList().getCapability(10);
            
            if(cap != null) {
                
                CookieCap ccap = (CookieCap)cap;
                
                byte cookieCommand;
                cookieCommand =  stream.readByte();
                
                switch(cookieCommand)
                {
                    case COOKIE_COMMAND_DATA:
                        
                        // Modify the length to the cookie size.
                        int cookieLength = l - 1;
                        if (cookieLength > ccap.getMaxSize()) {
                            
                            if (autoReconnector != null) {
                                
                                autoReconnector.setCookie(null);
                            }
                        }
                        else {

                            byte[] cookie = new byte[cookieLength];
                            stream.readBytes(cookie, 0, cookieLength);

                            if (autoReconnector != null) {
                                
                                autoReconnector.setCookie(cookie);
                            }
                        }
                        break;
                        
                    case COOKIE_COMMAND_REQUEST:
                        
                        if (autoReconnector != null) {
                            
                            byte[] cookie = autoReconnector.getCookie();
                            if ((cookie == null) || (cookie.length > ccap.getMaxSize())) {

                                writePacketCookieData(null);       // NULL cookie.
                            }
                            else {

                                writePacketCookieData(cookie);
                            }
                        }
                        else {
                            
                            writePacketCookieData(null);           // NULL cookie.
                        }
                        break;
                        
                    default:
                        throw new ProtocolException("Unknown cookie command: " + Util.twoHexChars(cookieCommand));
                }
            }
            break;
        }
            
        case PACKET_WDCREDENTIALS:
        {
            byte[] packet = new byte[l];
            stream.readBytes(packet, 0, packet.length);
            handlePacketWDCredentials(packet);
            break;
        }
            
        default:
            throw new ProtocolException("Unknown command: " + Util.twoHexChars(command));
        }
        
        stream.resetWrite();
        return processMore;
    }

    /** The cached serial number. */
    private static int gSerialNumber = -1;

    /** True once the serial number has been read from the transport driver. */
    private static boolean haveSerialNumber = false;

    public final int getSerialNumber() {
    	if (!haveSerialNumber) {
    		gSerialNumber = SerialNumber.getSerialNumber(transportDriver);
    		haveSerialNumber = true;
    	}
    	return gSerialNumber;
    }

    public final boolean isGraphicsEnabled() {
        
        return WD_GRAPHICSENABLED;
    }

    /**
     * Returns true if the mouse is enabled.
     */
    public final boolean isMouseEnabled() {
        
        return WD_MOUSEENABLED;
    }
    
    /**
     * Returns the ICA (output) buffer length, the total buffer is this length plus the OutBuf header...
     * @return the length
     */
    public final int getICABufferLength() {

        return enableHighThroughput?WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT:WD_ICABUFFERLENGTH;
    }

    /**
     * Returns the Host Output Buffer Count.
     * @return Host Output Buffer Count (6, or 44 with high throughput)
     */
    public final int getOutBufCountHost() {
        
        return enableHighThroughput?WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT:WD_OUTBUFCOUNTHOST;
    }

    /**
     * Returns the Client Output Bufferr Count
     * @return Client Output Buffer Count (6, or 44 with high throughput)
     */
    public final int getOutBufCountClient() {
        
        return enableHighThroughput?WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT:WD_OUTBUFCOUNTCLIENT;
    }
    
    /**
     * Returns the Host Output Buffer Delay.
     * @return Host Output Buffer Delay (currently -1)
     */
    public final int getOutBufDelayHost() {
        
        return WD_OUTBUFDELAYHOST;
    }
    
    /**
     * Returns the Client Output Buffer Delay.
     * @return Client Output Buffer Delay (currently -1)
     */
    public final int getOutBufDelayClient() {
        
        return WD_OUTBUFDELAYCLIENT;
    }

    public byte getExpansionBufferSize() {
    
        return gExpanderPow2;
    }
    
    public byte getReductionBufferSize() {
        
        gReducerPow2 = (gExpanderLevel >= 3) ? gReducerPow2 : (byte)0;
        
        return gReducerPow2;
    }

    /**
     * @return Returns true if the WD enabled the expander (and has a non-zero buffer size).
     */
    public boolean isExpanderEnabled() {
        
        return (gRedExEnabled & (this.getExpansionBufferSize()!=0));
    }

    /**
     * Returns the maximum transport packet size for the <code>wdStream</code> filter.
     * @return  The maximum packet size.
     */
    public final int getMaxPacketSize() {
        
        int tdMaxSize = transportDriver.getOutBufLength();
        
        return tdMaxSize;
    }
        

    /**
     * Returns an array of text modes for this WD.  No text modes are supported.
     * @return an empty array.
     */
    public final byte[] getTextModes() {
        
        byte[] modes = new byte[0];
        return modes;
    }	
    
    /**
     * Returns the client's access serial number, 0 for anonymous.
     * @return client's access serial number.
     */
    public final int getClientSerialNumber() {

        return WD_CLIENTSERIALNUMBER;
    }

	public void setZLMode(boolean isActive) {
		zlActive = isActive;
		
		if (gZLDriver != null) {
			gZLDriver.setMouseFeedback(zlActive && gChannelMonitoringEnabled && gShowMouseFeedback);
		}
	}

	public void pingReceived(WinstationDriver wd) {
		
	}
	
	
    volatile boolean numLockCorrection = false;
    //when "euks" is set, characters from the IME are sent as single injected key events
    private volatile boolean euks = false;
    //set once the client has sent its own LED state
    private volatile boolean sentOurLeds = false;

	/**
	 * Produces unicode keyevents, and sends them to the server.
	 */
    public void writeCharacterKey(char character, boolean fromIME)
    {

        if (euks && fromIME) {
    
            writePacketKeyboardUnicode((short) character, INJECTION_FLAG);
        }
        else {
            
            writePacketKeyboardUnicode((short) character, KEY_DOWN_FLAG);
            writePacketKeyboardUnicode((short) character, KEY_UP_FLAG);
        }
    }

    /**
     * Produces special keyevents, and sends them to the server.
     *
     */
	public void writeSpecialKey(short ctxCode, boolean pressed) {
        writePacketKeyboardUnicode(ctxCode, (pressed ? KEY_DOWN_FLAG : KEY_UP_FLAG) | SPECIAL_KEY_FLAG);
	}
	
	/**
	 * Sends a special key press immediately followed by its release.
	 */
	public void writeSpecialKeyUpDown(short ctxCode, boolean pressed)
	{
	    if (pressed) {
	        
	        writePacketKeyboardUnicode(ctxCode, KEY_DOWN_FLAG | SPECIAL_KEY_FLAG);
	        writePacketKeyboardUnicode(ctxCode, KEY_UP_FLAG | SPECIAL_KEY_FLAG);
	    }
	}

    /** Cookie sub commands */
    private final static byte COOKIE_COMMAND_DATA = 1;
    private final static byte COOKIE_COMMAND_REQUEST = 2;
    
    /**
     * Generates a cookie packet and puts it out the output stream.
     * @param cookie  The cookie data to put out.
     */
    private final void writePacketCookieData(byte[] cookie) {

        int cookieLength = (cookie != null) ? cookie.length : 0;
        int cookieOffset = 0;
        
        byte[] packet = new byte[cookieLength + 4];
        int     packetLength = packet.length - 3;               // Adjust for the header

        packet[0] = (byte) PACKET_COOKIE;                  // Command
        packet[1] = (byte) packetLength;                   // Packet Length
        packet[2] = (byte) (packetLength >> 8);
        packet[3] = (byte) COOKIE_COMMAND_DATA;             // Command
        
        
        if( (cookie != null) && (cookie.length > 0) )
        {
            System.arraycopy(cookie, cookieOffset, packet, 4, cookieLength);
            cookieOffset += cookieLength;
        }
        
        writeBytes(packet, 0, packet.length);
    }
    
    private final void writePacketInitResponse(byte[] appendedData) {
        
        WriteStream gWriteStream = this.gWriteStream;
        
        int szData = appendedData.length;
        // 1 is the init response command
        byte[] header = new byte[] { (byte) 1, (byte) szData, (byte) (szData >> 8) };
        byte[] packet = new byte[header.length+szData];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(appendedData, 0, packet, header.length, szData);
        writeBytes(packet, 0, packet.length);
    }

    private final void writePacketInitConnectResponse() {

        if( gServerLevel != 0 ) {
            
            byte[] packet = new byte[3];
            
            packet[0] = 4; // connect response command
            writeBytes(packet, 0, packet.length);
        }
        

        synchronized (this) {
            if( display != null ) {
                addAWTListeners();
            }
            gConnectionOpen = true;
        }
    }
    
    public final void writePacketRedraw(int left, int top, int width, int height) {

        WriteStream stream = gWriteStream;
    
        if (stream != null) {
            byte[] packet = new byte[9];           

            packet[0] = 6;           // redraw command
            packet[1] = (byte)0x06;  // length
            packet[2] = 0;        // padding

            int x1 = left;
            int y1 = top;
            int x2 = x1 + width;
            int y2 = y1 + height;
            packet[3] = (byte)x1;
            packet[4] = (byte)((y1 << 4) | (x1 >> 8 & 0xf));
            packet[5] = (byte)(y1 >> 4);
            packet[6] = (byte)x2;
            packet[7] = (byte)((y2 << 4) | (x2 >> 8 & 0xf));
            packet[8] = (byte)(y2 >> 4);
            
            writeBytes(packet, 0, packet.length);
        }
    }

    private void writePacketKeyboardUnicode(short unicode, int typeOfKey) {
        if (gKeyboardActive && gUserInputEnabled) {

            WriteStream stream = gWriteStream;
            
            if(stream != null) {
            	
                byte[] packet = new byte[6];

                packet[0] = (byte)0x3c;
                packet[1] = 0x03;
                packet[3] = (byte) typeOfKey;      // Down key = flags & 0 | Up Key = flags & 1 
                packet[4] = (byte) unicode;
                packet[5] = (byte) (unicode >> 8);
                
                writeBytes(packet, 0, packet.length);
                interactiveMode = true;
            }
        }
    }
    
    /**
     * Intercept the LEDs command; if any lock LED is reported and NumLock
     * correction is enabled, all LEDs are turned off once.
     * @param ledBitmask the received LED state
     */
    private void handlePacketSetLed(byte ledBitmask)
    {
        printLedState("Received LEDs ", ledBitmask);
        
        if (numLockCorrection && ((ICA_NUM_LOCK_SET|ICA_CAPS_LOCK_SET|ICA_SCROLL_LOCK_SET)&ledBitmask) != 0 && !sentOurLeds) {
            writePacketSetLed((byte)0); //turn off ALL
        }
    }

    
    /**
     * Send the LEDs to the server.
     * @param ledBitmask is LED state
     */
    public void writePacketSetLed(byte ledBitmask)
    {
        printLedState("Sending LEDs ", ledBitmask);

        sentOurLeds = true;

        WriteStream stream = gWriteStream;
        
        if(stream != null) {
                    
            byte[] packet = new byte[2];
            packet[0] = PACKET_SET_LED;
            packet[1]=  ledBitmask;
            
            writeBytes(packet, 0, packet.length);
        }            
    }
    
    private void printLedState(String x, byte b)  {
	}
    
    /**
     * Sends a mouse packet and tracks which mouse buttons are held down.
     */
    public synchronized void writePacketMouse(CtxPoint p, int state) {
        
        if (gUserInputEnabled) {
            int x = p.x;
            int y = p.y;
        
            byte[] packet = mousePacket;
        
            packet[1] = (byte) x;
            packet[2] = (byte) (x >> 8);
            packet[3] = (byte) y;
            packet[4] = (byte) (y >> 8);
            packet[5] = (byte) state;
            
            writeBytes(packet, 0, packet.length);
            
            if (channelMonitor != null) {
                
                channelMonitor.appendPing();
            }

            interactiveMode = true;

            //set dontResetInteractiveMode when any mouse button is held down. 
            int mouseButtons = 0x2a;
            pressedMouseButtons |= (state & mouseButtons);
            pressedMouseButtons &= ~(mouseButtons & (state >> 1));
            dontResetInteractiveMode = (pressedMouseButtons != 0);
        }
    }
    
    public void writePacketMouseExtended(CtxPoint p, int state, short wheel) {
        
        if (gUserInputEnabled) {
        	Log.i("sud","writePacketMouseExtended   ");
            int x = p.x;
            int y = p.y;
        
            byte[] packet = extendedMousePacket;
        
            packet[3] = (byte) x;
            packet[4] = (byte) (x >> 8);
            packet[5] = (byte) y;
            packet[6] = (byte) (y >> 8);
            packet[7] = (byte) state;
            packet[8] = (byte) wheel;
            packet[9] = (byte) (wheel >> 8);
            
           

            writeBytes(packet, 0, packet.length);
            
            if (channelMonitor != null) {
                
                channelMonitor.appendPing();
            }

            interactiveMode = true;
        }
    }
    
    public void writePacketPingRequest(int lastPingRtt, int averagePingRtt) {
        
        byte[] packet = new byte[] {PACKET_CHANNEL_MONITORING, 9, 1, 
                (byte)lastPingRtt, (byte)(lastPingRtt>>>8), (byte)(lastPingRtt>>>16), (byte)(lastPingRtt>>>24),
                (byte)averagePingRtt, (byte)(averagePingRtt>>>8), (byte)(averagePingRtt>>>16), (byte)(averagePingRtt>>>24) };
                
        writeBytes(packet, 0, packet.length);
    }
    
    public void writePacketPingResponse() {
        
        byte[] packet = new byte[] { PACKET_CHANNEL_MONITORING, 1, 2 };
        
        writeBytes(packet, 0, packet.length);
    }
    
    private void writePacketStopRequest()
    {
        writeByteCommand(PACKET_STOP_REQUEST);
    }

    private void writePacketRedisplay()
    {
        writeByteCommand(PACKET_REDISPLAY);
    }

    public int getSSLOverhead() {

        return transportDriver.getSSLOverhead();
    }
    
    private int getMaximumTransmissionBufferSize() {
        int chunkSize;
        chunkSize = transportDriver.getOutBufLength();
        // output buffer header and MAC position
        chunkSize = chunkSize - 2 - 1;
        chunkSize -= transportDriver.getSSLOverhead();
        
        return chunkSize;
    }

    /**
     * Adds a virtual driver write packet to the queued writes.  This will eventually be sent
     * by the timer thread later where it is picked up and concatinated.
     * @param vchannel      The Virtual Driver channel number that this write came from
     * @param packet        The packet to queue - a Virtual Driver packet with no header
     * @param offset        The offset in <code>packet</code> to start processing
     * @param length        The number of bytes in <code>packet</code> to process
     * @see VirtualWriteQueue
     */
    public void queueVirtualWrite(int vchannel, byte[] packet, int offset, int length) {

        VirtualWriteQueue writeQueue = virtualWrites;
        Timer writeTimer = virtualWriteTimer;

        if ( (writeQueue != null) && (writeTimer != null) ) {

            writeQueue.addWrite(vchannel, packet, offset, length);
	    
            // Notify the timer object (a subsequent wait returns immediately).
            synchronized(writeTimer) {
                writeTimer.notifyAll();
            }
        }
    }

    public boolean hasXmcgDataToWrite() {
    	Log.i("aa","++ICA30++hasXmcgDataToWrite++");
    	return virtualWrites.hasXmcgDataToWrite();
    }
        
    /**
     * Adds a virtual driver acknowledgment packet to the queued writes.  This will eventually be sent
     * by the timer thread later where it is picked up and concatinated.
     *
     * @param channel channel number to write to.
     * @param windowSize the number of acked packets
     * @see VirtualWriteQueue
     */
    public void queueVirtualAck(int channel, int windowSize) {
        VirtualWriteQueue writeQueue = virtualWrites;
        Timer writeTimer = virtualWriteTimer;

        if ((writeQueue != null) && (writeTimer != null)) {
            writeQueue.addAck(channel, windowSize);

            // Notify the timer object
            synchronized (writeTimer) {
                writeTimer.notifyAll();
            }
        }
    }

    /**
     * Sends queued up virtual writes and virtual channel acknowledgments.  This creates new
     * packets by consolidating queued up writes
     */
    private void sendVirtualWrites() {
        while (!virtualWrites.isEmpty())
            synchronized (this) {
            if (!virtualWrites.isEmpty()) {

                int maxLen = getMaximumTransmissionBufferSize();
                byte[] buffer = new byte[maxLen];
        		int maxOverhead = highThroughputExtractor.getMaximumOverheadBytes();
                maxLen -= maxOverhead; 
                RedExOutputBuffer outbuf = new RedExOutputBuffer(buffer, maxOverhead, maxLen);

                boolean partial = reducer.compressData(virtualWrites, outbuf, context, htContext);
                context.setLastVirtualWriteWasPartial(partial);

    	    	int len = outbuf.getLength();
    	    	int newOffset = highThroughputExtractor.addHeader(buffer, maxOverhead, len, context);
    	    	virtualWrites.compact();

    	        int writeLen = len + (maxOverhead - newOffset);

    	        outputBytes(buffer, newOffset, writeLen);
            }
        }
    }
    
    /**
     * Writes a packet out to the network.  Queued virtual writes are compressed
     * together with the packet.
     * @param packet    The packet to write
     * @param offset    The offset in <code>packet</code> where the packet is
     * @param length    The length of the packet
     */
    private synchronized void writeBytes(byte[] packet, int offset, int length) {
        
        boolean partialLastVW = context.lastVirtualWriteWasPartial();

        if (gExpanderLevel < 3) {
            context.setNeedToSendInterrupt(partialLastVW);
        }
        
        if (partialLastVW) {
            context.setNeedToResumeVirtualWrite(true);
        }

        int maxLen = getMaximumTransmissionBufferSize();
        byte[] buffer = new byte[maxLen];
		int maxOverhead = highThroughputExtractor.getMaximumOverheadBytes();
        maxLen -= maxOverhead; 
        RedExOutputBuffer outbuf = new RedExOutputBuffer(buffer, maxOverhead, maxLen);
        
    	boolean partial = reducer.compressData(packet, offset, length, virtualWrites, outbuf, context, htContext);
        context.setLastVirtualWriteWasPartial(partial);

    	int len = outbuf.getLength();
    	int newOffset = highThroughputExtractor.addHeader(buffer, maxOverhead, len, context);
    	virtualWrites.compact();

        int writeLen = len + (maxOverhead - newOffset);

        outputBytes(buffer, newOffset, writeLen);
    }
    
    private void writeByteCommand(byte command) {
        byte[] data = { command };
        writeBytes(data, 0, data.length);
    }
    
    /**
     * Send data to the network stream.
     */
    private void outputBytes(byte[] buffer, int offset, int length) {
        WriteStream stream = gWriteStream;
        
        if (stream != null) {
            
            try {
                
                stream.writeBytes(buffer, offset, length);
            }
            catch (Exception e) {
                
                endWriting(e);
            }
        }
    }
    
    /**
     * Acknowledges a termination request from the server.
     */
        public void  writePacketTerminateAck() {
                expander.disableExpander();
        			
        WriteStream gWriteStream = this.gWriteStream;
                
        if (gWriteStream != null) {
        	byte[] packet = new byte[3];
        	packet[0] = PACKET_TERMINATE;
        	packet[2] = 0x02;
			packet[1] = (byte) (packet.length - 2);

            writeBytes(packet, 0, packet.length);
        }
    }
    
	private final void writePacketWDCredentials() {
	    
	    OffsetableOutputStream credentialsStream = new OffsetableOutputStream();
	    StringBuffer sb = new StringBuffer();
	    
	    int szUsername = uiHelper(gUsername, sb, usernameLength);
	    int szDomain = uiHelper(gDomain, sb, domainLength);
	    int szPassword = uiHelper(gPassword, sb, passwordLength);
        
        // the lengths are in bytes of 16 bit characters
        szUsername *= 2;
        szPassword *= 2;
        szDomain *= 2;
        
        // now convert the 16 bit chars... to 8 bit chars to send
        byte[] credentialsData = new byte[sb.length() * 2];
        int uiindex = 0;
        
        for(int i = 0; i < sb.length(); i++) {
            
            credentialsData[uiindex++] = (byte) sb.charAt(i);
            credentialsData[uiindex++] = (byte) (sb.charAt(i) >> 8);        
        }

        // the length fields of the user interface data to help process it
        // at the server
        int offset = 0;

        credentialsStream.writeWithBigOffset(credentialsData, offset, szUsername);
        offset += szUsername;
        
        credentialsStream.writeWithBigOffset(credentialsData, offset, szDomain);
        offset += szDomain;
        
        credentialsStream.writeWithBigOffset(credentialsData, offset, szPassword);
        
        byte[] bodyData = credentialsStream.toByteArray();
        int headerLength = PACKET_WDCREDENTIALS_HEADER.length;
        int bodyLength = bodyData.length;
        
        byte[] packet = new byte[headerLength + bodyLength];
     
        System.arraycopy(PACKET_WDCREDENTIALS_HEADER, 0, packet, 0, headerLength);
        System.arraycopy(bodyData, 0, packet, headerLength, bodyLength);
        
        // Adjust the packet length (minus the header size)
        int length = packet.length - 3;
        packet[1] = (byte)length;
        packet[2] = (byte)(length >> 8);
        
        writeBytes(packet, 0, packet.length);
	    
	}
    
    /**
     * Builds the capability list that the WD offers to the server.
     */ 
    public void processWDCapabilities() {
    
        gWDCapabilities = new CapabilityList();
        
        int redMask;
        if (!allowV3) {
            redMask = 2;
        }
        else {
            redMask = 14;
        }
        gWDCapabilities.addCapability(new ReducerCap(redMask));
        gWDCapabilities.addCapability(new ChannelMonitorCap(gChannelMonitorTickRate, 
				                                            gZLMouseLowerThreshold,
				                                            gZLMouseUpperThreshold));
        gWDCapabilities.addCapability(new MTUCap());
        gWDCapabilities.addCapability(new LongNameCap());
        gWDCapabilities.addCapability(new ServerVersionCap());
        gWDCapabilities.addCapability(new CookieCap());
        SSLConfig ssl = transportDriver.getConnectionConfig().getSSLConfig();
        if (ssl.isEnabled()) {
            
            gWDCapabilities.addCapability(new SSLOverheadCap(this.transportDriver.getSSLOverhead()));
        }
        gWDCapabilities.addCapability(new CredentialsCap(0));
        gWDCapabilities.addCapability(new IntelliMouseCap(1));
        if (euksEnabled) {
            gWDCapabilities.addCapability(new EUKSCap(1, 1)); 
        }

        if (useWDHighThroughput) {
            gWDCapabilities.addCapability(new HighThroughputCap());
        }
        
        gWDCapabilities.addCapability(new CDMAcceleratorCap(enableReadAhead, enableAsyncWrites, enableDirCaching));
    }
    /**
     * Set the internal Expander to use the one given.  This is called from the
     * Stack setup code.
     * @param expander
     */
    public void setExpander(Expander expander) {
        this.expander = expander;
    }
    
    
    /**
     * Reads the negotiated capabilities of the winstation driver module.
     * @param modules the modules of the stack
     */
    private void setCapabilitiesInformation(ICAModule[] modules) {
        int szModules = modules.length;
    	
    	for (int iter = 0; iter < szModules; iter++) {
    	    // module class 2 is the winstation driver
    	    if (modules[iter].getModuleClass() != 2) {
    	        continue;
    	    }
            CapabilityList capsList = modules[iter].getCapabilityList();
            if (capsList != null) {
                Capability capObj = capsList.getCapability(2);
                if (capObj != null && capObj instanceof ReducerCap) {
                    ReducerCap reducerCap = (ReducerCap) capObj;
                    gExpanderLevel = reducerCap.getHighReducer();
                }
                capObj = capsList.getCapability(1);
                if (capObj != null && capObj instanceof MTUCap) {
                    gMTUDetermine = true;
                }
                capObj = capsList.getCapability(9);
                if (capObj != null && capObj instanceof LongNameCap) {
                    gLongFields = true;
                }
                capObj = capsList.getCapability(18);
                if (capObj != null && capObj instanceof CredentialsCap) {
                    gCredentialsCommand = true;
                }

                capObj = capsList.getCapability(4);
                if (capObj != null && capObj instanceof IntelliMouseCap) {
                    mouseWheel = ((IntelliMouseCap)capObj).canDoMouseWheel();
                }

                capObj = capsList.getCapability(20);
                if (capObj != null && capObj instanceof EUKSCap) {
                    euks = ((EUKSCap)capObj).canDoEUKS();
                }

                capObj = capsList.getCapability(997);
                if (capObj != null && capObj instanceof CDMAcceleratorCap) {
                	maxReadAheadK = ((CDMAcceleratorCap)capObj).getMaxReadAheadK(); 
                }
                
                capObj = capsList.getCapability(16);
                if (capObj != null && capObj instanceof HighThroughputCap) {
                    enableHighThroughput = ((HighThroughputCap)capObj).canDoHighThroughput();

                    if (useWDHighThroughput) {
                        highThroughputExtractor.setCanDoHighThroughput(enableHighThroughput);
                    } else {
                        highThroughputExtractor.setCanDoHighThroughput(false);
                    }
                    
                    context.setHighThroughputSupported(useWDHighThroughput);

                } else {
                    context.setHighThroughputSupported(false);
                }
            }
            break;
        }	
	}
	
    public boolean canUseWDHighThroughput() {
        return enableHighThroughput;
    }

    public int getMaxReadAheadK(){
		return maxReadAheadK;
	}

    private void parseCompress(ReadableICAProfile profile) {		
    	boolean compress = profile.getBooleanProperty("user", "WFClient", "Compress", true);
    	if (!profile.getBooleanProperty("Compress", compress)) {
    		noExpander = true;
    		noReducer = true;
    	}

    	highExpanderPow2 = profile.getBooleanProperty("user", "WFClient", "MaximumCompression", false);
    	highExpanderPow2 = profile.getBooleanProperty("MaximumCompression", highExpanderPow2);
    	
    	allowV3 = profile.getBooleanProperty("user", "WFClient", "V3Protocol", true);
    	allowV3 = profile.getBooleanProperty("V3Protocol", allowV3);    	
    }
    
    public void writeCachePacket(byte[] packet) {
        writeCachePacket(packet, packet.length);
    }
    
    public void writeCachePacket(byte[] packet, int length) {
       
        WriteStream gWriteStream = this.gWriteStream;
    
        if(gWriteStream != null) {
            writeBytes(packet, 0, length);
        }
    }
    
    /**
     * Determine if it is okay to send the credentials over the wire.
     * 
     * @param encryptionLevel   The encryption level.
     * @param domain            The domain name.
     * @return True if okay to send credentials.
     */
    private boolean okToSendCredentials(int encryptionLevel, String domain) {

        // If encryption is off or we have the essential legacy levels then we can send credentials.
        if( (encryptionLevel == 0) || (encryptionLevel == 1) ) {
    
            return true;
        }
        
        // If domain is specified as a '\' domain name and auto-logon is enabled, we can send credentials.
        return (domain != null) && (domain.length() > 0) && (domain.charAt(0) == '\\') && autoLogonAllowed;
    }
    
    public String getServerEncoding() {

        if (serverEncoding == null) {
            
            boolean japanese;
            boolean korean;
            
            if (gServerCodepage == 0) {
                
                japanese = Platform.isJapanese();
                korean = Platform.isKorean();
            }
            else {

                japanese = gServerCodepage == 932;
                korean = gServerCodepage == 949;
            }
    
            if (japanese) {
                
                serverEncoding = Platform.getEncodingFor("MS932");
            }
            else if (korean) {
                
                serverEncoding = Platform.getEncodingFor("MS949");
            }
            else {
                
                serverEncoding = Platform.getEncodingFor("Cp1252");
            }
        }
        
        return serverEncoding;
    }
    


    public void setTransportDriver(TransportDriver td) {
        
        transportDriver = td;

        display.status.notifySSL(transportDriver.isSSLSecured());
    }

    private void setupKeyboard(ReadableICAProfile profile) {
        // Keyboard setup: layout and subtype ids from the profile.
        keyboardLayout = profile.getStringProperty("user", "WFClient", "KeyboardLayout", "(Server Default)");
        keyboardLayoutCode =  Util.mapLayoutStrToInt(keyboardLayout);

        String type;
        type = profile.getStringProperty("user", "WFClient", "KeyboardType", "(Default)");
        keyboardSubtypeCode = Util.mapSubtypeStrToInt(type);
        
        Boolean imeEnableSet = profile.getTristateProperty("user", "WFClient", "LocalIMEEnabled");
        euksEnabled = profile.getBooleanProperty("user", "WFClient", "EUKSEnabled", true);
        euksEnabled = profile.getBooleanProperty("EUKSEnabled", euksEnabled);
        
        if (Platform.isMacOSX() && !Localization.isJapanese()) {
            // non-japanese Mac OS X never uses the client IME
            disableIME = true;
        } else if (imeEnableSet==null) {
            disableIME = Util.disablesClientIME(keyboardLayout);
        } else {
            disableIME = imeEnableSet.booleanValue();
        }
        
        if (disableIME) {
            euksEnabled = false;
        }

        numLockCorrection  = profile.getBooleanProperty("user", "WFClient", "NumLockCorrection", false);
    }

    /**
     * Registers the HID dispatcher and adds the WD's own input filter,
     * which also tracks the session size of the canvas.
     */
    public void registerHIDDispatcher(HIDDispatcher dispatcher) {
        
        super.registerHIDDispatcher(dispatcher);
        filter = new WDInputDriverFilter(this);
        
        if (canvas != null) {
            canvas.addSizeChangeListener(filter);
            filter.setSessionSize(canvas.getSessionSize());
        }
        
        dispatcher.addInputDriverFilter(filter);
    }
    
    /**
     * This override of the WinstationDriver implementation adds support for
     * the "Stop" command which requests the server to stop writing to the
     * connected canvas.
     *  
     * @see com.pelvaro.client.module.wd.WinstationDriver#setPauseDisplay(boolean)
     */
    public void setPauseDisplay(boolean pause) {
        
        if (displayPaused != pause) {
            
            if (pause) {
                writePacketStopRequest();
            }
            else {
                writePacketRedisplay();
            }

            displayPaused = pause;
        }
    }
}
