// Stand-in for the host browser core's web view settings interface.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebSettings {
    enum PluginState { ON, ON_DEMAND, OFF }

    enum RenderPriority { NORMAL, HIGH, LOW }

    void setMediaPlaybackRequiresUserGesture(boolean require);

    void setSupportZoom(boolean support);

    void setBuiltInZoomControls(boolean enabled);

    void setUseWideViewPort(boolean use);

    void setSupportMultipleWindows(boolean support);

    void setLoadWithOverviewMode(boolean overview);

    void setAppCacheEnabled(boolean enabled);

    void setDatabaseEnabled(boolean enabled);

    void setDomStorageEnabled(boolean enabled);

    void setJavaScriptEnabled(boolean enabled);

    void setAllowFileAccess(boolean allow);

    void setGeolocationEnabled(boolean enabled);

    void setSavePassword(boolean save);

    void setAppCacheMaxSize(long size);

    void setPluginState(PluginState state);

    void setRenderPriority(RenderPriority priority);
}
