/*
 * Keeps profile properties in memory through the superclass and loads and saves them as ini files,
 * one file per meta name in metaMap. Reading resolves a meta's file with getFile and parses it
 * with IniParser, whose callbacks store each key without marking it changed. Edits made with
 * modified set are queued in a ChangedProperties object, and write merges them into the file.
 * Relative file names go into a directory chosen by findDefaultDirectory and cached in static
 * fields until the inidir property is set again.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.Localization;
import com.pelvaro.client.Util;
import com.pelvaro.client.util.Encrypt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This ICAProfile subclass is a implementation that manages the propertysheets stored in
 * Windows .ini files in a directory on the file system.
 */
public class FileBasedICAProfile extends LightweightICAProfile implements IniParserListener {
	/**
	 * Meta name of the file being parsed; read sets it under the object lock so foundProperty
	 * files each key under the right meta.
	 */
	private String currentMeta;
	private final ChangedProperties changes = new ChangedProperties();
	public FileBasedICAProfile() {
		if(messages==null) messages = Localization.Messages;
	};

	protected static ResourceBundle messages = null;

	/** This functino returns the directory on the file system that seems most
	  * suitable for reading and saving profiles.
	  * <P>
	  * @param inidir directory as a suggestion, if non-null, by the application. This string
	  * will read the contents of an explicitly named directory to read/write profiles.
	  * @return the suggested profile directory, or <b>null</b> if there is no safe place to save profiles
	  */
	public static final File findDefaultDirectory(final String inidir) {
		File res = null;

		// The outcome, null included, is cached, so later calls with any argument return it until
		// putProperty on inidir clears defaultDirectoryValid.
		if(defaultDirectoryValid)
			return defaultDirectory;

		/* Allow application to override
		*/
		boolean done = false;
		// A non-null suggestion ends the search here even when it is empty or unusable, so the
		// later fallbacks are skipped and the result stays null.
		if(!done && inidir!=null) {
			done = true;
			try {
				if(!inidir.equals("")) {
					final File file = new File(inidir);
					if((file.exists() || mkdir(file, true)) && file.isDirectory()) res = file;
					else {
						System.err.println(MessageFormat.format(messages.getString("PROFILE_NO_DIR"),new Object[] {file}));
					}
				}
			}
			catch(final RuntimeException exc) {}
		}

		/* "Ini" subdirectory of current directory
		*/
		if(!done) {
			try {
				res = new File("Ini");
				if(res.exists() && res.isDirectory()) {
					done = true;
				} else {
					res = null;
				}
			}
			catch(final SecurityException exc) {
				// A SecurityException leaves done false so the home directory is still tried,
				// while any other runtime failure ends the search with null.
				res = null;
			}
			catch(final RuntimeException exc) {
				res = null;
				done = true;
			}
		}

		if(!done){
			try {
				final String homedir = System.getProperty("user.home");
				String dirname;

				// The separator picks the folder name, with '/' selecting the Unix one; unlike an
				// explicit path, only this single folder level is created.
				if('/' == File.separatorChar) dirname = unixDefaultDirectory;
				else dirname = windowsDefaultDirectory; // make it "Citrix"!

				final File homedirFile = new File(homedir);

				if(homedirFile.exists()) {
					final File dir = new File(homedirFile, dirname);
					if((dir.exists() && dir.isDirectory()) || mkdir(dir, false)) {
						res = dir;
						done = true;
					}
				}
			}
			catch(final RuntimeException exc) {
				res = null;
			}
		}

		defaultDirectory = res;
		defaultDirectoryValid = true;
		return res;
	}
	
	private static boolean mkdir(final File dir, final boolean includingParent) {
		boolean ok = false;
		try {
			ok = includingParent ? dir.mkdirs() : dir.mkdir();
		}
		catch(final RuntimeException exc) {
		}
		return ok;
	}

	/**
	 * Matches the meta case-insensitively in metaMap and reads the file name from that row's plain
	 * property, falling back to the row's default name. An unknown meta throws
	 * IllegalArgumentException. A relative name with no usable directory gives null.
	 */
	private File getFile(final String meta) {
		String filename = null;

		for(int i=0; i<metaMap.length; i++) {
			final String [] m = metaMap[i];
			if(meta.equalsIgnoreCase(m[0])) {
				filename = getStringProperty(m[1], m[2]);
				break;
			}
		}

		if(filename==null)
			throw new IllegalArgumentException();

		File f = new File(filename);

		/* If the file name is not absolute, place it in the directory returned by findDefaultDirectory()
		*/
		if(!f.isAbsolute()) {
			final File inidir = findDefaultDirectory(getStringProperty(defaultDirectoryKey, null));
			if(inidir==null) f = null;
			else f = new File(inidir, filename);
		}

		return f;
	}
	

	public void read() throws IniFileException {
		for(int i=0; i<metaMap.length; i++) read(metaMap[i][0]);
	}

	public void read(final String meta) throws IniFileException {
		final File f = getFile(meta);
		try {
			if(f!=null && f.exists()) {
				final FileInputStream fis = new FileInputStream(f);
				final IniParser parser = new IniParser(fis);
				// currentMeta is shared with the foundProperty callback, so the lock stops a
				// concurrent read from switching it mid-parse.
				synchronized(this) {
					currentMeta = meta;
					parser.parseStream(this);
				}
				fis.close();
			}
		}
		catch(final IOException exc) {
			throw new IniFileException(f.toString());
		}
	}
	
	public void foundSection(final IniParser parser, final String section) {
	}
	
	public void foundProperty(final IniParser parser, final String section, final String key, final String value) {
		// Values under any spelling of password are decrypted on the way in. Passing false keeps
		// loaded values from being queued as changes.
		final String
			s = key.equalsIgnoreCase("password") ? Encrypt.decryptString(value) : value;
		putProperty(currentMeta, section, key, s, false);
	}

	public boolean foundError(final IniParser parser, final String section, final String line) {
		return false;
	}

	public void write(final String meta) {
		if(changes.isChanged(meta)) {
			final File file = getFile(meta);
			if(file!=null) {
				BufferedReader reader = null;
				PrintWriter writer = null;
				File tempFile = null;
				boolean written = false;
				try {
					if(file.exists()) {
						// The old contents are read back from the temp file made by
						// Util.maketempfile while the target is rewritten; a null temp file
						// abandons the write.
						tempFile = Util.maketempfile(file);
						if(tempFile==null) return;
						reader = new BufferedReader(new FileReader(tempFile));
					} else {
						reader = new BufferedReader(new StringReader(""));
					}
					writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
					changes.flush(meta, reader, writer);
					// PrintWriter hides IO errors, so checkError decides whether the temp copy is
					// discarded or restored.
					written = !writer.checkError();
				}
				catch(final IOException exc) {
					exc.printStackTrace();
				} finally {
					if(reader!=null) try{reader.close();}catch(final IOException exc){exc.printStackTrace();}
					if(writer!=null) writer.close();
					// The temp file is deleted after a successful write; otherwise it is moved back
					// into place so the old contents remain.
					if(tempFile!=null && tempFile.exists()) {
						if(!written) {
							file.delete();
							tempFile.renameTo(file);
						}
						else tempFile.delete();
					}
				}
			}
		}
	}

	public void flush() {
		for(int i=0; i<metaMap.length; i++) write(metaMap[i][0]);
	}

	/**
	 * The superclass always receives false, which it requires; modified only decides whether the
	 * edit is also queued for the next write.
	 */
	public final void putProperty(final String meta, final String section, final String key, final String value, final boolean modified) {
		super.putProperty(meta, section, key, value, false);
		if(modified) changes.put(meta, section, key, value);
	}
	
	public final void putProperty(final String key, final String value) {
		if(defaultDirectoryKey.equalsIgnoreCase(key)) {
			defaultDirectoryValid = false;
		}
		super.putProperty(key, value);
	}	

	public void removeProperty(final String meta, final String section, final String key, final boolean modified) {
		if((meta!=null) && (section!=null) && (key!=null)) {
			super.removeProperty(meta, section, key, false);
			if(modified) changes.remove(meta, section, key);
		}
    }

	public void removeProperty(final String key) {
		super.removeProperty(key);
	}

	private static File defaultDirectory;
	private static boolean defaultDirectoryValid = false;
	private static final String windowsDefaultDirectory = "Citrix";
	private static final String unixDefaultDirectory = ".citrix";
	private static final String defaultDirectoryKey = "inidir";

	/**
	 * Each row gives a meta name, the plain property that can override its file name, and the
	 * default file name used otherwise.
	 */
	private static final String [][] metaMap = {
		{"user",   "iniappsrv",   "appsrv.ini"},
		{"system", "iniwfclient", "wfclient.ini"},
		{"global", "inimodule",   "module.ini"},
		{"client", "iniclient",   "wfcname.ini"},
		{"ui",     "iniui",       "uistate.ini"}
	};
}
