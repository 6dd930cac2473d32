package com.pelvaro.client.module.vd;

// A virtual driver that uses the client drive mapping accelerator flow control.
public interface FlowCdmUser {

	int getMaxWindowSize();

	int getMaxByteCount();

	int getMaxWindowSize2();

	int getMaxByteCount2();
}
