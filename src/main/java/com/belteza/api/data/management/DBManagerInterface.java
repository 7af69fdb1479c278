package com.belteza.api.data.management;

import com.belteza.api.data.DataObject;

import java.util.List;

/**
 * Where the projects are stored.
 */
public interface DBManagerInterface {

    //A data object as its project holds it
    record SavedObject(String handlerName, boolean enabled, String name, String data) {
    }

    /**
     * The projects that can be opened, each known only by its name.
     */
    List<DBProject> getAvailableProjects();

    //Writes the project's data objects, in order
    void save(DBProject project, List<DataObject> objects) throws Exception;

    //The project's data objects as saved, in order
    List<SavedObject> load(DBProject project) throws Exception;
}
