package com.pelvaro.client.module.vd;

// A virtual driver that uses delay flow control.
public interface FlowDelayUser {

	int getDelayTime();
}
