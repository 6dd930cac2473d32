package com.pelvaro.client.util;

// An int holder whose value can change; equal to any MutableInt holding the same value.
public final class MutableInt
{
	private int value;

	public MutableInt(int value)
	{
		this.value = value;
	}

	public int intValue()
	{
		return value;
	}

	public void setIntValue(int value)
	{
		this.value = value;
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof MutableInt) && ((MutableInt) obj).value == value;
	}

	public int hashCode()
	{
		return value;
	}
}
