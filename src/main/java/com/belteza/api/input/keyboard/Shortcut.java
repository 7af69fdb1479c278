package com.belteza.api.input.keyboard;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * A keyboard shortcut: a key with the shift, alt and ctrl modifiers it needs.
 */
public class Shortcut {

    private final String id;
    private final String name;
    /**
     * The key and modifiers change only through setKey, which only this package can call.
     */
    private ShortcutKeyCode key;
    private boolean shift;
    private boolean alt;
    private boolean ctrl;

    public Shortcut(String id, String name, ShortcutKeyCode key, boolean shift, boolean alt, boolean ctrl) {
        this.id = id;
        this.name = name;
        // The constructor goes through setKey, like every later change.
        setKey(key, shift, alt, ctrl);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    //Gives the shortcut another key, in force at once
    void setKey(ShortcutKeyCode key, boolean shift, boolean alt, boolean ctrl) {
        this.key = key;
        this.shift = shift;
        this.alt = alt;
        this.ctrl = ctrl;
    }

    /**
     * Whether the event is this shortcut: its key pressed, or released when released is true, with exactly its modifiers.
     */
    public boolean isEvent(KeyEvent e, boolean released) {
        // Modifiers must match exactly: Ctrl+Shift+Z is not Ctrl+Z. The meta key is not checked.
        return e.getID() == (released ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED) && e.getKeyCode() == key.getKeyCode() && e.isShiftDown() == shift && e.isAltDown() == alt && e.isControlDown() == ctrl;
    }

    //Saved form: key code, shift, alt, ctrl
    String toSetting() {
        // For example, Ctrl+Z is saved as "90,false,false,true".
        return key.getKeyCode() + "," + shift + "," + alt + "," + ctrl; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    void fromSetting(String setting) {
        // Fewer than four values, or a key code that is not a number, throws. Any flag other than
        // "true", in any case, reads as false.
        String[] values = setting.split(","); //$NON-NLS-1$
        setKey(new ShortcutKeyCode(Integer.parseInt(values[0])), Boolean.parseBoolean(values[1]), Boolean.parseBoolean(values[2]), Boolean.parseBoolean(values[3]));
    }

    //The key as the user reads it, e.g. Ctrl+Z
    @Override
    public String toString() {
        int modifiers = (shift ? InputEvent.SHIFT_DOWN_MASK : 0) | (alt ? InputEvent.ALT_DOWN_MASK : 0) | (ctrl ? InputEvent.CTRL_DOWN_MASK : 0);
        // Empty when no modifier is held, so no leading "+" is shown.
        String text = InputEvent.getModifiersExText(modifiers);
        return (text.isEmpty() ? "" : text + "+") + KeyEvent.getKeyText(key.getKeyCode()); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
