/*
 * Stand-in for the key-manager servlet that the Activation plug-in talks to
 * (EnvironmentConfig.s_servletUrl). The real servlet is a sign-in service that can't be had here;
 * this plain replacement, JDK only, serves http on 127.0.0.1 and answers each ACTION from the
 * request, its account list (one "activationCode userName" a line) and what earlier requests
 * taught it: the SRP-style STEP1/STEP2 exchange with the client's own formulas, RSA under its own
 * key pair, the phones it enabled and a pending data read. Nothing is canned.
 *
 * Run alone: java stubs/keymgr/KeyManagerStandIn.java PORT stubs/keymgr/accounts.txt
 */
package keymgr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class KeyManagerStandIn {

    // RFC 5054's 2048-bit group
    private static final BigInteger N = new BigInteger("AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050"
            + "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3"
            + "661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
            + "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA"
            + "032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
            + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final String HASH = "SHA-256";
    private static final String TWO_FACTOR_ALGO = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";

    /** What STEP1 and STEP2 learnt about one identifier. */
    private static final class Exchange {
        final BigInteger s, v, b, bigB;
        BigInteger key;

        Exchange(BigInteger s, BigInteger v, BigInteger b, BigInteger bigB) {
            this.s = s;
            this.v = v;
            this.b = b;
            this.bigB = bigB;
        }
    }

    private final HttpServer server;
    private final List<String[]> accounts = new ArrayList<>();
    private final KeyPair keyPair;
    private final String kpub;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Exchange> exchanges = new HashMap<>();
    private final Set<String> enabledPhones = new HashSet<>();
    private String pendingDataId;

    private KeyManagerStandIn(int port, Path accountList) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(accountList)) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2 && !line.startsWith("#")) {
                accounts.add(account);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        kpub = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static KeyManagerStandIn start(int port, Path accountList) throws IOException, GeneralSecurityException {
        KeyManagerStandIn standIn = new KeyManagerStandIn(port, accountList);
        standIn.server.start();
        return standIn;
    }

    /** The servlet address to give EnvironmentConfig.s_servletUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sso/IBKeyMgr";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        KeyManagerStandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("key-manager stand-in at " + standIn.url());
    }

    private synchronized void handle(HttpExchange http) throws IOException {
        // body: ACTION=...&NAME=value&..., values not URL-encoded; split at the first '='
        Map<String, String> request = new HashMap<>();
        for (String pair : new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String reply;
        try {
            reply = answer(request, http);
        } catch (GeneralSecurityException | RuntimeException e) {
            reply = error("BAD_REQUEST");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json");
        http.sendResponseHeaders(200, body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> request, HttpExchange http) throws GeneralSecurityException {
        String action = String.valueOf(request.get("ACTION"));
        switch (action) {
            case "VERIFY":
                return json("VALID_VERSION", "1".equals(request.get("VERSION")));
            case "INIT":
                http.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + randomHex(16).toUpperCase() + "; Path=/");
                return "{}";
            case "STEP1":
                return step1(request.get("IDENTIF"));
            case "STEP2":
                return step2(request.get("IDENTIF"), request.get("A"), request.get("M1"));
            case "STEP3":
                return step3(request.get("IDENTIF"), request.get("UUID"));
            case "PHONE_CURRENTLY_ENABLED":
                return json("IS_PHONE_ENABLED", enabledPhones.contains(request.get("H_UUID")));
            case "RECORD_PHONE_INFO":
            case "PUSH_MGMT":
            case "RECORD_ADDITIONAL_INFO":
                for (String field : new String[] {"H_UUID1", "H_UUID2", "INFO_ENCRYPTED", "H2"}) {
                    if (request.get(field) == null) {
                        return error("MISSING_FIELD");
                    }
                }
                return "{}";
            case "INIT_DATA_READ":
                pendingDataId = request.get("DATA_ID");
                return json("msg_type", "DATA_READ_CHALLENGE", "challenge", challenge());
            case "COMPLETE_DATA_READ":
                if (pendingDataId == null) {
                    return error("NO_DATA_READ");
                }
                String response = request.get("CHALLENGE_RESPONSE");
                if (response == null || !response.matches("\\d{8}")) {
                    return error("BAD_RESPONSE");
                }
                String dataId = pendingDataId;
                pendingDataId = null;
                return json("msg_type", "DATA_READ_COMPLETE", "DATA_ID", dataId);
            case "UPGRADE_STEP1":
                return json("KPUB", kpub, "HASH_ALGO", HASH, "TWO_FACTOR_ALGO", TWO_FACTOR_ALGO, "CHALLENGE", challenge());
            case "UPLOAD_LOG":
                String log = request.get("LOG");
                return log == null ? "UPLOAD_ERROR: no log"
                        : json("RECEIVED", URLDecoder.decode(log, StandardCharsets.UTF_8).length());
            case "STEP3_ADD_USER":
            case "UPGRADE_STEP2":
            case "PIN_CHANGE_STEP1":
            case "PIN_CHANGE_STEP2":
                // their replies need proofs from the phone's file keys, which only the phone holds
                return error("KEY_NOT_KNOWN");
            default:
                return error("UNKNOWN_ACTION");
        }
    }

    private String step1(String identifier) throws GeneralSecurityException {
        for (String[] account : accounts) {
            if (saltedHash("1", account[0], account[1]).equals(identifier)) {
                String password = saltedHash("2", account[0], account[1]);
                BigInteger s = new BigInteger(1, randomBytes(16));
                byte[] inner = digest(HASH, (identifier + ":" + password).getBytes(StandardCharsets.US_ASCII));
                BigInteger x = new BigInteger(1, digest(HASH, strip(s.toByteArray()), inner));
                BigInteger v = G.modPow(x, N);
                BigInteger b = new BigInteger(1, randomBytes(32));
                BigInteger bigB = v.multiply(BigInteger.valueOf(3)).add(G.modPow(b, N)).mod(N);
                exchanges.put(identifier, new Exchange(s, v, b, bigB));
                return json("g", G.toString(16), "N", N.toString(16), "B", bigB.toString(16), "s", s.toString(16), "H", HASH);
            }
        }
        return error("UNKNOWN_USER");
    }

    private String step2(String identifier, String aHex, String m1) throws GeneralSecurityException {
        Exchange exchange = exchanges.get(identifier);
        if (exchange == null || aHex == null || m1 == null) {
            return error("UNKNOWN_USER");
        }
        BigInteger a = new BigInteger(aHex, 16);
        BigInteger u = new BigInteger(1, digest(HASH, strip(a.toByteArray()), strip(exchange.bigB.toByteArray())));
        BigInteger secret = a.multiply(exchange.v.modPow(u, N)).modPow(exchange.b, N);
        BigInteger key = new BigInteger(1, digest(HASH, strip(secret.toByteArray())));
        byte[] hn = digest(HASH, strip(N.toByteArray()));
        byte[] hg = digest(HASH, strip(G.toByteArray()));
        for (int i = 0; i < hn.length; i++) {
            hn[i] ^= hg[i];
        }
        String expected = hex(digest(HASH, hn, digest(HASH, identifier.getBytes(StandardCharsets.US_ASCII)),
                strip(exchange.s.toByteArray()), strip(a.toByteArray()), strip(exchange.bigB.toByteArray()),
                strip(key.toByteArray())));
        if (!expected.equals(m1)) {
            return error("BAD_PROOF");
        }
        exchange.key = key;
        String m2 = hex(digest(HASH, strip(a.toByteArray()), strip(new BigInteger(m1, 16).toByteArray()), strip(key.toByteArray())));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keyPair.getPublic().getEncoded(), "HmacSHA256"));
        String h1 = hex(mac.doFinal(digest("SHA-256", ("131" + key.toString(16)).getBytes(StandardCharsets.US_ASCII))));
        return json("M2", m2, "KPUB", kpub, "H1", h1, "CHALLENGE", challenge(), "HASH_ALGO", HASH,
                "TWO_FACTOR_ALGO", TWO_FACTOR_ALGO);
    }

    private String step3(String identifier, String encryptedUuid) throws GeneralSecurityException {
        Exchange exchange = exchanges.get(identifier);
        if (exchange == null || exchange.key == null || encryptedUuid == null) {
            return error("BAD_PROOF");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] cipherText = new BigInteger(encryptedUuid, 16).toByteArray();
        byte[] block = new byte[256];
        int length = Math.min(cipherText.length, block.length);
        System.arraycopy(cipherText, cipherText.length - length, block, block.length - length, length);
        // the client left-pads its plain text with zero bytes
        byte[] phoneId = strip(rsa.doFinal(block));
        enabledPhones.add(hex(digest("SHA-1", phoneId)));
        exchanges.remove(identifier);
        return json("C2", randomHex(16), "C3", randomHex(16));
    }

    private static String saltedHash(String tag, String input, String salt) throws GeneralSecurityException {
        String first = hex(digest(HASH, input.getBytes(StandardCharsets.UTF_8)));
        byte[] second = digest(HASH, (tag + first + salt).getBytes(StandardCharsets.UTF_8));
        return hex(digest(HASH, strip(second)));
    }

    private static byte[] digest(String algorithm, byte[]... parts) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    // the client drops leading zero bytes where it hashes numbers and digests
    private static byte[] strip(byte[] bytes) {
        int i = 0;
        while (i < bytes.length && bytes[i] == 0) {
            i++;
        }
        return Arrays.copyOfRange(bytes, i, bytes.length);
    }

    private static String hex(byte[] bytes) {
        return new BigInteger(1, bytes).toString(16);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomHex(int count) {
        return hex(randomBytes(count));
    }

    private String challenge() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private static String error(String code) {
        return json("ERROR", code);
    }

    /** A JSON object of name/value pairs; strings are quoted, booleans and numbers are not. */
    private static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "" : ",").append(quote(pairs[i].toString())).append(':');
            out.append(pairs[i + 1] instanceof String ? quote((String) pairs[i + 1]) : String.valueOf(pairs[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
