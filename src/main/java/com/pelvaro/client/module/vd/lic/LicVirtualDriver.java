/*
 * Reads license-channel packets, each with four unsigned 16-bit header fields, and passes the
 * result to the UI through appValues and ReceiverViewActivity. A completion packet closes the
 * progress dialog and cancels the timeout timer. An error packet carries a 4-byte code: a zero
 * code cancels the second timer, codes from -3 to 1 store -2, and any other code is stored and
 * announced to the activity with message 2.
 */
package com.pelvaro.client.module.vd.lic;

import android.os.Message;
import android.util.Log;

import com.pelvaro.client.global.appValues;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.session.ICAStack;

import java.io.EOFException;
import java.io.IOException;

/**
 * Virtual driver for the license channel.
 */
public final class LicVirtualDriver extends VirtualDriver {
	private static VirtualDriverParameters LIC_MODULE_PARAMETERS = new VirtualDriverParameters("Lic", 1/* moduleVersion */,
			1, "CFLIC", 256, 0, 0);

	static boolean bError=false;
	VirtualStream getVStream(){
		return vStream;
	}
	public LicVirtualDriver() {
		super(LIC_MODULE_PARAMETERS);
	}

	@Override
	public void initialize(ReadableICAProfile profile) {
		vStream = getVStream();
	}
	

	ICAStack stack;

	@Override
	public void setStack(ICAStack stck) {
		super.setStack(stck);
		stack = stck;
	}

	@Override
	protected final void driverShutdown() {
		Log.d("LIC","driverShutdown");
		if (terminatedFatally()) {
			if (stack.getDisplayMode() == 2) {
				stack.toggleDisplayMode();
			}
		}
	}
	
	
	public void setMsgCode(int lic) {
		appValues.setID(lic);
	}

	/**
	 * The header is 8 bytes, and uFunc is read only to move past it.
	 */
	protected void getUInt() throws EOFException{
		
		int uType=vStream.readUInt2();
		vStream.readUInt2();		//uFunc, not used
		int uDataLen=vStream.readUInt2();
		int uRetVal=vStream.readUInt2();
		
		Log.d("LIC"," 0 --, uType = "+ Integer.toString(uType)+", uRetVal = "+Integer.toString(uRetVal)+", uDataLen = "+Integer.toString(uDataLen)+", uRetVal = "+Integer.toString(uRetVal));
		Log.d("LIC","bError = "+bError);
		// Type 1 with a zero return value and no data marks the license service as finished or
		// cancelled.
		if((uType==1) && (uRetVal==0) && (uDataLen==0) && (uRetVal==0))
		{
			//完成或取消了license服务，取消超时计时器
			
			if(ReceiverViewActivity.progress!=null && ReceiverViewActivity.progress.isShowing()){
				ReceiverViewActivity.progress.dismiss();
			}
			if(ReceiverViewActivity.getInstance().mTimer!=null){
				ReceiverViewActivity.getInstance().mTimer.cancel();
			}
		}
		else if((uType==0) && (uRetVal==0)&&(uDataLen>0)&&(uRetVal==0))
		{
			
			//字符串，是错误信息
			int retCode = vStream.readInt4();				//错误码
			
			Log.d("LIC","retCode = "+Integer.toString(retCode));
			if (retCode!= 0){
				String str=vStream.readString(0, uDataLen);
				str.trim();
			
				
				// Nonzero codes in -3..1 all become -2, with no message sent; for example, retCode
				// 5 is stored as 5 and a message with what = 2 is posted to the activity handler.
				if((retCode<=1)&&(retCode>=-3)){
					
					appValues.setID(-2);
				}else{
					setMsgCode(retCode);
					Message message = new Message();
					message.what=2;
					ReceiverViewActivity.mHandler.sendMessage(message);
				}
			}else{
				
				/*收到的错误码为零，取消超时计时器*/
				if(ReceiverViewActivity.getInstance().mTimer1!=null)
					ReceiverViewActivity.getInstance().mTimer1.cancel();
			}
		}
		Log.d("LIC","appValues.setID = "+appValues.getID());
	}
	
	
	

	/**
	 * Each call reads and handles one packet.
	 */
	@Override
	protected void processCommand() throws IOException {
		Log.d("LIC","----processCommand()");
		if (vStream == null)
			vStream = getVStream();
		getUInt();
	}



	
	
	

}
