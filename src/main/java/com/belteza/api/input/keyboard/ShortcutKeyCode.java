package com.belteza.api.input.keyboard;

/**
 * The key of a shortcut, as a KeyEvent key code.
 */
public class ShortcutKeyCode {

    /**
     * A KeyEvent VK_ code such as KeyEvent.VK_Z; fixed once made.
     */
    private final int keyCode;

    public ShortcutKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
