// Stand-in for the game's CDN/config host and analytics endpoints, and a working local sensitive-word service (on 127.0.0.1).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Routes (data from stubs/data/, relative to the working directory):
 * GET  {@code /cdn/cdnconfig_<ms>/<plat>/config.json} → Base64 of config.json (GameConfigUrl = http://127.0.0.1:port/cdn)
 * GET  any other path → the file under www/ (GameDoor = http://127.0.0.1:port/)
 * POST {@code /sensitive/text/replace} → sensitive-word replacement (ApiUrl = http://127.0.0.1:port/sensitive)
 * POST {@code /event/track|report|debug} → recorded, printed, answered 200 (EventApiUrl, EventReportUrl, EventDebugUrl)
 */
public class StubServer {
    public static final int DEFAULT_PORT = 18080;
    /** Sensitive-word app id and key that config.ini's [sensitive] AppParentId / AppKey must match. */
    public static final int APP_PARENT_ID = 1001;
    public static final String DEFAULT_APP_KEY = "stub-sensitive-key";

    private static final Pattern CONFIG_PATH = Pattern.compile(".*/cdnconfig_\\d+/[^/]+/config\\.json");
    private static final Path DATA = Paths.get("stubs/data");

    /** Every analytics body posted, in order ("<path> <body>"). */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final String appKey;

    private StubServer(HttpServer server, String appKey) {
        this.server = server;
        this.appKey = appKey;
    }

    public static StubServer start(int port, String appKey) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(http, appKey);
        http.createContext("/", stub::handle);
        http.start();
        System.out.println("[StubServer] listening on http://127.0.0.1:" + port + " data=" + DATA.toAbsolutePath());
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, args.length > 1 ? args[1] : DEFAULT_APP_KEY); // the server thread keeps the JVM running
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("POST".equals(method) && path.endsWith("/text/replace")) {
                send(ex, 200, "application/json; charset=utf-8", sensitive(ex, new String(body, StandardCharsets.UTF_8)));
            } else if ("POST".equals(method) && path.startsWith("/event/")) {
                String text = new String(body, StandardCharsets.UTF_8);
                events.add(path + " " + text);
                System.out.println("[StubServer] event " + path + " " + text);
                send(ex, 200, "application/json; charset=utf-8", "{\"code\":0,\"msg\":\"ok\"}");
            } else if ("GET".equals(method) && CONFIG_PATH.matcher(path).matches()) {
                byte[] json = Files.readAllBytes(DATA.resolve("config.json"));
                send(ex, 200, "text/plain; charset=utf-8", Base64.getEncoder().encodeToString(json));
            } else if ("GET".equals(method)) {
                Path root = DATA.resolve("www").toAbsolutePath().normalize();
                Path file = root.resolve(path.substring(1)).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    send(ex, 200, contentType(file), Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "not found: " + path);
                }
            } else {
                send(ex, 404, "text/plain", "no route: " + method + " " + path);
            }
        } catch (Exception e) {
            System.out.println("[StubServer] error " + e);
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Checks the Client header and the signature as SensitiveWordApi makes them, then replaces each listed word by '*'s. */
    private String sensitive(HttpExchange ex, String raw) throws Exception {
        String client = ex.getRequestHeaders().getFirst("Client");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        try {
            JsonObject c = JsonParser.parseString(new String(Base64.getDecoder().decode(client), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!c.has("timestamp") || !c.has("os") || c.get("app_parent_id").getAsInt() != APP_PARENT_ID) {
                return fail(4001, "bad Client header");
            }
        } catch (Exception e) {
            return fail(4001, "bad Client header");
        }
        if (!md5(raw + client + appKey).equalsIgnoreCase(auth)) {
            return fail(4002, "bad signature");
        }
        String text;
        try {
            text = JsonParser.parseString(raw).getAsJsonObject().get("text").getAsString();
        } catch (Exception e) {
            return fail(4003, "bad body");
        }
        List<String> words = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("sensitive_words.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) words.add(line.trim());
        }
        words.sort((a, b) -> b.length() - a.length()); // longer words first
        String replaced = text;
        JsonArray found = new JsonArray();
        for (String w : words) {
            if (replaced.contains(w)) {
                found.add(w);
                replaced = replaced.replace(w, "*".repeat(w.codePointCount(0, w.length())));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("origin_text", text);
        data.addProperty("replace_text", replaced);
        data.addProperty("is_illegal", found.size() > 0);
        data.add("sensitive_word", found);
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("msg", "success");
        out.add("data", data);
        System.out.println("[StubServer] sensitive " + out);
        return out.toString();
    }

    private static String fail(int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        System.out.println("[StubServer] sensitive " + out);
        return out.toString();
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
