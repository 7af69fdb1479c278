package com.belteza.api.data.management;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBManagerInterface.SavedObject;
import com.belteza.api.data.management.handlers.DBManager_Local;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * The current project: creates, opens, saves and closes projects through the project store in use.
 */
public class DBManager {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    //Folder of the local project databases
    private static final String LOCATION = Api.ARENA_HOME_FOLDER + "projects" + File.separator; //$NON-NLS-1$

    /**
     * A single store of local databases handles every load, save and project listing.
     */
    private static final DBManagerInterface manager = new DBManager_Local();
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(DBManager.class);
    private static DBProject currentProject;

    static {
        // The projects folder is created when DBManager is first loaded.
        new File(LOCATION).mkdirs();
    }

    public static String getLocation() {
        return LOCATION;
    }

    public static List<DBProject> getAvailableProjects() {
        return manager.getAvailableProjects();
    }

    //Null when no project is open
    public static DBProject getCurrentProject() {
        return currentProject;
    }

    public static DBManagerInterface getManagerInterface() {
        return manager;
    }

    //Told, as property "Database", whenever a project is created, opened or closed
    public static void addDatabaseListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    private static void setCurrentProject(DBProject project) {
        currentProject = project;
        // The old value is null, so the event always fires, even when the project is unchanged or
        // closing.
        pcs.firePropertyChange(new PropertyChangeEvent(DBManager.class, "Database", null, project)); //$NON-NLS-1$
    }

    //Asks the name of a new project, null on cancel or an empty name
    private static DBProject askName() {
        String name = JOptionPane.showInputDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "project_name"), Language.getTranslatedText(LANGUAGE_FILE_NAME, "new_project"), JOptionPane.QUESTION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
        // The name is trimmed, so a name of only spaces counts as empty.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        DBProject project = new DBProject();
        project.setName(name.trim());
        return project;
    }

    /**
     * Asks a name and makes a new, empty project the current one.
     */
    public static void newProject() {
        DBProject project = askName();
        // The empty project is written first. The current objects go only when writing succeeded,
        // so a failed save keeps the user's work.
        if (project != null && write(project, new ArrayList<>())) {
            clear(LayoutHelper.getProjectManager().getOrderedData());
            setCurrentProject(project);
        }
    }

    /**
     * Opens the project of the given name: the current data objects go, the saved ones come back through their handler.
     */
    public static void openProject(BundleContext context, DBProject project) {
        // Projects are matched by name only. An unknown name gives a warning and changes nothing.
        if (getAvailableProjects().stream().noneMatch(p -> p.getName().equals(project.getName()))) {
            JOptionPane.showMessageDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "project_not_found") + ": " + project.getName(), Language.getTranslatedText(LANGUAGE_FILE_NAME, "open_project"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return;
        }
        try {
            // Loading comes before clearing, so a failed load leaves the current objects in place,
            // with the failure only logged.
            List<SavedObject> saved = manager.load(project);
            clear(getDataObjects(context));
            for (SavedObject object : saved) {
                DataObjectHandlerInterface handler = getHandler(context, object.handlerName());
                // A saved object whose handler is not registered is left out silently, as is one
                // its handler returns null for.
                DataObject created = (handler == null) ? null : handler.createObject(object.name(), object.data());
                if (created != null) {
                    // Created objects start enabled, so the saved state is applied afterwards.
                    created.setEnabled(object.enabled());
                }
            }
            setCurrentProject(project);
        } catch (Exception e) {
            LogHelper.logError(DBManager.class, e.getStackTrace());
        }
    }

    /**
     * Saves the data objects in the current project, asking a name when none is open. In the background the user keeps
     * working while it is written; notifyUser tells the user once it is saved.
     */
    public static void saveProject(BundleContext context, List<DataObject> objects, boolean inBackground, boolean notifyUser) {
        // currentProject is read, and any name asked, on the calling thread before a background
        // thread starts.
        DBProject project = (currentProject != null) ? currentProject : askName();
        if (project == null) {
            return;
        }
        Runnable save = () -> {
            // In the background this runs on a new thread, which reads the objects list while the
            // user keeps working.
            boolean saved = write(project, objects);
            Runnable done = () -> {
                // In the background this runs on the event thread. A newly named project becomes
                // current only once it is saved. The comparison is by identity.
                if (saved && project != currentProject) {
                    setCurrentProject(project);
                }
                if (saved && notifyUser) {
                    JOptionPane.showMessageDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "project_saved") + ": " + project.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            };
            if (inBackground) {
                SwingUtilities.invokeLater(done);
            } else {
                done.run();
            }
        };
        if (inBackground) {
            new Thread(save).start();
        } else {
            save.run();
        }
    }

    /**
     * Closes the current project: its data objects go.
     */
    public static void closeProject(BundleContext context) {
        // Every registered data object goes, the history is emptied, and listeners get a null
        // project.
        clear(getDataObjects(context));
        setCurrentProject(null);
    }

    /**
     * On failure the user has already seen an error, so callers show nothing more.
     */
    private static boolean write(DBProject project, List<DataObject> objects) {
        try {
            manager.save(project, objects);
            return true;
        } catch (Exception e) {
            LogHelper.logError(DBManager.class, e.getStackTrace());
            JOptionPane.showMessageDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "cannot_save") + ": " + project.getName(), Language.getTranslatedText(LANGUAGE_FILE_NAME, "save_project"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;
        }
    }

    //Takes the data objects out of the program and empties the history
    private static void clear(List<DataObject> objects) {
        for (DataObject object : objects) {
            object.unregister();
        }
        // The history is emptied because its steps refer to objects that are now gone.
        HistoryTracker.clearHistoryTracker();
        LayoutHelper.forceRedraw();
    }

    //The data objects registered as services, in the order they were added
    static List<DataObject> getDataObjects(BundleContext context) {
        List<DataObject> objects = new ArrayList<>();
        try {
            // The Class form of getServiceReferences returns an empty collection, not null, when
            // nothing is registered.
            List<ServiceReference<DataObject>> references = new ArrayList<>(context.getServiceReferences(DataObject.class, null));
            // Service ids rise with each registration, so this gives the adding order. An object
            // registered again moves to the end.
            references.sort(Comparator.comparing(r -> (Long) r.getProperty(Constants.SERVICE_ID)));
            for (ServiceReference<DataObject> reference : references) {
                objects.add(context.getService(reference));
                // The object is kept after ungetService. For an object registered directly, as
                // Points is, that is the object itself.
                context.ungetService(reference);
            }
        } catch (Exception e) {
            LogHelper.logError(DBManager.class, e.getStackTrace());
        }
        return objects;
    }

    private static DataObjectHandlerInterface getHandler(BundleContext context, String englishName) throws Exception {
        // When several handlers share an English name, the first one in the references is used.
        for (ServiceReference<DataObjectHandlerInterface> reference : context.getServiceReferences(DataObjectHandlerInterface.class, null)) {
            DataObjectHandlerInterface handler = context.getService(reference);
            context.ungetService(reference);
            if (handler.getEnglishName().equals(englishName)) {
                return handler;
            }
        }
        return null;
    }
}
