package com.belteza.api.data;

import java.util.List;

/**
 * The project manager: the current data objects and the dialog that manages the projects.
 */
public interface ProjectManagerInterface {

    //The current data objects, in project order
    List<DataObject> getOrderedData();

    /**
     * Opens the dialog that manages the projects.
     */
    void showManager();
}
