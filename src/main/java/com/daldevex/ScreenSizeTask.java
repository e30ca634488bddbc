/*
 * Runs on Cordova's thread pool, gathers the metrics through the owning ScreenSize plugin's
 * CordovaInterface, and returns the JSON object as a success result.
 */
package com.daldevex;

import org.apache.cordova.CallbackContext;

// report the screen metrics back to the caller
class ScreenSizeTask implements Runnable {

  final ScreenSize screenSize;
  final CallbackContext callbackContext;

  ScreenSizeTask(ScreenSize screenSize, CallbackContext callbackContext) {
      this.screenSize = screenSize;
      this.callbackContext = callbackContext;
  }

  public void run() {
      callbackContext.success(screenSize.getScreenSize(screenSize.cordova));
  }
}
