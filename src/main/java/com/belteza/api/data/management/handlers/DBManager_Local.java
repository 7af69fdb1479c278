/*
 * Stores each project as a text file named after it with the .prj extension, in the folder
 * DBManager.getLocation gives. save writes a header line for each data object, then its data text.
 * load walks the lines, starts a new SavedObject at each header and gathers the lines in between
 * as that object's data. getAvailableProjects lists the folder's .prj files as projects sorted by
 * name, ignoring case.
 */
package com.belteza.api.data.management.handlers;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBManagerInterface;
import com.belteza.api.data.management.DBProject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Projects stored in the local project folder, one text file a project: each data object is a header line
 * "@object<TAB>handler<TAB>enabled<TAB>name" followed by the object's data lines.
 */
public class DBManager_Local implements DBManagerInterface {

    private static final String EXTENSION = ".prj"; //$NON-NLS-1$
    private static final String OBJECT = "@object"; //$NON-NLS-1$

    private static File getFile(DBProject project) {
        return new File(DBManager.getLocation(), project.getName() + EXTENSION);
    }

    @Override
    public List<DBProject> getAvailableProjects() {
        List<DBProject> projects = new ArrayList<>();
        // listFiles gives null when the folder is missing or cannot be read, which leaves the list
        // empty.
        File[] files = new File(DBManager.getLocation()).listFiles((dir, name) -> name.endsWith(EXTENSION));
        if (files != null) {
            for (File file : files) {
                DBProject project = new DBProject();
                // Strips the extension: a file "Survey.prj" gives the project name "Survey".
                project.setName(file.getName().substring(0, file.getName().length() - EXTENSION.length()));
                projects.add(project);
            }
        }
        projects.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return projects;
    }

    @Override
    public void save(DBProject project, List<DataObject> objects) throws Exception {
        StringBuilder text = new StringBuilder();
        for (DataObject object : objects) {
            text.append(String.join("\t", OBJECT, object.getHandlerName(), String.valueOf(object.isEnabled()), object.getName())).append('\n'); //$NON-NLS-1$
            // The data must end with a line break so the next header starts its own line, which
            // load needs to see it as a header.
            text.append(object.getData());
        }
        Files.writeString(getFile(project).toPath(), text);
    }

    @Override
    public List<SavedObject> load(DBProject project) throws Exception {
        List<SavedObject> objects = new ArrayList<>();
        String[] header = null;
        StringBuilder data = new StringBuilder();
        for (String line : Files.readAllLines(getFile(project).toPath())) {
            if (line.startsWith(OBJECT + "\t")) { //$NON-NLS-1$
                // Closes the previous object before this header starts the next; lines above the
                // first header have no header and add drops them.
                add(objects, header, data);
                // The limit of 4 keeps any tab in the name inside header[3]:
                // "@object\tA\ttrue\tmy\tname" gives the name "my\tname".
                header = line.split("\t", 4); //$NON-NLS-1$
                data = new StringBuilder();
            } else {
                // readAllLines strips line ends, so each line gets its '\n' back, and an object's
                // data comes back ending with a line break.
                data.append(line).append('\n');
            }
        }
        // The last object has no header after it, so it is closed here.
        add(objects, header, data);
        return objects;
    }

    private static void add(List<SavedObject> objects, String[] header, StringBuilder data) {
        if (header != null) {
            // parseBoolean gives false for any text but "true", in any case.
            objects.add(new SavedObject(header[1], Boolean.parseBoolean(header[2]), header[3], data.toString()));
        }
    }
}
