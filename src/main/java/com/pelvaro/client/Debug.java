/*
 * Appends trace lines and exception reports to a single text file under external storage. The four
 * writing methods repeat the same steps in order: make the folder, prune it, build the file name
 * from the static currentDate, open the file for appending, write one entry, then close. Because
 * currentDate is fixed when the class loads, every call in one process writes to the same file.
 * All other methods do nothing or return constant values.
 */
package com.pelvaro.client;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple debug support. Trace and stack trace output is appended to a file in
 * the "Exception" folder on external storage, named after the time this class
 * was loaded. When that folder holds more than 10 files, they are all deleted.
 * The remaining trace, verbose and formatting helpers are no-ops.
 */
public final class Debug {
	/** Boolean indicating whether tracing is active. */
	public static final boolean trace = false;

	/** Boolean indicating whether verbose tracing is active. */
	public static final boolean verbose = false;

	/** Boolean indicating whether we log warning messages. */
	public static final boolean warning = false;

	// sdf used to format dates
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	// date
	static String currentDate = sdf.format(new Date());

	// Trace file path
	private static String SDPATH = Environment.getExternalStorageDirectory()
			.getPath();

	/*
	 * Appends a time-stamped line with the module and message to the trace file.
	 */
	public static void trace(Object module, Object message_ptr) {
		// Any exception, including a null module or message or unavailable storage, is swallowed
		// here, so tracing never fails the caller.
		try {
			// java.io.File collapses the doubled separator, so this names SDPATH/Exception.
			String file_path = SDPATH + "//" + "Exception";
			File FileRoot = new File(file_path);
			
			// mkdir creates only the last folder level; if it fails, the exists check below skips
			// writing.
			if (!FileRoot.exists())
				FileRoot.mkdir();

			if (FileRoot.exists()) {
				File[] oldFiles = FileRoot.listFiles();
				// With 11 or more files, every file is deleted, including this run's log; it is
				// recreated just below.
				if (oldFiles.length > 10) {
					for (int i = 0; i < oldFiles.length; i++) {
						oldFiles[i].delete();
					}
				}
				
				// The load-time pattern yyyy-MM-dd-HH-mm-ss splits into six parts, which are
				// joined into a 14-digit yyyyMMddHHmmss file name.
				String[] result = currentDate.split("-");

				File SDFile = new File(SDPATH + "//" + "Exception" + "//"
						+ result[0] + result[1] + result[2] + result[3]
								+ result[4] + result[5] + ".txt");

				if (!SDFile.exists()) {
					SDFile.createNewFile();
				}

				// The second argument opens the file in append mode, so earlier entries are kept.
				FileWriter fw = new FileWriter(SDFile, true);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					// A local formatter with a readable pattern shadows the static one; a new
					// instance per call is never shared between threads.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String strDate = sdf.format(new Date());

					// Entry format: timestamp, two spaces, module text, four spaces, message text,
					// newline.
					bw.write(strDate + "  " + module.toString() + "    "
							+ message_ptr.toString() + "\n");
				} finally {
					// The finally block closes the writers even when write throws.
					bw.close();
					fw.close();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Writes only the timestamp and the module's text; no throwable is involved.
	 */
	public static final void printStackTrace(Object module) {
		try {
			String file_path = SDPATH + "//" + "Exception";
			File FileRoot = new File(file_path);
			if (!FileRoot.exists())
				FileRoot.mkdir();

			if (FileRoot.exists()) {
				File[] oldFiles = FileRoot.listFiles();
				if (oldFiles.length > 10) {
					for (int i = 0; i < oldFiles.length; i++) {
						oldFiles[i].delete();
					}
				}
				String[] result = currentDate.split("-");

				File SDFile = new File(SDPATH + "//" + "Exception" + "//"
						+ result[0] + result[1] + result[2] + result[3]
								+ result[4] + result[5] + ".txt");

				if (!SDFile.exists()) {
					SDFile.createNewFile();
				}

				FileWriter fw = new FileWriter(SDFile, true);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String strDate = sdf.format(new Date());

					bw.write(strDate + "  " + module.toString() + "\n");
				} finally {
					bw.close();
					fw.close();
				}
			}
		} catch (Exception e) {
		}
	}

	public static final void printStackTrace(Object module, Throwable t) {
		try {
			String file_path = SDPATH + "//" + "Exception";
			File FileRoot = new File(file_path);
			if (!FileRoot.exists())
				FileRoot.mkdir();

			if (FileRoot.exists()) {
				File[] oldFiles = FileRoot.listFiles();
				if (oldFiles.length > 10) {
					for (int i = 0; i < oldFiles.length; i++) {
						oldFiles[i].delete();
					}
				}
				File SDFile;

				String[] result = currentDate.split("-");

				SDFile = new File(SDPATH + "//" + "Exception" + "//" + result[0]
						+ result[1] + result[2] + result[3] + result[4]
							+ result[5] + ".txt");

				if (!SDFile.exists()) {
					SDFile.createNewFile();
				}

				FileWriter fw = new FileWriter(SDFile, true);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String strDate = sdf.format(new Date());

					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					// Prints the full stack trace into an in-memory writer so it can be written as
					// one string.
					t.printStackTrace(printWriter);
					StringBuffer error = stringWriter.getBuffer();

					// The trace is followed by the throwable's message; string concatenation
					// writes "null" when there is none.
					bw.write(strDate + "  " + module.toString() + "    " + error
							+ "\n" + t.getMessage() + "\n");
				} finally {
					bw.close();
					fw.close();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Produces the same entry as printStackTrace(module, t), but renders the trace before touching
	 * the file.
	 */
	public static final void verboseStackTrace(Object module, Throwable t) {
		try {
			String file_path = SDPATH + "//" + "Exception";
			File FileRoot = new File(file_path);
			if (!FileRoot.exists())
				FileRoot.mkdir();

			if (FileRoot.exists()) {
				File[] oldFiles = FileRoot.listFiles();
				if (oldFiles.length > 10) {
					for (int i = 0; i < oldFiles.length; i++) {
						oldFiles[i].delete();
					}
				}
				String[] result = currentDate.split("-");
				// If t is null, the exception is raised here, before any file is created.
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				t.printStackTrace(printWriter);
				StringBuffer error = stringWriter.getBuffer();

				File SDFile = new File(SDPATH + "//" + "Exception" + "//" + result[0]
						+ result[1] + result[2] + result[3] + result[4]
								+ result[5] + ".txt");

				if (!SDFile.exists()) {
					SDFile.createNewFile();
				}

				FileWriter fw = new FileWriter(SDFile, true);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String strDate = sdf.format(new Date());

					bw.write(strDate + "  " + module.toString() + "    " + error.toString() + "\n" + t.getMessage() + "\n");
				} finally {
					bw.close();
					fw.close();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * All verbose, assertion and traceBuf overloads below have empty bodies.
	 */
	public static void verbose(Object module, Object value, Object value2,
			Object value3, Object value4) {

	}

	public static void verbose(Object module, Object value, Object value2,
			Object value3) {

	}

	public static void verbose(Object module, Object value, Object value2) {

	}

	public static void verbose(Object module, Object value) {
	}

	public static void assertion(boolean condition) {
	}

	public static void assertion(boolean condition, Object arg1) {
	}

	/**
	 * Tracing is disabled.
	 * 
	 * @return always <code>false</code>
	 */
	public static final boolean isTraced(Object level) {
		// Constant false, whatever the level.
		return false;
	}

	/**
	 * Verbose tracing is disabled.
	 * 
	 * @return always <code>false</code>
	 */
	public static final boolean isVerboselyTraced(Object level) {
		return false;
	}

	public static final void traceBuf(Object module, byte[] buf) {

	}

	public static final void traceBuf(Object module, byte[] buf, int len) {
	}

	public static final void traceBuf(Object module, byte[] buf, int len1,
			int len2, int str_len) {
	}

	public static final void traceBuf(Object this_ptr, byte[] buf, int len1,
			int len2) {
	}

	public static final void verboseBuf(Object module, byte[] buf, int len1,
			int len2, int str_len) {
	}

	/** Formatting helpers; they always return an empty string. */
	public static String toHexString(int val, int size) {
		// Every formatting and constant-name helper from here on ignores its arguments and returns
		// "".
		return "";
	}

	public static String toHexString(long val, int size) {

		return "";
	}

	public static String toString(int val, int size, String str, char chr,
			int base) {

		return "";
	}

	public static String toString(long val, int size, String str, char chr,
			int bits) {
		return "";
	}

	public static String intToHexString(int val, char chr, int size) {
		return "";
	}

	public static final String twoHexChars(byte val) {
		return "";
	}

	public static String getConstantName(Class val, String str1, int val2,
			String str2) {
		return "";
	}

	public static String getConstantName(Class val, String str, String[] str2,
			int off) {
		return "";
	}

	public static String getConstantName(Class val, String str, int off) {
		return "";
	}
}
