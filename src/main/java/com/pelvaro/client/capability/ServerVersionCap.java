/*
 * Holds a server's family, family version and variant, parsed as three two-byte fields after the
 * four-byte header; the public constants name values that the getters' results can be compared
 * against. negotiate always returns null, so this capability never yields a negotiated result.
 */
package com.pelvaro.client.capability;

public final class ServerVersionCap extends Capability
{
  private static final int SIZE = 10;

  public static final int SERVER_FAMILY_WINDOWS = 0x0001;
  public static final int SERVER_FAMILY_UNIX = 0x0002;

  public static final int SERVER_VARIANT_TSE = 0x0001;
  public static final int SERVER_VARIANT_WIN2K = 0x0002;
  public static final int SERVER_VARIANT_SOLARIS_INTEL = 0x8001;
  public static final int SERVER_VARIANT_SOLARIS_SPARC = 0x8002;
  public static final int SERVER_VARIANT_AIX = 0x8003;
  public static final int SERVER_VARIANT_HPUX = 0x8004;
  public static final int SERVER_VARIANT_LINUX = 0x8005;

  /**
   * The family-version constants reuse the value 1 across families, so a family version only means
   * something together with getServerFamily.
   */
  public static final int SERVER_FAMILY_WINDOWS_XP10FR1 = 0x0001;
  public static final int SERVER_FAMILY_WINDOWS_XP10FR2 = 0x0002;
  public static final int SERVER_FAMILY_UNIX_1x1_FR1 = 0x0001;

  private int serverFamily;
  private int serverFamilyVersion;
  private int serverVariant;

  public ServerVersionCap(byte packet[], int index)
  {
    gID = 13;
    serverFamily = readUInt2(packet, index + 4);
    serverFamilyVersion = readUInt2(packet, index + 6);
    // Fields sit at offsets 4, 6 and 8, which gives the ten-byte SIZE.
    serverVariant = readUInt2(packet, index + 8);
  }

  public ServerVersionCap()
  {
    gID = 13;
    serverFamily = 0;
    serverFamilyVersion = 0;
    serverVariant = 0;
  }

  public int size()
  {
    return SIZE;
  }

  public byte[] getBytes()
  {
    // Each field is written low byte first; the byte cast keeps just eight bits, so the signed
    // shift gives the same high byte as an unsigned one would.
    byte data[] = {
        (byte)SIZE, 0, (byte)gID, 0,
        (byte)serverFamily, (byte)(serverFamily>>8),
        (byte)serverFamilyVersion, (byte)(serverFamilyVersion>>8),
        (byte)serverVariant, (byte)(serverVariant>>8)
      };
    return data;
  }

  public int getID()
  {
    return gID;
  }

  public Capability negotiate(Capability serverCap)
  {
    return null;
  }

  public boolean equals(Capability cap)
  {
    boolean result = false;

    if (cap instanceof ServerVersionCap)
    {
      ServerVersionCap c = (ServerVersionCap)cap;

      // gID is not compared; only the three version fields decide equality.
      if ((c.serverFamily == serverFamily) && (c.serverFamilyVersion == serverFamilyVersion) && (c.serverVariant == serverVariant))
      {
        result = true;
      }
    }

    return result;	
  }

  public int getServerFamily()
  {
    return this.serverFamily;
  }

  public int getServerFamilyVersion()
  {
    return this.serverFamilyVersion;
  }

  public int getServerVariant()
  {
    return this.serverVariant;
  }
}
