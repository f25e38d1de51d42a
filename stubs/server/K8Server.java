/*
 * Stand-in for the app's server (CONST.APPSVR), which can't be had here: a small HTTP server on
 * this machine that answers the endpoints the app calls, in the shapes the app parses
 * ({ret, data}, ret 0 = ok), from its own data files in stubs/server/data. Each area registers
 * its endpoints from its own class (GuideApi, RoomApi, MediaApi, SocialApi, ShellApi).
 * Start: see the README (port from the argument, default 8090, the app's default k8.server).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class K8Server {

    /** One endpoint: returns a JSONObject (sent as JSON), a String, byte[] or a Reply. */
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    /** A reply with its own status, type and headers (files, ranges). */
    public static class Reply {
        public int status = 200;
        public String type = "application/octet-stream";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new HashMap<String, String>();
    }

    public static class Request {
        public final String method, path;
        public final Map<String, String> params = new HashMap<String, String>();
        private final Map<String, List<String>> all = new HashMap<String, List<String>>();
        public final HttpExchange exchange;

        Request(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(method)) {
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) throws IOException {
            if (query == null) return;
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq <= 0) continue;
                String key = URLDecoder.decode(kv.substring(0, eq), "UTF-8"), value = URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                params.put(key, value);
                all.computeIfAbsent(key, k -> new java.util.ArrayList<String>()).add(value);
            }
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** Every value of a parameter that is sent more than once. */
        public List<String> params(String name) {
            List<String> v = all.get(name);
            return v == null ? java.util.Collections.<String>emptyList() : v;
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The path part after the route's prefix, e.g. "12/info" for /tvs/12/info under /tvs. */
        public String rest(String prefix) {
            return path.length() > prefix.length() ? path.substring(prefix.length() + 1) : "";
        }
    }

    public static final File DATA = new File(System.getProperty("k8.server.data", "stubs/server/data"));

    private final HttpServer http;
    private final TreeMap<String, Handler> routes = new TreeMap<String, Handler>();

    public K8Server(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::serve);
        GuideApi.register(this);
        RoomApi.register(this);
        MediaApi.register(this);
        SocialApi.register(this);
        ShellApi.register(this);
    }

    public K8Server start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Registers an endpoint; a request goes to the longest route that is its path or a folder above it. */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    private Handler find(String path) {
        for (String p = path; !p.isEmpty(); p = p.substring(0, Math.max(0, p.lastIndexOf('/')))) {
            Handler h = routes.get(p);
            if (h != null) return h;
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply = new Reply();
        try {
            Request req = new Request(ex);
            Handler h = find(req.path);
            Object out = h == null ? null : h.handle(req);
            if (out instanceof Reply) {
                reply = (Reply) out;
            } else if (out instanceof byte[]) {
                reply.body = (byte[]) out;
            } else if (out != null) {
                reply.type = out instanceof JSONObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
                reply.body = out.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                reply.status = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> e : reply.headers.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(reply.body);
        }
    }

    /** {ret:0, data} */
    public static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("ret", 0).put("data", data == null ? new JSONObject() : data);
    }

    /** {ret} for an error code the app knows (1001 not logged in, ...). */
    public static JSONObject fail(int ret) throws Exception {
        return new JSONObject().put("ret", ret).put("data", new JSONObject());
    }

    /** Reads a JSON data file of stubs/server/data. */
    public static Object data(String name) throws Exception {
        String text = new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8).trim();
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    /** The items of a list from offset, at most size of them. */
    public static JSONArray page(JSONArray all, int offset, int size) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, offset); i < all.length() && out.length() < size; i++) out.put(all.get(i));
        return out;
    }

    public static List<String> split(String csv) {
        return java.util.Arrays.asList(csv.isEmpty() ? new String[0] : csv.split(","));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        K8Server s = new K8Server(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("k8.port", 8090)).start();
        System.out.println("k8 server stand-in on " + s.base() + " (data: " + DATA.getAbsolutePath() + ")");
    }
}
