/*
 * Builds and shows the About dialog. It shows the main frame's title with this bundle's version,
 * then one line for each tracked bundle with its symbolic name and version, sorted by bundle id.
 * open must be called before show, or the tracker reports no bundles; close stops the tracking.
 * The text is shown in a read-only, scrolled text area inside a message dialog owned by the frame.
 */
package com.belteza.api.about;

import com.belteza.api.Language;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.BundleTracker;

/**
 * The About dialog: the application's name and version, and the installed bundles.
 */
public class About {

    private final BundleContext context;

    //Tracks the installed bundles
    private final BundleTracker<Bundle> bundleTracker;

    public About(BundleContext context) {
        this.context = context;
        // The mask covers every bundle state except UNINSTALLED, and with a null customizer the
        // tracker keeps each Bundle object itself.
        bundleTracker = new BundleTracker<>(context, Bundle.INSTALLED | Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE | Bundle.STOPPING, null);
    }

    public void open() {
        bundleTracker.open();
    }

    public void close() {
        bundleTracker.close();
    }

    public void show() {
        //the application's name is the title of its frame
        JFrame frame = (JFrame) context.getService(context.getServiceReference(JFrame.class.getName()));
        StringBuilder text = new StringBuilder(frame.getTitle() + " " + context.getBundle().getVersion() + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        text.append(Language.getTranslatedText("Arena4D", "installed_bundles")).append(":\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // getBundles returns null when no bundle is tracked, including before open, which is why
        // null is checked.
        Bundle[] bundles = bundleTracker.getBundles();
        if (bundles != null) {
            // Bundle ids grow with each install, so this lists the bundles in install order.
            Arrays.sort(bundles, Comparator.comparing(Bundle::getBundleId));
            for (Bundle bundle : bundles) {
                text.append(bundle.getSymbolicName()).append(' ').append(bundle.getVersion()).append('\n');
            }
        }
        JTextArea area = new JTextArea(text.toString(), 15, 40);
        area.setEditable(false);
        JOptionPane.showMessageDialog(frame, new JScrollPane(area), Language.getTranslatedText("Arena4D", "about"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
