package com.pelvaro.client.module;

import com.pelvaro.client.capability.CapabilityList;

import java.util.Date;

/**
 * The ICAModule class is the base class of all ICA Client' modules.
 */
public abstract class ICAModule {

  /* Module classes */
  public static final int    USER_INTERFACE          = 0x00000000;
  public static final int    USER_INTERFACE_EXT      = 0x00000001;
  public static final int    WINSTATION_DRIVER       = 0x00000002;
  public static final int    VIRTUAL_DRIVER          = 0x00000003;
  public static final int    PROTOCOL_DRIVER         = 0x00000004;
  public static final int    TRANSPORT_DRIVER        = 0x00000005;
  public static final int    NAME_RESOLVER           = 0x00000006;
  public static final int    NAME_ENUMERATOR         = 0x00000007;
  public static final int    SCRIPTING               = 0x00000008;

  /* Text encoding */
  public static final int    ANSI_ASCII_ENCODING     = 0x00000000;
  public static final int    UNICODE_ENCODING        = 0x00000001;

  private final ModuleParameters params;

  protected ICAModule(final ModuleParameters params) {
	  this.params = params; 
  }
  
  /**
   * Returns the module's class.
   * @return module class (one of USER_INTERFACE, WINSTATION_DRIVER, etc.)
   */
  public final int getModuleClass() {
    return params.moduleClass;
  }

  /**
   * Returns the module's low version number.
   * @return 32 bit version number
   */
  public final int getVersionL() {
    return params.minVersion;
  }

  /**
   * Returns the module's high version number.
   * @return 32 bit version number
   */
  public final int getVersionH() {
    return params.maxVersion;
  }

  public final String getDisplayName() {
    return params.displayName;
  }

  /**
   * Returns this module's name used for loading.
   * @return module name.
   */
  public String getModuleName() {
    String moduleName;

    if (params.moduleName != null) {
      moduleName = params.moduleName;
    } else {
      String s;

      s = getClass().getName();

      final int dot = s.lastIndexOf('.');
      if (dot > 0) {
        s = s.substring(s.lastIndexOf('.') + 1);
      }
      
      moduleName = s + ".class";
    }

    return moduleName;
  }

  /**
   * Returns the name of the host module which brings in this module. 
   * @return host module name, or null
   */
  public String getHostModuleName() {
    return params.hostModuleName;
  }

  /**
   * Returns the module build date.
   *
   * @return module build date
   */
  public final Date getModuleDate() {
    return params.moduleDate;
  }

  /**
   * Returns the size in bytes of the module
   *
   * @return size in bytes length of the module
   */
  public final int getModuleSize() {
    return params.moduleSize;
  }

  public CapabilityList getCapabilityList() {
    return null;
  }

  public void setCapabilityList(final CapabilityList caplist) {
  }
}
