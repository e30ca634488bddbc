/*
 * Answers whether an activation file exists for the current mode. When one exists, it first checks
 * that the device id and then the salt are unchanged, and either change is reported as an error
 * instead of the activation state. Without a file, it answers ACTIVATED false directly. The
 * callback is answered once, without keepCallback.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;

class IsActivatedTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    IsActivatedTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            boolean activated = IbKeyUtils.hasActivationFile(enabled, activation.ibKeyHelper, activation.settings);
            // The id and salt checks only apply when a file exists; a fresh install skips them.
            if (activated) {
                String actualUuid = activation.getAndroidId();

                // The return on each error path keeps the success call below from answering the
                // callback a second time.
                if (IbKeyUtils.checkUuidChanged(enabled, actualUuid, activation.settings)) {
                    callbackContext.error(Activation.jsonPair("ERROR_UUID_CHANGED", true));
                    return;
                } else {
                    String settingKey = enabled ? "encryptionMethodTesting" : "encryptionMethod";
                    // The salt check uses the method stored for the current mode, the same key
                    // GetEncryptionMethodTask reads.
                    Integer encryptionMethod = activation.settings.getInt(settingKey);
                    boolean saltChanged = IbKeyUtils.isSaltChanged(enabled, activation.getAndroidId(), encryptionMethod, activation.settings, activation.logger);

                    if (saltChanged) {
                        callbackContext.error(Activation.jsonPair("ERROR_SALT_CHANGED", true));
                        return;
                    }
                }
            }
            // Reached either with no activation file or with both checks passed.
            activation.logger.log(enabled, "INFO", "isActivated : " + activated, true);
            callbackContext.success(Activation.jsonPair("ACTIVATED", activated));
        } catch (Exception e) {
            activation.logger.log(enabled, "ERROR", "Exception: isActivated : " + e.getMessage(), true);
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
