/*
 * Turns on-screen extra-key button ids into key sequences sent through an AndroidHidDispatcher. A
 * single key becomes a down and up pair of one synthetic key code. A combination holds one or more
 * ids down around another id or a typed character, then releases them. Each synthetic code is the
 * platform's maximum key code plus the id plus 10.
 */
package com.pelvaro.client.gui;

import android.view.KeyEvent;

import com.tallenia.emass.R;
import com.pelvaro.client.io.hid.AndroidHidDispatcher;

public class ExtendedKeyboardHandler
{
	/**
	 * Read once in the constructor; every synthetic code is offset from it.
	 */
	private int m_maxKeyCode;

	public ExtendedKeyboardHandler()
	{
		m_maxKeyCode = KeyEvent.getMaxKeyCode();
	}

	// ICA key codes are passed as key codes beyond the Android key code range
	private void sendIcaKeyUp(int id, AndroidHidDispatcher hid)
	{
		// Example: if getMaxKeyCode returns M, id 8 becomes M + 18 and id 0 becomes M + 10, so
		// even id 0 lands above M.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, m_maxKeyCode + id + 10);
		hid.keyUp(event);
	}

	private void sendIcaKeyDown(int id, AndroidHidDispatcher hid)
	{
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, m_maxKeyCode + id + 10);
		hid.keyDown(event);
	}

	private void sendIcaKey(int id, AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(id, hid);
		sendIcaKeyUp(id, hid);
	}

	/**
	 * Maps a button resource id to an action; an id not in the switch sends nothing. Refresh and
	 * slide show both send id 15, the same id as the F5 button.
	 */
	public void handleKeystroke(int id, AndroidHidDispatcher hid)
	{
		switch (id)
		{
			case R.id.btnAlt: sendIcaKey(8, hid); break;
			case R.id.btnAltF4: sendAltF4(hid); break;
			case R.id.btnAltTab: sendAltTab(hid); break;
			case R.id.btnCopy: sendCopy(hid); break;
			case R.id.btnCtrlAltDel: sendCtrlAltDelete(hid); break;
			case R.id.btnCtrEsc: sendCtrlEscape(hid); break;
			case R.id.btnCut: sendCut(hid); break;
			case R.id.btnDel: sendIcaKey(57, hid); break;
			case R.id.btnEnd: sendIcaKey(58, hid); break;
			case R.id.btnEsc: sendIcaKey(0, hid); break;
			case R.id.btnF1: sendIcaKey(11, hid); break;
			case R.id.btnF2: sendIcaKey(12, hid); break;
			case R.id.btnF3: sendIcaKey(13, hid); break;
			case R.id.btnF4: sendIcaKey(14, hid); break;
			case R.id.btnF5: sendIcaKey(15, hid); break;
			case R.id.btnF6: sendIcaKey(16, hid); break;
			case R.id.btnF7: sendIcaKey(17, hid); break;
			case R.id.btnF8: sendIcaKey(18, hid); break;
			case R.id.btnF9: sendIcaKey(19, hid); break;
			case R.id.btnF10: sendIcaKey(20, hid); break;
			case R.id.btnF11: sendIcaKey(35, hid); break;
			case R.id.btnF12: sendIcaKey(36, hid); break;
			case R.id.btnHome: sendIcaKey(55, hid); break;
			case R.id.btnPgDown: sendIcaKey(59, hid); break;
			case R.id.btnPgUp: sendIcaKey(56, hid); break;
			case R.id.btnPaste: sendPaste(hid); break;
			case R.id.btnRefresh: sendRefresh(hid); break;
			case R.id.btnSave: sendSave(hid); break;
			case R.id.btnSlideShow: sendSlideShow(hid); break;
			case R.id.btnTab: sendIcaKey(2, hid); break;
			case R.id.btnUndo: sendUndo(hid); break;
		}
	}

	/**
	 * Presses 8 then 14 and releases them in reverse order; these are the ids the Alt and F4
	 * buttons send.
	 */
	public void sendAltF4(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(8, hid);
		sendIcaKeyDown(14, hid);
		sendIcaKeyUp(14, hid);
		sendIcaKeyUp(8, hid);
	}

	/**
	 * Holds id 4 down while 'z' goes through down, press and up events, each stamped with the
	 * current time. Save, paste, cut and copy follow the same pattern with their own letters.
	 */
	private void sendUndo(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('z', System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('z', System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('z', System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	/**
	 * Presses 4, 8 and 57 in turn, then releases them in the same order rather than in reverse.
	 */
	private void sendCtrlAltDelete(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(4, hid);
		sendIcaKeyDown(8, hid);
		sendIcaKeyDown(57, hid);
		sendIcaKeyUp(4, hid);
		sendIcaKeyUp(8, hid);
		sendIcaKeyUp(57, hid);
	}

	private void sendSlideShow(AndroidHidDispatcher hid)
	{
		sendIcaKey(15, hid);
	}

	private void sendSave(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('s', System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('s', System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('s', System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	private void sendRefresh(AndroidHidDispatcher hid)
	{
		sendIcaKey(15, hid);
	}

	private void sendPaste(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('v', System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('v', System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('v', System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	/**
	 * Also releases in press order: 4, then 0.
	 */
	private void sendCtrlEscape(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(4, hid);
		sendIcaKeyDown(0, hid);
		sendIcaKeyUp(4, hid);
		sendIcaKeyUp(0, hid);
	}

	private void sendCut(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('x', System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('x', System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('x', System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	private void sendCopy(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(4, hid);
		hid.unicodeKeyDownNonIme('c', System.currentTimeMillis());
		hid.unicodeKeyPressNonIme('c', System.currentTimeMillis());
		hid.unicodeKeyUpNonIme('c', System.currentTimeMillis());
		sendIcaKeyUp(4, hid);
	}

	private void sendAltTab(AndroidHidDispatcher hid)
	{
		sendIcaKeyDown(8, hid);
		sendIcaKeyDown(2, hid);
		sendIcaKeyUp(2, hid);
		sendIcaKeyUp(8, hid);
	}
}
