/*
 * Lets a component accept a new display resolution given as a CtxDimension.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.graphics.CtxDimension;

public interface ResolutionChanger {

	public void setResolution(CtxDimension r);
}
