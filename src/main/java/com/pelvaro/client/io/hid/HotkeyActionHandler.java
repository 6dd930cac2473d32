package com.pelvaro.client.io.hid;

/**
 * Handler for local hotkey actions offered by an HIDDispatcher (the Android dispatcher has none).
 */
public interface HotkeyActionHandler
{
}
