/*
 * Builds GET request addresses for the app server. Each public static method takes a base address
 * from CONST.APPSVR and appends a query string after a '?'. One group concatenates parameters by
 * hand, usually writing an empty value for a null string and taking the network code from the
 * caller. The other group collects SimpleNameValuePair entries, lets attachmentParams or
 * attachmentIOSParams add the shared device fields, and hands the list to
 * HttpUtility.params2String. The class keeps no fields, so calls may come in any order; only the
 * favorite builders read stored values through LoginManager.
 */
package com.drarivik.zhuhai.k8.utils;

import android.content.Context;

import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.android.common.net.SimpleNameValuePair;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.manager.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static builders and private helpers; nothing is instantiated or cached, so each call
 * reads its inputs afresh.
 */
public class URLUtils
{
    /**
     * Puts pic_ids after a '?' added to the caller's url, so that url is expected to carry no
     * query yet, or a second '?' would appear; url "a/b" with pic_ids "1,2" gives
     * "a/b?pic_ids=1,2", and a null pic_ids gives "a/b?pic_ids=".
     */
    public static String getDownImagURL(final String url,
            final String pic_ids)
    {
        // Values are appended as given; nothing here changes or escapes them.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        if (pic_ids == null)
        {
            urlBuilder.append("pic_ids=");
        } else
        {
            urlBuilder.append("pic_ids=" + pic_ids);
        }
        return urlBuilder.toString();
    }

    /**
     * Writes the fixed order session_id, did, client_ver, client, network; with session "s1", a
     * null device id, version "2.0" and network 0 the query is
     * "?session_id=s1&did=&client_ver=2.0&client=2&network=0".
     */
    public static String getRecommendProgramURL(final String session_id,
            final String deviceId,
            final String client_ver, final int network)
    {
        // The base address is a constant and does not depend on any argument.
        String url = CONST.APPSVR.URL_RECOMMEND_PROGRAM;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        // network is written as the caller's int in decimal, unlike the list-based builders, which
        // work it out with getNetworkType.
        return urlBuilder.toString();
    }

    /**
     * Produces the same query shape as getRecommendProgramURL against URL_CURRENT_PROGRAM.
     */
    public static String getLiveProgramURL(final String session_id,
            final String deviceId,
            final String client_ver, final int network)
    {
        String url = CONST.APPSVR.URL_CURRENT_PROGRAM;
        // The base goes into the constructor and the '?' is written together with session_id,
        // which gives the same layout as the "url + '?'" form used elsewhere.
        StringBuilder urlBuilder = new StringBuilder(url);
        // session_id
        urlBuilder.append("?session_id=" + (session_id == null ? "" : session_id));
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        return urlBuilder.toString();
    }

    /**
     * tsid selects the base address through CONST.APPSVR.getTvs and is not repeated in the query.
     */
    public static String getTvsURL(final String session_id,
            final int tsid,
            final int op_type, final String refer_mid, final int num,
            final String deviceId, final String client_ver, final int network)
    {
        String url = CONST.APPSVR.getTvs(tsid);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // op_type
        urlBuilder.append("&op_type=" + op_type);
        // refer_mid
        if (refer_mid == null)
        {
            urlBuilder.append("&refer_mid=");
        } else
        {
            urlBuilder.append("&refer_mid=" + refer_mid);
        }
        // num
        urlBuilder.append("&num=" + num);
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        return urlBuilder.toString();
    }

    /**
     * tsid picks the base through getTvInfo, and pid follows session_id in the query.
     */
    public static String getTvInfoURL(final String session_id, final int tsid,
            final int pid, final String deviceId, final String client_ver,
            final int network)
    {
        // Only session_id and client_ver get the null-to-empty treatment in this method.
        String url = CONST.APPSVR.getTvInfo(tsid);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // pid
        urlBuilder.append("&pid=" + pid);
        // did
        urlBuilder.append("&did=" + deviceId);
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));

        return urlBuilder.toString();
    }

    /**
     * mid selects the base through getComment; refer_mid and num then page the result, with a null
     * refer_mid written as an empty value.
     */
    public static String getCommentURL(final String session_id,
            final String mid,
            final String refer_mid, final int num, final String deviceId,
            final String client_ver, final int network)
    {
        String url = CONST.APPSVR.getComment(mid);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // refer_mid
        if (refer_mid == null)
        {
            urlBuilder.append("&refer_mid=");
        } else
        {
            urlBuilder.append("&refer_mid=" + refer_mid);
        }
        // num
        urlBuilder.append("&num=" + num);
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));

        return urlBuilder.toString();
    }

    /**
     * The base comes from getProgramLive() with no arguments, and cid is placed right after
     * session_id.
     */
    public static String getProgramLive(final String session_id, final int cid,
            final String deviceId, final String client_ver, final int network)
    {
        String url = CONST.APPSVR.getProgramLive();

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // cid
        urlBuilder.append("&cid=" + cid);
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));

        return urlBuilder.toString();
    }

    /**
     * channel_id and pic_size go into the base address through CONST, so last_pic is the only
     * query field; no session, device or client fields are sent.
     */
    public static String getPlayingSnapshotURL(int channel_id, int pic_size,
            String last_pic)
    {
        // A null last_pic still writes the key, giving "?last_pic=".
        String url = CONST.APPSVR.getPlayingSnapshotURL(channel_id, pic_size);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // last_pic
        if (last_pic == null)
        {
            urlBuilder.append("last_pic=");
        } else
        {
            urlBuilder.append("last_pic=" + last_pic);
        }

        return urlBuilder.toString();
    }

    /**
     * Same parameters and order as getRecommendProgramURL; only the base constant differs.
     */
    public static String getNormalRecommendProgramURL(final String session_id,
            final String deviceId, final String client_ver, final int network)
    {
        String url = CONST.APPSVR.URL_NORMAL_RECOMMEND_PROGRAM;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        return urlBuilder.toString();
    }

    /**
     * Same query as getNormalRecommendProgramURL, sent to URL_TOP_RECOMMEND_PROGRAM.
     */
    public static String getTopRecommendProgramURL(final String session_id,
            final String deviceId, final String client_ver, final int network)
    {
        String url = CONST.APPSVR.URL_TOP_RECOMMEND_PROGRAM;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        return urlBuilder.toString();
    }

    /**
     * Same query shape as getProgramLive, but the base is the URL_PROGRAM_LIVE field, not the
     * result of getProgramLive().
     */
    public static String getProgramPlayLiveURL(final String session_id,
            final int cid,
            final String deviceId, final String client_ver, final int network)
    {
        String url = CONST.APPSVR.URL_PROGRAM_LIVE;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // cid
        urlBuilder.append("&cid=" + cid);
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        return urlBuilder.toString();
    }

    /**
     * Writes refer_mid before op_type, the reverse of getTvsURL, then num; a null refer_mid gives
     * "&refer_mid=".
     */
    public static String getAtMeURL(final String session_id, final int op_type,
            final String refer_mid, final int num, final String deviceId,
            final String client_ver, final int network)
    {
        String url = CONST.APPSVR.URL_MSG_AT;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // refer_mid
        if (refer_mid == null)
        {
            urlBuilder.append("&refer_mid=");
        } else
        {
            urlBuilder.append("&refer_mid=" + refer_mid);
        }
        // op_type
        urlBuilder.append("&op_type=" + op_type);
        // num
        urlBuilder.append("&num=" + num);
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        return urlBuilder.toString();
    }

    // 获取直播台台标
    public static String getLiveLogoURL(final String md5)
    {
        // md5 is the only field; a null md5 produces "?md5=".
        String url = CONST.APPSVR.URL_LIVE_LOGO;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        if (md5 == null)
        {
            urlBuilder.append("md5=");
        } else
        {
            urlBuilder.append("md5=" + md5);
        }
        return urlBuilder.toString();
    }

    // 获取广告初始图
    public static String getAdLogoURL(final String md5)
    {
        // Builds the query the same way as getLiveLogoURL, with md5 as the only field.
        String url = CONST.APPSVR.URL_LIVE_LOGO;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        if (md5 == null)
        {
            urlBuilder.append("md5=");
        } else
        {
            urlBuilder.append("md5=" + md5);
        }
        return urlBuilder.toString();
    }

    // 获取广告信息
    public static String getAdURL(final String session_id,
            final String deviceId, final String client_ver, final int network)
    {
        // Sends session_id, did, client_ver, client=2 and the caller's network code in that order.
        String url = CONST.APPSVR.URL_AD;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));

        return urlBuilder.toString();
    }

    // 获取所有节目列表
    public static String getAllProgramURL(final String session_id,
            final String deviceId, final String client_ver, final int network)
    {
        // Query matches getAdURL's layout, against URL_ALL_PROGRAM.
        String url = CONST.APPSVR.URL_ALL_PROGRAM;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        return urlBuilder.toString();
    }

    // 获取最近播放列表
    public static String getRecentProgramURL(final String session_id,
            final String deviceId, final String client_ver, final int network,
            final JSONArray data)
    {
        // Writes the same five fields as getAllProgramURL, then a "recent" field built from data.
        String url = CONST.APPSVR.URL_RECENT_PROGRAM;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));
        // recent
        urlBuilder.append("&recent=");
        // The guard keeps an empty or null array from reaching the comma removal, which would
        // otherwise cut the '=' of "&recent=" and leave "&recent".
        if (data != null && data.length() > 0)
        {
            for (int i = 0; i < data.length(); i++)
            {
                // optString turns each entry's cid and tsid into text, so entries {cid:3,tsid:7}
                // and {cid:5,tsid:9} first give "3_7,5_9," and, after the last comma is dropped,
                // "&recent=3_7,5_9".
                JSONObject obj = data.optJSONObject(i);
                urlBuilder.append(obj.optString("cid") + "_"
                        + obj.optString("tsid") + ",");
            }
            // drop the trailing comma
            urlBuilder.delete(urlBuilder.length() - 1, urlBuilder.length());
        }

        return urlBuilder.toString();
    }

    // 入口形象照
    public static String getPicCollection(final String session_id,
            final int op_type, final String refer_pic, final int num,
            final String deviceId, final String client_ver, final int network)
    {
        // Like getAtMeURL, but pages by refer_pic, written before op_type and num.
        String url = CONST.APPSVR.URL_IMG_COLLECTION;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url + "?");
        // session_id
        if (session_id == null)
        {
            urlBuilder.append("session_id=");
        } else
        {
            urlBuilder.append("session_id=" + session_id);
        }
        // refer_pic
        if (refer_pic == null)
        {
            urlBuilder.append("&refer_pic=");
        } else
        {
            urlBuilder.append("&refer_pic=" + refer_pic);
        }
        // op_type
        urlBuilder.append("&op_type=" + op_type);
        // num
        urlBuilder.append("&num=" + num);
        // did
        if (deviceId == null)
        {
            urlBuilder.append("&did=");
        } else
        {
            urlBuilder.append("&did=" + deviceId);
        }
        // client_ver
        if (client_ver == null)
        {
            urlBuilder.append("&client_ver=");
        } else
        {
            urlBuilder.append("&client_ver=" + client_ver);
        }
        // client
        urlBuilder.append("&client=2");
        // network
        urlBuilder.append("&network=" + String.valueOf(network));

        return urlBuilder.toString();
    }

    /**
     * uid is always sent as an empty string; the device fields are added after it, so they follow
     * it in the list handed to params2String.
     */
    public static String getAppxCategoryList(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_CATEGORY_LISTX);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new SimpleNameValuePair("uid", ""));

        attachmentParams(context, params);

        builder.append("?");
        // The '?' is added here, since params2String receives only the list of pairs.
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Same fields as getAppxCategoryList against URL_CATEGORY_LIST.
     */
    public static String getCategoryList(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_CATEGORY_LIST);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new SimpleNameValuePair("uid", ""));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }

    
    /**
     * timezone is the fixed value 8 and is not read from the device settings.
     */
    public static String getCategoryRecommend(Context context, int category_id)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_CATEGORY_RECOMMEND);
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("uid", ""));
        params.add(new SimpleNameValuePair("category_id", category_id));
        params.add(new SimpleNameValuePair("timezone", 8));
        
        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }

    /**
     * refer_id is passed as given, while a refer_tsid of 0 is sent as an empty string; refer_tsid
     * 12 becomes "12", and 0 becomes "".
     */
    public static String getCategoryAll(Context context, int category_id,
            String refer_id, int refer_tsid)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_CATEGOTY_ALL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("uid", ""));
        params.add(new SimpleNameValuePair("category_id", category_id));
        params.add(new SimpleNameValuePair("refer_id", refer_id));
        params.add(new SimpleNameValuePair("refer_tsid", refer_tsid==0?"":String.valueOf(refer_tsid)));
        // The page size is fixed at 20 here; callers cannot change it.
        params.add(new SimpleNameValuePair("num", 20));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Sends only the shared device fields that attachmentParams adds.
     */
    public static String getTvsTop(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_TVS_TOP);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * tsid is placed after the empty uid and before the device fields.
     */
    public static String getSetIndex(Context context, int tsid)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_SET_INDEX);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("uid", ""));
        params.add(new SimpleNameValuePair("tsid", tsid));
        
        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    public static String getSetListX(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_SET_LIST);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // page and size are fixed at 1 and 100, so every call asks for the same page.
        params.add(new SimpleNameValuePair("page", 1));
        params.add(new SimpleNameValuePair("size", 100));
        
        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Carries only the device fields, like getMoreRecommendAppList, which differs just in its base
     * constant.
     */
    public static String getRecommendAppList(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_APP_STORE_LIST);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    public static String getMoreRecommendAppList(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_APP_STORE_LIST_MORE);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * No search input is needed; only the device fields are sent.
     */
    public static String getSearchHotWord(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_SEARCH_HOTWORD);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    public static String getSearchCompletionWord(Context context, String word)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_SEARCH_COMPLETION);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The caller's word is passed unchanged as search_key.
        params.add(new SimpleNameValuePair("search_key", word));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * offest is sent under the key "offset"; together with num it selects a slice of the results.
     */
    public static String getSearchResult(Context context, String word, int offest, int num)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_SEARCH_ACT);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("search_key", word));
        params.add(new SimpleNameValuePair("offset", offest));
        params.add(new SimpleNameValuePair("num", num));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    
    /**
     * Sends only the device fields to URL_TVLIVE.
     */
    public static String getTVliveList(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_TVLIVE);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * area is passed as given, after the fixed timezone 8.
     */
    public static String getIndexRecommend(Context context, String area)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_INDEX_RECOMMEND);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("timezone", 8));
        params.add(new SimpleNameValuePair("area", area));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * roomtype is sent under the key "room_type", together with tsid, cid and the fixed timezone.
     */
    public static String getTVSDetail(Context context, int tsid, int roomtype, int cid)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_TVS_DEATIL);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("tsid", tsid));
        params.add(new SimpleNameValuePair("room_type", roomtype));
        params.add(new SimpleNameValuePair("cid", cid));
        params.add(new SimpleNameValuePair("timezone", 8));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * tsid and vid identify the video; the device fields come last.
     */
    public static String getVideoSrcURL(Context context, int tsid, int vid)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_VIDEO_SRC);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("tsid", tsid));
        params.add(new SimpleNameValuePair("vid", vid));
        params.add(new SimpleNameValuePair("timezone", 8));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Uses attachmentIOSParams, so this request carries client=1 rather than the client=2 of most
     * other builders.
     */
    public static String getLiveSrcURL(Context context, int cid, int tsid)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_LIVE_SRC);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("tsid", tsid));
        params.add(new SimpleNameValuePair("cid", cid));
        params.add(new SimpleNameValuePair("timezone", 8));

        attachmentIOSParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * force is turned into 1 or 0, since the pair holds a number here, not a boolean; this request
     * also carries client=1.
     */
    public static String getRetVideoSrcURL(Context context, String video_src, String website, String video_id, boolean force)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_RT_SRC);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("video_src", video_src));
        params.add(new SimpleNameValuePair("website", website));
        params.add(new SimpleNameValuePair("video_id", video_id));
        params.add(new SimpleNameValuePair("force", force ? 1 : 0));
        params.add(new SimpleNameValuePair("timezone", 8));

        attachmentIOSParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Built with a StringBuffer instead of a StringBuilder; the resulting string has the same
     * layout.
     */
    public static String getTvsVideoListURL(Context context, int tsid, int page, int size)
    {
        StringBuffer builder = new StringBuffer(
                CONST.APPSVR.URL_TVS_VIDEOLIST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("tsid", tsid));
        params.add(new SimpleNameValuePair("page", page));
        params.add(new SimpleNameValuePair("size", size));
        params.add(new SimpleNameValuePair("timezone", 8));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * All three values are strings and are passed as given; srctitle goes out under "src_title".
     */
    public static String getVideoSrc(Context context, String tsid, String chapter_num, String srctitle)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_TVS_VIDEO_LIST_SRC);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new SimpleNameValuePair("tsid", tsid));
        params.add(new SimpleNameValuePair("chapter_num", chapter_num));
        params.add(new SimpleNameValuePair("src_title", srctitle));

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Only the device fields are sent.
     */
    public static String getFavoriteTempUid(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_TEMP_UID);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * attachmentParams runs first, so tmp_uid and session_id follow the device fields in the list;
     * both are read from LoginManager at call time.
     */
    public static String getFavoriteIdMerge(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_MERGE_ID);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);
        
        params.add(new SimpleNameValuePair("tmp_uid", LoginManager.getFavTempUid(context)));
        params.add(new SimpleNameValuePair("session_id", LoginManager.getSessionId(context)));

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Same stored ids as getFavoriteIdMerge, followed by a fixed page 1 and size 40.
     */
    public static String getFavoriteProgramURL(Context context)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_FAV_PROGRAM);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);
        
        params.add(new SimpleNameValuePair("tmp_uid", LoginManager.getFavTempUid(context)));
        params.add(new SimpleNameValuePair("session_id", LoginManager.getSessionId(context)));
        params.add(new SimpleNameValuePair("page", 1));
        params.add(new SimpleNameValuePair("size", 40));

        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * cid is added after the device fields.
     */
    public static String getChannelDetail(Context context, int cid)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_CHNL_DETAIL);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);
        
        params.add(new SimpleNameValuePair("cid", cid));
        
        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * The caller picks page; size stays fixed at 40.
     */
    public static String getChannelReview(Context context, int cid, int page)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_CHNL_REVIEW);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);
        
        params.add(new SimpleNameValuePair("cid", cid));
        params.add(new SimpleNameValuePair("page", page));
        params.add(new SimpleNameValuePair("size", 40));
        
        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    
    /**
     * type and uid follow the device fields; uid is the caller's value here, not the empty string
     * used by the category builders.
     */
    public static String getAccountImg(Context context, int type, String uid)
    {
        StringBuilder builder = new StringBuilder(
                CONST.APPSVR.URL_ACCOUNT_IMG);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        attachmentParams(context, params);
        
        params.add(new SimpleNameValuePair("type", type));
        params.add(new SimpleNameValuePair("uid", uid));
        
        builder.append("?");
        builder.append(HttpUtility.params2String(params));

        return builder.toString();
    }
    
    /**
     * Adds did, client, client_ver, network and client_os_ver to the caller's list; it differs
     * from attachmentParams only in sending client=1. The same list is changed in place and
     * returned, and callers ignore the return value.
     */
    private static List<NameValuePair> attachmentIOSParams(Context context, List<NameValuePair> params)
    {
        params.add(new SimpleNameValuePair("did", PhoneUtil.getDeviceId(context)));
        params.add(new SimpleNameValuePair("client", 1));
        // client_ver comes from AppInfo.fullVersion, so these builders need a Context, whereas the
        // hand-built ones take the version as an argument.
        params.add(new SimpleNameValuePair("client_ver", AppInfo.getInstance(context).fullVersion()));
        params.add(new SimpleNameValuePair("network", getNetworkType(context)));
        params.add(new SimpleNameValuePair("client_os_ver", PhoneUtil.getDeviceOSVersion()));
        
        return params;
    }
    
    /**
     * Same five device fields with client=2, the value that the hand-built methods also hard-code.
     */
    private static List<NameValuePair> attachmentParams(Context context, List<NameValuePair> params)
    {
        params.add(new SimpleNameValuePair("did", PhoneUtil.getDeviceId(context)));
        params.add(new SimpleNameValuePair("client", 2));
        params.add(new SimpleNameValuePair("client_ver", AppInfo.getInstance(context).fullVersion()));
        params.add(new SimpleNameValuePair("network", getNetworkType(context)));
        params.add(new SimpleNameValuePair("client_os_ver", PhoneUtil.getDeviceOSVersion()));
        
        return params;
    }
    
    /**
     * Maps the current connection type to the network code used in the query: NONE gives -1, WIFI
     * 0 and ETHERNET 2, and any other type falls through to 1.
     */
    private static int getNetworkType(Context context)
    {
        // The type is read on every call, so two URLs built moments apart can carry different
        // codes if the connection changes.
        PhoneUtil.NETWORK_TYPE net_type = PhoneUtil.getCurrentConnectionType(context);
        
        int network;
        if (net_type == PhoneUtil.NETWORK_TYPE.NONE) {
            network = -1;
        } else if (net_type == PhoneUtil.NETWORK_TYPE.WIFI) {
            network = 0;
        } else if (net_type == PhoneUtil.NETWORK_TYPE.ETHERNET) {
            network = 2;
        } else {
            network = 1;
        }
        return network;
    }
    

}
