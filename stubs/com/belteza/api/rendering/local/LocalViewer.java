// Stand-in for the OpenGL renderer: a plain canvas holding a windowless world window, nothing is drawn by OpenGL here.
package com.belteza.api.rendering.local;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.WorldWindowImpl;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.globes.EarthFlat;
import gov.nasa.worldwind.layers.LayerList;

import java.awt.Canvas;

import javax.media.opengl.GLContext;

import org.osgi.framework.BundleContext;

public class LocalViewer extends Canvas implements LocalViewerInterface {

    private final WorldWindow worldWindow = new WorldWindowImpl() {
        @Override
        public GLContext getContext() {
            return null;
        }
    };

    public LocalViewer(BundleContext context) {
        //nothing is drawn here, so no imagery or capabilities are fetched
        WorldWind.setOfflineMode(true);
        worldWindow.setModel(new BasicModel(new Earth(), new LayerList()));
    }

    @Override
    public WorldWindow getWorldWindow() {
        return worldWindow;
    }

    //The GIS view shows the round globe, the local view a flat one
    public void setGlobe(boolean globe) {
        worldWindow.getModel().setGlobe(globe ? new Earth() : new EarthFlat());
    }
}
