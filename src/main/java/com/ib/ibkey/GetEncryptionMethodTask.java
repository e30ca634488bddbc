/*
 * Reports the stored encryption method only after the device checks pass. The method is read from
 * settings under a key chosen by the flag. Before answering with it, the task checks whether the
 * device id has changed and then whether the salt has changed. Each outcome, success or error, is
 * sent as a PluginResult with keepCallback set, so the JavaScript callback stays registered after
 * every answer.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

class GetEncryptionMethodTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    GetEncryptionMethodTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            // With the flag on, the testing entry is used, so test and normal activations keep
            // separate methods.
            String settingKey = enabled ? "encryptionMethodTesting" : "encryptionMethod";
            Integer i = activation.settings.getInt(settingKey);

            // A null, zero or negative value means no method is stored; for example, 0 skips both
            // checks and answers ERROR_CODE None.
            if (i != null && i > 0) {
                String actualUuid = activation.getAndroidId();

                // The id check runs first, so a changed id reports ERROR_UUID_CHANGED without
                // reaching the salt check.
                if (IbKeyUtils.checkUuidChanged(enabled, actualUuid, activation.settings)) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, Activation.jsonPair("ERROR_UUID_CHANGED", true));
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } else {
                    // ekey is the same key as settingKey, so encryptionMethod comes from the same
                    // entry as i.
                    String ekey = enabled ? "encryptionMethodTesting" : "encryptionMethod";
                    Integer encryptionMethod = activation.settings.getInt(ekey);
                    boolean saltChanged = IbKeyUtils.isSaltChanged(enabled, activation.getAndroidId(), encryptionMethod, activation.settings, activation.logger);

                    if (saltChanged) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, Activation.jsonPair("ERROR_SALT_CHANGED", true));
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    } else {
                        JSONObject o = new JSONObject();
                        // The value reported is i from the first read.
                        o.put("ENCRYPTION_METHOD", i);
                        activation.logger.log(enabled, "INFO", "getEncryptionMethod : " + o, true);
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, o);
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            } else {
                activation.logger.log(enabled, "INFO", "getEncryptionMethod :else : " + i, true);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, Activation.jsonPair("ERROR_CODE", "None"));
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        } catch (Exception e) {
            activation.logger.log(enabled, "ERROR", "Exception: getEncryptionMethod " + e.getMessage(), true);
            e.printStackTrace();
            // Unexpected exceptions also keep the callback, matching the other branches.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, Activation.getGenericError());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    }
}
