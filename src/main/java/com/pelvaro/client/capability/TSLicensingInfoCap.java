package com.pelvaro.client.capability;

import com.pelvaro.client.Platform;

import java.lang.reflect.Method;

/**
 * Sends the client's TS licensing platform and version information,
 * using the Windows values where the platform allows it.
 */


public class TSLicensingInfoCap extends Capability
{
  private static final int MAJOR_VERSION_ID_WIN2K = 5;
  private static final int MINOR_VERSION_ID_WIN2K = 0;
  private static final int MAJOR_VERSION_ID_WINXP = 5;
  private static final int MINOR_VERSION_ID_WINXP = 1;
  private static final int PLATFORM_ID_WIN32_NT = 2;
  /* Image id identifying this client to the server. */
  private static final int CLIENTLIC_IMAGE_ID_CITRIX = 0x10000;
  private static final int CLIENT_OS_ID_OTHER = 0xFF000000;
  private static final int CAPABILITY_LENGTH = 12;

  private int platformId;
  private int version;
  private Boolean xpHome; // Is the underlying machine an XP Home edition (can't be sure)

	
  public TSLicensingInfoCap(boolean supportTSEquivalencyOnWinXP)
  {
    gID = 22;
    platformId = 0;
    if (Platform.usesGuaranteedBuiltInTsCal())
    {
      platformId = PLATFORM_ID_WIN32_NT;
      version = 0x03010000;
    }
    else if (Platform.isWindowsXP() && supportTSEquivalencyOnWinXP && !isXPHome())
    {
      platformId = PLATFORM_ID_WIN32_NT;
      version = 0x03010001;
    }
    else
    {
      platformId = CLIENT_OS_ID_OTHER | CLIENTLIC_IMAGE_ID_CITRIX;
      version = CLIENT_OS_ID_OTHER | CLIENTLIC_IMAGE_ID_CITRIX;
    }
  }


  /**
   * Checks through the Windows registry (via reflection on the JRE's WinRegistry class)
   * whether the machine is an XP Home edition. The result is cached; if the lookup fails,
   * XP Home is assumed.
   */
  private boolean isXPHome()
  {
    if (xpHome != null)
    {
      return xpHome;
    }
    xpHome = Boolean.TRUE; // assume the worst if the lookup fails
    try
    {
      Class winRegistryClass = Class.forName(Platform.is15JVM() ? "com.sun.deploy.util.WinRegistry" : "sun.plugin.services.WinRegistry");
      Method get = winRegistryClass.getMethod("get",new Class[]{Integer.TYPE,String.class,String.class});
      int HKEY_LOCAL_MACHINE = winRegistryClass.getField("HKEY_LOCAL_MACHINE").getInt(null);
      byte[] productSuite = (byte[]) get.invoke(null,new Object[]{new Integer(HKEY_LOCAL_MACHINE), "SYSTEM\\CurrentControlSet\\Control\\ProductOptions","ProductSuite"});
      if (productSuite.length <=1) xpHome = Boolean.FALSE;
    }
    catch (Exception e) { }
    catch (ClassFormatError e) { }
    return xpHome;
  } // end isXPHome

  public int size()
  {
    return CAPABILITY_LENGTH;
  }

  public byte[] getBytes()
  {
    byte data[] = {
        (byte)CAPABILITY_LENGTH, 0, (byte)(gID&0xFF), (byte)((gID>>>8)&0xFF),
        (byte)(platformId&0xFF), (byte)((platformId>>>8)&0xFF), (byte)((platformId>>>16)&0xFF),(byte)((platformId>>>24)&0xFF),
        (byte)(version&0xFF),(byte)((version>>>8)&0xFF),(byte)((version>>>16)&0xFF),(byte)((version>>>24)&0xFF),
    };

    return data;
  }

  public int getID()
  {
    return gID;
  }

  public Capability negotiate(Capability serverCap)
  {
    throw new IllegalArgumentException("Cannot negotiate TSLicensingInfo capability");
  }

  public boolean equals(Capability cap)
  {
    boolean result = false;

    if (cap instanceof TSLicensingInfoCap)
    {
      TSLicensingInfoCap other = (TSLicensingInfoCap)cap;

      if ((other.platformId == platformId) && (other.version == version))
      {
        result = true;
      }
    }

    return result;
  }
}
