package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ModuleException;

/**
 * Signals that an error has occurred in a <code>VirtualDriver</code>
 * module.
 * 
 * @see com.pelvaro.client.module.vd.VirtualDriver
 * 
 */
public class VirtualDriverException extends ModuleException {
	/**
	 * Passes the cause and the failing driver to ModuleException.
	 */
	public VirtualDriverException(Throwable e, VirtualDriver vd) {
		super(e, vd);
	}
}
