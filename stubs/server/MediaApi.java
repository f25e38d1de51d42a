/* Stand-in for the app's server: the media area's endpoints (see K8Server): the video files the play
 * URLs name (a plain file with HTTP Range, an m3u8 VOD of a few segments and its variant playlist, a
 * live playlist), the real-time source resolve (/src/rt) and the site parser jars the config names. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class MediaApi {
    /** Segments of a VOD playlist, and the seconds each lasts. */
    static final int SEGMENTS = 3;
    static final int SEGMENT_SECS = 4;
    /** Sites with a parser jar, named by the config's video_jars list. */
    static final String[] JAR_SITES = {"demo"};

    private MediaApi() {
    }

    static void register(K8Server s) {
        s.route("/media/video", req -> range(req, mp4(id(req.rest("/media/video")))));
        s.route("/media/hls", MediaApi::hls);
        s.route("/media/live", MediaApi::live);
        s.route("/media/jars", MediaApi::jar);
        s.route("/src/rt", MediaApi::realTime);
    }

    /** "12.mp4" -> "12" */
    private static String id(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String base(K8Server.Request req) {
        String host = req.header("Host");
        return "http://" + (host == null ? "127.0.0.1" : host);
    }

    /** A slow link: the reply waits delay ms (a query parameter), so a download stays running a while. */
    private static void delay(K8Server.Request req) throws InterruptedException {
        int ms = req.intParam("delay", 0);
        if (ms > 0) Thread.sleep(Math.min(ms, 10000));
    }

    /** The whole file, or the part its Range header asks for (206 + Content-Range; 416 past the end). */
    static K8Server.Reply range(K8Server.Request req, byte[] file) throws Exception {
        delay(req);
        K8Server.Reply r = new K8Server.Reply();
        r.type = "video/mp4";
        r.headers.put("Accept-Ranges", "bytes");
        String range = req.header("Range");
        if (range == null || !range.trim().startsWith("bytes=")) {
            r.body = file;
            return r;
        }
        String[] se = range.trim().substring(6).split("-", -1);
        long start = se[0].isEmpty() ? file.length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
        long end = se[0].isEmpty() || se[1].isEmpty() ? file.length - 1 : Math.min(Long.parseLong(se[1]), file.length - 1);
        if (start >= file.length || start > end) {
            r.status = 416;
            r.headers.put("Content-Range", "bytes */" + file.length);
            return r;
        }
        r.status = 206;
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        r.body = java.util.Arrays.copyOfRange(file, (int) start, (int) end + 1);
        return r;
    }

    /**
     * /media/hls/<vid>/index.m3u8 (VOD, SEGMENTS segments), /media/hls/<vid>/master.m3u8 (two variants
     * of it), /media/hls/<vid>/seg<N>.ts.
     */
    private static Object hls(K8Server.Request req) throws Exception {
        String[] parts = req.rest("/media/hls").split("/");
        if (parts.length != 2) return null;
        String vid = parts[0], name = parts[1];
        if (name.equals("index.m3u8")) {
            return playlist(vod(req.param("q"), req.intParam("delay", 0)));
        }
        if (name.equals("master.m3u8")) {
            return playlist("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=300000\nindex.m3u8?q=low\n"
                    + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=600000\nindex.m3u8?q=high\n");
        }
        if (name.startsWith("seg") && name.endsWith(".ts")) {
            int n = Integer.parseInt(name.substring(3, name.length() - 3));
            if (n < 0 || n >= SEGMENTS) return null;
            return range(req, ts(vid + "/" + req.param("q") + "/" + n));
        }
        return null;
    }

    /** The segments carry on the playlist's delay, so a slow VOD download reports progress a while. */
    private static String vod(String quality, int delay) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < SEGMENTS; i++) {
            sb.append("#EXTINF:").append(SEGMENT_SECS).append(".0,\nseg").append(i).append(".ts")
                    .append(quality.isEmpty() ? "" : "?q=" + quality)
                    .append(delay > 0 ? (quality.isEmpty() ? "?" : "&") + "delay=" + delay : "").append('\n');
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** /media/live/<cid>/index.m3u8: a sliding live window (no ENDLIST) over the same segments. */
    private static Object live(K8Server.Request req) throws Exception {
        String[] parts = req.rest("/media/live").split("/");
        if (parts.length != 2) return null;
        if (parts[1].equals("index.m3u8")) {
            long seq = System.currentTimeMillis() / 1000 / SEGMENT_SECS;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + SEGMENT_SECS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            for (int i = 0; i < SEGMENTS; i++) {
                sb.append("#EXTINF:").append(SEGMENT_SECS).append(".0,\nseg").append((seq + i) % SEGMENTS).append(".ts\n");
            }
            return playlist(sb.toString());
        }
        if (parts[1].startsWith("seg") && parts[1].endsWith(".ts")) {
            return range(req, ts("live/" + parts[0] + "/" + parts[1]));
        }
        return null;
    }

    private static K8Server.Reply playlist(String text) {
        K8Server.Reply r = new K8Server.Reply();
        r.type = "application/vnd.apple.mpegurl";
        r.body = text.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Real-time source resolve: {ret:0, data:{list:[{src}]}} with the sources that play the site's
     * video now (a fresh file link and the HLS playlist); 1 when the request names no video.
     */
    private static Object realTime(K8Server.Request req) throws Exception {
        String vid = req.param("video_id").trim();
        if (vid.isEmpty() || !vid.matches("[A-Za-z0-9_-]+")) return K8Server.fail(1);
        String base = base(req);
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("src", base + "/media/video/" + vid + ".mp4").put("website", req.param("website")))
                .put(new JSONObject().put("src", base + "/media/hls/" + vid + "/index.m3u8").put("website", req.param("website")));
        return K8Server.ok(new JSONObject().put("list", list));
    }

    /** /media/jars/<site>_parser.jar */
    private static Object jar(K8Server.Request req) throws Exception {
        String name = req.rest("/media/jars");
        for (String site : JAR_SITES) {
            if (name.equals(site + "_parser.jar")) {
                K8Server.Reply r = new K8Server.Reply();
                r.type = "application/java-archive";
                r.body = parserJar(site);
                return r;
            }
        }
        return null;
    }

    /**
     * The config's video_jars part ({android2:[{website, version, crc, jar_url}]}), for the handler of
     * CONST.APPSVR.URL_CONFIG: crc is the CRC32 (8 hex digits) of the jar served at jar_url.
     */
    static JSONObject videoJars(String base) throws Exception {
        JSONArray list = new JSONArray();
        for (String site : JAR_SITES) {
            CRC32 crc = new CRC32();
            crc.update(parserJar(site));
            list.put(new JSONObject().put("website", site).put("version", 1).put("crc", String.format("%08x", crc.getValue()))
                    .put("jar_url", base + "/media/jars/" + site + "_parser.jar"));
        }
        return new JSONObject().put("android2", list);
    }

    /**
     * A parser jar as the app loads it: an archive with classes.dex. No dex compiler is at hand
     * here, so the entry holds only a dex header: the app downloads and checks the jar for real,
     * and a host without a dex runtime can't load it anyway.
     */
    static byte[] parserJar(String site) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry("classes.dex");
            e.setTime(0);
            zip.putNextEntry(e);
            byte[] dex = new byte[112];
            System.arraycopy("dex\n035\0".getBytes(StandardCharsets.ISO_8859_1), 0, dex, 0, 8);
            zip.write(dex);
            zip.closeEntry();
            ZipEntry m = new ZipEntry("parser.txt");
            m.setTime(0);
            zip.putNextEntry(m);
            zip.write(("com.drarivik.zhuhai.k8.media.videosrc." + site + "."
                    + Character.toUpperCase(site.charAt(0)) + site.substring(1) + "Parser\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * A small MP4 (ISO BMFF): ftyp, a moov whose mvhd gives a SEGMENTS*SEGMENT_SECS s movie, and an
     * mdat of a few KB that differs per video id.
     */
    static byte[] mp4(String vid) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), int32(512),
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        mvhd.write(new byte[4]); // version, flags
        mvhd.write(int32(0));
        mvhd.write(int32(0));
        mvhd.write(int32(1000)); // timescale
        mvhd.write(int32(SEGMENTS * SEGMENT_SECS * 1000)); // duration
        mvhd.write(int32(0x00010000)); // rate 1.0
        mvhd.write(new byte[] {1, 0}); // volume 1.0
        mvhd.write(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : matrix) mvhd.write(int32(v));
        mvhd.write(new byte[24]);
        mvhd.write(int32(1)); // next track id
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd.toByteArray());
        box(out, "moov", moov.toByteArray());
        byte[] data = new byte[6 * 1024];
        int seed = vid.hashCode();
        for (int i = 0; i < data.length; i++) {
            seed = seed * 1103515245 + 12345;
            data[i] = (byte) (seed >>> 16);
        }
        box(out, "mdat", data);
        return out.toByteArray();
    }

    /** An MPEG-TS segment: PAT, PMT (one H.264 stream on PID 0x100) and filler packets, ~2 KB. */
    static byte[] ts(String key) {
        byte[] out = new byte[188 * 12];
        for (int p = 0; p < 12; p++) {
            int o = p * 188;
            out[o] = 0x47;
            java.util.Arrays.fill(out, o + 4, o + 188, (byte) 0xff);
            if (p == 0) { // PAT: program 1 -> PMT PID 0x1000
                out[o + 1] = 0x40;
                out[o + 3] = 0x10;
                byte[] pat = {0, 0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, 0x00, 0x01, (byte) 0xf0, 0x00};
                section(out, o + 4, pat);
            } else if (p == 1) { // PMT
                out[o + 1] = 0x50;
                out[o + 3] = 0x10;
                byte[] pmt = {0, 0x02, (byte) 0xb0, 0x12, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00,
                        0x1b, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00};
                section(out, o + 4, pmt);
            } else { // null packets carrying the segment's key
                out[o + 1] = 0x1f;
                out[o + 2] = (byte) 0xff;
                out[o + 3] = 0x10;
                byte[] k = key.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(k, 0, out, o + 4, Math.min(k.length, 184));
            }
        }
        return out;
    }

    /** Writes a PSI section (pointer field first) and its CRC32/MPEG2. */
    private static void section(byte[] out, int at, byte[] sec) {
        System.arraycopy(sec, 0, out, at, sec.length);
        int crc = 0xffffffff;
        for (int i = 1; i < sec.length; i++) {
            crc ^= (sec[i] & 0xff) << 24;
            for (int b = 0; b < 8; b++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        byte[] c = int32(crc);
        System.arraycopy(c, 0, out, at + sec.length, 4);
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        out.write(int32(8 + body.length));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }
}
