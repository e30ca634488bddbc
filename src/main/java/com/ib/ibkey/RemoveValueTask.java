package com.ib.ibkey;

import org.json.JSONArray;

class RemoveValueTask implements Runnable {
    final Activation activation;
    final JSONArray args;

    RemoveValueTask(Activation _a, JSONArray _ar) {
        activation = _a;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            // Key is args index 1; any failure becomes the generic error.
            activation.phoneInfo.removeValue(args.getString(1));
            activation.callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            activation.callbackContext.error(Activation.getGenericError());
        }
    }
}
