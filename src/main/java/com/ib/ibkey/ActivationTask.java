/*
 * Carries out the plugin's network requests off the UI thread: doInBackground hands the parameters
 * to runRequest, which branches on the action name and calls the matching IbKeyUtils operation
 * with the device id, helper, settings and logger taken from the owning Activation. For most
 * actions a null string from that call means success and a non-null one becomes the ERROR_CODE of
 * the error reply. Activation.lastResult is state shared between tasks: pinChange1 stores the
 * server reply there, and a later pinChange2 reads its CHALLENGE and KPUB and then clears it, so
 * the two must run in that order. startUpRequest instead builds a status object from stored
 * settings and keeps the callback open.
 */
package com.ib.ibkey;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one plugin request per execution; params are [url, action, testing flag, action-specific
 * values...], and every outcome is reported through the callback context of the execute call that
 * created the task rather than the return value.
 */
class ActivationTask extends AsyncTask<String, Void, Void> {

    /**
     * Owner supplying the settings, helper, logger, device id and pin-change state that the
     * branches use.
     */
    final Activation activation;
    final CallbackContext callbackContext;

    ActivationTask(final Activation activation)
    {
        this.activation = activation;
        // Copied once into a final field, so if activation.callbackContext is reassigned later,
        // this task still replies on the context it was created with.
        this.callbackContext = activation.callbackContext;
    }

    /**
     * Always returns null, and results go only through callbackContext. Exceptions that no branch
     * catches reach the outer catch and are reported with the bare exception message. These
     * include an ArrayIndexOutOfBoundsException from too few params and anything thrown by the
     * VERIFY/INIT exchange. An action that matches no branch still performs the handshakes but
     * sends no callback at all.
     */
    protected Void runRequest(String... params)  {

        try {

            String url = params[0];
            String action = params[1];
            // True only when a third param exists and equals "true" exactly, so a missing or null
            // flag means false. It selects the ...Testing settings keys and is passed to the
            // logger and every IbKeyUtils call.
            Boolean testing = params.length>2 && "true".equals(params[2]);

            if(!action.equals("pinChange2") && !action.equals("startUpRequest")) {
                // VERIFY and INIT handshakes run first, except for pinChange2 and startUpRequest
                String response1 = EnvironmentConfig.exchangeData(testing, url, "ACTION=VERIFY&" + Activation.VERSION, activation.logger);
                activation.logger.log(testing, "INFO", "HttpUtilities.exchangeData response1 = " + response1, true);
                String response2 = EnvironmentConfig.exchangeData(testing, url, "ACTION=INIT&" + Activation.VERSION, activation.logger);
                activation.logger.log(testing, "INFO", "HttpUtilities.exchangeData response2 = " + response2, true);
            }
            if (action.equals("activateUser") || action.equals("recoverUser")) {
                // For both actions, params are [3] activation code, [4] user name and [5] pin or
                // password. The action name is passed on so that one call serves both.
                String activationCode = params[3];
                String userName = params[4];
                String pinOrPassword = params[5];
                try {
                    String response = IbKeyUtils.authenticateUser(url, testing, activationCode, userName, pinOrPassword, activation.getAndroidId(),
                            action, activation.ibKeyHelper, activation.settings, activation.logger);
                    activation.logger.log(testing, "INFO", "IBKeyUtils.authenticateUser response = " + response, true);
                    if (response == null) {
                        JSONObject resultJson = new JSONObject();
                        try {
                            // If reading the stored method throws, both catches only log it, and
                            // success is still sent with an empty object.
                            Integer encMethod = activation.settings.getInt(testing ? "encryptionMethodTesting": "encryptionMethod");
                            resultJson.put("ENCRYPTION_METHOD", encMethod);
                        } catch (JSONException je1) {
                            activation.logger.log(testing, "ERROR", "JSONException: IBKeyUtils.authenticateUser response = " + je1.getMessage(), true);
                            je1.printStackTrace();
                        } catch (Exception e) {
                            activation.logger.log(testing, "ERROR", "Exception: IBKeyUtils.authenticateUser response = " + e.getMessage(), true);
                            e.printStackTrace();
                        }
                        callbackContext.success(resultJson);
                    } else {
                        activation.logger.log(testing, "ERROR", "Exception: IBKeyUtils.authenticateUser response not null = ", true);
                        // The non-null string returned by authenticateUser is itself the error
                        // code sent to the caller.
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                    }
                } catch (Exception e) {
                    activation.logger.log(testing, "ERROR", "Exception2: IBKeyUtils.authenticateUser = " + e.getMessage(), true);
                    e.printStackTrace();
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                }
            } else if (action.equals("addUser")) {
                String activationCode = params[3];
                String username = params[4];
                String pin = params[5];
                try {
                    String response = IbKeyUtils.addUser(url, testing, activationCode, username, pin, activation.getAndroidId(), activation.ibKeyHelper, activation.settings, activation.logger);
                    activation.logger.log(testing, "INFO", "IBKeyUtils.addUser response = " + response, true);
                    if (response == null) {
                        callbackContext.success();
                    } else {
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                    }
                } catch (ProtocolException e1) {
                    // ProtocolException maps to RECOVERY_ERROR, and any other exception maps to
                    // GENERIC_ERROR.
                    activation.logger.log(testing, "ERROR", "RecoveryException: IBKeyUtils.addUser  = " + e1.getMessage(), true);
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "RECOVERY_ERROR"));
                } catch (Exception e2) {
                    e2.printStackTrace();
                    activation.logger.log(testing, "ERROR", "Exception: IBKeyUtils.addUser  = " + e2.getMessage(), true);
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                }

            } else if (action.equals("upgrade")) {

                // Upgrade params are [3] activation code, [4] pin, [5] server data and [6]
                // encryption method, all passed as strings.
                String activationCode = params[3];
                String pin = params[4];
                String serverData = params[5];
                String encMethod = params[6];

                try {
                    String response = IbKeyUtils.upgradeUser(url, testing, activationCode, pin, serverData, encMethod, activation.getAndroidId(), activation.ibKeyHelper, activation.settings, activation.logger);
                    activation.logger.log(testing, "INFO", "IBKeyUtils.upgradeUser response = " + response, true);
                    if (response == null) {
                        JSONObject resultJson = new JSONObject();
                        try {
                            // Only JSONException is caught here. Any other exception from this
                            // settings read falls to the catch below and is reported as
                            // GENERIC_ERROR, even though upgradeUser has already returned null.
                            Integer encMethodResult = activation.settings.getInt(testing ? "encryptionMethodTesting": "encryptionMethod");
                            resultJson.put("ENCRYPTION_METHOD", encMethodResult);
                        } catch (JSONException je1) {
                            je1.printStackTrace();
                        }
                        callbackContext.success(resultJson);
                    } else {
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    activation.logger.log(testing, "ERROR", "Exception: IBKeyUtils.upgradeUser  = " + e1.getMessage(), true);
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                }

            } else if (action.equals("pinChange1")) {
                String activationCode = params[3];
                String pin = params[4];
                try {
                    JSONObject response = IbKeyUtils.pinChange1(url, testing, activationCode, pin, activation.getAndroidId(), activation.ibKeyHelper, activation.settings, activation.logger);
                    activation.logger.log(testing, "INFO", "IBKeyUtils.pinChange1 response = " + response, true);
                    // Unlike the string-returning actions, a non-null reply means success. It is
                    // kept in lastResult for pinChange2 and is not sent to the caller. A null
                    // reply gives the generic error object.
                    if (response != null) {
                        activation.lastResult = response;
                        callbackContext.success();
                    } else {
                        callbackContext.error(Activation.getGenericError());
                    }
                } catch (ProtocolException e1) {
                    activation.logger.log(testing, "ERROR", "RecoveryException: IBKeyUtils.pinChange1  = " + e1.getMessage(), true);
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "RECOVERY_ERROR"));
                } catch (Exception e) {
                    e.printStackTrace();
                    activation.logger.log(testing, "ERROR", "Exception: IBKeyUtils.pinChange1  = " + e.getMessage(), true);
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                }
            } else if (action.equals("pinChange2")) {
                // Params are [3] notification, [4] activation code and [5] new pin. This action
                // skips the VERIFY/INIT handshakes.
                String ibKeyNotif = params[3];
                String activationCode = params[4];
                String newPin = params[5];
                activation.logger.log(testing, "INFO", "PinChange2 = ;" + String.valueOf(activation.lastResult), true);
                try {
                    // Needs a stored pinChange1 reply. If lastResult is null this throws
                    // NullPointerException, and a missing CHALLENGE or KPUB key throws
                    // JSONException; both end up as GENERIC_ERROR.
                    String response = IbKeyUtils.pinChange2(url, testing, ibKeyNotif, activationCode, newPin,
                            activation.lastResult.getString("CHALLENGE"), activation.lastResult.getString("KPUB"), activation.getAndroidId(), activation.ibKeyHelper, activation.settings, activation.logger
                    );
                    activation.logger.log(testing, "INFO", "IBKeyUtils.pinChange2 response = " + response, true);
                    // Cleared once pinChange2 returns, whether its response signals success or an
                    // error. If the call throws, the stored reply stays set.
                    activation.lastResult = null;
                    if (response == null) {
                        callbackContext.success();
                    } else {
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                    }
                } catch (ProtocolException e1) {
                    activation.logger.log(testing, "ERROR", "RecoveryException: IBKeyUtils.pinChange2  = " + e1.getMessage(), true);
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "RECOVERY_ERROR"));
                } catch (Exception e) {
                    e.printStackTrace();
                    activation.logger.log(testing, "ERROR", "Exception: IBKeyUtils.pinChange2  = " + e.getMessage(), true);
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                }
            } else if (action.equals("recordPhoneInfoAll")) {
                // Ten positional device fields, params [3] through [12], forwarded unchanged as
                // strings.
                String model = params[3];
                String os = params[4];
                String osVersion = params[5];
                String appVersion = params[6];
                String appShortVersion = params[7];
                String development = params[8];
                String screenWidth = params[9];
                String screenHeight = params[10];
                String mobileVendor = params[11];
                String pushPermissionStatus = params[12];
                try {
                    String response = IbKeyUtils.recordPhoneInfoAll(url, testing, model, os, osVersion, appVersion, appShortVersion, development,
                            screenWidth, screenHeight, mobileVendor, pushPermissionStatus, activation.getAndroidId(), activation.ibKeyHelper, activation.settings, activation.logger);
                    activation.logger.log(testing, "INFO", "IBKeyUtils.recordPhoneInfoAll response = " + response, true);
                    if (response == null) {
                        callbackContext.success();
                    } else {
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                    }
                } catch (Exception e1) {
                    activation.logger.log(testing, "ERROR", "Exception: IBKeyUtils.recordPhoneInfoAll  = " + e1.getMessage(), true);
                    e1.printStackTrace();
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                }

            } else  if(action.equals("isPhoneRegistered")) {
                String response = IbKeyUtils.isPhoneRegistered(testing, url, activation.getAndroidId(), activation.logger);
                // The reply must contain IS_PHONE_ENABLED. For example, {"IS_PHONE_ENABLED":true}
                // yields success with IS_REGISTERED true. Any other reply, including null, is sent
                // as the error code as it stands.
                if(response!=null && response.contains("IS_PHONE_ENABLED")){
                    try {
                        JSONObject jo = new JSONObject(response);
                        boolean isRegistered = jo.getBoolean("IS_PHONE_ENABLED");
                        callbackContext.success(Activation.jsonPair("IS_REGISTERED", isRegistered));
                    } catch (JSONException je) {
                        je.printStackTrace();
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                    }
                } else {
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                }

            } else  if(action.equals("startUpRequest")) {
                activation.logger.log(testing, "DEBUG", "Fetch UUID", true);
                // TEST_ID is used when getAndroidId returns null or empty, or throws. If it
                // throws, both hashes stay null.
                String android_id = "TEST_ID";
                String hashUUIDSHA1 = null;
                String hashUUIDSHA256 = null;
                try {
                    android_id = activation.getAndroidId();
                    if (android_id == null || android_id.isEmpty()) {
                        android_id = "TEST_ID";
                    }
                    // A null hash is later passed to JSONObject.put, and org.json removes the key
                    // for a null value, so a failed hash is simply absent from the result.
                    hashUUIDSHA1 = IbKeyUtils.hashWithAlgorithm("SHA-1", android_id);
                    hashUUIDSHA256 = IbKeyUtils.hashWithAlgorithm("SHA-256", android_id);


                } catch (Exception e) {
                    activation.logger.log(testing, "ERROR", "Exception from getUuid, default to TEST_ID, startUpRequest; " + e.getMessage(), true);
                }

                activation.logger.log(testing, "DEBUG", "Fetch encryption method", true);
                Integer encMethod = null;
                boolean errorUuid = false;
                boolean errorSalt = false;
                //CHECK ANDROID ID
                try {
                    // If checkUuidChanged throws, the encryption method and salt check are
                    // skipped. If getInt throws, encMethod stays null and errorSalt stays false.
                    // Either way the later registration check is triggered because encMethod is
                    // null.
                    errorUuid = IbKeyUtils.checkUuidChanged(testing, android_id, activation.settings);
                    String encryptionMethodKey = testing ? "encryptionMethodTesting" : "encryptionMethod";
                    encMethod = activation.settings.getInt(encryptionMethodKey);
                    //Check SALT
                    errorSalt = IbKeyUtils.isSaltChanged(testing, android_id, encMethod, activation.settings, activation.logger);
                    //ENCRYPTION_METHOD
                    activation.logger.log(testing, "DEBUG", "encMethod: " + encMethod, true);
                } catch (Exception e) {
                    activation.logger.log(testing, "ERROR", "Exception from encMethod, startUpRequest; " + e.getMessage(), true);
                }

                //PHONE REGISTERED
                String response = null;
                boolean isRegistered = false;
                boolean isNetworkAvailable = false;
                if(encMethod == null) {
                    // Handshakes and the registration check only run when no encryption method is stored
                    activation.logger.log(testing, "DEBUG", "Fetch phone registered", true);
                    try {
                        String response1 = EnvironmentConfig.exchangeData(testing, url, "ACTION=VERIFY&" + Activation.VERSION, activation.logger);
                        activation.logger.log(testing, "INFO", "HttpUtilities.exchangeData response1 = " + response1, true);
                        String response2 = EnvironmentConfig.exchangeData(testing, url, "ACTION=INIT&" + Activation.VERSION, activation.logger);
                        activation.logger.log(testing, "INFO", "HttpUtilities.exchangeData response2 = " + response2, true);
                        response = IbKeyUtils.isPhoneRegistered(testing, url, android_id, activation.logger);
                        activation.logger.log(testing, "INFO", "isPhoneRegistered: " + response, true);
                        // With a stored encryption method this block is skipped and response stays
                        // null, so IS_REGISTERED is left out of the result below.
                        if (response != null && response.contains("IS_PHONE_ENABLED")) {
                            JSONObject jo = new JSONObject(response);
                            isRegistered = jo.getBoolean("IS_PHONE_ENABLED");
                            activation.logger.log(testing, "INFO", "isRegistered: " + isRegistered, true);

                        } else {
                            isRegistered = false;
                        }
                        // Set once the exchanges and the registration query finish without
                        // throwing, even when the reply lacks IS_PHONE_ENABLED.
                        isNetworkAvailable = true;
                    } catch (Exception e) {
                        activation.logger.log(testing, "ERROR", "Exception: isPhoneRegistered, will default to false now , startUpRequest; " + e.getMessage(), true);
                        isNetworkAvailable = false;
                    }
                }
                //getAppVersion
                activation.logger.log(testing, "DEBUG", "Fetch app version", true);
                // Fallback value kept if the package lookup throws NameNotFoundException.
                String appVersion = "Default_2.0.0";
                try {
                    appVersion = activation.getAppVersion();
                    activation.logger.log(testing, "DEBUG", "appVersion: " + appVersion, true);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject resultJson = new JSONObject();

                    // The raw device id is exposed only in testing mode, while the hashes are
                    // included whenever they were computed.
                    if(testing)
                    resultJson.put("UUID", android_id);

                    resultJson.put("hashUUIDWithSHA1", hashUUIDSHA1);
                    resultJson.put("hashUUIDWithSHA256", hashUUIDSHA256);

                    if (encMethod != null) {
                        resultJson.put("ENCRYPTION_METHOD", encMethod);
                    }
                    // Always reported as false.
                    resultJson.put("TOUCH_ID_AVAILABLE", false );

                    resultJson.put("appVersion", appVersion);
                    if (response != null) {
                        resultJson.put("IS_REGISTERED", isRegistered);
                    }
                    // Optional flags are present only when true, so their absence means false. For
                    // example, a stored method 2 with no changes gives the hashes,
                    // ENCRYPTION_METHOD 2, TOUCH_ID_AVAILABLE false and appVersion, without
                    // IS_REGISTERED or NETWORK_AVAILABLE.
                    if(errorUuid) {
                        resultJson.put("ERROR_UUID_CHANGED", true);
                    }
                    if(errorSalt){
                        resultJson.put("ERROR_SALT_CHANGED", true);
                    }
                    if(isNetworkAvailable) {
                        resultJson.put("NETWORK_AVAILABLE", true);
                    }
                    activation.logger.log(testing, "INFO", "startUpRequest: " + resultJson, true);
                    final PluginResult res = new PluginResult(PluginResult.Status.OK, resultJson);
                    // Keeps the JavaScript callback registered after this result. Both the OK and
                    // ERROR replies of startUpRequest do this, unlike the success and error calls
                    // of the other actions.
                    res.setKeepCallback(true);
                    callbackContext.sendPluginResult(res);
                } catch (JSONException je1) {
                    activation.logger.log(testing, "ERROR", "JSONException: startUpRequest : " + je1.getMessage(), true);
                    je1.printStackTrace();
                    final PluginResult res = new PluginResult(PluginResult.Status.ERROR, Activation.getGenericError());
                    res.setKeepCallback(true);
                    callbackContext.sendPluginResult(res);
                } catch (Exception e) {
                    activation.logger.log(testing, "ERROR", "Exception: startUpRequest : " + e.getMessage(), true);
                    e.printStackTrace();
                    final PluginResult res = new PluginResult(PluginResult.Status.ERROR, Activation.getGenericError());
                    res.setKeepCallback(true);
                    callbackContext.sendPluginResult(res);

                }
            } else if (action.equals("dataDelivery")) {
                // Runs a challenge-response exchange. initDataRead returns a challenge,
                // computeResponse answers it with the credential, and completeDataRead returns the
                // data passed back as a JSON object. Each reply must contain msg_type, otherwise
                // the raw reply becomes the error code.
                String ibKeyNotif = params[3];
                String credential = params[4];

                // Outside the inner try, so an exception here goes to the outer catch with its
                // plain message.
                String response = IbKeyUtils.initDataRead(testing, url, ibKeyNotif, activation.logger);
                if (response != null && response.contains("msg_type")) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        String challenge = jo.getString("challenge");

                        //Compute response
                        String challengeResponse = activation.computeResponse(testing, credential,challenge);
                        activation.logger.log(testing, "INFO", "Challenge Response from InitDataRead: " + challengeResponse, true);

                        response = IbKeyUtils.completeDataRead(testing, url, ibKeyNotif, challengeResponse, activation.logger);
                        if (response != null && response.contains("msg_type")) {
                            JSONObject res = new JSONObject(response);
                            callbackContext.success(res);
                        } else {
                            callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                    } catch (ProtocolException ece) {
                        ece.printStackTrace();
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", "RECOVERY_ERROR"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        callbackContext.error(Activation.jsonPair("ERROR_CODE", "GENERIC_ERROR"));
                    }
                } else {
                    callbackContext.error(Activation.jsonPair("ERROR_CODE", response));
                }
            }

        } catch(Exception e) {
            // The message may be null, and it is sent as a plain string rather than an ERROR_CODE
            // pair.
            Log.d("Activation", "Got Exception on registerInBackground", e);
            callbackContext.error(e.getMessage());
        }

        return null;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Called on the AsyncTask worker thread, so every network call and callback reply above
        // happens off the UI thread.
        return runRequest(params);
    }
}
