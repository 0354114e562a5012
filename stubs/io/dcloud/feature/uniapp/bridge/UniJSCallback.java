// Stand-in for uni-app (the host runtime, which no registry serves): the JavaScript callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * Only invoke is declared here; uni-app's callback also has invokeAndKeepAlive, which can call
     * the JavaScript side more than once.
     */
    void invoke(Object data);
}
