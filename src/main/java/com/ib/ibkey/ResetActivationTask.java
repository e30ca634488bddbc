/*
 * Clears an activation by deleting its two files and removing the stored encryption method. With
 * the flag on, the file names get the test_ prefix, so, for example, activation1 becomes
 * test_activation1, and the testing setting key is used.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;

class ResetActivationTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    ResetActivationTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            String activation1 = "activation1";
            String activation2 = "activation2";
            if (enabled) {
                activation1 = "test_" + activation1;
                activation2 = "test_" + activation2;
            }
            activation.ibKeyHelper.deleteFile(activation1);
            activation.ibKeyHelper.deleteFile(activation2);

            String settingKey = enabled ? "encryptionMethodTesting" : "encryptionMethod";
            // Runs after both deletes; if a delete throws, this setting is left in place and the
            // generic error is sent.
            activation.settings.remove(settingKey);

            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
