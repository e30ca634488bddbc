/*
 * Deletes the log for the current mode through activation.logger, answering success or, on any
 * exception, the generic error.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;

class LogDeleteTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    LogDeleteTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            activation.logger.deleteLog(enabled);
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
