/*
 * Turns key codes into ICA key values: codes at or above KeyEvent.getMaxKeyCode() plus
 * CITRIX_KEY_OFFSET carry an ICA key value directly, a few Android keys are mapped by a switch,
 * and every other code yields NOT_ICAKEY. WDInputDriverFilter sends mapped keys as special keys
 * and leaves NOT_ICAKEY keys to its character path.
 */
package com.pelvaro.client.module.wd.ica30;

import android.view.KeyEvent;

public class ICAKeyConverter {

	/**
	 * Gap above KeyEvent.getMaxKeyCode() where encoded key codes begin; getICAKey subtracts both
	 * to recover the ICA value.
	 */
	public static final int CITRIX_KEY_OFFSET = 10;
	
	/**
	 * Returned for any unmapped code; it differs from every ICA_ constant below, including the
	 * other negative ones.
	 */
	public static final short NOT_ICAKEY = -1;
	
	public static final short ICA_BACK_SPACE = 1;
	public static final short ICA_TAB = 2;
	public static final short ICA_ENTER = 3;
	public static final short ICA_SHIFT = 5;
	public static final short ICA_CONTROL = 4;
	public static final short ICA_ALT = 8;
    public static final short ICA_CAPS_LOCK = 10;
    public static final short ICA_ESCAPE = 0;
    /**
     * These two negative values are not sent as they are: WDInputDriverFilter sends INPUT_ON_OFF
     * as HANKAKU, or drops it, and sends EISU as CAPS_LOCK.
     */
    public static final short ICA_INPUT_ON_OFF = -3;
    public static final short ICA_EISU = -2;
	public static final short ICA_F1 = 11;
	public static final short ICA_F2 = 12;
	public static final short ICA_F3 = 13;
	public static final short ICA_F4 = 14;
	public static final short ICA_F5 = 15;
	public static final short ICA_F6 = 16;
	public static final short ICA_F7 = 17;
	public static final short ICA_F8 = 18;
	public static final short ICA_F9 = 19;
	public static final short ICA_F10 = 20;
	public static final short ICA_F11 = 35;
	public static final short ICA_F12 = 36;
	public static final short ICA_NUM_LOCK = 37;
	public static final short ICA_DELETE = 57;
	public static final short ICA_END = 58;
	public static final short ICA_PAGE_DOWN = 59;
	public static final short ICA_LEFT = 61;
	public static final short ICA_UP = 60;
	public static final short ICA_DOWN = 62;
	public static final short ICA_RIGHT = 63;
	public static final short ICA_RIGHT_SHIFT = 6;
	public static final short ICA_MULTIPLY = 7;
	public static final short ICA_ADD = 33;
	public static final short ICA_SUBTRACT = 32;
	public static final short ICA_DECIMAL = 34;
	public static final short ICA_DIVIDE = 52;
	public static final short ICA_NUMPAD0 = 31;
	public static final short ICA_NUMPAD1 = 28;
	public static final short ICA_NUMPAD2 = 29;
	public static final short ICA_NUMPAD3 = 30;
	public static final short ICA_NUMPAD4 = 25;
	public static final short ICA_NUMPAD5 = 26;
	public static final short ICA_NUMPAD6 = 27;
	public static final short ICA_NUMPAD7 = 22;
	public static final short ICA_NUMPAD8 = 23;
	public static final short ICA_NUMPAD9 = 24;
	public static final short ICA_NUMPAD_ENTER = 50;
	public static final short ICA_SCROLL_LOCK = 21;
	public static final short ICA_RIGHT_CONTROL = 51;
	public static final short ICA_RIGHT_ALT = 53;
	public static final short ICA_INSERT = 54;
	public static final short ICA_HOME = 55;
	public static final short ICA_PAGE_UP = 56;
	public static final short ICA_PAUSE = 67;
	public static final short ICA_PRINTSCREEN = 68;
	
	public static final short ICA_MUHENKAN = 70;
	public static final short ICA_HENKAN = 71;
	public static final short ICA_HIRAGANA = 72;
	public static final short ICA_HANKAKU = 69;
	
	/**
	 * Returns false for every code, so handleKeyboard always uses writeSpecialKey and never
	 * writeSpecialKeyUpDown.
	 */
	static public boolean needSpecialProcess(int keyCode) {
		return false;
	}
	
	/**
	 * Only keyCode decides the result; keyChar and keyLocation are not read.
	 */
	static public short getICAKey(int keyCode, char keyChar, int keyLocation) {
		short icaKey = NOT_ICAKEY;
		
		if (keyCode >= KeyEvent.getMaxKeyCode() + CITRIX_KEY_OFFSET) {
			// If getMaxKeyCode() returns M, then code M+15 gives 5 (ICA_SHIFT) and code M+10 gives
			// 0 (ICA_ESCAPE); the cast to short truncates very large codes.
			icaKey = (short)(keyCode - KeyEvent.getMaxKeyCode() - CITRIX_KEY_OFFSET);
			
		} else { // Now we have Android key codes

			switch (keyCode) {
			// Android's KEYCODE_DEL is the backspace key, so it maps to ICA_BACK_SPACE and not
			// ICA_DELETE.
			case KeyEvent.KEYCODE_DEL:
				icaKey = ICA_BACK_SPACE; break;
	
			case KeyEvent.KEYCODE_ENTER:
			// The D-pad centre key is sent as Enter.
			case KeyEvent.KEYCODE_DPAD_CENTER:
				icaKey = ICA_ENTER; break;
			
			case KeyEvent.KEYCODE_DPAD_LEFT:
				icaKey = ICA_LEFT; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				icaKey = ICA_RIGHT; break;
			case KeyEvent.KEYCODE_DPAD_UP:
				icaKey = ICA_UP; break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Letters, digits and any other code not listed leave icaKey at NOT_ICAKEY.
				icaKey = ICA_DOWN; break;
	        }
        }
        
       return icaKey;
    }
		
}
