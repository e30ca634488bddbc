package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the string at args index 1; index 0 is never read here. Only a JSONException is caught, so
 * other failures in logger.warn leave the callback unanswered.
 */
class LogWarnTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;
    final JSONArray args;

    /**
     * The callback comes from the Activation when the task is built. Later changes to
     * activation.callbackContext do not affect it.
     */
    LogWarnTask(Activation _a, boolean _e, JSONArray _ar) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            activation.logger.warn(enabled, args.getString(1));
            // success() with no value sends the status text "OK".
            callbackContext.success();
        } catch(JSONException e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
