/*
 * Lets the user give keyboard shortcuts new keys, as a System menu tool that reports itself as
 * neither a toggle nor active. setActive(true) opens a non-modal dialog listing the shortcuts from
 * KeyboardShortcutManager, and the list rows share indexes with the shortcuts list, so the
 * selected row names the shortcut to change. Change puts a prompt in the label and focuses the
 * list. The list's key listener then takes the next key as the new key: it hands it to the
 * manager, refreshes the row, clears the prompt and tells listeners the changed shortcut's id.
 */
package com.belteza.api.input.keyboard;

import com.belteza.api.Language;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.InfoPanel;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The keyboard shortcuts tool of the System menu: lists the shortcuts and lets the user give one a new key.
 */
public class KeyboardShortcutTool implements ToolInterface {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    @Override
    public String getToolName() {
        return Language.getTranslatedText(LANGUAGE_FILE_NAME, "keyboard_shortcuts"); //$NON-NLS-1$
    }

    @Override
    public String getEnglishToolName() {
        return Language.getTranslatedText(LANGUAGE_FILE_NAME, "keyboard_shortcuts", Locale.ENGLISH); //$NON-NLS-1$
    }

    @Override
    public boolean isToggle() {
        return false;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean getActive() {
        return false;
    }

    //Opens the shortcuts dialog: choose a shortcut, press Change, then press its new key
    @Override
    public void setActive(boolean newValue) {
        // Only true opens the dialog, and each call opens a new one.
        if (!newValue) {
            return;
        }
        // Non-modal with no owner, so setVisible returns at once and the rest of the program stays
        // usable.
        JDialog dialog = new JDialog((java.awt.Frame) null, getToolName(), false);
        DefaultListModel<String> model = new DefaultListModel<>();
        // A copy taken now: shortcuts registered later do not appear, and model row i stays
        // shortcut i of this list.
        List<Shortcut> shortcuts = KeyboardShortcutManager.getInstance().getShortcuts();
        for (Shortcut shortcut : shortcuts) {
            model.addElement(text(shortcut));
        }
        JList<String> list = new JList<>(model);
        // A single space keeps the label's height; the key listener reads blank text as not
        // waiting for a key.
        JLabel prompt = new JLabel(" "); //$NON-NLS-1$
        JButton change = new JButton(Language.getTranslatedText(LANGUAGE_FILE_NAME, "change_key")); //$NON-NLS-1$
        change.addActionListener(e -> {
            if (list.getSelectedIndex() >= 0) {
                prompt.setText(Language.getTranslatedText(LANGUAGE_FILE_NAME, "press_new_key")); //$NON-NLS-1$
                // Focus goes to the list because the key listener sits on it.
                list.requestFocusInWindow();
            }
        });
        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int index = list.getSelectedIndex();
                // Shift, Alt or Ctrl pressed alone is ignored so modifiers can be held first: with
                // the prompt shown, pressing Ctrl then Z stores Ctrl+Z, since the Z event has
                // isControlDown true.
                boolean modifierOnly = e.getKeyCode() == KeyEvent.VK_SHIFT || e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_CONTROL;
                //only while the new key is asked for
                if (index >= 0 && !modifierOnly && !prompt.getText().isBlank()) {
                    // remap saves the key to the settings and sets it on the Shortcut object
                    // itself, the same object the manager holds.
                    KeyboardShortcutManager.getInstance().remap(shortcuts.get(index), e);
                    model.set(index, text(shortcuts.get(index)));
                    // A blank prompt again, so later keys in the list, such as arrows, no longer
                    // remap.
                    prompt.setText(" "); //$NON-NLS-1$
                    // Consumed so the list does not also act on the key, for example by moving the
                    // selection.
                    e.consume();
                    // A null old value makes the event fire even if the same id changed before.
                    pcs.firePropertyChange("shortcut", null, shortcuts.get(index).getId()); //$NON-NLS-1$
                }
            }
        });
        JPanel south = new JPanel(new BorderLayout());
        south.add(prompt, BorderLayout.CENTER);
        south.add(change, BorderLayout.EAST);
        dialog.add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.add(south, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    private static String text(Shortcut shortcut) {
        // The row text is the name followed by the key, for example "Undo: Ctrl+Z".
        return shortcut.getName() + ": " + shortcut; //$NON-NLS-1$
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/keyboard.png")); //$NON-NLS-1$
    }

    @Override
    public List<ToolInterface> getSubTools() {
        // A new empty list on each call, as this tool has no sub tools.
        return new ArrayList<ToolInterface>();
    }
}
