package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.io.net.ip.proxy.Proxy;

import java.util.Vector;

/**
 * This class represents a chain of proxy servers. When connecting to
 * a host, we may either have to go through one proxy, some set of
 * proxies, or some specific sequence of proxies in order to connect
 * to it. This class represents that sequence and the next step we
 * have to take.
 */
public final class ProxyChain{

	/**
	 * Per instance variables.
	 */
	final Vector layers = new Vector();
	/**
	 * Stays null until getProxies or reset; addLayer is allowed only while it is null.
	 */
	int[] currentProxy = null;
	boolean moreProxies = true;

	public ProxyChain()	{}


	/**
	 * Clone constructor
	 */
	private ProxyChain(final ProxyChain srcChain)
	{
			this();
			for (int i=0; i<srcChain.layers.size(); i++)
		{
				Proxy[] layer = (Proxy[]) srcChain.layers.get(i);
				// Only the arrays are copied; the Proxy objects are shared with the source chain.
				layers.add(layer.clone());
			}
	}



	public void reset() {
		this.currentProxy = new int[layers.size()];
		moreProxies = true;
	}

	public void addLayer(final Proxy[] p)
	{
		if (currentProxy != null)
			throw new IllegalStateException("Cannot add more layers now");
		// Null or empty layers are dropped, so every stored layer has an entry at index 0.
		if(p != null && p.length > 0)
			this.layers.addElement(p);
	}



	/**
	 * Get the current set of proxies.
	 */
	public Proxy[] getProxies() {
		if (!this.moreProxies)
			return null;
		if (currentProxy == null)
			reset();
		// One proxy per layer, chosen by that layer's current index.
		final Proxy[] retVal = new Proxy[layers.size()];
		for(int i=0; i<retVal.length; i++) {
			Proxy[] layer = getLayer(i);
			retVal[i] = layer[currentProxy[i]];
	}
		return retVal;
}



	/**
	 * Advance to the next combination of proxies, starting at the given
	 * layer and carrying over to lower layers when a layer is exhausted.
	 */
	public void skipProxy(int level) {
		// Works like an odometer and needs getProxies or reset first. With layer sizes 2 and 3,
		// skipProxy(1) moves [0,2] to [1,0]; from [1,2] every layer wraps, and moreProxies turns
		// false.
		if (level >= currentProxy.length)
			level = currentProxy.length - 1;
		if (this.moreProxies){
			while (level>=0) {
				currentProxy[level]++;
				if (currentProxy[level] < getLayer(level).length)
					break;
				currentProxy[level] = 0;
				level--;
			}
		}
		if (level < 0)
			this.moreProxies = false;
	}



	private Proxy[] getLayer(final int l) {
		return (Proxy[]) layers.elementAt(l);
	}


	@Override
	public Object clone() { return new ProxyChain(this); }

}
