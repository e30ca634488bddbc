/*
 * Posts ACTION=VERIFY with Activation.VERSION to the servlet URL and answers with the server's
 * VALID_VERSION flag. When the response body cannot be parsed as JSON or lacks that field, the
 * inner catch only logs it. The callback then still succeeds, with an empty object.
 */
package com.ib.ibkey;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

class TestNetworkTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    TestNetworkTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            String result = EnvironmentConfig.exchangeData(enabled, EnvironmentConfig.s_servletUrl,
                            "ACTION=VERIFY&" + Activation.VERSION, activation.logger);
            Log.v("Activation", "response = " + result);

            JSONObject json = new JSONObject();
            // Parse errors are handled separately here so that a reachable server with an
            // unexpected reply is still reported as success.
            try {
                JSONObject body = new JSONObject(result);
                Boolean isValid = body.getBoolean("VALID_VERSION");
                activation.logger.log(enabled, "INFO", "Test Network: Valid version is " + isValid, true);
                json.put("VALID_VERSION", isValid);
            } catch (JSONException e) {
                activation.logger.log(enabled, "INFO", "testNetwork: exception: "
                        + e.getMessage(), true);
                e.printStackTrace();
            }
            callbackContext.success(json);
        } catch (Exception e) {
            e.printStackTrace();
            activation.logger.log(enabled, "INFO", "testNetwork: exception: "
                    + e.getMessage(), true);
            callbackContext.error(Activation.getGenericError());
        }
    }
}
