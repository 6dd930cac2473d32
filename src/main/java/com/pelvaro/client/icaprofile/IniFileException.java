package com.pelvaro.client.icaprofile;

/**
 * This exception is thrown when an ini file cannot be read.
 */
public class IniFileException extends Exception {
	/**
	 * Only the file name is kept; no message or cause is passed to Exception.
	 */
	public IniFileException(final String filename){
		super();
		gFilename = filename;
	}
	
	/**
	 * @return the name of the file that could not be read
	 */
	public String getFilename(){
		return gFilename;
	}

	/**
	 * Name of the file that could not be read
	 */
	private String gFilename = null;
}
