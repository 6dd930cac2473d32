package com.pelvaro.client.module.vd;

// A virtual driver that uses acknowledgement (window) flow control.
public interface FlowAckUser {

	int getMaxWindowSize();

	int getWindowSize();

	int getMaxWindowSize2();

	int getWindowSize2();
}
