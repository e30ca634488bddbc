/*
 * On plugin initialization, turns on WebView contents debugging when the device runs API level 19
 * or later.
 */
package com.daldevex;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class WebViewDebug extends CordovaPlugin {

	/**
	 * The lint suppression is paired with the runtime SDK check below, because the method only
	 * exists from API 19.
	 */
	@SuppressLint("NewApi")
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
    if (isMinimumKitKat()) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
  }

  public boolean isMinimumKitKat() {
    return android.os.Build.VERSION.SDK_INT >= 19;
  }
}
