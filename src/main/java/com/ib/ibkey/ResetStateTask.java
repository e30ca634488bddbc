package com.ib.ibkey;

class ResetStateTask implements Runnable {
    final Activation activation;
    final boolean enabled;

    ResetStateTask(Activation _a, boolean _e) {
        activation = _a;
        enabled = _e;
    }

    @Override
    public void run() {
        // Every failure is reported as the same generic error.
        try {
            activation.logger.resetState(enabled);
            activation.callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            activation.callbackContext.error(Activation.getGenericError());
        }
    }
}
