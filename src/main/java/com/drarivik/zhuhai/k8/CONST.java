/*
 * Application-wide constants: broadcast action names, custom permission names, server endpoint
 * URLs with helpers that build parameterised ones, picture and device enums, and two mutable
 * holders used as output parameters. Every endpoint constant is concatenated from BASE, so all of
 * them move together when the server root changes.
 */
package com.drarivik.zhuhai.k8;

/**
 * 全局常量：广播 action、权限、应用服务器地址、图片尺寸等。
 */
public final class CONST {

	/**
	 * The private constructor prevents instances, so the class serves only as a namespace.
	 */
	private CONST() {
	}

	/**
	 * 是否输出详细日志（调试版本）
	 */
	public static boolean canLogable() {
		// BuildConfig.DEBUG is fixed when the app is built, so the answer never changes at run
		// time.
		return BuildConfig.DEBUG;
	}

	/**
	 * 广播 action
	 */
	public static final class ACTION {
		/**
		 * Each action is this prefix plus its own suffix, which keeps the names inside the app's
		 * own namespace.
		 */
		private static final String PREFIX = "com.drarivik.zhuhai.k8.action.";

		public static final String APP_START = PREFIX + "APP_START";
		public static final String AT_ME_ARRIVED = PREFIX + "AT_ME_ARRIVED";
		public static final String LEAST_UNUSED = PREFIX + "LEAST_UNUSED";
		public static final String NOTIFICACTION_CLICKED = PREFIX + "NOTIFICACTION_CLICKED";
		public static final String NOTIFICACTION_COUNTER_CLEAR = PREFIX + "NOTIFICACTION_COUNTER_CLEAR";
		public static final String RADIATE_UPGRADE_STATE = PREFIX + "RADIATE_UPGRADE_STATE";
		public static final String SEND_WEIXIN_EXIT = PREFIX + "SEND_WEIXIN_EXIT";
		public static final String SEND_WEIXIN_FINISH = PREFIX + "SEND_WEIXIN_FINISH";
		public static final String UPDATE_PUSH_WIDGET = PREFIX + "UPDATE_PUSH_WIDGET";
	}

	/**
	 * 自定义权限
	 */
	public static final class PERMISSION {
		/**
		 * The values come from the generated Manifest class, so they match the permission names
		 * declared in the manifest.
		 */
		public static final String RECEIVE_UPGRADE_STATE = Manifest.permission.RECEIVE_UPGRADE_STATE;
		public static final String RECEIVE_WEIKAN_PRIVATE = Manifest.permission.RECEIVE_WEIKAN_PRIVATE;
	}

	/**
	 * 应用服务器地址。服务器根地址由系统属性 k8.server 指定，默认为本机。
	 */
	public static final class APPSVR {
		/**
		 * The property is read once, when APPSVR is first loaded. It must be set before any
		 * endpoint is used, because later changes are never seen by these constants.
		 */
		public static final String BASE = System.getProperty("k8.server", "http://127.0.0.1:8090");

		// 配置与时间
		public static final String URL_CONFIG = BASE + "/config";
		public static final String URL_CHECK_SVRTIME = BASE + "/svrtime";
		public static final String URL_AD = BASE + "/ad";
		public static final String URL_PUSH_DID2SID = BASE + "/push/did2sid";
		public static final String URL_LIVE_LOGO = BASE + "/live/logo";
		// 推送 websocket（服务器端口 + 1000）、统计上报、逆地理编码，均指向本服务器
		public static final String URL_PUSH = "ws://" + java.net.URI.create(BASE).getHost() + ":"
				+ (java.net.URI.create(BASE).getPort() + 1000) + "/sub";
		public static final String URL_INFOC = BASE + "/infoc/report/__utm.gif";
		public static final String URL_INFOC2 = BASE + "/infoc2/report/__utm.gif";
		// 内置浏览器向网页注入的视频脚本
		public static final String URL_PAGE_SCRIPT = BASE + "/scripts/vs2.js";
		public static final String URL_GEOCODE = BASE + "/maps/api/geocode/json";
		// 新浪微博退出登录（end_session），指向本服务器
		public static final String URL_SINA_END_SESSION = BASE + "/2/account/end_session.json";

		// 节目
		public static final String URL_RECOMMEND_PROGRAM = BASE + "/program/recommend";
		public static final String URL_CURRENT_PROGRAM = BASE + "/program/current";
		public static final String URL_NORMAL_RECOMMEND_PROGRAM = BASE + "/program/recommend/normal";
		public static final String URL_TOP_RECOMMEND_PROGRAM = BASE + "/program/recommend/top";
		public static final String URL_ALL_PROGRAM = BASE + "/program/all";
		public static final String URL_RECENT_PROGRAM = BASE + "/program/recent";
		public static final String URL_PROGRAM_LIVE = BASE + "/program/live";
		public static final String URL_INDEX_RECOMMEND = BASE + "/index/recommend";
		public static final String URL_PLAY_COUNT = BASE + "/program/play_count";

		// 消息与图片
		public static final String URL_MSG_AT = BASE + "/msg/at";
		public static final String URL_MSG_ADD = BASE + "/msg/add";
		public static final String URL_MSG_UNREAD = BASE + "/msg/unread";
		public static final String URL_IMG_COLLECTION = BASE + "/img/collection";
		public static final String URL_IMG_COLLECT = BASE + "/img/collect";
		public static final String URL_IMG_COLLECT_CANCEL = BASE + "/img/collect/cancel";
		public static final String URL_COMBINE = BASE + "/img/combine";
		public static final String URL_IMG_CUT = BASE + "/img/cut";

		// 分类
		public static final String URL_CATEGORY_LISTX = BASE + "/category/listx";
		public static final String URL_CATEGORY_LIST = BASE + "/category/list";
		public static final String URL_CATEGORY_RECOMMEND = BASE + "/category/recommend";
		public static final String URL_CATEGOTY_ALL = BASE + "/category/all";

		// 节目集
		public static final String URL_TVS_TOP = BASE + "/tvs/top";
		public static final String URL_TVS_DEATIL = BASE + "/tvs/detail";
		public static final String URL_TVS_VIDEOLIST = BASE + "/tvs/videolist";
		public static final String URL_TVS_VIDEO_LIST_SRC = BASE + "/tvs/videolist/src";
		public static final String URL_SET_INDEX = BASE + "/set/index";
		public static final String URL_SET_LIST = BASE + "/set/list";

		// 播放源
		public static final String URL_VIDEO_SRC = BASE + "/src/video";
		public static final String URL_LIVE_SRC = BASE + "/src/live";
		public static final String URL_RT_SRC = BASE + "/src/rt";

		// 直播与频道
		public static final String URL_TVLIVE = BASE + "/tvlive";
		public static final String URL_CHNL_DETAIL = BASE + "/channel/detail";
		public static final String URL_CHNL_REVIEW = BASE + "/channel/review";

		// 应用推荐
		public static final String URL_APP_STORE_LIST = BASE + "/appstore/list";
		public static final String URL_APP_STORE_LIST_MORE = BASE + "/appstore/list/more";

		// 搜索
		public static final String URL_SEARCH_HOTWORD = BASE + "/search/hotword";
		public static final String URL_SEARCH_COMPLETION = BASE + "/search/completion";
		public static final String URL_SEARCH_ACT = BASE + "/search";

		// 收藏
		public static final String URL_TEMP_UID = BASE + "/favorite/temp_uid";
		public static final String URL_MERGE_ID = BASE + "/favorite/merge_id";
		public static final String URL_FAV_PROGRAM = BASE + "/favorite/program";
		public static final String URL_FAV_ADD = BASE + "/favorite/add";
		public static final String URL_FAV_DEL = BASE + "/favorite/del";

		// 账号
		public static final String URL_ACCOUNT_IMG = BASE + "/account/img";
		public static final String URL_USER_INFO = BASE + "/user/info";
		public static final String URL_USER_VERIFY = BASE + "/user/verify";
		public static final String URL_LOGIN_SESSIONID = BASE + "/login/session";
		public static final String URL_LOGIN_OAUTH2 = BASE + "/login/oauth2";
		public static final String URL_LOGIN_BIND = BASE + "/login/bind";
		public static final String URL_LOGOUT = BASE + "/logout";

		/**
		 * 推送内容详情（完整 URL）
		 */
		public static String getPushDetail(String md5, String client, String client_ver) {
			// Each value is URL-encoded so that an '&' or '=' inside it cannot split the query. A
			// null value becomes empty, so a null md5 gives "md5=&client=".
			return BASE + "/push/detail?md5=" + encode(md5) + "&client=" + encode(client)
					+ "&client_ver=" + encode(client_ver);
		}

		/**
		 * 图片下载地址（不含参数，调用者追加 ?pic_ids=）
		 */
		public static String getDownImgURL(int pic_type) {
			// The picture type is appended as a path segment, so pic_type 2 gives BASE followed by
			// "/img/down/2".
			return BASE + "/img/down/" + pic_type;
		}

		/**
		 * 用户头像地址（完整 URL）。type: 1 小图，2 原图
		 */
		public static String getWeiKanUserHeadImageURL(int type, String pic_id) {
			// Only pic_id is encoded; the int type goes into the path as plain decimal.
			return BASE + "/headimg/" + type + "/" + encode(pic_id);
		}

		/**
		 * Ints are appended in decimal and need no encoding, so channel 5 with n 1 gives
		 * "/channel/icon/5/1".
		 */
		public static String getChannelIconURL(int channel_id, int n) {
			return BASE + "/channel/icon/" + channel_id + "/" + n;
		}

		/**
		 * 正在播放截图地址（不含参数，调用者追加 ?last_pic=）
		 */
		public static String getPlayingSnapshotURL(int channel_id, int pic_size) {
			// pic_size here is an int, not a PIC_SIZE constant, so channel 7 with size 1 gives
			// "/snapshot/7/1".
			return BASE + "/snapshot/" + channel_id + "/" + pic_size;
		}

		public static String getTvs(int tsid) {
			// tsid 12 gives BASE followed by "/tvs/12", and getTvInfo adds "/info" to that same
			// path.
			return BASE + "/tvs/" + tsid;
		}

		public static String getTvInfo(int tsid) {
			return BASE + "/tvs/" + tsid + "/info";
		}

		public static String getComment(String mid) {
			return BASE + "/comment/" + encode(mid);
		}

		/**
		 * Returns the fixed URL_PROGRAM_LIVE; no parameters are added.
		 */
		public static String getProgramLive() {
			return URL_PROGRAM_LIVE;
		}

		/**
		 * Uses the same rule as HttpUtility's encode: null gives "" and a space becomes '+'. UTF-8
		 * is supported on every JVM, so the fallback branch is not reached in practice.
		 */
		private static String encode(String s) {
			if (s == null) {
				return "";
			}
			try {
				return java.net.URLEncoder.encode(s, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				return s;
			}
		}
	}

	/**
	 * 图片尺寸；name() 用作缓存目录名
	 */
	public enum PIC_SIZE {
		/**
		 * The constant names are lowercase, and these are the exact strings that name() returns,
		 * so renaming a constant changes that string.
		 */
		small, normal, normal_hd, raw, cover
	}

	/**
	 * 图片类别：节目图片、头像
	 */
	public enum PIC_CATEGORY {
		pic, headimg
	}

	/**
	 * 设备类别
	 */
	public enum DEVICE_CATEGORY {
		meizu, xiaomi, miui, normal
	}

	/**
	 * long 输出参数
	 */
	public static class LongEx {
		/**
		 * Starts at 0 when the no-argument constructor is used.
		 */
		public long value;

		public LongEx() {
		}

		public LongEx(long value) {
			this.value = value;
		}
	}

	/**
	 * String 输出参数
	 */
	public static class StringEx {
		/**
		 * Starts null when the no-argument constructor is used.
		 */
		public String value;

		public StringEx() {
		}

		public StringEx(String value) {
			this.value = value;
		}
	}
}
