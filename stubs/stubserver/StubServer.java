/*
 * VsApp stub server: a small stand-in for the app's backend, for local runs and tests only
 * (not the real server). HTTP API on port 9901 (com.sun.net.httpserver) plus an embedded
 * Moquette MQTT broker on port 1883, both bound to 127.0.0.1 by default. Accounts, demo
 * account, staff and the offered APK version come from a data file (stubs/accounts.json).
 *
 *   java stubserver.StubServer [host] [dataFile]
 *   In tests: StubServer s = StubServer.start(); ... StubServer.publish(topic, json); ... s.stop();
 */
package stubserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.RoutingResults;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.InterceptHandler;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StubServer {
    public static final int HTTP_PORT = 9901;
    public static final int MQTT_PORT = 1883;
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final String DEFAULT_DATA_FILE = "stubs/accounts.json";
    /** Reads JSON into LinkedHashMap/ArrayList/String/Number/Boolean and writes them back. */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** error_code values: 0 ok; 1 wrong login; 2 unknown session; 3 bad request; 4 no demo; 5 unknown staff. */
    static final int E_LOGIN = 1, E_SESSION = 2, E_REQUEST = 3, E_DEMO = 4, E_STAFF = 5;

    private static volatile StubServer current;

    private final String host;
    private final Map<String, Object> data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>(); // by session_uuid
    private final List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private HttpServer http;
    private ExecutorService pool;
    private Server broker;

    private static final class Session {
        final String deviceUuid, sessionUuid;
        final Map<String, Object> account;
        Session(String d, String s, Map<String, Object> a) { deviceUuid = d; sessionUuid = s; account = a; }
    }

    private StubServer(String host, Map<String, Object> data) { this.host = host; this.data = data; }

    /** Starts on 127.0.0.1 with stubs/accounts.json (relative to the working directory). */
    public static StubServer start() throws IOException { return start(DEFAULT_HOST, DEFAULT_DATA_FILE); }

    /** Starts HTTP (9901) and MQTT (1883) on host; returns the running instance if there is one. */
    public static synchronized StubServer start(String host, String dataFile) throws IOException {
        if (current != null) return current;
        StubServer s = new StubServer(host, load(dataFile));
        try { s.startBroker(); s.startHttp(); }
        catch (IOException | RuntimeException e) { s.stop(); throw e; }
        current = s;
        log("started: http://" + host + ":" + HTTP_PORT + "  mqtt tcp://" + host + ":" + MQTT_PORT + "  data " + dataFile);
        return s;
    }

    /** The running instance, or null. */
    public static StubServer current() { return current; }

    public synchronized void stop() {
        if (http != null) { http.stop(0); http = null; }
        if (pool != null) { pool.shutdownNow(); pool = null; }
        if (broker != null) { broker.stopServer(); broker = null; }
        synchronized (StubServer.class) { if (current == this) current = null; }
    }

    /** Publishes a notice (JSON text) to topic through the running broker, QoS 1, not retained. */
    public static void publish(String topic, String json) {
        StubServer s = current;
        if (s == null || s.broker == null) throw new IllegalStateException("stub server not running");
        RoutingResults r = s.broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE).messageId(1)
                .payload(Unpooled.copiedBuffer(json.getBytes(StandardCharsets.UTF_8))).build(), "stubserver");
        try { if (r.completableFuture() != null) r.completableFuture().get(5, TimeUnit.SECONDS); }
        catch (Exception e) { throw new IllegalStateException("publish to " + topic + " failed", e); }
    }

    /** Copy of the messages received by /SEND_OGP_SERVICE_MESSAGE (request fields plus server_timestamp, user_id, api_user_id, device_uuid). */
    public List<Map<String, Object>> messages() {
        synchronized (messages) { return new ArrayList<Map<String, Object>>(messages); }
    }

    /** Forgets all sessions (MQTT clients are refused from now on) and received messages; cheaper than stop()+start(). */
    public void reset() {
        sessions.clear();
        messages.clear();
    }

    public static void main(String[] args) throws Exception {
        final StubServer s = start(args.length > 0 ? args[0] : DEFAULT_HOST, args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() { s.stop(); } }));
        new CountDownLatch(1).await();
    }

    // ---- data file ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> load(String path) throws IOException {
        File f = new File(path);
        if (!f.isFile()) throw new IOException("stub data file not found: " + f.getAbsolutePath());
        Object o = JSON.readValue(f, Object.class);
        if (!(o instanceof Map) || !(((Map<String, Object>) o).get("accounts") instanceof List))
            throw new IOException("stub data file needs an object with an \"accounts\" array: " + path);
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        Object o = data.get(key);
        return o instanceof List ? (List<Map<String, Object>>) o : Collections.<Map<String, Object>>emptyList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private Map<String, Object> account(String loginId) {
        for (Map<String, Object> a : list("accounts")) if (String.valueOf(a.get("login_id")).equals(loginId)) return a;
        return null;
    }

    // ---- MQTT ----

    private void startBroker() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", String.valueOf(MQTT_PORT));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false"); // in-memory subscriptions, queues, sessions
        p.setProperty("telemetry_enabled", "false");   // Moquette 0.17 would otherwise call out to the internet
        IAuthenticator auth = new IAuthenticator() {   // (user, password) = (device_uuid, session_uuid) of a live session
            public boolean checkValid(String clientId, String user, byte[] password) {
                Session s = password == null ? null : sessions.get(new String(password, StandardCharsets.UTF_8));
                return s != null && s.deviceUuid.equals(user);
            }
        };
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.<InterceptHandler>emptyList(), null, auth, null);
    }

    // ---- HTTP ----

    private void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try { handle(ex); }
            catch (Exception e) {
                log("error: " + e);
                try { sendJson(ex, 500, err(500, "internal error: " + e)); } catch (IOException ignored) { }
            } finally { ex.close(); }
        });
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (path.equals("/SEND_OGP_SERVICE_MESSAGE")) // required on every answer, errors included
            ex.getResponseHeaders().set("Server-Timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        if (method.equals("GET") && path.equals("/about.html")) {
            send(ex, 200, "text/html; charset=utf-8", aboutPage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (method.equals("GET") && path.equals("/vsapp.apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apkBytes());
            return;
        }
        if (!method.equals("POST")) { sendJson(ex, 404, err(404, "no such resource: " + method + " " + path)); return; }

        Map<String, Object> body;
        try { body = readBody(ex); }
        catch (IllegalArgumentException e) { sendJson(ex, 400, err(E_REQUEST, "bad JSON body: " + e.getMessage())); return; }

        Map<String, Object> out;
        switch (path) {
            case "/DEVICE_USER_LOGIN": out = login(ex, body); break;
            case "/FETCH_DEMO_ACC": out = demo(); break;
            case "/DEVICE_USER_LOGOUT": out = logout(ex); break;
            case "/SEND_OGP_SERVICE_MESSAGE": out = sendMessage(ex, body); break;
            case "/GET_CUSTOMER_SERVICE_STAFF": out = staff(ex); break;
            case "/FETCH_NEW_VERSION_APK_INFO": out = version(ex, body); break;
            default: sendJson(ex, 404, err(404, "no such endpoint: " + path)); return;
        }
        log("POST " + path + " -> " + (out.containsKey("error_code") ? "error_code " + out.get("error_code") : JSON.writeValueAsString(out)));
        sendJson(ex, Integer.valueOf(E_REQUEST).equals(out.get("error_code")) ? 400 : 200, out);
    }

    private Map<String, Object> login(HttpExchange ex, Map<String, Object> b) {
        Map<String, Object> a = account(str(b, "login_id"));
        if (a == null || !String.valueOf(a.get("password")).equals(str(b, "password")))
            return err(E_LOGIN, "wrong login id or password");
        final String device = str(b, "device_uuid");
        if (device.isEmpty()) return err(E_REQUEST, "device_uuid missing");
        sessions.values().removeIf(s -> s.deviceUuid.equals(device)); // one live session per device
        Session s = new Session(device, UUID.randomUUID().toString(), a);
        sessions.put(s.sessionUuid, s);
        Map<String, Object> o = ok();
        for (String k : new String[] {"api_user_id", "user_name", "user_id", "org_id", "org_name"}) o.put(k, a.get(k));
        o.put("device_uuid", device);
        o.put("session_uuid", s.sessionUuid);
        o.put("ogp_base_url", base(ex) + "/");
        o.put("ogp_about_url", base(ex) + "/about.html");
        o.put("ogp_help_url", "");
        o.put("report_url", "");
        o.put("sub_url", "");
        o.put("app_share_desc", "");
        return o;
    }

    private Map<String, Object> demo() {
        Map<String, Object> d = map(data, "demo");
        Map<String, Object> a = d == null ? null : account(String.valueOf(d.get("login_id")));
        if (a == null) return err(E_DEMO, "no demo account configured");
        Map<String, Object> o = ok();
        o.put("login_id", a.get("login_id"));
        o.put("password", a.get("password"));
        if (map(d, "welcome") != null) o.put("welcome", map(d, "welcome"));
        return o;
    }

    private Map<String, Object> logout(HttpExchange ex) {
        Session s = session(ex);
        if (s == null) return err(E_SESSION, "unknown session");
        sessions.remove(s.sessionUuid);
        if (broker != null) broker.disconnectClient(s.deviceUuid);
        return ok();
    }

    private Map<String, Object> sendMessage(HttpExchange ex, Map<String, Object> b) {
        Session s = session(ex);
        if (s == null) return err(E_SESSION, "unknown session");
        for (String k : new String[] {"to_id", "to_type", "media_type", "content"})
            if (!b.containsKey(k)) return err(E_REQUEST, "missing " + k);
        boolean known = false;
        for (Map<String, Object> st : list("staff"))
            known |= str(st, "staff_id").equals(str(b, "to_id")) && str(st, "service_type").equals(str(b, "to_type"));
        if (!known) return err(E_STAFF, "unknown staff " + str(b, "to_id") + "/" + str(b, "to_type"));
        Map<String, Object> m = new LinkedHashMap<String, Object>(b);
        m.put("server_timestamp", Long.valueOf(ex.getResponseHeaders().getFirst("Server-Timestamp")));
        m.put("user_id", s.account.get("user_id"));
        m.put("api_user_id", s.account.get("api_user_id"));
        m.put("device_uuid", s.deviceUuid);
        messages.add(m);
        Map<String, Object> o = ok();
        o.put("error_string", "");
        return o;
    }

    private Map<String, Object> staff(HttpExchange ex) {
        if (session(ex) == null) return err(E_SESSION, "unknown session");
        Map<String, Object> o = ok();
        o.put("ServiceStaffList", list("staff"));
        return o;
    }

    /** Version check; like the app's reader it needs no error_code. The session headers are not checked. */
    private Map<String, Object> version(HttpExchange ex, Map<String, Object> b) {
        long cur;
        try { cur = Long.parseLong(str(b, "current_version_code")); }
        catch (NumberFormatException e) { return err(E_REQUEST, "current_version_code missing or not a number"); }
        Map<String, Object> apk = map(data, "apk"), o = new LinkedHashMap<String, Object>();
        long latest = apk == null ? 0 : Long.parseLong(str(apk, "version_code"));
        o.put("is_last_version", latest <= cur);
        if (latest > cur) {
            o.put("version_code", latest);
            o.put("version_name", str(apk, "version_name"));
            o.put("target_url", base(ex) + "/vsapp.apk");
            o.put("description", str(apk, "description"));
        }
        return o;
    }

    /** The live session named by the X-Session-UUID / X-Device-UUID / X-APIUser-ID headers, or null. */
    private Session session(HttpExchange ex) {
        Headers h = ex.getRequestHeaders();
        String sid = h.getFirst("X-Session-UUID");
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || !s.deviceUuid.equals(h.getFirst("X-Device-UUID"))) return null;
        return String.valueOf(s.account.get("api_user_id")).equals(h.getFirst("X-APIUser-ID")) ? s : null;
    }

    private String aboutPage() {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>VsApp stub server</title></head>\n"
                + "<body><h1>VsApp stub server</h1><p>A local stand-in for the VsApp backend, for testing.</p>\n"
                + "<p>Live sessions: " + sessions.size() + "</p></body></html>\n";
    }

    private byte[] apkBytes() throws IOException {
        Map<String, Object> apk = map(data, "apk");
        File f = new File(apk == null ? "" : str(apk, "file"));
        if (f.isFile()) return Files.readAllBytes(f.toPath());
        return "VsApp stub server: placeholder APK body (not a real APK)\n".getBytes(StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    /** "http://<Host header>" so the URLs work for whatever address the client used (e.g. 10.0.2.2:9901). */
    private String base(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) h = (host.equals("0.0.0.0") ? DEFAULT_HOST : host) + ":" + HTTP_PORT;
        return "http://" + h;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new LinkedHashMap<String, Object>();
        Object o;
        try { o = JSON.readValue(text, Object.class); }
        catch (JsonProcessingException e) { throw new IllegalArgumentException("JSON: " + e.getOriginalMessage()); }
        if (!(o instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("error_code", 0);
        return m;
    }

    private static Map<String, Object> err(int code, String text) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("error_code", code);
        m.put("error_string", text);
        return m;
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length); // Content-Length always set; bodies are never empty
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static void log(String s) { System.out.println("[stubserver] " + s); }
}
