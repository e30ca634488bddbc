/*
 * Uploads the log under the SHA-1 hash of the device id. First it logs the SDK level, release and
 * CPU architecture, then it runs ProtocolUtil.tryNativeStretch, so that output lands in the log
 * before upload. A response containing the UPLOAD_ERROR: marker is reported as the generic error.
 */
package com.ib.ibkey;

import android.os.Build;

import org.apache.cordova.CallbackContext;

class LogUploadTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    LogUploadTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            final String ARCH = System.getProperty("os.arch");
            activation.logger.log(enabled, "INFO", "Android version " + android.os.Build.VERSION.SDK_INT
                    + " : " + Build.VERSION.RELEASE + " : " + ARCH, true);

            ProtocolUtil.tryNativeStretch(activation.logger, enabled, activation.settings);

            final String UUID = activation.getAndroidId();

            String hashedUuid = IbKeyUtils.hashWithAlgorithm("SHA-1", UUID);

            String resp = activation.logger.uploadLog(enabled, hashedUuid);
            // A null response skips the marker test and is answered through success.
            if (resp != null && resp.contains("UPLOAD_ERROR: ")) {
                callbackContext.error(Activation.getGenericError());
            } else {
                callbackContext.success(resp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(Activation.getGenericError());
        }
    }
}
