package com.drarivik.zhuhai.k8.manager;

import android.content.Context;

import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求截图服务器截取频道某一时刻的画面。
 */
public class ImageCutManager {

	/**
	 * 请求截取频道 cid 在 time（毫秒，已含服务器/地区时差）时刻的画面。
	 * 
	 * @return 服务器原始 JSON：{ret, data{pic_id}}；ret 为 1004 时 data{delay} 为需要等待的毫秒数
	 */
	public static String restoreSnapshotInfo(Context context, int cid, long serverOffsetTime,
			long areaOffsetTime, long time) throws ClientProtocolException, IOException {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("cid", String.valueOf(cid)));
		postData.add(new BasicNameValuePair("time", String.valueOf(time)));
		postData.add(new BasicNameValuePair("server_offset", String.valueOf(serverOffsetTime)));
		postData.add(new BasicNameValuePair("area_offset", String.valueOf(areaOffsetTime)));
		postData.add(new BasicNameValuePair("did", PhoneUtil.Device.getDeviceId()));
		postData.add(new BasicNameValuePair("client", String.valueOf(2)));
		postData.add(new BasicNameValuePair("client_ver", PhoneUtil.Client.getClientVersion(context)));
		postData.add(new BasicNameValuePair("network", String.valueOf(PhoneUtil.Client.getNetwork())));
		return HttpUtility.httpPostString(CONST.APPSVR.URL_IMG_CUT, postData, null);
	}
}
