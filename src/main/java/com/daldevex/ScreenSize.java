/*
 * Cordova plugin whose getScreenSize action is handed to a ScreenSizeTask, which calls the static
 * getScreenSize with this plugin's CordovaInterface. That method reads the default display's
 * metrics from the current activity. It returns them as a JSON object, together with a computed
 * diagonal in inches.
 */
package com.daldevex;

import android.util.DisplayMetrics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenSize extends CordovaPlugin {

    public static JSONObject getScreenSize(CordovaInterface cordova) {
        DisplayMetrics dm = new DisplayMetrics();

        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        double density = dm.density;
        double densityDpi = dm.densityDpi;
        double scaledDensity = dm.scaledDensity;
        double dpiX = dm.xdpi;
        double dpiY = dm.ydpi;
        double widthPixels = dm.widthPixels;
        double heightPixels = dm.heightPixels;
        // diagonal in inches
        double screenSize = Math.sqrt(Math.pow(widthPixels / dpiX, 2) + Math.pow(heightPixels / dpiY, 2));

        JSONObject obj = new JSONObject();
        // JSONObject rejects NaN and infinite doubles. A zero dpi therefore makes the last put
        // throw, and the object is returned without screenSize.
        try { 
            obj.put("density", density); 
            obj.put("densityDpi", densityDpi); 
            obj.put("scaledDensity", scaledDensity); 
            obj.put("xdpi", dpiX);
            obj.put("ydpi", dpiY);
            obj.put("widthPixels", widthPixels); 
            obj.put("heightPixels", heightPixels); 
            obj.put("screenSize", screenSize);
        } catch (Exception e) { }
        return obj;
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean actionValid = false;
        if (action.equals("getScreenSize")) {

            // Kick off another thread to do the work for us
            cordova.getThreadPool().execute(new ScreenSizeTask(this, callbackContext));
            actionValid = true;
        }

        return actionValid;
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.getActivity().getApplicationContext();
    }
}
