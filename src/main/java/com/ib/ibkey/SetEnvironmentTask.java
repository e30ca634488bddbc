/*
 * Switches EnvironmentConfig to the environment named at args index 1 and answers with the
 * resulting base URL under DOMAIN. Only a JSONException is caught, so other failures in
 * setEnvironment leave the callback unanswered.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

class SetEnvironmentTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final JSONArray args;
    final boolean enabled;

    SetEnvironmentTask(Activation _a, JSONArray _ar, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        args = _ar;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            final String envName = args.getString(1);
            EnvironmentConfig.setEnvironment(envName);

            // Read after setEnvironment, so the reply shows the newly selected environment's URL.
            String DOMAIN = EnvironmentConfig.getBaseUrl();
            callbackContext.success(Activation.jsonPair("DOMAIN", DOMAIN));

        } catch (JSONException e) {
            activation.logger.log(enabled, "ERROR", "JSONException: setEnvironment : " + e.getMessage(), true);
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
