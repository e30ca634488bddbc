package com.ib.ibkey;

import org.apache.cordova.CallbackContext;

class ResetStateTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    ResetStateTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        // Every failure is reported as the same generic error.
        try {
            activation.logger.resetState(enabled);
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
