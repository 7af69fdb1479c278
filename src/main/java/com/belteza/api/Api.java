package com.belteza.api;

import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewerInterface;

import gov.nasa.worldwind.WorldWindow;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

/**
 * Application wide folders, start up state and helpers shared by the program and its plug-ins.
 */
public class Api {

    //Home folder of the application, holds sys.dat, the settings and the projects
    public static final String ARENA_HOME_FOLDER = createFolder(System.getProperty("user.home") + File.separator + ".arena" + File.separator); //$NON-NLS-1$ //$NON-NLS-2$

    //Temporary files, deleted on exit
    public static final String ARENA_PROCESSING_FOLDER = ARENA_HOME_FOLDER + "processing" + File.separator; //$NON-NLS-1$

    //Cleared when the application closes
    public static volatile boolean applicationRunning = true;

    //Size of the icons in menus and toolbars
    private static final int MENU_ICON_SIZE = 16;

    //Listeners told once when all plug-ins have started, copy on write so they can remove themselves while told
    private static final List<PropertyChangeListener> startupListeners = new CopyOnWriteArrayList<>();

    /**
     * Set before any listener is told, so a listener that calls setInitialised again returns at
     * once instead of telling everyone twice.
     */
    private static boolean initialised = false;

    /**
     * Makes the folder and any missing parents when Api is first loaded. The mkdirs result is
     * ignored, so an existing folder and a failed creation both return the path unchanged.
     */
    private static String createFolder(String folder) {
        new File(folder).mkdirs();
        return folder;
    }

    /**
     * Compared in lower case, so "Windows 10" and "windows" both match.
     */
    public static boolean isWindowsOS() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    //Stand alone mode is chosen on the command line with -Dstandalone=true
    public static boolean isStandAlone() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. An
        // absent property or any other value gives false.
        return Boolean.getBoolean("standalone"); //$NON-NLS-1$
    }

    /**
     * An interrupt ends the sleep early. The interrupt flag is set again so that callers still see
     * it.
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Service properties of a tool that is shown in the given menu.
     */
    public static Hashtable<String, Object> addMenuComponent(String menu, boolean initialState) {
        return component("purpose_menu", menu, initialState); //$NON-NLS-1$
    }

    /**
     * Service properties of a tool that is shown in the given toolbar.
     */
    public static Hashtable<String, Object> addToolbarComponent(String toolbar, boolean initialState) {
        return component("purpose_toolbar", toolbar, initialState); //$NON-NLS-1$
    }

    /**
     * Callers may add their own entries because each call returns a new table.
     */
    private static Hashtable<String, Object> component(String purpose, String name, boolean initialState) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("purpose", purpose); //$NON-NLS-1$
        properties.put("name", name); //$NON-NLS-1$
        properties.put("Initial_State", initialState); //$NON-NLS-1$
        return properties;
    }

    public static void addStartupListener(PropertyChangeListener listener) {
        startupListeners.add(listener);
    }

    public static void removeStartupListener(PropertyChangeListener listener) {
        startupListeners.remove(listener);
    }

    /**
     * Tells the start up listeners, once, that every plug-in has started.
     */
    public static synchronized void setInitialised() {
        if (initialised) {
            return;
        }
        initialised = true;
        // The loop runs over a snapshot of the list, so a listener may remove itself while it is
        // told. A listener added after this call is never told.
        for (PropertyChangeListener listener : startupListeners) {
            listener.propertyChange(new PropertyChangeEvent(Api.class, "initialised", false, true)); //$NON-NLS-1$
        }
    }

    /**
     * Always scales to 16 by 16, whatever the icon's aspect ratio.
     */
    public static ImageIcon resizeIcon(ImageIcon icon) {
        return new ImageIcon(icon.getImage().getScaledInstance(MENU_ICON_SIZE, MENU_ICON_SIZE, Image.SCALE_SMOOTH));
    }

    public static WorldWindow getWorldWindow() {
        // The rendering component must implement LocalViewerInterface, or this cast throws
        // ClassCastException.
        return ((LocalViewerInterface) RenderSettings.getRenderingComponent()).getWorldWindow();
    }
}
