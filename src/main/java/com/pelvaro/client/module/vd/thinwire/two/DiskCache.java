/*
 * Keeps a directory of cached thinwire objects and cookies on disk and reports changes in that set
 * to the server in cache packets. Entries are indexed by 16-character base name in two hashtables,
 * and also ranked into keep and send chain tables by the orders DiskObject computes. readCache
 * rescans the directory, gives each file a logarithmic age bucket and rebuilds its chains.
 * pruneTw2 deletes files from the highest keep chains down and moves them into send chains. poll,
 * which does nothing until initialize has run, checks the cache at most once per interval, prunes
 * it, then sends one batch of key additions and deletions through the WinstationDriver.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.icaprofile.FileBasedICAProfile;
import com.pelvaro.client.module.vd.thinwire.DiskObject;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.util.Marshall;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DiskCache {

	/**
	 * Byte 0 of every outgoing packet holds 0x3A, and the other three codes go in the command byte
	 * at HEADER_SIZE.
	 */
	private static final int
		PACKET_COMMAND_CACHE = 0x3A,
		CMD_TW2_C2S_UPDATE_DISK_KEYS = 0x11,
		CMD_TW2_C2S_ACK_DISK_READS = 0x12,
		CMD_TW2_C2S_NACK_DISK_READ = 0x13;
	
	private static final long
		POLL_INTERVAL = 1000;
	
	/**
	 * Each table size is the order DiskObject gives for the maximum inputs, plus one, so that
	 * order is a valid index.
	 */
	private static final int
		MAX_EARLINESS = 31,
		MAX_REUSAGE = 31,
		MAX_LOG_TIME = 63,
		SEND_TABLE_SIZE = DiskObject.sendOrder(MAX_EARLINESS, MAX_REUSAGE, MAX_LOG_TIME, true) + 1,
		KEEP_TABLE_SIZE = DiskObject.keepOrder(MAX_EARLINESS, MAX_REUSAGE, MAX_LOG_TIME, true) + 1,
		MAX_CACHE_SEND_LENGTH = 1400;
	
	/**
	 * updateEarliness moves to the next band once its call count passes a band's limit; 31 limits
	 * precede the 0, so the band stops at index 31, equal to MAX_EARLINESS.
	 */
	private static final int [] earlinessBandUpperLimits =
	{
			2,5,10,20,35,60,100,150,200,300,400,500,600,700,800,900,1000,1200,1400,1600,1800,2000,2250,2500,2750,3000,3500,4000,5000,6000,8000,
			0 /* .. no limit thereafter */
	};

	/**
	 * Byte 0 is the packet command and bytes 1-2 hold the payload length written by
	 * setCachePacketLength.
	 */
	private static final int
		HEADER_SIZE = 3;
	
	private long
		lastPollTime;
	
	/**
	 * pruneTw2 does nothing below the low threshold, frees one maximum object size between medium
	 * and high, and frees down to medium at or above high.
	 */
	private int
		spaceUsed,
		maximumSpaceUsed,
		highThreasholdSpaceUsed,
		mediumThreasholdSpaceUsed,
		lowThreasholdSpaceUsed;

	/**
	 * Both tables are keyed by base name; cookies and objects are kept apart so the same name can
	 * exist in each.
	 */
	private Hashtable
		objects = new Hashtable(301),
		cookies = new Hashtable(17);
	
	/**
	 * baseTime is the smallest age bucket found by the last readCache and is given to every newly
	 * written entry.
	 */
	private int
		currentEarliness,
		currentEarlinessBand,
		baseTime,
		maximumObjectSize;

	private boolean
		initialized = false;
	
	private File
		directory;

	/**
	 * Chains are indexed by keep order and send order; addToChain creates each slot on first use,
	 * so slots may be null.
	 */
	private Vector []
         	sendTable = new Vector[SEND_TABLE_SIZE],
		keepTable = new Vector[KEEP_TABLE_SIZE];
	
	/**
	 * One buffer is reused for every packet; byte 0 is set once in the constructors and never
	 * overwritten.
	 */
	private final byte []
		sendBuffer = new byte[MAX_CACHE_SEND_LENGTH];

	/**
	 * Set after keys are sent, so the next prune rescans the directory before choosing files to
	 * delete.
	 */
	private boolean
		needReadCache = false;
	
	/**
	 * Scans at once and sizes the cache from what is on disk. Example: a maximum of 1,000,000 and
	 * 600,000 bytes present give 600000/1001 = 599, reduced to 449, raised to 500; the effective
	 * size 1000*500 = 500,000 is below 600,000, so all thresholds become 500,000 and the prune
	 * frees 100,000.
	 */
	public DiskCache(File directory,
					int maximumSpaceUsed)
	{
		this.directory = directory;
		sendBuffer[0] = (byte) PACKET_COMMAND_CACHE;
		this.maximumSpaceUsed = maximumSpaceUsed;
		valid = directory != null && (directory.exists() || directory.mkdirs()) && directory.canWrite();
		this.readCache();
		int averageFileSize = spaceUsed / ((maximumSpaceUsed/1000)+1);
		if (averageFileSize > 500)	averageFileSize = averageFileSize * 3/4; else
		if (averageFileSize > 250)	averageFileSize = averageFileSize * 7/8; else
						averageFileSize = averageFileSize * 15/16;
		averageFileSize = Math.max(averageFileSize, 500);
		int effectiveCacheSize = (maximumSpaceUsed/1000) * averageFileSize;
		if (effectiveCacheSize < spaceUsed) {
			this.highThreasholdSpaceUsed =
			this.mediumThreasholdSpaceUsed =
			this.lowThreasholdSpaceUsed = effectiveCacheSize;
			this.pruneTw2();
		}
        }

	/**
	 * Does no scan; initialize does it later. With no dir, uses a "Cache" subdirectory of the
	 * default profile directory.
	 */
	DiskCache(String dir, int maxSize) {
		sendBuffer[0] = (byte) PACKET_COMMAND_CACHE;
		maximumSpaceUsed = maxSize;
		
		if (dir != null) {
			directory = new File(dir);
		}
		else {
			directory = FileBasedICAProfile.findDefaultDirectory(null);

			if (directory != null) {
				directory = new File(directory, "Cache");
			}
		}
		valid = directory != null && (directory.exists() || directory.mkdirs()) && directory.canWrite();
	}
		
	
	public int spaceUsed() {
		return spaceUsed;
	}
	
	
	/**
	 * Example: a maximum of 1,000,000 and 10,000-byte objects give thresholds high 985,000, medium
	 * 970,000 and low 940,000. The later terms in Math.max are floors that apply when the maximum
	 * is small. The tables are emptied before readCache, so every file found becomes a new
	 * DiskObject.
	 */
	void initialize(int maxObjectSize){
		lastPollTime = System.currentTimeMillis();

		highThreasholdSpaceUsed		= maximumSpaceUsed - (1 * maxObjectSize*3/2);
		mediumThreasholdSpaceUsed	= Math.max(maximumSpaceUsed - (2 * maxObjectSize*3/2),
								(2 * 18) * maxObjectSize);
		lowThreasholdSpaceUsed		= Math.max(maximumSpaceUsed - (4 * maxObjectSize*3/2),
								(4 * 1 + 2) * maxObjectSize);
	
		maximumObjectSize = maxObjectSize;
		spaceUsed = 0;
		currentEarliness = 0;
		currentEarlinessBand = 0;
		objects.clear();
		cookies.clear();
		
		{
		for (int i=0; i<sendTable.length; i++) {
			Vector t = sendTable[i];
			if (t != null)
				t.removeAllElements();
		}}
		
		{
		for (int i=0; i<keepTable.length; i++) {
			Vector t = keepTable[i];
			if (t != null)
				t.removeAllElements();
		}}
		
		// initialized is set only after the rescan, so pollTime cannot sample chains that are
		// still being rebuilt.
		readCache();
		
		initialized = true;
		
		pruneTw2();
	}

	private boolean
		valid;
	
	boolean isValid() {
		return valid;
	}
	
	File getDirectory() {
		return directory;
	}
	
	/**
	 * Older files get higher values: the oldest gets 63, and each 45/64 shrink of the range needed
	 * to fall to or below a file's age takes one away. Example: with a range of 100, an age of 50
	 * takes two shrinks (100, 70, 49), giving 61. If all times are equal, every file gets 63.
	 */
	private static int logarithmicTime(long youngest, long oldest, long time)
	{
		long youngness = youngest - time;
		long timeRange = youngest - oldest;
		/* 45/64 is roughly one half on a log2 scale */
		int timeLogarithm = MAX_LOG_TIME;
		while (timeLogarithm > 0 && timeRange > youngness) {
			timeRange = (timeRange * 45) >> 6;
			timeLogarithm--;
		}
		return timeLogarithm;
	}
	
	/**
	 * Example: in band 0, whose limit is 2, the third call takes the count to 3, which passes 2,
	 * so the band becomes 1.
	 */
	void updateEarliness() {
		int earlinessBandLimit = earlinessBandUpperLimits[currentEarlinessBand];
		if (earlinessBandLimit != 0) {
			++currentEarliness;
			if (currentEarliness > earlinessBandLimit) {
				++currentEarlinessBand;
			}
		}
	}
	
	private DiskObject retrieve(String name)
	{
		/* the first 16 characters of a file name are the base name */
		return DiskObject.isCookieFileName(name) ?
			(DiskObject) cookies.get(name.substring(0, 16)) :
			(DiskObject) objects.get(name.substring(0, 16));
	}
	
	private void store(DiskObject o)
	{
		String s = o.baseName();		
		if (o.isCookie())	cookies.put(s, o);
		else			objects.put(s, o);
	}
	
	/**
	 * readCache clears the flag on each entry whose file it finds again; entries with no file keep
	 * it set.
	 */
	private void markAsAllDisappeared(Hashtable h)
	{
		Enumeration e = h.elements();
		while (e.hasMoreElements()) {
			DiskObject o = (DiskObject) e.nextElement();
			o.setDisappeared(true);
		}
	}
	
	private static final FilenameFilter
		filenameFilter = DiskObject.filenameFilter();
	
	/**
	 * Scratch arrays shared by readCache scans, grown to the file count when more files are found
	 * than fit.
	 */
	private DiskObject[]
		processing = new DiskObject[50];
	
	private long[]
		times = new long[50];
	
	private void readCache()
	{
		long
			youngestTime = 0,
			oldestTime = Long.MAX_VALUE;
		
		markAsAllDisappeared(objects);
		markAsAllDisappeared(cookies);
		
		String [] fileNames =
			directory.list(filenameFilter);

		int numProcessed = 0;		
		int numFoundFiles = fileNames.length;
		if (numFoundFiles > processing.length) {
			processing = new DiskObject[numFoundFiles];
			times = new long[numFoundFiles];
		}

		spaceUsed = 0;
		for (int i=0; i<numFoundFiles; i++)
		{
			String name = fileNames[i];
			DiskObject object = retrieve(name);

			boolean corrupt;
			// A file not yet in the tables gets a new DiskObject; unrecognized names are skipped,
			// and corrupt ones are left out of the tables.
			if (object == null) {
				object = new DiskObject(directory, name);
				corrupt = object.isCorrupt();
				if (object.isUnrecognized())
					continue;
				if (!corrupt) {
					store(object);
				}
			}
			else {
				/* extension follows the base name and its separator */
				object.setExtension(name.substring(17));
				corrupt = object.isCorrupt();
			}
			
			long time;
			// Corrupt files get time 0, which never counts because they are deleted below and
			// never enter the age range.
			if (corrupt) {
				time = 0;
			}
			else {
				// Dropping the low 23 bits puts files accessed close together in the same time
				// value.
				time = object.accessTime() >> 23;
			}
			
			if (!object.isCorrupt()) {
				spaceUsed += object.fileSize();
				if (time < oldestTime) {
					oldestTime = time;
				}
				if (time > youngestTime) {
					youngestTime = time;
				}
				int n = numProcessed++;
				times[n] = time;
				processing[n] = object;
			}
			else {
				object.delete();
			}
		}
		
		// Starts at the maximum, so it stays 63 when no file was processed.
		baseTime = MAX_LOG_TIME;
		
		for (int i=0; i<numProcessed; i++)
		{
			DiskObject object = processing[i];
			int timeLogarithm = logarithmicTime(youngestTime, oldestTime, times[i]);
			if (timeLogarithm < baseTime) {
				baseTime = timeLogarithm;
			}
			object.setTime(timeLogarithm);
			
			// An entry found again was already in chains, so it is taken out first to avoid being
			// listed twice.
			if (object.hasDisappeared()) {
				object.setDisappeared(false);
				removeFromChains(object);
			}
			putInChains(object);
		}
		needReadCache = false;
	}
	
	private Vector
		objectRemovalList = new Vector();
	
	/**
	 * Example with the initialize thresholds: 990,000 used frees 20,000 and 975,000 frees 10,000.
	 * With 950,000 used the target is 0, yet one file is still deleted, because the loop only
	 * stops once the remaining amount goes negative.
	 */
	private void pruneTw2()
	{
		if (spaceUsed < lowThreasholdSpaceUsed)
			return;
		
		if (needReadCache)
			readCache();
		
		int spaceRemainingToFree;
		if (spaceUsed >= highThreasholdSpaceUsed)	spaceRemainingToFree = spaceUsed - mediumThreasholdSpaceUsed; else
		if (spaceUsed >= mediumThreasholdSpaceUsed)	spaceRemainingToFree = maximumObjectSize; 
								else spaceRemainingToFree = 0;

		boolean possiblyStillSpaceToFree = true;
		chainEnumerator.reset(keepTable);
		
		while (possiblyStillSpaceToFree && chainEnumerator.hasMoreElements()) {
			DiskObject objectToRemove = (DiskObject) chainEnumerator.nextElement();
			int space = objectToRemove.fileSize();
			if (objectToRemove.delete()) {
				spaceUsed -= space;
				spaceRemainingToFree -= space;
				possiblyStillSpaceToFree = spaceRemainingToFree >= 0;
				objectRemovalList.addElement(objectToRemove);
			}
		}
		// Deletions are applied after the walk so the chains are not changed while chainEnumerator
		// is stepping through them; each deleted entry goes into a send chain to be reported.
		Enumeration e = objectRemovalList.elements();
		while (e.hasMoreElements()) {
			DiskObject o = (DiskObject) e.nextElement();
			o.calculateOrders();
			removeFromChains(o);
			addToChain(sendTable, o.sendOrder(), o);
		}
		objectRemovalList.removeAllElements();
	}
	
	private void addToChain(Vector[] chainArray,
				int index,
				DiskObject object)
	{
		Vector chain = chainArray[index];
		if (chain == null) {
			chain = new Vector();
			chainArray[index] = chain;
		}
		chain.addElement(object);
	}
	
	private void putInChains(DiskObject object)
	{
		object.calculateOrders();
		addToChain(keepTable, object.keepOrder(), object);
		if (object.hasAppeared() || object.hasDisappeared()) {
			addToChain(sendTable, object.sendOrder(), object);
		}
	}
	
	/**
	 * Stops at the first match in each table, so an entry is assumed to sit in at most one chain
	 * per table.
	 */
	private void removeFromChains(DiskObject object)
	{
		for (int i=0; i<KEEP_TABLE_SIZE; i++) {
			Vector t = keepTable[i];
			if (t != null && t.removeElement(object))
				break;
		}
		for (int i=0; i<SEND_TABLE_SIZE; i++) {
			Vector t = sendTable[i];
			if (t != null && t.removeElement(object))
				break;
		}
	}
	
	private boolean haveItemsToSend() {
		for (int i=0; i<SEND_TABLE_SIZE; i++) {
			Vector t = sendTable[i];
			if (t != null && t.size() > 0)
				return true;
		}
		return false;
	}

	private void setCachePacketLength(int length) {
		Marshall.writeInt2(sendBuffer, 1, length);
	}
	
	/**
	 * A successful read sends the 5 bytes 0x3A, length 2, 0x12, 1; a failed one sends the 4 bytes
	 * 0x3A, length 1, 0x13.
	 */
	private void sendAcknowledgement(WinstationDriver wd, boolean ok) throws IOException {
		int offset = HEADER_SIZE;
		if (ok) {
			sendBuffer[offset++] = (byte) CMD_TW2_C2S_ACK_DISK_READS;
			sendBuffer[offset++] = (byte) 1; /* going to send exactly 1 ACK */
			setCachePacketLength(2);
		}
		else {
			sendBuffer[offset++] = (byte) CMD_TW2_C2S_NACK_DISK_READ;
			setCachePacketLength(1);
		}
		
		wd.writeCachePacket(sendBuffer, offset);
	}

	private ChainEnumeration
		chainEnumerator = new ChainEnumeration();
		
	private Vector
		addedCookies = new Vector(),
		deletedCookies = new Vector(),
		addedObjects = new Vector(),
		deletedObjects = new Vector();
	
	/**
	 * Walks send chains from the highest order down and gathers entries until the budget runs out.
	 * Of the 1388 bytes, each object key takes 4 and each cookie takes 5, the key plus one data
	 * byte. Entries that have neither appeared nor disappeared are passed over.
	 */
	private void sendMoreCacheKeys(WinstationDriver wd) throws IOException {

		chainEnumerator.reset(sendTable);
		int space = MAX_CACHE_SEND_LENGTH - HEADER_SIZE - 9; /* leaving room for the command byte and the four counts */

		boolean continueLooping = chainEnumerator.hasMoreElements();
		while (continueLooping) {
			DiskObject obj = (DiskObject) chainEnumerator.nextElement();
			if (obj.isCookie()) {
				if (obj.hasAppeared()) {
					addedCookies.addElement(obj);
					obj.unsetAppeared();
					space -= 5;
				}
				else if (obj.hasDisappeared()) {
					deletedCookies.addElement(obj);
					space -= 5;
				}
			}
			else
			{
				if (obj.hasAppeared()) {
					addedObjects.addElement(obj);
					obj.unsetAppeared();
					space -= 4;
				}
				else if (obj.hasDisappeared()) {
					deletedObjects.addElement(obj);	
					space -= 4;
				}
			}
			// Needing more than 5 bytes left keeps room for at least one more cookie entry.
			continueLooping = (space > 5) && chainEnumerator.hasMoreElements();
		}		
			
		int numGlobalAdditions   = addedObjects.size(),
                    numGlobalDeletions   = deletedObjects.size(),
                    numCookieAdditions   = addedCookies.size(),
                    numCookieDeletions   = deletedCookies.size();
	
		// Nothing is written when no entry was collected, so no empty packet is sent.
		if (numCookieAdditions+numGlobalAdditions+numCookieDeletions+numGlobalDeletions == 0)
			return;

		// The four 2-byte counts go right after the command byte, at offsets 4 to 11, followed by
		// the key lists in the same order.
		int index = HEADER_SIZE + 1;
		index = Marshall.writeInt2(sendBuffer, index, numGlobalAdditions);
		index = Marshall.writeInt2(sendBuffer, index, numGlobalDeletions);
		index = Marshall.writeInt2(sendBuffer, index, numCookieAdditions);
		index = Marshall.writeInt2(sendBuffer, index, numCookieDeletions);

		int i;

		for (i=0; i<numGlobalAdditions; i++) {
			DiskObject object = (DiskObject) addedObjects.elementAt(i);
			index = Marshall.writeInt4(sendBuffer, index, object.fuzzyKey());
			removeFromChains(object);
		}
		for (i=0; i<numGlobalDeletions; i++) {
			DiskObject object = (DiskObject) deletedObjects.elementAt(i);
			index = Marshall.writeInt4(sendBuffer, index, object.fuzzyKey());
			objects.remove(object.baseName());
			removeFromChains(object);
		}
		for (i=0; i<numCookieAdditions; i++) {
			DiskObject object = (DiskObject) addedCookies.elementAt(i);
			index = Marshall.writeInt4(sendBuffer, index, object.fuzzyKey());
			sendBuffer[index++] = (byte) object.associatedData();
		}
		for (i=0; i<numCookieDeletions; i++) {
			DiskObject object = (DiskObject) deletedCookies.elementAt(i);
			index = Marshall.writeInt4(sendBuffer, index, object.fuzzyKey());
			sendBuffer[index++] = (byte) object.associatedData();
			cookies.remove(object.baseName());
			removeFromChains(object);
		}

		// needReadCache is set after this, so the next prune rebuilds the chains from the
		// directory.
		setCachePacketLength(index - HEADER_SIZE);
		sendBuffer[HEADER_SIZE] = CMD_TW2_C2S_UPDATE_DISK_KEYS;
		wd.writeCachePacket(sendBuffer, index);
		
		addedObjects.removeAllElements();
		addedCookies.removeAllElements();
		deletedCookies.removeAllElements();
		deletedObjects.removeAllElements();
		needReadCache = true;
	}
	
	/**
	 * Returns true at most once per POLL_INTERVAL, and only after initialize. It uses the clock to
	 * choose a starting keep chain, wrapping around the table to the first non-null slot. It then
	 * picks an entry starting at the clock modulo that chain's size, skipping entries that are not
	 * tw2 or have disappeared. If the picked file is gone from disk, the whole directory is
	 * rescanned.
	 */
	private boolean pollTime() {
		long currentTime = System.currentTimeMillis();
		boolean timeToPoll =
			initialized &&
			lastPollTime + POLL_INTERVAL < currentTime;

		if (!timeToPoll)
			return false;
	
		lastPollTime = currentTime;
		
		/* check that a sampled cache file still exists on disk */
		int bigTime = (int) (currentTime >> 3) & 0x7fffffff;
		Vector chain = null;
		int initialChainNumber = bigTime;
		int endChainNumber = initialChainNumber + KEEP_TABLE_SIZE;
		int chainSize = 0;
		while (chainSize == 0 && endChainNumber - initialChainNumber > 0) {
			Vector chainAttempt = keepTable[initialChainNumber % KEEP_TABLE_SIZE];
			if (chainAttempt != null) {
				chain = chainAttempt;
				chainSize = chain.size();
			}
			initialChainNumber++;
		}
		if (chainSize != 0) {
			initialChainNumber = bigTime;
			endChainNumber = initialChainNumber + chainSize;
			DiskObject candidate = null;
			while (candidate == null && endChainNumber - initialChainNumber > 0) {								
				candidate = (DiskObject) chain.elementAt(initialChainNumber % chainSize);
				if (!candidate.isTw2() || candidate.hasDisappeared()) {
					candidate = null;
				}
				++initialChainNumber;
			}
			
			if (candidate != null && !candidate.file().exists()) {
				readCache();
			}
		}

		return true;
	}

	/**
	 * Pruning runs before sending, so files deleted in this poll can be reported in the same
	 * packet.
	 */
	void poll(WinstationDriver wd) throws IOException {
		if (pollTime()) {
			pruneTw2();
			if (haveItemsToSend()) {
				sendMoreCacheKeys(wd);
			}
		}
	}
	
	/**
	 * An entry already written this session is left alone. Rewriting an existing entry keeps the
	 * lower earliness and lowers reusage by one, for example 31 to 30, never below 0. Its old size
	 * is taken off spaceUsed before the write and the new size added after it.
	 */
	void writeObject(int separateSectionKey,
                         int uniqueKey,
                         byte[] data,
                         int offset,
                         int size)
	{
		String key = DiskObject.baseNameFor(separateSectionKey, uniqueKey, 0).intern();
		int earliness = currentEarlinessBand;
                int reusage = MAX_REUSAGE;
		
		DiskObject object = (DiskObject) objects.get(key);
		if (object != null) {
			if (object.wasCreatedThisSession()) {
				return;
			}
			earliness = Math.min(earliness, object.earliness());
			reusage = Math.max(0, object.reusage() - 1);
			object.setAttributes(earliness, reusage, baseTime);
			removeFromChains(object);
			spaceUsed -= object.fileSize();
			object.writeObject(data, offset, size);
		}
		else {
			object = new DiskObject(directory, key, earliness, reusage, baseTime, data, offset, size);
			objects.put(key, object);
		}
		if (object.isCorrupt()) {
			object.delete();
			objects.remove(object.baseName());
		}
		else {	
			putInChains(object);
			spaceUsed += object.fileSize();
			// Passing the high threshold forces a rescan and a prune, so the size estimate matches
			// the disk before files are deleted.
			if (spaceUsed >= highThreasholdSpaceUsed) {
				readCache();
				pruneTw2();
			}
		}
	}
	
	/**
	 * Works like writeObject, but there is no payload and the key uses hi and lo in the first and
	 * third positions.
	 */
	void writeCookie(int hi, int lo) {
		String key = DiskObject.baseNameFor(hi, 0, lo).intern();
		int earliness = currentEarlinessBand;
                int reusage = MAX_REUSAGE;

		DiskObject object = (DiskObject) cookies.get(key);
		if (object != null) {
			if (object.wasCreatedThisSession()) {
				return;
			}
			earliness = Math.min(earliness, object.earliness());
			reusage = Math.max(0, object.reusage() - 1);
			object.setAttributes(earliness, reusage, baseTime);
			removeFromChains(object);
			spaceUsed -= object.fileSize();
			object.writeCookie();
		}
		else {
			object = new DiskObject(directory, key, earliness, reusage, baseTime);
			cookies.put(key, object);
		}
		if (object.isCorrupt()) {
			object.delete();
			cookies.remove(object.baseName());
		}
		else {	
			putInChains(object);
			spaceUsed += object.fileSize();
			if (spaceUsed >= highThreasholdSpaceUsed) {
				readCache();
                pruneTw2();
            }
		}
	}

	/**
	 * It is a hit only when the stored size equals the requested length and the file read
	 * succeeds. Exactly one ACK or NACK is sent either way, and a miss rescans the directory so
	 * the server can be told of files that are gone.
	 */
	boolean readObject(int hiKey, int loKey, byte[] buf, int offset, int length, WinstationDriver wd) throws IOException {
		boolean haveBitmap = false;

		String key_ = DiskObject.baseNameFor(hiKey, loKey, 0).intern();
		
		DiskObject object = (DiskObject) objects.get(key_);
		if (object != null) {
			if (object.size() == length && object.readObject(buf, offset)) {
				haveBitmap = true;
			}
		}

		sendAcknowledgement(wd, haveBitmap);
		
		if (!haveBitmap) {
			readCache();
		}

		return haveBitmap;
	}
	
	/* Enumerates the entries of a table of chains, from the highest chain index down. */
	
	private class ChainEnumeration {
		private Vector chain;
		private Vector[] chainArray;
		private int chainNumber, linkCount, linkNumber;
		
		/**
		 * linkCount is 0 after this, so the first hasMoreElements loads the last slot again and
		 * starts the walk from there.
		 */
		void reset(Vector[] chain) {
			this.chainArray = chain;
			this.chainNumber = chain.length - 1;
			this.chain = chain[chainNumber];
			this.linkCount = 0;
			this.linkNumber = 0;
		}
		
		/**
		 * Skips null and empty slots. linkCount is cached, so a chain changed mid-walk can index
		 * past its end; nextElement returns null once the table is used up.
		 */
		public boolean hasMoreElements() {
			for (;;) {
				if (linkNumber < linkCount)
					break;
				do {
					if (chainNumber < 0)
						return false;
					chain = chainArray[chainNumber--];
				} while (chain == null);
				linkNumber = 0;
				linkCount = chain.size();
			}
			return true;
		}
		public Object nextElement() {
			return hasMoreElements() ? chain.elementAt(linkNumber++) : null;
		}
	}
	
}
