package com.belteza.api.rendering.local;

import gov.nasa.worldwind.WorldWindow;

/**
 * What the local viewer offers the program.
 */
public interface LocalViewerInterface {

    /**
     * The WorldWind window of the local viewer.
     */
    WorldWindow getWorldWindow();
}
