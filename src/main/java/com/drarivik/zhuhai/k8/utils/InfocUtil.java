/*
 * Sends analytics events to a reporting server over HTTP GET, off the caller's thread. Each public
 * report_ method queues a task on a shared two-thread pool and returns at once. The task builds
 * its own list of name/value pairs from the arguments and hands it to attachmentParams, which
 * appends device, user and app fields. It then calls request or request2, which turn the list into
 * a query string through params2String and NameValuePair.toString and count the send as sent only
 * when the reply is "OK". Failures are only logged; callers never learn the outcome.
 */
package com.drarivik.zhuhai.k8.utils;

import android.app.Activity;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.model.KLocation;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;

/**
 * Holds no instance state. Every member is static, so the pool and the application reference are
 * shared by all reports in the process.
 */
public class InfocUtil {

    private static final String TAG = "K8_Report";

    private static final long mMinReportInterval = 4 * 60 * 60 * 1000;

    /**
     * Two worker threads serve every report, so at most two requests are in flight at once. The
     * rest wait in the pool's unbounded queue. Because two workers pull from that queue, two
     * reports submitted one after the other can reach the server in either order.
     */
    private static final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    /**
     * Resolved once, when the class is first initialised. Each task later reads preferences, the
     * app GUID and the first-startup flag through this reference from a worker thread.
     */
    private static final MyApplication mApp = MyApplication.Instance();

    /**
     * Queues the startup event and returns immediately. The first-startup check, the device GUID
     * and all network work happen later, on a pool thread.
     */
    public static void report_startup(final int launchType) {
        // The Future returned by submit is dropped. Anything that escapes run would therefore go
        // unseen, which is why every path inside is wrapped in try/catch.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // init ends up 0 when isFirstStartup is true and 1 otherwise. The flag is read
                    // when the task runs, not when report_startup was called, so a change made in
                    // between is what gets sent.
                    int init = 1;// 0-第一次激活，1-非第一次激活
                    if (mApp.isFirstStartup()) {
                        init = 0;
                    } else {
                        init = 1;
                    }
                    // A GUID of exactly 32 characters is sent as an empty bug_did; any other
                    // length is sent unchanged. For example, a 32-character value becomes "" while
                    // a 36-character one goes out whole. If getGUID returned null, length() would
                    // throw a NullPointerException, the last catch would log it, and nothing would
                    // be sent.
                    String error_did = PhoneUtil.Device.getGUID();
                    if (error_did.length() == 32)
                        error_did = "";

                    // The list is created inside the task, so the two workers never share one.
                    // attachmentParams can append to it without locking.
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("init", init));
                    params.add(new NameValuePair("bug_did", error_did));
                    // launchType is an int, so it boxes to Integer and picks the Integer
                    // constructor of NameValuePair.
                    params.add(new NameValuePair("launch_type", launchType));

                    // attachmentParams adds its common fields to this same list, after the three
                    // event fields, and the list it returns is ignored. This call must come before
                    // request2, or the query would carry only the event fields.
                    attachmentParams("k8_startup", params);

                    // request2 sends to URL_INFOC2. A false result means the request completed but
                    // the reply body was not "OK", compared ignoring case.
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report startup success");
                    } else {
                        KLog.w(TAG, "report startup failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report startup failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report startup failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report video_play result failed", e);
                }
            }
        });
    }

    // 截图统计
    public static void report_snapshot_result(final int area_offset, final int first_p_t, final int all_p_t,
            final int err_p, final int cid, final int screen, final int p_cnt) {
        // Sends seven integer snapshot measurements under the action k8_snapshot_result. This is
        // one of the events sent through request, to URL_INFOC, rather than request2.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("area_offset", area_offset));
                    params.add(new NameValuePair("first_p_t", first_p_t));
                    params.add(new NameValuePair("all_p_t", all_p_t));
                    params.add(new NameValuePair("err_p", err_p));
                    params.add(new NameValuePair("cid", cid));
                    params.add(new NameValuePair("screen", screen));
                    params.add(new NameValuePair("p_cnt", p_cnt));

                    attachmentParams("k8_snapshot_result", params);
                    // request differs from request2 only in the base URL. A false result here
                    // likewise means the reply was something other than "OK".
                    boolean isSuccess = request(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report snapshot result success");
                    } else {
                        KLog.w(TAG, "report snapshot result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report snapshot result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report snapshot result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report video_play result failed", e);
                }
            }
        });
    }

    // 点播直播秒播上报，已废弃
    @Deprecated
    public static void report_video_play(final int ret, final long ret_delay, final String url, final int video_type) {
        // ret_delay is a long, so it takes the Long constructor and is sent under the key ret_t,
        // not under its parameter name. A null url is sent as an empty value.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("ret", ret));
                    params.add(new NameValuePair("ret_t", ret_delay));
                    params.add(new NameValuePair("url", url));
                    params.add(new NameValuePair("video_type", video_type));

                    // The action name k8_video_play is shared with report_video_play_new. On the
                    // server the two events can only be told apart by their fields: ret, ret_t and
                    // video_type here, against url_type, cid and tsid there.
                    attachmentParams("k8_video_play", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report video_play result success");
                    } else {
                        KLog.w(TAG, "report video_play result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report video_play result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report video_play result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report video_play result failed", e);
                }
            }
        });
    }

    // 点播直播秒播上报
    /**
     * 点播直播秒播心跳上报
     * 
     * @param url
     *            点播：vurl 直播：curl
     * @url_type 0-点播,1-直播
     * @cid 频道id
     * @tsid 台站id
     */
    public static void report_video_play_new(final String url, final int url_type, final int cid, final int tsid) {
        // Sends url, url_type, cid and tsid under the action k8_video_play through request2. A
        // null url becomes an empty value, not the text null.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("url", url));
                    params.add(new NameValuePair("url_type", url_type));
                    params.add(new NameValuePair("cid", cid));
                    params.add(new NameValuePair("tsid", tsid));

                    // The action is the same one used by report_video_play, so both events land on
                    // URL_INFOC2 under one action name.
                    attachmentParams("k8_video_play", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report video_play_new result success");
                    } else {
                        KLog.w(TAG, "report video_play_new result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report video_play_new result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report video_play_new result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report video_play_new result failed", e);
                }
            }
        });
    }

    // 点击选集事件
    /**
     * 
     * @param url
     *            点播url
     * @param url_type
     *            0-点播 1-直播
     * @param tsid
     *            tsid
     * @param video_id
     *            视频ID
     * @param chapter
     *            章节名
     * @param layout
     *            视频未完结 1-连续剧，0-综艺。 视频已完结为0
     * @param recommend_type
     *            转换类型：0-相关推荐 1-站内推荐
     * @param btn_type
     *            点击类型: 1-快进 2-正常
     */
    public static void report_video_ondemand(final String url, final int url_type, final int tsid, final String website,
            final String video_id, final String chapter, final Integer layout, final Integer recommend_type,
            final Integer btn_type) {
        // layout, recommend_type and btn_type are boxed Integers and may be null. The Integer
        // constructor turns null into an empty value, so a null layout goes out as "layout=". Null
        // strings among the other arguments are treated the same way.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("url", url));
                    params.add(new NameValuePair("url_type", url_type));
                    params.add(new NameValuePair("tsid", tsid));
                    params.add(new NameValuePair("website", website));
                    params.add(new NameValuePair("video_id", video_id));
                    params.add(new NameValuePair("chapter", chapter));
                    params.add(new NameValuePair("layout", layout));
                    params.add(new NameValuePair("recommend_type", recommend_type));
                    params.add(new NameValuePair("btn_type", btn_type));

                    // All nine event fields are added before this call, so they come first in the
                    // query and the common fields follow.
                    attachmentParams("k8_video_ondemand", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report video_ondemand result success");
                    } else {
                        KLog.w(TAG, "report video_ondemand result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report video_ondemand result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report video_ondemand result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report video_ondemand result failed", e);
                }
            }
        });
    }

    // 点播播放器错误事件上报
    /**
     * 
     * @param err_code
     *            错误码
     * @param url
     *            点播vurl，直播curl
     * @param ret_delay
     *            加载耗时
     * @param reference_url
     *            refer
     * @param url_type
     *            0-点播 1-直播
     * @param play_duration
     *            播放时长（点播
     * @param tsid
     *            tsid
     * @param website
     *            website
     * @param video_id
     *            视频ID
     */
    public static void report_player_error(final int err_code, final String url, final int ret_delay,
            final String reference_url, final int url_type, final int play_duration, final int tsid,
            final String website, final String video_id) {
        // Several keys differ from the parameter names: ret_delay is sent as req_t, reference_url
        // as refer_url and play_duration as p_time. The event goes through request, to URL_INFOC.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("err_code", err_code));
                    params.add(new NameValuePair("url", url));
                    params.add(new NameValuePair("req_t", ret_delay));
                    // reference_url is a URL carried inside a query value. NameValuePair.toString
                    // percent-encodes it, so its own '&', '=' and '?' do not split the outer
                    // query.
                    params.add(new NameValuePair("refer_url", reference_url));
                    params.add(new NameValuePair("url_type", url_type));
                    params.add(new NameValuePair("p_time", play_duration)); // 播放时长（点播
                    params.add(new NameValuePair("tsid", tsid));
                    params.add(new NameValuePair("website", website));
                    params.add(new NameValuePair("video_id", video_id));

                    attachmentParams("k8_player_error", params);
                    boolean isSuccess = request(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report player_error result success");
                    } else {
                        KLog.w(TAG, "report player_error result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report player_error result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report player_error result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report player_error result failed", e);
                }
            }
        });
    }

    // 推荐位点击上报
    /**
     * 
     * @param cid
     *            频道id
     * @param tsid
     *            台站id
     * @param pid
     *            节目id
     * @param top
     *            是否置顶 0-否 1-是
     * @param top_time
     *            置顶事件
     * @param position
     *            1-推荐位 2-主内容区 3-自荐区
     */
    public static void report_recommend_click(final int cid, final int tsid, final int pid, final int top,
            final int top_time, final int position) {
        // Sends six integer fields under k8_recommend_click through request, to URL_INFOC.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("cid", cid));
                    params.add(new NameValuePair("tsid", tsid));
                    params.add(new NameValuePair("pid", pid));
                    params.add(new NameValuePair("top", top));
                    params.add(new NameValuePair("top_time", top_time));
                    params.add(new NameValuePair("position", position));

                    attachmentParams("k8_recommend_click", params);
                    boolean isSuccess = request(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report recommend_click result success");
                    } else {
                        KLog.w(TAG, "report recommend_click result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report recommend_click result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report recommend_click result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report recommend_click result failed", e);
                }
            }
        });
    }

    // 登录事件上报
    /**
     * 
     * @param ret
     *            返回码
     * @param resp_txt
     *            返回值
     * @param login_t
     *            点击登录的时间戳
     * @param cost_t
     *            次消耗的时间
     */
    public static void report_login(final int ret, final String resp_txt, final long login_t, final int cost_t) {
        // login_t is a long and takes the Long constructor, while cost_t is an int and takes the
        // Integer one. A null resp_txt is sent empty. The event goes through request.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("ret", ret));
                    params.add(new NameValuePair("resp_txt", resp_txt));
                    params.add(new NameValuePair("login_t", login_t));
                    params.add(new NameValuePair("cost_t", cost_t));

                    attachmentParams("k8_login", params);
                    boolean isSuccess = request(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report report_login result success");
                    } else {
                        KLog.w(TAG, "report report_login result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report report_login result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report report_login result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report report_login result failed", e);
                }
            }
        });
    }

    // 广告点击上报
    /**
     * 
     * @param ad_id
     *            广告id
     * @param tsid
     *            webid
     * @param action
     *            1-新开页面 2-内置窗口打开 3-内部执行javascript 4-内部类交互
     */
    public static void report_ad_click(final int ad_id, final int tsid, final int action) {
        // Sends ad_id, tsid and action under k8_ad_click through request, to URL_INFOC.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("ad_id", ad_id));
                    params.add(new NameValuePair("tsid", tsid));
                    params.add(new NameValuePair("action", action));

                    attachmentParams("k8_ad_click", params);
                    boolean isSuccess = request(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report report_login result success");
                    } else {
                        KLog.w(TAG, "report report_login result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report report_login result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report report_login result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report report_login result failed", e);
                }
            }
        });
    }

    // 通知接收事件上报
    /**
     * 
     * @param msg_sha1
     *            消息的sha1（后台传来的id 32位）。
     * @param is_private
     *            0-公告 1-私信
     * @param is_fore
     *            发送消息时候k8 app状态 kmaio内部状态
     */
    public static void report_notify_received(final String msg_sha1, final int is_private, final int is_fore) {
        // The msg_sha1 argument is sent under the key msg_id. report_notify_launch uses the same
        // key for the same argument.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("msg_id", msg_sha1));
                    params.add(new NameValuePair("is_private", is_private));
                    params.add(new NameValuePair("is_fore", is_fore));

                    attachmentParams("k8_notify_received", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_received result success");
                    } else {
                        KLog.w(TAG, "report notify_received result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_received result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_received result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_received result failed", e);
                }
            }
        });
    }

    // 通知点击事件上报
    /**
     * 
     * @param msg_sha1
     *            消息的sha1（后台传来的id 32位）。
     * @param is_private
     *            0-公告 1-私信
     */
    public static void report_notify_launch(final String msg_sha1, final int is_private) {
        // Uses the msg_id and is_private keys in the same form as report_notify_received, under
        // the action k8_notify_launch.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("msg_id", msg_sha1));
                    params.add(new NameValuePair("is_private", is_private));

                    attachmentParams("k8_notify_launch", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_launch result success");
                    } else {
                        KLog.w(TAG, "report notify_launch result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_launch result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_launch result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_launch result failed", e);
                }
            }
        });
    }

    // 通知改变事件上报
    /**
     * 
     * @param remindOfCommend
     *            节目推荐 0-不接收 1-接收
     * @param remindOfReply
     *            @消息
     */
    public static void report_notify_changed(final int remindOfCommend, final int remindOfReply) {
        // The two settings are sent as program_msg and at_msg, under the action k8_notify_change
        // (not "changed").
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("program_msg", remindOfCommend));
                    params.add(new NameValuePair("at_msg", remindOfReply));

                    attachmentParams("k8_notify_change", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 应用商店点击行为上报
    /**
     * 
     * @param category_id
     *            应用ID
     */
    public static void report_category_click(final int category_id) {
        // Sends a single category_id under k8_category_click through request2.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("category_id", category_id));

                    attachmentParams("k8_category_click", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 点击置顶或者tag频道的时候上报
    /**
     * 
     * @param top_type
     *            点击内容的类型 0-置顶 1-tag
     * @param tsid
     *            tag 频道id
     */
    public static void report_top_click(final int top_type, final int tsid) {
        // Sends top_type and tsid under k8_top_click through request2.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("top_type", top_type));
                    params.add(new NameValuePair("tsid", tsid));

                    attachmentParams("k8_top_click", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 应用商店自荐区事件上报
    /**
     * 
     * @param recommend_type
     *            1-相关推荐，2-站内推荐
     * @param tsid
     *            应用tsid
     * @param category_id
     *            主应用ID
     * @param position
     *            推荐应用在列表中的位置编号
     * @param recommend_pos
     *            0-右侧大图，1-左侧缩略，2-右侧缩略
     */
    public static void report_category_recommend(final int recommend_type, final int tsid, final int category_id,
            final int position, final int recommend_pos) {
        // Sends five integer fields under k8_category_recommend. The key recommend_type is also
        // used by report_video_ondemand under a different action.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("recommend_type", recommend_type));
                    params.add(new NameValuePair("tsid", tsid));
                    params.add(new NameValuePair("category_id", category_id));
                    params.add(new NameValuePair("position", position));
                    params.add(new NameValuePair("recommend_pos", recommend_pos));

                    attachmentParams("k8_category_recommend", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 订阅设置项的点击上报
    /**
     * 
     * @param tsid
     *            点击tag的id
     */
    public static void report_set_click(final int tsid) {
        // Sends only tsid under k8_set_click; the rest of the query comes from attachmentParams.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("tsid", tsid));

                    attachmentParams("k8_set_click", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 最近播放列表上报
    /**
     * 
     * @param tsid
     *            点击tsid
     * @param list_type
     *            0-最近播放 1-搜索列表
     */
    public static void report_play_list_click(final int tsid, final int list_type) {
        // The action is k8_played_list_click, which is worded differently from the method name.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("tsid", tsid));
                    params.add(new NameValuePair("list_type", list_type));

                    attachmentParams("k8_played_list_click", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 应用推荐事件上报
    /**
     * 
     * @param postype
     *            0-重要更新
     * @param appname
     *            包名
     * @param itemindex
     *            位置
     * @param clickresult
     *            =0就是点击，=1就是展现
     */
    public static void report_app_recommend(final int postype, final String appname, final int itemindex,
            final int clickresult) {
        // appname is the only string field here; null is sent as an empty value. The other three
        // fields box to Integer.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("postype", postype));
                    params.add(new NameValuePair("appname", appname));
                    params.add(new NameValuePair("itemindex", itemindex));
                    params.add(new NameValuePair("clickresult", clickresult));

                    attachmentParams("k8_app_recommend", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 透传字符串
    public static void report_friend_list(final String fname) {
        // fname is passed through as given, under the action k8_friend_click. Encoding happens
        // only when the query is built.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("fname", fname));

                    attachmentParams("k8_friend_click", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 开始搜索事件上报
    /**
     * 
     * @param leleavetype
     *            默认为0
     */
    public static void report_begin_search(final int leleavetype) {
        // Sends leleavetype, with the key spelled exactly as written, under k8_begin_search.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("leleavetype", leleavetype));

                    attachmentParams("k8_begin_search", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 搜索命中事件上报
    /**
     * 
     * @param searchword
     *            搜索词
     * @param itemindex
     *            位置索引
     * @param itemname
     *            名称
     * @param itemtype
     *            类型
     */
    public static void report_search_click(final String searchword, final int itemindex, final String itemname,
            final int itemtype) {
        // searchword and itemname are free text, so their encoding matters. For example, "a b&c"
        // becomes "a+b%26c", which keeps the '&' from being read as a parameter separator.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("searchword", searchword));
                    params.add(new NameValuePair("itemindex", itemindex));
                    params.add(new NameValuePair("itemname", itemname));
                    params.add(new NameValuePair("itemtype", itemtype));

                    attachmentParams("k8_search_click", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 搜索关键词上报
    /**
     * 
     * @param searchword
     *            搜索词
     * @param tvscount
     *            匹配到台站个数
     * @param vidoecount
     *            匹配到视频量
     * @param webcount
     *            匹配到网页量
     */
    public static void report_svr_search(final String searchword, final int tvscount, final int vidoecount,
            final int webcount) {
        // Sends the search word plus three counts under k8_svr_search. The key vidoecount is
        // spelled as written and must match what the server expects.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("searchword", searchword));
                    params.add(new NameValuePair("tvscount", tvscount));
                    params.add(new NameValuePair("vidoecount", vidoecount));
                    params.add(new NameValuePair("webcount", webcount));

                    attachmentParams("k8_svr_search", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 标签点击行为上报
    /**
     * 
     * @param tagname
     *            标签名称
     * @param tsid
     *            tag频道id
     */
    public static void report_tag_click(final String tagname, final int tsid) {
        // tagname is sent under the key tag_name, together with tsid, as k8_tag_click.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("tag_name", tagname));
                    params.add(new NameValuePair("tsid", tsid));

                    attachmentParams("k8_tag_click", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // eula协议上报
    /**
     * 用户选择同意或者不同意上报
     * 
     * @param result
     *            0-不同意 1-同意
     */
    public static void report_treaty_click(final int result, final Activity activity) {
        // The choice is sent as user_click under the action k8_eula_show. The activity reference
        // is captured by the task and held until it has run.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("user_click", result));

                    attachmentParams("k8_eula_show", params);
                    boolean isSuccess = request2(params);
                    // finish() runs in the finally block, so the activity closes only once the
                    // report attempt is over, whether it succeeded, failed or threw. Only a result
                    // of 0 closes it.
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } finally {
                    // finish() is called on a pool thread, not the main thread. When result is 0
                    // and activity is null, the NullPointerException comes from the finally block,
                    // outside every catch. It ends up in the dropped Future and is never logged.
                    if (result == 0) {
                        activity.finish();
                    }
                }
            }
        });
    }

    // Pop弹窗显示
    /**
     * 
     * @param popId
     *            弹窗id
     */
    public static void report_pop_show(final String popId) {
        // popId is a string and is sent as pop_id under k8_pop_show.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("pop_id", popId));

                    attachmentParams("k8_pop_show", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report notify_changed result success");
                    } else {
                        KLog.w(TAG, "report notify_changed result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report notify_changed result failed", e);
                }
            }
        });
    }

    // 从邮箱app跳转到k8app
    /**
     * 
     * @param src
     *            点击来源 1-互动 2-访客 3-第一访客 4-我的
     */
    public static void report_kmob(final int src) {
        // Sends src under the action k8_click_kmob through request2.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("src", src));

                    attachmentParams("k8_click_kmob", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report k8_click_kmob result success");
                    } else {
                        KLog.w(TAG, "report k8_click_kmob result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report k8_click_kmob result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report k8_click_kmob result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report k8_click_kmob result failed", e);
                }
            }
        });
    }

    // 自荐区推荐上报
    /**
     * 
     * @param cid
     *            点击推荐的频道id
     */
    public static void report_channel(final int cid) {
        // Sends cid under the action k8_channel_recommend, which differs from the method name.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("cid", cid));

                    attachmentParams("k8_channel_recommend", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report k8_channel_recommend result success");
                    } else {
                        KLog.w(TAG, "report k8_channel_recommend result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report k8_channel_recommend result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report k8_channel_recommend result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report k8_channel_recommend result failed", e);
                }
            }
        });
    }

    // 进入上海上报
    public static void report_enter_shanghai() {
        // The list starts empty, so the query holds only the fields added by attachmentParams,
        // with actionname first.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    attachmentParams("k8_enter_shanghai", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report k8_enter_shanghai result success");
                    } else {
                        KLog.w(TAG, "report k8_enter_shanghai result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report k8_enter_shanghai result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report k8_enter_shanghai result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report k8_enter_shanghai result failed", e);
                }
            }
        });
    }

    // 上海电视台上报
    /**
     * 
     * @param tsid
     *            上海电视台的tsid
     * @param category_id
     *            导航栏目id
     * @param is_top
     *            0-顶部 1-非顶部
     */
    public static void report_shanghai_tvs(final int tsid, final int category_id, final int is_top) {
        // Sends tsid, category_id and is_top under k8_shanghai_tvs through request2.
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("tsid", tsid));
                    params.add(new NameValuePair("category_id", category_id));
                    params.add(new NameValuePair("is_top", is_top));

                    attachmentParams("k8_shanghai_tvs", params);
                    boolean isSuccess = request2(params);
                    if (isSuccess) {
                        KLog.i(TAG, "report k8_shanghai_tvs result success");
                    } else {
                        KLog.w(TAG, "report k8_shanghai_tvs result failed");
                    }
                } catch (ClientProtocolException e) {
                    KLog.w(TAG, "report k8_shanghai_tvs result failed", e);
                } catch (IOException e) {
                    KLog.w(TAG, "report k8_shanghai_tvs result failed", e);
                } catch (Exception e) {
                    KLog.w(TAG, "report k8_shanghai_tvs result failed", e);
                }
            }
        });
    }

    /**
     * Builds the URL as URL_INFOC, then "?", then the encoded query, and runs one GET through
     * HttpUtility. It returns true only when the body equals "OK" ignoring case, so "ok" and "Ok"
     * also count. Network and protocol exceptions are not caught here; they propagate to the
     * calling task, which logs them.
     */
    private static boolean request(List<NameValuePair> params) throws ClientProtocolException, IOException {
        boolean success = false;
        // With an empty list, params2String returns "" and the URL ends in a bare "?".
        String response = HttpUtility.httpGetString(CONST.APPSVR.URL_INFOC + "?" + params2String(params));
        // The literal comes first, so a null response gives false instead of a
        // NullPointerException.
        if ("OK".equalsIgnoreCase(response)) {
            KLog.i(TAG, "report success");
            success = true;
        } else {
            KLog.w(TAG, "report failed");
        }
        return success;
    }

    /**
     * Same as request except for the base URL, URL_INFOC2. Most report methods use this one;
     * snapshot_result, player_error, recommend_click, login and ad_click use request.
     */
    private static boolean request2(List<NameValuePair> params) throws ClientProtocolException, IOException {
        boolean success = false;
        String response = HttpUtility.httpGetString(CONST.APPSVR.URL_INFOC2 + "?" + params2String(params));
        if ("OK".equalsIgnoreCase(response)) {
            KLog.i(TAG, "report success");
            success = true;
        } else {
            KLog.w(TAG, "report failed");
        }
        return success;
    }

    /**
     * Appends the common fields to the list it is given and returns that same list. It must be
     * called once per list and before params2String. Each field is read anew on every call, so a
     * changed uid or location shows up in the next report.
     */
    private static List<NameValuePair> attachmentParams(String action, List<NameValuePair> params) {
        // uid falls back to an empty value when no uid is stored.
        String uid = mApp.getStatePref().getString("uid", "");
        String postcode = "";
        // postcode stays empty when KLocation.valueOf returns null for the stored string. Only a
        // non-null location supplies a postal code.
        String my_location_str = mApp.getServerStatePref().getString("my_location", "");
        KLocation my_location = KLocation.valueOf(my_location_str);
        if (my_location != null) {
            postcode = my_location.getPostalCode();
        }
        String version = AppInfo.getInstance(mApp).versionName();
        // The connection type is read at send time, so it reflects the network when the task runs,
        // not when the event happened.
        int network_type = PhoneUtil.getConnectType();
        // Same rule as in report_startup: a GUID of exactly 32 characters becomes "", and any
        // other length is sent as-is.
        String error_did = PhoneUtil.Device.getGUID();
        if (error_did.length() == 32)
            error_did = "";

        // actionname is the first common field. It names the event and sits right after the
        // event's own fields in the query.
        params.add(new NameValuePair("actionname", action));
        // type and client are the same fixed values on every report sent from this class.
        params.add(new NameValuePair("type", 0));

        params.add(new NameValuePair("client", 2));

        params.add(new NameValuePair("gid", mApp.getAppGUID()));
        params.add(new NameValuePair("uid", uid));
        params.add(new NameValuePair("postcode", postcode));
        params.add(new NameValuePair("net", network_type));
        params.add(new NameValuePair("bug_did", error_did));

        // did, model and os_ver come from PhoneUtil's device data. ver is the app's versionName,
        // read through AppInfo.
        params.add(new NameValuePair("did", PhoneUtil.Device.getDeviceId()));
        params.add(new NameValuePair("model", PhoneUtil._Device.Model));
        params.add(new NameValuePair("ver", version));
        params.add(new NameValuePair("os_ver", PhoneUtil._Device.OSVersion));

        // Returns the list it was given, not a copy. Every caller relies on that in-place change
        // and ignores the result.
        return params;
    }

    /**
     * Joins the pairs in list order with '&' between them and none before the first. For example,
     * [init=1, uid=] gives "init=1&uid=", and an empty list gives "".
     */
    private static String params2String(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            NameValuePair p = params.get(i);
            // Only the first pair is written without a leading separator, so the result never
            // starts or ends with '&'.
            if (i == 0) {
                sb.append(p.toString());
            } else {
                sb.append("&" + p.toString());
            }
        }
        return sb.toString();
    }

    /**
     * A private pair type with string fields, set only by the constructors. The class's own
     * toString produces the "name=value" text used in the query.
     */
    private static class NameValuePair {
        private String name;
        private String value;

        /**
         * A null value is stored as "". A null or blank name leaves both fields null, and toString
         * would then fail on that pair.
         */
        public NameValuePair(String name, String value) {
            super();
            // trim() makes an all-space name count as blank. Every call in this class passes a
            // non-blank literal name.
            if (name != null && name.trim().length() != 0) {
                this.name = name;
                this.value = (value == null ? "" : value);
            }
        }

        /**
         * int arguments box to Integer and resolve to this constructor. A null Integer, possible
         * with the nullable parameters of report_video_ondemand, becomes "".
         */
        public NameValuePair(String name, Integer value) {
            super();
            if (name != null && name.trim().length() != 0) {
                this.name = name;
                this.value = (value == null ? "" : value.toString());
            }
        }

        /**
         * long arguments such as login_t and ret_delay box to Long and resolve here. null becomes
         * "", as in the other constructors.
         */
        public NameValuePair(String name, Long value) {
            super();
            if (name != null && name.trim().length() != 0) {
                this.name = name;
                this.value = (value == null ? "" : value.toString());
            }
        }

        @Override
        public String toString() {
            // Only the value is percent-encoded; the name is appended raw, so names must already
            // be safe in a URL. The single-argument encode uses the platform default charset and
            // turns spaces into "+". A null value, left by a blank-name pair, makes encode throw a
            // NullPointerException, which the task's Exception catch logs, and that report is not
            // sent.
            return name + "=" + URLEncoder.encode(value);
        }
    }
}
