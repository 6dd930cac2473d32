package com.pelvaro.client.module.vd.twi;

// Receives the seamless window events of the TWI channel.
public interface TWIEventListener {
}
