/*
 * Runs Activation's server-bound actions against a local KeyManagerStandIn server started on a
 * free port. Some tests instead use Servlet, a small HttpServer that can hold back replies and set
 * cookies. Replies collects results when the plug-in is called directly rather than through the
 * bridge. Each test points EnvironmentConfig.s_servletUrl at its server before the calls that need
 * it.
 */
package com.ib.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ib.ibkey.host.CordovaHost;
import com.ib.ibkey.host.HostCalls;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import keymgr.KeyManagerStandIn;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Activation's jobs that talk to the key-manager servlet, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationServerTest extends HostCalls {

    /**
     * The answer expected from a successful activateUser or recoverUser: success, callback closed,
     * encryption method 5.
     */
    private static final String ACTIVATED = "S01 {\"ENCRYPTION_METHOD\":5}";

    private KeyManagerStandIn keyManager;
    private Servlet servlet;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take a free port. Its url is stored in the static servlet url
        // before boot, so the plug-in reaches it from the first call.
        keyManager = KeyManagerStandIn.start(0, Paths.get("stubs/keymgr/accounts.txt"));
        EnvironmentConfig.s_servletUrl = keyManager.url();
        host = CordovaHost.boot(DEVICE_ID);
    }

    @After
    public void stop() {
        keyManager.stop();
        // servlet is set only in the tests that build one.
        if (servlet != null) {
            servlet.server.stop(0);
        }
    }

    private Activation plugin() {
        // The plug-in instance the bridge calls, looked up in the PluginManager under the name
        // Activation.
        return (Activation) host.activity.pluginManager().getPlugin("Activation");
    }

    private JSONObject keyFile() throws Exception {
        Activation plugin = plugin();
        // Reads the production key file for the fixed device with PIN 1234, the PIN these tests
        // activate with, so the key and counter can be checked.
        return IbKeyUtils.readKeyFile("1234", DEVICE_ID, "activation1", false, plugin.ibKeyHelper, plugin.settings, plugin.logger);
    }

    private static String ocra(String key, int counter, String challenge) {
        // Computes the response the tests expect generate to give, with PIN 1234 and this suite
        // fixed, so only the key, counter and challenge vary.
        return ProtocolUtil.buildRequestHash("", challenge, key, "1234", "SHA-1", "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", counter);
    }

    @Test
    public void activationWritesTheKeyAndRefusesASecond() throws Exception {
        assertEquals("S01 {\"IS_REGISTERED\":false}", call("isPhoneRegistered", "false"));
        assertEquals(ACTIVATED, call("activateUser", "false", "482913", "alice", "1234"));
        assertEquals("S01 {\"ACTIVATED\":true}", call("isActivated", "false"));
        assertEquals("S11 {\"ENCRYPTION_METHOD\":5}", call("getEncryptionMethod", "false"));
        assertEquals("S01 {\"IS_REGISTERED\":true}", call("isPhoneRegistered", "false"));
        // A second activation is refused while the key exists, but recoverUser still succeeds.
        assertEquals("F09 {\"ERROR_IS_ACTIVATED\":true}", call("activateUser", "false", "482913", "alice", "1234"));
        assertEquals(ACTIVATED, call("recoverUser", "false", "482913", "alice", "1234"));
        assertEquals("S01 sOK", call("reset", "false"));
        assertEquals("S01 {\"ACTIVATED\":false}", call("isActivated", "false"));
    }

    @Test
    public void wrongAccountIsUnknownUser() throws Exception {
        assertEquals("F09 {\"ERROR_CODE\":\"UNKNOWN_USER\"}", call("activateUser", "false", "482913", "bob", "1234"));
        assertEquals("S01 {\"ACTIVATED\":false}", call("isActivated", "false"));
    }

    @Test
    public void generateAnswersWithTheStoredKeyAndRaisesItsCounter() throws Exception {
        call("activateUser", "false", "482913", "alice", "1234");
        // Activation leaves the counter at 1. Each generate raises it first and answers with the
        // raised value, so the first response uses 2 and the second uses 3.
        assertEquals(1, keyFile().getInt("Counter"));
        String first = call("generate", "false", "1234", "123456");
        JSONObject key = keyFile();
        assertEquals(2, key.getInt("Counter"));
        assertEquals("S01 s" + ocra(key.getString("K"), 2, "123456"), first);
        String second = call("generate", "false", "1234", "123456");
        assertEquals("S01 s" + ocra(key.getString("K"), 3, "123456"), second);
        assertNotEquals(first, second);
        assertEquals(3, keyFile().getInt("Counter"));
    }

    @Test
    public void changedDeviceIdIsRefused() throws Exception {
        call("activateUser", "false", "482913", "alice", "1234");
        // Changing ANDROID_ID after activation makes generate refuse with ERROR_UUID_CHANGED.
        CordovaHost.setAndroidId(host.activity, "ffeeddccbbaa0099");
        assertEquals("F09 {\"ERROR_UUID_CHANGED\":true}", call("generate", "false", "1234", "123456"));
    }

    @Test
    public void testingActivationKeepsItsOwnFilesAndSettings() throws Exception {
        assertEquals(ACTIVATED, call("activateUser", "true", "735104", "bob", "4321"));
        assertEquals("S01 {\"ACTIVATED\":true}", call("isActivated", "true"));
        // A testing activation does not make the production side activated.
        assertEquals("S01 {\"ACTIVATED\":false}", call("isActivated", "false"));
        assertTrue(call("generate", "true", "4321", "654321").matches("S01 s\\d{8}"));
    }

    @Test
    public void activatedDeviceReadsDataAndReportsItself() throws Exception {
        String startUp = call("startUpRequest", "false");
        // Before activation, startUpRequest keeps the callback open and ends with the network
        // field. After activation, checked below, it carries the encryption method and no network
        // field.
        assertTrue(startUp, startUp.startsWith("S11 ") && startUp.endsWith("\"IS_REGISTERED\":false,\"NETWORK_AVAILABLE\":true}"));
        call("activateUser", "false", "482913", "alice", "1234");
        assertEquals("S01 {\"msg_type\":\"DATA_READ_COMPLETE\",\"DATA_ID\":\"DATA-7\"}", call("dataDelivery", "false", "DATA-7", "1234"));
        assertEquals("S01 sOK", call("recordPhoneInfoAll", "false", "1234",
                "Android", "Carrier", "US", "false", "register", "FCM", "token", "1700000000"));
        startUp = call("startUpRequest", "false");
        assertTrue(startUp, startUp.contains("\"ENCRYPTION_METHOD\":5") && !startUp.contains("NETWORK_AVAILABLE"));
        assertEquals("S01 {\"VALID_VERSION\":true}", call("testNetwork", "false"));
    }

    @Test
    public void logUploadReachesTheServerOrAnswersTheGenericError() throws Exception {
        call("logInfo", "false", "upload me");
        assertTrue(call("logUpload", "false").matches("S01 s\\{\"RECEIVED\":\\d+}"));
        // With the server stopped, the upload has nowhere to go and the plug-in answers the
        // generic error.
        keyManager.stop();
        assertEquals("F09 {\"GENERIC_ERROR\":true}", call("logUpload", "false"));
    }

    @Test
    public void exchangesNeedingTheFileKeysReportTheServersError() throws Exception {
        // Before activation, upgrade still reaches the server and reports its GENERIC_ERROR. After
        // activation, addUser and pinChange2 report the server's codes and pinChange1 the generic
        // error, while generate still answers, so none of these failures spoils the stored key.
        assertEquals("F09 {\"ERROR_CODE\":\"GENERIC_ERROR\"}", call("upgrade", "false", "1234", "SERIAL-1", "3132333435363738", "5"));
        call("activateUser", "false", "482913", "alice", "1234");
        assertEquals("F09 {\"ERROR_CODE\":\"KEY_NOT_KNOWN\"}", call("addUser", "false", "735104", "bob", "1234"));
        assertEquals("F09 {\"GENERIC_ERROR\":true}", call("pinChange1", "false", "1234", "x"));
        assertEquals("F09 {\"ERROR_CODE\":\"GENERIC_ERROR\"}", call("pinChange2", "false", "notif", "482913", "5678"));
        assertTrue(call("generate", "false", "1234", "123456").matches("S01 s\\d{8}"));
    }

    /** The servlet url's server: keeps each request's path and, once gate is open, answers reply and cookie. */
    private static final class Servlet {
        /**
         * The handler thread adds to this list while the test thread reads it.
         */
        final List<String> paths = new CopyOnWriteArrayList<>();
        /**
         * Opens when the first request arrives, so a test can wait until a call is in flight.
         */
        final CountDownLatch arrived = new CountDownLatch(1);
        final HttpServer server;
        /**
         * volatile so a value set on the test thread is seen by the handler thread.
         */
        volatile String cookie;

        Servlet(String reply, CountDownLatch gate) throws IOException {
            // Loopback address with port 0, so any free local port is used.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                paths.add(exchange.getRequestURI().toString());
                arrived.countDown();
                try {
                    // Each request blocks here until the test opens the gate; a gate built with
                    // count 0 lets requests through at once.
                    gate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and goes on to answer rather than drop the
                    // exchange.
                    Thread.currentThread().interrupt();
                }
                if (cookie != null) {
                    exchange.getResponseHeaders().set("Set-Cookie", cookie);
                }
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Replaces the url that start stored, so the plug-in's next requests come here.
            EnvironmentConfig.s_servletUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sso/IBKeyMgr";
        }
    }

    /** A callback context that keeps each result's message. */
    private static final class Replies extends CallbackContext {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Replies() {
            // With no web view, results are kept here by the override below rather than sent
            // anywhere.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            messages.add(result.getMessage());
        }
    }

    @Test
    public void eachCallIsAnsweredOnItsOwnCallback() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        servlet = new Servlet("{\"IS_PHONE_ENABLED\":true}", gate);
        Replies registered = new Replies();
        Replies touchId = new Replies();
        plugin().execute("isPhoneRegistered", new JSONArray("[\"false\"]"), registered);
        // Waits until isPhoneRegistered's request is held at the gate, so the next call starts
        // while that one is still pending.
        assertTrue(servlet.arrived.await(30, TimeUnit.SECONDS));
        plugin().execute("isTouchIdAvailable", new JSONArray("[\"false\"]"), touchId);
        gate.countDown();
        assertEquals("{\"IS_REGISTERED\":true}", registered.messages.poll(30, TimeUnit.SECONDS));
        // touchId must hold exactly its own answer, so the pending registration reply went only to
        // registered and not to the newer context.
        assertEquals("[{\"RESULT\":false}]", touchId.messages.toString());
    }

    @Test
    public void activationThatBreaksOffIsStillAnswered() throws Exception {
        servlet = new Servlet("{}", new CountDownLatch(0));
        // An empty reply breaks the exchange off, and the call still ends with GENERIC_ERROR
        // rather than going unanswered.
        assertEquals("F09 {\"ERROR_CODE\":\"GENERIC_ERROR\"}", call("activateUser", "false", "482913", "alice", "1234"));
    }

    @Test
    public void sessionIdIsTakenOnlyFromTheSessionCookie() throws Exception {
        servlet = new Servlet("{}", new CountDownLatch(0));
        String url = EnvironmentConfig.s_servletUrl;
        // The three cases: no cookie, a bare session cookie, and the session cookie among other
        // cookie parts.
        for (String cookie : new String[] { null, "JSESSIONID=A1", "lang=en; JSESSIONID=B2; Path=/" }) {
            servlet.cookie = cookie;
            // Each round sends INIT then VERIFY, recording both request URIs.
            EnvironmentConfig.exchangeData(false, url, "ACTION=INIT&" + Activation.VERSION, plugin().logger);
            EnvironmentConfig.exchangeData(false, url, "ACTION=VERIFY&" + Activation.VERSION, plugin().logger);
        }
        String path = "/sso/IBKeyMgr";
        // INIT always goes to the bare path. VERIFY gets ;jsessionid= only when the INIT reply set
        // JSESSIONID, and B2 is picked out from among the other cookie parts.
        assertEquals(Arrays.asList(path, path, path, path + ";jsessionid=A1", path, path + ";jsessionid=B2"), servlet.paths);
    }
}
