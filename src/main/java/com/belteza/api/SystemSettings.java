/*
 * Keeps the user's settings as strings in a properties file in the application home folder, keyed
 * by the owning class name and attribute, and offers a System menu tool for choosing metric or
 * imperial units. The constructor loads the file into one static Properties object shared by all
 * instances. getAttribute reads from that object, and setAttribute writes the whole set back to
 * disk on every change. The tool's setActive opens a choice dialog, saves the choice, refreshes
 * the window and then fires a "metric" change to its listeners. Until an instance has been
 * constructed, every attribute reads as null.
 */
package com.belteza.api;

import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The user's settings, kept in the home folder, and the settings tool of the System menu.
 */
public class SystemSettings implements ToolInterface {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    private static final File SETTINGS_FILE = new File(Api.ARENA_HOME_FOLDER + "settings.properties"); //$NON-NLS-1$

    /**
     * Static and shared, so each new instance loads the file again into this same object: keys
     * found in the file overwrite their values and other keys stay.
     */
    private static final Properties settings = new Properties();

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Loads the settings file.
     */
    public SystemSettings() {
        // Locks the same object that setAttribute locks, so a load and a save never interleave;
        // getAttribute reads without this lock and relies on the Hashtable methods of Properties
        // being synchronized.
        synchronized (settings) {
            // With no file the settings stay empty, so every attribute is null and isMetric is
            // true.
            if (SETTINGS_FILE.exists()) {
                try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
                    settings.load(in);
                } catch (Exception e) {
                    // A read error is only logged, and whatever was loaded before it stays in
                    // memory.
                    LogHelper.logError(SystemSettings.class, e.getStackTrace());
                }
            }
        }
    }

    //Settings are kept per class and attribute name, null when unset
    public static String getAttribute(Class<?> owner, String name) {
        // For example, owner WhatsNew with name "version" gives the key
        // "com.belteza.api.about.WhatsNew.version".
        return settings.getProperty(owner.getName() + "." + name); //$NON-NLS-1$
    }

    //Sets and saves at once
    public static void setAttribute(Class<?> owner, String name, String value) {
        synchronized (settings) {
            settings.setProperty(owner.getName() + "." + name, value); //$NON-NLS-1$
            // Each call rewrites the whole file; if the write fails, the error is logged and the
            // new value stays set in memory only.
            try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
                settings.store(out, null);
            } catch (Exception e) {
                LogHelper.logError(SystemSettings.class, e.getStackTrace());
            }
        }
    }

    public static boolean isMetric() {
        // Any value other than exactly "false", including an unset null, counts as metric, so
        // metric is the default.
        return !"false".equals(getAttribute(SystemSettings.class, "metric")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static void setMeasurementMode(boolean metric) {
        setAttribute(SystemSettings.class, "metric", String.valueOf(metric)); //$NON-NLS-1$
    }

    @Override
    public String getToolName() {
        return Language.getTranslatedText(LANGUAGE_FILE_NAME, "settings"); //$NON-NLS-1$
    }

    @Override
    public String getEnglishToolName() {
        return "SETTINGS"; //$NON-NLS-1$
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

    //Opens the settings dialog: the measurement units
    @Override
    public void setActive(boolean newValue) {
        // Only switching on opens the dialog, and getActive is always false, so the tool never
        // stays active.
        if (!newValue) {
            return;
        }
        String metric = Language.getTranslatedText(LANGUAGE_FILE_NAME, "metric"); //$NON-NLS-1$
        String imperial = Language.getTranslatedText(LANGUAGE_FILE_NAME, "imperial"); //$NON-NLS-1$
        // The unit now in force is preselected; the result is one of the two translated strings,
        // or null on cancel.
        Object choice = JOptionPane.showInputDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "measurement_units"), getToolName(), JOptionPane.QUESTION_MESSAGE, null, new Object[] {metric, imperial}, isMetric() ? metric : imperial); //$NON-NLS-1$
        if (choice != null) {
            boolean wasMetric = isMetric();
            setMeasurementMode(metric.equals(choice));
            LayoutHelper.refreshWindow();
            // firePropertyChange sends nothing when the old and new values are equal, so choosing
            // the current unit again notifies no listener.
            pcs.firePropertyChange("metric", wasMetric, isMetric()); //$NON-NLS-1$
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/settings.png")); //$NON-NLS-1$
    }

    @Override
    public List<ToolInterface> getSubTools() {
        return new ArrayList<ToolInterface>();
    }
}
