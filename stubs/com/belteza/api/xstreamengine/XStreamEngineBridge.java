// Stand-in for the streaming engine: the engine does not run here, so shutting it down only says so.
package com.belteza.api.xstreamengine;

public enum XStreamEngineBridge {
    INSTANCE;

    public void shutdownEngine() {
        System.out.println("Streaming engine not running"); //$NON-NLS-1$
    }
}
