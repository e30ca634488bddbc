/*
 * Runs JailbreakDetection's combined root check on Cordova's thread pool and replies OK with the
 * boolean, or with an error carrying the exception message if anything throws.
 */
package com.daldevex;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

// check to see whether the device appears to be rooted
class JailbreakCheckTask implements Runnable {

  final JailbreakDetection detection;
  final CallbackContext callbackContext;

  JailbreakCheckTask(JailbreakDetection detection, CallbackContext callbackContext) {
      this.detection = detection;
      this.callbackContext = callbackContext;
  }

  public void run() {
  	try {
      boolean result = detection.isDeviceRooted();
  	  callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    } catch (Exception e) {
      callbackContext.error(e.getMessage());
    }
  }
}
