package com.pelvaro.client.util;

// An exception that carries a message in the user's language.
public interface UserLocalized
{
	public String getUserLocalizedMessage();
}
