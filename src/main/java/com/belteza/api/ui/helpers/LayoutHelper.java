package com.belteza.api.ui.helpers;

import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.ProjectManagerInterface;
import com.belteza.api.data.management.ProjectManager;
import com.belteza.api.rendering.RenderSettings;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.plaf.basic.BasicToolBarUI;

import org.osgi.framework.BundleContext;

/**
 * Builds the main window's menus, toolbars and centre area, and keeps its layout.
 */
public class LayoutHelper {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    //Menu texts, menus are found by their text
    private static final String MENU_FILE = Language.getTranslatedText(LANGUAGE_FILE_NAME, "menu_file"); //$NON-NLS-1$
    /**
     * The menus are created with these translated texts, and lookups by text must use the same
     * constants.
     */
    public static final String MENU_DATA = Language.getTranslatedText(LANGUAGE_FILE_NAME, "menu_data"); //$NON-NLS-1$
    public static final String MENU_OVERLAYS = Language.getTranslatedText(LANGUAGE_FILE_NAME, "menu_overlays"); //$NON-NLS-1$
    public static final String MENU_SYSTEM = Language.getTranslatedText(LANGUAGE_FILE_NAME, "menu_system"); //$NON-NLS-1$
    public static final String MENU_HELP = Language.getTranslatedText(LANGUAGE_FILE_NAME, "menu_help"); //$NON-NLS-1$

    //Toolbar names, toolbars are found by their name
    public static final String TOOLBAR_FILE = Language.getTranslatedText(LANGUAGE_FILE_NAME, "toolbar_file"); //$NON-NLS-1$
    /**
     * The toolbars are created with these translated names, and lookups by name must use the same
     * constants.
     */
    public static final String TOOLBAR_EDIT = Language.getTranslatedText(LANGUAGE_FILE_NAME, "toolbar_edit"); //$NON-NLS-1$
    public static final String TOOLBAR_OBJECT_EDIT = Language.getTranslatedText(LANGUAGE_FILE_NAME, "toolbar_object_edit"); //$NON-NLS-1$
    public static final String TOOLBAR_CONTROLLER = Language.getTranslatedText(LANGUAGE_FILE_NAME, "toolbar_controller"); //$NON-NLS-1$

    /**
     * Set by initUserInterface; the methods that use it need that to have run first. Only
     * refreshWindow checks for null.
     */
    private static JFrame frame;
    private static final JMenuBar menuBar = new JMenuBar();
    private static final JMenu fileMenu = new JMenu(MENU_FILE);
    private static final JMenu fileOpenMenu = new JMenu(Language.getTranslatedText(LANGUAGE_FILE_NAME, "open")); //$NON-NLS-1$
    private static final JMenu fileExportMenu = new JMenu(Language.getTranslatedText(LANGUAGE_FILE_NAME, "export")); //$NON-NLS-1$
    /**
     * The four default toolbars, in their docking order; addToolBar appends to this list.
     */
    private static final List<JToolBar> toolBars = new ArrayList<>(Arrays.asList(new JToolBar(TOOLBAR_FILE), new JToolBar(TOOLBAR_EDIT), new JToolBar(TOOLBAR_OBJECT_EDIT), new JToolBar(TOOLBAR_CONTROLLER)));
    private static final JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private static final JPanel renderPanel = new JPanel(new BorderLayout());
    private static ProjectManagerInterface projectManager;

    /**
     * Builds the user interface in the frame that was registered as a service, and registers the project manager.
     */
    public static void initUserInterface(BundleContext context) {
        // A JFrame must already be registered as a service.
        frame = (JFrame) context.getService(context.getServiceReference(JFrame.class.getName()));

        //Menus
        menuBar.add(fileMenu);
        // The fixed menu order after File.
        for (String menu : new String[] {MENU_DATA, MENU_OVERLAYS, MENU_SYSTEM, MENU_HELP}) {
            menuBar.add(new JMenu(menu));
        }
        frame.setJMenuBar(menuBar);

        //Toolbars, docked in a row above the rendering area
        for (JToolBar toolBar : toolBars) {
            toolBar.setRollover(true);
            toolBarPanel.add(toolBar);
        }
        // Toolbars above, the rendering area in the centre.
        frame.add(toolBarPanel, BorderLayout.NORTH);
        frame.add(renderPanel, BorderLayout.CENTER);

        //Project manager
        projectManager = new ProjectManager(context);
        // Other bundles find the project manager through this service.
        context.registerService(ProjectManagerInterface.class.getName(), projectManager, null);
    }

    public static JMenuBar getMenuBar() {
        return menuBar;
    }

    public static List<JToolBar> getToolBars() {
        // The live list, not a copy.
        return toolBars;
    }

    //Docks a further toolbar after the others
    public static void addToolBar(JToolBar toolBar) {
        toolBars.add(toolBar);
        toolBarPanel.add(toolBar);
        refreshWindow();
    }

    public static JMenu getFileMenu() {
        return fileMenu;
    }

    public static JMenu getFileOpenMenu() {
        return fileOpenMenu;
    }

    public static JMenu getFileExportMenu() {
        return fileExportMenu;
    }

    public static ProjectManagerInterface getProjectManager() {
        return projectManager;
    }

    //Puts a rendering component in the centre under its title
    public static void addRenderingComponent(Canvas component, String title) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(title), BorderLayout.NORTH);
        panel.add(component, BorderLayout.CENTER);
        // BorderLayout lays out only the last component added to the centre, so a new component
        // takes the place of the previous one.
        renderPanel.add(panel, BorderLayout.CENTER);
        refreshWindow();
    }

    //Applies the window layout saved on the last exit
    public static void layoutComponents() {
        String bounds = SystemSettings.getAttribute(LayoutHelper.class, "bounds"); //$NON-NLS-1$
        String state = SystemSettings.getAttribute(LayoutHelper.class, "state"); //$NON-NLS-1$
        // Both values are needed; with either missing the current layout stays.
        if (bounds != null && state != null) {
            // Saved as "x,y,width,height", for example "10,20,1024,768".
            String[] b = bounds.split(","); //$NON-NLS-1$
            // Normal first so the bounds apply to the unmaximised window; the saved state,
            // maximised for example, follows.
            frame.setExtendedState(JFrame.NORMAL);
            frame.setBounds(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]), Integer.parseInt(b[3]));
            frame.setExtendedState(Integer.parseInt(state));
        }
        refreshWindow();
    }

    //Saves the window layout: frame bounds and state
    public static void saveDock() {
        Rectangle r = frame.getBounds();
        // The format layoutComponents reads back.
        SystemSettings.setAttribute(LayoutHelper.class, "bounds", r.x + "," + r.y + "," + r.width + "," + r.height); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // The frame state as a number, for example 6 for MAXIMIZED_BOTH.
        SystemSettings.setAttribute(LayoutHelper.class, "state", String.valueOf(frame.getExtendedState())); //$NON-NLS-1$
    }

    //Back to the default layout: the default size, maximised, every toolbar docked in its place
    public static void restoreDock() {
        // Normal first so the size and centring apply before maximising.
        frame.setExtendedState(JFrame.NORMAL);
        frame.setSize(1024, 768);
        frame.setLocationRelativeTo(null);
        for (JToolBar toolBar : toolBars) {
            // Floating toolbars are docked back first.
            if (toolBar.getUI() instanceof BasicToolBarUI && ((BasicToolBarUI) toolBar.getUI()).isFloating()) {
                ((BasicToolBarUI) toolBar.getUI()).setFloating(false, null);
            }
            // Adding again moves each toolbar to the end, so the panel follows the list order.
            toolBarPanel.add(toolBar);
        }
        // Puts the panel back in the frame if it was taken out.
        if (toolBarPanel.getParent() != frame.getContentPane()) {
            frame.add(toolBarPanel, BorderLayout.NORTH);
        }
        // Keeps the other state bits while maximising.
        frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        refreshWindow();
    }

    //Repaints the rendering component later
    public static void forceRedraw() {
        Canvas component = RenderSettings.getRenderingComponent();
        if (component != null) {
            // repaint only asks for a paint, which happens later.
            component.repaint();
        }
    }

    //Repaints the rendering component now
    public static void forceRedrawNow() {
        Canvas component = RenderSettings.getRenderingComponent();
        // getGraphics gives null while the component is not displayable; nothing is painted then.
        Graphics g = (component == null) ? null : component.getGraphics();
        if (g != null) {
            // Paints on the calling thread, before this method returns.
            component.paint(g);
            g.dispose();
        }
    }

    public static void refreshWindow() {
        if (frame != null) {
            frame.revalidate();
            frame.repaint();
        }
    }

    //The items of a menu sorted by their text
    public static Component[] sortMenuItems(JMenu menu) {
        Component[] items = menu.getMenuComponents();
        // Items without text, such as separators, sort as empty text and so come first. The menu
        // itself is not reordered.
        Arrays.sort(items, Comparator.comparing((Component c) -> (c instanceof AbstractButton) ? ((AbstractButton) c).getText() : "", String.CASE_INSENSITIVE_ORDER)); //$NON-NLS-1$
        return items;
    }

    public static void showProjectManager() {
        // The project manager exists only after initUserInterface.
        projectManager.showManager();
    }

    //0 the default cursor, 2 an object under the pointer
    public static void setCursor(int type) {
        // Needs a registered rendering component. Any value other than 2 gives the default cursor.
        RenderSettings.getRenderingComponent().setCursor(Cursor.getPredefinedCursor(type == 2 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    //A Help menu item that shows the help text of the given language file
    public static JMenuItem getHelpMenuItem(String file) {
        JMenuItem item = new JMenuItem(Language.getTranslatedText(file, "help")); //$NON-NLS-1$
        item.addActionListener(e -> {
            // 20 rows by 60 columns, wrapped at word ends.
            JTextArea text = new JTextArea(Language.getTranslatedText(file, "help_text"), 20, 60); //$NON-NLS-1$
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            // Centred on the main frame.
            JOptionPane.showMessageDialog(frame, new JScrollPane(text), item.getText(), JOptionPane.INFORMATION_MESSAGE);
        });
        return item;
    }
}
