/*
 * Launches a video item described by JSON, either in MediaPlayerActivity with a stream URL or in
 * MiniBrowser with the item's web page, and reports each launch through InfocUtil. startOrderPlay
 * handles on-demand items taken from the first entry of data.list, and startLivingPlay handles
 * live items passed in directly; both branch on the item's integer type field. Both first look for
 * a cached logo file in the application's live logo folder, request a load when it is missing or
 * empty, and pass the logo path on only when the file is already there. getDefaultMediaUrl picks
 * the on-demand stream URL from source_list.
 */
package com.drarivik.zhuhai.k8.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarivik.android.common.string.StringUtil;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.InfocUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class WKVideoPlayerJump {
	
	/**
	 * Only the first list entry is used, and srcobject must hold a data object with a non-empty
	 * list, since those lookups are dereferenced directly. title and mTsId go to every launched
	 * screen and report.
	 */
	public static void startOrderPlay(Activity context, JSONObject srcobject, String title, int mTsId){
		
		JSONArray mOndemandSource = srcobject.optJSONObject("data").optJSONArray("list");
		JSONObject object = mOndemandSource.optJSONObject(0);
		String latest_chapter = object.optString("chapter");
		AsyncImageLoader mAsyncImageLoader = AsyncImageLoader.getInstance();
		int type = object.optInt("type");
		String weburl = object.optString("url");
		// The source_list entry marked default, else the first entry's url, or null when
		// source_list is missing or empty.
		String url = getDefaultMediaUrl(object.optJSONArray("source_list"));
		String logo = object.optString("logo");
		String website = object.optString("website");
		String vid = object.optString("video_id");
		
		MyApplication mApp = (MyApplication)context.getApplication();
		
		String logo_path = null;
		// No branch changes this, so -1 is the icon resource id passed to every screen.
		int drawable_id = -1;
		Intent direct_play_intent = null;

		// The cached logo is named by the logo string plus .jpg, so logo "abc" maps to abc.jpg
		// inside the live logo folder.
		File file = new File(mApp.getLiveLogoFolder(), logo+".jpg");
		logo_path = file.getAbsolutePath();
		// A missing or zero-length file counts as not cached: a load into that file is requested
		// and logo_path is cleared, so this call hands no screen a path to an absent image.
		if( !file.exists() || file.length() == 0 ){
			mAsyncImageLoader.loadLiveLogo(logo, file, null);
			logo_path = null;
		}
			
		// Built only when a source URL exists; type 4 starts it directly, while the browser
		// branches pass it along as an extra, where it may be null.
		if( !TextUtils.isEmpty(url) ){
			Bundle extData = new Bundle();
			extData.putInt("ref_type", 0);
			extData.putString("ref_url", url);
			extData.putString("weburl", weburl);// 补充链接
			extData.putInt("tsid", mTsId);
			extData.putString("website", website);
			extData.putString("video_id", vid);
			direct_play_intent = MediaPlayerActivity.createIntent(context, null, null, url, title, logo_path, drawable_id, title, 0, 0, false, extData);
		}

		// Type 0 tries a URL derived from website and video id, types 1 and 2 open the web page,
		// type 4 prefers the source URL, and any other value launches nothing.
		switch( type ){
		case 0:
			// build a direct stream url from the site's video id
			String mobileUrl = null;
			// Only some website values yield a URL built from vid; for the rest, including the
			// branches that set null explicitly, the web page is opened instead.
			if( website.equals("youku") ){
				mobileUrl = "http://v.youku.com/player/getM3U8/vid/"+vid+"/type//video.m3u8";
			}
			else if( website.equals("letv") ){
				mobileUrl = null;
				
			}
			else if( website.equals("sohu") ){
				mobileUrl = null;
			}
			else if( website.equals("qq") ){
				mobileUrl = "http://vhot2.qqvideo.tc.qq.com/"+vid+".mp4";
			}
			else if( website.equals("sina") ){
				mobileUrl = "http://video.sina.com.cn/interface/video_ids/video_ids.php?v="+vid;
			}
			// This launch uses the derived URL rather than the source_list url, and its extras
			// carry no weburl; the report's second argument is 0 for player launches and 1 for
			// browser launches.
			if( mobileUrl != null && mobileUrl.length() != 0 ){
				Bundle extData = new Bundle();
				extData.putInt("ref_type", 0);
				extData.putString("ref_url", mobileUrl);
				extData.putInt("tsid", mTsId);
				extData.putString("website", website);
				extData.putString("video_id", vid);
				Intent intent = MediaPlayerActivity.createIntent(context, null, null, mobileUrl, title, logo_path, drawable_id, title, 0, 0, false, extData);
				context.startActivity(intent);
				InfocUtil.report_video_ondemand(mobileUrl, 0, mTsId,website,vid, latest_chapter,null,null,null);
			}
			else{
				// With no derived URL the item falls back to its web page; if weburl is empty as
				// well, nothing is launched or reported.
				if( weburl != null && weburl.length() > 0 ){
					Intent intent = new Intent(context, MiniBrowser.class);
					intent.setData(Uri.parse(weburl));
					intent.putExtra("overview_mode", true);
					intent.putExtra("icon_path", logo_path);
					intent.putExtra("icon_res_id", drawable_id);
					intent.putExtra("islive", false);
					intent.putExtra("title", title);
					intent.putExtra("tsid", mTsId);
					intent.putExtra("website", website);
					intent.putExtra("video_id", vid);
					intent.putExtra("direct_play_intent", direct_play_intent);
					context.startActivity(intent);
					InfocUtil.report_video_ondemand(weburl, 1, mTsId, website, vid, latest_chapter,null,null,null);
				}
			}
			break;
		case 1:
			if( weburl != null && weburl.length() > 0 ){
				Intent intent = new Intent(context, MiniBrowser.class);
				intent.setData(Uri.parse(weburl));
				intent.putExtra("overview_mode", true);
				intent.putExtra("icon_path", logo_path);
				intent.putExtra("icon_res_id", drawable_id);
				intent.putExtra("islive", false);
				intent.putExtra("title", title);
				intent.putExtra("tsid", mTsId);
				intent.putExtra("website", website);
				intent.putExtra("video_id", vid);
				intent.putExtra("direct_play_intent", direct_play_intent);
				context.startActivity(intent);
				InfocUtil.report_video_ondemand(weburl, 1, mTsId, website, vid, latest_chapter,null,null,null);
			}
			break;
		case 2:
			if( weburl != null && weburl.length() > 0 ){
				Intent intent = new Intent(context, MiniBrowser.class);
				intent.setData(Uri.parse(weburl));
				intent.putExtra("overview_mode", true);
				intent.putExtra("icon_path", logo_path);
				intent.putExtra("icon_res_id", drawable_id);
				intent.putExtra("islive", false);
				intent.putExtra("title", title);
				intent.putExtra("tsid", mTsId);
				intent.putExtra("website", website);
				intent.putExtra("video_id", vid);
				intent.putExtra("direct_play_intent", direct_play_intent);
				context.startActivity(intent);
				InfocUtil.report_video_ondemand(weburl, 1, mTsId, website, vid, latest_chapter,null,null,null);
			}
			break;
		// Plays the source_list url when one was found and reports that url; the web page is used
		// only when there is no source URL.
		case 4:
			if( direct_play_intent != null ){
				context.startActivity(direct_play_intent);
				InfocUtil.report_video_ondemand(url, 0, mTsId,website,vid, latest_chapter,null,null,null);
			}
			else{
				if( weburl != null && weburl.length() > 0 ){
					Intent intent = new Intent(context, MiniBrowser.class);
					intent.setData(Uri.parse(weburl));
					intent.putExtra("overview_mode", true);
					intent.putExtra("icon_path", logo_path);
					intent.putExtra("icon_res_id", drawable_id);
					intent.putExtra("islive", false);
					intent.putExtra("title", title);
					intent.putExtra("tsid", mTsId);
					intent.putExtra("website", website);
					intent.putExtra("video_id", vid);
					intent.putExtra("direct_play_intent", direct_play_intent);
					context.startActivity(intent);
					InfocUtil.report_video_ondemand(weburl, 1, mTsId, website, vid, latest_chapter,null,null,null);
				}
			}
			break;
		default:
			break;
		}
	}
			
	
	
	/**
	 * The item object comes in directly; mLiveSource, when non-null, travels as a JSON string to
	 * the player or browser, and mCId is used only in the reports.
	 */
	public static void startLivingPlay(Activity context, JSONObject object, JSONArray mLiveSource, int mCId, int mTsId, String title){
		
		int type = object.optInt("type");
		String weburl = null;
		String url = null;
		String logo = object.optString("logo");
		String name = null;
		int scale = 0;
		
		// Types 4 and 1 read url and scale from a source_list object, not an array, and the name
		// from website_name, so source_list must be present for them; every other type reads
		// weburl, url, name and scale as top-level fields.
		if( type == 4 ){
			weburl = object.optString("url");
			url = object.optJSONObject("source_list").optString("url");
			name = object.optString("website_name");
			scale = object.optJSONObject("source_list").optInt("scale");
		}
		else if( type == 1 ){
			weburl = object.optString("url");
			url = object.optJSONObject("source_list").optString("url");
			name = object.optString("website_name");
			scale = object.optJSONObject("source_list").optInt("scale");
		}
		else{
			weburl = object.optString("weburl");
			url = object.optString("url");
			name = object.optString("name");
			scale = object.optInt("scale");
		}
		
		MyApplication mApp = (MyApplication)context.getApplication();
		AsyncImageLoader mAsyncImageLoader = AsyncImageLoader.getInstance();
		String logo_path = null;
		int drawable_id = -1;

		File file = new File(mApp.getLiveLogoFolder(), logo+".jpg");
		logo_path = file.getAbsolutePath();
		if( !file.exists() || file.length() == 0 ){
			mAsyncImageLoader.loadLiveLogo(logo, file, null);
			logo_path = null;
		}
		
		// Type 0 prefers the stream over the page, type 1 prefers the page over the stream, type 4
		// opens the player without checking url, and other types do nothing.
		switch( type ){
		case 0:
			if( url != null && url.length() > 0 ){
				Bundle extData = new Bundle();
				extData.putInt("ref_type", 0);
				extData.putString("ref_url", url);
				extData.putInt("tsid", mTsId);
				// The item's scale is passed only by live launches; on-demand launches pass 0 in
				// that position.
				Intent intent = MediaPlayerActivity.createIntent(context, name, mLiveSource==null?null:mLiveSource.toString(), url, title, logo_path, drawable_id, title, scale, 0, true, extData);
				context.startActivity(intent);
				InfocUtil.report_video_play_new(url, 0, mCId, mTsId);
			}
			else if( weburl != null && weburl.length() > 0 ){
				Intent intent = new Intent(context, MiniBrowser.class);
				intent.setData(Uri.parse(weburl));
				intent.putExtra("overview_mode", true);
				intent.putExtra("icon_path", logo_path);
				intent.putExtra("icon_res_id", drawable_id);
				intent.putExtra("islive", true);
				intent.putExtra("title", title);
				intent.putExtra("current_live", name);
				intent.putExtra("tsid", mTsId);
				intent.putExtra("live_source", mLiveSource==null?null:mLiveSource.toString() );
				context.startActivity(intent);
				InfocUtil.report_video_play_new(weburl, 1, mCId, mTsId);
			}
			break;
		case 1:
			if( weburl != null && weburl.length() > 0 ){
				Intent intent = new Intent(context, MiniBrowser.class);
				intent.setData(Uri.parse(weburl));
				intent.putExtra("overview_mode", true);
				intent.putExtra("icon_path", logo_path);
				intent.putExtra("icon_res_id", drawable_id);
				intent.putExtra("islive", true);
				intent.putExtra("title", title);
				intent.putExtra("current_live", name);
				intent.putExtra("tsid", mTsId);
				intent.putExtra("live_source", mLiveSource==null?null:mLiveSource.toString() );
				context.startActivity(intent);
				InfocUtil.report_video_play_new(weburl, 1, mCId, mTsId);
			}
			else{
				Bundle extData = new Bundle();
				extData.putInt("ref_type", 0);
				extData.putString("ref_url", url);
				extData.putInt("tsid", mTsId);
				Intent intent = MediaPlayerActivity.createIntent(context, name, mLiveSource==null?null:mLiveSource.toString(), url, title, logo_path, drawable_id, title, scale, 0, true, extData);
				context.startActivity(intent);
				InfocUtil.report_video_play_new(url, 0, mCId, mTsId);
			}
			break;
		case 4:
			Bundle extData = new Bundle();
			extData.putInt("ref_type", 0);
			extData.putString("ref_url", url);
			extData.putInt("tsid", mTsId);
			Intent intent = MediaPlayerActivity.createIntent(context, name, mLiveSource==null?null:mLiveSource.toString(), url, title, logo_path, drawable_id, title, scale, 0, true, extData);
			context.startActivity(intent);
			InfocUtil.report_video_play_new(url, 0, mCId, mTsId);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Scans entries in order and returns the url of the first whose default field is 1; a null or
	 * empty entry ends the scan. For [{url:a},{url:b,default:1}] it returns b, for
	 * [{url:a},{url:b}] it falls back to a, and a null or empty array gives null.
	 */
	private static String getDefaultMediaUrl(JSONArray urls){
		if (urls == null || urls.length() == 0) {
			return null;
		}

		String default_url = null;
		int size = urls.length();
		for (int i = 0; i < size; i++) {
			JSONObject item = urls.optJSONObject(i);
			if (item == null || item.length() == 0) {
				break;
			}
			int dflt = item.optInt("default", 0);
			if (dflt == 1) {
				default_url = item.optString("url");
				break;
			}
		}

		// fall back to the first source when none is marked default
		if (StringUtil.isEmpty(default_url)) {
			// Also reached when the marked entry has an empty url; the result is an empty string
			// if the first entry has no url either.
			default_url = urls.optJSONObject(0).optString("url");
		}

		return default_url;
	}
	
	

}
