package com.pelvaro.client;

import com.pelvaro.client.util.ReflectionUtilities;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;

/** static - Platform Class */
public final class Platform {

	/** placeholder default used when a property can't be read */
	private static final String NULL = "Citrix's invalid JVM";

	/* constant */
	private static Class [] NONE = new Class [0];
	private static Object [] EMPTY = new Object [0];
	
	/* microsoft extended ASCII */
	public static final String OEM = "Cp437";
	public static final String CP1252 = "Cp1252";
	public static final String ASCII = "ASCII";
	public static final String UNICODE = "UnicodeLittleUnmarked";
	public static final String UTF8 = "UTF8";
	public static final String LATIN1 = "Latin1";

	/* other special encoding */
	public static final String SJIS = "SJIS";
	public static final String MS932 = "MS932";
	public static final String MS949 = "MS949";
	public static final String EUC_JP = "EUC_JP";
	
	/* boolean states */
	private static boolean isLinux;
	private static boolean isAppleJVM;
	private static boolean cursorSupport;
	private static boolean forwardSlashSeparator;
	private static boolean detectRootCertificate;
	private static boolean checkedCharEncodings;
	
	/* java virtual machine version */
	private static String jVerString;
	private static int jVer, VER_1_2 = 120, VER_1_3 = 130, VER_1_4 = 140, VER_1_4_2 = 142, VER_1_5 = 150;
	
	/* other information */
	private static String osName;
	
	/** private constructor */
	private Platform() {
	}

	/** read property */
	public static String readProperty(String property) {
		return readProperty(property, NULL);
	}
	
	/** read property */
	public static String readProperty(String property, String defValue) {
		String retVal = defValue;
		try {
			retVal = System.getProperty(property, defValue);
		} catch (SecurityException sx) {
            // the default value is used in the catch block
		}
		return retVal;
	}
	
	/** safely read property */
	private static String readSafeProperty(String property) {
		return readSafeProperty(property, NULL);
	}
	
	/** safely read property */
	private static String readSafeProperty(String property, String defValue) {
		String retVal = defValue;
		try {
			retVal = System.getProperty(property, defValue);
		} catch (SecurityException sx) {
            // if we can't read it, then we'll assume the defaultValue.
		}
		return retVal;
	}

	/** Read JVM related issue */
	public static final void readJVM() {
		jVerString = readSafeProperty("java.version", "0.0");
		jVer = parseVersionString(jVerString);
		osName = readSafeProperty("os.name");

		if (osName.equals("Linux")) {
			isLinux = true;
		}

		/* this platform class expects to be running on Linux */
		Debug.assertion(isLinux);
	}

	/** parse the string */
	private static final float parseNumberString(String numberString) {
		NumberFormat numForm = NumberFormat.getNumberInstance(Locale.US);
		ParsePosition parsePos = new ParsePosition(0);
		int parseIndex = parsePos.getIndex();
		Number num;

		do {
			num = numForm.parse(numberString, parsePos);
			if (num == null) {
				/* did not parse, try next decimal point (if any) */
				int dotIndex = numberString.indexOf(".", parseIndex);
				if (dotIndex >= 0) {
					/* there is another decimal point to try */
					parsePos.setIndex(dotIndex + 1);
				} else {
					/* no more decimal point to try */
					parsePos.setIndex(parseIndex + 1);
				}
				parseIndex = parsePos.getIndex();
			}
		} while (num == null && parseIndex < numberString.length());

		return (num == null ? 0 : num.floatValue());
	}
	
	/** parse the version */
	private static final int parseVersionString(String version) {
		int retVal;
		int dotIndex = version.indexOf('.');

		if (dotIndex < 0) {
			/* parse the version as an integer */
			retVal = Math.round(parseNumberString(version)*100);
		} else {
			/* decimal point exists */
			int secondDotIndex = version.indexOf('.', dotIndex + 1);
			
			if (secondDotIndex < 0) {
				/* parse the version as a float */
				retVal = Math.round(parseNumberString(version)*100);
			} else {
				/* decimal point exists, compute the remaining Strings */
				String majorStr = version.substring(0, dotIndex);
				String minorStr = version.substring(dotIndex + 1, secondDotIndex);
				String variantStr = version.substring(secondDotIndex + 1);

				int major = (int)parseNumberString(majorStr);
				int minor = (int)parseNumberString(minorStr);
				int variant = (int)parseNumberString(variantStr);
				
				/* return an integral represenation */
				retVal = (major * 100) + (minor * 10) + variant;
			}
		}
		return retVal;
	}

	/** read the JVM details and detect the supported platform features */
	public static final void readFeatures() {
		/* override Java issues */
		readJVM();
		
		/* grab the file separator */
		if (File.separatorChar == '/') {
			forwardSlashSeparator = true;
		}
		
		/* check for cursor support */
		checkCursorSupport();
		
		/* check if local certificates can be detected */
		checkLocalRootCertificateDetection();
	}

	/** private helper method that checks via reflection whether the key store classes are available */
	private static final void checkLocalRootCertificateDetection() {
		detectRootCertificate = ReflectionUtilities.classSupported("java.security.KeyStore") 
								&& ReflectionUtilities.classSupported("java.security.cert.Certificate");
	}
	
	/** private helper method that sets whether cursor support is available */
	private static final void checkCursorSupport() {
		cursorSupport = false;
	}
	
	/* declared in order of preference */
	private static final String [][] ENCODINGS = 
		{ { UNICODE, "x-utf-16le", "UnicodeLittle" }
		, { UTF8, "unicode-1-1-utf-8", "UTF-8" }
		, { CP1252, "windows-1252", LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1" }
		, { OEM, "ibm437", "ibm-437", "437", ASCII, "us-ascii", "Default" }
		, { ASCII, "us-ascii", "Default", "8859_1" }
		, { LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1" }
		, { SJIS, MS932, "JISAutoDetect" }
		, { MS932, SJIS, "JISAutoDetect" }
		, { MS949, "EUC_KR", "Johab", "ISO2022KR", "ISO-2022-KR" }
		, { EUC_JP, "EUCJIS" }
		};
	
	/** this table holds the character encodings to use */
	private static Hashtable encodings = new Hashtable(ENCODINGS.length);
	
	/** private helper method check for proper encodings */
	private static final void checkCharEncodings() {
		for (int i = 0; i < ENCODINGS.length; i++) {
			String encoding = null;
			
			/* be paranoid here in case charset classes are missing */
			try {
				encoding = getValidEncoding(ENCODINGS[i]);
			} catch (NoClassDefFoundError e) {
                // do nothing, encoding is now set to null
			}
			
			if (encoding != null) {
				/* we've found a valid encoding */
				encodings.put(ENCODINGS[i][0], encoding);
			} else {
				/* read the file encoding; the result is not stored */
				readProperty("file.encoding", ENCODINGS[i][0]);
			}
		}
	}

	/** helper method to find valid encoding */
	private static final String getValidEncoding(String [] ids) {
		String testString = "ICA";
		
		for (int i = 0; i < ids.length; i ++) {
			try {
				String encoding = ids[i];
				byte [] bytes = testString.getBytes(encoding);
				
				if (testString.equals(new String(bytes, encoding))) {
					return encoding;
				}
			} catch (Exception e) {
                // exception: do nothing, move on to next iteration
			}
		}
		
		return null;
	}

	/** helper method to find out if we're a Windows XP machine */
	public static final boolean isWindowsXP() {
		return false;
	}

	/** helper method to find if java script auto proxy detection is supported */
	public static final boolean canDoAutoProxyDetection() {
		return false;
	}

	/** helper method to find if local root certificates can be detected */
	public static final boolean canDetectLocalRootCertificates() {
		return detectRootCertificate;
	}
	
	/** helper method to find if NTLM is supported with cross platform compatibility */
	public static final boolean hasSupportForNTLM(boolean enableNTLMonWindows98) {
		return false;
	}

	/** helper method to find if we can use JDK's cursor rendering support */
	public static final boolean canDoCursorSupport() {
		return cursorSupport;
	}

	/** helper method to find if JVM can run Multiple Windows Client (TWI Window) */
	public static final boolean canDoTWI() {
		return false;
	}

	/** helper method to find if JVM can run Asianized input method requests */
	public static final boolean canDoInputMethodRequests() {
		return false;
	}
	
	/** helper method to find if JVM can use javax.print.* API */
	public static final boolean canDoJavaxPrint() {
		return false;
	}

	/** helper method to find out if we can use forward slash (/) as a file separator */ 
	public static final boolean isForwardSlashSeparatorAllowed() {
		return forwardSlashSeparator;
	}

	/** helper method to find out if we're a Unix machine */
	public static final boolean isUnix() {
		return true;
	}

	/** helper method to find if we're an OS/2 machine */
	public static final boolean isOS2() {
		return false;
	}
	
	/** helper method to detect if we're running on a Macintosh OSX machine */
	public static final boolean isMacOSX() {
		return false;
	}
    
    /** helper method to detect if we're running on a Japanese localized machine */
    public static final boolean isJapanese() {
        return Localization.isJapanese();
    }

	/** helper method to detect if we're running on a Korean localized machine */
	public static final boolean isKorean() {
		return Localization.isKorean();
	}

	/** helper method to see if we can run on this platform */
	public static final boolean isSuitable() {
		return true;
	}
	
	/** helper method to return the String representation of the JVM version */
	public static final String getJVMVersion() {
		return jVerString;
	}

	/** helper method to assess whether or not we're running 1.5 JVM or later */
	public static final boolean is15JVM() {
		return jVer >= VER_1_5;
	}

	/** helper method to determine whether or not a built-in TS CAL is guaranteed */
	public static final boolean usesGuaranteedBuiltInTsCal() {
		return false;
	}
	
	/** helper method to determine whether or not we're running on a machine
	 *  that uses DOS style drive path */
	public static boolean usesDosStyleDrivePaths() {
		return false;
	}

	/** helper method to determine whether or not we're running on a machine
	 *  using the Windows NT command shell */
	public static boolean usesWindowsNTCommandShell() {
		return false;
	}

	/** helper method to determine whether or not we're running on a machine
	 *  using the Windows 9x command shell */
	public static boolean usesWindows9xCommandShell() {
		return false;
	}

	/** helper method to determine if we're on an OS that uses mnemonics (&) or not */
	public static final boolean usesMnemonics() {
		return true;
	}

	/** helper method to determine if mouse buttons need to be remapped */
	public static final boolean needsMouseButtonRemap() {
		return isAppleJVM;
	}

	/** helper method to determine whether the filesystem is case sensitive or not */
	public static boolean needsFilenamePrefixChecks() {
		return false;
	}

	/** helper method to determine whether the JVM's HTTP cookie handling is broken */
	public static boolean hasBrokenHttpCookies() {
		return false;
	}

	/** helper method to determine whether the keyboard sends Caps Lock as a single event */
	public static boolean hasCapsLockSingleEvent() {
		return false;
	}
	
	/** helper method to determine whether the OS fully supports Euro currency symbol for localization */
	public static boolean hasEuroAsCurrencySymbol() {
		return false;
	}

	/** helper method to determine whether our double buffer code works or not */
	public static boolean hasDoubleBufferToScreenUpdateFailure() {
		return false;
	}

	/** helper method to determine whether Shift temporarily reverses Caps Lock */
	public static boolean hasShiftReversesCapsLockTemporarily() {
		return isLinux && jVer < VER_1_4;
	}

	/** helper method to determine whether the JVM handles the keyPressed event for function keys or not */
	public static boolean hasNoKeyPressedEventForFunctionKeys() {
		return false;
	}

	/** helper method to determine whether the JVM handles the keyPressed event for Print Screen key */
	public static boolean hasMissingKeyPressedEventForPrintScreen() {
		return false;
	}
    
	/** helper method to determine whether a Frame focus traversal bug that causes event duplication exists */
	public static boolean hasFrameToWindowFocusTraversalBug() {
		return false;
	}

	/** helper method to tell if a special char is not defined */
	public static final boolean isUndefinedChar(char keyChar) {
		return (keyChar == '\u0000') || (keyChar == '\uFFFF');
	}

	/** helper method to know what the character encoding to use at initialization time */
	public static final String getEncodingFor(String enc) {
		if (!checkedCharEncodings) {
			checkCharEncodings();
			Platform.checkedCharEncodings = true;
		}
		return (String)encodings.get(enc);
	}

	/** helper method to know if the ATT character is painted incorrectly */
	public static boolean hasAttCharDrawingProblem() {
		return false;
	}

	/** helper method to know if the JVM distinguishes RO and Yen chars */
	public static boolean hasDistinguishableRoAndYenChars() {
		return false;
	}

	/** helper method to know if the JVM handles indexed buffered images wrongly */
	public static final boolean hasBrokenIndexedBufferedImages() {
		return false;
	}

	/** helper method to know if the JVM handles buffered images wrongly */
	public static final boolean hasBrokenBufferedImages() {
		return false;
	}

	/** helper method to know if the JVM lacks a keyTyped event for the Yen key */
	public static final boolean hasLackOfKeyTypedEventForYen() {
		return (isJapanese() && jVer >= VER_1_4_2);
	}

	/** helper method to know if the Java system property "user.home" is non-existent */
	public static boolean hasBrokenUserHome() {
		return false;
	}

	/** helper method to know if the local file hold its file name as Unicode decomposed */
	public static boolean hasDecomposedUnicodeFileName() {
		return false;
	}
}
