package com.pelvaro.client.util;

// Marks an exception whose message is shown to the user without technical details.
public interface NoDetails
{
}
