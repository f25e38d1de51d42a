/*
 * Resolves a video URL into fragment lists per bit rate, choosing a parser lazily on first use.
 * Local ltvs/video URLs get the inner LocalParser, which reads fragments from VideoAdapter; any
 * other URL gets a site-specific parser from VideoJarsManager, keyed by the web site. The chosen
 * parser is cached in mParser and its parse runs once, after which resolver and getSupportRate
 * only read from it.
 */
package com.drarivik.zhuhai.k8.media.resolver;

import android.content.Context;

import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.URL;
import com.drarivik.zhuhai.k8.db.VideoAdapter;
import com.drarivik.zhuhai.k8.manager.VideoJarsManager;
import com.drarivik.zhuhai.k8.media.videosrc.BIT_RATE;
import com.drarivik.zhuhai.k8.media.videosrc.DefaultParser;
import com.drarivik.zhuhai.k8.media.videosrc.Fragment;
import com.drarivik.zhuhai.k8.media.videosrc.IParser;
import com.drarivik.zhuhai.k8.media.videosrc.LANGUAGE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Resolver {
    
    private static final String LOCAL_SCHEMA = "ltvs";
    
    private static final String LOCAL_HOST = "video";
    
    private static final String LOCAL_PARAM_KEY_ID = "id";
    
    private Context mContext;
    
    private String mUrl;
    
    private String mWebSite;
    
    /**
     * Only stores its arguments; no parsing happens until resolver or getSupportRate is called.
     */
    public Resolver(Context context, String url, String webSite) {
        mContext = context;
        mUrl = url;
        mWebSite = webSite;
    }
    
    /**
     * 解析过程是耗时操作
     * @param bitRate
     * @return 获取解析后的分段列表
     */
    public List<Fragment> resolver(final BIT_RATE bitRate) {
        // Returns null, not an empty list, when no parser could be obtained; the language passed
        // to the parser is always null.
        parseIfNeed();
        
        List<Fragment> mediaFragements = null;
        if (mParser != null) {
            mediaFragements = mParser.getMediaFragments(null, bitRate);
        }
        
        return mediaFragements;
    }
    
    /**
     * 
     * @return 返回支持的码流率
     */
    public List<BIT_RATE> getSupportRate() {
        parseIfNeed();
        
        List<BIT_RATE> bitRates = null;
        if (mParser != null) {
            bitRates = mParser.getSupportRate();
        }
        
        return bitRates;
    }
    
    private IParser mParser;
    
    /**
     * An exception thrown by parse is logged and swallowed, and mParser stays set, so a failed
     * parse is not retried and later calls read whatever the parser holds. If VideoJarsManager
     * returns null, mParser stays null and the lookup is repeated on the next call.
     */
    private void parseIfNeed() {
        if (mParser == null) {
            URL u = URL.parse(mUrl);
            if (isLocalURL(u)) {
                mParser = new LocalParser();
            } else { 
                mParser = VideoJarsManager.getInstance().getSpecialParser(mContext, mWebSite);
            }
            
            if (mParser != null) {
                try {
                    mParser.parse(mUrl, true);
                } catch (Exception e) {
                    KLog.w("", "parse(\"" + mUrl + "\") Exception", e);
                }
            }
        }
    }
    
    private final boolean isLocalURL(final URL url) {
        return LOCAL_SCHEMA.equalsIgnoreCase(url.getScheme())
               &&
               LOCAL_HOST.equalsIgnoreCase(url.getHost());
    }
    
    /**
     * Serves local videos without a site-specific parser by filling the bit-rate list and fragment
     * map it inherits from DefaultParser; the overridden getters just delegate.
     */
    private class LocalParser extends DefaultParser {

        /**
         * 返回默认支持的码流
         * 此解析器用于解析本地视频，无需加载jar包，程序框架自动提供
         * @see com.drarivik.zhuhai.k8.media.videosrc.DefaultParser#getSupportRate()
         */
        @Override
        public List<BIT_RATE> getSupportRate() {
            return super.getSupportRate();
        }

        /**
         * 返回媒体分段
         * 此解析器用于解析本地视频，无需加载jar包，程序框架自动提供
         * @see com.drarivik.zhuhai.k8.media.videosrc.DefaultParser#getMediaFragments(LANGUAGE iLanguage, BIT_RATE iBitRate)
         */
        @Override
        public List<Fragment> getMediaFragments(LANGUAGE iLanguage,
                                                BIT_RATE iBitRate) {
            return super.getMediaFragments(iLanguage, iBitRate);
        }

        /**
         * 解析流程，此解析器用于解析本地视频，无需加载jar包，程序框架自动提供
         * @see com.drarivik.zhuhai.k8.media.videosrc.DefaultParser#parse(java.lang.String, boolean)
         */
        @Override
        public int parse(final String content, final boolean isUrl) {
            // Fragments are stored under the single rate BIT_RATE.UNDEF, so getSupportRate then
            // reports only that rate; a non-local content string leaves both collections
            // unchanged, and 0 is returned in every case.
            URL url = URL.parse(content);
            if (Resolver.this.isLocalURL(url)) {
                
                String video_id = url.getParam(LOCAL_PARAM_KEY_ID, null);
                List<Fragment> fragments = new ArrayList<Fragment>(); 
                    VideoAdapter adapter = new VideoAdapter(Resolver.this.mContext);
                    JSONArray items = adapter.fetchFragmentsByVideoId(video_id);
                    
                    for(int i = 0; i < items.length(); ++i) {
                        JSONObject iterator = items.optJSONObject(i);
                        Fragment fragment = new Fragment("file://" + iterator.optString("target"), 
                                iterator.optLong("duration")); 
                        fragments.add(fragment);
                    }
                
                mBitRateList.add(BIT_RATE.UNDEF);
                mMapLists.put(BIT_RATE.UNDEF, fragments);
            }
            return 0;
        }
        
    }
}
