/*
 * Stand-in for the app's server: the guide area's endpoints (see K8Server): the recommend page, live
 * channels and what is on now, categories, program sets, rankings, search, video and live sources, and
 * the images these lists load (placeholder PNGs). Data: programs.json, channels.json (shared with
 * RoomApi), categories.json, sets.json, recommend.json, ranks.json, hotwords.json.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves the guide endpoints of K8Server: register binds paths to handlers that read JSON through
 * K8Server.data, turn programs and channels into rows, wrap the results with K8Server.ok and page
 * them with K8Server.page. A channel's schedule is a list of daily begin times in the
 * Asia/Shanghai zone, repeated every day, so slot picks the entry running now (or the one after
 * it) and takes its end time from the following entry, rolling over midnight. Source and stream
 * URLs are prefixed with the request's Host. Images are solid-colour PNGs built byte by byte, with
 * the colour taken from a string's hash.
 */
final class GuideApi {
    private GuideApi() {
    }

    /** The timezone the app sends (timezone=8) and the schedules are written in. */
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final long DAY = 24 * 3600 * 1000L;

    static void register(K8Server s) {
        s.route("/index/recommend", GuideApi::indexRecommend);
        s.route("/tvlive", GuideApi::tvlive);
        s.route("/program/current", GuideApi::currentPrograms);
        s.route("/category/listx", GuideApi::categories);
        s.route("/category/list", GuideApi::categories);
        s.route("/category/recommend", GuideApi::categoryRecommend);
        s.route("/category/all", GuideApi::categoryAll);
        s.route("/set/list", GuideApi::setList);
        s.route("/set/index", GuideApi::setIndex);
        s.route("/tvs/top", GuideApi::tvsTop);
        s.route("/search/hotword", GuideApi::hotwords);
        s.route("/search/completion", GuideApi::completion);
        s.route("/search", GuideApi::search);
        s.route("/tvs/videolist/src", GuideApi::episodeSource);
        s.route("/src/live", GuideApi::liveSource);
        s.route("/img/down", GuideApi::picture);
        s.route("/channel/icon", req -> png(req.path));
        s.route("/live/logo", req -> png(req.param("md5")));
        s.route("/snapshot", GuideApi::snapshot);
    }

    // ---- data ----------------------------------------------------------------------------------

    static List<JSONObject> programs() throws Exception {
        return list(((JSONObject) K8Server.data("programs.json")).getJSONArray("programs"));
    }

    static List<JSONObject> channels() throws Exception {
        return list(((JSONObject) K8Server.data("channels.json")).getJSONArray("channels"));
    }

    static JSONObject program(int tsid) throws Exception {
        for (JSONObject p : programs()) {
            if (p.getInt("tsid") == tsid) return p;
        }
        return null;
    }

    static JSONObject channel(int cid) throws Exception {
        for (JSONObject c : channels()) {
            if (c.getInt("cid") == cid) return c;
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONArray array(List<JSONObject> l) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(o);
        return a;
    }

    /** The server's address as the app reached it (for the stream and video URLs it hands out). */
    static String base(K8Server.Request req) {
        String host = req.header("Host");
        return "http://" + (host == null ? "127.0.0.1:8090" : host);
    }

    // ---- schedules: a channel's program at a given time ----------------------------------------

    /** The schedule entry on at time now (ms) as {tsid,title,chapter,btime,etime}, or the one after it. */
    private static JSONObject slot(JSONObject channel, long now, int shift) throws Exception {
        JSONArray sched = channel.getJSONArray("schedule");
        int n = sched.length();
        LocalDate day = Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate();
        long dayStart = day.atStartOfDay(ZONE).toInstant().toEpochMilli();
        int at = n - 1;
        for (int i = 0; i < n; i++) {
            if (begin(sched.getJSONObject(i), dayStart) <= now) at = i;
        }
        int k = at + shift;
        long start = dayStart + (k / n) * DAY;
        JSONObject e = sched.getJSONObject(k % n);
        JSONObject after = sched.getJSONObject((k + 1) % n);
        long btime = begin(e, start);
        long etime = begin(after, start + ((k + 1) / n - k / n) * DAY);
        return new JSONObject().put("tsid", e.getInt("tsid")).put("title", e.getString("title"))
                .put("chapter", e.optString("chapter")).put("btime", btime).put("etime", etime);
    }

    private static long begin(JSONObject entry, long dayStart) throws Exception {
        LocalTime t = LocalTime.parse(entry.getString("begin"));
        return dayStart + t.toSecondOfDay() * 1000L;
    }

    static JSONObject current(JSONObject channel, long now) throws Exception {
        return slot(channel, now, 0);
    }

    static JSONObject next(JSONObject channel, long now) throws Exception {
        return slot(channel, now, 1);
    }

    // ---- list rows -------------------------------------------------------------------------------

    /** A program as the lists show it: counts carry their icon as a wildcard ({播放}, {评论}). */
    static JSONObject row(JSONObject p) throws Exception {
        JSONObject o = new JSONObject().put("tsid", p.getInt("tsid")).put("title", p.getString("title"))
                .put("descr", p.getString("descr")).put("pic", p.getString("pic"))
                .put("room_type", p.getInt("room_type")).put("pstate", p.optString("pstate"))
                .put("state", 0).put("stat_type", 2).put("category", p.optString("category"));
        if (p.has("cid")) o.put("cid", p.getInt("cid"));
        if (p.getInt("room_type") != 4) {
            o.put("num1", "{播放}" + p.optInt("play_count")).put("num2", "{评论}" + p.optInt("reply_count"));
        }
        return o;
    }

    /** A channel's current program as a live (room_type 2) row. */
    static JSONObject liveRow(JSONObject c, long now) throws Exception {
        JSONObject cur = current(c, now);
        JSONObject p = program(cur.getInt("tsid"));
        return new JSONObject().put("tsid", cur.getInt("tsid")).put("cid", c.getInt("cid"))
                .put("title", cur.getString("title")).put("program", cur.getString("title"))
                .put("chapter", cur.optString("chapter")).put("channel", c.getString("name"))
                .put("descr", c.getString("name") + " " + cur.optString("chapter"))
                .put("pic", p == null ? "" : p.getString("pic")).put("room_type", 2).put("state", 1)
                .put("pstate", "正在播出").put("stat_type", 1)
                .put("num1", "{正在播出}" + c.getString("name"))
                .put("num2", "{在线人数}" + (p == null ? 0 : p.optInt("day_count")))
                .put("btime", cur.getLong("btime")).put("etime", cur.getLong("etime"));
    }

    private static List<JSONObject> byPlays(List<JSONObject> l, final String field) {
        List<JSONObject> out = new ArrayList<JSONObject>(l);
        out.sort(Comparator.comparingInt((JSONObject p) -> -p.optInt(field)).thenComparingInt(p -> p.optInt("tsid")));
        return out;
    }

    // ---- recommend page ----------------------------------------------------------------------

    static Object indexRecommend(K8Server.Request req) throws Exception {
        JSONObject conf = (JSONObject) K8Server.data("recommend.json");
        String area = req.param("area");
        long now = System.currentTimeMillis();
        List<JSONObject> progs = new ArrayList<JSONObject>();
        for (JSONObject p : programs()) {
            if (area.isEmpty() || area.equals(p.optString("area"))) progs.add(p);
        }
        JSONArray top = new JSONArray();
        for (JSONObject p : byPlays(progs, "play_count")) {
            if (top.length() >= conf.getInt("top_size") || p.getInt("room_type") == 4) continue;
            top.put(row(p).put("stay_time", conf.getInt("stay_time")).put("mask_color", 0x80000000));
        }
        JSONArray normal = new JSONArray();
        JSONObject liveConf = conf.getJSONObject("live_group");
        JSONArray live = new JSONArray();
        for (JSONObject c : channels()) {
            JSONObject r = liveRow(c, now);
            JSONObject p = program(r.getInt("tsid"));
            if (area.isEmpty() || (p != null && area.equals(p.optString("area")))) live.put(r);
        }
        if (live.length() > 0) {
            normal.put(new JSONObject(liveConf.toString()).put("link_category_id", 0).put("link_category", "")
                    .put("list", page(live, conf.getInt("group_size"))));
        }
        for (JSONObject cat : list(((JSONObject) K8Server.data("categories.json")).getJSONArray("categories"))) {
            int id = cat.getInt("category_id");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject p : byPlays(progs, "play_count")) {
                if (p.getInt("category_id") == id) rows.add(row(p));
            }
            if (rows.isEmpty()) continue;
            normal.put(new JSONObject().put("category", cat.getString("category")).put("show_more", 1)
                    .put("link_category_id", id).put("link_category", cat.getString("category"))
                    .put("category_prompt", rows.size() + "部")
                    .put("list", page(array(rows), conf.getInt("group_size"))));
        }
        JSONArray channelList = new JSONArray();
        for (JSONObject c : channels()) {
            if (channelList.length() < 8) channelList.put(new JSONObject().put("cid", c.getInt("cid")).put("name", c.getString("name")));
        }
        JSONObject data = new JSONObject().put("svrtime", now).put("top_list", top).put("normal_list", normal)
                .put("channel", new JSONObject().put("title", conf.getString("channel_title")).put("list", channelList));
        // The area pages are what the special items open: they carry none themselves.
        data.put("spec_list", area.isEmpty() ? conf.getJSONArray("spec_list") : new JSONArray());
        return K8Server.ok(data);
    }

    private static JSONArray page(JSONArray a, int size) throws Exception {
        return K8Server.page(a, 0, size);
    }

    // ---- channels --------------------------------------------------------------------------------

    static Object tvlive(K8Server.Request req) throws Exception {
        JSONObject all = (JSONObject) K8Server.data("channels.json");
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (JSONObject c : channels()) {
            JSONObject cur = current(c, now), nxt = next(c, now);
            list.put(new JSONObject().put("cid", c.getInt("cid")).put("tsid", cur.getInt("tsid"))
                    .put("channel", c.getString("name")).put("title", cur.getString("title"))
                    .put("program", cur.getString("title")).put("chapter", cur.optString("chapter"))
                    .put("btime", cur.getLong("btime")).put("etime", cur.getLong("etime")).put("room_type", 2)
                    .put("type", c.getInt("type")).put("short_str", c.getString("short_str"))
                    .put("priority", c.getInt("priority"))
                    .put("next", nxt.put("program", nxt.getString("title"))));
        }
        return K8Server.ok(new JSONObject().put("selected", all.optInt("selected")).put("type_dic", all.getJSONArray("types"))
                .put("list", list));
    }

    static Object currentPrograms(K8Server.Request req) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (JSONObject c : channels()) {
            JSONObject cur = current(c, now), nxt = next(c, now);
            list.put(new JSONObject().put("cid", c.getInt("cid")).put("channel", c.getString("name"))
                    .put("tsid", cur.getInt("tsid")).put("program", cur.getString("title"))
                    .put("chapter", cur.optString("chapter")).put("btime", cur.getLong("btime"))
                    .put("etime", cur.getLong("etime")).put("room_type", 2)
                    .put("next", new JSONObject().put("tsid", nxt.getInt("tsid")).put("program", nxt.getString("title"))
                            .put("chapter", nxt.optString("chapter")).put("btime", nxt.getLong("btime"))
                            .put("etime", nxt.getLong("etime"))));
        }
        return K8Server.ok(new JSONObject().put("svrtime", now).put("list", list));
    }

    static Object liveSource(K8Server.Request req) throws Exception {
        JSONObject c = channel(req.intParam("cid", -1));
        if (c == null) return K8Server.ok(new JSONObject().put("live_list", new JSONArray()));
        JSONArray out = new JSONArray();
        JSONArray src = c.getJSONArray("live_list");
        for (int i = 0; i < src.length(); i++) {
            JSONObject s = new JSONObject(src.getJSONObject(i).toString());
            s.put("url", base(req) + s.getString("url"));
            out.put(s);
        }
        return K8Server.ok(new JSONObject().put("cid", c.getInt("cid")).put("live_list", out));
    }

    // ---- categories and sets -----------------------------------------------------------------------

    static Object categories(K8Server.Request req) throws Exception {
        return K8Server.ok(new JSONObject().put("list", ((JSONObject) K8Server.data("categories.json")).getJSONArray("categories")));
    }

    private static List<JSONObject> inCategory(int id) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : programs()) {
            if (p.getInt("category_id") == id) out.add(p);
        }
        return out;
    }

    private static String categoryName(int id) throws Exception {
        for (JSONObject c : list(((JSONObject) K8Server.data("categories.json")).getJSONArray("categories"))) {
            if (c.getInt("category_id") == id) return c.getString("category");
        }
        return "";
    }

    /** The recommended programs of a category: its most played half (at least one). */
    private static List<JSONObject> recommended(int id) throws Exception {
        List<JSONObject> all = byPlays(inCategory(id), "play_count");
        return all.subList(0, Math.min(all.size(), Math.max(1, all.size() / 2)));
    }

    static Object categoryRecommend(K8Server.Request req) throws Exception {
        int id = req.intParam("category_id", 0);
        JSONArray top = new JSONArray();
        for (JSONObject set : sets()) {
            for (int m : members(set)) {
                JSONObject p = program(m);
                if (p != null && p.getInt("category_id") == id) {
                    top.put(new JSONObject().put("tsid", set.getInt("tsid")).put("title", set.getString("title"))
                            .put("pic", set.getString("pic")).put("room_type", 4));
                    break;
                }
            }
        }
        JSONArray rows = new JSONArray();
        for (JSONObject p : recommended(id)) rows.put(row(p));
        return K8Server.ok(new JSONObject().put("top_list", top).put("normal_list", new JSONArray()
                .put(new JSONObject().put("class", "推荐" + categoryName(id)).put("list", rows))));
    }

    /** The rest of a category by tsid, paged after the row refer_id/refer_tsid names. */
    static Object categoryAll(K8Server.Request req) throws Exception {
        int id = req.intParam("category_id", 0);
        List<Integer> rec = new ArrayList<Integer>();
        for (JSONObject p : recommended(id)) rec.add(p.getInt("tsid"));
        JSONArray rows = new JSONArray();
        for (JSONObject p : inCategory(id)) {
            if (!rec.contains(p.getInt("tsid"))) rows.put(row(p).put("id", "c" + id + "_" + p.getInt("tsid")));
        }
        String refer = req.param("refer_id");
        int from = 0;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(refer)) from = i + 1;
        }
        return K8Server.ok(new JSONObject().put("class", "全部" + categoryName(id))
                .put("list", K8Server.page(rows, from, req.intParam("num", 20))));
    }

    static List<JSONObject> sets() throws Exception {
        return list(((JSONObject) K8Server.data("sets.json")).getJSONArray("sets"));
    }

    private static List<Integer> members(JSONObject set) throws Exception {
        List<Integer> out = new ArrayList<Integer>();
        JSONArray m = set.getJSONArray("members");
        for (int i = 0; i < m.length(); i++) out.add(m.getInt(i));
        return out;
    }

    static Object setList(K8Server.Request req) throws Exception {
        JSONArray all = new JSONArray();
        for (JSONObject set : sets()) {
            all.put(new JSONObject().put("tsid", set.getInt("tsid")).put("title", set.getString("title"))
                    .put("descr", set.getString("descr")).put("pic", set.getString("pic")));
        }
        int size = req.intParam("size", 20);
        int page = Math.max(1, req.intParam("page", 1));
        return K8Server.ok(new JSONObject().put("total", all.length()).put("list", K8Server.page(all, (page - 1) * size, size)));
    }

    static Object setIndex(K8Server.Request req) throws Exception {
        int tsid = req.intParam("tsid", -1);
        for (JSONObject set : sets()) {
            if (set.getInt("tsid") != tsid) continue;
            JSONArray rows = new JSONArray();
            for (int m : members(set)) {
                JSONObject p = program(m);
                if (p != null) rows.put(row(p));
            }
            return K8Server.ok(new JSONObject().put("tsid", tsid).put("title", set.getString("title")).put("list", rows));
        }
        return K8Server.ok(new JSONObject().put("tsid", tsid).put("list", new JSONArray()));
    }

    // ---- rankings ------------------------------------------------------------------------------------

    static Object tvsTop(K8Server.Request req) throws Exception {
        JSONObject ranks = (JSONObject) K8Server.data("ranks.json");
        return K8Server.ok(new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("name", "周排行").put("rank_list", ranking("play_count", ranks.getJSONArray("week_prev"))))
                .put(new JSONObject().put("name", "日排行").put("rank_list", ranking("day_count", ranks.getJSONArray("day_prev"))))));
    }

    /** Programs by count, each marked {上升} or {下降} against its place in the previous ranking. */
    private static JSONArray ranking(String field, JSONArray prev) throws Exception {
        List<Integer> before = new ArrayList<Integer>();
        for (int i = 0; i < prev.length(); i++) before.add(prev.getInt(i));
        JSONArray out = new JSONArray();
        List<JSONObject> progs = new ArrayList<JSONObject>();
        for (JSONObject p : programs()) {
            if (p.getInt("room_type") != 4) progs.add(p);
        }
        int rank = 0;
        for (JSONObject p : byPlays(progs, field)) {
            int was = before.indexOf(p.getInt("tsid"));
            String mark = was >= 0 && was < rank ? "{下降}" : "{上升}";
            out.put(row(p).put("rank", rank + 1).put("num", mark + p.optInt(field)));
            rank++;
        }
        return out;
    }

    // ---- search ----------------------------------------------------------------------------------

    static Object hotwords(K8Server.Request req) throws Exception {
        return K8Server.ok(new JSONObject().put("list", ((JSONObject) K8Server.data("hotwords.json")).getJSONArray("hotwords")));
    }

    private static boolean matches(JSONObject p, String key) throws Exception {
        if (key.isEmpty()) return false;
        if (p.getString("title").contains(key) || p.optString("descr").contains(key)) return true;
        JSONArray tags = p.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.getString(i).contains(key)) return true;
        }
        return false;
    }

    /** Titles and tags that contain the typed text, titles first. */
    static Object completion(K8Server.Request req) throws Exception {
        String key = req.param("search_key").trim();
        List<String> words = new ArrayList<String>();
        List<String> tagWords = new ArrayList<String>();
        for (JSONObject p : programs()) {
            if (!key.isEmpty() && p.getString("title").contains(key) && !words.contains(p.getString("title"))) words.add(p.getString("title"));
            JSONArray tags = p.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                String t = tags.getString(i);
                if (!key.isEmpty() && t.contains(key) && !tagWords.contains(t)) tagWords.add(t);
            }
        }
        for (String t : tagWords) {
            if (!words.contains(t)) words.add(t);
        }
        return K8Server.ok(new JSONObject().put("list", new JSONArray(words.subList(0, Math.min(10, words.size())))));
    }

    /**
     * Series whose title, synopsis or tags match, and their episodes.
     * The app pages with offset = rows it holds (the series of the first page, then videos), so the
     * series come with offset 0 only and a later offset counts them first.
     */
    static Object search(K8Server.Request req) throws Exception {
        String key = req.param("search_key").trim();
        int offset = req.intParam("offset", 0), num = req.intParam("num", 20);
        JSONArray tvs = new JSONArray(), videos = new JSONArray();
        for (JSONObject p : programs()) {
            if (!matches(p, key)) continue;
            tvs.put(row(p));
            JSONArray eps = p.getJSONArray("episodes");
            for (int i = 0; i < eps.length(); i++) {
                JSONObject e = eps.getJSONObject(i);
                videos.put(new JSONObject().put("tsid", p.getInt("tsid")).put("chapter_num", e.getInt("chapter_num"))
                        .put("src_title", p.optString("website")).put("title", e.getString("title"))
                        .put("num1", e.getString("chapter")).put("vid", e.getInt("vid")));
            }
        }
        int videoFrom = offset == 0 ? 0 : offset - tvs.length();
        JSONObject data = new JSONObject().put("tvs_total", tvs.length()).put("vidoecount", videos.length())
                .put("tvs_list", offset == 0 ? tvs : new JSONArray()).put("video_list", K8Server.page(videos, videoFrom, num));
        return K8Server.ok(data);
    }

    /** One episode's source (tsid + chapter_num): a VOD stream of MediaApi. */
    static Object episodeSource(K8Server.Request req) throws Exception {
        JSONObject p = program(req.intParam("tsid", -1));
        int chapter = req.intParam("chapter_num", -1);
        JSONArray eps = p == null ? new JSONArray() : p.getJSONArray("episodes");
        for (int i = 0; i < eps.length(); i++) {
            JSONObject e = eps.getJSONObject(i);
            if (e.getInt("chapter_num") == chapter) {
                return K8Server.ok(new JSONObject().put("list", new JSONArray().put(videoSource(req, p, e))));
            }
        }
        return K8Server.ok(new JSONObject());
    }

    /**
     * The source row WKVideoPlayerJump.startOrderPlay reads, of the program's src_type: 4 plays source_list's url,
     * 1 opens url (the program's src_page) in the app's browser.
     */
    static JSONObject videoSource(K8Server.Request req, JSONObject p, JSONObject e) throws Exception {
        String vid = String.valueOf(e.getInt("vid"));
        return new JSONObject().put("type", p.getInt("src_type")).put("chapter", e.getString("chapter"))
                .put("url", base(req) + (p.has("src_page") ? p.getString("src_page") : "/tvs/" + p.getInt("tsid")))
                .put("logo", p.optString("website"))
                .put("website", p.optString("website")).put("website_name", p.optString("website")).put("video_id", vid)
                .put("source_list", new JSONArray().put(new JSONObject().put("url", base(req) + "/media/hls/" + vid + "/index.m3u8")
                        .put("default", 1)));
    }

    // ---- images ----------------------------------------------------------------------------------

    /** The live snapshot of a channel: a new picture id each minute, sent in the pic_id header. */
    static Object snapshot(K8Server.Request req) throws Exception {
        String cid = req.rest("/snapshot").split("/")[0];
        String picId = cid + "_" + (System.currentTimeMillis() / 60000);
        K8Server.Reply r = new K8Server.Reply();
        r.type = "image/png";
        r.body = pngBytes(picId);
        r.headers.put("pic_id", picId);
        return r;
    }

    /**
     * Placeholder sizes {type, w, h} of /img/down/<type>, the types PictureUtils asks for (the second of each
     * pair on a high-resolution screen): small 2/4, normal 5/6, raw 7 (the whole frame), recommend top 10/11,
     * recommend and cover 12/13 (4:3, as the 100x75dp cover shows them). Other types get 16x16.
     */
    private static final int[][] PIC_SIZES = {{2, 160, 90}, {4, 320, 180}, {5, 320, 180}, {6, 480, 270}, {7, 640, 360},
            {10, 320, 160}, {11, 480, 240}, {12, 100, 75}, {13, 150, 112}};

    /** /img/down/<type>?pic_ids=: a placeholder of the type's size. */
    static K8Server.Reply picture(K8Server.Request req) throws IOException {
        K8Server.Reply r = png(req.path);
        for (int[] size : PIC_SIZES) {
            if (req.rest("/img/down").equals(String.valueOf(size[0]))) {
                r.body = png(size[1], size[2], req.path.hashCode() & 0xffffff | 0x404040);
            }
        }
        return r;
    }

    static K8Server.Reply png(String seed) throws IOException {
        K8Server.Reply r = new K8Server.Reply();
        r.type = "image/png";
        r.body = pngBytes(seed);
        return r;
    }

    /** A 16x16 PNG of one colour taken from the seed. */
    static byte[] pngBytes(String seed) throws IOException {
        return png(16, 16, (seed == null ? 0 : seed.hashCode()) & 0xffffff | 0x404040);
    }

    /** A solid-colour PNG of w x h: image placeholders and head images. */
    static byte[] png(int w, int h, int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(argb >> 16 & 0xFF);
                raw.write(argb >> 8 & 0xFF);
                raw.write(argb & 0xFF);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream ih = new DataOutputStream(ihdr);
        ih.writeInt(w);
        ih.writeInt(h);
        ih.write(new byte[] {8, 2, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        o.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
