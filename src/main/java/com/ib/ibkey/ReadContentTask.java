package com.ib.ibkey;

class ReadContentTask implements Runnable {
    final Activation activation;
    final boolean enabled;

    ReadContentTask(Activation _a, boolean _e) {
        activation = _a;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            // Any exception, including one from the log call, is reported as the generic error
            // instead of content.
            activation.logger.log(enabled, "INFO", "reading content", true);
            String content = activation.logger.readContent(enabled);
            activation.callbackContext.success(content);
        } catch (Exception e) {
            e.printStackTrace();
            activation.callbackContext.error(Activation.getGenericError());
        }
    }
}
