package com.belteza.api.input.keyboard;

import com.belteza.api.SystemSettings;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered keyboard shortcuts, with the keys the user gave them.
 */
public class KeyboardShortcutManager {

    private static final KeyboardShortcutManager instance = new KeyboardShortcutManager();

    /**
     * Keeps registration order, so the shortcuts dialog lists them in that order.
     */
    private final Map<String, Shortcut> shortcuts = new LinkedHashMap<>();

    public static KeyboardShortcutManager getInstance() {
        return instance;
    }

    /**
     * Registers the shortcut and returns the registered one, with the user's saved key if there is one.
     */
    public synchronized Shortcut syncShortcut(Shortcut shortcut) {
        // The first registration of an id wins; later callers get that same object, so a new key
        // reaches all of them.
        Shortcut registered = shortcuts.computeIfAbsent(shortcut.getId(), id -> shortcut);
        String saved = SystemSettings.getAttribute(KeyboardShortcutManager.class, shortcut.getId());
        if (saved != null) {
            // The saved key replaces the given one on every sync.
            registered.fromSetting(saved);
        }
        return registered;
    }

    public synchronized List<Shortcut> getShortcuts() {
        // A copy of the list; the shortcuts in it are the shared ones.
        return new ArrayList<>(shortcuts.values());
    }

    //Gives the shortcut the key of the event, saved and in force at once
    public void remap(Shortcut shortcut, KeyEvent e) {
        shortcut.setKey(new ShortcutKeyCode(e.getKeyCode()), e.isShiftDown(), e.isAltDown(), e.isControlDown());
        SystemSettings.setAttribute(KeyboardShortcutManager.class, shortcut.getId(), shortcut.toSetting());
    }
}
