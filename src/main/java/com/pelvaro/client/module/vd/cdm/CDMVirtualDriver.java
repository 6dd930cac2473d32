/*
 * Serves drive-mapping requests that arrive on a virtual stream and maps one local directory to
 * the server as drive C. processCommand reads a command byte and a multiplex id, and a handle
 * method then parses that request's fields. Each handle method passes the decoded values to the
 * file-system handler in fsh and writes the reply bytes it returns back to the same stream. The
 * static generate and add methods lay out reply packets: byte 0 is the request code plus 128, byte
 * 1 is the multiplex id, and the fixed length comes from headerLengths. initialize creates the
 * handler and the mapping context, and setStack supplies the winstation driver used for string
 * encoding and packet sizes, so both must run before requests are served.
 */
package com.pelvaro.client.module.vd.cdm;

import android.os.StatFs;
import android.util.Log;

import com.pelvaro.client.Localization;
import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.Display;
import com.pelvaro.client.session.ICAStack;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;

public final class CDMVirtualDriver extends VirtualDriver implements FlowCdmUser {

	/**
	 * Directory mapped as drive C in initialize; the volume-info replies query its size with
	 * StatFs.
	 */
	private static final String CDM_LOCAL_REPOSITORY_PATH = "/sdcard";
	
	/**
	 * Request codes as read from the first byte of a request. The reply code is the request code
	 * plus REPLY_CONSTANT, so OPEN 1 becomes 129. No constant has the value 16, so processCommand
	 * rejects that code as unknown.
	 */
	private static final byte CREATE = 0;
	private static final byte OPEN = 1;
	private static final byte CLOSE = 2;
	private static final byte READ = 3;
	private static final byte WRITE = 4;
	private static final byte FIND_FIRST = 5;
	private static final byte FIND_NEXT = 6;
	private static final byte FIND_CLOSE = 7;
	private static final byte GET_ATTRIBUTES = 8;
	private static final byte SET_ATTRIBUTES = 9;
	private static final byte GET_DATE_TIME = 10;
	private static final byte SET_DATE_TIME = 11; 
	private static final byte DELETE = 12;
	private static final byte RENAME = 13;
	private static final byte CREATE_DIRECTORY = 14;
	private static final byte DELETE_DIRECTORY = 15;
	private static final byte READ_CONDITIONAL = 17;
	private static final byte FILE_LOCK = 18;
	private static final byte FILE_UNLOCK = 19;
	private static final byte FILE_CHANGE_SIZE = 20;
	private static final byte FILE_SEEK = 21;
	private static final byte VOLUME_INFO = 22;
	private static final byte CONNECT = 23;
	private static final byte FIND_FIRST_INDEX = 24;
	private static final byte WRITE_PRE_BURST = 25;
	private static final byte WRITE_IN_BURST = 26;
	private static final byte STOPPED_BURST_WRITES = 27;
	private static final byte CLOSE_PLUS = 28;
	private static final byte CREATE_PLUS = 29;
	private static final byte OPEN_PLUS = 30;
	private static final byte GET_ATTRIBUTES_PLUS = 31;
	
	/**
	 * Added to a request code to form the matching reply code, e.g. 128 + CONNECT 23 = 151.
	 */
	private static final int REPLY_CONSTANT = 128;
	
	/**
	 * Indexed by request code, this gives each fixed reply's length, and for reads the offset at
	 * which file data starts. Entries of -1 are never used to size a reply here. The three PLUS
	 * entries are 0 because those replies are sized from the replies embedded in them.
	 */
	private static final int[] headerLengths = {
		6,            //X3_REQ_CREATE
		6,            //X3_REQ_OPEN
		-1,           //X3_REQ_CLOSE
		12,           //X3_REQ_READ
		8,            //X3_REQ_WRITE
		9,            //X3_REQ_FIND_FIRST
		9,            //X3_REQ_FIND_NEXT
		-1,           //X3_REQ_FIND_CLOSE
		14,           //X3_REQ_GET_ATTRIBUTES
		4,            //X3_REQ_SET_ATTRIBUTES
		10,           //X3_REQ_GET_DATETIME
		6,            //X3_REQ_SET_DATETIME
		4,            //X3_REQ_DELETE
		4,            //X3_REQ_RENAME
		4,            //X3_REQ_CREATE_DIR
		4,            //X3_REQ_DELETE_DIR
		-1,           //SKIP
		14,           //X3_REQ_READ_CONDITIONAL
		6,            //X3_REQ_FILE_LOCK
		6,            //X3_REQ_FILE_UNLOCK
		6,            //X3_REQ_FILE_CHNG_SIZE
		10,           //X3_REQ_FILE_SEEK
		20,           //X3_REQ_VOL_INFO
		10,           //X3_REQ_CONNECT
		-1,           //X3_REQ_FF_INDEX
		8,            //X3_REQ_WRITE_PRE_BURST
		8,            //X3_REQ_WRITE_IN_BURST
		-1,           //X3_REQ_STOPPED_BURST_WRITE
		4,            //X3_REQ_CLOSE_PLUS
		0,            //CREATE_PLUS
		0,            //OPEN_PLUS
		0,            //GET_ATTRIBUTES_PLUS
	};
  /**
   * Fixed parameters handed to the base VirtualDriver constructor.
   */
  private static final VirtualDriverParameters CDM_MODULE_PARAMETERS = new VirtualDriverParameters("Drive Mapping", 1, 4, "CTXCDM ", 131072, 0, 0);
  /**
   * Set in setStack. Supplies the server encoding, the high-throughput check and the maximum
   * packet size, so it must be set before any open-plus, get-attributes-plus or volume-info
   * request.
   */
  private WinstationDriver wd = null;
	/**
	 * Drive count reported in the init response: -1 until initialize sets it to 0, or to 1 once
	 * the local path is mapped.
	 */
	private int driveCount = -1;
	/**
	 * Does the file work for each request. Created in initialize only when drive access is
	 * enabled, and set to null in driverShutdown.
	 */
	private CDMFileSystemHandler fsh;
	private CDMContext cdmContext;
	/**
	 * Little-endian version read from a connect request; it decides whether a connect reply is
	 * sent and is passed on to volume-info handling.
	 */
	private int versionHigh;
	/**
	 * Starts true and is cleared once the local path validates; passed to the open, open-plus and
	 * lock handlers.
	 */
	private boolean safeLock = true;
	/**
	 * Set false in initialize before being passed twice to setMappingInfo.
	 */
	private boolean mustPrompt = true;
	private boolean enableReadAhead;
	
  private int cdmMaxReadAheadK;
  
  /**
   * Returned by getMaxByteCount2 and getMaxWindowSize2. Both stay 0 unless initialize finds the
   * local path valid.
   */
  private int maxRequestSize2 ;
  private int maxWindowSize2 ;

  public CDMVirtualDriver() {
  	super(CDM_MODULE_PARAMETERS);
  }

  @Override
  protected final void processCommand() throws IOException {
    // Every request starts with the command byte and a one-byte multiplex id, which is echoed in
    // byte 1 of the replies built here.
    byte command = vStream.readByte();
    int mpxid = vStream.readUInt1();
    Log.i("TAG"," "+command);
    // The three write codes share one handler because the command byte itself becomes the reply
    // code. CLOSE and CLOSE_PLUS share one as well, and the flag decides whether a reply is
    // produced.
    switch (command) {
      case CREATE:
      	handleCreateRequest(mpxid, vStream);
      	break;
      case OPEN:
      	handleOpenRequest(mpxid, vStream);
      	break;
      case CLOSE:
      	handleCloseRequest(mpxid, vStream, false);
      	break;
      case READ:
        handleReadRequest(mpxid, vStream);
      	break;
      case READ_CONDITIONAL:
        handleReadConditionalRequest(mpxid, vStream);
      	break;
      case WRITE:
      case WRITE_PRE_BURST:
      case WRITE_IN_BURST:
        handleWriteRequest(mpxid, vStream, command);
      	break;
      case STOPPED_BURST_WRITES:
        handleStoppedBurstWritesRequest(mpxid, vStream);
      	break;
      case FIND_FIRST:
      	handleFindFirstRequest(mpxid, vStream);
      	break;
      case FIND_NEXT:
      	handleFindNextRequest(mpxid, vStream);
      	break;
      case FIND_CLOSE:
      	handleFindCloseRequest(mpxid, vStream);
      	break;
      case FILE_LOCK:
        handleFileLockRequest(mpxid, vStream);
      	break;
      case FILE_UNLOCK:
        handleFileUnlockRequest(mpxid, vStream);
      	break;
      case FILE_SEEK:
        handleFileSeekRequest(mpxid, vStream);
      	break;
      case FILE_CHANGE_SIZE:
        handleFileChangeSizeRequest(mpxid, vStream);
      	break;
      case GET_ATTRIBUTES:
      	handleGetAttribsRequest(mpxid, vStream);
        break;
      case SET_ATTRIBUTES:
      	handleSetAttributesRequest(mpxid, vStream);
        break;
      case GET_DATE_TIME:
        handleGetDateTimeRequest(mpxid, vStream);
        break;
      case SET_DATE_TIME:
        handleSetDateTimeRequest(mpxid, vStream);
        break;
      case DELETE:
        handleDeleteRequest(mpxid, vStream);
      	break;
      case DELETE_DIRECTORY:
        handleDeleteDirectoryRequest(mpxid, vStream);
        break;
      case RENAME:
        handleRenameRequest(mpxid, vStream);
      	break;
      case CREATE_DIRECTORY:
        handleCreateDirectoryRequest(mpxid, vStream);
      	break;
      case CONNECT:
        handleConnectRequest(mpxid, vStream);
        break;
      case VOLUME_INFO:
        handleVolumeInfoRequest(mpxid, vStream);
      	break;
      case OPEN_PLUS:
      	handleOpenPlusRequest(mpxid, vStream);
      	break;
      case CLOSE_PLUS:
      	handleCloseRequest(mpxid, vStream, true);
      	break;
      case CREATE_PLUS:
      	handleCreatePlusRequest(mpxid, vStream);
      	break;
      case GET_ATTRIBUTES_PLUS:
      	handleGetAttributesPlusRequest(mpxid, vStream);
      	break;
      case FIND_FIRST_INDEX:
      	handleFindFirstIndexRequest(mpxid, vStream);
      	break;
      default:
      	// The exception propagates out of processCommand, so an unknown code stops processing
      	// instead of being skipped.
      	throw new ProtocolException("CDM unknown command: " + Util.twoHexChars(command));
    }
  }
  
  @Override
  protected void driverShutdown() {
  	// Burst state is checked before all files are closed. The handler is then dropped, and only
  	// initialize creates a new one.
  	if (fsh != null) {
  		fsh.checkForBursts();
  		fsh.closeAllFiles(); //if necessary
  	}
		fsh = null;
  }

  private void handleConnectRequest(int mpxid, VirtualStream stream)
	throws IOException{
  	// The size covers four bytes already consumed, so size - 4 bytes remain. The minimum of 8
  	// ensures bytes 2 and 3 exist for the version.
  	int size = stream.readUInt2();
  	if (size < 8)
  		throw new ProtocolException("CDM invalid connect request size: " + size);
  	byte[] packet = new byte[size - 4];
  	stream.readBytes(packet, 0, packet.length);
  	// Bytes 2 and 3 form a little-endian 16-bit value: 0x0A, 0x00 gives 10.
  	versionHigh = ((packet[2] & 0xFF) + ((packet[3] & 0xFF) << 8));
  	
  	// Clients reporting a version below 4 get no connect reply at all.
  	if (versionHigh >= 4) {
  		byte[] sendBuf = generateConnectReply(mpxid);
  		sendBuffer(stream, sendBuf, 0, sendBuf.length);
  	}
  }
  
  //X3_RPY_CONNECT = 151
  private byte[] generateConnectReply(int mpxid) {
  	// Bytes 2 to 5 are fixed at 0, 0, 1, 0 ahead of the two version fields.
  	byte[] packet = new byte[headerLengths[CONNECT]];
  	packet[0] = (byte) (REPLY_CONSTANT + CONNECT);
  	packet[1] = (byte)mpxid;
  	packet[2] = 0;
  	packet[3] = 0;
  	packet[4] = 1;
  	packet[5] = 0;
  	packet[6] = 10; //max version
  	packet[7] = 0; //max version
  	packet[8] = 3; //min version
  	packet[9] = 0; //min version
  	return packet;
  }
  
  private void handleOpenRequest(int mpxid, VirtualStream stream)
  throws IOException {
  	// Path length comes first, then access, then the path bytes; the path is decoded and cut at
  	// its first NUL.
  	int size = stream.readUInt2();
  	int access = stream.readUInt2();
  	byte[] buffer = new byte[size];
  	stream.readBytes(buffer, 0, size);
  	String path = decodeString(buffer, 0, size);
  	byte[] sendBuf = fsh.performOpen(mpxid, access, path, safeLock);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //X3_RPY_OPEN = 129
  static byte[] generateOpenReply(int mpxid, int status, int context) {
  	// Six bytes: code 129, mpxid, context at offset 2 and status at offset 4, each written as two
  	// bytes by Marshall.writeInt2.
  	byte[] packet = new byte[headerLengths[OPEN]];
  	packet[0] = (byte) (REPLY_CONSTANT + OPEN);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	Marshall.writeInt2(packet, 4, status);
  	return packet;
  }

  private void handleGetAttribsRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	
  	// Only a path is sent; the handler resolves it and builds the whole reply.
  	int size = stream.readUInt2();
  	byte[] packet = new byte[size];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, size);
  	byte[] sendBuf = fsh.performGetAttribs(mpxid, path);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
	}

  //X3_RPY_GET_ATTRIBUTES = 136
  static byte[] generateGetAttribsReply(int mpxid, 
  		int status, int size, int attribs, long dosDateTime) {
  	// Fourteen bytes: status at 2, a four-byte size at 4 and attributes at 8, followed by the
  	// date-time.
  	byte[] packet = new byte[headerLengths[GET_ATTRIBUTES]];
  	packet[0] = (byte) (REPLY_CONSTANT + GET_ATTRIBUTES);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, status);
  	Marshall.writeInt4(packet, 4, size);
  	Marshall.writeInt2(packet, 8, attribs);
  	
  	// The two 16-bit halves of the date-time are swapped: 0x11223344 is written as 22 11 44 33.
  	// The read reply, by contrast, writes the same kind of value in plain little-endian order.
  	packet[10] = (byte) ((dosDateTime & 0x00FF0000) >> 16);
  	packet[11] = (byte) ((dosDateTime & 0xFF000000) >> 24);
  	packet[12] = (byte) (dosDateTime & 0x000000FF);
  	packet[13] = (byte) ((dosDateTime & 0x0000FF00) >> 8);
  	
  	return packet;
  }
  
  private void handleFindFirstIndexRequest(int mpxid, VirtualStream stream)
	throws  IOException{
  	
  	// Fields arrive as path length, buffer size, a two-byte start index and a one-byte entry
  	// count, followed by the path; plain FIND_FIRST is the same search with index 0.
  	int pathSize = stream.readUInt2();
  	int bufferSize = stream.readUInt2();
  	int index = stream.readUInt2();
  	int count = stream.readUInt1();
  	
  	byte[] namePacket = new byte[pathSize];
  	stream.readBytes(namePacket, 0, namePacket.length);
  	String path = decodeString(namePacket, 0, pathSize);

  	byte[] sendBuf = fsh.performFindFirst(mpxid, index, bufferSize, count, path);
		sendBuffer(stream, sendBuf, 0, sendBuf.length);
	}

  //X3_RPY_FIND_FIRST = 133; X3_RPY_FIND_NEXT = 134
  static byte[] generateFindReply(int mpxid, int status, int ourContext, int byteCount,
  		int sendCount, LongFindStruct[] structs, int structStart, boolean first) {

  	// i is the request code, 5 for find-first and 6 for find-next. Both have header length 9, so
  	// the packet is 9 + byteCount bytes, and byteCount must equal the total size of the entries
  	// written from structStart up to sendCount.
  	int i;
  	if (first)
  		i = 5;
  	else
  		i = 6;
  	
  	byte[] packet = new byte[headerLengths[i] + byteCount];
  	packet[0] = (byte) (i + REPLY_CONSTANT);
  	packet[1] = (byte) mpxid;
  	Marshall.writeInt2(packet, 2, ourContext);
  	Marshall.writeInt2(packet, 4, byteCount);
  	Marshall.writeInt2(packet, 6, status);
  	//end header
  	packet[8] = (byte)(sendCount - structStart);
  	writeLongFindStructs(packet, 9, structs, sendCount, structStart);
  	return packet;
  }

  //buffer has built standard packet
  private static void writeLongFindStructs(byte[] packet, int offset, LongFindStruct[] array,
  		int count, int structStart) {
  	// Each entry is a 12-byte fixed part followed by the short name and then the long name. With
  	// an 8-byte short name and no long name, the next entry starts 20 bytes later.
  	for (int i = structStart; i < count; i++) {
  		LongFindStruct l = array[i];
  		packet[offset + 0] = (byte)(l.writeTime & 0xff);
  		packet[offset + 1] = (byte)((l.writeTime & 0xff00) >> 8);
  		packet[offset + 2] = (byte)(l.writeDate & 0xff);
  		packet[offset + 3] = (byte)((l.writeDate & 0xff00) >> 8);
  		packet[offset + 4] = (byte)(l.size & 0xff);
    	packet[offset + 5] = (byte)((l.size & 0xff00) >> 8);
    	packet[offset + 6] = (byte)((l.size & 0xff0000) >> 16);
    	packet[offset + 7] = (byte)((l.size & 0xff000000) >> 24);
    	packet[offset + 8] = (byte)(l.attribs & 0xff);
    	packet[offset + 9] = (byte)((l.attribs & 0xff00) >> 8);
    	packet[offset + 10] = (byte)(l.shortNameSize & 0xff);
    	packet[offset + 11] = (byte)(l.longNameSize & 0xff);
    
    	System.arraycopy(l.shortName, 0, packet, offset + 12, packet[offset + 10]);
    	if (l.longNameSize > 0)
    		System.arraycopy(l.longName, 0, packet, offset + 12 + packet[offset + 10], l.longNameSize);
    	offset += (12 + l.shortNameSize + l.longNameSize);
  	}
  }
  
  
  private void handleVolumeInfoRequest(int mpxid, VirtualStream stream)
	throws IOException{
  	// The type is forwarded to the handler along with versionHigh. The volume name comes from
  	// localized resources and is encoded in the server's encoding.
  	int size = stream.readUInt2();
  	int type = stream.readUInt2();
  	byte[] packet = new byte[size];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, size);
  	String volumeName = Localization.Messages.getString("CDM_SDCARD_VOLUME_NAME");
  	byte[] encodedVolumeName = encodeString(volumeName);
  	byte[] sendBuf = fsh.performVolumeInfo(mpxid, type, path, versionHigh, encodedVolumeName);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //X3_RPY_VOLUME_INFO = 150
  static byte[] generateVolumeInfo2Reply(int mpxid, int status, boolean softRemovable) {
  	// Twenty header bytes plus 4, giving 24. Total and free space are block count or free blocks
  	// times block size from StatFs on the local path; only their low 32 bits are written,
  	// little-endian, at offsets 4 and 8.
  	byte[] packet = new byte[headerLengths[VOLUME_INFO] + 4];
  	packet[0] = (byte) (REPLY_CONSTANT + VOLUME_INFO);
  	packet[1] = (byte)mpxid;
  	packet[2] = (byte)(status & 0xff);
  	packet[3] = (byte)((0xff00 & status) >> 8);

  	StatFs stat = new StatFs(CDM_LOCAL_REPOSITORY_PATH);
  	int blockSize = stat.getBlockSize();
  	long availableSize = stat.getAvailableBlocks() * blockSize;
  	long totalSize = stat.getBlockCount() * blockSize;
  	packet[7] = (byte) ((totalSize & 0xFF000000) >> 24);
  	packet[6] = (byte) ((totalSize & 0x00FF0000) >> 16);
  	packet[5] = (byte) ((totalSize & 0x0000FF00) >> 8);
  	packet[4] = (byte) (totalSize & 0x000000FF);
  	packet[11] = (byte) ((availableSize & 0xFF000000) >> 24);
  	packet[10] = (byte) ((availableSize & 0x00FF0000) >> 16);
  	packet[9] = (byte) ((availableSize & 0x0000FF00) >> 8);
  	packet[8] = (byte) (availableSize & 0x000000FF);
  	packet[12] = 0; //ft 0x00001000
  	packet[13] = 16; //ft 0x00001000
  	packet[15] = 0; //attributes, always 0
  	packet[14] = 0;
  	packet[19] = 0; //maxNameLength, left at 0
  	packet[18] = 0;
  	packet[17] = 0;
  	packet[16] = 0;

  	// Byte 20 is 2 for a soft-removable volume and 0 otherwise; bytes 21 to 23 are always zero.
  	if (softRemovable) { 
  		packet[20] = 2;
  		packet[23] = 0;
  		packet[22] = 0;
  		packet[21] = 0;
  	} else {
  		packet[23] = 0;
  		packet[22] = 0;
  		packet[21] = 0;
  		packet[20] = 0;
  	}
  	return packet;
  }

  
  //special volume info type 3
  public static byte[] generateVolumeInfo3Reply(int mpxid, int status, byte[] encodedVolumeName) {
  	// Layout matches the type-2 reply through byte 23, except that byte 20 stays zero. A two-byte
  	// name length follows at 24, two zero bytes at 26, and the name from 28 on, so a 10-byte name
  	// gives a 38-byte packet.
  	byte[] packet = new byte[headerLengths[VOLUME_INFO] + 8 + encodedVolumeName.length];
  	packet[0] = (byte) (REPLY_CONSTANT + VOLUME_INFO);
  	packet[1] = (byte)mpxid;
  	packet[2] = (byte)(status & 0xff);
  	packet[3] = (byte)((0xff00 & status) >> 8);

  	StatFs stat = new StatFs(CDM_LOCAL_REPOSITORY_PATH);
  	int blockSize = stat.getBlockSize();
  	long availableSize = stat.getAvailableBlocks() * blockSize;
  	long totalSize = stat.getBlockCount() * blockSize;
  	packet[7] = (byte) ((totalSize & 0xFF000000) >> 24);
  	packet[6] = (byte) ((totalSize & 0x00FF0000) >> 16);
  	packet[5] = (byte) ((totalSize & 0x0000FF00) >> 8);
  	packet[4] = (byte) (totalSize & 0x000000FF);
  	packet[11] = (byte) ((availableSize & 0xFF000000) >> 24);
  	packet[10] = (byte) ((availableSize & 0x00FF0000) >> 16);
  	packet[9] = (byte) ((availableSize & 0x0000FF00) >> 8);
  	packet[8] = (byte) (availableSize & 0x000000FF);
  	packet[12] = 0; //ft 0x00001000
  	packet[13] = 16; //ft 0x00001000
  	packet[15] = 0; //attributes, always 0
  	packet[14] = 0;
  	packet[19] = 0; //maxNameLength, left at 0
  	packet[18] = 0;
  	packet[17] = 0;
  	packet[16] = 0;

  	packet[23] = 0;
  	packet[22] = 0;
  	packet[21] = 0;
  	packet[20] = 0;

  	packet[24] = (byte)(encodedVolumeName.length & 0xff);
  	packet[25] = (byte)((encodedVolumeName.length & 0xff00) >> 8);
  	packet[26] = 0;
  	packet[27] = 0;
  	
  	//write extended data
  	System.arraycopy(encodedVolumeName, 0, packet, 28, encodedVolumeName.length);

  	return packet;
  }
  
  private void handleCreateDirectoryRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	
  	// Fields arrive as path length, access, attributes, date and time, then the path bytes.
  	int pathSize = stream.readUInt2();
  	int access = stream.readUInt2();
  	int attribs = stream.readUInt2();
  	int date  = stream.readUInt2();
  	int time = stream.readUInt2();
  	
  	byte[] packet = new byte[pathSize];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, pathSize);
  	byte[] sendBuf = fsh.performCreateDirectory(mpxid, access, attribs, date, time, path);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
	}
  
  //X3_RPY_CREATE_DIR = 142  
  static byte[] generateCreateDirectoryReply(int mpxid, int status) {
  	// Four bytes: code 142, mpxid and a two-byte status.
  	byte[] packet = new byte[headerLengths[CREATE_DIRECTORY]];
  	packet[0] = (byte) (REPLY_CONSTANT + CREATE_DIRECTORY);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, status);
  	return packet;
  }
  
private void handleCreateRequest(int mpxid, VirtualStream stream)
	throws  IOException{
  	// Same field order as create-directory, with a create mode placed after access.
  	int pathSize = stream.readUInt2(); //bufferFtLen
  	int access = stream.readUInt2();
  	int createMode = stream.readUInt2();
  	int attribs = stream.readUInt2();
  	int date  = stream.readUInt2();
  	int time = stream.readUInt2();
  	byte[] packet = new byte[pathSize];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, pathSize);
  	byte[] sendBuf = fsh.performCreate(mpxid, access, createMode, attribs, date, time, path);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }

  //X3_RPY_CREATE = 128
  static byte[] generateCreateReply(int mpxid, int context, int status) {
  	// Context comes before status, the same order as in the open reply.
  	byte[] packet = new byte[headerLengths[CREATE]];
  	packet[0] = (byte) (REPLY_CONSTANT + CREATE);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	Marshall.writeInt2(packet, 4, status);
  	return packet;
  }
  
  private void handleFindNextRequest(int mpxid, VirtualStream stream)
  throws IOException {
  	// Continues the search named by context. No path is sent, only the buffer size and a one-byte
  	// entry count.
  	int context = stream.readUInt2();
  	int bufferSize = stream.readUInt2();
  	int count = stream.readUInt1();
  	byte[] sendBuf = fsh.performFindNext(mpxid, context, bufferSize, count);
		sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  private void handleFindCloseRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// A find-close gets no reply; the handler only releases the search context.
  	int context = stream.readUInt2();
  	fsh.performFindClose(context);
  }
  
  private void handleCloseRequest(int mpxid, VirtualStream stream, boolean sendReply)
	throws  IOException{
  	// The handler returns null when no reply is wanted; plain CLOSE passes false and CLOSE_PLUS
  	// passes true.
  	int context = stream.readUInt2();
  	byte[] sendBuf = fsh.performClose(mpxid, context, sendReply);
  	if (sendBuf != null)
  		sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  private void handleFileSeekRequest(int mpxid, VirtualStream stream)
	throws  IOException{
  	int context = stream.readUInt2();
  	int offset = stream.readInt4();
  	int type = stream.readUInt1();
  	
  	// Only seek type 2 is served. The other types are still read from the stream, so parsing stays
  	// aligned, but they get no reply.
  	if (type == 2) {
  		byte[] sendBuf = fsh.performFileSeek(mpxid, context, offset);
  		sendBuffer(stream, sendBuf, 0, sendBuf.length);
  	}
  }
  
  //X3_RPY_FILE_SEEK = 149
  static byte[] generateFileSeekReply(int mpxid, int context, long length, int status){
  	// Ten bytes: context at 2, the length written by Marshall.writeLong from offset 4, and status
  	// at 8.
  	byte[] packet = new byte[headerLengths[FILE_SEEK]];
  	packet[0] = (byte) (REPLY_CONSTANT + FILE_SEEK);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	Marshall.writeLong(packet, 4, length);
  	Marshall.writeInt2(packet, 8, status);
  	return packet;
  }
  
  private void handleReadRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// The buffer leaves 12 header bytes in front of the requested size, so a 1000-byte read
  	// allocates 1012. The handler fills data and header in place and returns how many bytes to
  	// send, which may be fewer than the buffer holds.
  	int context = stream.readUInt2();
  	int offset = stream.readInt4();
  	int size = stream.readUInt2();
  	int bufferOffset = headerLengths[READ];
  	byte[] buffer = new byte[bufferOffset + size];
  	int bytesToSend = fsh.performRead(mpxid, context, offset, size, buffer, bufferOffset);
  	sendBuffer(stream, buffer, 0, bytesToSend);
  }
  
  //X3_RPY_READ = 131
  static void addStandardReadReply(byte[] buffer, int mpxid, 
  		int context, int status, int bytesRead, long dosDateTime) {
  	// Fills the read header in place ahead of the data. The date-time here is written in plain
  	// little-endian order, bytes read at 8 and status at 10.
  	buffer[0] = (byte) (REPLY_CONSTANT + READ);
  	buffer[1] = (byte)mpxid;
  	Marshall.writeInt2(buffer, 2, context);
  	buffer[4] = (byte) (dosDateTime & 0x000000FF);
  	buffer[5] = (byte) ((dosDateTime & 0x0000FF00) >> 8);
  	buffer[6] = (byte) ((dosDateTime & 0x00FF0000) >> 16);
  	buffer[7] = (byte) ((dosDateTime & 0xFF000000) >> 24);
  	Marshall.writeInt2(buffer, 8, bytesRead);
  	Marshall.writeInt2(buffer, 10, status);
  }
  
  //145
  static void addConditionalReadReply(byte[] buffer, boolean sendingData) {
  	// Only the code is rewritten here, so the rest of the read header is assumed to be in place
  	// already. The 14-byte conditional header adds a field at offset 12, set to 1 with status
  	// forced to 0 when no data follows, or to 0 when data is sent.
  	buffer[0] = (byte) (REPLY_CONSTANT + READ_CONDITIONAL);
  	
  	if (!sendingData) {
  		int status = 0;
  		Marshall.writeInt2(buffer, 10, status);
  		Marshall.writeInt2(buffer, 12, 1); //bytes to readnext to stop reads
  	} else {
  		Marshall.writeInt2(buffer, 12, 0); //bytes to readnext is zero
  	}
  }
  
  private void handleReadConditionalRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// Fields arrive as context, time, date, four-byte offset, four-byte CRC and two-byte size. The
  	// buffer reserves 14 header bytes ahead of the data.
  	int context = stream.readUInt2();
  	int time = stream.readUInt2();
  	int date = stream.readUInt2();
  	int offset = stream.readInt4();
  	int crc = stream.readInt4();
  	int size = stream.readUInt2();
  	int bufferOffset = headerLengths[READ_CONDITIONAL];
  	byte[] buffer = new byte[bufferOffset + size];
  	
  	int bytesToSend = fsh.performConditionalRead(mpxid, context, offset, size, 
  			crc, date, time, buffer, bufferOffset);
  	sendBuffer(stream, buffer, 0, bytesToSend);
  }

  private void handleGetDateTimeRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	int context = stream.readUInt2();
  	byte[] sendBuf = fsh.performGetDateTime(mpxid, context);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //X3_RPY_GET_DATETIME = 138
  static byte[] generateGetDateTimeReply(int mpxid, int status, int context, long dosDateTime) {
  	// Status comes before context here. The date-time uses the same half-swapped order as the
  	// attributes reply.
  	byte[] packet = new byte[headerLengths[GET_DATE_TIME]];
  	packet[0] = (byte) (REPLY_CONSTANT + GET_DATE_TIME);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, status);
  	Marshall.writeInt2(packet, 4, context);
  	packet[6] = (byte) ((dosDateTime & 0x00FF0000) >> 16);
  	packet[7] = (byte) ((dosDateTime & 0xFF000000) >> 24);
  	packet[8] = (byte) (dosDateTime & 0x000000FF);
  	packet[9] = (byte) ((dosDateTime & 0x0000FF00) >> 8);
  	return packet;
  }
  
  private void handleFindFirstRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	int pathSize = stream.readUInt2();
  	int bufferSize = stream.readUInt2();
  	int count = stream.readUInt1();
  	byte[] namePacket = new byte[pathSize];
  	stream.readBytes(namePacket, 0, namePacket.length);
  	String path = decodeString(namePacket, 0, pathSize);
  	byte[] sendBuf = fsh.performFindFirst(mpxid, 0, bufferSize, count, path);
		sendBuffer(stream, sendBuf, 0, sendBuf.length);
	}
  
  private void handleWriteRequest(int mpxid, VirtualStream stream, byte command)
	throws IOException {
  	// The full payload is read before the handler is called. The command byte is passed on so the
  	// reply code matches the write variant.
  	int context = stream.readUInt2();
  	int offset = stream.readInt4();
  	int size = stream.readUInt2();
  	byte[] buffer = new byte[size];
  	stream.readBytes(buffer, 0, size);
  	
  	byte[] sendBuf = fsh.performWrite(mpxid, context, offset, size, buffer, command);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }

  	//X3_RPY_WRITE = 132, or 153, 154 for the burst writes
  	static byte[] generateWriteReply(int mpxid, int context, int status, int bytesWritten, byte command) {
  		// Eight bytes: context, bytes written, status. The code is command plus 128: 132, 153 or
  		// 154.
  		byte[] packet = new byte[headerLengths[WRITE]];
  		packet[0] = (byte) (command + REPLY_CONSTANT);
  		packet[1] = (byte)mpxid;
  		Marshall.writeInt2(packet, 2, context);
  		Marshall.writeInt2(packet, 4, bytesWritten);
  		Marshall.writeInt2(packet, 6, status);
  		return packet;
  	}
  
  private void handleFileChangeSizeRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	int context = stream.readUInt2();
  	// The mask treats the four bytes as unsigned, so a raw value of -1 becomes 4294967295 instead
  	// of a negative size.
  	long size = (stream.readInt4() & 0xFFFFFFFFL);
  	byte[] sendBuf = fsh.performFileChangeSize(mpxid, context, size);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //(X3_RPY_FILE_CHNG_SIZE = 148)
  static byte[] generateFileChangeSizeReply(int mpxid, int context, int status) {
  	byte[] packet = new byte[headerLengths[FILE_CHANGE_SIZE]];
  	packet[0] = (byte) (REPLY_CONSTANT + FILE_CHANGE_SIZE);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	Marshall.writeInt2(packet, 4, status);
  	return packet;
  }
  
  
  private void handleRenameRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// Both lengths come first and both paths follow back to back. With lengths 6 and 8, 14 bytes
  	// are read and the new path starts at byte 6.
  	int oldsize = stream.readUInt2();
  	int newsize = stream.readUInt2();
  	byte[] packet = new byte[oldsize + newsize];
  	stream.readBytes(packet, 0, packet.length);
  	String oldpath = decodeString(packet, 0, oldsize);
  	String newpath = decodeString(packet, oldsize, newsize);
  	byte[] sendBuf = fsh.performRename(mpxid, oldpath, newpath);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //X3_RPY_RENAME = 141
  static byte[] generateRenameReply(int mpxid, int status) {
  	byte[] packet = new byte[headerLengths[RENAME]];
  	packet[0] = (byte) (REPLY_CONSTANT + RENAME);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, status);
  	return packet;
  }
  
  private void handleDeleteRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	int pathSize = stream.readUInt2();
  	byte[] packet = new byte[pathSize];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, pathSize);
  	byte[] sendBuf = fsh.performDelete(mpxid, path);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
	}
  
  //X3_RPY_DELETE = 140
  static byte[] generateDeleteReply(int mpxid, int status) {
  	// Four bytes: code 140, mpxid and a two-byte status.
  	byte[] packet = new byte[headerLengths[RENAME]];
  	packet[0] = (byte) (REPLY_CONSTANT + DELETE);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, status);
  	return packet;
  }
  
  private void handleSetAttributesRequest(int mpxid, VirtualStream stream)
	throws  IOException{
  	// Path length, then the new attributes, then the path bytes.
  	int pathSize = stream.readUInt2();
  	int attributes  = stream.readUInt2();
  	byte[] packet = new byte[pathSize];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, pathSize);
  	byte[] sendBuf = fsh.performSetAttribs(mpxid, path, attributes);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
	}

  //X3_RPY_SET_ATTRIBUTES = 137 
  static byte[] generateSetAttributesReply(int mpxid, int status) {
  	byte[] packet = new byte[headerLengths[SET_ATTRIBUTES]];
  	packet[0] = (byte) (REPLY_CONSTANT + SET_ATTRIBUTES);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, status);
  	return packet;
  }
  
  private void handleSetDateTimeRequest(int mpxid, VirtualStream stream)
  throws IOException {
  	// Time is read before date, and the handler receives them in that order.
  	int context = stream.readUInt2();
  	int time = stream.readUInt2();
  	int date = stream.readUInt2();
  	byte[] sendBuf = fsh.performSetDateTime(mpxid, context, time, date);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //139
  static byte[] generateSetDateTimeReply(int mpxid, int context, int status) {
  	byte[] packet = new byte[headerLengths[SET_DATE_TIME]];
  	packet[0] = (byte) (REPLY_CONSTANT + SET_DATE_TIME);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	Marshall.writeInt2(packet, 4, status);
  	return packet;
  }
  
  private void handleDeleteDirectoryRequest(int mpxid, VirtualStream stream)
  throws IOException {
  	// Only the path is sent; the handler builds the status reply.
  	int pathSize = stream.readUInt2();
  	byte[] packet = new byte[pathSize];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, pathSize);
  	byte[] sendBuf = fsh.performDeleteDirectory(mpxid, path);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //X3_RPY_DELETE_DIR = 143
  static byte[] generateDeleteDirectoryReply(int mpxid, int status) {
  	byte[] packet = new byte[headerLengths[DELETE_DIRECTORY]];
  	packet[0] = (byte) (REPLY_CONSTANT + DELETE_DIRECTORY);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, status);
  	return packet;
  }
  
  private void handleFileLockRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// Start and size are signed four-byte values and the lock type is one byte; safeLock is passed
  	// through from the driver state.
  	int context = stream.readUInt2();
  	int lockStart = stream.readInt4();
  	int lockSize = stream.readInt4();
  	int lockType = stream.readUInt1();
  	byte[] sendBuf = fsh.performFileLock(mpxid, context, lockStart, lockSize, lockType, safeLock);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  static byte[] generateFileLockReply(int mpxid, int context, int status) {
  	byte[] packet = new byte[headerLengths[FILE_LOCK]];
  	packet[0] = (byte) (REPLY_CONSTANT + FILE_LOCK);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	Marshall.writeInt2(packet, 4, status);
  	return packet;
  }
  
  private void handleFileUnlockRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// Same fields as a lock request except the type byte.
  	int context = stream.readUInt2();
  	int lockStart = stream.readInt4();
  	int lockSize = stream.readInt4();
  	byte[] sendBuf = fsh.performFileUnlock(mpxid, context, lockStart, lockSize);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //(X3_RPY_FILE_UNLOCK = 147)
  static byte[] generateFileUnlockReply(int mpxid, int context, int status) {
  	byte[] packet = new byte[headerLengths[FILE_UNLOCK]];
  	packet[0] = (byte) (REPLY_CONSTANT + FILE_UNLOCK);
  	packet[1] = (byte)mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	Marshall.writeInt2(packet, 4, status);
  	return packet;
  }
  
  private void handleStoppedBurstWritesRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// A two-byte count is followed by that many two-byte contexts. No reply is sent.
  	int stoppedBurstsLength = stream.readUInt2();
  	int[] stoppedBursts = new int[stoppedBurstsLength];
  	for (int count = 0; count < stoppedBurstsLength; count++) {
  		int context = stream.readUInt2();
  		stoppedBursts[count] = context;
  	}
  	fsh.performStoppedBurstsWrites(stoppedBursts);
  }
  
  //(X3_RPY_CLOSE_PLUS = 156)
  static byte[] generateClosePlusReply(int mpxid, int context) {
  	// Four bytes: code 156, mpxid and the closed context.
  	byte[] packet = new byte[headerLengths[CLOSE_PLUS]];
  	packet[0] = (byte)(REPLY_CONSTANT + CLOSE_PLUS);
  	packet[1] = (byte) mpxid;
  	Marshall.writeInt2(packet, 2, context);
  	return packet;
  }
  
  private void handleOpenPlusRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// Path length, directory-name length, access and two one-byte indicators arrive ahead of the
  	// path. Only the path is decoded here; the rest go to the handler unchanged.
  	int pathNameSize = stream.readUInt2();
  	int directoryNameSize = stream.readUInt2();
  	int access = stream.readUInt2();
  	int dirCRCIndicator = stream.readUInt1();
  	int firstBlockIndicator = stream.readUInt1();
  	
  	byte[] buffer = new byte[pathNameSize];
  	stream.readBytes(buffer, 0, pathNameSize);
  	String pathName = decodeString(buffer, 0, pathNameSize);
  	
  	// The block length is the negotiated request size minus 20. It uses the high-throughput size
  	// when wd allows it, e.g. 4116 - 20 = 4096; otherwise it is 1046 - 20 = 1026 on a large-packet
  	// link.
  	int standardBlockLength;
  	if (wd.canUseWDHighThroughput())
  		standardBlockLength = getMaxByteCount2() - 20;
  	else
  		standardBlockLength = getMaxByteCount() - 20;
  	
  	String serverEncoding = wd.getServerEncoding();
  	
  	byte[] sendBuf = fsh.performOpenPlus(mpxid, access, pathName,
  			directoryNameSize, dirCRCIndicator, firstBlockIndicator,
  			safeLock, standardBlockLength, serverEncoding);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  //(X3_RPY_OPEN_PLUS = 158)
  static byte[] generateOpenPlusReply(byte[] openReply, byte[] attributesReply,
  		byte[] crcData, byte[] readData) {

  	// The reply holds code 158, the open reply without its code byte, three two-byte lengths
  	// (attributes, CRC, read data), and then those three blocks. The extra 6 covers the lengths,
  	// so a 6-byte open reply with 14 attribute bytes and no CRC or read data gives 26 bytes.
  	int totalLength = openReply.length + attributesReply.length
  		+ 6;
  	if (crcData != null)
  		totalLength += crcData.length;
  	if (readData != null)
  		totalLength += readData.length;
  		
  	byte[] packet = new byte[totalLength];
  	packet[0] = (byte)(REPLY_CONSTANT + OPEN_PLUS);
  	int offset = 1;
  	System.arraycopy(openReply, 1, packet, offset, openReply.length - 1);
  	offset += (openReply.length - 1);
  	// Marshall.writeInt2 returns the offset just past the field it wrote, which chains the three
  	// length fields.
  	offset = Marshall.writeInt2(packet, offset, attributesReply.length);
  	
  	int crcDataLength = 0;
  	if (crcData != null)
  		crcDataLength = crcData.length;
  	offset = Marshall.writeInt2(packet, offset, crcDataLength);
  	offset = Marshall.writeInt2(packet, offset, (readData != null) ? readData.length : 0);
  	System.arraycopy(attributesReply, 0, packet, offset, attributesReply.length);
  	offset += (attributesReply.length);
  	if (crcData != null) {
  		if (crcDataLength != 0) {
  			System.arraycopy(crcData, 0, packet, offset, crcData.length);
  			offset += crcData.length;
  		}
  	}
  	if (readData != null) {
  		if (readData.length != 0)
  			System.arraycopy(readData, 0, packet, offset, readData.length);
  	}
  	return packet;
  }

  private void handleCreatePlusRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// Same fields as a plain create; only the reply differs.
  	int pathSize = stream.readUInt2();
  	int access = stream.readUInt2();
  	int createMode = stream.readUInt2();
  	int attribs = stream.readUInt2();
  	int date  = stream.readUInt2();
  	int time = stream.readUInt2();
  	byte[] packet = new byte[pathSize];
  	stream.readBytes(packet, 0, packet.length);
  	String path = decodeString(packet, 0, pathSize);
  	byte[] sendBuf = fsh.performCreatePlus(mpxid, access, createMode, attribs, date, time, path);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  static byte[] generateCreatePlusReply(byte[] createReply, byte[] attribsReply) {

  	// Code 157, the create reply without its code byte, a two-byte attributes length, then the
  	// attributes reply. A 6-byte create and a 14-byte attributes reply give 22 bytes.
  	byte[] packet = new byte[createReply.length + attribsReply.length + 2];

  	packet[0] = (byte) (REPLY_CONSTANT + CREATE_PLUS);

  	int offset = 1;
  	System.arraycopy(createReply, 1, packet, offset, createReply.length - 1);
  	offset += (createReply.length - 1);
  	offset = Marshall.writeInt2(packet, offset, attribsReply.length);
  	System.arraycopy(attribsReply, 0, packet, offset, attribsReply.length);
  	
  	return packet;
  }
  
  private void handleGetAttributesPlusRequest(int mpxid, VirtualStream stream)
	throws IOException {
  	// Like open-plus but with no access field and a single indicator byte.
  	int pathNameSize = stream.readUInt2();
  	int directoryNameSize = stream.readUInt2();
  	int dirCRCIndicator = stream.readUInt1();
  	
  	byte[] packet = new byte[pathNameSize];
  	stream.readBytes(packet, 0, packet.length);
  	String pathName = decodeString(packet, 0, pathNameSize);
  	
  	int standardBlockLength;
  	if (wd.canUseWDHighThroughput())
  		standardBlockLength = getMaxByteCount2() - 20;
  	else
  		standardBlockLength = getMaxByteCount() - 20;
  	
  	String serverEncoding = wd.getServerEncoding();

  	byte[] sendBuf = fsh.performGetAttribsPlus(mpxid, pathName, directoryNameSize, 
  			dirCRCIndicator, standardBlockLength, serverEncoding);
  	sendBuffer(stream, sendBuf, 0, sendBuf.length);
  }
  
  static byte[] generateGetAttribsPlusReply(byte[] attribsReply, byte[] crcData) {

  	// A null crcData counts as zero length; the extra 2 bytes hold that length after the
  	// attributes reply, which is copied without its code byte.
  	int crcDataLength = 0;
  	if (crcData != null)
  		crcDataLength = crcData.length;
  	
  	byte[] packet = new byte[attribsReply.length + crcDataLength + 2];
  	packet[0] = (byte) (REPLY_CONSTANT + GET_ATTRIBUTES_PLUS);
  	//copy the rest of the basic attributes reply
  	int offset = 1;
  	System.arraycopy(attribsReply, 1, packet, offset, attribsReply.length - 1);
  	offset += (attribsReply.length - 1);
  	offset = Marshall.writeInt2(packet, offset, crcDataLength);
  	
  	if (crcData != null) {
  		if (crcDataLength != 0)
  			System.arraycopy(crcData, 0, packet, offset, crcData.length);
  	}
  	return packet;
  }
  	
  /**
   * Writes the requested slice of the buffer straight to the stream; callers pass the exact byte
   * count to send.
   */
  private void sendBuffer(VirtualStream stream, byte[] packet, int offset, int length)
	throws IOException {
  	stream.writeBytes(packet, offset , length);
  }
 
  /**
   * A null string encodes to no bytes. Otherwise the server's encoding is used, with the platform
   * default charset as a fallback when that encoding is unsupported.
   */
  private byte[] encodeString(String s) {
  	
  	byte[] b;
		
  	if (s == null) {
  		b = new byte[0];
  	} else {
			try {
				b = s.getBytes(wd.getServerEncoding());
			} catch (UnsupportedEncodingException e) {
				b = s.getBytes();
			}
		}
		return b;
  }
  
  /**
   * Bytes are always decoded as GBK. The platform default charset is used only when GBK is
   * unsupported, and the result is cut at the first NUL, so "a\0b" yields "a".
   */
  String decodeString(byte[] packet, int offset, int size) {
  	String s = null;
  	try {
			s = new String(packet, offset, size, "GBK");
			Log.i("sdcard", "str" + s);
  	} catch (UnsupportedEncodingException e) {
		}
  	if(s == null)
  		s = new String(packet, offset, size);
  	
  	//cut the string at the first NUL
  	int nulIndex = s.indexOf(0);
  	if (nulIndex != -1)
  		s = s.substring(0, nulIndex);
  	return s;
  }

  @Override
  public void setStack(ICAStack stack) {
		super.setStack(stack);
		// wd is taken from the stack here, so this must run before requests that touch the packet
		// size or the server encoding.
		wd = stack.getWinstationDriver();
	}

  @Override
  public void setDisplay(Display display) {
		super.setDisplay(display);
		// The context exists only after initialize has enabled drive access, so the display is
		// forwarded only then.
		if (cdmContext != null)
			cdmContext.setDisplay(display);
	}

  @Override
  public void addInitResponseData(OffsetableOutputStream stream) {
		// Writes the drive count, then four bytes per drive: the letter, 0, then 1 for removable
		// or 2 otherwise, then 0. Letters run from 'A' up to 'Z', since '[' follows 'Z'. Letters
		// with no mapped path are skipped, and the loop stops once driveCount drives are written.
		Marshall.writeInt2(stream, driveCount);

		byte[] clientDrives = new byte[driveCount * 4];
		
		int usedDrives = 0;
		
		for (char c = 'A'; c < '['; c++) {
			if (usedDrives == driveCount)
				break;
			if (cdmContext.getPath(c) == null)
				continue;
			
			int offset = usedDrives * 4;
			usedDrives++;
			
			clientDrives[offset] = (byte)c;
			clientDrives[offset + 1] = 0;
			if (cdmContext.isRemovable(c)) {
				clientDrives[offset + 2] = 1;
				clientDrives[offset + 3] = 0;
			} else {
				clientDrives[offset + 2] = 2;
				clientDrives[offset + 3] = 0;
			}
		}
		
		// The array shrinks to usedDrives * 4 bytes only when at least two fewer drives than
		// driveCount were found.
		if (usedDrives < driveCount - 1) {
			byte[] old = clientDrives;
			clientDrives = new byte[usedDrives * 4];
			System.arraycopy(old, 0, clientDrives, 0, usedDrives * 4);
		}
		stream.writeWithOffset(clientDrives);
		
		// Fixed trailer: 2, then 60, then five zero words.
		Marshall.writeInt2(stream, 2); // normal and high packets
		// fixed values
		int isize = 60;
		Marshall.writeInt2(stream, isize);
		Marshall.writeInt2(stream, 0);
		Marshall.writeInt2(stream, 0);
		Marshall.writeInt2(stream, 0);
		Marshall.writeInt2(stream, 0);
		Marshall.writeInt2(stream, 0);

	}

  @Override
  public int getMaxByteCount() {
  	// 1046 bytes when the winstation allows packets of at least 1460 bytes, otherwise 498. The
  	// window is six of these: 6276 or 2988.
  	return (wd.getMaxPacketSize() >= 1460) ? 1046 : 498;
  }
  
  @Override
  public int getMaxWindowSize() {
  	return getMaxByteCount() * 6;
  }
  
  @Override
  public int getMaxByteCount2() {
  	return maxRequestSize2;
  }
  
  @Override
  public int getMaxWindowSize2() {
  	return maxWindowSize2;
  }
  
	@Override
	public final void initialize(ReadableICAProfile profile) {
		// The drive count stays 0 unless DriveEnabled, true by default, is set and the local path
		// validates; only then is C mapped and the count set to 1.
		driveCount = 0;
		boolean bSdCardAccessEnabled = profile.getBooleanProperty("DriveEnabled", true);
		// load for drives which map client drives to server drives
		if(bSdCardAccessEnabled)
  	{			
			mustPrompt = false;
			boolean bWriteEnabled = profile.getBooleanProperty("DriveWriteAccess", true);
			
			cdmContext = new CDMContext();			
			fsh = new CDMFileSystemHandler(cdmContext, display);
			if (fsh.testPathValid(CDM_LOCAL_REPOSITORY_PATH,false)) {
				// Drive C maps the local directory, is writable according to DriveWriteAccess, and
				// gets mustPrompt, now false, for both prompt flags.
				cdmContext.setMappingInfo('C', CDM_LOCAL_REPOSITORY_PATH, mustPrompt, mustPrompt, bWriteEnabled,false);
				driveCount = 1;

				safeLock = false;
				enableReadAhead = profile.getBooleanProperty("EnableReadAhead", true);
				
				// Read from the profile with 10 and 62500 passed as arguments, then capped at
				// 65535 so it fits in 16 bits.
				maxWindowSize2 = profile.getIntProperty("user", "WFClient", 
						"MaxWindowSize2", 10, 62500);
				maxWindowSize2 = Math.min(maxWindowSize2, 65535);
				
				// Read from the profile with 10 and 4116 passed as arguments; getMaxByteCount2
				// returns it and open-plus subtracts 20 from it.
				maxRequestSize2 = profile.getIntProperty("user", "WFClient", 
						"MaxRequestSize2", 10, 4116);
			}
  	}
  }
	private String getCommandString(int command) {
		return "";
	}

	private static String getStringFromBytes(byte[] b) {
		return "";
	}
}
