/*
 * Builds a playable segment list for a local video URL. When the URL uses the ltvs scheme and
 * video host, its id parameter selects fragment records through VideoAdapter, and each record
 * becomes a MediaSegment in a MediaList wrapped by a SimpleResolver.
 */
package com.drarivik.zhuhai.k8.media.resolver;

import android.content.Context;

import com.drarivik.android.common.net.URL;
import com.drarivik.zhuhai.k8.db.VideoAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.list.MediaList;
import tv.danmaku.ijk.media.player.list.MediaSegment;

public class LocalResolverFactory {
	
    private static final String LOCAL_SCHEMA = "ltvs";
    
    private static final String LOCAL_HOST = "video";
    
    private static final String LOCAL_PARAM_KEY_ID = "id";
	
	private static boolean isLocalURL(final URL url) {
        return LOCAL_SCHEMA.equalsIgnoreCase(url.getScheme())
               &&
               LOCAL_HOST.equalsIgnoreCase(url.getHost());
    }
	
    public static MediaList.Resolver createResolver(Context context, String fakeUrl) {
        MediaList playList = new MediaList();
        
        URL url = URL.parse(fakeUrl);
        // Any other URL skips the lookup, so the caller gets a resolver over an empty list rather
        // than null.
        if (isLocalURL(url)) {
            String video_id = url.getParam(LOCAL_PARAM_KEY_ID, null);
            VideoAdapter adapter = new VideoAdapter(context);
            JSONArray items = adapter.fetchFragmentsByVideoId(video_id);
            
            for(int i = 0; i < items.length(); ++i) {
                JSONObject obj = items.optJSONObject(i);
                String url2 = "file://" + obj.optString("target");
                long duration = obj.optLong("duration");
                playList.add(new MediaSegment(url2, duration));
            }
        }
        
        return new MediaList.SimpleResolver(playList);
    }
}
