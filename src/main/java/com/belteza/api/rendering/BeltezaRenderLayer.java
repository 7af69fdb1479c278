package com.belteza.api.rendering;

import gov.nasa.worldwind.layers.RenderableLayer;

/**
 * The WorldWind layer type of the program's own drawing; the layer tracker keeps it last, over every other layer.
 */
public abstract class BeltezaRenderLayer extends RenderableLayer {
}
