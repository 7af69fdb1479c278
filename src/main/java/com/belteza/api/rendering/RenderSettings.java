package com.belteza.api.rendering;

import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import gov.nasa.worldwind.layers.Layer;

import java.awt.Canvas;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The rendering component in use and what is drawn in it.
 */
public class RenderSettings {

    /**
     * One component at a time; registering another replaces it.
     */
    private static Canvas renderingComponent;

    public static void registerComponent(Canvas component) {
        renderingComponent = component;
    }

    public static Canvas getRenderingComponent() {
        return renderingComponent;
    }

    public static void addKeyListener(KeyListener listener) {
        // The listener methods need a component registered first.
        renderingComponent.addKeyListener(listener);
    }

    public static void addMouseListener(MouseListener listener) {
        renderingComponent.addMouseListener(listener);
    }

    public static void addMouseMotionListener(MouseMotionListener listener) {
        renderingComponent.addMouseMotionListener(listener);
    }

    //Adds a layer of the program's own drawing to the world window
    public static void addRenderLayer(Layer layer) {
        // Added at the end of the layer list, so it is drawn after the layers already there.
        Api.getWorldWindow().getModel().getLayers().add(layer);
        LayoutHelper.forceRedraw();
    }

    //High resolution rendering, kept for the next start
    public static void setHDPI(boolean hdpi) {
        // Only saved here; it takes effect where the setting is read at start.
        SystemSettings.setAttribute(RenderSettings.class, "hdpi", String.valueOf(hdpi)); //$NON-NLS-1$
    }
}
