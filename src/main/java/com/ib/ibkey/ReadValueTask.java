/*
 * Reads a string from activation.preferences under the key at args index 1 and answers with it; a
 * missing index or any thrown exception is answered with the generic error.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

class ReadValueTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final JSONArray args;

    ReadValueTask(Activation _a, JSONArray _ar) {
        activation = _a;
        callbackContext = _a.callbackContext;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            String theValue = activation.preferences.getString(args.getString(1));
            callbackContext.success(theValue);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
