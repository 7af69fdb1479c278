/*
 * A modal dialog that shows the translated release notes once for each version of this bundle. The
 * constructor compares the bundle version with the version saved in the settings. On a new version
 * it saves that version first, then builds the text area and the OK button and shows the dialog,
 * so construction blocks until the user closes it. When the versions match, the dialog is built
 * but never shown.
 */
package com.belteza.api.about;

import com.belteza.api.Language;
import com.belteza.api.SystemSettings;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.osgi.framework.BundleContext;

/**
 * The release notes, shown modal the first time a version starts.
 */
public class WhatsNew extends JDialog {

    public WhatsNew(BundleContext context) {
        super((java.awt.Frame) null, Language.getTranslatedText("Arena4D", "whats_new"), true); //$NON-NLS-1$ //$NON-NLS-2$
        String version = context.getBundle().getVersion().toString();

        //shown once for each version
        if (!version.equals(SystemSettings.getAttribute(WhatsNew.class, "version"))) { //$NON-NLS-1$
            // The version is saved before the dialog opens, so closing the dialog without OK still
            // keeps it from showing again for this version; a first run, with nothing saved,
            // counts as a new version.
            SystemSettings.setAttribute(WhatsNew.class, "version", version); //$NON-NLS-1$
            JTextArea notes = new JTextArea(Language.getTranslatedText("Arena4D", "whats_new_text"), 15, 50); //$NON-NLS-1$ //$NON-NLS-2$
            notes.setLineWrap(true);
            notes.setWrapStyleWord(true);
            notes.setEditable(false);
            JButton ok = new JButton(Language.getTranslatedText("Arena4D", "ok")); //$NON-NLS-1$ //$NON-NLS-2$
            // Disposing ends the modal setVisible call, and the constructor then returns.
            ok.addActionListener(e -> dispose());
            add(new JScrollPane(notes), BorderLayout.CENTER);
            add(ok, BorderLayout.SOUTH);
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
        }
    }
}
