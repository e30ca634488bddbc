package com.ib.ibkey.host;

import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginManager;

/**
 * The app's activity: Cordova reads res/xml/config.xml, creates the plug-ins and loads launchUrl.
 */
public class HostActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is set only once super.onCreate has read config.xml, so the load must come
        // after it.
        loadUrl(launchUrl);
    }

    WebView webView() {
        // The cast fails if the engine's view is not a WebView.
        return (WebView) appView.getView();
    }

    public PluginManager pluginManager() {
        return appView.getPluginManager();
    }
}
