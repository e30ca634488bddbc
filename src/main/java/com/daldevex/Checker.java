/*
 * Dispatches four named JavaScript actions to background tasks, each of which runs one check and
 * reports a boolean through the callback. initialize stores the application context in a static
 * field. The debuggable and signature tasks read that field, so initialize must have run before
 * those actions arrive.
 */
package com.daldevex;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class Checker extends CordovaPlugin {

  static Context appContext = null;
  
  /**
   * Returns before the queued task runs, and the result arrives later through callbackContext. An
   * unrecognised action queues nothing and returns false, which lets Cordova report it as invalid.
   */
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
	boolean actionValid = true;
    if (action.equals("checkEmulator")) {
        cordova.getThreadPool().execute(new EmulatorCheckTask(this, callbackContext));
    }
    else if (action.equals("checkDebuggable")) {
        cordova.getThreadPool().execute(new DebugCheckTask(this, callbackContext));
    }
    else if (action.equals("checkValidSignature")) {
        cordova.getThreadPool().execute(new SignatureCheckTask(this, callbackContext));
    }
    else if (action.equals("checkReleaseBuild")) {
        cordova.getThreadPool().execute(new ReleaseCheckTask(this, callbackContext));
    }    
    else {
      actionValid = false;
    }

    return actionValid;
  }
  
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		appContext = cordova.getActivity().getApplicationContext();
	}
}
