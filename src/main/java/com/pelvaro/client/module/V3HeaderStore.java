package com.pelvaro.client.module;

/**
 * When compressing data in the V3 compression filter, there is the potential for
 * a header overflow. This occurs when there is more than one ICA header. The caches 
 * the header length into 10s, so that the pre-generation of the header is part of the
 * filtering methodology. This header is kept with the buffer, and only written upon
 * the next filter operation; Otherwise, the header would have to be recompiled twice.
 */
class V3HeaderStore {
	private static final int CAPACITY_INCREMENT = 10;
	private int headerPos;
	private byte[] header;	

	V3HeaderStore(byte[] header, int headerPos){
		this.header = header;
		this.headerPos = headerPos;
	}

	/**
	 * Ensure there is enough space for this many bytes.
	 * (Allocate in block sizes of 10 bytes.)
	 * @param spaceNeeded minimum space in the byte array as an absolute length
	 */
	void ensureSpace(int spaceNeeded){
		int currentLength = header.length - 1 - headerPos;
		int currentSpace = headerPos + 1;
		if (currentSpace < spaceNeeded){
			int growthBlocks = (spaceNeeded / CAPACITY_INCREMENT) + 1;
			byte[] temp = new byte[header.length + growthBlocks * CAPACITY_INCREMENT];
			int newHeaderPos = temp.length - currentLength - 1;
			int copyPos = temp.length - header.length;			
			System.arraycopy(header, 0, temp, copyPos, header.length);
			header = temp;
			headerPos = newHeaderPos;				
		}
	}
	
	byte[] getHeader(){
		return header;
	}
	
	int getHeaderPos(){
		return headerPos;
	}
	
	void setHeaderPos(int position){
		headerPos = position;
	}
}
