/*
 * Builds and runs the application's main window. The constructor registers the frame as a JFrame
 * service, sets up the rendering canvas, toolbar buttons, File and Help menu entries and undo/redo
 * keys, and creates three OSGi service trackers without opening them. open() must then be called:
 * it starts the trackers and fills the recent-projects menu, and that menu is rebuilt on every
 * database change. Menu items, buttons and the Action fields call DBManager, HistoryTracker or the
 * tracked project manager service. Closing the window and Exit both go through showExitWarning,
 * which may save and then calls close(); close() stops trackers, engines and bundles and then
 * halts the JVM.
 */
package com.belteza.arena4d;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.about.About;
import com.belteza.api.about.WhatsNew;
import com.belteza.api.data.CSVWriter;
import com.belteza.api.data.DXFWriter;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ProjectManagerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.data.management.handlers.DBManager_Local;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.input.keyboard.KeyboardShortcutManager;
import com.belteza.api.input.keyboard.Shortcut;
import com.belteza.api.input.keyboard.ShortcutKeyCode;
import com.belteza.api.input.mouse.MouseSlider;
import com.belteza.api.license.BeltezaLicenseChecker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.rendering.local.LocalViewerInterface;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class ApplicationFrame extends JFrame {
    /**
     * Created in setupRenderWindows and cast to Canvas there, so the LocalViewer instance must
     * also be a Canvas.
     */
    private LocalViewerInterface localViewer;
    private final BundleContext context;
    /**
     * Supplies the recent project names that populateList turns into menu items, and is emptied by
     * the clear-recent item.
     */
    private final ProjectTracker projectTracker = new ProjectTracker();
    private final About aboutPanel;
    /**
     * Tracks ProjectManagerInterface services. Its getService() returns null until open() runs or
     * while no such service is registered, so every caller checks for null.
     */
    private final ServiceTracker dataStorageTracker;
    private final ServiceTracker dataObjectHandlerTracker;
    private final ServiceTracker toolTracker;
    /**
     * Built once per frame and refilled by populateList on each database change. The clear item
     * below is re-added at the end of every rebuild.
     */
    private final JMenu recentProjectsMenu = new JMenu(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "recent_projects"));
    private final JMenuItem clearRecentProjectsMenuItem = new JMenuItem(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "clear_recent"));
    /**
     * Default undo/redo bindings on Z and Y. They are static, and the constructor replaces them
     * with whatever KeyboardShortcutManager.syncShortcut returns, so the key listener checks the
     * synced versions.
     */
    private static Shortcut undoShortcut = new Shortcut("undo", "Undo", new ShortcutKeyCode(KeyEvent.VK_Z), false, false, true);
    private static Shortcut redoShortcut = new Shortcut("redo", "Redo", new ShortcutKeyCode(KeyEvent.VK_Y), false, false, true);
    
    /**
     * Static choosers shared by the DXF and CSV export commands. Each is given the extension it
     * expects.
     */
    private static final BeltezaFileChooser dxfFileChooser = new BeltezaFileChooser(".dxf", ApplicationFrame.class);
    private static final BeltezaFileChooser csvFileChooser = new BeltezaFileChooser(".csv", ApplicationFrame.class);
    
    /**
     * setupRenderWindows runs first. It registers this frame as a service and calls
     * LayoutHelper.initUserInterface before the toolbar, menu and About setup read LayoutHelper's
     * toolbars and menus.
     */
    public ApplicationFrame(String title, BundleContext context) {

        super(title);
        this.context = context;
        setLayout(new BorderLayout());
        // 1024x768 is the size used when the window is restored. OR-ing MAXIMIZED_BOTH into the
        // current state keeps any other state bits and opens the window maximised.
        this.setSize(1024, 768);
        this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        setLocationRelativeTo(null);
        setupRenderWindows();
        aboutPanel = new About(context);
        
        // The synced shortcut is written back into the static field because the anonymous key
        // listener reads the field on each key press.
        undoShortcut = KeyboardShortcutManager.getInstance().syncShortcut(undoShortcut);
        redoShortcut = KeyboardShortcutManager.getInstance().syncShortcut(redoShortcut);
        
        // Undo is tested before redo. A key event that matched both would only trigger undo.
        final KeyAdapter undoRedoKeys = new KeyAdapter() {
            public void keyPressed(KeyEvent e) { 
                if(undoShortcut.isEvent(e, false)) {
                   HistoryTracker.undo();
                } else if(redoShortcut.isEvent(e, false)) {
                   HistoryTracker.redo();
                }
            }
        };
        
        // RenderSettings key listeners and MouseSlider are set up only once Api reports startup.
        // The listener removes itself inside the callback, so this runs once even if startup is
        // signalled again.
        Api.addStartupListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                RenderSettings.addKeyListener(undoRedoKeys);
                MouseSlider.init();
                Api.removeStartupListener(this);
            }
        });
        
        // Taskbar.getTaskbar throws UnsupportedOperationException where the OS has no taskbar
        // support, and a security manager may refuse the call. Both cases are printed and startup
        // continues without the icon.
        try {
            Taskbar.getTaskbar().setIconImage(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/arena.png")).getImage());
        } catch (UnsupportedOperationException e) {
          System.out.println("The os does not support: 'taskbar.setIconImage'");
        } catch (SecurityException e)               {
            System.out.println("There was a security exception for: 'taskbar.setIconImage'");
        }
        
        setupToolbarButtons();
        setupFileMenu(); 
        setupAboutBox();
        
        // Closing is handled by the listener below rather than by Swing. The dock layout is saved
        // first, then showExitWarning decides whether to exit. If the user cancels, the frame
        // stays open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                LayoutHelper.saveDock();
                showExitWarning();
            }
        });
        
        //Use heavyweight popups so menus and tooltips draw over the rendering canvas
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        
        // No filter and no customizer are given, so each tracker follows every service registered
        // under its interface name. They are opened in open() and closed in closeTrackers().
        dataStorageTracker = new ServiceTracker(context, ProjectManagerInterface.class.getName(), null);
        dataObjectHandlerTracker = new ServiceTracker(context, DataObjectHandlerInterface.class.getName(), null);
        toolTracker = new ServiceTracker(context, ToolInterface.class.getName(), null);
    }
    
    /**
     * Runs only when not stand-alone and the license checker's language mode is not 2. It blocks
     * the calling thread, polling every 100 ms, until the WhatsNew dialog it just created is no
     * longer visible.
     */
    public void showWhatsNew() {

        if(!Api.isStandAlone() && BeltezaLicenseChecker.getJapaneseLanguageMode() != 2) {
            while(new WhatsNew(context).isVisible()){ Api.sleep(100) ;}
        }

    }
    
    /**
     * The three anonymous ToolInterface objects act as one-shot commands. isToggle and getActive
     * always return false, and setActive performs the command whatever its argument. menuFromTool
     * turns each of them into a menu item.
     */
    private void setupFileMenu() {
        final ToolInterface newProject = new ToolInterface() {
            // Loaded once when the tool is created. The open-project tool below builds a new
            // ImageIcon on every getIcon call instead.
            private final ImageIcon icon = new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/newProject.png"));
            @Override
            public boolean isToggle() {return false;}

            @Override
            public String getToolName() {
                return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "new_project");
            }
            
            @Override
            public String getEnglishToolName() {
                return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "new_project", Locale.ENGLISH);
            }
            
            @Override
            public boolean isExclusive() {
                return true;
            }
            
            @Override
            public boolean getActive() {
                return false;
            }

            // The argument is ignored, so any call, including setActive(false), starts a new
            // project through DBManager.
            @Override
            public void setActive(boolean newValue) {
                DBManager.newProject();
            }

            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {}

            @Override
            public Icon getIcon() {
                return icon;
            }
            
            public String getLicense() {
                return "";
            }

            @Override
            public List<ToolInterface> getSubTools() {
                // null stands for "no sub-tools" for this command.
                return null;
            }
        };
        
        final ToolInterface openProject = new ToolInterface() {

            @Override
            public boolean isToggle() {return false;}

            @Override
            public String getToolName() {
                return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "open_project");
            }
            
            @Override
            public String getEnglishToolName() {
                return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "open_project", Locale.ENGLISH);
            }
            
            @Override
            public boolean isExclusive() {
                return true;
            }
            
            @Override
            public boolean getActive() {
                return false;
            }

            @Override
            public void setActive(boolean newValue) {
                // The menu's open command goes through LayoutHelper's project manager. The
                // toolbar's open button calls showManager on the tracked service instead.
                LayoutHelper.showProjectManager();
            }

            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {}

            @Override
            public Icon getIcon() {
                return new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/openProject.png"));
            }
            
            public String getLicense() {
                return "";
            }

            @Override
            public List<ToolInterface> getSubTools() {
                return null;
            }
        };
        
        final ToolInterface saveProject = new ToolInterface() {
            private final ImageIcon icon = new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/saveProject.png"));
            @Override
            public boolean isToggle() {return false;}

            @Override
            public String getToolName() {
                return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "save_project");
            }
            
            @Override
            public String getEnglishToolName() {
                return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "save_project", Locale.ENGLISH);
            }
            
            @Override
            public boolean isExclusive() {
                return true;
            }
            
            @Override
            public boolean getActive() {
                return false;
            }

            @Override
            public void setActive(boolean newValue) {
                // Does nothing when no project manager service is tracked, for example before
                // open(). Otherwise the service's ordered data is passed to DBManager.saveProject.
                ProjectManagerInterface dsi = (ProjectManagerInterface) dataStorageTracker.getService();
                if (dsi != null) {
                    DBManager.saveProject(context, dsi.getOrderedData(), true, true);
                }
            }

            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {}

            @Override
            public Icon getIcon() {
                return icon;
            }
            
            public String getLicense() {
                return "";
            }

            @Override
            public List<ToolInterface> getSubTools() {
                return null;
            }
        };
        
        // These two items are kept in locals so the database listener can toggle them. They are
        // enabled only while the manager interface is a DBManager_Local; until the first database
        // event they keep Swing's default enabled state.
        final JMenuItem newMenuItem = menuFromTool(newProject);
        final JMenuItem saveMenuItem = menuFromTool(saveProject);

        DBManager.addDatabaseListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                newMenuItem.setEnabled(DBManager.getManagerInterface() instanceof DBManager_Local);
                saveMenuItem.setEnabled(DBManager.getManagerInterface() instanceof DBManager_Local);
            }
        });
        
        // Resulting File menu order: New, Open, Save, separator, recent projects, separator, the
        // Open-file submenu, the Export submenu, then a separator and Exit added at the end of
        // this method.
        LayoutHelper.getFileMenu().add(newMenuItem);
        LayoutHelper.getFileMenu().add(menuFromTool(openProject));
        LayoutHelper.getFileMenu().add(saveMenuItem);
        LayoutHelper.getFileMenu().addSeparator();
        
        LayoutHelper.getFileMenu().add(recentProjectsMenu);
        LayoutHelper.getFileMenu().addSeparator();
        LayoutHelper.getFileMenu().add(LayoutHelper.getFileOpenMenu());
        
        LayoutHelper.getFileMenu().add(LayoutHelper.getFileExportMenu());
        
        // Menu icons are set only on Windows. On other systems these menus show text only.
        if(Api.isWindowsOS()) {
            LayoutHelper.getFileOpenMenu().setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/openFile.png"))));
            LayoutHelper.getFileExportMenu().setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/export.png"))));
        }
        
        JMenuItem dxfItem = new JMenuItem("DXF");
        JMenuItem csvItem = new JMenuItem("CSV");
        
        if(Api.isWindowsOS()) dxfItem.setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/exportdxf.png"))));
        dxfItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportDXF();
            }
        });
        
        if(Api.isWindowsOS()) csvItem.setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/exportcsv.png"))));
        csvItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportCSV();
            }
        });
        
        // CSV is added before DXF, so CSV appears first in the Export submenu.
        LayoutHelper.getFileExportMenu().add(csvItem);
        LayoutHelper.getFileExportMenu().add(dxfItem);
        
        JMenuItem exitItem = new JMenuItem(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "exit"));
        // Unlike the other menu icons, the Exit icon is set on every OS.
        exitItem.setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/exit.png"))));
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showExitWarning();
            }
        });
        
        LayoutHelper.getFileMenu().addSeparator();
        LayoutHelper.getFileMenu().add(exitItem);
        
    }
    
    /**
     * Writes every enabled DataObject to a DXF file. If nothing is enabled, it returns before any
     * dialog is shown.
     */
    private void exportDXF() {
        List<DataObject> dataObjects = getAllEnabledDataObjects();
        if (dataObjects.isEmpty()) return;
        
        if (dxfFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File outputFile = dxfFileChooser.getSelectedFile();
            // The extension check ignores case: "site.DXF" is kept as is, while "site" becomes
            // "site.dxf".
            if (!outputFile.getAbsolutePath().toLowerCase().endsWith(".dxf")) {
              outputFile = new File(outputFile.getAbsolutePath() + ".dxf");
            }
            
            // Create a DXFWriter
            DXFWriter writer = new DXFWriter();
            // If the coordinate converter cannot be set up, setupFile is never called and no
            // object is exported. Otherwise each object writes itself into the same writer, and
            // the writer is closed after the last one.
            if (writer.setupCoordinateConvertor()) {
              writer.setupFile(outputFile);
              for (DataObject doj : dataObjects) {
                doj.export(writer);
              }
              writer.close();
            }
        }
    }
    
    /**
     * Same flow as exportDXF, but with the CSV chooser and a CSVWriter.
     */
    private void exportCSV() {
        List<DataObject> dataObjects = getAllEnabledDataObjects();
        if (dataObjects.isEmpty()) return;
        
        if (csvFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File outputFile = csvFileChooser.getSelectedFile();
            // Only a trailing ".csv" counts, so "points.csv.txt" becomes "points.csv.txt.csv".
            if (!outputFile.getAbsolutePath().toLowerCase().endsWith(".csv")) {
              outputFile = new File(outputFile.getAbsolutePath() + ".csv");
            }
            
            // Create a CSVWriter
            CSVWriter writer = new CSVWriter();
            if (writer.setupCoordinateConvertor()) {
              writer.setupFile(outputFile);
              for (DataObject doj : dataObjects) {
                doj.export(writer);
              }
              writer.close();
            }
        }
    }
    
    /**
     * Asks the framework for every DataObject service reference; the result is null when none is
     * registered. Each service is fetched, kept if isEnabled() is true, and its reference is
     * released straight away, while the returned list still holds the objects. Any exception is
     * printed, and the objects collected so far are returned.
     */
    private List<DataObject> getAllEnabledDataObjects() {
        List<DataObject> enabledObjects = new ArrayList<>();
        try {
            ServiceReference[] references = context.getAllServiceReferences(DataObject.class.getName(), null);
            if (references != null) {
                for (ServiceReference reference : references) {
                    DataObject doj = (DataObject)context.getService(reference);
                    if (doj.isEnabled()) enabledObjects.add(doj);
                    context.ungetService(reference);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return enabledObjects;
    }
    
    /**
     * The item's text and tooltip are both the tool's name. On Windows the icon is cast to
     * ImageIcon, so tools used here must return an ImageIcon. A click calls setActive(true).
     */
    private JMenuItem menuFromTool(final ToolInterface tool) {
        JMenuItem mi = new JMenuItem(tool.getToolName());
        mi.setToolTipText(tool.getToolName());
        
        if(Api.isWindowsOS()) mi.setIcon(Api.resizeIcon((ImageIcon)tool.getIcon()));
        
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tool.setActive(true);
            }
        });
        
        return mi;
    }
    
    /**
     * Finds the toolbars by name; if two share a name, the later one wins. New, open project, save
     * and open file go on the file toolbar; clear, undo and redo go on the edit toolbar. All of
     * them are created only when the edit toolbar was found.
     */
    private void setupToolbarButtons() {

        //No toolbar for stand alone version
        if(!Api.isStandAlone()) {
            
            //Find the edit and file toolbars
            JToolBar editToolbar = null;
            JToolBar fileToolbar = null;
            for (JToolBar bar : LayoutHelper.getToolBars()) {
                if (bar.getName().equals(LayoutHelper.TOOLBAR_EDIT)) {
                    editToolbar = bar;
                }
                if (bar.getName().equals(LayoutHelper.TOOLBAR_FILE)) {
                    fileToolbar = bar;
                }
            }

            if (editToolbar != null) {
                
                final JButton newButton = new JButton(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/newProject.png"))));

                newButton.setToolTipText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "create_new_project"));
                newButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        DBManager.newProject();
                    }
                });
                fileToolbar.add(newButton);

                JButton openProjectButton = new JButton(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/openProject.png"))));
                openProjectButton.setToolTipText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "open_project"));
                openProjectButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // Opens the tracked project manager's own view. Nothing happens when no
                        // project manager service is tracked.
                        ProjectManagerInterface dsi = (ProjectManagerInterface) dataStorageTracker.getService();
                        if (dsi != null) {
                            dsi.showManager();
                        }
                    }
                });
                fileToolbar.add(openProjectButton);
                
                JButton saveButton = new JButton(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/saveProject.png"))));
                saveButton.setToolTipText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "save_current_project"));
                saveButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        ProjectManagerInterface dsi = (ProjectManagerInterface) dataStorageTracker.getService();
                        if (dsi != null) {
                            DBManager.saveProject(context, dsi.getOrderedData(), true, true);
                        }
                    }
                });
                fileToolbar.add(saveButton);

                JButton openButton = new JButton(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/openFile.png"))));
                openButton.setToolTipText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "open_file"));
                
                // The popup is rebuilt on every click from the current File > Open submenu, so it
                // also shows items added after startup. Each copy carries only the original's
                // icon, text, enabled state and first action listener.
                final JPopupMenu popupMenu = new JPopupMenu();
                
                openButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        popupMenu.removeAll();
                        
                        for(Component c : LayoutHelper.getFileOpenMenu().getMenuComponents()) {
                            JMenuItem item = (JMenuItem)c;
                            
                            JMenuItem itemCopy = new JMenuItem();
                            itemCopy.setIcon(item.getIcon());
                            itemCopy.setText(item.getText());
                            itemCopy.addActionListener(item.getActionListeners()[0]);
                            itemCopy.setEnabled(c.isEnabled());
                            
                            popupMenu.add(itemCopy);
                        }
                        
                        // Placed at the button's bottom-left corner so the popup drops down below
                        // it.
                        popupMenu.show(openButton, 0, openButton.getHeight());
                    }
                });
                
                fileToolbar.add(openButton);
                
                JButton clearButton = new JButton(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/clear.png"))));
                clearButton.setToolTipText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "clear_project"));
                clearButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // The tracked service is only used as a presence check. The close itself
                        // goes through DBManager with the bundle context.
                        ProjectManagerInterface dsi = (ProjectManagerInterface) dataStorageTracker.getService();
                        if (dsi != null) {
                            DBManager.closeProject(context);
                        }
                    }
                });
                //Add button for clear objects
                editToolbar.add(clearButton);
                
                final JButton undoButton = new JButton(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/undo.png"))));
                undoButton.setToolTipText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "undo_object"));
                undoButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        HistoryTracker.undo();
                    }
                });
                // Undo and redo start disabled. The HistoryTracker listener below enables them
                // from stacksHaveData(): index 0 drives undo and index 1 drives redo.
                undoButton.setEnabled(false);
                //Add button for undo enabled only with stack
                editToolbar.add(undoButton);

                final JButton redoButton = new JButton(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/redo.png"))));
                redoButton.setToolTipText(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "redo_object"));
                redoButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        HistoryTracker.redo();
                    }
                });
                redoButton.setEnabled(false);
                //Add button for redo enabled only with stack
                editToolbar.add(redoButton);

                HistoryTracker.addUndoStateListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        boolean[] results = HistoryTracker.stacksHaveData();
                        undoButton.setEnabled(results[0]);
                        redoButton.setEnabled(results[1]);
                    }
                });
                
                // Until the first database event, both buttons keep their default enabled state.
                DBManager.addDatabaseListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        //Save and new project buttons are only enabled for the local manager
                        saveButton.setEnabled(DBManager.getManagerInterface() instanceof DBManager_Local);
                        newButton.setEnabled(DBManager.getManagerInterface() instanceof DBManager_Local);
                    }
                });
            }
        }
    }
    
    /**
     * Asks about saving only when not stand-alone and at least one DataObject service is
     * registered; otherwise it exits directly. Any exception is logged and the application keeps
     * running.
     */
    private void showExitWarning() {
        try {
            boolean warn = false;
            //If stand alone, don't warn and just exit
            if(!Api.isStandAlone()) {

                //Check for services. If none, don't warn
                if(!context.getServiceReferences(DataObject.class, null).isEmpty()) {
                    warn = true;
                }
            }

            if(warn) {
                String[] buttons = {Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "yes"), Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "no"), Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "cancel")};
                // With DEFAULT_OPTION and custom buttons, the result is the pressed button's
                // index: 0 is Yes (YES_OPTION), 1 is No (NO_OPTION), and 2 is Cancel, which is
                // also the default. Cancel, or closing the dialog (-1), matches neither branch, so
                // the application stays open.
                int promptResult = JOptionPane.showOptionDialog(this, Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "save_current_project") + "?", Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "exiting_arena4d"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, buttons[2]);
                if (promptResult == JOptionPane.YES_OPTION) {
                    ProjectManagerInterface dsi = (ProjectManagerInterface) dataStorageTracker.getService();
                    if (dsi != null) {
                        // Saves with both flags false, unlike the toolbar and menu saves. close()
                        // follows even when no project manager service is tracked and nothing was
                        // saved.
                        DBManager.saveProject(context, dsi.getOrderedData(), false, false);
                    }
                    close();
                } else if (promptResult == JOptionPane.NO_OPTION) {
                    close();
                }
            } else {
                close();
            }

        } catch (Exception f){
            LogHelper.logError(getClass(), f.getStackTrace());
        }
    }
    
    /**
     * Looks up the macOS full-screen utility by reflection, so this class loads on any platform.
     * Where that class is missing, the ClassNotFoundException is only logged.
     */
    public static void enableOSXFullscreen(Window window) {
        try {
            Class util = Class.forName("com.apple.eawt.FullScreenUtilities");
            Method method = util.getMethod("setWindowCanFullScreen", Window.class, Boolean.TYPE);
            method.invoke(util, window, true);
        } catch (ClassNotFoundException e1) {
            LogHelper.logError(ApplicationFrame.class, e1.getStackTrace());
        } catch (Exception e) {
            LogHelper.logError(ApplicationFrame.class, e.getStackTrace());
        }
    }

    /**
     * Opens the trackers and the About panel, fills the recent menu once, then rebuilds it on each
     * database change. Each call adds another database listener, so it is meant to run once per
     * frame.
     */
    public void open() {
        dataStorageTracker.open();
        aboutPanel.open();
        dataObjectHandlerTracker.open();
        toolTracker.open();
        
        populateList();
        DBManager.addDatabaseListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                populateList();
            }
        });
    }

    /**
     * Closes the service trackers that open() started. Both close() and the bundle's stop call it, so
     * that they are closed however the program ends.
     */
    void closeTrackers() {
        dataStorageTracker.close();
        aboutPanel.close();
        dataObjectHandlerTracker.close();
        toolTracker.close();
    }

    public void close() {
        // Cleared before anything else is stopped.
        Api.applicationRunning = false;
        // Steps run in a fixed order: trackers, streaming engine, VR renderer, history, temporary
        // folder, then each bundle. An exception before the bundle loop skips the remaining steps.
        // A failing bundle only prints its trace, and the loop moves on to the next one.
        try {
            System.out.println("Stopping trackers");
            closeTrackers();
            System.out.println("Shutting down XStreamEngine");
            XStreamEngineBridge.INSTANCE.shutdownEngine();
            System.out.println("Shutting down VR Renderer..");
            OpenVRRenderer.getInstance().shutdown();
            System.out.println("Cleaing History");
            HistoryTracker.clearHistoryTracker();
            System.out.println("Deleting Temp Files");
            FileUtils.deleteDirectory(new File(Api.ARENA_PROCESSING_FOLDER));
               
            for(Bundle b : context.getBundles()) {
                try {
                    System.out.println("Stopping " + b.getSymbolicName());
                    b.stop();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("Complete");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always reached. Runtime.halt ends the JVM at once, without running shutdown hooks.
        Runtime.getRuntime().halt(0);
    }
   
    private void setupRenderWindows() {
        // Registers this frame under the JFrame interface name, so other bundles can find the main
        // window through the service registry.
        context.registerService(JFrame.class.getName(), this, null);
        LayoutHelper.initUserInterface(context);

        localViewer = new LocalViewer(context);
        // The viewer is registered with RenderSettings right away, but it is placed in the layout
        // later on the event dispatch thread.
        RenderSettings.registerComponent((Canvas)localViewer);
        
         //Add the render window on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LayoutHelper.addRenderingComponent((Canvas)localViewer, Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "local_view"));
            }
        });
        
        // Gives keyboard focus to the component the mouse enters, so keys such as undo/redo reach
        // it without a click.
        RenderSettings.addMouseListener(new MouseAdapter() {
            @Override 
            public void mouseEntered(MouseEvent e) {
                if(!e.getComponent().hasFocus()) {
                    e.getComponent().requestFocus();
                }
            }
        });
        
        // Every mouse move forces a redraw. When a rendering component exists, the cursor is set
        // to code 2 while BeltezaPickUtil reports a picked object, and to code 0 otherwise.
        RenderSettings.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                LayoutHelper.forceRedraw();
                    
                if(RenderSettings.getRenderingComponent() != null) {
                    if(BeltezaPickUtil.getPickedObject() != null) {
                        LayoutHelper.setCursor(2);
                    } else {
                        LayoutHelper.setCursor(0);
                    }
                }
            }
        });
    }
    
    /**
     * Adds the help item and the About item to the first menu whose text equals
     * LayoutHelper.MENU_HELP. If no menu matches, neither item is added.
     */
    private void setupAboutBox() {

        JMenuItem aboutItem = new JMenuItem(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "about"), Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/arena.png"))));
        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                aboutPanel.show();
            }
        });

        JMenuBar mb = LayoutHelper.getMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            if (mb.getMenu(i).getText().equals(LayoutHelper.MENU_HELP)) {
                mb.getMenu(i).add(LayoutHelper.getHelpMenuItem(Activator.LANGUAGE_FILE_NAME));
                mb.getMenu(i).add(aboutItem);
                break;
            }
        }
    }
    
    /**
     * Rebuilds the recent menu from scratch: one item per recent project name, in list order, then
     * a separator only if the list is not empty, then the clear item. An empty list therefore
     * leaves just the clear item.
     */
    private void populateList() {
        
        if(Api.isWindowsOS()) {
            recentProjectsMenu.setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/recent.png"))));
            clearRecentProjectsMenuItem.setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/clearArena.png"))));
        }
        recentProjectsMenu.removeAll();
        
        final List<String> projects = projectTracker.getRecentFileList();
        for (final String project : projects) {
            JMenuItem fileItem = new JMenuItem(project);
            if(Api.isWindowsOS()) fileItem.setIcon(Api.resizeIcon(new ImageIcon(ApplicationFrame.class.getClassLoader().getResource("icons/recent.png"))));
            fileItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                // Opens a new DBProject that has only its name set, and only while a project
                // manager service is tracked.
                ProjectManagerInterface dsi = (ProjectManagerInterface) dataStorageTracker.getService();
                    if (dsi != null) {
                        DBProject p = new DBProject();
                        p.setName(project);
                        DBManager.openProject(context, p);
                    }
                }
            });
            recentProjectsMenu.add(fileItem);
        }
        
        if (!projects.isEmpty()) {
            recentProjectsMenu.addSeparator();		
        }
        
        recentProjectsMenu.add(clearRecentProjectsMenuItem);
        // The clear item is kept across rebuilds, so it gets its listener on the first one only.
        if (clearRecentProjectsMenuItem.getActionListeners().length == 0) clearRecentProjectsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Empties both the visible menu and the tracker's stored list, leaving just the
                // clear item in the menu.
                recentProjectsMenu.removeAll();
                recentProjectsMenu.add(clearRecentProjectsMenuItem);
                projectTracker.deleteRecentFileList();
            }
        });
    }
    
    /**
     * A minimal Action: getValue returns "" for every key, isEnabled always reports false, and the
     * setters and listener methods do nothing. Only actionPerformed has an effect: it shows the
     * About panel.
     */
    Action aboutAction = new Action() {
        public Object getValue(String key) {
            return "";
        }

        public void putValue(String key, Object value) {

        }

        public void setEnabled(boolean b) {

        }

        public boolean isEnabled() {
        return false;
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {

        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {

        }

        public void actionPerformed(ActionEvent e) {
            aboutPanel.show();
        }
    };
    
    /**
     * Same minimal Action shape. Its actionPerformed goes through showExitWarning, so quitting
     * follows the same save prompt as closing the window.
     */
    Action quitAction = new Action() {
        public Object getValue(String key) {
            return "";
        }

        public void putValue(String key, Object value) {

        }

        public void setEnabled(boolean b) {

        }

        public boolean isEnabled() {
            return false;
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {

        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {

        }

        public void actionPerformed(ActionEvent e) {
            showExitWarning();    
        }
    };
    
    /**
     * Same minimal Action shape. It activates every registered ToolInterface service that is also
     * a SystemSettings, releasing each reference after the check. Exceptions are printed.
     */
    Action preferencesAction = new Action() {
        public Object getValue(String key) {
            return "";
        }

        public void putValue(String key, Object value) {

        }

        public void setEnabled(boolean b) {

        }

        public boolean isEnabled() {
            return false;
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {

        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {

        }

        public void actionPerformed(ActionEvent e) {
            try {
                ServiceReference[] references = context.getAllServiceReferences(ToolInterface.class.getName(), null);
                for (ServiceReference reference : references) {
                    Object service = context.getService(reference);
                    if(service instanceof SystemSettings) {
                        ((ToolInterface)service).setActive(true);
                    }

                    context.ungetService(reference);
                }
            } catch (Exception f) {
                f.printStackTrace();
            }
            
        }
    };
}
