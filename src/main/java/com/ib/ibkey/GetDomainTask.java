package com.ib.ibkey;

class GetDomainTask implements Runnable {
    final Activation activation;
    final boolean enabled;

    GetDomainTask(Activation _a, boolean _e) {
        activation = _a;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            // Any failure is logged with its message and answered with the generic error.
            String DOMAIN = EnvironmentConfig.getBaseUrl();
            activation.callbackContext.success(Activation.jsonPair("DOMAIN", DOMAIN));
        } catch (Exception e) {
            activation.logger.log(enabled, "ERROR", "Exception: getDomain : " + e.getMessage(), true);
            e.printStackTrace();
            activation.callbackContext.error(Activation.getGenericError());
        }
    }
}
