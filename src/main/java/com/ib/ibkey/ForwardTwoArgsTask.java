package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

class ForwardTwoArgsTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;
    final JSONArray args;

    ForwardTwoArgsTask(Activation _a, boolean _e, JSONArray _ar) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            // generate2 must answer the callback itself; only a failure reading args index 1 or 2
            // is answered here.
            activation.generate2(enabled, args.getString(1), args.getString(2), callbackContext);
        } catch(JSONException e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
