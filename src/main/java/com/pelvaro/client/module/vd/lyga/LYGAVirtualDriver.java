/*
 * Sends browser navigation requests (home page, forward, back) over the driver's virtual stream,
 * each as one frame written in a single writeBytes call. Each constructor call stores the new
 * instance in a public static field. initialize and processCommand do nothing, so incoming data is
 * not handled here. The three senders build the same frame shape and differ only in the operation
 * code and the reserved byte.
 */
package com.pelvaro.client.module.vd.lyga;

import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.xmcg.photo.Util;

public class LYGAVirtualDriver extends VirtualDriver {
	public static final int C_BROWSEROPERATOR = 0x51; /* browser operator */
	public static final int C_BROWSEROPERATOR_HOMEPAGE = 0x01;
	public static final int C_BROWSEROPERATOR_FORWARD = 0x02; 
	public static final int C_BROWSEROPERATOR_BACKWARD = 0x03;
	
	private static final VirtualDriverParameters c_params = new VirtualDriverParameters("LYGA Virtual Driver",
		1, 4, "LYGAPRO",
		131072, 1,
		0);
	/**
	 * Set by every constructor call, so it holds the most recently constructed driver, and stays
	 * null until one is built.
	 */
	public static LYGAVirtualDriver s_lygaVD = null;
	String TAG="LYGAVirtualDriver";
	public LYGAVirtualDriver()
	{
	    super(c_params);
	    s_lygaVD = this;
	}
	
	public void initialize(ReadableICAProfile profile) throws ModuleException {
	    }

	protected void processCommand() throws Exception {
	}
	
	public void homePage() {
		// Frame order is marker byte, operator id, operation code, reserved byte, then a zero
		// length field, so no payload follows.
		byte[] length =Util.int2bytes4(0);
		byte[] id = Util.int2bytes4(C_BROWSEROPERATOR);
        byte[] vers = Util.int2bytes2(C_BROWSEROPERATOR_HOMEPAGE);
        // Home page frames carry 0x03 here, while forward and backward frames carry 0x01.
        byte[] reserved = new byte[]{(byte)0x03};
        byte[] gUID = new byte[1];
        gUID[0] = (byte)0x72; // leading 'r' marker byte
		// Each addByts result is reassigned, so the frame grows by appending in exactly this
		// order.
		gUID = Util.addByts(gUID, id);
		gUID = Util.addByts(gUID, vers);
		gUID = Util.addByts(gUID, reserved);
		gUID = Util.addByts(gUID, length);
        vStream.writeBytes(gUID, 0, gUID.length);
	}
	public void forward() {
		byte[] length =Util.int2bytes4(0);
		byte[] id = Util.int2bytes4(C_BROWSEROPERATOR);
        byte[] vers = Util.int2bytes2(C_BROWSEROPERATOR_FORWARD);
        byte[] reserved = new byte[]{(byte)0x01};
        byte[] gUID = new byte[1];
        gUID[0] = (byte)0x72; // leading 'r' marker byte
		gUID = Util.addByts(gUID, id);
		gUID = Util.addByts(gUID, vers);
		gUID = Util.addByts(gUID, reserved);
		gUID = Util.addByts(gUID, length);
        vStream.writeBytes(gUID, 0, gUID.length);
	}
	
	/**
	 * Builds the same frame as forward except for the operation code C_BROWSEROPERATOR_BACKWARD.
	 */
	public void backward() {
		byte[] length =Util.int2bytes4(0);
		byte[] id = Util.int2bytes4(C_BROWSEROPERATOR);
        byte[] vers = Util.int2bytes2(C_BROWSEROPERATOR_BACKWARD);
        byte[] reserved = new byte[]{(byte)0x01};
        byte[] gUID = new byte[1];
        gUID[0] = (byte)0x72; // leading 'r' marker byte
		gUID = Util.addByts(gUID, id);
		gUID = Util.addByts(gUID, vers);
		gUID = Util.addByts(gUID, reserved);
		gUID = Util.addByts(gUID, length);
        vStream.writeBytes(gUID, 0, gUID.length);
	}
}
