package com.belteza.api.data;

/**
 * A data object of the current project, registered as a service while it is shown.
 */
public interface DataObject {

    /**
     * The name is saved with the project and is the DXF layer on export.
     */
    String getName();

    //English name of the handler that creates it again when its project is opened
    String getHandlerName();

    //The object in the form its handler reads back
    String getData();

    //Only enabled objects are exported
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Points passes each point, in metres, to DataWriter.writePoint.
     */
    void export(DataWriter writer);

    //Takes the object out of the program
    void unregister();
}
