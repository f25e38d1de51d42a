package com.drarivik.zhuhai.k8.manager;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * 查询当前账户的未读消息数。
 */
public class AppManager {

	private static final String TAG = "AppManager";

	/**
	 * 未读消息数：@我的消息、广场消息。
	 */
	public static class UserBox {
		public int at_unread_num = 0;
		public int plaza_unread_num = 0;

		public UserBox() {
		}
	}

	/**
	 * 同步请求服务器，取比 newestMid 更新的未读消息数，填入 out。
	 * 成功返回 0；网络异常返回 -1；否则返回服务器的 ret。
	 * 
	 * @param newestMid 本地最新一条消息的 mid，可为 null
	 */
	public static int getUnreadAtMeMsgNum(String sessionId, String newestMid, String did, UserBox out) {
		StringBuilder url = new StringBuilder(CONST.APPSVR.URL_MSG_UNREAD);
		url.append("?session_id=").append(sessionId == null ? "" : sessionId);
		url.append("&refer_mid=").append(newestMid == null ? "" : newestMid);
		url.append("&did=").append(did == null ? "" : did);
		url.append("&client=2");

		try {
			JSONObject json = JSONParser.parseFromString(HttpUtility.httpGetString(url.toString()));
			if (json == null) {
				return -1;
			}
			int ret = json.optInt("ret", -1);
			if (ret == 0) {
				JSONObject data = json.optJSONObject("data");
				if (data != null && out != null) {
					out.at_unread_num = data.optInt("at_unread_num");
					out.plaza_unread_num = data.optInt("plaza_unread_num");
				}
			}
			return ret;
		} catch (ClientProtocolException e) {
			KLog.w(TAG, e.getMessage(), e);
		} catch (IOException e) {
			KLog.w(TAG, e.getMessage(), e);
		}
		return -1;
	}
}
