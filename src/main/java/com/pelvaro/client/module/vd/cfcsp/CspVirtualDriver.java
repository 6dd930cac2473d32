/*
 * Reassembles requests that arrive over the virtual channel in numbered parts. Each part has a
 * 32-byte header of eight 4-byte integers followed by dwLen payload bytes. When the last part
 * arrives, the joined payload goes to the native CfTFProcess, and its output is split into parts
 * of up to 4096 bytes and written back, each with its own header. InBuffer, nextPartNo and
 * expectedTotalNo keep the state of the current message across processCommand calls, so parts must
 * arrive in order, one per call.
 */
package com.pelvaro.client.module.vd.cfcsp;

import android.os.Environment;
import android.util.Log;

import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.session.ICAStack;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class CspVirtualDriver extends VirtualDriver {

	private static VirtualDriverParameters CSP_MODULE_PARAMETERS = new VirtualDriverParameters("Csp", 1/* moduleVersion */, 4, "CFCSP1", 1024*128, 0, 0);

	static boolean bError=false;
	VirtualStream getVStream(){
		return vStream;
	}
	/**
	 * Payload bytes collected so far for the current message; null when no message is in progress
	 * or after a part arrived out of sequence.
	 */
	private ArrayList<Byte> InBuffer;
	/**
	 * Part number the next accepted part must carry; starts at 1 and goes up after each accepted
	 * part.
	 */
	private int nextPartNo;
	/**
	 * Part count announced by part 1; every later part of the same message must repeat it.
	 */
	private int expectedTotalNo;
	
	public CspVirtualDriver() {
		super(CSP_MODULE_PARAMETERS);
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
		if (terminatedFatally()) {
			if (stack.getDisplayMode() == 2) {
				stack.toggleDisplayMode();
			}
		}
	}

	protected void getData() throws EOFException{
		Log.i("shibo", "ddddddddddddddddddddddddddddddddddd");
		VDHEAD rHead = new VDHEAD();
		
		int i;
		rHead.uType=vStream.readInt4();   		//byte 0 ~ 3
		rHead.uFunc = vStream.readInt4();		//byte 4 ~ 7
		rHead.uLen = vStream.readInt4();		//byte 8 ~ 11
		rHead.fRetReq= vStream.readInt4();		//byte 12~ 15
		rHead.uTotalNo=vStream.readInt4();		//byte 16~ 19
		rHead.uPartNo=vStream.readInt4();		//byte 20~ 23
		rHead.dwLen=vStream.readInt4();			//byte 24~ 27
		rHead.dwRetVal=vStream.readInt4();		//byte 28~ 31
		
		// A part numbered 1 always starts a new message and discards any partial one.
		if (rHead.uPartNo==1){
			InBuffer=new ArrayList<Byte>();
			nextPartNo=1;
			expectedTotalNo=rHead.uTotalNo;
		}
		
		// Example: after parts 1 and 2 of 3, nextPartNo is 3, so a repeated part 2 fails the check
		// and drops the buffer; parts are then ignored until a new part 1 arrives.
		boolean inSequence = InBuffer != null
				&& rHead.uTotalNo >= 1
				&& rHead.uTotalNo == expectedTotalNo
				&& rHead.uPartNo == nextPartNo
				&& rHead.uPartNo <= rHead.uTotalNo;
		if (!inSequence) {
			InBuffer = null;
		}
		
		// The payload is read even when it is discarded, so the stream stays positioned at the
		// next header.
		for(i=0;i<rHead.dwLen;i++){
			
			byte b = vStream.readByte();
			if (inSequence) {
				InBuffer.add(b);
			}
			
		}
		if (!inSequence) {
			return;
		}
		nextPartNo++;
		// On the final part the boxed list is copied into a byte[] and the buffer is cleared
		// before the native call.
		if (rHead.uPartNo==rHead.uTotalNo){
			int Listlen=InBuffer.size();
			Log.i("shibo", "ccccccccccccccccccccccccccccc");
			Byte[] allbuf_B = InBuffer.toArray(new Byte[Listlen]);
			
			byte[] allbuf_b=new byte[Listlen];
			for(i=0;i<Listlen;i++){
				allbuf_b[i] = allbuf_B[i];
			}
			InBuffer = null;
			Log.i("lenth","12313213 ");
			
			Log.i("lenth","sdfdsfw213213213 ");
			byte[] pDataOut_b = CfTFProcess(allbuf_b);
			Log.i("lenth","after bbbbbb ");
			Byte[] pDataOut_B = new Byte[pDataOut_b.length];
			Log.i("lenth","length ==    " + Integer.toString(pDataOut_b.length));
			
			for(int j=0;j<pDataOut_b.length;j++){
				pDataOut_B[j] = pDataOut_b[j];
			}						//复制数据
			
			int OutDateLen=pDataOut_B.length;
			Log.i("lenth","11111111 length ==    " +Integer.toString(OutDateLen));
			SendOutDate(pDataOut_B, OutDateLen);
		}
		
		
		
		
		
	}
	/**
	 * Example: OutLen 10000 gives 10000/4096 = 2 with remainder 1808, so 3 parts of 4096, 4096 and
	 * 1808 bytes. OutLen 8192 gives remainder 0, so 2 full parts and LastPartLen becomes 4096.
	 * OutLen 0 gives uTotalNo 0, and nothing is sent.
	 */
	private void SendOutDate(Byte[] pOutData, int OutLen) throws EOFException{
		
		Log.i("shibo", "ddddddddddddddddddddddddddddddddddd");
		// Only uTotalNo, uPartNo, dwLen and uLen are set below, so uType, uFunc, fRetReq and
		// dwRetVal go out as 0, the default for int fields; one header object is reused for every
		// part.
		VDHEAD retHead = new VDHEAD();
		int Max_Data=1024*4;				//定义数据包的最大长度（减去消息头的长度）
		int LastPartLen=OutLen % Max_Data;
		
		retHead.uTotalNo=OutLen/Max_Data;
		if (LastPartLen>0){
			retHead.uTotalNo++;			//总包数
		} else {
			LastPartLen=Max_Data;		//最后一个包是满包
		}
		
		if (retHead.uTotalNo<1){
			return;
		}
		
		for (int i=1; i<=retHead.uTotalNo ; i++){
			retHead.uPartNo=i;
			
			if (retHead.uPartNo==retHead.uTotalNo){
				retHead.dwLen=LastPartLen;         
				retHead.uLen=LastPartLen + 32;           //消息头32个byte + 从第32个byte开始的数据内容长度
				Byte[] pOutBuffer = new Byte[retHead.uLen];   //消息头加数据内容的缓冲区
				CopyHeadtoArray(pOutBuffer,retHead);     //本缓冲区包括消息头
				// Part i takes its data from offset (i-1)*4096 of pOutData and places it right
				// after the 32-byte header.
				System.arraycopy(pOutData, (i-1)*Max_Data, pOutBuffer, 32, LastPartLen);//将数据内容加入pOutBuffer中
				
				byte[] pOutBuffer_b=new byte[retHead.uLen];
				for(int j=0;j<retHead.uLen;j++){
					pOutBuffer_b[j] = pOutBuffer[j];
				}
				vStream.writeBytes(pOutBuffer_b, 0, retHead.uLen);//发送消息
				
			}else {
				retHead.dwLen=Max_Data;             //数据包长度（不包括消息头）
				retHead.uLen=Max_Data + 32;         //包括消息头的长度
				Byte[] pOutBuffer = new Byte[retHead.uLen];
				CopyHeadtoArray(pOutBuffer,retHead);
				System.arraycopy(pOutData, (i-1)*Max_Data, pOutBuffer, 32, Max_Data);
				
				byte[] pOutBuffer_b=new byte[retHead.uLen];
				for(int j=0;j<retHead.uLen;j++){
					pOutBuffer_b[j] = pOutBuffer[j];
				}
				vStream.writeBytes(pOutBuffer_b, 0, retHead.uLen);
				Log.i("shibo", "hahhahhahahahh");
			}
		}
	}

	/**
	 * Writes the eight header fields at the same offsets that getData reads them from, 4 bytes
	 * each.
	 */
	private void CopyHeadtoArray(Byte[] buffer,VDHEAD head) throws EOFException{
		
		Log.i("shibo", "ddddddddddddddddddddddddddddddddddd");
		System.arraycopy(Int2Byte(head.uType), 0, buffer, 0, 4);
		System.arraycopy(Int2Byte(head.uFunc), 0, buffer, 4, 4);
		System.arraycopy(Int2Byte(head.uLen), 0, buffer, 8, 4);
		System.arraycopy(Int2Byte(head.fRetReq), 0, buffer, 12, 4);
		
		System.arraycopy(Int2Byte(head.uTotalNo), 0, buffer, 16, 4);
		System.arraycopy(Int2Byte(head.uPartNo), 0, buffer, 20, 4);
		System.arraycopy(Int2Byte(head.dwLen), 0, buffer, 24, 4);
		System.arraycopy(Int2Byte(head.dwRetVal), 0, buffer, 28, 4);
		
		
		
	}
	
	/**
	 * Splits num into 4 bytes with the low byte first; for example, 0x01020304 becomes 04 03 02
	 * 01.
	 */
	private Byte[] Int2Byte(int num){
		Byte[] b = new Byte[4];
		for(int i=0;i<4;i++){
			b[0] = (byte) (num & 0xff);
            b[1] = (byte) ((num >> 8) & 0xff);
            b[2] = (byte) ((num >> 16) & 0xff);
            b[3] = (byte) (num >>> 24);
		}
		return b;
	}
	

	/**
	 * Each call handles exactly one incoming part.
	 */
	@Override
	protected void processCommand() throws IOException {
		if (vStream == null)
			vStream = getVStream();
		getData();
	}

	/**
	 * Builds an integer from num bytes of Data starting at slen, with the first byte most
	 * significant; for example, bytes 01 02 give 0x0102 = 258. If the copy throws, the buffer
	 * stays zero and the result is 0.
	 */
	public int readDunkData(byte[] Data,int slen,int num){
		byte[] buffer=new byte[1024];
		int i;
		int n=0;
		try{
			System.arraycopy(Data, slen,buffer, 0, num);
		}catch(Exception e){
			
		}
		for(i=0;i<num;i++){
			n <<= 8;
			int temp = buffer[i] & 0xff;
			n |= temp;
		}
		return n;
	}
	
	/**
	 * Appends len bytes of buf to a fixed file under /sdcard/, creating the directory and the file
	 * if needed; does nothing but log when external storage is not mounted, and prints any error.
	 */
	private void writeCspBufLog(byte[] buf, int len) {
		
		if (!Environment.getExternalStorageState().equals(
				  android.os.Environment.MEDIA_MOUNTED))   //判断sd卡是否存在
				{
			Log.i("shibo", "aaaaaaaaaaaaaaaaaaaaaaaaadddddddddddddddddddddd");
				}
		else {
		
		
		 try {   
			 	String pathName = "/sdcard/";
			 	String fileName = "11111111111cert.bin";
			 	File path = new File(pathName);  
			 	File file = new File(pathName + fileName);  
			 	
			 
			 	if( !path.exists()) {                                                               //判断文件夹是否存在，不存在则建立空目录  
			 		path.mkdir();  
			 	}  
			 	if( !file.exists()) {
			 		file.createNewFile();
			 	}
			 	
			 	FileOutputStream stream = new FileOutputStream(pathName + fileName,true);

			 	stream.write(buf,0,len);
			 	stream.close();
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
		
		}
	}
	
	public native byte[] CfTFProcess(byte[] pDataIn);
	
	static {
		// Both native libraries are loaded when the class loads, before CfTFProcess can be called.
		System.loadLibrary("ga_sdvpnapi");
		System.loadLibrary("CfTF2CSP");
	}

}
