/* Stand-in for the app's server: the shell area's endpoints (see K8Server): the configuration the
 * state service pulls (update info, parser jars, unused-reminder text, snapshot ranges, page scripts),
 * the server clock, the hourly ad pull, pushed items by md5, the self-update apk (HTTP Range), the
 * analytics reports of both report hosts (taken and counted), the reverse geocode, small web pages for
 * the in-app browser and the script it adds to each page, and the push websocket
 * (ws://<host>:<http port + 1000>/sub). */
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class ShellApi {
    /** The push socket listens this far above the HTTP port (port + 1 may be another server's). */
    public static final int PUSH_PORT_OFFSET = 1000;

    /** Reports taken, per report host ("infoc", "infoc2"): each is its query. */
    public static final Map<String, List<Map<String, String>>> REPORTS = new ConcurrentHashMap<>();
    /** Ad pulls, per device id. */
    public static final Map<String, Integer> AD_PULLS = new ConcurrentHashMap<>();
    /** Subscriptions (socket opened and device id sent), per device id. */
    public static final Map<String, Integer> SUBSCRIBES = new ConcurrentHashMap<>();
    /** Pushed messages by the md5 of their text, for /push/detail. */
    private static final Map<String, JSONObject> PUSHED = new ConcurrentHashMap<>();
    /** Range headers the apk download was asked with. */
    public static final List<String> RANGES = new CopyOnWriteArrayList<>();

    private static JSONObject release;
    private static byte[] apk;
    private static PushServer push;

    private ShellApi() {
    }

    static void register(K8Server s) {
        JSONObject conf;
        try {
            conf = (JSONObject) K8Server.data("shell_config.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        synchronized (ShellApi.class) {
            if (release == null) release = conf.optJSONObject("release");
        }
        s.route("/config", req -> config(req, conf));
        s.route("/svrtime", req -> K8Server.ok(new JSONObject().put("svr_time", System.currentTimeMillis())));
        s.route("/ad", ShellApi::ad);
        s.route("/push/detail", req -> {
            JSONObject item = PUSHED.get(req.param("md5"));
            return item == null ? K8Server.fail(1) : K8Server.ok(new JSONObject().put("url", item.optString("data")).put("sys_browser", 0));
        });
        s.route("/update", req -> {
            RANGES.add(String.valueOf(req.header("Range")));
            K8Server.Reply r = MediaApi.range(req, apk());
            r.type = "application/vnd.android.package-archive";
            return r;
        });
        s.route("/scripts/video_scripts.js", req -> conf.getString("video_scripts"));
        s.route("/scripts/vs2.js", req -> { // the script the in-app browser adds to every page
            K8Server.Reply r = new K8Server.Reply();
            r.type = "application/javascript; charset=utf-8";
            r.body = conf.getString("page_script").getBytes(StandardCharsets.UTF_8);
            return r;
        });
        s.route("/infoc/report/__utm.gif", req -> report("infoc", req));
        s.route("/infoc2/report/__utm.gif", req -> report("infoc2", req));
        s.route("/maps/api/geocode/json", ShellApi::geocode);
        s.route("/web/jump", req -> {
            K8Server.Reply r = new K8Server.Reply();
            r.status = 302;
            r.headers.put("Location", req.param("to"));
            return r;
        });
        s.route("/web", req -> "<html><head><title>" + req.rest("/web") + "</title></head><body>" + req.rest("/web") + "</body></html>");
        startPush(s.port() + PUSH_PORT_OFFSET);
    }

    /** Publishes a release: the config then announces build_ver, and forces an update below min_ver. */
    public static synchronized void publish(int buildVer, int minVer) throws Exception {
        release.put("build_ver", buildVer).put("min_ver", minVer);
    }

    private static String base(K8Server.Request req) {
        String host = req.header("Host");
        return "http://" + (host == null ? "127.0.0.1" : host);
    }

    private static Object config(K8Server.Request req, JSONObject conf) throws Exception {
        String base = base(req);
        JSONObject android;
        synchronized (ShellApi.class) {
            android = new JSONObject(release.toString());
        }
        android.put("upd_url", base + "/update/k8_" + android.getString("last_ver") + ".apk").put("update_crc", crc(apk()));
        byte[] js = conf.getString("video_scripts").getBytes(StandardCharsets.UTF_8);
        JSONObject data = new JSONObject()
                .put("imgsvr", conf.getJSONObject("imgsvr"))
                .put("ver", new JSONObject().put("android", android))
                .put("appsvr", conf.getJSONObject("appsvr"))
                .put("video_scripts", new JSONObject().put("android", new JSONObject().put("crc3", crc(js))
                        .put("url3", base + "/scripts/video_scripts.js").put("min_ver", 1)))
                .put("wechat_qr", conf.getJSONObject("wechat_qr"))
                .put("video_jars", MediaApi.videoJars(base));
        return K8Server.ok(data);
    }

    private static Object ad(K8Server.Request req) throws Exception {
        AD_PULLS.merge(req.param("did"), 1, Integer::sum);
        JSONObject ad = (JSONObject) K8Server.data("ads.json");
        ad.put("url", base(req) + ad.getString("url"));
        return K8Server.ok(ad);
    }

    private static Object report(String host, K8Server.Request req) {
        REPORTS.computeIfAbsent(host, h -> new CopyOnWriteArrayList<>()).add(new ConcurrentHashMap<>(req.params));
        return "OK";
    }

    /** The reports of one event (actionname) that reached either host. */
    public static List<Map<String, String>> reports(String action) {
        List<Map<String, String>> out = new ArrayList<>();
        for (List<Map<String, String>> l : REPORTS.values()) {
            for (Map<String, String> r : l) if (action.equals(r.get("actionname"))) out.add(r);
        }
        return out;
    }

    /** Google-style reverse geocode of latlng=lat,lng: the nearest place of places.json. */
    private static Object geocode(K8Server.Request req) throws Exception {
        String[] ll = req.param("latlng").split(",");
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        JSONArray places = (JSONArray) K8Server.data("places.json");
        JSONObject best = null;
        double dist = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double d = Math.hypot(p.getDouble("lat") - lat, p.getDouble("lng") - lng);
            if (d < dist) {
                dist = d;
                best = p;
            }
        }
        JSONArray comps = new JSONArray();
        String[][] types = {{"street_number", "street_number"}, {"route", "route"}, {"sublocality", "sublocality"},
                {"locality", "locality"}, {"administrative_area_level_1", "admin_area"}, {"country", "country"},
                {"postal_code", "postal_code"}};
        for (String[] t : types) {
            comps.put(new JSONObject().put("long_name", best.getString(t[1])).put("types", new JSONArray().put(t[0])));
        }
        return new JSONObject().put("status", "OK")
                .put("results", new JSONArray().put(new JSONObject().put("address_components", comps)));
    }

    /** The self-update package: a fixed 64 KB body (its CRC32 goes into the config). */
    public static synchronized byte[] apk() {
        if (apk == null) {
            apk = new byte[64 * 1024];
            new Random(35).nextBytes(apk);
        }
        return apk;
    }

    static String crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return String.format("%08x", c.getValue());
    }

    // ------------------------------------------------------------------ push

    /** Starts the push websocket on port (once per JVM). */
    public static synchronized void startPush(int port) {
        if (push != null) return;
        push = new PushServer(port);
        push.setReuseAddr(true);
        push.start();
    }

    public static synchronized void stopPush() throws InterruptedException {
        if (push != null) push.stop(1000);
        push = null;
    }

    /** Device ids (as the app sent them on open) with an open push socket. */
    public static List<String> pushDevices() {
        return push == null ? new ArrayList<String>() : new ArrayList<String>(push.devices.values());
    }

    /**
     * Sends one message ({action, pop_id, title, msg, data, ver_min, ver_max}) to the device's open
     * sockets, framed as the app reads it: URL-encoded {ret:0, data:"<message>"}. Returns how many got it.
     */
    public static int push(String did, JSONObject msg) throws Exception {
        String text = msg.toString().replace("\\/", "/"); // the app drops backslashes before reading
        PUSHED.put(md5(text), msg);
        String frame = URLEncoder.encode(new JSONObject().put("ret", 0).put("data", text).toString(), "UTF-8");
        int n = 0;
        for (Map.Entry<WebSocket, String> e : push.devices.entrySet()) {
            if (e.getValue().equalsIgnoreCase(did) && e.getKey().isOpen()) {
                e.getKey().send(frame);
                n++;
            }
        }
        return n;
    }

    /** Closes every push socket from the server's side (as a server restart does). */
    public static void closeAll() {
        for (WebSocket ws : push.devices.keySet()) ws.close(1001, "going away");
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static final class PushServer extends WebSocketServer {
        final Map<WebSocket, String> devices = new ConcurrentHashMap<>();

        PushServer(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!"/sub".equals(handshake.getResourceDescriptor())) conn.close(1008, "no such path");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            devices.put(conn, message.trim()); // the first frame is the device id
            SUBSCRIBES.merge(message.trim(), 1, Integer::sum);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            devices.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) ex.printStackTrace();
        }

        @Override
        public void onStart() {
        }
    }
}
