package com.pelvaro.client.util;

// Pairs an object with a number (an index or an offset).
public class NumberedObject
{
	public final int number;
	public final Object object;

	public NumberedObject(int number, Object object)
	{
		this.number = number;
		this.object = object;
	}
}
