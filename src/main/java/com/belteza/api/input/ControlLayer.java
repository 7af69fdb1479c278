package com.belteza.api.input;

import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.ViewControlsLayer;

import org.osgi.framework.BundleContext;

/**
 * The on-screen view controls, registered as a layer service so that the layer tracker places them.
 */
public class ControlLayer extends ViewControlsLayer {

    public ControlLayer(BundleContext context) {
        // Registered as it is built, so creating one is enough to show the controls.
        context.registerService(Layer.class.getName(), this, null);
    }
}
