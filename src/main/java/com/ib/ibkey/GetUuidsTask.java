/*
 * Reports hashes of the device id. The id from getAndroidId is hashed with SHA-1 and SHA-256, and
 * both hex results go into a JSON object. The raw id is included only when the flag is on, and the
 * app version is added when it can be resolved. The object is logged and sent with keepCallback
 * set. JSON and missing-algorithm failures are reported on the same kept callback.
 */
package com.ib.ibkey;

import android.content.pm.PackageManager;

import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

class GetUuidsTask implements Runnable {
    final Activation activation;
    final CallbackContext callbackContext;
    final boolean enabled;

    GetUuidsTask(Activation _a, boolean _e) {
        activation = _a;
        callbackContext = _a.callbackContext;
        enabled = _e;
    }

    @Override
    public void run() {
        try {
            String UUID = activation.getAndroidId();
            String hashedSha1Uuid = IbKeyUtils.hashWithAlgorithm("SHA-1", UUID);
            String hashedSha256Uuid = IbKeyUtils.hashWithAlgorithm("SHA-256", UUID);

            JSONObject o = new JSONObject();
            // The unhashed id is exposed only in this mode; otherwise just the two hashes are
            // returned.
            if (enabled) {
                o.put("UUID", UUID);
            }
            o.put("hashUUIDWithSHA1", hashedSha1Uuid);
            o.put("hashUUIDWithSHA256", hashedSha256Uuid);
            // A failed version lookup is swallowed, so the answer still succeeds, only without
            // appVersion.
            try {
                final String appVersion = activation.getAppVersion();
                o.put("appVersion", appVersion);
            } catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            activation.logger.log(enabled, "INFO", "getUUIDs : " + o, true);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, o);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);

        } catch (JSONException e) {
            activation.logger.log(enabled, "ERROR", "JSONException: getUUIDs : " + e.getMessage(), true);
            e.printStackTrace();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, Activation.getGenericError());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (NoSuchAlgorithmException e) {
            activation.logger.log(enabled, "ERROR", "NoSuchAlgorithmException: getUUIDs : " + e.getMessage(), true);
            e.printStackTrace();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, Activation.jsonPair("ERROR_CODE", e.getMessage()));
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    }
}
