package com.pelvaro.client.module;

// A module that passes its inbound data on to a DataConsumer.
public interface DataProvider {

    void setDataConsumer(DataConsumer consumer);
}
