/*
 * Stores a string preference: the key is the string at args index 1 and the value is the string at
 * index 2. Any exception, including a missing index, is answered with the generic error.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

class StoreStringPairTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final JSONArray args;

    StoreStringPairTask(Activation _a, JSONArray _ar) {
        activation = _a;
        callbackContext = _a.callbackContext;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            activation.preferences.setString(args.getString(1), args.getString(2));
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
