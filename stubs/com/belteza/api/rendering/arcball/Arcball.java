// Stand-in for the OpenGL renderer's arcball: a render layer that keeps its state, nothing is drawn here.
package com.belteza.api.rendering.arcball;

import com.belteza.api.rendering.BeltezaRenderLayer;

public class Arcball extends BeltezaRenderLayer {

    private boolean arcballEnabled;

    public Arcball(boolean arcballEnabled) {
        this.arcballEnabled = arcballEnabled;
    }

    public boolean isArcballEnabled() {
        return arcballEnabled;
    }

    public void setArcballEnabled(boolean arcballEnabled) {
        this.arcballEnabled = arcballEnabled;
    }
}
