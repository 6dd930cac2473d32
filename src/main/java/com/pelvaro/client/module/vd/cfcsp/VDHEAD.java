package com.pelvaro.client.module.vd.cfcsp;

/**
 * Message header of eight ints, 32 bytes on the wire, in field order.
 */
class VDHEAD {

	public int uType;			//本消息包的类型ID
	public int uFunc;			//功能ID
	public int uLen;/* 该消息数据总长度(包括消息头) */
	public int fRetReq;/* 该消息是否要对方返回信息 */
	
	public int uTotalNo;	/* 总包数 */
	public int uPartNo;		/* 第几个包 */
	public int dwLen;/* 本数据包中数据长度（不包括消息头） */
	public int dwRetVal;/* 通信返回值 */
	
	
}
