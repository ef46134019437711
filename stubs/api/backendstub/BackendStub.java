/*
 * Stand-in for the app's backend (https://api.service.example and https://<env>.appservice.example),
 * which cannot be had: a small HTTPS server on 127.0.0.1 with the accounts and the expert profile of
 * stubs/api/seed.properties. It issues bearer tokens by the OAuth password grant and checks them on
 * every /api/... call, keeps the changes PUT to the user and the expert, stores uploaded pictures,
 * and records what it received for tests and the run example.
 */
package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    public static final String DEFAULT_SEED = "stubs/api/seed.properties";
    public static final String DEFAULT_KEYSTORE = "target/test-tls/server.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String JSON = "application/json;charset=UTF-8";
    private static final Pattern UPLOAD = Pattern.compile("/api/community/expert/([^/]+)/image");
    private static final Pattern PICTURE = Pattern.compile("/images/expert-([^/]+)\\.jpg");

    private static class Account {
        String email, password, displayName, sipUser, sipPassword, sipDomain, expertId;
        long id;
        int timeZoneOffset;
        boolean detectTimeZoneChange;
    }

    private static class Expert {
        String id, displayName, headline, subClass, webToken, availabilityStatus, presenceStatus;
        String ratingScore, videoResolution, sipAddress;
        int version, numConversations, imageRevision = 1;
        long quietModeFor, quietModeExpires;
        byte[] picture;
    }

    private final int mPort;
    private final String mKeyStore;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Expert> mExperts = new HashMap<>();
    private final Map<String, Account> mTokens = new HashMap<>();
    private final String mStunServers, mTurnServers;
    private final byte[] mSeedPicture;
    private HttpsServer mServer;

    // Recorded for tests and the run example
    private final List<String> mRequests = new ArrayList<>();
    private final Map<String, String> mLastPutBodies = new HashMap<>();

    public BackendStub(int port) throws IOException {
        this(port, DEFAULT_SEED, DEFAULT_KEYSTORE);
    }

    /** Paths are relative to the working directory (the project directory under Maven). */
    public BackendStub(int port, String seedFile, String keyStore) throws IOException {
        mPort = port;
        mKeyStore = keyStore;
        Properties seed = new Properties();
        try (InputStream in = new FileInputStream(seedFile)) {
            seed.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (int n = 1; seed.getProperty("account." + n + ".email") != null; n++) {
            String p = "account." + n + ".";
            Account a = new Account();
            a.email = seed.getProperty(p + "email");
            a.password = seed.getProperty(p + "password");
            a.id = Long.parseLong(seed.getProperty(p + "id"));
            a.displayName = seed.getProperty(p + "displayName");
            a.timeZoneOffset = Integer.parseInt(seed.getProperty(p + "timeZoneOffset", "0"));
            a.detectTimeZoneChange = Boolean.parseBoolean(seed.getProperty(p + "detectTimeZoneChange"));
            a.sipUser = seed.getProperty(p + "sipUser");
            a.sipPassword = seed.getProperty(p + "sipPassword");
            a.sipDomain = seed.getProperty(p + "sipDomain");
            a.expertId = seed.getProperty(p + "expert");
            mAccounts.add(a);
            if (a.expertId != null) {
                String q = "expert." + a.expertId + ".";
                Expert e = new Expert();
                e.id = a.expertId;
                e.displayName = seed.getProperty(q + "displayName");
                e.headline = seed.getProperty(q + "headline");
                e.subClass = seed.getProperty(q + "subClass");
                e.version = Integer.parseInt(seed.getProperty(q + "version", "1"));
                e.webToken = seed.getProperty(q + "webToken");
                e.availabilityStatus = seed.getProperty(q + "availabilityStatus");
                e.presenceStatus = seed.getProperty(q + "presenceStatus");
                e.quietModeFor = Long.parseLong(seed.getProperty(q + "quietModeFor", "-1"));
                e.quietModeExpires = e.quietModeFor > 0 ? System.currentTimeMillis() + e.quietModeFor * 1000 : 0;
                e.numConversations = Integer.parseInt(seed.getProperty(q + "numConversations", "0"));
                e.ratingScore = seed.getProperty(q + "ratingScore", "null");
                e.videoResolution = seed.getProperty(q + "videoResolution", "qcif");
                e.sipAddress = a.sipUser + "@" + a.sipDomain;
                mExperts.put(e.id, e);
            }
        }
        mStunServers = seed.getProperty("webrtc.stunServers", "");
        mTurnServers = seed.getProperty("webrtc.turnServers", "");
        mSeedPicture = makeJpeg();
    }

    public synchronized void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(mKeyStore)) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** Revokes every issued token: the next /api/... call answers 401. */
    public synchronized void forgetTokens() {
        mTokens.clear();
    }

    /** "METHOD /path" of each request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The body of the last PUT to the path (e.g. "/api/community/expert"), or null. */
    public synchronized String lastPutBody(String path) {
        return mLastPutBodies.get(path);
    }

    /** The bytes last POSTed as the expert's picture, or null. */
    public synchronized byte[] uploadedImage(String expertId) {
        Expert expert = mExperts.get(expertId);
        return expert == null ? null : expert.picture;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            mRequests.add(method + " " + path);
            if ("PUT".equals(method)) {
                mLastPutBodies.put(path, new String(body, StandardCharsets.UTF_8));
            }
            try {
                if ("/oauth/token".equals(path) && "POST".equals(method)) {
                    login(ex, new String(body, StandardCharsets.UTF_8));
                } else if (path.startsWith("/images/") && "GET".equals(method)) {
                    picture(ex, path);
                } else if (path.startsWith("/api/")) {
                    Account account = authorized(ex);
                    if (account == null) {
                        send(ex, 401, "{\"error\":\"invalid_token\",\"error_description\":\"Invalid access token\"}");
                    } else {
                        api(ex, account, method, path, body);
                    }
                } else {
                    notFound(ex);
                }
            } catch (RuntimeException e) {
                send(ex, 400, "{\"error\":\"bad_request\",\"error_description\":" + quote(String.valueOf(e)) + "}");
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String username = params.get("username");
        String password = params.get("password");
        String basic = null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            basic = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        }
        if (basic == null || !basic.equals(username + ":" + password)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"oauth\"");
            send(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Bad client credentials\"}");
            return;
        }
        if (!"password".equals(params.get("grant_type"))) {
            send(ex, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Unsupported grant type\"}");
            return;
        }
        for (Account a : mAccounts) {
            if (a.email.equalsIgnoreCase(username) && a.password.equals(password)) {
                String token = randomHex(16);
                mTokens.put(token, a);
                send(ex, 200, "{\"access_token\":" + quote(token) + ",\"token_type\":\"bearer\","
                        + "\"expires_in\":43199,\"scope\":\"read write\"}");
                return;
            }
        }
        send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad credentials\"}");
    }

    private Account authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "bearer ", 0, 7)) {
            return null;
        }
        return mTokens.get(auth.substring(7).trim());
    }

    private void api(HttpExchange ex, Account account, String method, String path, byte[] body) throws IOException {
        Expert expert = account.expertId == null ? null : mExperts.get(account.expertId);
        Matcher upload = UPLOAD.matcher(path);
        if ("/api/community/user".equals(path) && "GET".equals(method)) {
            send(ex, 200, userJson(account));
        } else if ("/api/community/user".equals(path) && "PUT".equals(method)) {
            Map<String, String> fields = parseObject(new String(body, StandardCharsets.UTF_8));
            if (fields.containsKey("displayName")) {
                account.displayName = fields.get("displayName");
            }
            if (fields.containsKey("timeZoneOffset")) {
                account.timeZoneOffset = Integer.parseInt(fields.get("timeZoneOffset"));
            }
            if (fields.containsKey("detectTimeZoneChange")) {
                account.detectTimeZoneChange = Boolean.parseBoolean(fields.get("detectTimeZoneChange"));
            }
            send(ex, 200, userJson(account));
        } else if ("/api/community/expert".equals(path) && "GET".equals(method)) {
            send(ex, 200, expert == null ? "[]" : "[" + expertJson(ex, expert) + "]");
        } else if ("/api/community/expert".equals(path) && "PUT".equals(method)) {
            Map<String, String> fields = parseObject(new String(body, StandardCharsets.UTF_8));
            if (expert == null || !expert.id.equals(fields.get("id"))) {
                notFound(ex);
                return;
            }
            if (fields.containsKey("quietModeFor")) {
                expert.quietModeFor = Long.parseLong(fields.get("quietModeFor").trim());
                expert.quietModeExpires = expert.quietModeFor > 0
                        ? System.currentTimeMillis() + expert.quietModeFor * 1000 : 0;
                expert.presenceStatus = expert.quietModeFor > 0 ? "OFFLINE" : "ONLINE";
            }
            expert.version++;
            send(ex, 200, expertJson(ex, expert));
        } else if (upload.matches() && "POST".equals(method)) {
            if (expert == null || !expert.id.equals(upload.group(1))) {
                notFound(ex);
                return;
            }
            expert.picture = body;
            expert.imageRevision++;
            sendBytes(ex, 200, null, new byte[0]);
        } else if ("/api/community/properties".equals(path) && "GET".equals(method)) {
            StringBuilder stun = new StringBuilder("[");
            for (String url : mStunServers.split(",")) {
                stun.append(stun.length() > 1 ? "," : "").append("{\"url\":").append(quote(url.trim())).append("}");
            }
            String config = "{\"stunServers\":" + quote(stun.append("]").toString())
                    + ",\"turnServers\":" + quote(mTurnServers) + "}";
            send(ex, 200, "{\"WEBRTC_CONFIG\":" + quote(config) + "}");
        } else if ("/api/community/turnCredentials".equals(path) && "GET".equals(method)) {
            long expiry = System.currentTimeMillis() / 1000 + 24 * 3600;
            send(ex, 200, quote(expiry + "-" + account.sipUser + ":" + randomHex(12)));
        } else {
            notFound(ex);
        }
    }

    private void picture(HttpExchange ex, String path) throws IOException {
        Matcher m = PICTURE.matcher(path);
        Expert expert = m.matches() ? mExperts.get(m.group(1)) : null;
        if (expert == null) {
            notFound(ex);
            return;
        }
        sendBytes(ex, 200, "image/jpeg", expert.picture != null ? expert.picture : mSeedPicture);
    }

    private String userJson(Account a) {
        return "{\"id\":" + a.id + ",\"email\":" + quote(a.email) + ",\"displayName\":" + quote(a.displayName)
                + ",\"sipAddress\":" + quote(a.sipUser + "@" + a.sipDomain) + ",\"sipPW\":" + quote(a.sipPassword)
                + ",\"timeZoneOffset\":" + a.timeZoneOffset + ",\"detectTimeZoneChange\":" + a.detectTimeZoneChange + "}";
    }

    private String expertJson(HttpExchange ex, Expert e) {
        // Quiet mode ends by itself once its expiry has passed
        if (e.quietModeFor > 0 && System.currentTimeMillis() >= e.quietModeExpires) {
            e.quietModeFor = -1;
            e.quietModeExpires = 0;
            e.presenceStatus = "ONLINE";
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String url = "https://" + (host != null ? host : "api.service.example") + "/images/expert-" + e.id
                + ".jpg?v=" + e.imageRevision;
        return "{\"id\":" + e.id + ",\"subClass\":" + quote(e.subClass) + ",\"version\":" + e.version
                + ",\"displayName\":" + quote(e.displayName) + ",\"headline\":" + quote(e.headline)
                + ",\"image\":{\"url\":" + quote(url) + "},\"webToken\":" + quote(e.webToken)
                + ",\"availabilityStatus\":" + quote(e.availabilityStatus) + ",\"presenceStatus\":" + quote(e.presenceStatus)
                + ",\"numConversations\":" + e.numConversations + ",\"ratingScore\":" + e.ratingScore
                + ",\"quietModeFor\":" + e.quietModeFor + ",\"quietModeExpires\":" + e.quietModeExpires
                + ",\"availableModeFor\":-1,\"availableModeExpires\":0"
                + ",\"videoResolution\":" + quote(e.videoResolution) + ",\"sipAddress\":" + quote(e.sipAddress) + "}";
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "{\"error\":\"not_found\",\"error_description\":\"No such resource\"}");
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        sendBytes(ex, code, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Reads a flat JSON object (the app sends only string values); a null value reads as null. */
    private static Map<String, String> parseObject(String json) {
        Map<String, String> m = new LinkedHashMap<>();
        int[] pos = {json.indexOf('{') + 1};
        while (true) {
            char c = next(json, pos);
            if (c == '}') {
                return m;
            }
            if (c == ',') {
                continue;
            }
            String key = readString(json, pos);
            next(json, pos); // the colon
            String value;
            if (next(json, pos) == '"') {
                value = readString(json, pos);
            } else {
                int start = pos[0] - 1;
                while (pos[0] < json.length() && ",}".indexOf(json.charAt(pos[0])) < 0) {
                    pos[0]++;
                }
                value = json.substring(start, pos[0]).trim();
                value = "null".equals(value) ? null : value;
            }
            m.put(key, value);
        }
    }

    private static char next(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
        return s.charAt(pos[0]++);
    }

    /** Reads a JSON string whose opening quote was just read. */
    private static String readString(String s, int[] pos) {
        StringBuilder sb = new StringBuilder();
        for (char c = s.charAt(pos[0]++); c != '"'; c = s.charAt(pos[0]++)) {
            if (c == '\\') {
                c = s.charAt(pos[0]++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                    pos[0] += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The seed picture: a small plain JPEG made at start-up. */
    private static byte[] makeJpeg() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                boolean head = (x - 32) * (x - 32) + (y - 24) * (y - 24) < 144;
                boolean body = y > 40 && Math.abs(x - 32) < 20;
                img.setRGB(x, y, head || body ? 0xF0F0F0 : 0x5A8FC8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** java -cp target/test-classes backendstub.BackendStub [port [seedFile [keyStore]]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        BackendStub stub = new BackendStub(port, args.length > 1 ? args[1] : DEFAULT_SEED,
                args.length > 2 ? args[2] : DEFAULT_KEYSTORE);
        stub.start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:" + port);
    }
}
