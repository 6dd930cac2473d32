/*
 * Implements a session virtual driver that turns host commands into photo, GPS, save and print
 * actions on the device and sends replies back on the same channel. processCommand reads a class
 * byte and a 4-byte command, and each handler then reads a 2-byte sub-command, a 4-byte length and
 * a payload. Photo, GPS and save requests skip their payload and post a message to xmcgHandler, so
 * ReceiverViewActivity does the device work. The activity later calls writeGPS, writePhotoName,
 * writePhotoName2 or writePhoto. Each reply starts with the byte 114, then the command, the
 * sub-command, a success byte, a length and the payload. photoName and bytsList are state shared
 * between these calls.
 */
package com.pelvaro.client.module.vd.xmcg;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.xmcg.photo.Util;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.client.session.ICAStack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.Locale;

public final class XMCGVirtualDriver extends VirtualDriver {
	public final static int WHAT_TAKEANDUPLOADPHOTO = 0x1101;
	public final static int WHAT_SERCHANDUPLOADPHOTO = 0x1102;
	public final static int WHAT_GETGPSPOSITION = 0x1103;
	public final static int WHAT_WRITEGPSPOSITION = 0x1104;
	public final static int WHAT_SAVEDATA = 0x1105;
	public final static byte C_GETGPSPOSITION = 0x11;
	public final static byte C_GETGPSPOSITION_GETGPSPOSITION = 1;
	public final static byte C_TAKEPHOTO = 0x21;
	public final static byte C_SAVEDATA = 0x31;
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL = 1;
	public static final int RESULT_EXCEPTION = 2;
	public final static byte C_TAKEPHOTO_TAKEPHOTO = 1;
	public final static byte C_TAKEPHOTO_PHOTODATA = 2;
	public final static byte C_TAKEPHOTO_PHOTODATA_COMPLETE = 3;
	public final static byte C_TAKEPHOTO_SERCHPHOTO = 5;

	public final static byte C_TAKEPHOTO_TAKEANDUPLOADPHOTO = 4;
	public final static byte C_SAVEDATA_SAVEDATA=1;
	
	
	public final static byte C_PRINT = 0x41;
	public final static byte C_PRINT_PRINT = 1;
	public final static byte C_PRINT_PORT = 2;
	public final static byte C_PRINT_CLOSE = 3;
	/**
	 * Chunks of the photo being sent; writePhoto clears it before refilling, and writePhotoPackage
	 * indexes it by page.
	 */
	public LinkedList<byte[]> bytsList = new LinkedList<byte[]>();
	/**
	 * Set by writePhotoName or writePhotoName2; initBytsListFromStream reads it as a file path and
	 * finishWritePhoto sends it as the completion payload.
	 */
	public String photoName = "";
	/**
	 * 4096 - 40 = 4056 bytes; both the chunk size for reads and the photo package size.
	 */
	public final static int BUFFER_SIZE = 4096 - 40;

	final private static VirtualDriverParameters vdParams = new VirtualDriverParameters(
			"XMCG Virtual Driver", 1, 4, "XMCG", 0x00020000, 1, 0);
	ICA30WinstationDriver wd;
	public String tag = this.getClass().getSimpleName();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this driver, so every
	 * case below runs on that thread rather than on the thread reading commands.
	 */
	private Handler xmcgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_TAKEANDUPLOADPHOTO:
				ReceiverViewActivity.getInstance().takeAndUploadPhoto(xmcgVD);
				break;
			case WHAT_SERCHANDUPLOADPHOTO:
				ReceiverViewActivity.getInstance().serchAndUploadPhoto(xmcgVD);
				break;
			case WHAT_GETGPSPOSITION:
				ReceiverViewActivity.getInstance().writeLocation(xmcgVD);
				break;
			case WHAT_WRITEGPSPOSITION:
				// The packet was fully built by writeGPS; this case only writes it, so the GPS
				// reply is written from the handler's thread.
				byte[] bytsgps = (byte[]) msg.obj;
				vStream.writeBytes(bytsgps, 0, bytsgps.length);
				break;
			case WHAT_SAVEDATA:
				ReceiverViewActivity.getInstance().writePhoto();
				break;
			}
		};
	};
	/**
	 * Read by the handler only when a message arrives, by which time construction has set it to
	 * this instance.
	 */
	public XMCGVirtualDriver xmcgVD = this;

	public XMCGVirtualDriver() {
		super(vdParams);
	}

	/**
	 * The caller has already consumed the class byte and command; a zero length prints nothing.
	 */
	void processPrint() throws Exception {
		// sub-command, not used
		this.vStream.readInt2();
		int dataLength = (int) this.vStream.readInt4();
		if (dataLength != 0) {
			byte[] data = readData(dataLength);
			printData(data);
		}
	}

	/**
	 * Reads exactly dataLength bytes in chunks of at most BUFFER_SIZE, so large lengths do not
	 * need one large read buffer. For example, 10000 bytes are read as 4056, 4056 and 1888. A
	 * negative length, such as one produced by casting a large 4-byte value, throws before any
	 * read.
	 */
	private byte[] readData(int dataLength) throws Exception {
		if (dataLength < 0) {
			throw new IOException("Invalid data length: " + dataLength);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(dataLength, BUFFER_SIZE));
		byte[] buf = new byte[Math.min(dataLength, BUFFER_SIZE)];
		int remaining = dataLength;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			this.vStream.readBytes(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Same chunked loop as readData but discards the bytes, keeping the stream aligned on the next
	 * command.
	 */
	private void skipData(int dataLength) throws Exception {
		if (dataLength < 0) {
			throw new IOException("Invalid data length: " + dataLength);
		}
		byte[] buf = new byte[Math.min(dataLength, BUFFER_SIZE)];
		int remaining = dataLength;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			this.vStream.readBytes(buf, 0, n);
			remaining -= n;
		}
	}

	private void printData(byte[] data) {
		ReceiverViewActivity.getInstance().doPrint(data);
	}
	/**
	 * Sends a carriage return byte followed by a space to the printer.
	 */
	private void printCR() {
		byte[] d = new byte[2];
		d[0] = 0xd;
		d[1] = 0x20;
		ReceiverViewActivity.getInstance().doPrint(d);
	}

	/**
	 * The payload is consumed so the next command starts at the right byte; the photo search
	 * itself runs later on the handler's thread.
	 */
	void serchAndUploadPhoto() throws Exception {
		int dataLength = (int) this.vStream.readInt4();
		if (dataLength != 0) {
			skipData(dataLength);
		}
		Message msg = new Message();
		msg.what = WHAT_SERCHANDUPLOADPHOTO;
		xmcgHandler.sendMessage(msg);
	}

	void takeAndUploadPhoto() throws Exception {
		int dataLength = (int) this.vStream.readInt4();
		if (dataLength != 0) {
			skipData(dataLength);
		}
		Message msg = new Message();
		msg.what = WHAT_TAKEANDUPLOADPHOTO;
		xmcgHandler.sendMessage(msg);
	}

	/**
	 * The sub-command is read here, so each sub-handler starts at the 4-byte length.
	 */
	void processTakePhotoCmd() throws Exception {
		int subCmd = (int) this.vStream.readInt2();
		Log.i("aa", "subCmd:" + subCmd);
		switch (subCmd) {
		case C_TAKEPHOTO_PHOTODATA_COMPLETE:
			Log.i("aa", "C_TAKEPHOTO_PHOTODATA_COMPLETE");
			// The payload is not used. It is skipped only to keep the stream aligned.
			int dataLength = (int) this.vStream.readInt4();
			if (dataLength != 0) {
				skipData(dataLength);
			}
			break;
		case C_TAKEPHOTO_TAKEANDUPLOADPHOTO:
			Log.i("aa", "C_TAKEPHOTO_TAKEANDUPLOADPHOTO");
			takeAndUploadPhoto();
			break;
		case C_TAKEPHOTO_SERCHPHOTO:
			Log.i("aa", "C_TAKEPHOTO_SERCHPHOTO");
			serchAndUploadPhoto();
			break;
		default:
			Log.i("aa", "unknown");
			break;
		}
	}

	/**
	 * Only sub-command 1 is handled; the activity then writes the saved data via the handler.
	 */
	private void processUpload() throws Exception {
		int subCmd = (int) this.vStream.readInt2();
		Log.i("aa", "subCmd:" + subCmd);
		switch (subCmd) {
		case C_SAVEDATA_SAVEDATA:
			int dataLength = (int) this.vStream.readInt4();
			if (dataLength != 0) {
				skipData(dataLength);
			}
			Message msg = new Message();
			msg.what = WHAT_SAVEDATA;
			xmcgHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	private void processGPSInfo() throws Exception {
		int subCmd = (int) this.vStream.readInt2();
		switch (subCmd) {
		case C_GETGPSPOSITION_GETGPSPOSITION:
			int dataLength = (int) this.vStream.readInt4();
			if (dataLength != 0) {
				skipData(dataLength);
			}
			Message msg = new Message();
			msg.what = WHAT_GETGPSPOSITION;
			xmcgHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * A null location is sent as 0.0, 0.0. Each coordinate is rounded to two decimals, written as
	 * 8 big-endian bytes and then reversed to little-endian, so the length field is 16. For
	 * example, longitude 116.3974 becomes 116.40 before encoding. The packet is handed to the
	 * handler rather than written here.
	 */
	public void writeGPS(Location location) {
		double lon = 0d;
		double lat = 0d;
		if (location != null) {
			lon = location.getLongitude();
			lat = location.getLatitude();
		}
		lon = fix2double(lon);
		lat = fix2double(lat);
		byte[] lonByts = double2bytes(lon);
		byte[] latByts = double2bytes(lat);
		lonByts = convertByts(lonByts);
		latByts = convertByts(latByts);
		int lenWrite = lonByts.length + latByts.length;
		byte[] lenByts = Util.int2bytes4(lenWrite);
		byte[] cmdByts = Util.int2bytes4(C_GETGPSPOSITION);
		byte[] subcmdByts = Util.int2bytes2(C_GETGPSPOSITION_GETGPSPOSITION);
		// 1 marks the reply as successful.
		byte[] successByts = { 1 };
		byte[] data = { 114 };
		data = Util.addByts(data, cmdByts);
		data = Util.addByts(data, subcmdByts);
		data = Util.addByts(data, successByts);
		data = Util.addByts(data, lenByts);
		data = Util.addByts(data, lonByts);
		data = Util.addByts(data, latByts);

		Message msg = new Message();
		msg.what = WHAT_WRITEGPSPOSITION;
		msg.obj = data;
		xmcgHandler.sendMessage(msg);
	}

	/**
	 * Returns a reversed copy of the input; an empty array gives an empty array.
	 */
	byte[] convertByts(byte[] in) {
		int len = in.length;
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			len--;
			out[len] = in[i];
		}
		return out;
	}

	/**
	 * Remembers the name for the completion message and replies to sub-command 4 with the name
	 * bytes in the platform default charset.
	 */
	public void writePhotoName(String name) {
		photoName = name;
		byte[] nameByts = name.getBytes();
		int len = nameByts.length;
		byte[] lenByts = Util.int2bytes4(len);
		byte[] cmdByts = Util.int2bytes4(C_TAKEPHOTO);
		byte[] subcmdByts = Util.int2bytes2(C_TAKEPHOTO_TAKEANDUPLOADPHOTO);
		byte[] successByts = { 1 };
		byte[] data = { 114 };
		data = Util.addByts(data, cmdByts);
		data = Util.addByts(data, subcmdByts);
		data = Util.addByts(data, successByts);
		data = Util.addByts(data, lenByts);
		data = Util.addByts(data, nameByts);
		vStream.writeBytes(data, 0, data.length);
	}

	/**
	 * Same packet as writePhotoName but tagged with the search sub-command 5.
	 */
	public void writePhotoName2(String name) {
		photoName = name;
		byte[] nameByts = name.getBytes();
		int len = nameByts.length;
		byte[] lenByts = Util.int2bytes4(len);
		byte[] cmdByts = Util.int2bytes4(C_TAKEPHOTO);
		byte[] subcmdByts = Util.int2bytes2(C_TAKEPHOTO_SERCHPHOTO);
		byte[] successByts = { 1 };
		byte[] data = { 114 };
		data = Util.addByts(data, cmdByts);
		data = Util.addByts(data, subcmdByts);
		data = Util.addByts(data, successByts);
		data = Util.addByts(data, lenByts);
		data = Util.addByts(data, nameByts);
		vStream.writeBytes(data, 0, data.length);
	}

	/**
	 * Appends rather than replaces, so callers clear bytsList first. A 10000-byte photo gives get
	 * = 2 full chunks of 4056 and mod = 1888 in a third chunk; an empty photo adds nothing.
	 */
	private void initBytsList(byte[] bytsPhoto) {
		int mod = bytsPhoto.length % BUFFER_SIZE;
		int get = (int) (bytsPhoto.length / BUFFER_SIZE);
		for (int i = 0; i < get; i++) {
			byte[] temp = new byte[BUFFER_SIZE];
			System.arraycopy(bytsPhoto, i * BUFFER_SIZE, temp, 0, BUFFER_SIZE);
			bytsList.add(temp);
		}
		// 将余下的byts包起来
		if (mod != 0) {
			byte[] temp = new byte[mod];
			System.arraycopy(bytsPhoto, get * BUFFER_SIZE, temp, 0, mod);
			bytsList.add(temp);
		}
	}

	/**
	 * Loads the whole file named by photoName into memory and chunks it. Read errors are only
	 * logged, which leaves bytsList with whatever was added before the failure.
	 */
	void initBytsListFromStream() {
		int len = 0;
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(photoName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] byts = new byte[BUFFER_SIZE];
			while ((len = inputStream.read(byts)) != -1) {
				out.write(byts, 0, len);
			}
			initBytsList(out.toByteArray());
		} catch (Exception e) {
			Log.e(tag, e.toString());
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(tag, e.toString());
				}
		}
	}

	/**
	 * The length counts the 4-byte position field as well as the chunk, so total = chunk length +
	 * 4. Because every chunk but the last is full-size, page * BUFFER_SIZE is the chunk's offset
	 * in the photo; page 2 starts at 8112.
	 */
	private void writePhotoPackage(int page) {
		byte[] patch = bytsList.get(page);
		int total = patch.length + 4;
		int pos = page * BUFFER_SIZE;
		byte[] lenByts = Util.int2bytes4(total);
		byte[] posByts = Util.int2bytes4(pos);
		byte[] cmdByts = Util.int2bytes4(C_TAKEPHOTO);
		byte[] subcmdByts = Util.int2bytes2(C_TAKEPHOTO_PHOTODATA);
		byte[] successByts = { 1 };
		byte[] data = { 114 };
		data = Util.addByts(data, cmdByts);
		data = Util.addByts(data, subcmdByts);
		data = Util.addByts(data, successByts);
		data = Util.addByts(data, lenByts);
		data = Util.addByts(data, posByts);
		data = Util.addByts(data, patch);
		vStream.writeBytes(data, 0, data.length);
	}

	/**
	 * Splits the photo into packages, sends each one and then the completion
	 * message.
	 * 
	 * @param bytsPhoto photo data
	 */
	public void writePhoto(byte[] bytsPhoto) {
		// Clearing first stops chunks of an earlier photo being resent.
		bytsList.clear();
		initBytsList(bytsPhoto);
		for (int i = 0; i < (bytsList.size()); i++) {
			writePhotoPackage(i);
		}
		finishWritePhoto();
	}

	/**
	 * Unlike the other replies, the success byte here is 0 from the zeroed array; the payload is
	 * the remembered photo name.
	 */
	private void finishWritePhoto() {
		byte[] nameByts = photoName.getBytes();
		int len = nameByts.length;
		byte[] lenByts = Util.int2bytes4(len);
		byte[] cmdByts = Util.int2bytes4(C_TAKEPHOTO);
		byte[] subcmdByts = Util.int2bytes2(C_TAKEPHOTO_PHOTODATA_COMPLETE);
		byte[] successByts = new byte[1];
		byte[] data = { 114 };
		data = Util.addByts(data, cmdByts);
		data = Util.addByts(data, subcmdByts);
		data = Util.addByts(data, successByts);
		data = Util.addByts(data, lenByts);
		data = Util.addByts(data, nameByts);
		vStream.writeBytes(data, 0, data.length);
	}

	/**
	 * Formats with Locale.US so the decimal separator is a period that Double.valueOf can parse;
	 * 1.005 may come out as 1.00 or 1.01 depending on its binary value.
	 */
	double fix2double(double doub) {
		NumberFormat formater = DecimalFormat.getInstance(Locale.US);
		formater.setMaximumFractionDigits(2);
		formater.setMinimumFractionDigits(2);
		String str = formater.format(doub);
		return Double.valueOf(str);
	}

	/**
	 * Returns {0, 0, 0} when the GPS provider has no last known fix; otherwise longitude, latitude
	 * and altitude rounded to two decimals.
	 */
	private double[] getLonLatAlt() {
		double[] lonLatAlt = new double[3];
		LocationManager locationManager = (LocationManager) ReceiverViewActivity
				.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			NumberFormat formater = DecimalFormat.getInstance();
			formater.setMaximumFractionDigits(2);
			formater.setMinimumFractionDigits(2);
			double lon = location.getLongitude();
			double lat = location.getLatitude();
			double alt = location.getAltitude();
			String lonString = formater.format(lon);
			String latString = formater.format(lat);
			String altString = formater.format(alt);
			lonLatAlt[0] = Double.valueOf(lonString);
			lonLatAlt[1] = Double.valueOf(latString);
			lonLatAlt[2] = Double.valueOf(altString);
		}
		return lonLatAlt;
	}

	/**
	 * DataOutputStream writes the double as 8 big-endian bytes; byteRet stays null only if
	 * writeDouble throws.
	 */
	private static byte[] double2bytes(double d) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] byteRet = null;
		try {
			dos.writeDouble(d);
			byteRet = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (IOException e) {
			// not expected for an in-memory stream
		}
		return byteRet;
	}

	/**
	 * Any other command value is ignored, and nothing more is read for it.
	 */
	protected void processCommand() throws Exception {
		this.vStream.readByte();// class
		int cmd = this.vStream.readInt4();
		Log.i("aa", "command:" + cmd);
		switch (cmd) {
		case C_TAKEPHOTO:
			processTakePhotoCmd();
			break;
		case C_GETGPSPOSITION:
			processGPSInfo();
			break;
		case C_SAVEDATA:
			processUpload();
			break;
		case C_PRINT:
			processPrint();
			break;
		
		default:
			break;
		}
	}

	/**
	 * The cast requires the stack's winstation driver to be an ICA30WinstationDriver;
	 * hasXmcgDataToWrite depends on wd being set here first.
	 */
	public void setStack(ICAStack stack) {
		wd = (ICA30WinstationDriver) stack.getWinstationDriver();
		super.setStack(stack);
	}

	public boolean hasXmcgDataToWrite() {
		return wd.hasXmcgDataToWrite();

	}

	public void initialize(ReadableICAProfile profile) throws ModuleException {
	}
}
