/*
 * Stores an int preference: the key is the string at args index 1 and the value is args index 2. A
 * value JSONArray cannot convert throws and is answered with the generic error.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

class StoreStringIntTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final JSONArray args;

    StoreStringIntTask(Activation _a, JSONArray _ar) {
        activation = _a;
        callbackContext = _a.callbackContext;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            activation.preferences.setInt(args.getString(1), args.getInt(2));
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
