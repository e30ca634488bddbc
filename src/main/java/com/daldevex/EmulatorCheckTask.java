/*
 * Runs the emulator check on Cordova's thread pool and replies OK with its boolean, or with an
 * error carrying the exception message if the check throws.
 */
package com.daldevex;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

// check to see if the app is running on an emulator
class EmulatorCheckTask implements Runnable {

  final Checker checker;
  final CallbackContext callbackContext;

  EmulatorCheckTask(Checker checker, CallbackContext callbackContext) {
      this.checker = checker;
      this.callbackContext = callbackContext;
  }

  public void run() {
  	try {
  	  boolean emulator = DeviceChecks.isEmulator();
  	  callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, emulator));
    } catch (Exception e) {
      callbackContext.error(e.getMessage());
    }
  }
}
