package com.belteza.api.data;

import javax.swing.ImageIcon;

/**
 * A data type the program can open: ToolTracker lists it in File > Open, or in the Data menu when it needs no file.
 */
public interface DataObjectHandlerInterface {

    String getName();

    /**
     * DBManager matches this against DataObject.getHandlerName to recreate saved objects, so it
     * must not change with the locale.
     */
    String getEnglishName();

    ImageIcon getIcon();

    //Null when the handler belongs to no group
    String getGroupName();

    ImageIcon getGroupIcon();

    /**
     * True means the handler is listed in File > Open.
     */
    boolean requiresFile();

    /**
     * Creates a data object and registers it as a service. With (null, null) the user is asked for it; a reopened project
     * passes the object's saved name and data. Returns null when nothing was created.
     */
    DataObject createObject(String name, String data);
}
