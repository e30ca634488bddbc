package com.ib.ibkey;

import org.json.JSONArray;

class StoreStringPairTask implements Runnable {
    final Activation activation;
    final JSONArray args;

    StoreStringPairTask(Activation _a, JSONArray _ar) {
        activation = _a;
        args = _ar;
    }

    @Override
    public void run() {
        try {
            // Key and value come from args indexes 1 and 2; a missing or non-string entry reports
            // the generic error.
            activation.phoneInfo.storePair(args.getString(1), args.getString(2));
            activation.callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            activation.callbackContext.error(Activation.getGenericError());
        }
    }
}
