/*
 * Answers the callback with a JSON pair keyed DOMAIN holding EnvironmentConfig's current base URL;
 * any exception is logged through activation.logger and answered with the generic error instead.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;

class GetDomainTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    GetDomainTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            // The URL reflects whatever environment SetEnvironmentTask last selected, if any.
            String DOMAIN = EnvironmentConfig.getBaseUrl();
            callbackContext.success(Activation.jsonPair("DOMAIN", DOMAIN));
        } catch (Exception e) {
            activation.logger.log(enabled, "ERROR", "Exception: getDomain : " + e.getMessage(), true);
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
