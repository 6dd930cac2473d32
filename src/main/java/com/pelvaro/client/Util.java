/*
 * Static helpers that derive a short name for the local host, parse numbers and yes/no text with
 * fallbacks, map keyboard layout and type names to numeric codes, encode strings as two bytes per
 * char, rename a file aside and check dotted IPv4 text. getClientHostName builds on
 * isLegalClientName and getAsciiHostName. The keyboard lookups need each name array to stay
 * index-aligned with its code array. The only mutable state is the lazily built code base, guarded
 * by the class lock.
 */
package com.pelvaro.client;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public final class Util {
   public static final int CLIENT_NAME_LENGTH = 20;
   private static final int DEFAULT_KEYBOARD_TYPE = 0;
   public static final int SERVER_DEFAULT_KEYBOARD = 0;
   private static URL codebase;
   /**
    * Only lowercase forms are listed because parseBoolean and parseTristate lowercase their input
    * before matching.
    */
   private static final String[] trueStrings = new String[]{"true", "t", "1", "yes", "on"};
   private static final String[] falseStrings = new String[]{"false", "f", "0", "no", "off"};
   /**
    * Index-aligned with kbLayoutCodes, so the name at position i maps to the code at position i;
    * add or reorder entries in both arrays together. "(Server Default)" maps to 0, the same value
    * an unknown name gets.
    */
   private static final String[] kbLayouts = new String[]{"(Server Default)", "Albanian", "Belarusian", "Belgian Dutch", "Belgian French", "Brazilian (ABNT)", "British", "Bulgarian (Latin)", "Bulgarian", "Canadian English (Multilingual)", "Canadian French (Multilingual)", "Canadian French", "Croatian", "Czech (QWERTY)", "Czech", "Danish", "Dutch", "Estonian", "Finnish", "French", "German (IBM)", "German", "Greek (220) Latin", "Greek (220)", "Greek (319) Latin", "Greek (319)", "Greek Latin", "Greek", "Hungarian 101-Key", "Hungarian", "Icelandic", "Irish", "Italian (142)", "Italian", "Japanese (client IME only)", "Japanese (server IME only)", "Japanese (client and server IME)", "Korean", "Latin American", "Latvian (QWERTY)", "Latvian", "Lithuanian", "Norwegian", "Polish (214)", "Polish (Programmers)", "Portuguese", "Romanian", "Russian (Typewriter)", "Russian", "Serbian (Cyrillic)", "Serbian (Latin)", "Slovak (QWERTY)", "Slovak", "Slovenian", "Spanish Variation", "Spanish", "Swedish", "Swiss French", "Swiss German", "Taiwan", "Turkish (F)", "Turkish (Q)", "Ukrainian", "United Kingdom", "US", "US-Dvorak for Right hand", "US-Dvorak for left hand", "US-Dvorak", "US-International"};
   private static final int[] kbLayoutCodes = new int[]{0, 1052, 1059, 2067, 2060, 1046, 2057, 66562, 1026, 4105, 68620, 3084, 1050, 66565, 1029, 1030, 1043, 1061, 1035, 1036, 66567, 1031, 197640, 66568, 263176, 132104, 328712, 1032, 66574, 1038, 1039, 6153, 66576, 1040, 1041, -536804335, -536804335, 1042, 2058, 66598, 1062, 1063, 1044, 66581, 1045, 2070, 1048, 66585, 1049, 3098, 68634, 66587, 1051, 1060, 66570, 1034, 1053, 4108, 2055, 1028, 66591, 1055, 1058, 2057, 1033, 263177, 197641, 66569, 132105};
   private static final String[] noIMEKbLayouts = new String[]{"Japanese (server IME only)"};
   private static final String[] kbTypes = new String[]{"(Default)", "IBM PC/XT or compatible keyboard", "101 Keyboard (Japanese)", "106 Keyboard (Japanese)", "NEC PC-9800 on PC98-NX (Japanese)", "NEC PC-9800 on PC98-NX 2 (Japanese)", "NEC PC-9800 Windows 95 and 98 (Japanese)", "NEC PC-9800 Windows NT (Japanese)", "Japanese Keyboard for 106n (Japanese)", "DEC LK411-JJ Keyboard (Japanese)", "DEC LK411-AJ Keyboard (Japanese)"};
   private static final int[] kbTypeCodes = new int[]{0, 786436, 786439, 34340871, -2129723385, -2112946169, -2096168953, -2079391737, -2046033913, -2062811129, -2029256697};
   /**
    * Set by the static initializer and cleared after the first getCodeBase attempt, so the URL is
    * built at most once.
    */
   private static boolean shouldGetCodebase;

   private Util() {
   }

   /**
    * Keeps the host name up to its first dot, so "ws1.lan" becomes "ws1", while a name starting
    * with a dot is kept whole. A short name that fails isLegalClientName is replaced via
    * getAsciiHostName. Returns null for "localhost" in any case, for an unresolvable host or on a
    * security refusal.
    */
   public static final String getClientHostName() {
      try {
         InetAddress localhost = InetAddress.getLocalHost();
         String hostname = localhost.getHostName();
         int firstDot = hostname.indexOf('.');
         if(firstDot > 0) {
            hostname = hostname.substring(0, firstDot);
         }

         if(!isLegalClientName(hostname)) {
            hostname = getAsciiHostName(localhost, 20);
         }

         return "localhost".equalsIgnoreCase(hostname)?null:hostname;
      } catch (UnknownHostException e) {
         return null;
      } catch (SecurityException e) {
         return null;
      }
   }

   /**
    * Passes names of at most 20 chars made only of letter, mark, number, dash, bracket, connector
    * or other punctuation categories (types 1-11 and 20-24). Spaces, symbols and control chars
    * fail. An empty name passes.
    */
   private static boolean isLegalClientName(String name) {
      boolean ok = false;
      if(name.length() <= 20) {
         ok = true;
         char[] ca = name.toCharArray();

         for(int i = 0; i < ca.length; ++i) {
            switch(Character.getType(ca[i])) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
               break;
            default:
               ok = false;
               return ok;
            }
         }
      }

      return ok;
   }

   /**
    * Truncates the name to maxLength and turns each char outside ASCII letters, digits, '-' and
    * '.' into '-'. An untouched name is returned directly. Any change makes the textual IP address
    * preferred, so "my pc" yields the address, not "my-pc". Null results only when both name and
    * address are empty.
    */
   public static String getAsciiHostName(InetAddress address, int maxLength) {
      String ret = null;
      String tmp = address.getHostName();
      if("".equals(tmp)) {
         tmp = null;
      }

      if(tmp != null) {
         boolean ok = true;
         if(tmp.length() > maxLength) {
            ok = false;
            tmp = tmp.substring(0, maxLength);
         }

         char[] ca = tmp.toCharArray();

         for(int i = 0; i < ca.length; ++i) {
            if(!isHostNameChar(ca[i])) {
               ok = false;
               ca[i] = 45;
            }
         }

         if(ok) {
            ret = tmp;
         } else {
            tmp = new String(ca);
         }
      }

      if(ret == null) {
         String hostAddr = address.getHostAddress();
         if("".equals(hostAddr)) {
            hostAddr = null;
         }

         // fall back to the sanitised host name when there is no address
         if(hostAddr == null) {
            if(tmp != null) {
               ret = tmp;
            } else {
               ret = null;
            }
         } else {
            ret = hostAddr;
         }
      }

      return ret;
   }

   /**
    * Accepts by ASCII range: 45 '-', 46 '.', 48-57 digits, 65-90 uppercase and 97-122 lowercase.
    * Underscore and every non-ASCII char fail.
    */
   private static boolean isHostNameChar(char c) {
      boolean ok = false;
      if(c < 65) {
         if(c < 48) {
            if(c == 45 || c == 46) {
               ok = true;
            }
         } else if(c <= 57) {
            ok = true;
         }
      } else if(c < 97) {
         if(c <= 90) {
            ok = true;
         }
      } else if(c <= 122) {
         ok = true;
      }

      return ok;
   }

   /**
    * An interrupt ends the wait early and no exception reaches the caller.
    */
   public static void sleep(int seconds) {
      try {
         Thread.sleep((long)(seconds * 1000));
      } catch (InterruptedException e) {
         ;
      }

   }

   /**
    * Null, unparsable or out-of-range text returns defaultValue. For radix 16 a leading "0x" or
    * "0X" is dropped, so "0x1F" gives 31. A bare "0x" is not stripped, fails, and gives the
    * default.
    */
   public static final long parseLong(String param, int radix, long defaultValue) {
      long val = defaultValue;
      if(param != null) {
         String str = param;
         if(radix == 16 && param.length() > 2 && (param.startsWith("0x") || param.startsWith("0X"))) {
            str = param.substring(2, param.length());
         }

         try {
            val = Long.parseLong(str, radix);
         } catch (NumberFormatException e) {
            ;
         } catch (Throwable e) {
            ;
         }
      }

      return val;
   }

   public static final int parseInt(String param, int radix, int defaultValue) {
      // Narrows the long result, so a number outside the int range keeps its low 32 bits:
      // "4294967297" gives 1, not defaultValue.
      return (int)parseLong(param, radix, (long)defaultValue);
   }

   public static final boolean stringArrayMatch(String key, String[] searchArray) {
      boolean retVal = false;

      for(int ix = 0; ix < searchArray.length; ++ix) {
         if(key.equals(searchArray[ix])) {
            retVal = true;
            break;
         }
      }

      return retVal;
   }

   /**
    * Lowercasing makes "YES" or "Off" match. Null or other text, such as "maybe", returns
    * defaultValue.
    */
   public static final boolean parseBoolean(String boolString, boolean defaultValue) {
      boolean ret = defaultValue;
      if(boolString != null) {
         String ss = boolString.toLowerCase();
         if(stringArrayMatch(ss, trueStrings)) {
            ret = true;
         } else if(stringArrayMatch(ss, falseStrings)) {
            ret = false;
         }
      }

      return ret;
   }

   /**
    * Matches like parseBoolean, but null or unrecognised text yields null, so callers can tell
    * unset from false.
    */
   public static final Boolean parseTristate(String boolString) {
      Boolean ret = null;
      if(boolString != null) {
         String ss = boolString.toLowerCase();
         if(stringArrayMatch(ss, trueStrings)) {
            ret = Boolean.TRUE;
         } else if(stringArrayMatch(ss, falseStrings)) {
            ret = Boolean.FALSE;
         }
      }

      return ret;
   }

   public static final String twoHexChars(byte b) {
      // OR-ing 256 into the unsigned byte forces three hex digits whose leading '1' is dropped,
      // keeping a zero pad: 10 -> 266 -> "10a" -> "0a", and -1 -> 511 -> "1ff" -> "ff".
      return Integer.toString(256 | b & 255, 16).substring(1);
   }

   public static String[] getDefaultKbLayouts() {
      return (String[])((String[])kbLayouts.clone());
   }

   /**
    * Case-insensitive search of kbLayouts returning the code at the same index. An unknown name
    * returns 0, like "(Server Default)".
    */
   public static int mapLayoutStrToInt(String kbLayout) {
      int retVal = 0;

      for(int ix = 0; ix < kbLayouts.length; ++ix) {
         if(kbLayout.equalsIgnoreCase(kbLayouts[ix])) {
            retVal = kbLayoutCodes[ix];
            break;
         }
      }

      return retVal;
   }

   public static String[] getDefaultKbTypes() {
      return (String[])((String[])kbTypes.clone());
   }

   /**
    * Same lookup over kbTypes and kbTypeCodes, where an unknown type also gives 0.
    */
   public static int mapSubtypeStrToInt(String kbType) {
      int retVal = 0;

      for(int ix = 0; ix < kbTypes.length; ++ix) {
         if(kbType.equalsIgnoreCase(kbTypes[ix])) {
            retVal = kbTypeCodes[ix];
            break;
         }
      }

      return retVal;
   }

   /**
    * Only the seven values -127 through -121 map to codes; all others give 0.
    */
   public static int mapExtSubtype(byte subtype) {
      int retVal;
      switch(subtype) {
      case -127:
         retVal = 134401;
         break;
      case -126:
         retVal = 131093;
         break;
      case -125:
         retVal = 68865;
         break;
      case -124:
         retVal = 3329;
         break;
      case -123:
         retVal = 131095;
         break;
      case -122:
         retVal = 65538;
         break;
      case -121:
         retVal = 23;
         break;
      default:
         retVal = 0;
         break;
      }

      return retVal;
   }

   public static final boolean isUsingClientIMEOnly(String kbLayout) {
      return kbLayout.equalsIgnoreCase("Japanese (client IME only)");
   }

   /**
    * True for any name in noIMEKbLayouts, and for "(Server Default)" when Platform.isJapanese() is
    * true; false otherwise.
    */
   public static final boolean disablesClientIME(String kbLayout) {
      boolean ret = true;

      for(int i = 0; i < noIMEKbLayouts.length; ++i) {
         if(kbLayout.equalsIgnoreCase(noIMEKbLayouts[i])) {
            return ret;
         }
      }

      if(Platform.isJapanese() && kbLayout.equalsIgnoreCase("(Server Default)")) {
         ret = true;
      } else {
         ret = false;
      }

      return ret;
   }

   /**
    * Writes each char as two bytes, low byte first, with no terminator: "A" becomes {0x41, 0x00}.
    * Null and empty both give a zero-length array.
    */
   public static final byte[] getBytes(String str) {
      byte[] ret;
      if(str != null && str.length() != 0) {
         ret = new byte[str.length() * 2];

         for(int i = 0; i < str.length(); ++i) {
            ret[i * 2] = (byte)(str.charAt(i) & 255);
            ret[i * 2 + 1] = (byte)(str.charAt(i) >>> 8);
         }
      } else {
         ret = new byte[0];
      }

      return ret;
   }

   /**
    * Renames origfile within its own directory and returns the new File, or null. For "a.b.txt" it
    * tries "a.b.txt.tmp", then "a.tmp", then "a.000". The .tmp names are used only if absent. A
    * missing or unwritable parent gives null, and so does a failed final rename.
    */
   public static File maketempfile(File origfile) {
      File newfile = null;
      String parentPath = origfile.getParent();
      File dir = parentPath != null ? new File(parentPath) : null;
      if(dir != null && dir.exists() && dir.canWrite()) {
         String name = origfile.getName();
         newfile = new File(dir, name + ".tmp");
         if(!newfile.exists() && origfile.renameTo(newfile)) {
            return newfile;
         }

         // dotpos > 0 skips names starting with a dot, so ".cfg" goes from ".cfg.tmp" straight to
         // ".cfg.000".
         int dotpos = name.indexOf('.');
         if(dotpos > 0) {
            name = name.substring(0, dotpos);
            newfile = new File(dir, name + ".tmp");
            if(!newfile.exists() && origfile.renameTo(newfile)) {
               return newfile;
            }
         }

         newfile = new File(dir, name + ".000");
         if(!origfile.renameTo(newfile)) {
            newfile = null;
         }
      }

      return newfile;
   }

   /**
    * Builds a file: URL from user.dir on the first call, e.g. "/data/app" gives file:/data/app.
    * Because finally clears the flag even on failure, a failed attempt leaves null for every later
    * call.
    */
   public static synchronized URL getCodeBase() {
      if(shouldGetCodebase) {
         try {
            codebase = new URL("file:" + System.getProperty("user.dir"));
         } catch (MalformedURLException e) {
            codebase = null;
         } catch (SecurityException e) {
            codebase = null;
         } finally {
            shouldGetCodebase = false;
         }
      }

      return codebase;
   }

   public static boolean isEmpty(String str) {
      return str == null || str.length() == 0;
   }

   /**
    * Drops the text from the last ':' on, so "host:port" becomes "host".
    */
   private static String getAddress(String addressString) {
      int idx = addressString.lastIndexOf(':');
      return idx >= 0?addressString.substring(0, idx):addressString;
   }

   /**
    * True only for exactly four '.'-separated integer tokens from 0 to 255. Too few tokens, a
    * fifth token or a non-numeric token gives false.
    */
   public static boolean isDottedQuad(String addressString) {
      boolean ret = false;
      String address = getAddress(addressString);
      StringTokenizer tok = new StringTokenizer(address, ".");

      try {
         for(int i = 0; i < 4; ++i) {
            if(!tok.hasMoreTokens()) {
               return ret;
            }

            String ss = tok.nextToken();
            int octet = Integer.parseInt(ss);
            if(octet < 0 || octet > 255) {
               return ret;
            }
         }
      } catch (NumberFormatException e) {
         return ret;
      }

      if(!tok.hasMoreTokens()) {
         ret = true;
      }

      return ret;
   }

   /**
    * Sets every element to the zero char in place.
    */
   public static void zeroBuffer(char[] buf) {
      for(int i = 0; i < buf.length; ++i) {
         buf[i] = 0;
      }

   }

   static {
      // Arms the lazy lookup so the first getCodeBase call builds the URL.
      shouldGetCodebase = true;
   }
}
