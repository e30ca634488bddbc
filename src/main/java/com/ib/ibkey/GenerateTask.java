/*
 * Runnable that passes the flag and the strings at args indexes 1 and 2 to Activation.generate,
 * which receives the callback context taken from the activation when the task was built.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

class GenerateTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;
    final JSONArray args;

    GenerateTask(Activation _a, boolean _e, JSONArray _ar) {
        activation = _a;
        // The context is copied once, so a later change to activation.callbackContext does not
        // redirect this task's answer.
        callbackContext = _a.callbackContext;
        enabled = _e;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            // generate must answer the callback itself; only a failure reading args index 1 or 2
            // is answered here.
            activation.generate(enabled, args.getString(1), args.getString(2), callbackContext);
        } catch(JSONException e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
