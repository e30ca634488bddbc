package com.ib.ibkey.host;

import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's side of a Cordova app under Robolectric: boots HostActivity and speaks to it as
 * cordova.js does, through the bridge secret, _cordovaNative.exec and polling for messages.
 */
public final class CordovaHost {

    /**
     * Upper bound, in milliseconds, that exec waits for its callback before returning what it has.
     */
    private static final long WAIT_MILLIS = 60000;

    public final HostActivity activity;
    private final Object nativeApi;
    private final Method exec;
    private final Method retrieveJsMessages;
    private final int bridgeSecret;
    private int callbackCount;

    private CordovaHost(HostActivity activity) throws Exception {
        this.activity = activity;
        WebView webView = activity.webView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The "gap_init:0" prompt makes the bridge put its secret in the prompt result. Every
        // later exec and retrieveJsMessages call must pass that secret.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
        nativeApi = shadowOf(webView).getJavascriptInterface("_cordovaNative");
        exec = nativeApi.getClass().getMethod("exec", int.class, String.class, String.class, String.class, String.class);
        retrieveJsMessages = nativeApi.getClass().getMethod("retrieveJsMessages", int.class, boolean.class);
        // Lets the reflective calls go past the access checks on a bridge class that need not be
        // public.
        exec.setAccessible(true);
        retrieveJsMessages.setAccessible(true);
    }

    /** Starts the app on a device whose ANDROID_ID is androidId. */
    public static CordovaHost boot(String androidId) throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        setAndroidId(activity, androidId);
        return new CordovaHost(activity);
    }

    public static void setAndroidId(HostActivity activity, String androidId) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /**
     * cordova.exec(service, action, args): returns every message that came back, as
     * "S|F keepCallback status callbackId payload", once one for this call has arrived.
     */
    public List<String> exec(String service, String action, String args) throws Exception {
        // Ids are the service name plus a counter for this host, e.g. "Checker1", then "Checker2",
        // so they never repeat within one host.
        String callbackId = service + (++callbackCount);
        List<String> messages = new ArrayList<>();
        // The exec reply may already carry messages, including this call's answer, so it is
        // unpacked before any polling.
        unpack((String) exec.invoke(nativeApi, bridgeSecret, service, action, callbackId, args), messages);
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // After about 60 s the loop gives up and returns whatever arrived, which may lack this
        // call's answer.
        while (!answered(messages, callbackId) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            unpack((String) retrieveJsMessages.invoke(nativeApi, bridgeSecret, false), messages);
        }
        return messages;
    }

    private static boolean answered(List<String> messages, String callbackId) {
        for (String message : messages) {
            // Only the second word is compared with the callback id. The limit of 3 keeps a
            // payload that contains spaces in one piece.
            String[] parts = message.split(" ", 3);
            if (parts.length > 1 && parts[1].equals(callbackId)) {
                return true;
            }
        }
        return false;
    }

    // packed messages: "<length> <message>" one after another, '*' when more are pending
    private static void unpack(String packed, List<String> messages) {
        int i = 0;
        // A null reply adds nothing. '*' means more are queued, and the next poll fetches them.
        while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            // "5 hello3 abc": space=1, end=1+1+5=7 gives "hello"; then space=8, end=8+1+3=12 gives
            // "abc". Lengths count chars.
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            messages.add(packed.substring(space + 1, end));
            i = end;
        }
    }
}
