/* Stand-in for the app's server: the social area's endpoints (see K8Server): sign-in by Sina/Tencent token,
 * sessions, binding, logout, user info and head image, @me messages, posting (msg/add), collected pictures,
 * picture combine/cut and the recommended-apps lists. All state is kept in memory, per user. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SocialApi {
    private SocialApi() {
    }

    /**
     * Messages posted with msg/add, in posting order (shared with RoomApi: tvs/<tsid>, comment/<mid>;
     * shape in /tmp/k8/social-store.txt). Synchronize on it when iterating.
     */
    static final List<JSONObject> threads = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** Users by uid: {uid, name, badge, gender, scount, c_time, m_time}. */
    static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** "type:openid" (1 Sina, 2 Tencent) of a signed-in or bound account -> uid. */
    static final Map<String, String> accounts = new HashMap<String, String>();
    /** Sina access token of a signed-in or bound account -> its Sina uid (openid), until end_session. */
    public static final Map<String, String> sinaTokens = java.util.Collections.synchronizedMap(new HashMap<String, String>());
    /** session_id -> uid. */
    static final Map<String, String> sessions = new HashMap<String, String>();
    /** uid -> collected pictures, newest first: {pic, cid, tsid, ctime (ms)}. */
    static final Map<String, List<JSONObject>> collections = new HashMap<String, List<JSONObject>>();
    /** uid -> newest @me mid the user has been given (msg/at from the top). */
    static final Map<String, Long> atRead = new HashMap<String, Long>();

    /** A user's picture cloud holds this many; one more answers 1008. */
    static final int MAX_COLLECTED = 200;
    /** Snapshots are cut on this grid (ms): shell_config's imgsvr.select_range.interval, TakeSnapshotAct's page spacing. */
    static final long CUT_INTERVAL = 1000;

    private static long nextUid = 10000;
    private static long nextMid = 1000;

    static void register(K8Server s) {
        s.route("/login/session", req -> {
            String uid = uidOf(req.param("session_id"));
            return K8Server.ok(new JSONObject().put("verify", uid != null)
                    .put("cs_key", uid == null ? "" : Integer.toHexString((uid + req.param("session_id")).hashCode())));
        });
        s.route("/login/oauth2", req -> login(req.param("access_token"), req.param("openid"), req.intParam("type", 0)));
        s.route("/login/bind", SocialApi::bind);
        s.route("/logout", req -> {
            synchronized (sessions) {
                if (sessions.remove(req.param("session_id")) == null) return K8Server.fail(1001);
            }
            return K8Server.ok(null);
        });
        // Sina's account/end_session: the token's user ({id}), or {error} for an unknown token.
        s.route("/2/account/end_session.json", req -> {
            synchronized (users) {
                String id = sinaTokens.remove(req.param("access_token"));
                return id == null ? new JSONObject().put("error", "invalid_access_token").put("error_code", 21332)
                        : new JSONObject().put("id", id);
            }
        });
        s.route("/user/info", req -> {
            String uid = uidOf(req.param("session_id"));
            return uid == null ? K8Server.fail(1001) : K8Server.ok(new JSONObject().put("user", user(uid)));
        });
        s.route("/user/verify", req -> {
            boolean found = false;
            synchronized (users) {
                for (JSONObject u : users.values()) found |= u.optString("name").equals(req.param("name"));
            }
            return K8Server.ok(new JSONObject().put("verity", String.valueOf(found)));
        });
        s.route("/account/img", req -> {
            JSONObject u = user(req.param("uid"));
            if (u == null) return K8Server.fail(10003);
            K8Server.Reply r = new K8Server.Reply();
            r.type = "image/png";
            int side = req.intParam("type", 1) == 1 ? 96 : 48;
            r.body = GuideApi.png(side, side, 0xFF000000 | (u.optString("uid").hashCode() & 0xFFFFFF));
            return r;
        });
        s.route("/msg/at", SocialApi::atMe);
        s.route("/msg/add", SocialApi::add);
        s.route("/msg/unread", req -> {
            String uid = uidOf(req.param("session_id"));
            if (uid == null) return K8Server.fail(1001);
            long refer = Math.max(mid(req.param("refer_mid")), atRead.containsKey(uid) ? atRead.get(uid) : 0);
            int at = 0, plaza = 0;
            synchronized (threads) {
                for (JSONObject m : threads) {
                    if (mid(m.optString("mid")) <= refer) continue;
                    if (isAtMe(m, uid)) at++;
                    if (!m.optString("uid").equals(uid)) plaza++;
                }
            }
            return K8Server.ok(new JSONObject().put("at_unread_num", at).put("plaza_unread_num", plaza));
        });
        s.route("/img/collection", SocialApi::collection);
        s.route("/img/collect", req -> {
            String uid = uidOf(req.param("session_id"));
            if (uid == null) return K8Server.fail(1001);
            String pic = req.param("pic");
            if (pic.isEmpty()) return K8Server.fail(-2);
            List<JSONObject> list = collected(uid);
            synchronized (list) {
                for (JSONObject p : list) if (p.optString("pic").equals(pic)) return K8Server.ok(p);
                if (list.size() >= MAX_COLLECTED) return K8Server.fail(1008);
                JSONObject p = new JSONObject().put("pic", pic).put("cid", req.intParam("cid", 0))
                        .put("tsid", req.intParam("tsid", 0)).put("ctime", System.currentTimeMillis());
                list.add(0, p);
                return K8Server.ok(p);
            }
        });
        s.route("/img/collect/cancel", req -> {
            String uid = uidOf(req.param("session_id"));
            if (uid == null) return K8Server.fail(1001);
            List<JSONObject> list = collected(uid);
            synchronized (list) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).optString("pic").equals(req.param("pic"))) {
                        list.remove(i);
                        return K8Server.ok(null);
                    }
                }
            }
            return K8Server.fail(-1);
        });
        s.route("/img/combine", req -> {
            // pic_ids comes once per picture (or as one comma list).
            List<String> ids = new ArrayList<String>();
            for (String v : req.params("pic_ids")) for (String id : v.split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
            if (ids.isEmpty()) return K8Server.fail(-2);
            return K8Server.ok(new JSONObject().put("pic_id", "combine_" + String.join("_", ids)));
        });
        s.route("/img/cut", req -> {
            // The frame at time (the device's clock plus the offsets) can be cut once it has been on air.
            long at = Long.parseLong(req.param("time").isEmpty() ? "0" : req.param("time"));
            long now = System.currentTimeMillis() + Long.parseLong(req.param("server_offset").isEmpty() ? "0" : req.param("server_offset"));
            if (req.intParam("cid", 0) <= 0) return K8Server.fail(-3);
            if (at > now) return new JSONObject().put("ret", 1004).put("data", new JSONObject().put("delay", at - now));
            return K8Server.ok(new JSONObject().put("pic_id", req.param("cid") + "_" + (at / CUT_INTERVAL * CUT_INTERVAL)));
        });
        s.route("/appstore/list", req -> K8Server.ok(new JSONObject().put("list", K8Server.page(apps(req), 0, 4))));
        s.route("/appstore/list/more", req -> K8Server.ok(new JSONObject().put("list", apps(req))));
        // appstore/apk/<pkg_name>.apk: a listed app's package file (a few bytes naming it; nothing checks them).
        s.route("/appstore/apk", req -> {
            JSONArray list = apps(req);
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                if (req.rest("/appstore/apk").equals(app.getString("pkg_name") + ".apk")) {
                    K8Server.Reply r = new K8Server.Reply();
                    r.type = "application/vnd.android.package-archive";
                    r.body = ("apk " + app.getString("pkg_name") + " " + app.getInt("version")).getBytes("UTF-8");
                    return r;
                }
            }
            return null;
        });
    }

    /** The recommended apps, their urls on this server made absolute. */
    private static JSONArray apps(K8Server.Request req) throws Exception {
        JSONArray list = ((JSONObject) K8Server.data("apps.json")).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            if (app.getString("url").startsWith("/")) app.put("url", GuideApi.base(req) + app.getString("url"));
        }
        return list;
    }

    /** The user of a live session, or null. */
    static String uidOf(String sessionId) {
        synchronized (sessions) {
            return sessionId == null ? null : sessions.get(sessionId);
        }
    }

    static JSONObject user(String uid) {
        synchronized (users) {
            return users.get(uid);
        }
    }

    /** Threads and replies of a program (tvs/<tsid>), newest first. */
    static JSONArray threadsOf(String tsid) {
        JSONArray out = new JSONArray();
        synchronized (threads) {
            for (int i = threads.size() - 1; i >= 0; i--) {
                if (threads.get(i).optString("tsid").equals(tsid)) out.put(threads.get(i));
            }
        }
        return out;
    }

    /** Comments on a message (comment/<mid>), newest first. */
    static JSONArray commentsOf(String mid) {
        JSONArray out = new JSONArray();
        synchronized (threads) {
            for (int i = threads.size() - 1; i >= 0; i--) {
                JSONObject m = threads.get(i);
                if (!mid.isEmpty() && m.optString("tmid").equals(mid)) out.put(m);
            }
        }
        return out;
    }

    private static Object login(String token, String openid, int type) throws Exception {
        if (token.isEmpty() || openid.isEmpty() || (type != 1 && type != 2)) return K8Server.fail(1002);
        String uid;
        synchronized (users) {
            uid = accounts.get(type + ":" + openid);
            if (uid == null) {
                uid = String.valueOf(++nextUid);
                long now = System.currentTimeMillis() / 1000;
                users.put(uid, new JSONObject().put("uid", uid).put("name", (type == 1 ? "新浪" : "腾讯") + openid)
                        .put("badge", 0).put("gender", 0).put("scount", 0).put("c_time", now).put("m_time", now));
                accounts.put(type + ":" + openid, uid);
            }
            if (type == 1) sinaTokens.put(token, openid);
        }
        return session(uid);
    }

    private static JSONObject session(String uid) throws Exception {
        String sid = UUID.randomUUID().toString().replace("-", "");
        synchronized (sessions) {
            sessions.put(sid, uid);
        }
        return K8Server.ok(new JSONObject().put("session_id", sid).put("user", user(uid)));
    }

    /** Binds a Sina (user_type 2) or Tencent (3) account to the session's user. */
    private static Object bind(K8Server.Request req) throws Exception {
        String uid = uidOf(req.param("session_id"));
        if (uid == null) return K8Server.fail(1001);
        int type = req.intParam("user_type", 0) - 1;
        if (req.param("access_token").isEmpty() || req.param("openid").isEmpty() || (type != 1 && type != 2)) {
            return K8Server.fail(1002);
        }
        synchronized (users) {
            String other = accounts.get(type + ":" + req.param("openid"));
            if (other != null && !other.equals(uid)) return K8Server.fail(1005);
            accounts.put(type + ":" + req.param("openid"), uid);
            if (type == 1) sinaTokens.put(req.param("access_token"), req.param("openid"));
        }
        return K8Server.ok(new JSONObject().put("session_id", req.param("session_id")).put("user", user(uid)));
    }

    private static long mid(String mid) {
        try {
            return Long.parseLong(mid.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Someone else's message that replies to one of uid's or names "@<uid's name>". */
    private static boolean isAtMe(JSONObject m, String uid) {
        if (m.optString("uid").equals(uid)) return false;
        JSONObject host = m.optJSONObject("host");
        if (host != null && uid.equals(host.optString("uid"))) return true;
        synchronized (threads) {
            for (JSONObject t : threads) {
                if (!m.optString("tmid").isEmpty() && t.optString("mid").equals(m.optString("tmid"))) {
                    if (t.optString("uid").equals(uid)) return true;
                }
            }
        }
        JSONObject u = user(uid);
        return u != null && m.optString("msg").contains("@" + u.optString("name"));
    }

    /** op_type 0: the newest num; 1: the num older than refer_mid. Newest first. */
    private static Object atMe(K8Server.Request req) throws Exception {
        String uid = uidOf(req.param("session_id"));
        if (uid == null) return K8Server.fail(1001);
        List<JSONObject> mine = new ArrayList<JSONObject>();
        synchronized (threads) {
            for (int i = threads.size() - 1; i >= 0; i--) if (isAtMe(threads.get(i), uid)) mine.add(threads.get(i));
        }
        long refer = mid(req.param("refer_mid"));
        boolean older = req.intParam("op_type", 0) == 1;
        JSONArray msgs = new JSONArray();
        int newer = 0;
        for (JSONObject m : mine) {
            long id = mid(m.optString("mid"));
            if (refer > 0 && id > refer) newer++;
            if (older && refer > 0 && id >= refer) continue;
            if (msgs.length() < req.intParam("num", 40)) msgs.put(m);
        }
        if (!older && !mine.isEmpty()) atRead.put(uid, mid(mine.get(0).optString("mid")));
        return K8Server.ok(new JSONObject().put("total", mine.size()).put("msgs", msgs)).put("refer_num", newer);
    }

    /** Stores a new thread (no tmid) or a reply to tmid. */
    private static Object add(K8Server.Request req) throws Exception {
        String uid = uidOf(req.param("session_id"));
        if (uid == null) return K8Server.fail(1001);
        String text = req.param("msg").trim();
        if (text.isEmpty() || text.length() > 100) return K8Server.fail(-1);
        if (req.intParam("cid", 0) <= 0 && req.param("tmid").isEmpty()) return K8Server.fail(-3);
        String tmid = req.param("tmid");
        JSONObject parent = null, last = null, host = new JSONObject();
        synchronized (threads) {
            for (int i = threads.size() - 1; i >= 0; i--) {
                JSONObject t = threads.get(i);
                if (last == null && t.optString("uid").equals(uid)) last = t;
                if (!tmid.isEmpty() && t.optString("mid").equals(tmid)) parent = t;
            }
            // The same text again on the same message, straight after: too frequent.
            if (last != null && text.equals(last.optString("msg")) && tmid.equals(last.optString("tmid"))) {
                return K8Server.fail(1007);
            }
            if (parent != null) {
                parent.put("rcount", parent.optInt("rcount") + 1);
                JSONObject ph = parent.optJSONObject("host");
                host = ph == null || ph.length() == 0 ? new JSONObject(parent, names(parent, "host")) : ph;
            }
            JSONObject u = user(uid);
            long ctime = System.currentTimeMillis();
            JSONObject m = new JSONObject().put("mid", String.valueOf(++nextMid)).put("tmid", tmid)
                    .put("tsid", String.valueOf(req.intParam("tsid", 0))).put("cid", String.valueOf(req.intParam("cid", 0)))
                    .put("pid", String.valueOf(req.intParam("pid", 0))).put("uid", uid).put("name", u.optString("name"))
                    .put("msg", text).put("pic", req.param("pic")).put("ctime", String.valueOf(ctime))
                    .put("channel", parent == null ? "" : parent.optString("channel"))
                    .put("program", parent == null ? "" : parent.optString("program"))
                    .put("pub_type", req.intParam("pub_type", 1)).put("rcount", 0).put("host", host);
            threads.add(m);
            return K8Server.ok(new JSONObject().put("mid", m.getString("mid")).put("ctime", m.getString("ctime")));
        }
    }

    private static String[] names(JSONObject o, String except) {
        List<String> out = new ArrayList<String>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals(except)) out.add(k);
        }
        return out.toArray(new String[0]);
    }

    private static List<JSONObject> collected(String uid) {
        synchronized (collections) {
            List<JSONObject> list = collections.get(uid);
            if (list == null) collections.put(uid, list = new ArrayList<JSONObject>());
            return list;
        }
    }

    /** op_type 0: the newest num; 1: the num after refer_pic. */
    private static Object collection(K8Server.Request req) throws Exception {
        String uid = uidOf(req.param("session_id"));
        if (uid == null) return K8Server.fail(1001);
        List<JSONObject> list = collected(uid);
        JSONArray pics;
        synchronized (list) {
            int from = 0;
            if (req.intParam("op_type", 0) == 1) {
                for (int i = 0; i < list.size(); i++) if (list.get(i).optString("pic").equals(req.param("refer_pic"))) from = i + 1;
            }
            pics = K8Server.page(new JSONArray(list), from, req.intParam("num", 40));
            return K8Server.ok(new JSONObject().put("total", list.size()).put("pics", pics));
        }
    }

}
