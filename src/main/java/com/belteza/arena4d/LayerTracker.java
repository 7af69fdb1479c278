package com.belteza.arena4d;

import com.belteza.api.Api;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LayoutHelper;

import gov.nasa.worldwind.layers.CompassLayer;
import gov.nasa.worldwind.layers.Earth.BMNGOneImage;
import gov.nasa.worldwind.layers.Earth.BMNGWMSLayer;
import gov.nasa.worldwind.layers.Earth.LandsatI3WMSLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.SkyColorLayer;
import gov.nasa.worldwind.layers.StarsLayer;
import gov.nasa.worldwind.layers.TiledImageLayer;
import gov.nasa.worldwind.layers.WorldMapLayer;
import gov.nasa.worldwind.layers.mercator.MercatorTiledImageLayer;
import gov.nasa.worldwind.layers.placename.PlaceNameLayer;
import gov.nasa.worldwind.wms.WMSTiledImageLayer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Track the layers as they are registered as services. When loaded ensure that they are added in the correct order: sky, then earth imagery, then
 * overlays.
 */
public class LayerTracker implements ServiceTrackerCustomizer {

    /**
     * Used to get and release layer services as they are added and removed.
     */
    private final BundleContext context;

    public LayerTracker(BundleContext context) {
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference reference) {
        // Each registered service is cast to a WorldWind Layer; a service of another type would
        // throw ClassCastException here.
        Layer layer = (Layer) context.getService(reference);

        //Ensure correct order
        addInOrder(layer);

        // The service is held while the layer is in the model, and released when it is removed.
        return layer;
    }

    //Add a layer keeping the order sky color, earth imagery, map layers, overlays, this finds the correct slot and maintains the order of other layers
    private static synchronized void addInOrder(Layer layer) {

        //Get the current list of layers and focus on the one that is being added
        LayerList layers = Api.getWorldWindow().getModel().getLayers();

        //Make set to add to the correct part of the layers
        layers.add(layer);

        //Create replacement list
        LayerList newLayers = new LayerList();

        //Add the layers that must stay on top

        //Add Sky color layer always first 
        newLayers.add(new SkyColorLayer());

        // Fresh base imagery instances are always put in; any existing ones are removed below so
        // the same kind does not appear twice.
        newLayers.add(new BMNGOneImage());
        newLayers.add(new BMNGWMSLayer());
        newLayers.add(new LandsatI3WMSLayer());

        //remove layers initially for consistent look
        for (int i = 0; i < layers.size(); i++) {
            // i is decremented after each removal so the element that shifts into slot i is not
            // skipped.
            Layer tlayer = layers.get(i);
            if (tlayer instanceof StarsLayer || tlayer instanceof BMNGOneImage || tlayer instanceof BMNGWMSLayer || tlayer instanceof LandsatI3WMSLayer || tlayer instanceof SkyColorLayer) {
                layers.remove(i);
                i--;
            }
        }

        //get Atmosphere to always be at front
        for (Layer tlayer : layers) {
            // Matched by class name because atmosphere layers share no common type; inserting at
            // index 0 places each one before the sky colour layer.
            if (tlayer.getClass().getName().toLowerCase().contains("atmosphere")) {
                newLayers.add(0, tlayer);
            }
        }

        //layer index to add other layers after: the end of the base imagery, atmosphere layers included
        int insertIndex = newLayers.size();

        //Add any layers that are based on map images
        for (Layer tlayer : layers) {
            //If the map layer then add dependent on layer type
            if (tlayer instanceof TiledImageLayer || tlayer instanceof MercatorTiledImageLayer || tlayer instanceof WMSTiledImageLayer) {
                // Tiled image layers follow the base imagery in their existing relative order.
                newLayers.add(tlayer);
            }
        }

        //Add place name layer
        for (Layer overlay : layers) {
            if (overlay instanceof PlaceNameLayer) {
                // Only the first match is taken; further PlaceNameLayers fall through to the
                // generic loops below.
                newLayers.add(overlay);
                break;
            }
        }

        //Add World map layer
        for (Layer overlay : layers) {
            if (overlay instanceof WorldMapLayer) {
                newLayers.add(overlay);
                break;
            }
        }

        //Scale Bar
        for (Layer overlay : layers) {
            // Matched by class name text, like the atmosphere layers, so renaming those classes
            // would change their position.
            if (overlay.getClass().getName().toLowerCase().contains("scalebar")) {
                newLayers.add(overlay);
                break;
            }
        }

        //compass
        for (Layer overlay : layers) {
            if (overlay instanceof CompassLayer) {
                newLayers.add(overlay);
                break;
            }
        }

        //viewpoints path
        for (Layer overlay : layers) {
            if (overlay.getClass().getName().toLowerCase().contains("viewpointspath")) {
                newLayers.add(overlay);
                break;
            }
        }

        //Now add the other un added layers in, not the rendering layer as that is added last
        for (Layer otherLayer : layers) {
            // Unplaced layers go in at the index just after the base imagery, so each later one is
            // inserted before the earlier ones and their order is reversed.
            if (!newLayers.contains(otherLayer) && !(otherLayer instanceof BeltezaRenderLayer)) {
                newLayers.add(insertIndex, otherLayer);
            }
        }

        //now check all other layers have been added
        for (Layer otherLayer : layers) {
            if (!newLayers.contains(otherLayer)) {
                // Anything not yet placed, namely the BeltezaRenderLayer, is appended last so it
                // draws over everything else.
                newLayers.add(otherLayer);
            }
        }

        //Reset the layer list to contain all of the layers
        Api.getWorldWindow().getModel().getLayers().replaceAll(newLayers);

        //Force Redraw
        LayoutHelper.forceRedraw();
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference reference, Object layer) {
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference reference, Object layer) {

        //Remove the layer from the view
        Api.getWorldWindow().getModel().getLayers().remove((Layer) layer);

        // Redraw so the removed layer disappears from the view without waiting for other input.
        LayoutHelper.forceRedraw();

        // Releases the service reference the tracker was given for this layer.
        context.ungetService(reference);
    }
}
