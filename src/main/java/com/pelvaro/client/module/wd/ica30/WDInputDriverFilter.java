/*
 * The last input filter in the chain, turning pointer and keyboard events into calls on
 * ICA30WinstationDriver. Pointer positions are clamped to the session size set by setSessionSize
 * or hostSizeChanged, then scaled to 0..65535; until both dimensions are positive, the last scaled
 * position is reused. Keys are converted by ICAKeyConverter: mapped keys go out as special keys,
 * with caps lock and num lock toggles tracked locally to send LED state, and unmapped keys are
 * left for keyboardTyped to send as characters. The icaKeyPressed flag, set by handleKeyboard,
 * controls whether keyboardTyped sends anything.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.gui.SizeChangeListener;
import com.pelvaro.client.io.hid.InputDriverFilter;
import com.pelvaro.client.module.wd.MouseConstants;

public class WDInputDriverFilter implements InputDriverFilter, MouseConstants, SizeChangeListener {

    private static final byte CAPS_LOCK_FLAG = 0x40;
    private static final byte NUM_LOCK_FLAG = 0x20;
    
    /**
     * Indexed by buttonNo, so only buttons 0 to 2 are valid. A release sends the value shifted
     * left by one, so button 1 sends 0x20 on press, 0x40 on release and 0xA0 on a double-click
     * press.
     */
    private static final int clickTypes[] = {2, 0x20, 8};
    
    private ICA30WinstationDriver wd = null;
    
    private boolean icaKeyPressed = false;
    
    private CtxDimension sessionSize = new CtxDimension();
    
    /**
     * Holds the last scaled position; wheel events, which carry no location, send this value.
     */
    private final CtxPoint eventPosition = new CtxPoint();

    
    @Override
    public String getInputDriverName() {
        return "WD";
    }

    @Override
    public InputDriverFilter getNextFilterInChain() {
        return null;
    }

    /**
     * This filter must stay last in the chain, so only null is accepted.
     */
    @Override
    public void setNextFilter(InputDriverFilter inputDriverFilter) {
        if (inputDriverFilter != null) {
            throw new IllegalArgumentException("Cannot add an InputDriverFilter to the WDInputDriverFilter");
        }
    }
        
    public WDInputDriverFilter(ICA30WinstationDriver wd) {
        this.wd = wd;        
    }

    void setSessionSize(CtxDimension d) {
        sessionSize.setSize(d);
    }

    @Override
    public void hostSizeChanged(CtxDimension d) {
        setSessionSize(d);
    }

    private void setEventPosition(CtxPoint location) {
        int displayWidth = sessionSize.width;        
        int displayHeight = sessionSize.height;
        
        // A zero or unset size leaves eventPosition unchanged and avoids dividing by zero.
        if (displayWidth > 0 && displayHeight > 0) {
        
            int x = location.x;
            int y = location.y;
                  
            if (x < 0) {
                x = 0;
            }
            if (x >= displayWidth) {
                x = displayWidth - 1;
            }
            if (y < 0) {
                y = 0;
            }
            if (y >= displayHeight) {
                y = displayHeight - 1;
            }
                
            // translate onto co-ordinates of the WD (64k usw, 64k ush)
            x = (x * 65536) / displayWidth;
            // With width 1024, x of 512 gives 32768, and x of 2000 is clamped to 1023 and gives
            // 65472.
            y = (y * 65536) / displayHeight;
        
            eventPosition.setLocation(x, y);
        }
    }

    
    public void mouseButtonPressed(Object source, long when, int buttonNo,
            int modifiers, int clickCount, CtxPoint location,
            boolean isPopupTrigger) {
        
        int clickType = clickTypes[buttonNo];
        
        setEventPosition(location);

        int x = eventPosition.x;
        int y = eventPosition.y;
        
        // Only presses carry the double-click flag; releases ignore clickCount.
        if (clickCount == 2) {
            clickType |= 0x80;
        }        
        
        wd.submitMouseData(x, y, clickType);

    }

    public void mouseButtonReleased(Object source, long when, int buttonNo,
            int modifiers, int clickCount, CtxPoint location,
            boolean isPopupTrigger) {
        
        int clickType = clickTypes[buttonNo] << 1;
        setEventPosition(location);
                
        wd.submitMouseData(eventPosition.x, eventPosition.y, clickType);
        
    }

    public void mouseButtonClicked(Object source, long when, int buttonNo,
            int modifiers, int clickCount, CtxPoint location,
            boolean isPopupTrigger) {
    }

    public void mouseWindowEntered(Object source, long when, CtxPoint location) {
    }

    public void mouseWindowExited(Object source, long when, CtxPoint location) {
    }

    public void mouseMotionMoved(Object source, long when, int buttonNo,
            int modifiers, CtxPoint location, boolean isPopupTrigger) {
        
        setEventPosition(location);
                
        // Type 1 marks plain motion; drags go through here too, so button state is not sent with
        // them.
        wd.submitMouseData(eventPosition.x, eventPosition.y, 1);
        
    }

    public void mouseMotionDragged(Object source, long when, int buttonNo,
            int modifiers, CtxPoint location, boolean isPopupTrigger) {
        mouseMotionMoved(source, when, buttonNo, modifiers, location, isPopupTrigger);
    }

    public void mouseWheelMoved(Object source, long when, int amount) {
        // The amount is truncated to a short and sent with type 32 at the last pointer position.
        wd.submitExtendedMouseData(eventPosition.x, eventPosition.y,
                32, (short) amount);
    }

    public void mouseWheelBlockMoved(Object source, long when, int amount) {
        wd.submitExtendedMouseData(eventPosition.x, eventPosition.y,
                32, (short) amount);
    }

    /**
     * Local toggle state, starting off; it only feeds getLEDFlags.
     */
    private boolean capsLockDown = false;
    private boolean numLockDown = false;
    
    public void keyboardPressed(Object source, long when, int modifiers,
            int keyCode, char keyChar, int keyLocation) {
        handleKeyboard(source, when, modifiers, keyCode, keyChar, keyLocation, true);
    }


    public void keyboardReleased(Object source, long when, int modifiers,
            int keyCode, char keyChar, int keyLocation) {
        handleKeyboard(source, when, modifiers, keyCode, keyChar, keyLocation, false);
    }

    public void keyboardTyped(Object source, long when, int modifiers,
            char keyChar, int keyLocation) {
        // Between a mapped key's press and its release, typed characters are dropped unless when
        // has this exact value.
        if (icaKeyPressed) {
           if (when != 100000000000000000L) {
               return;
           }
        }
        
        if (!Platform.isUndefinedChar(keyChar)) {
            // keyLocation 100 is passed on as the boolean argument.
            wd.writeCharacterKey(keyChar, (keyLocation == 100));
        }
    }

    private void handleKeyboard(Object source, long when, int modifiers,
            int keyCode, char keyChar, int keyLocation, boolean pressed) {

        short icaKey = ICAKeyConverter.getICAKey(keyCode, keyChar, keyLocation);
 
        // Unmapped keys send nothing here and clear the flag, so keyboardTyped sends their
        // character.
        if (icaKey == ICAKeyConverter.NOT_ICAKEY) {
            icaKeyPressed = false;
            return;
        } else {
            icaKeyPressed = pressed;
        }
        
        // Caps lock itself is not sent; each press flips capsLockDown and sends only the LED
        // state.
        if (icaKey == ICAKeyConverter.ICA_CAPS_LOCK) {
            if (pressed) {
                capsLockDown = !capsLockDown ? true : false;
                wd.writePacketSetLed(getLEDFlags());
            }
        }
        else if (icaKey == ICAKeyConverter.ICA_NUM_LOCK) {
            // Num lock is sent only when numLockCorrection is set, but the LED state is updated on
            // each press either way.
            if (wd.numLockCorrection == true) {
                wd.writeSpecialKey(icaKey, pressed);
            }
            if (pressed) {
                numLockDown = !numLockDown ? true : false;
                wd.writePacketSetLed(getLEDFlags());
            }
        }
        else if (icaKey == ICAKeyConverter.ICA_INPUT_ON_OFF) {
            // Sent as HANKAKU only when the keyboard layout calls for it; otherwise the key is
            // dropped.
            if (Util.disablesClientIME(wd.keyboardLayout)) {
                wd.writeSpecialKey(ICAKeyConverter.ICA_HANKAKU, pressed);
            }
        }
        else {

            if (icaKey == ICAKeyConverter.ICA_EISU) {
                // EISU is sent as caps lock without changing capsLockDown or the LEDs.
                icaKey = ICAKeyConverter.ICA_CAPS_LOCK;
            }
    
            if (ICAKeyConverter.needSpecialProcess(keyCode)) {
                wd.writeSpecialKeyUpDown(icaKey, pressed);
            } else {
                wd.writeSpecialKey(icaKey, pressed);
            }
        }
    }


    /**
     * Caps lock on with num lock off gives 0x40; both on give 0x60.
     */
    private byte getLEDFlags() {
        byte flags = 0;
        
        flags |= (capsLockDown ? CAPS_LOCK_FLAG : 0);
        flags |= (numLockDown ? NUM_LOCK_FLAG : 0);
        
        return flags;
    }
  

}
