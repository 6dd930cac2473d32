package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Platform;
import com.pelvaro.client.util.UnicodeRecomposer;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * For storing info of a long filename
 *
 */

final class LongFindStruct {
	int size, attribs, longNameSize, writeTime, writeDate, shortNameSize;
	byte[] longName, shortName;

	private static boolean foundStringEncoding = false;
	private static String stringEncoding;

	/**
	 * A null long name leaves longName null and longNameSize 0. Both names are encoded with the
	 * stringEncoding cached by makeLongFindStruct.
	 */
	private LongFindStruct(String longName, String shortName, boolean readOnly, boolean directory, int size, long dosDateTime) {
		boolean noLong = longName == null;
		this.size = size;
		attribs = 0;
		// DOS attribute bits: 0x01 read-only, 0x10 directory
		if (readOnly)
			attribs |= 1;
		if (directory)
			attribs |= 0x10;
		try {
			if(!noLong) {
				this.longName = longName.getBytes(stringEncoding);
				longNameSize = this.longName.length;
			}
			this.shortName = shortName.getBytes(stringEncoding);
			shortNameSize = this.shortName.length;
		} catch(UnsupportedEncodingException e) {
			// If stringEncoding is not a usable charset, both names fall back to the platform
			// default charset.
			this.shortName = shortName.getBytes();
			shortNameSize = this.shortName.length;
			if(!noLong) {
				this.longName = longName.getBytes();
				longNameSize = this.longName.length;
			}			
		}
		// The low 16 bits are the DOS time and the next 16 bits the date. For example, 0x12345678
		// gives writeTime 0x5678 and writeDate 0x1234.
		writeTime = (int)(dosDateTime & 0x0000FFFFL);
		writeDate = (int)((dosDateTime & ~0xFFFFL) >> 16);
	}

	/**
	 * Converts the pertinent attributes of a given file in a particular
	 * directory to a LongFindStruct object.
	 * 
	 * @param dir directory in which to look for the file
	 * @param fileName name of the file to look for
	 * @return LongFindStruct with attributes of the given file, null if the
	 *         given file doesn't exist
	 */
	static LongFindStruct makeLongFindStruct(File dir, String fileName, FileManipulator fm) {
		File file = fm.getFileInDir(dir, fileName);
		return makeLongFindStruct(file, fm);
	}
	
	/**
	 * Converts the pertinent attributes of a given file to a LongFindStruct
	 * object.
	 *
	 * @param file The file to look for
	 * @return LongFindStruct with attributes of the given file, null if the
	 *           given file doesn't exist
	 */
	static LongFindStruct makeLongFindStruct(File file, FileManipulator fm) {
		boolean readOnly;
		LongFindStruct result = null;

		readOnly = !file.canWrite();

		if(!file.exists()) {
			return null;
		} else {
			// The encoding is chosen once, on the first existing file, and is kept for all later
			// calls.
			if (!foundStringEncoding) {
				String encoding = null;
				boolean isJapanese = Platform.isJapanese();
				boolean isKorean = Platform.isKorean();
				if(isJapanese) {
					encoding = Platform.getEncodingFor("MS932");
				} else if(isKorean) {
					encoding = Platform.getEncodingFor("MS949");
				}
				if (encoding == null) {
		    		encoding = Platform.getEncodingFor("Cp1252");
				}
				if(encoding == null) {
					encoding = Platform.getEncodingFor("ASCII");
				}
				if(encoding == null) {
					// This is the last resort when no candidate resolves. It is not a charset
					// name, so the encoding calls drop into their UnsupportedEncodingException
					// branches.
					encoding = "Citrix Invalid Encoding";
				}
				stringEncoding = encoding;
				foundStringEncoding = true;
			}
			String longName;
			try {
				// The name's GBK bytes are reread in stringEncoding. If either charset is
				// unsupported, the name is used unchanged.
				longName = new String(file.getName().getBytes("GBK"),stringEncoding);
			} catch (UnsupportedEncodingException e) {
				longName = file.getName();
				e.printStackTrace();
			}
			if (Platform.hasDecomposedUnicodeFileName()) {
				longName = UnicodeRecomposer.recompose(longName);
			}
			String shortName;
			// A name that is already a valid DOS name is sent only as the short name, with no long
			// name.
			if (fm.isDosName(longName, stringEncoding)) {
				shortName = longName;
				longName = null;
			}
			else {
				shortName = fm.getDosName(longName, stringEncoding);
			}

			result = new LongFindStruct(longName, shortName, readOnly, file
					.isDirectory(), (int) file.length(), fm.getDateTime(file));
		}

		return result;
	}
}
