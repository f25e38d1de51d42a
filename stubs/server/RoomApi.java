/* Stand-in for the app's server: the program room, channel, favourites and history endpoints (see K8Server).
 * Reads the shared programs.json and channels.json and its own comments.json; favourites (per temp uid
 * or session) and play counts are kept in memory. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class RoomApi {
    static final ZoneOffset TZ = ZoneOffset.ofHours(8);
    /** favourites per owner ("s:" + session or "t:" + temp uid): tsid -> time added */
    static final Map<String, LinkedHashMap<Integer, Long>> FAVORITES = new HashMap<String, LinkedHashMap<Integer, Long>>();
    /** plays per tsid and per "tsid/chapter" */
    static final Map<String, Integer> PLAYS = new HashMap<String, Integer>();
    private static final AtomicInteger UIDS = new AtomicInteger();
    private static final Map<String, JSONObject> TEMP_UIDS = new HashMap<String, JSONObject>();

    private RoomApi() {
    }

    static void register(K8Server s) {
        s.route("/tvs/detail", RoomApi::detail);
        s.route("/tvs/videolist", RoomApi::videoList);
        s.route("/tvs", RoomApi::hall);
        s.route("/comment", RoomApi::comments);
        s.route("/program/play_count", RoomApi::playCount);
        s.route("/program/recent", RoomApi::recent);
        s.route("/favorite/temp_uid", req -> K8Server.ok(tempUid(req.param("did"))));
        s.route("/push/did2sid", req -> K8Server.ok(tempUid(req.param("did"))));
        s.route("/favorite/add", RoomApi::favoriteAdd);
        s.route("/favorite/del", RoomApi::favoriteDel);
        s.route("/favorite/program", RoomApi::favorites);
        s.route("/favorite/merge_id", RoomApi::merge);
        s.route("/channel/detail", RoomApi::channelDetail);
        s.route("/channel/review", RoomApi::channelReview);
        s.route("/src/video", RoomApi::videoSrc);
    }

    // ---- data

    static JSONObject program(int tsid) throws Exception {
        JSONArray all = ((JSONObject) K8Server.data("programs.json")).getJSONArray("programs");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("tsid") == tsid) return all.getJSONObject(i);
        }
        return null;
    }

    static JSONObject channel(int cid) throws Exception {
        JSONArray all = ((JSONObject) K8Server.data("channels.json")).getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("cid") == cid) return all.getJSONObject(i);
        }
        return null;
    }

    static JSONArray messages() throws Exception {
        return ((JSONObject) K8Server.data("comments.json")).getJSONArray("messages");
    }

    static String base(K8Server.Request req) {
        String host = req.header("Host");
        return "http://" + (host == null ? "127.0.0.1" : host);
    }

    /** The latest episode, or null. */
    static JSONObject latest(JSONObject p) {
        JSONArray eps = p.optJSONArray("episodes");
        return eps == null || eps.length() == 0 ? null : eps.optJSONObject(eps.length() - 1);
    }

    /** Seconds of the latest episode's time. */
    static long vmtime(JSONObject p) {
        JSONObject last = latest(p);
        return last == null ? 0 : last.optLong("ctime") / 1000;
    }

    static boolean hasNew(JSONObject p) {
        JSONArray eps = p.optJSONArray("episodes");
        for (int i = 0; eps != null && i < eps.length(); i++) {
            if (eps.optJSONObject(i).optInt("new") == 1) return true;
        }
        return false;
    }

    static int plays(String key) {
        Integer n = PLAYS.get(key);
        return n == null ? 0 : n;
    }

    /** One day's airings of a channel: {tsid, title, chapter, btime, etime}, in order. */
    static List<JSONObject> slots(JSONObject ch, LocalDate day) throws Exception {
        JSONArray sch = ch.getJSONArray("schedule");
        List<JSONObject> out = new ArrayList<JSONObject>();
        long dayStart = day.atStartOfDay().toInstant(TZ).toEpochMilli();
        for (int i = 0; i < sch.length(); i++) {
            JSONObject e = sch.getJSONObject(i);
            long b = dayStart + LocalTime.parse(e.getString("begin")).toSecondOfDay() * 1000L;
            long end = i + 1 < sch.length()
                    ? dayStart + LocalTime.parse(sch.getJSONObject(i + 1).getString("begin")).toSecondOfDay() * 1000L
                    : dayStart + 86400000L;
            out.add(new JSONObject().put("tsid", e.getInt("tsid")).put("title", e.getString("title"))
                    .put("chapter", e.optString("chapter")).put("btime", b).put("etime", end));
        }
        return out;
    }

    /** The channel's airing of tsid that is on now, else the next one today, else the last one today. */
    static JSONObject airing(JSONObject ch, int tsid, long now) throws Exception {
        JSONObject last = null;
        for (JSONObject s : slots(ch, LocalDate.now(TZ))) {
            if (s.getInt("tsid") != tsid) continue;
            if (s.getLong("etime") > now) return s;
            last = s;
        }
        return last;
    }

    /** A program as the lists show it (recent, favourites, replays). */
    static JSONObject item(JSONObject p, JSONObject ch, JSONObject slot) throws Exception {
        JSONObject last = latest(p);
        int tsid = p.getInt("tsid");
        JSONObject o = new JSONObject()
                .put("tsid", tsid)
                .put("cid", ch == null ? 0 : ch.getInt("cid"))
                .put("program", p.getString("title"))
                .put("title", p.getString("title"))
                .put("descr", p.optString("descr"))
                .put("pic", p.optString("pic"))
                .put("room_type", p.optInt("room_type"))
                .put("pstate", p.optString("pstate"))
                .put("channel", ch == null ? "" : ch.getString("name"))
                .put("stat_type", 2)
                .put("stat_num", p.optInt("play_count") + plays(String.valueOf(tsid)))
                .put("num1", String.valueOf(p.optInt("play_count") + plays(String.valueOf(tsid))))
                .put("num2", String.valueOf(p.optInt("reply_count")))
                .put("total", p.optInt("reply_count"))
                .put("vmtime", vmtime(p))
                .put("latest_chapter", last == null ? "" : last.optString("chapter"));
        if (slot != null) {
            o.put("chapter", slot.optString("chapter")).put("btime", slot.getLong("btime"))
                    .put("etime", slot.getLong("etime"))
                    .put("foretell_btime", slot.getLong("btime")).put("foretell_etime", slot.getLong("etime"));
        } else {
            o.put("chapter", last == null ? "" : last.optString("chapter"));
        }
        return o;
    }

    // ---- room

    /** {tag:{text:"a,b"}, synopsis:{text}} */
    static Object detail(K8Server.Request req) throws Exception {
        JSONObject p = program(req.intParam("tsid", 0));
        if (p == null) return K8Server.fail(2);
        JSONArray tags = p.optJSONArray("tags");
        StringBuilder text = new StringBuilder();
        for (int i = 0; tags != null && i < tags.length(); i++) text.append(i > 0 ? "," : "").append(tags.getString(i));
        return K8Server.ok(new JSONObject()
                .put("tag", new JSONObject().put("text", text.toString()))
                .put("synopsis", new JSONObject().put("text", p.optString("descr"))));
    }

    /** {layout: 0 grid (series: numbered episodes) | 1 list, list:[{vid, chapter, title, player_title, num1, new, ctime}]} paged by page/size. */
    static Object videoList(K8Server.Request req) throws Exception {
        if (!req.path.equals("/tvs/videolist")) return null;
        int tsid = req.intParam("tsid", 0);
        JSONObject p = program(tsid);
        if (p == null) return K8Server.fail(2);
        JSONArray eps = p.optJSONArray("episodes");
        JSONArray all = new JSONArray();
        for (int i = 0; eps != null && i < eps.length(); i++) {
            JSONObject e = new JSONObject(eps.getJSONObject(i).toString());
            e.put("num1", "{playviews}" + plays(tsid + "/" + e.optString("chapter"))).put("player_title", e.optString("title"));
            all.put(e);
        }
        int size = Math.max(1, req.intParam("size", 20));
        int page = Math.max(1, req.intParam("page", 1));
        int cat = p.optInt("category_id");
        return K8Server.ok(new JSONObject().put("layout", cat == 1 || cat == 6 ? 0 : 1)
                .put("total", all.length()).put("list", K8Server.page(all, (page - 1) * size, size)));
    }

    /** A message as the app reads it: host is the message it answers, or {} for an original. */
    static JSONObject message(JSONObject m, JSONArray all) throws Exception {
        JSONObject o = new JSONObject(m.toString());
        o.put("host", new JSONObject());
        int rcount = SocialApi.commentsOf(m.getString("mid")).length();
        for (int i = 0; i < all.length(); i++) {
            if (m.getString("mid").equals(all.getJSONObject(i).optString("host"))) rcount++;
            if (all.getJSONObject(i).getString("mid").equals(m.optString("host"))) o.put("host", message(all.getJSONObject(i), all));
        }
        o.put("rcount", rcount);
        return o;
    }

    /** A message posted with msg/add (SocialApi); a reply to a message of comments.json gets that one as host. */
    static JSONObject posted(JSONObject m, JSONArray all) throws Exception {
        JSONObject o = new JSONObject(m.toString());
        JSONObject host = o.optJSONObject("host");
        for (int j = 0; (host == null || host.length() == 0) && j < all.length(); j++) {
            if (all.getJSONObject(j).getString("mid").equals(o.optString("tmid"))) o.put("host", message(all.getJSONObject(j), all));
        }
        return o;
    }

    /** tvs/<tsid>: the hall, newest first, num a page; refer_mid pages on after that message. */
    static Object hall(K8Server.Request req) throws Exception {
        int tsid;
        try {
            tsid = Integer.parseInt(req.rest("/tvs").split("/")[0]);
        } catch (NumberFormatException e) {
            return null;
        }
        JSONArray all = messages();
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).optInt("tsid") == tsid) mine.add(all.getJSONObject(i));
        }
        JSONArray posts = SocialApi.threadsOf(String.valueOf(tsid));
        for (int i = 0; i < posts.length(); i++) mine.add(posted(posts.getJSONObject(i), all));
        mine.sort((a, b) -> Long.compare(b.optLong("ctime"), a.optLong("ctime")));
        String refer = req.param("refer_mid");
        int from = 0;
        for (int i = 0; !refer.isEmpty() && i < mine.size(); i++) {
            if (mine.get(i).getString("mid").equals(refer)) from = i + 1;
        }
        int num = req.intParam("num", 20);
        JSONArray msgs = new JSONArray();
        for (int i = from; i < mine.size() && msgs.length() < num; i++) {
            if (mine.get(i).has("tmid")) {
                msgs.put(mine.get(i));
                continue;
            }
            msgs.put(message(mine.get(i), all));
        }
        return K8Server.ok(new JSONObject().put("tsid", tsid).put("msgs", msgs));
    }

    /** comment/<mid>: the messages that answer it, oldest first. */
    static Object comments(K8Server.Request req) throws Exception {
        String mid = req.rest("/comment");
        JSONArray all = messages();
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length() && out.length() < req.intParam("num", 20); i++) {
            if (mid.equals(all.getJSONObject(i).optString("host"))) out.put(message(all.getJSONObject(i), all));
        }
        JSONArray posts = SocialApi.commentsOf(mid);
        for (int i = posts.length() - 1; i >= 0; i--) out.put(posted(posts.getJSONObject(i), all));
        return K8Server.ok(new JSONObject().put("mid", mid).put("comments", out));
    }

    static synchronized Object playCount(K8Server.Request req) throws Exception {
        int tsid = req.intParam("tsid", 0);
        if (program(tsid) == null) return K8Server.fail(2);
        PLAYS.put(String.valueOf(tsid), plays(String.valueOf(tsid)) + 1);
        String key = tsid + "/" + req.param("chapter");
        PLAYS.put(key, plays(key) + 1);
        return K8Server.ok(new JSONObject().put("tsid", tsid).put("count", plays(String.valueOf(tsid))));
    }

    /** recent=cid_tsid,...: each program as the history list shows it, in the order asked. */
    static Object recent(K8Server.Request req) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (String ct : K8Server.split(req.param("recent"))) {
            String[] parts = ct.split("_", -1);
            if (parts.length != 2) continue;
            JSONObject p;
            try {
                p = program(Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (p == null) continue;
            JSONObject ch = parts[0].trim().isEmpty() ? null : channel(Integer.parseInt(parts[0].trim()));
            list.put(item(p, ch, ch == null ? null : airing(ch, p.getInt("tsid"), now)));
        }
        return K8Server.ok(new JSONObject().put("svrtime", now).put("list", list));
    }

    // ---- favourites

    /** The device's temp uid: one per did, issued on first asking. */
    static synchronized JSONObject tempUid(String did) throws Exception {
        JSONObject uid = TEMP_UIDS.get(did);
        if (uid == null) {
            TEMP_UIDS.put(did, uid = new JSONObject().put("tmp_uid", "tmp" + UIDS.incrementAndGet())
                    .put("ctime", System.currentTimeMillis() / 1000));
        }
        return uid;
    }

    /** The signed-in user (SocialApi's session), else the temp uid. */
    static String owner(K8Server.Request req) {
        if (!req.param("session_id").isEmpty()) return user(req.param("session_id"));
        if (!req.param("tmp_uid").isEmpty()) return "t:" + req.param("tmp_uid");
        return null;
    }

    static String user(String session) {
        String uid = SocialApi.uidOf(session);
        return uid == null ? "s:" + session : "u:" + uid;
    }

    static LinkedHashMap<Integer, Long> favs(String owner) {
        LinkedHashMap<Integer, Long> f = FAVORITES.get(owner);
        if (f == null) FAVORITES.put(owner, f = new LinkedHashMap<Integer, Long>());
        return f;
    }

    static synchronized Object favoriteAdd(K8Server.Request req) throws Exception {
        String owner = owner(req);
        if (owner == null) return K8Server.fail(1001);
        for (String t : K8Server.split(req.param("tsids"))) {
            int tsid = Integer.parseInt(t.trim());
            if (program(tsid) == null) return K8Server.fail(2);
            favs(owner).remove(tsid);
            favs(owner).put(tsid, System.currentTimeMillis());
        }
        return K8Server.ok(new JSONObject().put("count", favs(owner).size()));
    }

    static synchronized Object favoriteDel(K8Server.Request req) throws Exception {
        String owner = owner(req);
        if (owner == null) return K8Server.fail(1001);
        for (String t : K8Server.split(req.param("tsids"))) favs(owner).remove(Integer.parseInt(t.trim()));
        return K8Server.ok(new JSONObject().put("count", favs(owner).size()));
    }

    /** list_new: favourites whose program has a new episode; list_others: the rest; newest added first. */
    static synchronized Object favorites(K8Server.Request req) throws Exception {
        String owner = owner(req);
        if (owner == null) return K8Server.fail(1001);
        List<Integer> tsids = new ArrayList<Integer>(favs(owner).keySet());
        java.util.Collections.reverse(tsids);
        JSONArray fresh = new JSONArray(), others = new JSONArray();
        for (int tsid : tsids) {
            JSONObject p = program(tsid);
            if (p != null) (hasNew(p) ? fresh : others).put(item(p, null, null));
        }
        // one page over new then others
        int size = Math.max(1, req.intParam("size", 40));
        int from = (Math.max(1, req.intParam("page", 1)) - 1) * size;
        JSONArray pageNew = K8Server.page(fresh, from, size);
        JSONArray pageOthers = K8Server.page(others, Math.max(0, from - fresh.length()), size - pageNew.length());
        return K8Server.ok(new JSONObject().put("svrtime", System.currentTimeMillis())
                .put("list_new", pageNew).put("list_others", pageOthers));
    }

    /** Moves the temp uid's favourites to the signed-in session. */
    static synchronized Object merge(K8Server.Request req) throws Exception {
        String tmp = req.param("tmp_uid"), session = req.param("session_id");
        if (session.isEmpty()) return K8Server.fail(1001);
        LinkedHashMap<Integer, Long> from = FAVORITES.remove("t:" + tmp);
        if (from != null && !tmp.isEmpty()) favs(user(session)).putAll(from);
        return K8Server.ok(new JSONObject().put("count", favs(user(session)).size()));
    }

    // ---- channels

    static Object channelDetail(K8Server.Request req) throws Exception {
        JSONObject ch = channel(req.intParam("cid", 0));
        if (ch == null) return K8Server.fail(2);
        long now = System.currentTimeMillis();
        JSONObject out = new JSONObject().put("cid", ch.getInt("cid")).put("name", ch.getString("name"))
                .put("icon", ch.optString("icon")).put("svrtime", now);
        List<JSONObject> today = slots(ch, LocalDate.now(TZ));
        for (int i = 0; i < today.size(); i++) {
            if (today.get(i).getLong("btime") <= now && now < today.get(i).getLong("etime")) {
                out.put("current", today.get(i));
                out.put("next", i + 1 < today.size() ? today.get(i + 1) : slots(ch, LocalDate.now(TZ).plusDays(1)).get(0));
            }
        }
        return K8Server.ok(out);
    }

    /** Replays: the channel's airings of today and yesterday that have ended, newest first, paged. */
    static Object channelReview(K8Server.Request req) throws Exception {
        JSONObject ch = channel(req.intParam("cid", 0));
        if (ch == null) return K8Server.fail(2);
        long now = System.currentTimeMillis();
        List<JSONObject> past = new ArrayList<JSONObject>(slots(ch, LocalDate.now(TZ).minusDays(1)));
        past.addAll(slots(ch, LocalDate.now(TZ)));
        JSONArray all = new JSONArray();
        for (int i = past.size() - 1; i >= 0; i--) {
            JSONObject s = past.get(i);
            JSONObject p = program(s.getInt("tsid"));
            if (s.getLong("etime") > now || p == null) continue;
            JSONObject o = item(p, ch, s);
            java.time.LocalDateTime b = java.time.LocalDateTime.ofEpochSecond(s.getLong("btime") / 1000, 0, TZ);
            o.put("descr", (s.optString("chapter") + " " + String.format("%02d-%02d %02d:%02d", b.getMonthValue(),
                    b.getDayOfMonth(), b.getHour(), b.getMinute())).trim());
            o.put("pstate", "回看");
            all.put(o);
        }
        int size = Math.max(1, req.intParam("size", 40));
        int page = Math.max(1, req.intParam("page", 1));
        return K8Server.ok(new JSONObject().put("svrtime", now).put("total", all.length())
                .put("list", K8Server.page(all, (page - 1) * size, size)));
    }

    // ---- sources

    /**
     * The episode's play source, of the program's src_type: 4 plays source_list (the media helper's file under
     * /media/video/<vid>.mp4), 1 opens the web page url (the program's src_page) in the app's browser.
     */
    static Object videoSrc(K8Server.Request req) throws Exception {
        JSONObject p = program(req.intParam("tsid", 0));
        int vid = req.intParam("vid", 0);
        JSONArray eps = p == null ? null : p.optJSONArray("episodes");
        for (int i = 0; eps != null && i < eps.length(); i++) {
            JSONObject e = eps.getJSONObject(i);
            if (e.optInt("vid") != vid) continue;
            String url = base(req) + "/media/video/" + vid + ".mp4";
            JSONObject src = new JSONObject().put("type", p.getInt("src_type")).put("chapter", e.optString("chapter"))
                    .put("url", p.has("src_page") ? base(req) + p.getString("src_page") : url)
                    .put("website", "k8").put("video_id", String.valueOf(vid)).put("logo", "")
                    .put("source_list", new JSONArray().put(new JSONObject().put("url", url).put("default", 1)));
            return K8Server.ok(new JSONObject().put("list", new JSONArray().put(src)));
        }
        return K8Server.fail(2);
    }
}
