// Stand-in for the uni-app runtime: the JS callback handed to a @UniJSMethod.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Delivers a result and ends the callback. */
    void invoke(Object data);

    /** Delivers a result and keeps the callback for later results. */
    void invokeAndKeepAlive(Object data);
}
