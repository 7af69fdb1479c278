package com.belteza.api.ui;

import com.belteza.api.SystemSettings;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser filtered to one extension, starting in the folder its owner used last.
 */
public class BeltezaFileChooser extends JFileChooser {

    private final Class<?> owner;

    public BeltezaFileChooser(String extension, Class<?> owner) {
        this.owner = owner;
        // The extension is given with its dot: ".prj" gives the filter "prj".
        setFileFilter(new FileNameExtensionFilter(extension, extension.substring(1)));
        String folder = SystemSettings.getAttribute(owner, "last_folder"); //$NON-NLS-1$
        if (folder != null) {
            // The last folder is kept for each owner class separately.
            setCurrentDirectory(new File(folder));
        }
    }

    @Override
    public void approveSelection() {
        // Saved only on approval, so cancelling keeps the earlier folder.
        SystemSettings.setAttribute(owner, "last_folder", getCurrentDirectory().getPath()); //$NON-NLS-1$
        super.approveSelection();
    }
}
