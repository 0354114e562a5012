// Stand-in for uni-app (the host runtime, which no registry serves): the page instance; global events go to the host's listener.
package io.dcloud.feature.uniapp;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final BiConsumer<String, Map<String, Object>> globalEventListener;

    public UniSDKInstance(BiConsumer<String, Map<String, Object>> globalEventListener) {
        this.globalEventListener = globalEventListener;
    }

    /**
     * The event goes straight to the listener given to the constructor; in uni-app it reaches the
     * page's JavaScript globalEvent listeners.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEventListener.accept(eventName, params);
    }
}
