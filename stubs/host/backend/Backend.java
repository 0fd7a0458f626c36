/*
 * Test-side stand-in for the app's servers (not app code): one HTTPS server on 127.0.0.1:443 that
 * answers for every host in stubs/hosts. It serves the XML web service (WebService2/3.asmx, both
 * path forms), the media stream, the static JSON content files, the Firebase Remote Config and
 * Storage endpoints of the Firebase stand-ins, and a placeholder PNG for any image URL. The web
 * service's calls and state live in Store. The chat (chat-service.example, on 127.0.0.2) is
 * ChatServer's; the chat login's token and its check are here.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    static final Gson GSON = new Gson();

    private static final Pattern WS_PATH = Pattern.compile("^(?:/webservice)?/WebService([23])\\.asmx/(\\w+)$");
    private static final Pattern IMAGE_PATH = Pattern.compile("(?i).*\\.(png|jpe?g|gif|webp)$");
    private static final byte[] PLACEHOLDER_PNG = placeholderPng(64);

    private static Backend running;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path data;
    private final Store store;
    /** Files PUT to firebase.example/storage/o/..., by path, kept while the server runs. */
    private final Map<String, StoredFile> uploads = new ConcurrentHashMap<>();

    private record StoredFile(byte[] bytes, String contentType, long created) { }

    private Backend(Path data, Path keyStore) throws Exception {
        this.data = data;
        this.store = new Store(data.resolve("seed.json"));

        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once per JVM and returns it; later calls return the same instance. Data
     * and certificate paths default to stubs/data and stubs/host/backend.p12 under the working
     * directory (system properties backend.data and backend.keystore override them).
     */
    public static synchronized Backend start() {
        if (running == null) {
            try {
                running = new Backend(Paths.get(System.getProperty("backend.data", "stubs/data")),
                        Paths.get(System.getProperty("backend.keystore", "stubs/host/backend.p12")));
            } catch (Exception e) {
                throw new IllegalStateException("backend did not start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        ChatServer.start();
        System.out.println("backend listening on https://127.0.0.1:443 and chat on https://127.0.0.2:443 (data " + running.data.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (Backend.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    // Test-only calls (the app never makes them).

    /** Buys module moduleId for the user for the given months (from now, or from a later expiry); records a payment. */
    public void grantModule(String userId, int moduleId, int months) {
        store.grantModule(userId, moduleId, months);
    }

    /** Buys module moduleId for the user until expiresAt (epoch ms); records a payment. */
    public void grantModuleUntil(String userId, int moduleId, long expiresAt) {
        store.grantModuleUntil(userId, moduleId, expiresAt);
    }

    /** Gives the user premium (getUser then answers premium 1), which opens type 2 modules. */
    public void grantPremium(String userId) {
        store.grantPremium(userId);
    }

    public Store store() {
        return store;
    }

    // Routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Matcher ws = WS_PATH.matcher(path);

            if (host.equals("firebase.example") && firebase(ex, method, path)) {
                return;
            }
            if (ws.matches() && host.equals("media.example") && ws.group(2).equals("media_getMedia")) {
                media(ex);
            } else if (ws.matches() && (host.equals("service.example") || host.endsWith(".ngrok.io"))) {
                Map<String, String> form = query(ex);
                form.putAll(parseForm(new String(readBody(ex), StandardCharsets.UTF_8)));
                String xml = store.call(Integer.parseInt(ws.group(1)), ws.group(2), ex.getRequestHeaders().getFirst("Authorization"), form);
                if (xml == null) {
                    send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
                }
            } else if (method.equals("GET") && IMAGE_PATH.matcher(path).matches()) {
                send(ex, 200, "image/png", PLACEHOLDER_PNG);
            } else if (host.equals("content-site.example") && method.equals("GET") && path.startsWith("/cms/resources/json/")) {
                Path file = inside(data.resolve("content"), path.substring("/cms/resources/json/".length()));
                if (file != null && Files.isRegularFile(file)) {
                    send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    // Firebase stand-ins: remote config and storage

    /** Answers the Remote Config and Storage calls; false leaves the request to the generic rules. */
    private boolean firebase(HttpExchange ex, String method, String path) throws IOException {
        if (method.equals("GET") && path.equals("/remoteconfig")) {
            send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(data.resolve("remote_config.json")));
        } else if (method.equals("GET") && path.equals("/storage/list")) {
            String prefix = trimSlashes(query(ex).getOrDefault("prefix", ""));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(listStorage(prefix)).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("PUT") && path.startsWith("/storage/o/")) {
            String name = trimSlashes(path.substring("/storage/o/".length()));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            StoredFile f = new StoredFile(readBody(ex), type == null ? "application/octet-stream" : type, System.currentTimeMillis());
            uploads.put(name, f);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(meta(name, f.contentType, f.created, f.bytes.length)).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith("/storage/o/")) {
            String name = trimSlashes(path.substring("/storage/o/".length()));
            StoredFile up = uploads.get(name);
            Path file = inside(data.resolve("storage"), name);
            if (up != null) {
                send(ex, 200, up.contentType, up.bytes);
            } else if (file != null && Files.isRegularFile(file)) {
                send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
            } else {
                // No placeholder here: the Storage stand-in reads 404 as "object does not exist".
                send(ex, 404, "text/plain", new byte[0]);
            }
        } else {
            return false;
        }
        return true;
    }

    /** The files directly under the folder: those on disk under stubs/data/storage, then uploads. */
    private List<Map<String, Object>> listStorage(String prefix) throws IOException {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        Path dir = inside(data.resolve("storage"), prefix);
        if (dir != null && Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                    if (Files.isRegularFile(f)) {
                        BasicFileAttributes a = Files.readAttributes(f, BasicFileAttributes.class);
                        String name = f.getFileName().toString();
                        String p = prefix.isEmpty() ? name : prefix + "/" + name;
                        items.put(p, meta(p, contentType(name), a.creationTime().toMillis(), a.size()));
                    }
                }
            }
        }
        uploads.forEach((p, f) -> {
            int slash = p.lastIndexOf('/');
            if ((slash < 0 ? "" : p.substring(0, slash)).equals(prefix)) {
                items.put(p, meta(p, f.contentType, f.created, f.bytes.length));
            }
        });
        return new ArrayList<>(items.values());
    }

    private static Map<String, Object> meta(String path, String contentType, long created, long size) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", path.substring(path.lastIndexOf('/') + 1));
        m.put("path", path);
        m.put("contentType", contentType);
        m.put("created", created);
        m.put("size", size);
        return m;
    }

    private static String contentType(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        if (t == null && name.toLowerCase().endsWith(".pdf")) {
            t = "application/pdf";
        }
        return t == null ? "application/octet-stream" : t;
    }

    private static String trimSlashes(String s) {
        return s.replaceAll("^/+|/+$", "");
    }

    /** root/relative, or null when relative would leave root. */
    private static Path inside(Path root, String relative) {
        Path r = root.toAbsolutePath().normalize();
        Path p = r.resolve(relative).normalize();
        return p.startsWith(r) ? p : null;
    }

    // Media stream (MusicService2): the media's audio, for a signed-in user's token and a push id

    /** A media request (test-only record): its request headers and the status answered. */
    public record MediaRequest(Headers headers, int status) { }

    /** The last media request for each media_id. */
    private final Map<String, MediaRequest> mediaRequests = new ConcurrentHashMap<>();

    /** The last media request for mediaId, or null when none came. */
    public MediaRequest mediaRequest(String mediaId) {
        return mediaRequests.get(mediaId);
    }

    private void media(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String pushId = ex.getRequestHeaders().getFirst("PushId");
        String uid = uid(auth);
        String mediaId = query(ex).getOrDefault("media_id", "");
        int id = 0;
        int status;
        if (auth == null || auth.isEmpty() || pushId == null || pushId.isEmpty() || uid == null || !store.isUser(uid)) {
            status = 401;
        } else {
            try {
                id = Integer.parseInt(mediaId);
                status = store.mediaAccess(uid, id);
            } catch (NumberFormatException e) {
                status = 404;
            }
        }
        mediaRequests.put(mediaId, new MediaRequest(ex.getRequestHeaders(), status));
        if (status != 200) {
            send(ex, status, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "audio/wav", wav(id));
    }

    /** Five seconds of 16-bit mono PCM at 8 kHz (the player starts after 2.5 s buffered): a sine whose pitch depends on the media id. */
    static byte[] wav(int mediaId) {
        int rate = 8000;
        int samples = rate * 5;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        double hz = 220 + 110 * (Math.abs(mediaId) % 8);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    // Chat (ChatServer): the login (JSON.login_chat) and the check of its token when the socket connects

    /** A chat session token for the registered user whose e-mail and Google ID token these are, or null. */
    String chatLogin(String email, String googleToken) {
        JsonObject google = payload(googleToken);
        String sub = string(google, "sub");
        String tokenEmail = string(google, "email");
        if (sub == null || email == null || !email.equalsIgnoreCase(tokenEmail) || store.chatUser(sub, email) == null) {
            return null;
        }
        JsonObject session = new JsonObject();
        session.addProperty("aud", "chat");
        session.addProperty("sub", sub);
        session.addProperty("email", email);
        return unsignedJwt(session);
    }

    /**
     * {id, name, avatar} of the user a chat session token (not a Google ID token) names, while still
     * registered with its e-mail; else null.
     */
    Map<String, String> chatUser(String sessionToken) {
        JsonObject session = payload(sessionToken);
        String sub = "chat".equals(string(session, "aud")) ? string(session, "sub") : null;
        String[] user = sub == null ? null : store.chatUser(sub, string(session, "email"));
        if (user == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", sub);
        m.put("name", user[0]);
        m.put("avatar", user[1] == null ? "" : user[1]);
        return m;
    }

    private static String string(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    // Tokens (unsigned JWT, CONTRACTS.md)

    /** The payload of an unsigned JWT, or null when the text is not one. */
    static JsonObject payload(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length < 2) {
            return null;
        }
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[1].replace("=", "")), StandardCharsets.UTF_8);
            return GSON.fromJson(json, JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The Firebase uid a Firebase ID token names (user_id, else sub), or null. */
    static String uid(String token) {
        JsonObject p = payload(token);
        if (p == null) {
            return null;
        }
        if (p.has("user_id") && p.get("user_id").isJsonPrimitive()) {
            return p.get("user_id").getAsString();
        }
        return p.has("sub") && p.get("sub").isJsonPrimitive() ? p.get("sub").getAsString() : null;
    }

    static String unsignedJwt(JsonObject payload) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    // HTTP helpers

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // Placeholder image: a grey disc on a light square, written as a PNG by hand (no AWT)

    private static byte[] placeholderPng(int size) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            double c = (size - 1) / 2.0;
            double r = size * 0.38;
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    boolean disc = (x - c) * (x - c) + (y - c) * (y - c) <= r * r;
                    int v = disc ? 0x9e : 0xe8;
                    raw.write(v);
                    raw.write(v);
                    raw.write(v);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(png, "IHDR", ihdr.array());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
