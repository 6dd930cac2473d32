/*
 * Keeps one profile's app list XML in an app-private file under the name given to the constructor.
 * The static helper builds such a name. createFromInputStream copies a stream into the file,
 * getInputStreamForCacheFile reads it back, and deleteApplistCacheFile removes it. Reading before
 * any create finds no file and yields null.
 */
package com.pelvaro.client.profilemanager;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class AppListCacheFileManager
{
	static private final int READ_SIZE = 16384;
	
	private Context m_context;
	private String m_cacheFileName;	
	
	/**
	 * Slashes and backslashes become hyphens because Android file names must not contain path
	 * separators. For example "a/b" becomes "a-b-<n>.applist.xml". The random int can be negative,
	 * giving "a-b--7.applist.xml", and names are not checked for collisions.
	 */
	public static String generateAppListCacheFilename(String profileName)
	{
		String filenameBase = profileName.replace('\\', '-').replace('/', '-');
		Random randomGenerator = new Random();
		
		int randomInt = randomGenerator.nextInt();
		
		return filenameBase + "-" + randomInt + ".applist.xml";
	}
	
	public AppListCacheFileManager(Context context, String cacheFileName)
	{
		m_context = context;
		m_cacheFileName = cacheFileName;
	}
	
	/**
	 * Returns null when the file cannot be opened, so callers must check for null.
	 */
	public InputStream getInputStreamForCacheFile()
	{
		InputStream is = null;
		try {
			is = m_context.openFileInput(m_cacheFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	
		return is;
	}
	
	/**
	 * Delete an existing applist cache file. 
	 * 
	 * @return
	 *    True, if the file was successfully deleted. Otherwise false is returned.
	 *    This is also false if there was no such file associated with this object.
	 */
	public boolean deleteApplistCacheFile()
	{
		return m_context.deleteFile(m_cacheFileName);
	}
	
	/**
	 * MODE_PRIVATE replaces any earlier contents. The copy runs in 16384-byte chunks until read
	 * returns -1. The caller keeps ownership of the input stream. The result is true only if the
	 * copy and close both succeed.
	 */
	public boolean createFromInputStream(InputStream appEnumXmlStream)
	{
		boolean bResult = false;
		OutputStream os = null;
		
		try {
			os = m_context.openFileOutput(m_cacheFileName, Context.MODE_PRIVATE);
			
			byte[] readBuffer = new byte[READ_SIZE];
			int readBytes;
			
			do
			{
				readBytes = appEnumXmlStream.read(readBuffer);
				
				if (readBytes != -1)
					os.write(readBuffer, 0, readBytes);
				
			} while(readBytes != -1);
			
			os.close();
			
			bResult = true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releases the file when a write throws; after a successful close this second close
			// does nothing.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bResult;
	}
}
