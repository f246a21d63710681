/*
 * The project's stand-in for the portal server and MQTT broker, for running the app here: one
 * process that serves the portal REST API the app calls (JDK HttpServer, http://localhost:8089)
 * and an embedded MQTT broker over TLS (Moquette, ssl://localhost:8883). State is in memory,
 * loaded from stubs/backend/data.json. Start it with main() (blocks) or, in tests,
 * BackendServer.start(httpPort, mqttTlsPort) ... stop().
 *
 * Files are looked up as stubs/backend/data.json and stubs/backend/broker.jks in the working
 * directory or a parent of it; -Dbackend.data=FILE and -Dbackend.keystore=FILE override them, and
 * -Dbackend.host=ADDR changes the bind address (default 127.0.0.1); -Dbackend.quiet=true drops the
 * line logged per request.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BackendServer {
    public static final int DEFAULT_HTTP_PORT = 8089;
    public static final int DEFAULT_MQTT_TLS_PORT = 8883;
    static final String KEYSTORE_PASSWORD = "beanbagdev";
    /** -Dbackend.quiet=true: no line per request. */
    static final boolean QUIET = Boolean.getBoolean("backend.quiet");

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String dataJson;
    private final int httpPort;
    private int boundHttpPort;
    private final int mqttTlsPort;
    Store store;           // guarded by this
    Broker broker;
    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private final Api api = new Api(this);

    private BackendServer(String dataJson, int httpPort, int mqttTlsPort) {
        this.dataJson = dataJson;
        this.httpPort = httpPort;
        this.mqttTlsPort = mqttTlsPort;
        this.store = new Store(dataJson);
    }

    /** Runs until killed. Optional arguments: HTTP port, MQTT TLS port. */
    public static void main(String[] args) throws Exception {
        ClassLoader apart = withoutAppClasses(BackendServer.class.getClassLoader());
        if (apart != null) {
            apart.loadClass(BackendServer.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_MQTT_TLS_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    /**
     * A class loader for the server on the given one's class path less the app's own classes
     * (target/classes, which exec:java and surefire put on it), whose logback-android SLF4J binding
     * runs only on Android; null when they aren't there.
     */
    public static ClassLoader withoutAppClasses(ClassLoader loader) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        if (loader instanceof URLClassLoader) {
            urls.addAll(Arrays.asList(((URLClassLoader) loader).getURLs()));
        } else {
            for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        boolean app = urls.removeIf(url -> url.getPath().replaceAll("/$", "").endsWith("/target/classes"));
        return app ? new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) : null;
    }

    /** Starts both servers on the default ports. */
    public static BackendServer start() {
        return start(DEFAULT_HTTP_PORT, DEFAULT_MQTT_TLS_PORT);
    }

    /** Starts the REST server and the TLS broker; returns once both listen. */
    public static BackendServer start(int httpPort, int mqttTlsPort) {
        try {
            String data = new String(Files.readAllBytes(locate("backend.data", "stubs/backend/data.json")), StandardCharsets.UTF_8);
            BackendServer s = new BackendServer(data, httpPort, mqttTlsPort);
            s.open();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void open() throws IOException {
        String host = System.getProperty("backend.host", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);   // binds now
        try {
            broker = new Broker(host, mqttTlsPort, locate("backend.keystore", "stubs/backend/broker.jks"), KEYSTORE_PASSWORD,
                    token -> { synchronized (this) { return store.session(token) != null; } },
                    (topic, payload) -> { synchronized (this) { api.onMessage(topic, payload); } });
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        boundHttpPort = http.getAddress().getPort();
        api.emitModes();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(() -> { synchronized (this) { api.runDueSchedules(); } }, 5, 15, TimeUnit.SECONDS);
        System.out.println("[backend] REST on http://" + host + ":" + http.getAddress().getPort()
                + ", MQTT over TLS on ssl://" + host + ":" + mqttTlsPort);
    }

    /** Stops both servers (without holding the lock, which broker threads may be waiting for). */
    public void stop() {
        HttpServer h;
        synchronized (this) {
            h = http;
            http = null;
        }
        if (h == null) return;
        h.stop(0);
        pool.shutdownNow();
        timer.shutdownNow();
        broker.stop();
        System.out.println("[backend] stopped");
    }

    /**
     * Publishes a message on the broker as the server does, and lets the server act on it as on any
     * message a client publishes (e.g. a gateway event such as "<clientId>/evt/system/house/occupied").
     */
    public void publish(String topic, String payload) {
        broker.emit(topic, payload, false);
        synchronized (this) { api.onMessage(topic, payload); }
    }

    /** Drops every change: state is loaded again from the data file; sessions made since are gone. */
    public synchronized void reset() {
        store = new Store(dataJson);
        api.emitModes();
    }

    /**
     * Raises a new alarm on an installation (as a gateway event would), notifying its members; type
     * 2 is an alert, 1 a notification. Publishes it on "<clientId>/cmd/alarm". Returns its id.
     */
    public synchronized int raiseAlarm(int installationId, int parameterId, int parameterType, String name, String message) {
        return api.raiseAlarm(installationId, parameterId, parameterType, name, message);
    }

    /** Makes a session token expire now, so that the next request with it is refused with HTTP 401. */
    public synchronized void expireToken(String token) {
        for (Store.Session s : store.d.sessions) if (s.token.equals(token)) s.expires = 0;
    }

    public int httpPort() { return boundHttpPort; }

    public int mqttTlsPort() { return mqttTlsPort; }

    static Path locate(String property, String relative) {
        String override = System.getProperty(property);
        if (override != null) return Paths.get(override);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path p = dir.resolve(relative);
            if (Files.isRegularFile(p)) return p;
        }
        throw new IllegalStateException(relative + " not found from " + Paths.get("").toAbsolutePath() + " (set -D" + property + ")");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** An error answered with an HTTP status (401 makes Volley raise AuthFailureError). */
    static final class HttpError extends RuntimeException {
        final int status;
        private static final long serialVersionUID = 1L;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    /** A refused request, answered with HTTP 200 and the ServiceResponse {type "error", ReturnCode code}. */
    static final class Refusal extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    /** A parsed request. */
    static final class Req {
        String method, path, body, authorization, contentType;
        final Map<String, List<String>> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        private JsonElement json;

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        JsonElement json() {
            if (json == null) {
                if (body == null || body.trim().isEmpty()) throw new IllegalArgumentException("A JSON body is required");
                json = JsonParser.parseString(body);
            }
            return json;
        }

        /** Decoded Basic credentials {name, secret}, or null. */
        String[] basic() {
            if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            String s;
            try {
                s = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int i = s.indexOf(':');
            return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parsePairs(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/")) {   // the portal's root, which the app's web view opens
            respond(ex, 200, "text/html", "<!DOCTYPE html><html><head><title>Portal</title></head><body><h1>Portal</h1>"
                    + "<p>The backend stand-in serves the app's REST API under /api.</p></body></html>");
            return;
        }
        int status = 200;
        Object out;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getPath();
            r.authorization = ex.getRequestHeaders().getFirst("Authorization");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            parsePairs(ex.getRequestURI().getRawQuery(), r.query);
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(chunk)) > 0; ) buf.write(chunk, 0, n);
            r.body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            if (r.contentType == null || r.contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                Map<String, List<String>> f = new HashMap<>();
                parsePairs(r.body, f);
                f.forEach((k, v) -> r.form.put(k, v.get(0)));
            }
            synchronized (this) {
                out = api.route(r);
            }
        } catch (HttpError e) {
            status = e.status;
            out = Api.failure(r.path, e.status, e.getMessage());
        } catch (Refusal e) {
            out = Api.failure(r.path, e.code, e.getMessage());
        } catch (IllegalArgumentException | IllegalStateException | com.google.gson.JsonParseException
                 | ClassCastException | NullPointerException | UnsupportedOperationException e) {
            // bad or missing input: answered in the envelope, as the portal reports a refused request
            out = Api.failure(r.path, 400, e.getMessage() == null ? "Invalid request: " + e : e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = Api.failure(r.path, 500, "Internal error: " + e);
        }
        respond(ex, status, "application/json", gson.toJson(out));
        if (!QUIET) System.out.println("[backend] " + r.method + " " + ex.getRequestURI() + " -> " + status);
    }

    private static void respond(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
