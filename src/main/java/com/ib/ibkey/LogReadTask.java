/*
 * Reads the plug-in's log on a worker and answers the Activation's callback with the log's text.
 * If writing the entry or reading the log throws, it answers with Activation's generic error
 * instead.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;

class LogReadTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    LogReadTask(Activation _a, boolean _e) {
        activation = _a;
        // The context is taken at construction, so if the activation's callbackContext later
        // changes, this task still answers the call it was made for.
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            activation.logger.log(enabled, "INFO", "reading content", true);
            String content = activation.logger.readLog(enabled);
            callbackContext.success(content);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
