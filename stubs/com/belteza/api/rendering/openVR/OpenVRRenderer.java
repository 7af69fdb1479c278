// Stand-in for the VR headset renderer: no headset is driven here, the renderer only keeps its state.
package com.belteza.api.rendering.openVR;

public class OpenVRRenderer {

    private static final OpenVRRenderer instance = new OpenVRRenderer();

    private boolean enabled;

    public static OpenVRRenderer getInstance() {
        return instance;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void shutdown() {
        enabled = false;
    }
}
