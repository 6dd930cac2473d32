/*
 * Static helpers that join byte arrays, write integers as little-endian bytes and format integers
 * as uppercase hex of at least two digits.
 */
package com.pelvaro.client.module.vd.xmcg.photo;

public class Util {
	//合并字节数组
	public static byte[] addByts(byte[] byts1,byte[] byts2){
		// A null array throws NullPointerException; either array may be empty.
		int length1 = byts1.length;
		int length2 = byts2.length;
		byte[] byts = new byte[length1+length2];
		for(int i=0;i<length1;i++){
			byts[i] = byts1[i];
		}
		for(int i=0;i<length2;i++){
			byts[length1+i] = byts2[i];
		}
		return byts;
	}
	
	//整数转成4字节数组，低位在前
	public static byte[] int2bytes4(int n){
		//n <- [x1,x2,x3,x4]
		//byts <- [x4,x3,x2,x1]
		byte[] byts = new byte[]{ 
				(byte)((n) &  0xFF), 
				(byte)((n & 0xFF00) >> 8),
				(byte)((n & 0xFF0000) >> 16),
				(byte)((n & 0xFF000000)>>24)
		};
		// E.g. 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; after each shift the byte cast keeps
		// only the low 8 bits.
		return byts;
	}
	//双字节数
	public static byte[] int2bytes2(int n){
		byte[] byts = new byte[]{
				(byte)((n) &  0xFF), 
				(byte)((n & 0xFF00) >> 8)
		};
		// Only the low 16 bits are kept, e.g. 0x12345 gives {0x45, 0x23}.
		return byts;
	}
	//整数转16进制字符串的通用方法
	public static String to_hex_string(int d){
        String value = Integer.toHexString(d);  
        // Pads a single digit, e.g. 10 gives "a" and then "0A"; negative values come out as 8
        // digits.
        if(value.length() == 1) {  
            value = new StringBuilder().append('0').append(value).toString();  
        }  
        return value.toUpperCase();
   }
}
