/*
 * Marks a virtual driver failure as fatal by adding the Fatal marker.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.util.Fatal;

public class FatalVirtualDriverException extends VirtualDriverException implements Fatal
{
	public FatalVirtualDriverException(Throwable e, VirtualDriver vd)
	{
		super(e, vd);
	}
}
