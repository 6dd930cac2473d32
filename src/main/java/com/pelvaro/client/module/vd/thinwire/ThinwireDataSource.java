package com.pelvaro.client.module.vd.thinwire;

// An external source of thinwire drawing data.
public interface ThinwireDataSource {
}
