/*
 * Records the flag passed to WebView.setWebContentsDebuggingEnabled in a static field that tests
 * read and reset.
 */
package com.daldevex;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps the flag that WebView.setWebContentsDebuggingEnabled was given (robolectric.properties). */
@Implements(WebView.class)
public class DebuggingFlagShadow extends ShadowWebView {

    /**
     * The field is static, so it outlives each test and must be reset before the app boots.
     */
    static boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }
}
