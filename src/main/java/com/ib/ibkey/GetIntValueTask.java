/*
 * Reads an integer from activation.preferences under the key at args index 1 and answers with it;
 * any exception is answered with the generic error.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

class GetIntValueTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final JSONArray args;

    GetIntValueTask(Activation _a, JSONArray _ar) {
        activation = _a;
        callbackContext = _a.callbackContext;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            Integer i = activation.preferences.getInt(args.getString(1));
            // If getInt yields null, unboxing throws NullPointerException, which the catch below
            // answers with the generic error.
            callbackContext.success(i.intValue());
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
