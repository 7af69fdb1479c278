/*
 * Builds the application's menu and toolbar entries from OSGi services. Two service trackers
 * collect tool services and data object handler services into maps sorted by name. A worker thread
 * waits for starting bundles to become active, then turns each collected service into a menu item,
 * check box, button or toggle button, and records each tool's widget in static tool-to-widget
 * maps. On the first startup event one shared property change listener is attached to every tool
 * in those maps; it saves a tool's active state, keeps exclusive tools from being active together,
 * and syncs widget selection and icons. close releases the trackers and the services they hold.
 */
package com.belteza.arena4d;

import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ToolTracker implements Runnable {
    private final BundleContext context;
    /**
     * The static tool-to-widget maps are filled by the generate methods on the worker thread and
     * read by the startup listener and by ToolPropertyChangeListener; being static, they are
     * shared by every ToolTracker instance.
     */
    private static final Map<ToolInterface, JButton> toolbarButtons = new HashMap<>();
    private static final Map<ToolInterface, JToggleButton> toolbarToggleButtons = new HashMap<>();
    private static final Map<ToolInterface, JMenuItem> menuButtons = new HashMap<>();
    private static final Map<ToolInterface, JCheckBoxMenuItem> menuToggleButtons = new HashMap<>();
    /**
     * Menus known to getMenu: seeded in the constructor from the menu bar and extended by each
     * menu getMenu creates, including group submenus that are later moved into other menus.
     */
    private static final List<JMenu> menus = new ArrayList<>();
    /**
     * Toolbars known to getToolbar: seeded from LayoutHelper.getToolBars and extended by each
     * toolbar getToolbar creates.
     */
    private static final List<JToolBar> toolbars = new ArrayList<>();
    /**
     * Created with this object as its Runnable, so start runs run; isLoading reports whether it is
     * still alive.
     */
    private final Thread thread = new Thread(this);
    /**
     * A single listener instance is attached to every tool, so one handler sees the changes of all
     * tools at once.
     */
    private static final ToolPropertyChangeListener toolListener = new ToolPropertyChangeListener();
    private final ServiceTracker toolInterfaceTracker;
    private final ServiceTracker dataObjectHandlerInterfaceTracker;
    private final Comparator<ToolInterface> toolComparator = new Comparator<ToolInterface>() {
        @Override
        public int compare(ToolInterface s1, ToolInterface s2) {
            // Keys compare by lower-cased English tool name, so two tools named "Ruler" and
            // "ruler" are one key: the later put replaces the stored reference, but the map keeps
            // the first tool object as its key.
            return s1.getEnglishToolName().toLowerCase().compareTo(s2.getEnglishToolName().toLowerCase());
        }
    };
    private final Comparator<DataObjectHandlerInterface> dataComparator = new Comparator<DataObjectHandlerInterface>() {
        @Override
        public int compare(DataObjectHandlerInterface s1, DataObjectHandlerInterface s2) {
            // Handlers compare the same way, by lower-cased English name, with the same rule for
            // duplicate names.
            return s1.getEnglishName().toLowerCase().compareTo(s2.getEnglishName().toLowerCase());
        }
    };
    /**
     * Sorted maps give the menus and toolbars a stable alphabetical build order. They are concurrent, as the trackers
     * add services while the worker thread goes through them.
     */
    private final SortedMap<ToolInterface, ServiceReference> components = new ConcurrentSkipListMap<>(toolComparator);
    private final SortedMap<DataObjectHandlerInterface, ServiceReference> dataComponents = new ConcurrentSkipListMap<>(dataComparator);

    public ToolTracker(BundleContext context) {
        this.context = context;
        JMenuBar menuBar = LayoutHelper.getMenuBar();

        // Copies the current top-level menus so getMenu finds them by their text before it creates
        // new ones.
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            menus.add(menuBar.getMenu(i));
        }

        toolbars.addAll(LayoutHelper.getToolBars());

        // The worker thread starts before the trackers are opened; it first waits for the bundles that
        // are starting to be active, which gives the trackers time to fill components and dataComponents.
        thread.start();

        Api.addStartupListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Removed first, so the body runs once, for the first startup event only.
                Api.removeStartupListener(this);

                // Only tools whose widgets are already in the maps when this event arrives get
                // toolListener here; widgets built after it get none from this block.
                for (Map.Entry<ToolInterface, JToggleButton> entry : toolbarToggleButtons.entrySet()) {
                    entry.getKey().addPropertyChangeListener(toolListener);

                    // The listener is attached before this step, so re-applying an active toggle
                    // tool's current state with setActive happens with toolListener already in
                    // place; inactive tools are left alone.
                    if (entry.getKey().getActive()) {
                        entry.getKey().setActive(entry.getKey().getActive());
                    }
                }

                for (Map.Entry<ToolInterface, JCheckBoxMenuItem> entry : menuToggleButtons.entrySet()) {
                    entry.getKey().addPropertyChangeListener(toolListener);

                    if (entry.getKey().getActive()) {
                        entry.getKey().setActive(entry.getKey().getActive());
                    }
                }

                // Plain buttons and menu items have no selected state to re-apply, so their tools
                // only get the listener.
                for (Map.Entry<ToolInterface, JMenuItem> entry : menuButtons.entrySet()) {
                    entry.getKey().addPropertyChangeListener(toolListener);
                }

                for (Map.Entry<ToolInterface, JButton> entry : toolbarButtons.entrySet()) {
                    entry.getKey().addPropertyChangeListener(toolListener);
                }
            }
        });

        // Opening the tracker calls addingService for each matching service already registered and
        // for each one registered later; this fills components, which run reads after its bundle
        // wait.
        toolInterfaceTracker = new ServiceTracker(context, ToolInterface.class.getName(), new ServiceTrackerCustomizer() {
            @Override
            public Object addingService(ServiceReference reference) {
                // The service is held while its widgets use it, and released when it goes away.
                ToolInterface tool = (ToolInterface) context.getService(reference);
                components.put(tool, reference);

                // Returning the tool makes the tracker track the service and pass it back to
                // removedService later.
                return tool;
            }

            // Changes are ignored, and widgets built for a tool stay in place after its service
            // goes away.
            @Override
            public void modifiedService(ServiceReference sr, Object t) {

            }

            @Override
            public void removedService(ServiceReference sr, Object t) {
                // Also runs for each tracked service when close closes the tracker.
                context.ungetService(sr);
            }
        });

        // Fills dataComponents in the same way, for setupObjectHandlerButtons.
        dataObjectHandlerInterfaceTracker = new ServiceTracker(context, DataObjectHandlerInterface.class.getName(), new ServiceTrackerCustomizer() {
            @Override
            public Object addingService(ServiceReference reference) {
                DataObjectHandlerInterface handler = (DataObjectHandlerInterface) context.getService(reference);
                dataComponents.put(handler, reference);

                return handler;
            }

            @Override
            public void modifiedService(ServiceReference sr, Object t) {

            }

            @Override
            public void removedService(ServiceReference sr, Object t) {
                context.ungetService(sr);
            }
        });

        toolInterfaceTracker.open();
        dataObjectHandlerInterfaceTracker.open();
    }

    /**
     * Closing each tracker removes its tracked services, so removedService ungets each of them;
     * the widgets and the static maps stay as they are.
     */
    public void close() {
        if (toolInterfaceTracker != null) {
            toolInterfaceTracker.close();
        }

        if (dataObjectHandlerInterfaceTracker != null) {
            dataObjectHandlerInterfaceTracker.close();
        }
    }

    /**
     * True while the worker thread is still waiting for bundles or building widgets; false once
     * both setup methods have returned or thrown.
     */
    public boolean isLoading() {
        return thread.isAlive();
    }

    /**
     * Retrieve a menu from our menubar with a given name.
     *
     * @param menuName Menu to retrieve
     */
    private JMenu getMenu(String menuName) {
        // Matches on the exact, case-sensitive menu text, and the first match wins.
        for (JMenu menu : menus) {
            if (menu.getText().equals(menuName)) {
                return menu;
            }
        }

        //If the specified menu does not exist, create it.
        JMenu menu = new JMenu(menuName);
        // A new menu goes at the end of the menu bar; a group submenu is moved from there into its menu.
        menus.add(menu);
        LayoutHelper.getMenuBar().add(menu);

        return menu;
    }

    /**
     * Retrieve a toolbar with a given name.
     *
     * @param toolbarName ToolBar to retrieve
     */
    private JToolBar getToolbar(String toolbarName) {
        // JToolBar(String) also sets the component name, so a toolbar created below is found again
        // by the same string.
        for (JToolBar toolbar : toolbars) {
            if (toolbar.getName().equals(toolbarName)) {
                return toolbar;
            }
        }

        //If the specified toolbar does not exist, create it.
        JToolBar toolbar = new JToolBar(toolbarName);
        toolbar.setRollover(true);
        // A new toolbar is docked after the others.
        toolbars.add(toolbar);
        LayoutHelper.addToolBar(toolbar);

        return toolbar;
    }

    /**
     * Generates a menu item for the given tool.
     *
     * @param tool Tool
     */
    private JMenuItem generateMenuItem(ToolInterface tool) {
        // The item is kept in menuButtons so that toolListener can refresh its icon; a tool passed
        // here twice maps only to its latest item.
        JMenuItem menuItem = new JMenuItem(tool.getToolName());
        menuButtons.put(tool, menuItem);
        menuItem.setToolTipText(tool.getToolName());
        menuItem.setIcon(Api.resizeIcon((ImageIcon) tool.getIcon()));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // A click only activates the tool, never deactivates it; the icon is read again
                // afterwards, as the tool can report a different icon once active.
                tool.setActive(true);
                menuItem.setIcon(Api.resizeIcon((ImageIcon) tool.getIcon()));
                LayoutHelper.forceRedraw();
            }
        });

        return menuItem;
    }

    /**
     * Generates a check box menu item for the given tool.
     *
     * @param tool Tool
     */
    private JCheckBoxMenuItem generateCheckBoxMenuItem(ToolInterface tool, boolean selected) {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(tool.getToolName());
        menuToggleButtons.put(tool, menuItem);
        menuItem.setToolTipText(tool.getToolName());
        menuItem.setIcon(Api.resizeIcon((ImageIcon) tool.getIcon()));
        // The tool takes the initial state first, and a stored setting below can override it.
        tool.setActive(selected);
        menuItem.setSelected(selected);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Each click flips the tool's own state rather than reading the check box, then
                // saves it as the string "true" or "false" under the tool's class and name, the
                // same key that is read below.
                tool.setActive(!tool.getActive());
                SystemSettings.setAttribute(tool.getClass(), tool.getToolName(), tool.getActive() + "");
                LayoutHelper.forceRedraw();
            }
        });

        // A stored value wins in both directions: with Initial_State true but a stored "false",
        // the item ends unchecked and the tool inactive. Boolean.valueOf gives true only for
        // "true", in any case.
        if (SystemSettings.getAttribute(tool.getClass(), tool.getToolName()) != null) {
            boolean enabled = Boolean.valueOf(SystemSettings.getAttribute(tool.getClass(), tool.getToolName()));
            menuItem.setSelected(enabled);
            tool.setActive(enabled);
        }

        return menuItem;
    }

    /**
     * Generates a button for the given tool.
     *
     * @param tool Tool
     */
    private JButton generateButton(ToolInterface tool) {
        // The button has no text, only the tool's icon, with the tool name as its tooltip.
        JButton button = new JButton();
        toolbarButtons.put(tool, button);
        button.setToolTipText(tool.getToolName());
        button.setIcon(Api.resizeIcon((ImageIcon) tool.getIcon()));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // For a tool with sub-tools, setupDataToolButtons adds a second listener that
                // opens a popup, so a click both activates the tool and shows the popup.
                tool.setActive(true);
                button.setIcon(Api.resizeIcon((ImageIcon) tool.getIcon()));
                LayoutHelper.forceRedraw();
            }
        });

        return button;
    }

    /**
     * Generates a toggle button for the given tool.
     *
     * @param tool Tool
     */
    private JToggleButton generateToggleButton(ToolInterface tool, boolean selected) {
        JToggleButton button = new JToggleButton();
        toolbarToggleButtons.put(tool, button);
        button.setToolTipText(tool.getToolName());
        button.setIcon(Api.resizeIcon((ImageIcon) tool.getIcon()));
        tool.setActive(selected);
        button.setSelected(selected);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Flips and saves the state in the same way as the check box item.
                tool.setActive(!tool.getActive());
                SystemSettings.setAttribute(tool.getClass(), tool.getToolName(), tool.getActive() + "");
                LayoutHelper.forceRedraw();
            }
        });

        // Unlike the check box item, a stored value can only switch the button on: with
        // Initial_State true and a stored "false", the button stays selected and the tool stays
        // active.
        if (SystemSettings.getAttribute(tool.getClass(), tool.getToolName()) != null) {
            boolean enabled = Boolean.valueOf(SystemSettings.getAttribute(tool.getClass(), tool.getToolName()));

            if (enabled && !tool.getActive()) {
                button.setSelected(true);
                tool.setActive(true);
            }
        }

        return button;
    }

    @Override
    public void run() {
        // Wait until every bundle that is starting is active before building the menus and toolbars. The framework is
        // starting until it has started all of its bundles; a bundle that waits for lazy activation, a fragment, or a
        // bundle that is not started is not waited for, as it does not become active by itself.
        for (Bundle bundle : context.getBundles()) {
            long waited = 0;

            while (bundle.getState() == Bundle.STARTING && bundle.getHeaders().get(Constants.BUNDLE_ACTIVATIONPOLICY) == null) {
                // waited counts the sleep time only, so the printed value is about 10 ms times the
                // number of polls.
                waited = waited + 10;
                Api.sleep(10);
            }

            // Printed for every bundle, with 0 ms for each bundle that was not waited for.
            System.out.println("Bundle: " + bundle.getSymbolicName() + " started in " + waited + "ms");
        }

        // Both setup methods run on this thread and walk the sorted maps as they are at that
        // moment; a service added after its setup loop has passed gets no widget.
        setupDataToolButtons();
        setupObjectHandlerButtons();
    }

    private void setupObjectHandlerButtons() {
        // Walks the handlers in alphabetical order of their lower-cased English names.
        Iterator<Map.Entry<DataObjectHandlerInterface, ServiceReference>> iterator = dataComponents.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<DataObjectHandlerInterface, ServiceReference> entry = iterator.next();
            final DataObjectHandlerInterface handler = entry.getKey();

            final ActionListener al = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The menu action creates an object with both arguments null.
                    handler.createObject(null, null);
                }
            };

            final JMenu menu;

            // Handlers that need a file go to the file open menu, all others to the Data menu,
            // which getMenu creates if it is absent.
            if (handler.requiresFile()) {
                menu = LayoutHelper.getFileOpenMenu();
            } else {
                menu = getMenu(LayoutHelper.MENU_DATA);
            }

            JMenuItem menuItem = new JMenuItem(handler.getName());
            menuItem.setToolTipText(handler.getName());
            menuItem.setIcon(Api.resizeIcon(handler.getIcon()));
            menuItem.addActionListener(al);

            // getMenu finds the group among the menus or creates it on the menu bar; adding it to
            // menu below takes it off the bar, but the menus list still holds it, so later
            // handlers of the same group reuse the same submenu.
            if (handler.getGroupName() != null) {
                JMenu subMenu = getMenu(handler.getGroupName());

                if (handler.getGroupIcon() != null) {
                    subMenu.setIcon(Api.resizeIcon(handler.getGroupIcon()));
                }

                subMenu.add(menuItem);

                // The submenu is re-sorted after each addition: sortMenuItems returns its
                // components in their new order, and they are re-added after removeAll.
                Component[] menuItems = LayoutHelper.sortMenuItems(subMenu);
                subMenu.removeAll();

                for (Component c : menuItems) {
                    subMenu.add(c);
                }

                // Removing and adding again moves the submenu to the end of menu, or off the menu
                // bar the first time; the final sort below puts it back in order.
                menu.remove(subMenu);
                menu.add(subMenu);
            } else {
                menu.add(menuItem);
            }
        }

        // Both target menus are sorted once more at the end, even when no handler was added to
        // them.
        JMenu menu = LayoutHelper.getFileOpenMenu();
        Component[] menuItems = LayoutHelper.sortMenuItems(menu);
        menu.removeAll();

        for (Component c : menuItems) {
            menu.add(c);
        }

        menu = getMenu(LayoutHelper.MENU_DATA);
        menuItems = LayoutHelper.sortMenuItems(menu);
        menu.removeAll();

        for (Component c : menuItems) {
            menu.add(c);
        }
    }

    private void setupDataToolButtons() {
        Iterator<Map.Entry<ToolInterface, ServiceReference>> iterator = components.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<ToolInterface, ServiceReference> entry = iterator.next();
            // A missing property becomes the string "null", so a tool without a purpose matches
            // neither case and gets no widget.
            String purpose = String.valueOf(entry.getValue().getProperty("purpose"));
            String destinationName = String.valueOf(entry.getValue().getProperty("name"));

            try {
                switch (purpose) {
                    case "purpose_menu":
                        JMenu menu = getMenu(destinationName);

                        // A tool with sub-tools becomes a submenu holding one entry per sub-tool;
                        // the parent tool itself gets no entry in any widget map, and sub-tool
                        // check boxes start unchecked unless a stored setting says otherwise.
                        if (!entry.getKey().getSubTools().isEmpty()) {
                            JMenu toolMenu = new JMenu(entry.getKey().getToolName());
                            toolMenu.setIcon(Api.resizeIcon((ImageIcon) entry.getKey().getIcon()));
                            menu.add(toolMenu);

                            for (ToolInterface subTool : entry.getKey().getSubTools()) {
                                if (!subTool.isToggle()) {
                                    toolMenu.add(generateMenuItem(subTool));
                                } else {
                                    toolMenu.add(generateCheckBoxMenuItem(subTool, false));
                                }
                            }
                        } else {
                            if (!entry.getKey().isToggle()) {
                                menu.add(generateMenuItem(entry.getKey()));
                            } else {
                                // Initial_State counts as true only when its string form,
                                // lower-cased, equals "true": "TRUE" or Boolean.TRUE give true,
                                // while "yes" or a missing property give false.
                                menu.add(generateCheckBoxMenuItem(entry.getKey(), ((entry.getValue().getProperty("Initial_State") == null) ? false : entry.getValue().getProperty("Initial_State").toString().toLowerCase().equals("true"))));
                            }
                        }

                        break;
                    case "purpose_toolbar":
                        JToolBar toolbar = getToolbar(destinationName);

                        // Non-toggle tools get a push button, optionally with a popup; toggle
                        // tools get a toggle button, and their sub-tools are not shown.
                        if (!entry.getKey().isToggle()) {
                            final JButton button = generateButton(entry.getKey());

                            if (!entry.getKey().getSubTools().isEmpty()) {
                                final JPopupMenu popupMenu = new JPopupMenu();

                                for (ToolInterface subTool : entry.getKey().getSubTools()) {
                                    if (subTool.isToggle()) {
                                        popupMenu.add(generateCheckBoxMenuItem(subTool, false));
                                    } else {
                                        popupMenu.add(generateMenuItem(subTool));
                                    }
                                }

                                button.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent ev) {
                                        // The popup opens with its top-left corner at the button's
                                        // bottom-left corner.
                                        popupMenu.show(button, 0, button.getHeight());
                                    }
                                });
                            }

                            // On the object edit toolbar, a stand-alone run shows only the tools
                            // whose English names are GIS or IMPERIAL, and any other run shows all
                            // of them; the button is built and registered in toolbarButtons even
                            // when it is not added.
                            if (toolbar.getName().compareTo(LayoutHelper.TOOLBAR_OBJECT_EDIT) == 0) {
                                if (Api.isStandAlone() && (entry.getKey().getEnglishToolName().compareTo("GIS") == 0 || entry.getKey().getEnglishToolName().compareTo("IMPERIAL") == 0)) {
                                    toolbar.add(button);
                                } else {
                                    if (!Api.isStandAlone()) {
                                        toolbar.add(button);
                                    }
                                }
                            } else {
                                toolbar.add(button);
                            }
                        } else {
                            // Initial_State is read with the same rule as for check box items, and
                            // a stored setting can then only switch the button on.
                            final JToggleButton button = generateToggleButton(entry.getKey(), ((entry.getValue().getProperty("Initial_State") == null) ? false : entry.getValue().getProperty("Initial_State").toString().toLowerCase().equals("true")));

                            // Same toolbar filter as for push buttons above.
                            if (toolbar.getName().compareTo(LayoutHelper.TOOLBAR_OBJECT_EDIT) == 0) {
                                if (Api.isStandAlone() && (entry.getKey().getEnglishToolName().compareTo("GIS") == 0 || entry.getKey().getEnglishToolName().compareTo("IMPERIAL") == 0)) {
                                    toolbar.add(button);
                                } else {
                                    if (!Api.isStandAlone()) {
                                        toolbar.add(button);
                                    }
                                }
                            } else {
                                toolbar.add(button);
                            }
                        }

                        break;
                }

            } catch (Exception e) {
                // An exception skips only the rest of this entry, and the loop goes on with the
                // next tool; widgets already registered for the entry stay in the maps.
                LogHelper.logError(getClass(), e.getStackTrace());
            }
        }
    }

    /**
     * Reacts to every property change of every tool, not only to changes of its active state, as
     * the event's property name is not checked. It saves the source tool's state, then walks all
     * four widget maps, switching off other exclusive tools, syncing selection and refreshing the
     * source tool's icons.
     */
    private static class ToolPropertyChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            ToolInterface tool = (ToolInterface) evt.getSource();

            Iterator iterator = menuToggleButtons.entrySet().iterator();
            // Saves the source tool's current active state on each event, using the key that the
            // generate methods read.
            SystemSettings.setAttribute(tool.getClass(), tool.getToolName(), tool.getActive() + "");

            while (iterator.hasNext()) {
                Map.Entry<ToolInterface, JCheckBoxMenuItem> entry = (Map.Entry<ToolInterface, JCheckBoxMenuItem>) iterator.next();

                // When the source tool is exclusive and active, every other active exclusive tool
                // in this map is switched off. Example: exclusive tool B is active and A is
                // activated; A's event arrives here, B is set inactive, and the next line unchecks
                // B's item.
                if (entry.getKey() != tool && tool.isExclusive() && tool.getActive() && entry.getKey().getActive() && entry.getKey().isExclusive()) {
                    entry.getKey().setActive(false);
                }

                // Selection follows each tool's state for every entry, not only for the source
                // tool.
                entry.getValue().setSelected(entry.getKey().getActive());

                if (tool.equals(entry.getKey())) {
                    // Only the source tool's own widgets get their icon refreshed; it is matched
                    // by equals here, while the exclusivity check above compares identity.
                    entry.getValue().setIcon(Api.resizeIcon((ImageIcon) entry.getKey().getIcon()));
                    entry.getValue().revalidate();
                    entry.getValue().repaint();
                }
            }

            iterator = toolbarToggleButtons.entrySet().iterator();
            SystemSettings.setAttribute(tool.getClass(), tool.getToolName(), tool.getActive() + "");

            while (iterator.hasNext()) {
                Map.Entry<ToolInterface, JToggleButton> entry = (Map.Entry<ToolInterface, JToggleButton>) iterator.next();

                if (entry.getKey() != tool && tool.isExclusive() && tool.getActive() && entry.getKey().getActive() && entry.getKey().isExclusive()) {
                    entry.getKey().setActive(false);
                }

                entry.getValue().setSelected(entry.getKey().getActive());

                if (tool.equals(entry.getKey())) {
                    entry.getValue().setIcon(Api.resizeIcon((ImageIcon) entry.getKey().getIcon()));
                    entry.getValue().revalidate();
                    entry.getValue().repaint();
                }
            }

            // Plain buttons and menu items have no selection state, so only the exclusivity rule
            // and the icon refresh apply to them; a tool present in several maps is checked once
            // in each.
            iterator = toolbarButtons.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<ToolInterface, JButton> entry = (Map.Entry<ToolInterface, JButton>) iterator.next();

                if (entry.getKey() != tool && tool.isExclusive() && tool.getActive() && entry.getKey().getActive() && entry.getKey().isExclusive()) {
                    entry.getKey().setActive(false);
                }

                if (tool.equals(entry.getKey())) {
                    entry.getValue().setIcon(Api.resizeIcon((ImageIcon) entry.getKey().getIcon()));
                    entry.getValue().revalidate();
                }
            }

            iterator = menuButtons.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<ToolInterface, JMenuItem> entry = (Map.Entry<ToolInterface, JMenuItem>) iterator.next();

                if (entry.getKey() != tool && tool.isExclusive() && tool.getActive() && entry.getKey().getActive() && entry.getKey().isExclusive()) {
                    entry.getKey().setActive(false);
                }

                if (tool.equals(entry.getKey())) {
                    entry.getValue().setIcon(Api.resizeIcon((ImageIcon) entry.getKey().getIcon()));
                    entry.getValue().revalidate();
                }
            }
        }
    }
}
