package com.daldevex;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

// check to see whether the app is signed with the expected certificate
class SignatureCheckTask implements Runnable {

  final Checker checker;
  final CallbackContext callbackContext;

  SignatureCheckTask(Checker checker, CallbackContext callbackContext) {
  	this.checker = checker;
  	this.callbackContext = callbackContext;
  }

  /**
   * Sends true only when a signing certificate's hash matches the value expected in DeviceChecks.
   */
  public void run() {
    boolean signatureValid = DeviceChecks.hasValidSignature(Checker.appContext);
  	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, signatureValid));
  }
}
