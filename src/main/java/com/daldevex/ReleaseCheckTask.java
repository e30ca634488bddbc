/*
 * Runs on Cordova's thread pool and replies OK with whatever DeviceChecks.isReleaseBuild returns;
 * unlike the emulator task, it has no error branch.
 */
package com.daldevex;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

// check to see if the app is a release build
class ReleaseCheckTask implements Runnable {

  final Checker checker;
  final CallbackContext callbackContext;

  ReleaseCheckTask(Checker checker, CallbackContext callbackContext) {
  	this.checker = checker;
  	this.callbackContext = callbackContext;
  }

  public void run() {
    boolean releaseBuild = DeviceChecks.isReleaseBuild();
  	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, releaseBuild));
  }
}
