/*
 * Runs on Cordova's thread pool and replies OK with true when the application's flags mark it
 * debuggable, using the context that Checker.initialize stored.
 */
package com.daldevex;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

// check to see whether the app is debuggable
class DebugCheckTask implements Runnable {

  final Checker checker;
  final CallbackContext callbackContext;

  DebugCheckTask(Checker checker, CallbackContext callbackContext) {
  	this.checker = checker;
  	this.callbackContext = callbackContext;
  }

  public void run() {
  	boolean debuggable = DeviceChecks.isDebuggable(Checker.appContext);
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, debuggable));
  }
}
