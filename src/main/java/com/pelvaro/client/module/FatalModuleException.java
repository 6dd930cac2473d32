/*
 * Carries a failure cause together with the ICAModule that raised it, also tagged Fatal.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.util.Fatal;

public class FatalModuleException extends ModuleException implements Fatal {
	public FatalModuleException(final Throwable reason, final ICAModule initiator) {
		super(reason, initiator);
	}	
}
