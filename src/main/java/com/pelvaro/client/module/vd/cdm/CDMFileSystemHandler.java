/*
 * Serves CDM file requests against the local file system through java.io, and encodes each outcome
 * as a numeric status inside a reply built by CDMVirtualDriver. Nearly every perform method
 * follows the same steps: check permission with cdmContext, resolve the path with fileManipulator,
 * do the file operation, then build the reply. Open files and pending directory searches live in
 * two IntHashtables under 16-bit context numbers from associateContext, and read, write, seek,
 * find-next and close look them up by that number, so an open, create or find-first must come
 * first. Burst-write arrays and a table of tracked path names record which contexts to name in
 * warning dialogs at close or in checkForBursts. getCRCData builds packets of directory-entry name
 * CRCs, led by a 256-entry mapping table whose sent flag is static and so shared by every handler.
 */
package com.pelvaro.client.module.vd.cdm;

import android.util.Log;

import com.pelvaro.client.Localization;
import com.pelvaro.client.Platform;
import com.pelvaro.client.session.Display;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.UnicodeRecomposer;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Services Client Drive Mapping (CDM) requests to the actual filing system
 * using the java.io File classes.
 */
final class CDMFileSystemHandler {
    /**
     * Context number for "no context". Replies carry it when an open, create or search yields
     * nothing to refer back to, and generateContext returns it when the probe comes back round to
     * its starting key.
     */
    protected static final int ERROR_CONTEXT = 0xFFFF;

    /**
     * performWrite compares writeFromReconnect with WRITE to take a context out of the burst set;
     * any other value puts it in. Only WRITE_IN_BURST makes a failed write count as a burst error.
     */
    private static final byte WRITE = 0x04;
    private static final byte WRITE_IN_BURST = 0x1A;

    /**
     * Values for the first header byte of a getCRCData packet. CRC_FAILURE and CRC_TOO_MANY go out
     * with zero data bytes; the two GOOD values go out with data, and
     * CRC_GOOD_DATA_PLUS_MAPPING_TABLE means the 256 table bytes lead that data.
     */
    private static final int CRC_TOO_MANY = 1;
    private static final int CRC_FAILURE = 0;

    private final static int CRC_GOOD_DATA = 2;
    private final static int CRC_GOOD_DATA_PLUS_MAPPING_TABLE = 3;

    private static final int BUFFER_BLOCK = 0x200;

    /**
     * Keeps only the low 16 bits of a descriptor's hashCode, so new contexts start in the two-byte
     * range that performOpenPlus reads back from reply bytes 2 and 3.
     */
    protected static final int HASH_MASK = 0xFFFF;

    /**
     * fileContexts maps a context to its FileContext and findContexts maps one to its FindContext;
     * entries go in only through associateContext and leave on close, find-close or an exhausted
     * find-next.
     */
    protected final IntHashtable fileContexts;
    protected final IntHashtable findContexts;

    /**
     * Written at each stage of getCRCData and copied into the first packet byte at its end. Every
     * call sets it before reading it, so the value left by an earlier call has no effect.
     */
    private int errorCode;
    /**
     * Offset in readPlusData where piggy-backed file bytes begin, so the first 12 bytes of that
     * array come before the data.
     */
    private int OPEN_PLUS_HEADER_LENGTH_MIN = 12;
    private int OPEN_HEADER_LENGTH = OPEN_PLUS_HEADER_LENGTH_MIN;
    /**
     * Subtracted from clientMaxPacketSize to get the room left for directory CRC data in
     * performGetAttribsPlus.
     */
    private int ATTRIBS_PLUS_HEADER_LENGTH_MIN = 16;

    /**
     * Fixed per-entry byte count added to each entry's long and short name sizes when find replies
     * are sized against sizeOfPacketToReturnTo.
     */
    protected static final int LONGFINDSTRUCT_LENGTH = 12;

    protected final FileManipulator fileManipulator;

    /**
     * Capacity of currentBursts, currentBurstErrors and trackedFiles, matching the 32 used in the
     * constructor; entries past it are just not recorded.
     */
    private static final int MAX_TRACKED_FILES = 32;
    private static final int MAX_FILE_SIZE = 64;
    private static final int CDM_VERSION_5 = 5;
    /**
     * Names longer than this many characters are cut to this length in addCRCData before their CRC
     * is taken.
     */
    private static final int CDM_MAX_PATH_LEN = 0xFF;

    /**
     * Written as the second header byte of every getCRCData packet.
     */
    private static final int MAPPING_CODE = 0;
    
    protected final CDMContext cdmContext;
    /**
     * Static, so once any handler sends the mapping table, every later CRC packet from any handler
     * leaves it out.
     */
    private static boolean crcMappingTableSent = false;
    private static boolean crcMappingTableInitialised = false;
    
    /**
     * currentBursts holds nrOfCurrentBursts contexts that took a non-WRITE write;
     * currentBurstErrors holds the contexts whose burst write failed. Both stay packed from index
     * 0, because removals shift later entries down.
     */
    private int[] currentBursts;
    private int[] currentBurstErrors;
    private int nrOfCurrentBursts;
    private int nrOfCurrentBurstErrors;

    /**
     * Slots that pair a context with the path the client sent, so warning dialogs can show names.
     * A null slot is free.
     */
    private TrackedFileNames[] trackedFiles;

    // Shared like its initialisation flag, so every handler sees the filled table
    private static char[] crcMappingTable = new char[256];
    
    protected final Display display;
    /**
     * Static and filled from Localization.Messages by the first constructor, so every handler
     * after that reads the same bundle.
     */
    private static ResourceBundle engineMessages;

    /**
     * Makes the two empty context tables, empty burst arrays and tracked-name slots of
     * MAX_TRACKED_FILES length, and a FileManipulator bound to the same CDMContext.
     */
    CDMFileSystemHandler(CDMContext cDMContext, Display display) {
        this.fileContexts = new IntHashtable();
        this.findContexts = new IntHashtable();
        this.nrOfCurrentBursts = 0;
        this.nrOfCurrentBurstErrors = 0;
        this.currentBursts = new int[32];
        this.currentBurstErrors = new int[32];
        this.trackedFiles = new TrackedFileNames[32];
        this.fileManipulator = new FileManipulator(cDMContext);
        this.cdmContext = cDMContext;
        this.display = display;
        if (CDMFileSystemHandler.engineMessages == null)
            CDMFileSystemHandler.engineMessages = Localization.Messages;
    }

    /**
     * Probes upward from fromContext for a key not yet in the table, so a hash collision moves to
     * the next free number; with 0x1234 and 0x1235 taken, a start of 0x1234 returns 0x1236. Past
     * 0xFFFE the probe wraps to 0 and skips ERROR_CONTEXT, and it gives up with ERROR_CONTEXT once
     * it reaches its start again.
     */
    private static int generateContext(int fromContext,
            IntHashtable contextTable) {
        int ourContext = fromContext;
        while (contextTable.containsKey(ourContext)) {
            ++ourContext;
            // Reached only after the probe has gone past every other 16-bit key and back to the
            // start, which means all of them are taken.
            if (ourContext == fromContext) {
                ourContext = ERROR_CONTEXT;
                break;
            }

            // Wraps 0xFFFF to 0 so the probe continues from the bottom and does not hand out
            // ERROR_CONTEXT this way; for example, with 0xFFFE taken the next key tried is 0.
            if (ourContext == ERROR_CONTEXT)
                ourContext = 0;
        }

        return ourContext;
    }

    /**
     * Stores the descriptor under the key generateContext picks from its masked hash and returns
     * that key, which callers put into their reply as the context for later requests.
     */
    protected static int associateContext(IntHashtable contextTable,
            Object descriptor) {
        int key = generateContext(descriptor.hashCode() & HASH_MASK,
                contextTable);

        contextTable.put(key, descriptor);

        return key;
    }

    /**
     * Accepts a removable path without touching the file system. Any other non-null path must name
     * an existing directory, and a path that is not one is logged and refused.
     */
    boolean testPathValid(final String path, final boolean removable) {
        boolean success = false;

        if (path == null) {
            Log.v("testPathValid", "returning false due to null");
        } else if (removable) {
            Log.v("testPathValid", "returning true due to removable");
            success = true;
        } else {
            File f = new File(path);
            if (!f.isDirectory()) {
                Log.v("testPathValid", "returning false due to directory");
            } else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Lists the parent folder of fileSpec through CDMFileFilter, makes a LongFindStruct for each
     * entry (with "." and ".." first for directory searches), and puts into this reply as many
     * entries as fit both fileNamesToReturn and sizeOfPacketToReturnTo. Entries left over are kept
     * in a FindContext for performFindNext. Status 4609 with ERROR_CONTEXT means everything fit in
     * this reply.
     */
    byte[] performFindFirst(final int mpxid, final int index,
            final int sizeOfPacketToReturnTo, final int fileNamesToReturn,
            final String fileSpec) {
        int status = 0;
        int nrOfCurrentFiles = 0;
        int nrOfContexts = 0;
        int infoSize = 0;
        int context = ERROR_CONTEXT;
        boolean sendingMoreThanFileNamesToReturn = false;
        // Starts as an empty array so generateFindReply gets an array even on the error paths.
        LongFindStruct listLongFindStructs[] = new LongFindStruct[0];

        if (!cdmContext.canRead(fileSpec))
            status = 1283;
        else {
            /* Calculate relative path and find containing folder */
            String relFileSpec = fileManipulator.decodePathName(fileSpec, false);
            // A path that does not decode, a missing parent and a missing parent folder all give
            // status 776.
            if (relFileSpec == null)
                status = 776;
            else {
                File f = fileManipulator.getFileFromName(relFileSpec);
                File fileDirectory = f.getParentFile();
                CDMFileFilter filter = new CDMFileFilter(f);
                // listIndex starts at the caller's index and each fake entry bumps it, so the file
                // loop begins at filelist[index]; with index 0 and both fake entries, listIndex
                // becomes 2 and filelist[2 - 2] = filelist[0] is read first.
                int listIndex = index;
                int count = 0;

                if (fileDirectory == null)
                    status = 776;
                else if (!fileDirectory.exists())
                    status = 776;
                else {
                    try {
                        File[] filelist = fileDirectory.listFiles(filter);

                        // File.listFiles returns null when the folder cannot be listed, and that
                        // is handled as an empty listing.
                        if (filelist == null)
                            filelist = new File[0];

                        /*
                         * Directory searches also report the "." and ".."
                         * entries ahead of the listed files.
                         */
                        int fakeEntries = 0;
                        if (filter.isDirSearch()) {
                            fakeEntries += 2;
                        }
                        // Sized for every possible entry. Files for which makeLongFindStruct
                        // returns null are skipped, so count, not the array length, tells how many
                        // slots are filled.
                        listLongFindStructs = new LongFindStruct[filelist.length
                                + fakeEntries];
                        if (fakeEntries > 0) {
                            LongFindStruct ourLongFindStruct = LongFindStruct
                                    .makeLongFindStruct(new File("."), ".",
                                            fileManipulator);
                            if (ourLongFindStruct != null) {
                                listLongFindStructs[count++] = ourLongFindStruct;
                                listIndex++;
                            } else {
                                // A fake entry that cannot be built lowers fakeEntries without
                                // bumping listIndex, which keeps the difference listIndex -
                                // fakeEntries pointing at the right file.
                                fakeEntries--;
                            }
                            ourLongFindStruct = LongFindStruct
                                    .makeLongFindStruct(new File(".."), "..",
                                            fileManipulator);
                            if (ourLongFindStruct != null) {
                                listLongFindStructs[count++] = ourLongFindStruct;
                                listIndex++;
                            } else {
                                fakeEntries--;
                            }
                        }
                        for (; listIndex < (filelist.length + fakeEntries); listIndex++) {
                            LongFindStruct ourLongFindStruct = LongFindStruct
                                    .makeLongFindStruct(
                                            filelist[listIndex - fakeEntries],
                                            fileManipulator);
                            if (ourLongFindStruct != null) {
                                listLongFindStructs[count++] = ourLongFindStruct;
                            }
                        }
                        // Number of filled structs, later stored as the FindContext's endIndex.
                        nrOfContexts = count;

                        /*
                         * Now enumerate structs determining how much data there
                         * is, sendingMoreThanFileNamesToReturn if there are
                         * more than can fit in the sizeOfPacketToReturnTo
                         */
                        for (count = 0; count < nrOfContexts; ++count) {
                            // The name-count limit is checked before the size limit, so with
                            // fileNamesToReturn 0 no entry is sent and all of them are left for
                            // find-next.
                            if (count >= fileNamesToReturn) {
                                sendingMoreThanFileNamesToReturn = true;
                                break;
                            }

                            LongFindStruct ourLongFindStruct = listLongFindStructs[count];
                            if (ourLongFindStruct == null)
                                continue;

                            // Byte budget: with a budget of 100 and entries of long name 20 and
                            // short name 12, each entry costs 12 + 20 + 12 = 44, so two fit (88)
                            // and the third would reach 132 and stops the loop with count 2.
                            if ((infoSize + LONGFINDSTRUCT_LENGTH
                                    + ourLongFindStruct.longNameSize + ourLongFindStruct.shortNameSize) > sizeOfPacketToReturnTo) {
                                sendingMoreThanFileNamesToReturn = true;
                                break;
                            }

                            infoSize += (LONGFINDSTRUCT_LENGTH
                                    + ourLongFindStruct.longNameSize + ourLongFindStruct.shortNameSize);
                        }
                    } catch (SecurityException ex) {
                        // Any SecurityException while listing or building entries turns the whole
                        // reply into status 1283.
                        status = 1283;
                        /*
                         * This would probably be triggered if there is no
                         * access to read the current directory
                         */
                    }
                }

                // count is where the sizing loop stopped, which is the number of entries this
                // reply carries.
                nrOfCurrentFiles = count;
                if (sendingMoreThanFileNamesToReturn) {
                    // nextIndex is stored one-based (count + 1) because performFindNext subtracts
                    // 1 to get the array index of the first unsent entry; endIndex is the number
                    // of filled slots.
                    FindContext fc = new FindContext(count + 1,
                            nrOfContexts, listLongFindStructs, fileDirectory);
                    context = CDMFileSystemHandler.associateContext(
                            findContexts, fc);
                } else if (status == 0) {
                    // Status 4609 is set only when no error happened and every entry fit, so no
                    // FindContext is stored and the reply carries ERROR_CONTEXT.
                    status = 4609;
                }
            }
        }

        // The reply reads the structs from index 0 of the list.
        return CDMVirtualDriver.generateFindReply(mpxid, status, context,
                infoSize, nrOfCurrentFiles, listLongFindStructs, 0, true);
    }

    /**
     * Continues a search kept by performFindFirst: it turns the stored one-based nextIndex back
     * into an array index, sends entries from there as the limits allow, and saves the new
     * position when entries remain. When none remain it drops the context and replies with 4609
     * and ERROR_CONTEXT. An unknown context gives status 1283 with no entries.
     */
    byte[] performFindNext(final int mpxid, int context,
            final int sizeOfPacketToReturnTo, final int fileNamesToReturn) {
        int status = 0;
        int infoSize = 0;
        int nrOfCurrentFiles = 0;
        boolean sendingMoreThanFileNamesToReturn = false;
        FindContext fc = (FindContext) findContexts.get(context);
        LongFindStruct longFindStructsArray[] = null;
        int nrOfCurrentFiles2 = 0;
        int startOffset = 0;
        if (fc == null) {
            status = 1283;
        } else {
            // nrOfCurrentFiles starts at the start offset and goes up once per entry sent, so it
            // ends at the index one past the last sent entry rather than at the number sent;
            // startOffset is handed to the reply builder alongside it.
            nrOfCurrentFiles = fc.nextIndex - 1;
            startOffset = nrOfCurrentFiles;
            nrOfCurrentFiles2 = nrOfCurrentFiles;
            longFindStructsArray = fc.structs;
            int indexLast = fc.endIndex;

            // Stops at endIndex or after fileNamesToReturn entries counted from startOffset; with
            // nextIndex 6, fileNamesToReturn 3 and endIndex 20, it covers indexes 5, 6 and 7.
            while (nrOfCurrentFiles2 < indexLast
                    && nrOfCurrentFiles2 < (fileNamesToReturn + startOffset)) {

                LongFindStruct ourLongFindStruct = longFindStructsArray[nrOfCurrentFiles2];
                if (ourLongFindStruct == null) {
                    continue;
                }

                if ((infoSize + LONGFINDSTRUCT_LENGTH
                        + ourLongFindStruct.longNameSize + ourLongFindStruct.shortNameSize) > sizeOfPacketToReturnTo) {
                    sendingMoreThanFileNamesToReturn = true;
                    // Example: if the entry at index 7 does not fit, nextIndex becomes 8, and the
                    // next call turns that back into index 7, so the entry that did not fit is
                    // sent first next time.
                    fc.nextIndex = ++nrOfCurrentFiles2;
                    break;
                }

                infoSize += (LONGFINDSTRUCT_LENGTH
                        + ourLongFindStruct.longNameSize + ourLongFindStruct.shortNameSize);

                ++nrOfCurrentFiles2;
                ++nrOfCurrentFiles;
            }

            // The loop ended on the name count with entries still left; nextIndex is set
            // one-based, so stopping at index 8 stores 9 and the next call starts at 8.
            if (!sendingMoreThanFileNamesToReturn && nrOfCurrentFiles2 < indexLast) {
                sendingMoreThanFileNamesToReturn = true;
                fc.nextIndex = nrOfCurrentFiles2 + 1;
            }

            // Nothing remains, so the search ends here and its FindContext is freed without a
            // separate find-close.
            if (!sendingMoreThanFileNamesToReturn && status == 0) {
                status = 4609;
                findContexts.remove(context);
                context = ERROR_CONTEXT;
            }
        }

        return CDMVirtualDriver.generateFindReply(mpxid, status, context,
                infoSize, nrOfCurrentFiles, longFindStructsArray, startOffset,
                false);
    }

    /**
     * Drops the stored search for this context and builds no reply.
     */
    void performFindClose(final int context) {
        findContexts.remove(context);
    }

    /**
     * Closes every open FileContext and ignores any IOException from one of them, so the rest
     * still close, then empties the table. Burst arrays and tracked names are left as they are.
     */
    void closeAllFiles() {
        Enumeration e = fileContexts.elements();

        while (e.hasMoreElements()) {
            FileContext fc = (FileContext) e.nextElement();
            try {
                fc.close();
            } catch (IOException ioe) {
            }
        }

        fileContexts.clear();
    }

    /**
     * Reports a pending burst error before removeTrackedFileName runs, because displayError finds
     * the path to show in trackedFiles by context and would find nothing after the removal. The
     * context is removed from fileContexts even when closing fails or none was found, and a reply
     * is returned only for the close-plus form; otherwise the result is null.
     */
    byte[] performClose(final int mpxid, final int context,
            final boolean ifRexRequivalent) {
        checkForBurstError(context);
        markAsNotBurst(context);
        removeTrackedFileName(context);
        FileContext fc = (FileContext) fileContexts.get(context);
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException ioe) {
                display.dialogs
                        .showWarningDialog("***CDM Warning***",
                                "***Couldn't close file: " + fc.file
                                        + ".\n\nError was: "
                                        + ioe.getMessage() + "***");
            }
        }
        fileContexts.remove(context);

        return ifRexRequivalent ? CDMVirtualDriver.generateClosePlusReply(mpxid, context): null;
    }

    /**
     * Either of the two low bits of listOptions makes this a write open. A write open needs
     * cdmContext write permission, and a read-only open needs read permission. The local file must
     * then exist, be readable, be writable when writing, and be a regular file before a
     * FileContext is opened and given a context.
     */
    byte[] performOpen(final int mpxid, final int listOptions,
            final String fileSpec, final boolean bIsSecureClientTS) {

        boolean writing, writePermission = false, readPermission = false;
        int context = ERROR_CONTEXT;
        int status = 0;

        writing = (listOptions & (1 | 2)) != 0;
        if (writing) {
            writePermission = cdmContext.canWrite(fileSpec);
        }
        // Trace: for a read open writePermission stays false, so canRead decides; for a write open
        // with write permission the whole test is false and canRead is not consulted.
        if (!writePermission && (writing || !cdmContext.canRead(fileSpec))) {
            status = 1283;
        } else {
            readPermission = true;
            // Decoded with true here, whereas the attribute, find and volume paths pass false.
            String fileName = fileManipulator.decodePathName(fileSpec, true);
            if (fileName == null) {
                status = 776;
            } else {
                final File file = fileManipulator.getFileFromName(fileName);

                // On a secure client, an open with bit 0x10 of listOptions set is refused with
                // 1283 before the file is examined.
                if (bIsSecureClientTS
                        && ((listOptions & 0x10) == 0x10)) {
                    return CDMVirtualDriver.generateOpenReply(mpxid,
                            1283,
                            ERROR_CONTEXT);
                }

                if (!file.canRead()) {
                    readPermission = false;
                }

                if (!file.canWrite()) {
                    writePermission = false;
                }

                // Existence is tested first, so a missing file reports 520 even when permission is
                // also missing.
                if (!file.exists()) {
                    status = 520;
                } else if (writing && !writePermission) {
                    status = 1283;
                } else if (!readPermission) {
                    /*
                     * Checked after the existence test so that a missing
                     * file is reported as not found rather than as an
                     * authorisation failure.
                     */
                    status = 1283;
                } else if (!file.isFile()) {
                    status = 1283;
                } else {
                    // Preset so that a FileNotFoundException or IOException from opening leaves
                    // 65294; only a successful open and context allocation reaches 0, and a
                    // SecurityException gives 1283.
                    status = 65294;
                    try {
                        // Opens the RandomAccessFile in "rw" mode for a write open and in "r"
                        // otherwise; the context owns it until performClose or closeAllFiles.
                        final FileContext fc = new FileContext(file, writing);
                        context = CDMFileSystemHandler.associateContext(
                                fileContexts, fc);
                        status = 0;
                    } catch (FileNotFoundException fnfe) {
                    } catch (IOException ioe) {
                    } catch (SecurityException se) {
                        status = 1283;
                    }
                }
            }
        }

        return CDMVirtualDriver.generateOpenReply(mpxid, status, context);
    }
    
    /**
     * Runs performOpen, then performGetAttribs on the same spec, then either the directory CRC
     * data (when the open reported 520) or an initial read from offset 0 (when it succeeded and
     * piggyBackRead is set). The parts go into one reply. Context and status are read back out of
     * the open reply rather than returned separately.
     */
    byte[] performOpenPlus(final int mpxid, final int listOptions, final String fileSpec, final int openPlusRequestSize,
            final int sendDirCRCs, final int piggyBackRead, final boolean bIsSecureClientTS, final int clientMaxPacketSize, final String serverEncoding ) {
        byte[] dirCrcData = null;
        byte[] attribPlusData = null;
        byte[] readPlusData = null;

        byte[] openPlusData = performOpen(mpxid,listOptions,fileSpec,bIsSecureClientTS);

        // Little-endian two-byte fields: bytes 0x34 and 0x12 at offsets 2 and 3 give context
        // 0x1234.
        int context = (openPlusData[2] & 0xFF) | ((openPlusData[3] & 0xFF) << 8);
        int status = (openPlusData[4] & 0xFF) | ((openPlusData[5] & 0xFF) << 8);
        // A successful open starts with no burst or burst-error mark and records fileSpec, so
        // later warning dialogs can name this file.
        if( status == 0 ) {
            // init this file for CDM burst error handling
            markAsNotBurst(context);
            markAsNotBurstError(context);
            addTrackedFileName(context, fileSpec);
        }

        // need to perform an attribute request
        attribPlusData = performGetAttribs( mpxid, fileSpec);

        // Room left for the third part: with clientMaxPacketSize 2048, a 10-byte open reply and a
        // 20-byte attribute reply, it is 2048 - (12 + 10 + 20) = 2006.
        int dirSectionLength = clientMaxPacketSize - ( OPEN_PLUS_HEADER_LENGTH_MIN + openPlusData.length + attribPlusData.length );

        // The first openPlusRequestSize characters of fileSpec, used only when that count is
        // positive and no longer than the spec; for spec "abc/def" and size 3 it is "abc".
        final String dirPath = ( fileSpec != null && openPlusRequestSize > 0 && openPlusRequestSize <= fileSpec.length() )
                ? fileSpec.substring(0,openPlusRequestSize) : null;

        // generate possible dirCrc data
        if( status == 520 ) {
            // CRC data is built only when the client asked for it and a directory prefix could be
            // cut from fileSpec.
            if( sendDirCRCs != 0 && fileSpec != null && openPlusRequestSize > 0 && dirPath != null ) {
                dirCrcData = getCRCData( dirPath, dirSectionLength, serverEncoding );
            }
        }
        else if( status == 0 ) {
            if( piggyBackRead != 0 ) {
                // need to generate initial read data
                int headerLength = OPEN_HEADER_LENGTH;
                // Clamped at zero, so a negative remaining space gives a read of no bytes rather
                // than a negative array size.
                int readSize = Math.max( dirSectionLength - headerLength, 0 );
                readPlusData = new byte[ headerLength + readSize ];
                // performRead returns headerLength plus the bytes read, so the array is trimmed to
                // that length and no unused tail goes into the reply.
                int readBytesToSend = performRead( mpxid, context, 0, readSize, readPlusData , headerLength );
                byte[] temp = new byte[ readBytesToSend ];
                System.arraycopy( readPlusData , 0, temp, 0, temp.length );
                readPlusData = temp;
            }
        }

        return CDMVirtualDriver.generateOpenPlusReply(openPlusData, attribPlusData, dirCrcData, readPlusData );
    }

    /**
     * Reports size, attribute bits and date/time for a path; the path is decoded even when
     * permission is refused, but that is checked first. Bit 1 is read-only, 0x10 directory and 2
     * hidden, and a missing file gives 520.
     */
    byte[] performGetAttribs(final int mpxid, final String fileSpec) {

        boolean getAttributesPermission;
        int status = 0;
        long fDateTime = 0;
        int fSize = 0;
        int fAttribs = 0;

        getAttributesPermission = cdmContext.canRead(fileSpec);
        final String relFileSpec = fileManipulator.decodePathName(fileSpec,
                false);

        if (!getAttributesPermission)
            status = 1283;
        else if (relFileSpec == null)
            status = 776;
        else {
            File fileToReport = fileManipulator.getFileFromName(relFileSpec);

            if (fileToReport.exists()) {
                status = 0;
                // File.length() is a long and is cast to int for the reply.
                fSize = (int) fileToReport.length();

                // read-only
                if (!fileToReport.canWrite())
                    fAttribs |= 1;

                // directory
                if (fileToReport.isDirectory())
                    fAttribs |= 0x10;

                // hidden
                if (fileToReport.isHidden())
                    fAttribs |= 2;

                // fileManipulator supplies the packed date/time that the reply carries.
                fDateTime = fileManipulator.getDateTime(fileToReport);
            } else {
                status = 520;
            }
        }

        return CDMVirtualDriver.generateGetAttribsReply(mpxid, status, fSize,
                fAttribs, fDateTime);
    }

    /**
     * Runs performGetAttribs and, only when its status is 520 and the client asked, adds directory
     * CRC data for the first openPlusRequestSize characters of pathName. The room given is
     * clientMaxPacketSize minus ATTRIBS_PLUS_HEADER_LENGTH_MIN.
     */
    byte[] performGetAttribsPlus(final int mpxid, final String pathName, final int openPlusRequestSize,final int sendDirCRCs, final int clientMaxPacketSize, final String serverEncoding  ) {
        byte[] attribData = performGetAttribs(mpxid,pathName);
        byte[] additionalDirData = null;
        // Status sits little-endian at bytes 2 and 3 of the attribute reply, two bytes earlier
        // than in the open reply, which puts the context first.
        int status = (attribData[2] & 0xFF) | ((attribData[3] & 0xFF) << 8);
        final String dirPath = ( pathName != null && openPlusRequestSize > 0 && openPlusRequestSize <= pathName.length() )
                ? pathName.substring(0,openPlusRequestSize) : null;

        if( status == 520 ) {
            if( sendDirCRCs != 0 && pathName != null && openPlusRequestSize > 0 && dirPath != null ) {
                int dirSectionLength = clientMaxPacketSize - ATTRIBS_PLUS_HEADER_LENGTH_MIN;
                additionalDirData = getCRCData(dirPath,dirSectionLength,serverEncoding);
            }
        }

        return CDMVirtualDriver.generateGetAttribsPlusReply(attribData, additionalDirData);
    }

    /**
     * Status is 0 when the decoded path exists and 776 otherwise; with requestMinor 5 or above the
     * version-3 reply carries fileSystemName, and below that the version-2 reply carries the
     * removable flag.
     */
    byte[] performVolumeInfo(final int mpxid, final int infoLevel,
            final String fileSpec, final int requestMinor, byte[] fileSystemName) {

        boolean getInfoPermission, removable = false;
        int status = 0;

        getInfoPermission = cdmContext.canRead(fileSpec);
        final String relFileSpec = fileManipulator.decodePathName(fileSpec,
                false);

        if (!getInfoPermission)
            status = 1283;
        else if (relFileSpec == null)
            status = 776;
        else {
            final File fileToReport = fileManipulator
                    .getFileFromName(relFileSpec);

          // Set only when the path decodes, so the flag is false on the permission and decode
          // error paths.
          removable = cdmContext.isRemovable(fileSpec);

            if (fileToReport.exists())
                status = 0;
            else {
                status = 776;
            }
        }

        byte[] returnVolumeInfoPlus;
        if( requestMinor >= CDM_VERSION_5 ) {
            returnVolumeInfoPlus = CDMVirtualDriver
              .generateVolumeInfo3Reply(mpxid, status, fileSystemName);
        } else {
            returnVolumeInfoPlus=CDMVirtualDriver
            .generateVolumeInfo2Reply(mpxid, status, removable);
        }


        return returnVolumeInfoPlus;
    }

    /**
     * Makes one directory with File.mkdir, so the parent must already exist; 20492 if something
     * already exists there, 7438 if mkdir returns false. The 1283 preset stays when a
     * SecurityException is thrown.
     */
    byte[] performCreateDirectory(final int mpxid, final int listOptions,
            final int remoteFileAttributes, final int remoteFileDate,
            final int remoteFileTime, final String fileSpec) {

        boolean writePermission;
        int status = 0;

        writePermission = cdmContext.canWrite(fileSpec);
        final String relFileSpec = fileManipulator.decodePathName(fileSpec,
                false);

        if (!writePermission)
            status = 1283;
        else if (relFileSpec == null)
            status = 776;
        else {
            final File fileToCreate = fileManipulator
                    .getFileFromName(relFileSpec);

            status = 1283;
            try {
                if (fileToCreate.exists())
                    status = 20492;
                else if (!fileToCreate.mkdir())
                    status = 7438;
                else
                    status = 0;
            } catch (SecurityException se) {
            }
        }

        return CDMVirtualDriver.generateCreateDirectoryReply(mpxid, status);
    }

    /**
     * Creates and/or opens a file as createMode selects and returns a new context. Branches are
     * tried in order: mode & 5 == 5 deletes any existing file and creates a new one, mode & 3 == 3
     * opens or else creates, mode & 2 opens only (520 if missing), and mode & 1 creates only
     * (20492 if it exists). Mode 7 takes the first branch because it is tested first.
     */
    byte[] performCreate(final int mpxid, final int listOptions,
            final int createMode, final int functionalAttributes,
            final int remoteFileDate, final int remoteFileTime,
            final String fileSpec) {

        int status = 0;
        String relFileSpec;
        File fileToCreate;
        boolean writing, create, writePermission, readPermission;
        boolean opening = false, writable, creating = false;
        int context = ERROR_CONTEXT;

        relFileSpec = fileManipulator.decodePathName(fileSpec, false);

        if (relFileSpec == null)
            status = 1283;
        else {

            fileToCreate = fileManipulator.getFileFromName(relFileSpec);

            // As in performOpen, either low bit of listOptions makes the FileContext writable.
            writing = (listOptions & (1 | 2)) != 0;
            boolean fileToCreateExists = fileToCreate.exists();

            // create decides whether write permission is checked: it starts as writing, becomes
            // true for mode & 3 == 3 when the file is missing, and is always true for mode & 5 ==
            // 5 or mode 1.
            create = writing;

            if ((createMode & 3) == 3)
                create = create | !fileToCreateExists;
            if ((createMode & 5) == 5
                    || createMode == 1)
                create = true;

            writePermission = false;
            if (create)
                writePermission = cdmContext.canWrite(fileSpec);
            readPermission = true;
            // Without write permission, read permission is withdrawn whenever create is set, so
            // every creating path fails with 1283; otherwise cdmContext.canRead decides.
            if (!writePermission && (create || !cdmContext.canRead(fileSpec)))
                readPermission = false;

            writable = false;
            // writable is File.canWrite for the local file and is asked only once write permission
            // is granted.
            if (writePermission)
                writable = fileToCreate.canWrite();

            if (!readPermission)
                status = 1283;
            else if( fileToCreateExists && fileManipulator.decodePathName( fileSpec, true ) == null )
                status = 776;
            else if ((createMode & 5) == 5) {
                // Both the cdmContext write permission and a writable local file are needed before
                // the old file is deleted.
                if (!writePermission)
                    status = 1283;
                else if (!writable)
                    status = 1283;
                else {
                    if (fileToCreateExists) {
                        try {
                            if (!fileToCreate.delete())
                                status = 1283;
                            else
                                creating = true;
                        } catch (SecurityException se) {
                            status = 1283;
                        }
                    } else
                        creating = true;
                }
            } else if ((createMode & 3) == 3) {
                // An existing file is opened, and a writable one is needed only when create was
                // set.
                if (fileToCreateExists) {
                    if (create && !writable)
                        status = 1283;
                    else {
                        opening = true;
                    }
                } else {
                    if (writePermission) {
                        creating = true;
                    } else
                        status = 1283;
                }
            } else if ((createMode & 2) == 2) {
                // Opens only an existing file; a missing one gives 520.
                if (fileToCreateExists) {
                    if (!readPermission)
                        status = 1283;
                    else if (create && !writable)
                        status = 1283;
                    else
                        opening = true;
                } else {
                    status = 520;
                }
            } else if ((createMode & 1) == 1) {
                // Refuses to overwrite: an existing file gives 20492.
                if (fileToCreateExists) {
                    status = 20492;
                } else {
                    if (writePermission)
                        creating = true;
                    else
                        status = 1283;
                }
            }

            // A file is made only when creating; then a FileContext opens it in either case, with
            // the writable mode taken from listOptions.
            if (creating || opening) {
                try {
                    if (creating)
                        createFile(fileToCreate);

                    FileContext fc = new FileContext(fileToCreate, writing);
                    context = CDMFileSystemHandler.associateContext(
                            fileContexts, fc);

                } catch (FileNotFoundException fnfe) {
                    // The catch for FileNotFoundException and SyncFailedException must come before
                    // IOException, because both are its subclasses and Java rejects a subclass
                    // catch after its superclass.
                    status = 520;
                } catch (SyncFailedException sfe) {
                    status = 7438;
                } catch (IOException ioe) {
                    status = 65294;
                } catch (SecurityException se) {
                    status = 1283;
                }
            } else if (status == 0) {
                // Reached when createMode chose no branch, as with 0 or 4: 4 & 5 is 4, 4 & 3 is 0,
                // and bits 2 and 1 are clear, so no operation ran and 65294 is returned.
                status = 65294;
            }
        }
        return CDMVirtualDriver.generateCreateReply(mpxid, context, status);
    }



    /**
     * Runs performCreate and then, on success, gives the new context the same burst reset and name
     * tracking as open-plus. Attributes for fileSpec are added whatever the create status, and no
     * CRC or read data is added here.
     */
    byte[] performCreatePlus( final int mpxid, final int listOptions, final int createMode,
            final int functionalAttributes, final int remoteFileDate, final int remoteFileTime, final String fileSpec) {

        byte[] createData = performCreate(mpxid, listOptions, createMode, functionalAttributes, remoteFileDate, remoteFileTime, fileSpec );

        // Context sits at offset 2 and status at offset 4 of the create reply, matching the
        // context-then-status order given to generateCreateReply.
        int context = Marshall.readInt2( createData, 2 );
        int status = Marshall.readInt2( createData, 4 );

        if( status == 0 ) {
            // init this file for CDM burst error handling
            markAsNotBurst(context);
            markAsNotBurstError(context);
            addTrackedFileName(context, fileSpec);
        }
        // now need to perform an attribute request
        byte[] attributeData = performGetAttribs( mpxid, fileSpec );
        return CDMVirtualDriver.generateCreatePlusReply(createData, attributeData);
    }

    /**
     * The boolean from createNewFile is not checked, so an existing file is left as it is. An
     * IOException passes to performCreate, which reports it as 65294.
     */
    protected void createFile(final File file) throws IOException {
        file.createNewFile();
    }

    /**
     * Moves nothing: it reports the open file's current length from its RandomAccessFile. The 6414
     * preset is what remains when length() throws, and a file removed since opening gives 520.
     */
    byte[] performFileSeek(final int mpxid, final int context,
            final int listOptions) {

        int status = 0;
        long currentFileSize = 0;
        FileContext fc = (FileContext) fileContexts.get(context);

        if (fc == null)
            status = 1283;
        else {
            if (fc.file.exists()) {
                status = 6414;
                try {
                    currentFileSize = fc.rf.length();
                    status = 0;
                } catch (IOException ioe) {
                }
            } else {
                status = 520;
            }
        }

        return CDMVirtualDriver.generateFileSeekReply(mpxid, context,
                currentFileSize, status);
    }

    /**
     * Reads up to limit bytes from file offset listOptions into fileBytes at index start, then has
     * CDMVirtualDriver write the read reply into the same array with the cached modified time.
     * Returns start plus the bytes read, so callers know how far the array is filled.
     */
    int performRead(final int mpxid, final int context, final int listOptions,
            final int limit, byte[] fileBytes, int start) {

        int status = 0, numberOfBytesRead = 0;
        long workingDateTime = 0;

        FileContext fc = (FileContext) fileContexts.get(context);

        if (fc == null)
            status = 1283;
        else {
            // 520 is kept for FileNotFoundException and other IOExceptions become 65294; an
            // unknown context gives 1283 and zero bytes.
            status = 520;
            try {
                numberOfBytesRead = CDMFileSystemHandler.readBytesFromFile(
                        fileBytes, start, listOptions, limit, fc.rf);
                status = 0;
            } catch (FileNotFoundException fnfe) {
            } catch (IOException ioe) {
                status = 65294;
            }
            // Taken even when the read failed, so the reply always carries the file's date/time
            // for a known context.
            workingDateTime = fc.getModifiedTime();
        }

        CDMVirtualDriver.addStandardReadReply(fileBytes, mpxid, context,
                status, numberOfBytesRead, workingDateTime);

        return start + numberOfBytesRead;
    }

    /**
     * Seeks and makes a single read call, which can return fewer bytes than asked for. The -1
     * returned at end of file becomes 0, so reading offset 100 of a 100-byte file yields 0 bytes.
     */
    private static int readBytesFromFile(byte[] fileBytes, int offsetWhereToStartInTheicipsBuffer, int offsetIntoFile, int numberOfBytesToRead, RandomAccessFile rf) throws IOException  {
        int readableBytesRead = 0;
        rf.seek(offsetIntoFile);
            readableBytesRead = rf.read(fileBytes , offsetWhereToStartInTheicipsBuffer, numberOfBytesToRead);
        // Exceptions thrown by rf.seek() and rf.read() are handled by the caller
        if( readableBytesRead < 0 )
            readableBytesRead = 0;
        return readableBytesRead;
    }

    /**
     * Sends data only when the local file's modified value is greater than the client's, which
     * packs date into the upper and time into the lower 16 bits; date 0x1234 with time 0x5678
     * gives 0x12345678. Otherwise it replies status 0 with no bytes, and dateHasChanged, also
     * false for an unknown context, is added to the reply.
     */
    int performConditionalRead(final int mpxid, final int context,
            final int listOptions, final int limit, final int lastRFTD,
            final int fileTailDate, final int fileTailTime, byte[] fileBytes,
            final int start) {

        int status = 0, numberOfBytesRead = 0;
        long workingDateTime = 0;

        // Time is in lower 16 bits, date in upper 16 bits
        long clientsDateTime = (fileTailDate << 16) + fileTailTime;

        FileContext fc = (FileContext) fileContexts.get(context);

        boolean dateHasChanged;

        if (fc == null){
            status = 1283;
            dateHasChanged = false;
        }
        else {
            // Uses the cached value, so a write through this context, which resets the cache,
            // makes the next call fetch the time again.
            workingDateTime = fc.getModifiedTime();

            //date has changed if the local file is newer than the server's copy
            dateHasChanged = (workingDateTime > clientsDateTime);

            //return the data requested
            if (dateHasChanged) {
                // Failure handling is the same as in performRead: 520 is kept for
                // FileNotFoundException and other IOExceptions give 65294.
                status = 520;
                try {
                    numberOfBytesRead = CDMFileSystemHandler.readBytesFromFile(
                            fileBytes, start, listOptions, limit, fc.rf);
                    status = 0;
                } catch (FileNotFoundException fnfe) {
                } catch (IOException ioe) {
                    status = 65294;
                }
            }
            else { // No change, respond with no change reply
                status = 0;
            }
        }

        CDMVirtualDriver.addStandardReadReply(fileBytes, mpxid, context,
                status, numberOfBytesRead, workingDateTime);
        // Added after the standard read reply, into the same fileBytes array.
        CDMVirtualDriver.addConditionalReadReply(fileBytes, dateHasChanged);

        return start + numberOfBytesRead;
    }

    /**
     * Returns the cached modified time of an open context; 520 if the file has disappeared, 1283
     * for an unknown context.
     */
    byte[] performGetDateTime(final int mpxid, final int context) {
        int status = 0;
        long fDateTime = 0;

        FileContext fc = (FileContext) fileContexts.get(context);

        if (fc == null)
            status = 1283;
        else if (fc.file.exists()) {
            status = 0;
            fDateTime = fc.getModifiedTime();
        } else {
            status = 520;
        }

        return CDMVirtualDriver.generateGetDateTimeReply(mpxid, status,
                context, fDateTime);
    }

    /**
     * Burst marking happens before any check, so even a write to an unknown or read-only context
     * is put in or taken out of the burst set. The whole fileBytes array is written at file offset
     * listOptions, and on success limit is reported as the byte count.
     */
    byte[] performWrite(final int mpxid, final int context,
            final int listOptions, final int limit, byte[] fileBytes,
            byte writeFromReconnect) {

        int status;
        FileContext fc = (FileContext) fileContexts.get(context);

        // writeFromReconnect equal to WRITE clears the burst mark; any other value sets it.
        if (writeFromReconnect == CDMFileSystemHandler.WRITE)
            markAsNotBurst(context);
        else
            markAsBurst(context);

        if (fc == null)
            status = 1283;
        else if (!fc.writable)
            status = 1283;
        else if (!fc.file.exists())
            status = 520;
        else if (!fc.file.isFile())
            status = 1283;
        else {
            // Drops the cached modified time before the write so later reads and date queries
            // fetch the new time.
            fc.resetModifiedTime();
            final RandomAccessFile rf = fc.rf;
            status = 520;
            try {
                // RandomAccessFile.seek past the end followed by a write extends the file.
                rf.seek(listOptions);
                rf.write(fileBytes);
                status = 0;
            } catch (FileNotFoundException fnfe) {
            } catch (EOFException eofe) {
                status = 7436;
            } catch (SyncFailedException sfe) {
                status = 7438;
            } catch (IOException ioe) {
                // A plain IOException is reported as 1283 if the file is no longer writable and as
                // 7438 otherwise.
                if (!fc.file.canWrite())
                    status = 1283;
                else
                    status = 7438;
            } catch (SecurityException se) {
                status = 1283;
            }
        }

        int bytesWritten = 0;
        if (status == 0)
            bytesWritten = limit;

        // Only failed writes sent as WRITE_IN_BURST are recorded, so that performClose can warn
        // about them by name.
        if (status != 0) {
            if (writeFromReconnect == CDMFileSystemHandler.WRITE_IN_BURST) {
                markAsBurstError(context);
            }
        }

        return CDMVirtualDriver.generateWriteReply(mpxid, context, status,
                bytesWritten, writeFromReconnect);
    }

    /**
     * Changes the length of an open, writable context; the same size gives 0 without touching the
     * file. The 7438 preset stays when length() or the resize throws IOException.
     */
    byte[] performFileChangeSize(final int mpxid, final int context,
            final long newSize) {

        int status = 0;

        FileContext fc = (FileContext) fileContexts.get(context);
        if (fc == null)
            status = 1283;
        else if (!fc.writable)
            status = 1283;
        else if (!fc.file.canWrite())
            status = 1283;
        else {
            final RandomAccessFile rf = fc.rf;
            status = 7438;
            try {
                long originalSize = rf.length();
                if (newSize == originalSize)
                    status = 0;
                else
                    status = setSizeOfFile(fc, newSize);
            } catch (IOException ioe) {
            }
        }

        return CDMVirtualDriver.generateFileChangeSizeReply(mpxid, context,
                status);
    }

    /**
     * Resets the cached modified time, then truncates or extends with setLength. Failures come out
     * as IOException, so the returned 0 always means success.
     */
    protected int setSizeOfFile(final FileContext fc, final long newSize) throws IOException {
        fc.resetModifiedTime();
        final RandomAccessFile rf = fc.rf;
        rf.setLength(newSize);
        return 0;
    }

    /**
     * Both specs need write permission, and the non-short-circuit & always makes both canWrite
     * calls. The old path is decoded with true and the new with false; a missing source or an
     * existing target gives 20492, and a renameTo that returns false gives 7438.
     */
    byte[] performRename(final int mpxid, final String oldFileSpec,
            final String newFileSpec) {
        boolean renamePermission;
        int status = 0;

        renamePermission = cdmContext.canWrite(oldFileSpec)
                & cdmContext.canWrite(newFileSpec);

        final String oldRelpath = fileManipulator.decodePathName(oldFileSpec,
                true);
        final String newRelpath = fileManipulator.decodePathName(newFileSpec,
                false);

        if (!renamePermission)
            status = 1283;
        else if (oldRelpath == null || newRelpath == null)
            status = 776;
        else {
            final File oldAbsPath = fileManipulator
                    .getFileFromName(oldRelpath);
            final File newAbsPath = fileManipulator
                    .getFileFromName(newRelpath);

            if (!oldAbsPath.exists() || newAbsPath.exists())
                status = 20492;
            else {
                status = 1283;
                try {
                    if (!oldAbsPath.renameTo(newAbsPath))
                        status = 7438;
                    else
                        status = 0;
                } catch (SecurityException se) {
                }
            }
        }

        return CDMVirtualDriver.generateRenameReply(mpxid, status);
    }

    /**
     * A spec that will not decode gives 520 here, where most other handlers use 776. The 1283
     * preset stays for a SecurityException, and a File.delete that returns false gives 7438.
     */
    byte[] performDelete(final int mpxid, final String fileSpec) {

        boolean deletePermission;
        int status = 0;

        deletePermission = cdmContext.canWrite(fileSpec);
        final String relFileSpec = fileManipulator.decodePathName(fileSpec,
                true);

        if (!deletePermission)
            status = 1283;
        else if (relFileSpec == null)
            status = 520;
        else {
            final File fileToDelete = fileManipulator
                    .getFileFromName(relFileSpec);

            status = 1283;
            try {
                if (!fileToDelete.exists())
                    status = 520;
                else if (!fileToDelete.delete())
                    status = 7438;
                else
                    status = 0;
            } catch (SecurityException se) {
            }
        }

        return CDMVirtualDriver.generateDeleteReply(mpxid, status);
    }

    byte[] performSetAttribs(final int mpxid, final String fileSpec,
            final int fAttribs) {
        int status = 0;

        return CDMVirtualDriver.generateSetAttributesReply(mpxid, status);
    }

    byte[] performSetDateTime(final int mpxid, final int context, final int remoteFileTime,
            final int remoteFileDate) {
        int status = 0;

        return CDMVirtualDriver.generateSetDateTimeReply(mpxid, context, status);
    }

    /**
     * File.delete removes a directory only when it is empty, so a non-empty one ends in 7438; a
     * missing one gives 776.
     */
    byte[] performDeleteDirectory(final int mpxid, final String fileSpec) {
        boolean deletePermission;
        int status = 0;

        deletePermission = cdmContext.canWrite(fileSpec);
        final String relFileSpec = fileManipulator.decodePathName(fileSpec,
                true);

        if (!deletePermission)
            status = 1283;
        else if (relFileSpec == null)
            status = 776;
        else {
            final File fileToDelete = fileManipulator
                    .getFileFromName(relFileSpec);

            status = 1283;
            try {
                if (!fileToDelete.exists())
                    status = 776;
                else if (!fileToDelete.delete())
                    status = 7438;
                else
                    status = 0;
            } catch (SecurityException se) {
            }
        }

        return CDMVirtualDriver.generateDeleteDirectoryReply(mpxid, status);
    }

    /**
     * A secure-client session gets 1283; all other lock requests get status 0.
     */
    byte[] performFileLock(final int mpxid, final int context,
            final int locking, final int unlocking, final int timeout,
            final boolean bIsSecureClientTS) {

        int status = 0;
        if (bIsSecureClientTS)
            status = 1283;

        return CDMVirtualDriver.generateFileLockReply(mpxid, context, status);
    }

    byte[] performFileUnlock(final int mpxid, final int context,
            final int unlocking, final int locking) {

        final int status = 0;
        return CDMVirtualDriver
                .generateFileUnlockReply(mpxid, context, status);
    }

    /**
     * Mark the list of contexts represented by the int array as being free for
     * writing.
     * 
     * @param stoppedBursts
     *            array of contexts which should no longer be marked as burst
     *            contexts
     */
    void performStoppedBurstsWrites(final int[] stoppedBursts) {
        // Each listed context leaves the burst set, so checkForBursts will no longer warn about
        // it.
        for (int count = 0; count < stoppedBursts.length; count++)
            markAsNotBurst(stoppedBursts[count]);
    }

    /**
     * Fills the first free slot. Once all MAX_TRACKED_FILES slots are taken the name is dropped,
     * so warnings for that context show no path.
     */
    private void addTrackedFileName(final int fileContext, final String pathName) {
        for (int count = 0; count < MAX_TRACKED_FILES; count++) {
            if (trackedFiles[count] == null) {
                trackedFiles[count] = new TrackedFileNames(fileContext, pathName);
                break;
            }
        }
    }

    /**
     * Frees only the first slot with this context, which is enough because addTrackedFileName is
     * called after successful open-plus or create-plus calls.
     */
    private void removeTrackedFileName(final int fileContext) {
        for (int count = 0; count < MAX_TRACKED_FILES; count++) {
            if (trackedFiles[count] != null && trackedFiles[count].context == fileContext) {
                trackedFiles[count] = null;
                break;
            }
        }
    }

    /**
     * Warns with the tracked names of every context still in the burst set, then empties the set
     * whether or not a dialog was shown.
     */
    public void checkForBursts() {
        if (nrOfCurrentBursts > 0)
            displayError("CONNECTION_WRITE_ERROR", nrOfCurrentBursts, currentBursts);

        nrOfCurrentBursts = 0;
    }

    /**
     * Adds a context once; repeats and additions beyond MAX_TRACKED_FILES are ignored.
     */
    private void markAsBurst(final int i) {
        int count = 0;

        for (count = 0; count < nrOfCurrentBursts; count++)
            if (currentBursts[count] == i)
                return;

        if (nrOfCurrentBursts < MAX_TRACKED_FILES)
            currentBursts[nrOfCurrentBursts++] = i;
    }

    /**
     * Same rule as markAsBurst, for the failed-burst list that checkForBurstError reads.
     */
    private void markAsBurstError(final int i) {
        int count = 0;

        for (count = 0; count < nrOfCurrentBurstErrors; count++)
            if (currentBurstErrors[count] == i)
                return;

        if (nrOfCurrentBurstErrors < MAX_TRACKED_FILES)
            currentBurstErrors[nrOfCurrentBurstErrors++] = i;
    }

    /**
     * Removes the first match and shifts later entries down so the list stays packed; removing 9
     * from [5, 9, 12] leaves [5, 12] with count 2.
     */
    private void markAsNotBurstError(final int i) {
        for (int count = 0; count < nrOfCurrentBurstErrors; count++) {
            if (currentBurstErrors[count] == i) {
                for (int count2 = count; count2 + 1 < nrOfCurrentBurstErrors; ++count2)
                    currentBurstErrors[count2] = currentBurstErrors[count2 + 1];

                --nrOfCurrentBurstErrors;
                return;
            }
        }
    }

    /**
     * Same packed removal as markAsNotBurstError, for the burst set.
     */
    private void markAsNotBurst(final int i) {
        for (int count = 0; count < nrOfCurrentBursts; count++) {
            if (currentBursts[count] == i) {

                for (int count2 = count; count2 + 1 < nrOfCurrentBursts; ++count2)
                    currentBursts[count2] = currentBursts[count2 + 1];

                --nrOfCurrentBursts;
                return;
            }
        }
    }

    /**
     * Builds the title by putting the CDM_TITLE_WRITE text into the CDM_ACCESS_TITLE pattern, and
     * the message from the bundle entry named by errorCode followed by one path per line for each
     * context found in trackedFiles. Contexts with no tracked name add nothing. The errorCode
     * parameter hides the field of the same name.
     */
    private void displayError(final String errorCode,
            final int nrOfContexts, final int[] currentBursts) {
        String message = engineMessages.getString(errorCode);
        String accessTitle = engineMessages
                .getString("CDM_ACCESS_TITLE");
        String title = MessageFormat.format(accessTitle, engineMessages
                .getString("CDM_TITLE_WRITE"));

        // Only the first nrOfContexts entries of the array passed in are looked at, which matches
        // the packed layout of the burst arrays.
        String fileNames = "";
        for (int count = 0; count < nrOfContexts; count++) {
            int context = currentBursts[count];
            for (int count2 = 0; count2 < MAX_TRACKED_FILES; count2++) {
                if (trackedFiles[count2] != null
                        && trackedFiles[count2].context == context) {
                    fileNames = new StringBuilder(String
                            .valueOf(fileNames)).append(
                            trackedFiles[count2].pathName)
                            .append("\n").toString();
                    break;
                }
            }
        }
        message = new StringBuilder(String.valueOf(message)).append(fileNames)
                .toString();
        display.dialogs.showWarningDialog(title, message);
    }

    /**
     * If this context is in the failed-burst list, shows a DISK_WRITE_ERROR dialog naming it and
     * takes it off the list, so the same failure is reported once.
     */
    private void checkForBurstError(final int context) {
        for (int count = 0; count < nrOfCurrentBurstErrors; count++) {
            if (currentBurstErrors[count] == context) {
                displayError("DISK_WRITE_ERROR", 1, new int[] { context });
                markAsNotBurstError(context);
                break;
            }
        }
    }

    

    /**
     * Builds a packet with a 4-byte header (error byte, MAPPING_CODE, two-byte data length) and
     * then up to spaceNeeded - 4 data bytes. The data is the mapping table, if it was not yet
     * sent, followed by 2 or 4 CRC bytes per directory entry. On CRC_FAILURE or CRC_TOO_MANY the
     * packet is the header alone, with length 0.
     */
    private byte[] getCRCData(final String path, final int spaceNeeded, final String serverEncoding)
    {
        final String canonicalPath = fileManipulator.decodePathName( path, false );
        int pos = 0;

        // create a temporary packet that we will copy the CRC data to
        byte [] temporaryPacket = new byte[ Math.max( spaceNeeded - 4, 0 ) ] ;

        // The table is filled once per process: index 0 maps to 0, 1 to 127 map to 7 * (1 + (i &
        // 0x1F)), and 128 to 255 all map to 231. Indexes 65 and 97 share their low five bits and
        // so both map to 14.
        if( CDMFileSystemHandler.crcMappingTableInitialised == false)
        {
            crcMappingTable[ 0 ] = 0;
            for( int i = 1; i < 256; ++i )
                if( i < 128 )
                    crcMappingTable[ i ] = (char) (7 * ( 1 + ( i & 0x1F ) ));
                else
                    crcMappingTable[ i ] = (char) (7 * ( 33 ));
            crcMappingTableInitialised = true;
        }

        // add the mapping table
        byte [] crcMappingBytes = new byte[256];
        // Every table value is at most 231, so each fits in one byte for sending.
        for( int i = 0; i < 256; ++i ) {
            crcMappingBytes[ i ] = (byte) crcMappingTable[ i ];
        }

        // add the CRCTable if needed
        if( CDMFileSystemHandler.crcMappingTableSent == false
                && temporaryPacket.length < crcMappingBytes.length )
        {
            // the mapping table does not fit, so no data can be sent
            errorCode = CRC_TOO_MANY;
        }
        else if( CDMFileSystemHandler.crcMappingTableSent == false )
        {

            // First-time case: the table takes the first 256 data bytes, and the CRCs follow it.
            System.arraycopy( crcMappingBytes, 0, temporaryPacket, pos, crcMappingBytes.length );
            pos += crcMappingBytes.length;
            errorCode = CRC_GOOD_DATA_PLUS_MAPPING_TABLE;
        }
        else
        {
            // we do not append the mapping table as it has already been sent
            errorCode = CRC_GOOD_DATA;
        }

        // A path that will not decode, or that is not an existing directory, gives CRC_FAILURE.
        File currentPath = canonicalPath == null ? null : fileManipulator.getFileFromName( canonicalPath );

        // only add CRCs for an existing directory
        if( currentPath != null && currentPath.exists() && currentPath.isDirectory() )
        {

            // File.list returns null when the directory cannot be read, and that is treated like
            // an empty one.
            String [] files = currentPath.list();

            if( files!=null && files.length != 0 )
            {
                // Create the CRC data for each file and add
                // it to the CRC data to be sent to the server.
                for( int fileIndex = 0; fileIndex < files.length; fileIndex++ )
                {
                    // On platforms that store file names in decomposed Unicode, the name is
                    // recomposed first, so the CRC is taken over the composed form of the name.
                    String f = files[ fileIndex ];                 
                    if( (Platform.hasDecomposedUnicodeFileName()) ) {
                        //convert from decomposed to composed form
                        f = UnicodeRecomposer.recompose( files[ fileIndex ] );
                    }
                     
                    byte [] crcData = addCRCData( f,serverEncoding);
                    // The strict < keeps the last byte of temporaryPacket unused. With 300 bytes,
                    // the 256-byte table and 2-byte entries, pos goes 256, 258, and so on to 298;
                    // the next entry fails the test.
                    if( ( pos + crcData.length ) < temporaryPacket.length )
                    {
                        System.arraycopy( crcData, 0, temporaryPacket , pos, crcData.length );
                        pos += crcData.length ;
                    }
                    else
                    {
                        // Setting fileIndex to the length ends the loop at the first entry that
                        // does not fit, and CRC_TOO_MANY then sends no entries at all.
                        fileIndex = files.length;
                        errorCode = CRC_TOO_MANY;
                    }
                }
            }
            else
            {
                // this directory is empty, flag an error so that no mapping table is sent
                errorCode = CRC_FAILURE;
            }

        }
        else
        {
            // Flag an error as this is not a directory
            errorCode = CRC_FAILURE;
        }

        // realPos is the number of data bytes that go out; it drops to 0 on failure, even if table
        // or CRC bytes were already copied.
        int realPos = pos;

        if( errorCode == CRC_GOOD_DATA_PLUS_MAPPING_TABLE )
        {
            // the mapping table is only marked as sent when it goes out with good data
            crcMappingTableSent = true;
        }
        else if( errorCode == CRC_FAILURE || errorCode == CRC_TOO_MANY )
        {
            // no data is sent on failure
            realPos = 0;
        }

        // header: error code, mapping code and data length, followed by the data
        byte priorityPacket[] = new byte[realPos + 4];

        int byteOffset = 0;

        priorityPacket[byteOffset] = (byte)(errorCode);
        byteOffset += 1;

        priorityPacket[byteOffset] = MAPPING_CODE;
        byteOffset += 1;

        // The data length goes into bytes 2 and 3 through Marshall.writeInt2, then the data
        // follows from byte 4.
        Marshall.writeInt2( priorityPacket, byteOffset, realPos );
        byteOffset += 2;

        System.arraycopy( temporaryPacket, 0, priorityPacket, byteOffset, realPos);

        return priorityPacket;
    }

    /**
     * This method creates the CRCs associated with
     * the file name specified. Both the long and
     * short name CRCs are concatenated.
     *
     * @param longFileName - the name of the file to create
     * CRCs of.
     * @return - the CRCs associated with the file name.
     */
    private byte[] addCRCData( String longFileName, final String serverEncoding )
    {
        // Names that pass isDosName get a 2-byte CRC; other names get 4 bytes, the long-name CRC
        // followed by the CRC of the name getDosName makes for them.
        byte[] fileNameCRCs;

        // truncate the file name if it is longer than the maximum path length
        int longFileNameSize = longFileName.length();

        // Truncated before the DOS-name test and before any CRC, so two names that share their
        // first 255 characters give the same CRCs.
        if( longFileNameSize > CDM_MAX_PATH_LEN )
        {
            longFileName = longFileName.substring( 0, CDM_MAX_PATH_LEN );
        }

        // Names that are not valid DOS names also get the CRC of
        // their DOS name, written after the long name CRC.
        if( fileManipulator.isDosName( longFileName,serverEncoding ) )
        {
            fileNameCRCs = new byte[2];

            int intValue = addCRC( longFileName ,serverEncoding);

            Marshall.writeInt2( fileNameCRCs, 0, intValue );
        }
        else
        {
            fileNameCRCs = new byte[4];

            // write long file name crc
            int intValue = addCRC( longFileName,serverEncoding );

            // The position writeInt2 returns is where the second CRC is written.
            int pos = Marshall.writeInt2( fileNameCRCs, 0, intValue );

            // write the short file name
            String shortFileName = fileManipulator.getDosName( longFileName, serverEncoding ); 
            intValue = addCRC( shortFileName,serverEncoding );

            Marshall.writeInt2( fileNameCRCs, pos, intValue );
        }

        return fileNameCRCs;
    }

    /**
         * This method creates the CRC associated with
         * the file name specified.
         *
         * @param fileName - the file name to create the CRC of.
         * @return - the CRC associated with the file name.
         */
    private int addCRC( String fileName, final String serverEncoding )
    {
        //  Prime number for the MOD operation
        final int DIR_CRCS_PRIME_NUMBER = 63997;
        //  1st number for the Fibonacci sequence
        final long FIBONACCI_SEED_ONE = 1134903170L;
        //  2nd number for the Fibonacci sequence
        final long FIBONACCI_SEED_TWO = 1836311903L;

        // A null or empty name gives 0; every other name ends at 1 or above because of the final
        // adjustment.
        if( ( fileName == null ) || ( fileName.length() == 0 ) )
        {
            return 0;
        }

        /* turn word into a byte array */
        byte[] nfromEncoding;
        // Encoded in serverEncoding so the bytes match the server's form of the name; an unknown
        // encoding falls back to the platform default charset.
        try{
            //use the pre-defined encoding that is appropriate for the server OS
            nfromEncoding = fileName.getBytes ( serverEncoding);
        } catch (Exception e){
            //No such encoding, fall back to the platform default
            nfromEncoding = fileName.getBytes ();
        }
        
        char[] perChar = null;
        perChar = crcMappingTable;
        // The two seeds start a Fibonacci-style sequence; each step adds the last two terms mod
        // 2^32, and the new term is added to that step's data word.
        long n0 = FIBONACCI_SEED_ONE;
        long n1 = FIBONACCI_SEED_TWO;
        long fibonacci = 0;
        long workingNumber = 0;

        int crc = 0;
        int length = nfromEncoding.length;

        int i = 0;

        // Takes the bytes four at a time while at least four remain; a 6-byte name gives one full
        // word from bytes 0 to 3 and leaves bytes 4 and 5 for the tail.
        while( i <= length - 4 )
        {
            int toLow = i;
            int toHi = i + 1;

            // Each byte is first mapped through crcMappingTable, and the mapped values are packed
            // little-endian into a 32-bit word.
            workingNumber =
                    (perChar[ nfromEncoding[ toLow ] & 0xFF]) |
                    (perChar[ nfromEncoding[ toHi ] & 0xFF] << 8);

            toLow = ++toHi;
            ++toHi;

            workingNumber |=
                    (perChar[ nfromEncoding[ toLow ] & 0xFF] << 16) |
                    (perChar[ nfromEncoding[ toHi ] & 0xFF] << 24);

            i += 4;

            fibonacci = ( n0 + n1 ) & 0xFFFFFFFFL;
            n0 = n1;
            n1 = fibonacci;

            // The word plus the current term, cut to 32 bits, is reduced mod 63997 and XORed into
            // crc.
            crc ^= ( ( ( workingNumber & 0xFFFFFFFFL ) + fibonacci ) & 0xFFFFFFFFL ) % DIR_CRCS_PRIME_NUMBER;
        }

        // One to three leftover bytes are packed the same way and combined with the next term; the
        // sequence is not advanced after this, as no step follows.
        if( i < length )
        {
            workingNumber = (perChar[ nfromEncoding[ i ] & 0xFF]);
            ++i;

            if( i < length )
            {

                workingNumber |= (perChar[ nfromEncoding[ i ] & 0xFF] << 8);
                ++i;

                if( i < length )
                {

                    workingNumber |= (perChar[ nfromEncoding[ i ] & 0xFF] << 16);
                    ++i;
                }
            }


            // A one-byte name whose byte maps to 14 gets term 1134903170 + 1836311903 =
            // 2971215073, and (14 + 2971215073) mod 63997 = 26368, which becomes the CRC.
            fibonacci = ( n0 + n1 ) & 0xFFFFFFFFL;

            crc ^= ( ( ( workingNumber & 0xFFFFFFFFL ) + fibonacci ) & 0xFFFFFFFFL ) % DIR_CRCS_PRIME_NUMBER;
        }

        // truncate to the lower 16 bits
        crc &= 0xFFFF;

        // 0 is an error code so increase to ensure
        // that a non-zero result is generated.
        if( crc == 0 ) crc = 1;

        // Result after keeping the low 16 bits and raising 0 to 1.
        return crc;
    }


    /**
     * One open file per context: the RandomAccessFile is opened in "rw" or "r" mode by writable,
     * and the modified time is cached until a write or resize resets it. An inner class, because
     * it reads the outer handler's fileManipulator.
     */
    class FileContext {
        final File file;
        RandomAccessFile rf;
        final boolean writable;
        private boolean modifiedTimeValid = false;
        private long modifiedTime;

        FileContext(final File file, final boolean writable)
                throws IOException {
            this.writable = writable;
            this.file = file;
            rf = new RandomAccessFile(file, writable ? "rw" : "r");
        }

        /**
         * Fetches the time through fileManipulator only when the cache is invalid, so repeated
         * reads and date queries do not ask the file system again.
         */
        long getModifiedTime() {
            if (!modifiedTimeValid) {
                modifiedTime = fileManipulator.getDateTime(file);
                modifiedTimeValid = true;
            }

            return modifiedTime;
        }

        void resetModifiedTime() {
            modifiedTimeValid = false;
        }

        /**
         * Syncs to the device first and ignores a sync failure, then closes. The finally block
         * clears rf and the cache even when close throws, so the context cannot be used for
         * reading or writing again.
         */
        void close() throws IOException {
            try {
                try {
                    rf.getFD().sync();
                } catch (SyncFailedException sfe) {
                }
                rf.close();
            } finally {
                rf = null;
                modifiedTimeValid = false;
            }
        }
    }

    /**
     * Saved state of a search: nextIndex is the one-based position of the next entry to send,
     * endIndex the number of filled entries in structs.
     */
    class FindContext {
        int nextIndex;
        int endIndex;
        LongFindStruct structs[];
        File f;

        FindContext(final int nextIndex, final int endIndex, final LongFindStruct[] filenames,
                final File f) {
            this.nextIndex = nextIndex;
            this.endIndex = endIndex;
            this.structs = filenames;
            this.f = f;
        }
    }

    /**
     * Fixed pair of a file context and the path the client sent for it, looked up by context when
     * warning dialogs are built.
     */
    private static final class TrackedFileNames {
        public final int context;
        public final String pathName;

        public TrackedFileNames(final int context, final String pathName) {
            this.context = context;
            this.pathName = pathName;
        }

    }
}
