/*
 * Starts the application as an OSGi bundle. start loads the coordinate systems and settings, may
 * block on an agreement dialog, and builds the main frame on the Swing event thread. It then opens
 * the layer and tool trackers and registers the settings, input and toggle tools as ToolInterface
 * services. A background thread waits until the ToolTracker stops loading, then lays out and shows
 * the frame on the event thread. The private tool classes are toggles whose state is held in
 * SystemSettings, the shared arcball, the OpenVR renderer or the globe view. stop closes the
 * trackers that start opened.
 */
package com.belteza.arena4d;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.PointsHandler;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.input.ControlLayer;
import com.belteza.api.input.InputTool;
import com.belteza.api.input.keyboard.KeyboardShortcutTool;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.arcball.Arcball;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import gov.nasa.worldwind.layers.Layer;

/**
 * Entry point for Arena4D based on the Arena4D API.
 */
public class Activator implements BundleActivator {

    /*
     * NOTE : The constant below is whether the Language file name is used, if something needs renaming here then make sure you rename the corresponding language files
     */
    public static final String LANGUAGE_FILE_NAME = "Arena4D";

    /**
     * Used as the main frame's title when the frame is built during start.
     */
    private static String APPLICATION_NAME = "Belteza Arena4D"; //$NON-NLS-1$

    //Frame
    private ApplicationFrame frame;

    //Tool tracker
    private ToolTracker toolTracker;

    //Layer tracker
    private ServiceTracker layerTracker;

    //Application icon
    private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("icons/arena.png")); //$NON-NLS-1$

    //preferences
    private SystemSettings systemSettings;

    //shortcut controller
    private KeyboardShortcutTool keyboardTool;

    //mouse tool
    private InputTool mouseTool;

    //Arcball
    private final Arcball arcball = new Arcball(true);

    //Open VR
    private OculusTool openVR;

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(final BundleContext context) throws Exception {

        //Load Coordinate systems
        SystemCoordinates.getEPSG();

        //Load system settings
        systemSettings = new SystemSettings();

        //EULA check, only show on non standalone mode
        showEULA();

        //Construct user interface, register frame
        SwingUtilities.invokeAndWait(new Runnable() {
            // invokeAndWait blocks start until this runs, so the frame field is set before any
            // tracker or the layout thread below can reach it.
            public void run() {

                //use the argument for the application name
                frame = new ApplicationFrame(APPLICATION_NAME, context);

                //Set icon
                frame.setIconImage(icon.getImage());
            }
        });

        //create new ToolTracker
        toolTracker = new ToolTracker(context);

        //Place the layers registered as services
        layerTracker = new ServiceTracker(context, Layer.class.getName(), new LayerTracker(context));
        // Opening the tracker passes every Layer service already registered to
        // LayerTracker.addingService, and later registrations as they arrive.
        layerTracker.open();

        //Instantiate control layer
        new ControlLayer(context);

        //register the points file handler
        context.registerService(DataObjectHandlerInterface.class.getName(), new PointsHandler(context), null);

        //register system settings menu item
        context.registerService(ToolInterface.class.getName(), systemSettings, Api.addMenuComponent(LayoutHelper.MENU_SYSTEM, false));

        //register shortcut tool
        keyboardTool = new KeyboardShortcutTool();
        // Each menu tool is registered with the properties returned by Api.addMenuComponent for
        // the system menu.
        context.registerService(ToolInterface.class.getName(), keyboardTool, Api.addMenuComponent(LayoutHelper.MENU_SYSTEM, false));

        //mouse input tool
        mouseTool = new InputTool(context);
        // The input tool takes the bundle context, unlike the keyboard tool, and is kept in a
        // field like it.
        context.registerService(ToolInterface.class.getName(), mouseTool, Api.addMenuComponent(LayoutHelper.MENU_SYSTEM, false));

        //register imperial/metric tool
        MetricTool metricTool = new MetricTool();
        // The settings dialog changes the units too, so the toggle's saved state, which ToolTracker brings back at the
        // next start, is kept in step with it.
        systemSettings.addPropertyChangeListener(evt -> SystemSettings.setAttribute(MetricTool.class, metricTool.getToolName(), String.valueOf(metricTool.getActive())));
        // The typed registerService overload registers under the same ToolInterface name as the
        // string form used for the menu tools above.
        context.registerService(ToolInterface.class, metricTool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_OBJECT_EDIT, false));

        //Arcball
        context.registerService(ToolInterface.class, new ArcballTool(), Api.addToolbarComponent(LayoutHelper.TOOLBAR_OBJECT_EDIT, false));

        //Layout
        context.registerService(ToolInterface.class, new LayoutReset(), Api.addToolbarComponent(LayoutHelper.TOOLBAR_OBJECT_EDIT, false));

        //coordinate system tool
        context.registerService(ToolInterface.class.getName(), new SystemCoordinates.SystemCoordinatesTool(), Api.addMenuComponent(LayoutHelper.MENU_SYSTEM, false));

        //Globe tool
        context.registerService(ToolInterface.class, new GISTool(), Api.addMenuComponent(LayoutHelper.MENU_OVERLAYS, false));

        //Open VR
        if (Api.isWindowsOS()) {
            // Constructing the tool switches the OpenVR renderer off at once, so VR starts
            // disabled on Windows and the tool is never built on other systems.
            openVR = new OculusTool();
            context.registerService(ToolInterface.class, openVR, Api.addToolbarComponent(LayoutHelper.TOOLBAR_CONTROLLER, false));
        }

        //add arcball	
        RenderSettings.addRenderLayer(arcball);

        //Lay out UI from the EDT once all plugins have started
        new Thread(new Runnable() {
            // Runs on its own thread so that start returns without waiting for every plugin to
            // finish loading.
            @Override
            public void run() {

                //Check if loading in progress
                while (toolTracker.isLoading()) {
                    // Polls every 100 ms for as long as the tool tracker reports that loading is
                    // in progress.
                    Api.sleep(100);
                }

                // The API is marked initialised before the layout is queued, so it is set by the
                // time the event-thread work below runs.
                Api.setInitialised();

                //Lay out from the EDT
                SwingUtilities.invokeLater(new Runnable() {
                    // The order matters: components are laid out before the frame opens, and the
                    // what's-new dialog is shown before the window becomes visible.
                    @Override
                    public void run() {

                        //layout components
                        LayoutHelper.layoutComponents();

                        //open frame
                        frame.open();

                        //information dialog
                        frame.showWhatsNew();

                        //Show window
                        frame.setVisible(true);

                    }
                });
            }
        }).start();
    }


    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Closing a ServiceTracker calls removedService for each tracked layer, which takes it out
        // of the model and releases the service.
        layerTracker.close();
        // The tool tracker is closed after the layers, and the frame's own trackers are closed
        // last.
        toolTracker.close();
        frame.closeTrackers();
    }

    //Check for the EULA check file, if the file doesn't exist present the user with the EULA and continue if the user agrees, exit on disagree
    private void showEULA() {
        // In standalone mode the check is skipped entirely and no marker file is read or written.
        if (!Api.isStandAlone()) {
            // The marker name is appended directly to Api.ARENA_HOME_FOLDER, with no separator
            // added, and only whether the file exists is checked.
            File file = new File(Api.ARENA_HOME_FOLDER + "sys.dat"); //$NON-NLS-1$
            // Writes the home folder path to standard output on each non-standalone start.
            System.out.println(Api.ARENA_HOME_FOLDER);
            // Once the marker exists the dialog is never shown again.
            if (!file.exists()) {

                //if EULA file doesn't exist
                //oblige the user to agree to an EULA
                try {
                    // Blocks the starting thread until the user has answered the dialog shown on
                    // the event thread.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {

                            // Index 0 is the agree button and is also the default option, so the
                            // choice values checked below follow this array order.
                            Object[] options = {Language.getTranslatedText(LANGUAGE_FILE_NAME, "agree"), Language.getTranslatedText(LANGUAGE_FILE_NAME, "disagree")}; //$NON-NLS-1$//$NON-NLS-2$

                            //show a dialog
                            int choice = JOptionPane.showOptionDialog(frame, Language.getTranslatedText(LANGUAGE_FILE_NAME, "use_of_software") + "\n" + Language.getTranslatedText(LANGUAGE_FILE_NAME, "read_eula"), Language.getTranslatedText(LANGUAGE_FILE_NAME, "please_note"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, icon, options, options[0]); //$NON-NLS-1$//$NON-NLS-2$

                            //i agree
                            if (choice == 0) {

                                //Create file if it doesn't exist
                                try {
                                    // If creating the file throws, the error is logged and startup
                                    // still goes on, but the dialog appears again at the next
                                    // start because the marker is still absent.
                                    file.createNewFile();
                                } catch (Exception e) {
                                    // Only the stack trace is logged through LogHelper, against
                                    // the anonymous runnable's class.
                                    LogHelper.logError(getClass(), e.getStackTrace());
                                }
                            } else {
                                // Any answer other than agree, including closing the dialog (which
                                // returns -1), ends the process. It halts, as ApplicationFrame.close()
                                // does: exit would wait on the host's shutdown hook, which waits for
                                // this bundle's start, which waits for this dialog.
                                Runtime.getRuntime().halt(0);
                            }
                        }
                    });
                } catch (Exception e) {
                    // An interrupt or an error thrown inside the dialog code is printed here and
                    // start continues, with no agreement recorded.
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     *  GIS tool button
     */
    private class GISTool implements ToolInterface {

        /**
         * Notifies listeners each time the globe toggle is set.
         */
        private final PropertyChangeSupport pcs;

        /**
         * Mirrors the last value passed to setActive; it is not read back from the viewer.
         */
        private boolean active = false;

        public GISTool() {
            pcs = new PropertyChangeSupport(this);
        }

        @Override
        public String getToolName() {
            // The tool name is not translated, so the display name and the English name are the
            // same.
            return "GIS"; //$NON-NLS-1$			
        }

        @Override
        public String getEnglishToolName() {
            return getToolName();
        }

        @Override
        public boolean isToggle() {
            return true;
        }

        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public boolean getActive() {
            return active;
        }

        /**
         * Requires the rendering component to be a LocalViewer; otherwise the cast throws before
         * the active flag changes or any event fires.
         */
        @Override
        public void setActive(boolean newValue) {
            ((LocalViewer) RenderSettings.getRenderingComponent()).setGlobe(newValue);
            active = newValue;
            // The old value is always the opposite of the new one, so the event always fires, even
            // when the state was already the same.
            pcs.firePropertyChange("GIS", !newValue, newValue); //$NON-NLS-1$
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public Icon getIcon() {
            // Builds a new icon through InfoPanel's class loader on every call.
            return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/gis.png")); //$NON-NLS-1$
        }

        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            // Returns a fresh empty list, meaning the tool has no sub-tools.
            return new ArrayList<ToolInterface>();
        }
    }

    /*
     * HD tool.
     */
    @SuppressWarnings( "unused" )
    private class HDPITool implements ToolInterface {

        /**
         * The only state this tool keeps; setActive copies it to RenderSettings.
         */
        private boolean active = false;

        public HDPITool() {

        }

        @Override
        public String getToolName() {
            return "HDPI"; //$NON-NLS-1$
        }

        @Override
        public String getEnglishToolName() {
            return getToolName();
        }

        @Override
        public boolean isToggle() {
            return true;
        }

        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public boolean getActive() {
            return active;
        }

        @Override
        public void setActive(boolean newValue) {
            // Stores the flag, passes it to the render settings and requests a redraw; no
            // listeners are notified.
            active = newValue;
            RenderSettings.setHDPI(active);
            LayoutHelper.forceRedraw();
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public Icon getIcon() {
            return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/hdpi.png")); //$NON-NLS-1$
        }

        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            return new ArrayList<ToolInterface>();
        }
    }

    /**
     * Toggle for imperial units: active means imperial. It stores no state of its own and reads
     * and writes the measurement mode in SystemSettings, so it reflects changes made in the
     * settings dialog.
     */
    private class MetricTool implements ToolInterface {

        @Override
        public String getToolName() {
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "imperial"); //$NON-NLS-1$
        }

        @Override
        public String getEnglishToolName() {
            // Stays fixed while the display name is translated from the language file.
            return "IMPERIAL"; //$NON-NLS-1$
        }

        @Override
        public boolean isToggle() {
            return true;
        }

        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public boolean getActive() {
            // Inverts the metric flag: with metric units the tool reads as inactive, and with
            // imperial units as active.
            return !SystemSettings.isMetric();
        }

        /**
         * Setting the toggle on calls setMeasurementMode(false), which gives imperial units, after
         * which getActive returns true; setting it off gives metric.
         */
        @Override
        public void setActive(boolean newValue) {

            //Set measurement mode
            SystemSettings.setMeasurementMode(!newValue);

            // An immediate redraw shows values in the new units, then the window refresh updates
            // the toolbar icon.
            LayoutHelper.forceRedrawNow();

            //Update screen to show icon change
            LayoutHelper.refreshWindow();
        }

        /**
         * Listeners are ignored; the start method watches SystemSettings to save the toggle's
         * state.
         */
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            //not needed
        }

        @Override
        public Icon getIcon() {
            return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/metric.png")); //$NON-NLS-1$
        }

        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            return new ArrayList<ToolInterface>();
        }
    }

    /*
     * Arcball tool
     */
    private class ArcballTool implements ToolInterface {

        /**
         * Toggles the arcball object that start also adds as a render layer, so the tool and the
         * renderer share one instance.
         */
        @Override
        public String getToolName() {
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "arcball"); //$NON-NLS-1$
        }

        @Override
        public String getEnglishToolName() {
            // Looks up the same key as getToolName but forces the English locale.
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "arcball", Locale.ENGLISH); //$NON-NLS-1$
        }

        @Override
        public boolean isToggle() {
            return true;
        }

        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public boolean getActive() {
            // The state is read back from the shared arcball rather than cached in the tool.
            return arcball.isArcballEnabled();
        }

        @Override
        public void setActive(boolean newValue) {
            arcball.setArcballEnabled(newValue);
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public Icon getIcon() {
            return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/arcball.png")); //$NON-NLS-1$
        }

        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            return new ArrayList<ToolInterface>();
        }
    }

    /**
     * A one-shot action button: it is not a toggle, always reports inactive, and restores the
     * docked window layout on every setActive call whatever the value.
     */
    private class LayoutReset implements ToolInterface {

        @Override
        public String getToolName() {
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "window_layout"); //$NON-NLS-1$
        }

        @Override
        public String getEnglishToolName() {
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "window_layout", Locale.ENGLISH); //$NON-NLS-1$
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

        @Override
        public void setActive(boolean newValue) {
            // The passed value is ignored; each call restores the dock layout.
            LayoutHelper.restoreDock();
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public Icon getIcon() {
            return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/layout.png")); //$NON-NLS-1$
        }

        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            return new ArrayList<ToolInterface>();
        }
    }

    /*
     * Open VR
     */
    private class OculusTool implements ToolInterface {

        /**
         * Fires an enabled event each time the VR toggle is set.
         */
        private final PropertyChangeSupport pcs;

        public OculusTool() {
            // Must be created before the setActive call below, since setActive fires through it.
            pcs = new PropertyChangeSupport(this);

            //Set off by default
            setActive(false);
        }

        @Override
        public String getToolName() {
            return "OpenVR";
        }

        @Override
        public String getEnglishToolName() {
            return getToolName();
        }

        @Override
        public boolean isToggle() {
            return true;
        }

        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public boolean getActive() {
            // The state lives in the OpenVRRenderer singleton, so every OculusTool reads the same
            // value.
            return OpenVRRenderer.getInstance().getEnabled();
        }

        /**
         * The event reads the renderer's state back after setting it and uses its negation as the
         * old value, so the values always differ and the event always fires.
         */
        @Override
        public void setActive(boolean newValue) {

            //Toggle
            OpenVRRenderer.getInstance().setEnabled(newValue);

            //Inform of change
            pcs.firePropertyChange("enabled", !OpenVRRenderer.getInstance().getEnabled(), OpenVRRenderer.getInstance().getEnabled());
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            // Listeners added here receive the events from later setActive calls, not the one made
            // in the constructor.
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public Icon getIcon() {
            return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/oculus.png"));
        }

        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            // Returns a fresh empty list, meaning the tool has no sub-tools.
            return new ArrayList<ToolInterface>();
        }
    }
}
