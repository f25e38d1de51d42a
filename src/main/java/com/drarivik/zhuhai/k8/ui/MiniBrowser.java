/*
 * Shows a web page from the launch intent's data URL in a landscape WebView, and turns a page's
 * special play links into a media player launch. onCreate reads the intent extras into fields,
 * initCtrls finds the views, and initData then loads the page, so the WebView must exist before
 * loadWebView runs. While pages load, the nested clients update the progress bar and title, inject
 * a script, and show a refresh button after errors. A link starting with "wk" is decoded into a
 * play URL and a page URL. getLocationJump then resolves the play URL's redirects on a background
 * thread, and the result starts MediaPlayerActivity.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.file.FileUtil;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.media.MediaPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class MiniBrowser extends BaseActivity {
    public static final String INTENT_EXTRA_ICON_PATH = "icon_path";
    public static final String INTENT_EXTRA_ICON_RES_ID = "icon_res_id";
    public static final String INTENT_EXTRA_DIRECT_PLAY_INTENT = "direct_play_intent";
    public static final String INTENT_EXTRA_LIVE_SOURCE = "live_source";
    public static final String INTENT_EXTRA_CURRENT_LIVE = "current_live";
    public static final String INTENT_EXTRA_IS_LIVE = "islive";
    public static final String INTENT_EXTRA_VIDEO_ID = "video_id";
    public static final String INTENT_EXTRA_WEBSITE = "website";
    public static final String INTENT_EXTRA_TITLE = "title";
    public static final String INTENT_EXTRA_TSID = "tsid";
    public static final String INTENT_EXTRA_IOSAGENT = "ios_agent";
    public static final String INTENT_EXTRA_OVER_VIEW_MODE = "overview_mode";
    /** The most redirects getLocationJump follows, as many as HttpURLConnection follows by itself. */
    private static final int MAX_REDIRECTS = 20;

    private static final String TAG = "MiniBrowser";

    private WebView mMiniBrowser;
    private ProgressBar mProgressBar;
    /**
     * Filled by initJs from the app's private scripts directory; if that yields null,
     * onPageFinished fills it from the bundled asset.
     */
    private String mJavaScripts;
    private boolean mIsLive;
    private String mTitle;
    private int mTsId;
    private String mWebSite;
    private String mVideoId;
    /**
     * Optional ready-made player intent; when present, a title-bar button starts it and the "wk"
     * handler can use it instead of resolving a URL.
     */
    private Intent mDirectPlayIntent;
    private String mIconPath;
    private int mIconResId;
    private String mTargetUrl;
    /**
     * Set by onReceivedError so the refresh button in mOnFailedClickListener can reload the page
     * that failed.
     */
    private String mLastFailingUrl;
    private int mIosagent;
    private boolean mOverviewMode;
    
    /**
     * Counts handled play links; once it is 1, later "wk" links are swallowed without effect, and
     * it is never reset.
     */
    private int palycount = 0;
    
    private class MyWebChromeClient extends WebChromeClient{

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            KLog.d(TAG, "MyWebChromeClient.onProgressChanged: " + newProgress);
            mProgressBar.setProgress(newProgress);
            // The activity's window progress runs from 0 to 10000 while WebView reports 0 to 100,
            // so 50 becomes 5000.
            setProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (title != null && title.length() > 0) {
                setTitle(title);
            } else {
                setTitle(R.string.app_title);
            }

            // Runs on every title change, so the right button is set again each time a page
            // reports its title.
            if (mDirectPlayIntent != null) {
                setRightBtnOfTitle("播放", 0, mOnClickListener);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
        	// Showing a toast and confirming at once lets the page's alert() return without a
        	// dialog; returning true marks it handled.
        	Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
        	  
        	result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsTimeout() {
            return super.onJsTimeout();
        }

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            KLog.d(TAG, "shouldOverrideUrlLoading: " + url);
            // Returning true cancels the navigation, so about:blank never replaces the current
            // page.
            if (url.equals("about:blank")) {
                return true;
            }

            if (url.startsWith("wk")) {
            	// Only the first play request is handled
            	if (palycount == 0)
            	{
            		palycount++;
	            	// Drops the first ten characters and splits the rest on "&"; at least three
	            	// parts are expected, and each has a fixed-length prefix cut off before its
	            	// value is decoded or parsed.
	            	final String[] prms = url.substring(10).split("&"); 
					final String purl = new String(Base64.decode(prms[0].substring(2), Base64.DEFAULT));
					final String pref_url = new String(Base64.decode(prms[1].substring(2), Base64.DEFAULT));
					int hasad = Integer.parseInt(prms[2].substring(3));
					
					// With hasad 0 the play URL is resolved here; otherwise the direct play intent
					// is used if there is one, and if there is none nothing happens.
					if (hasad == 0) {
						// Redirects are resolved on a new thread so the network calls stay off the
						// UI thread; the player is then started back on the UI thread.
						new Thread()
		            	{
		            		@Override
							public void run() {
		            			final String rurl = getLocationJump(pref_url, purl, "Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3", false, 0);
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										// An empty or null result leaves the browser open, and
										// because palycount is already 1 a second tap does
										// nothing.
										if (rurl != null && rurl.trim().length() != 0) {
											Intent i = getIntent();
											String livesource = i.getStringExtra(INTENT_EXTRA_LIVE_SOURCE);
											String currentLive = i.getStringExtra(INTENT_EXTRA_CURRENT_LIVE);
											Bundle extener_data = new Bundle();
											extener_data.putInt("ref_type", 1);
					        	    		extener_data.putString("ref_url", rurl);
					        	    		extener_data.putInt("tsid", mTsId);
					        	    		extener_data.putString("website", mWebSite);
					        	    		extener_data.putString("video_id", mVideoId);
					        	    		extener_data.putString("weburl", pref_url);
											// The resolved URL and the original page URL travel
											// both as arguments and in the extra bundle; finish()
											// keeps the browser from reappearing on back.
											Intent intent = MediaPlayerActivity.createIntent(MiniBrowser.this, currentLive,
													livesource, rurl, mTitle, mIconPath, mIconResId,
													mTitle, 0, 0,
													mIsLive, extener_data);
											startActivity(intent);
											finish();
										}
									}
								});
								
		            		}
		            	}.start();
					}else if (mDirectPlayIntent != null){
						startActivity(mDirectPlayIntent);
						finish();
					}
            	}
            	
	            return true;
            }

            Uri uri = Uri.parse(url);
            if (uri.isOpaque()) {
                Intent intent = new Intent();
                intent.setData(uri);
                startActivity(intent);
                finish();
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            KLog.d(TAG, "onPageStarted: " + url);
            if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Runs for every resource the page loads, so the script element pointing at
            // CONST.APPSVR.URL_PAGE_SCRIPT is appended to the head each time.
            if (view != null)
            view.loadUrl("javascript:x=document.createElement(\"script\");"
					+ " x.src=\"" + CONST.APPSVR.URL_PAGE_SCRIPT + "\";"
					+ " document.getElementsByTagName(\"HEAD\")[0].appendChild(x);");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            KLog.d(TAG, "onPageFinished: " + url);
            if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                // ProgressBar clamps values below zero to zero, so a bar at 100 becomes empty
                // before it is hidden for the next page.
                mProgressBar.setProgress(-mProgressBar.getProgress());
                mProgressBar.setVisibility(View.GONE);
            }

            super.onPageFinished(view, url);

            // Falls back to the bundled asset only when initJs could not read the private copy.
            if (mJavaScripts == null) {
                mJavaScripts = getFromAssets("video_scripts.js");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            KLog.d(TAG, "onReceivedError: " + errorCode + "; failing_url: " + failingUrl);
            mLastFailingUrl = failingUrl;
            // Replaces the right button's listener with mOnFailedClickListener, which reloads
            // mLastFailingUrl.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRightBtnOfTitle("", R.drawable.xbg_btn_refresh, mOnFailedClickListener);
                }
            }, 200);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops any load whose certificate fails to verify; the page is never shown
            // with the error.
            handler.cancel();
        }

        /**
         * Reads the whole asset in one read sized by available(); on any exception it returns the
         * empty string.
         */
        public String getFromAssets(String fileName) {
            String result = "";
            try {
                InputStream in = getResources().getAssets().open(fileName);
                int lenght = in.available();
                byte[] buffer = new byte[lenght];
                in.read(buffer);
                result = EncodingUtils.getString(buffer, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            return result;
        }

    }

    private class MyDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are not handled in the WebView; the URL is given to whatever app handles
            // ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_left_button: {
                    onBackPressed();
                    break;
                }

                case R.id.title_bar_right_button: {
                    // This button is only set up in onReceivedTitle when mDirectPlayIntent is
                    // non-null.
                    startActivity(mDirectPlayIntent);
                    break;
                }

                default:
                    break;
            }
        }
        
    };

    private View.OnClickListener mOnFailedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_left_button: {
                    onBackPressed();
                    break;
                }

                case R.id.title_bar_right_button: {
                    // Reloads the failed page, then hides the refresh button 150 ms later.
                    mMiniBrowser.loadUrl(mLastFailingUrl);
                    mMiniBrowser.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideRightBtnOfTitle();
                        }
                    }, 150);
                    break;
                }

                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.act_mini_browser);

        Intent intent = getIntent();
        // Defaults apply when an extra is absent: live true, overview off, icon resource -1, tsid
        // 0, and agent choice 1.
        mIsLive = intent.getBooleanExtra(INTENT_EXTRA_IS_LIVE, true);
        mOverviewMode = intent.getBooleanExtra(INTENT_EXTRA_OVER_VIEW_MODE, false);
        mIconPath = intent.getStringExtra(INTENT_EXTRA_ICON_PATH);
        mIconResId = intent.getIntExtra(INTENT_EXTRA_ICON_RES_ID, -1);
        mTitle = intent.getStringExtra(INTENT_EXTRA_TITLE);
        mTsId = intent.getIntExtra(INTENT_EXTRA_TSID, 0);
        mWebSite = intent.getStringExtra(INTENT_EXTRA_WEBSITE);
        mVideoId = intent.getStringExtra(INTENT_EXTRA_VIDEO_ID);
        mDirectPlayIntent = (Intent) intent.getParcelableExtra(INTENT_EXTRA_DIRECT_PLAY_INTENT);
        // May be null; loadWebView then shows an error text instead of loading.
        mTargetUrl = intent.getDataString();
        mIosagent = intent.getIntExtra(INTENT_EXTRA_IOSAGENT, 1);

        initCtrls();
        initData();
    }

    @Override
    public void onDestroy() {
        if (mMiniBrowser != null) {
            // Stops loading and drops child views, such as the error TextView, before the WebView
            // is destroyed and the activity is torn down.
            mMiniBrowser.stopLoading();
            mMiniBrowser.removeAllViews();
            mMiniBrowser.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    private void initCtrls() {
        mMiniBrowser = (WebView) findViewById(R.id.mini_browser_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.mini_browser_progressbar);

        setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back, mOnClickListener);
        setTitle("正在加载...");
    }

    private void initData() {
        if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // 初始化js
        mJavaScripts = initJs();

        // 加载
        loadWebView(mTargetUrl);
    }

    private String initJs() {
        String jsFile = null;

        // 导入js
        File f = new File(getDir("scripts", MODE_PRIVATE), "video_scripts.js");

        try {
            // On IOException the warning is logged and null is returned, which onPageFinished
            // later replaces with the asset copy.
            jsFile = FileUtil.readLine(f);
        } catch (IOException e) {
            KLog.w(TAG, "IOException", e);
        }

        return jsFile;
    }

    private void loadWebView(String url) {
        // For a null or empty URL no settings or clients are installed; a centred error TextView
        // is added as a child of the WebView instead.
        if (url == null || url.equals("")) {
            mMiniBrowser.clearView();

            TextView error_txt = new TextView(this);
            error_txt.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            error_txt.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            error_txt.setGravity(Gravity.CENTER);
            error_txt.setText("获取URL失败");
            mMiniBrowser.addView(error_txt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            MyApplication app = (MyApplication) getApplication();
            File webcache = new File(app.getCacheFolder(), ".webview");

            WebSettings settings = mMiniBrowser.getSettings();
            settings.setAppCacheEnabled(true);
            settings.setSaveFormData(true);
            settings.setSavePassword(false);
            settings.setJavaScriptEnabled(true);
            // The application cache is capped at 1024 * 1024 = 1,048,576 bytes and kept in a
            // ".webview" folder under the app's cache folder, while the cache mode skips the HTTP
            // cache.
            settings.setAppCacheMaxSize(1024 * 1024);
            settings.setAppCachePath(webcache.getAbsolutePath());
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setPluginsEnabled(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // An mIosagent of 1, the default, selects the first agent string; any other value
            // selects the second.
            if (mIosagent == 1)
            	settings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3");
            else
            	settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/18 Mobile Safari/534.30");

            if (mOverviewMode) {
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }

            // The clients are installed before loadUrl so that the first navigation already goes
            // through them.
            mMiniBrowser.setWebViewClient(new MyWebViewClient());
            mMiniBrowser.setWebChromeClient(new MyWebChromeClient());
            mMiniBrowser.setDownloadListener(new MyDownloadListener());
            mMiniBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            mMiniBrowser.loadUrl(url);
        }
    } 
    
    /** hops counts the redirects followed so far; at MAX_REDIRECTS the next location is returned as it is. */
    public static String getLocationJump(String ref_url, String httpurl, String agent, boolean followRedirects, int hops)
	{  
		String location = httpurl;
		String Cookiestr = "";
		try {  
	        // Reading the Location header sends the request; with redirects off, a 3xx reply
	        // exposes its target here instead of being followed.
	        URL url = new URL(httpurl);  
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        if (!followRedirects) {
	        	conn.setInstanceFollowRedirects(false);
	        	// This static call changes the default for every HttpURLConnection created
	        	// afterwards in the process, not only this one.
	        	HttpURLConnection.setFollowRedirects(false);
	        }
	        
	        CookieManager cm = CookieManager.getInstance();
	        // When ref_url contains one fixed domain, the cookies are taken from a different fixed
	        // host; otherwise they are taken from ref_url itself.
	        if (ref_url.contains("cctv.com"))
	        	Cookiestr = cm.getCookie("cntv.cn");
	        else
	        	Cookiestr = cm.getCookie(ref_url);

			conn.setRequestProperty("cookie", Cookiestr);
	        conn.addRequestProperty("User-Agent", agent);
	        conn.setRequestProperty("User-Agent", agent);
	        
	        // A reply without a Location header leaves location equal to httpurl, which ends the
	        // recursion.
	        location = conn.getHeaderField("Location");
	        if (location == null) {
	        	location = httpurl;
	        }
	        // Each different location is fetched again with hops + 1, so the outermost call
	        // returns the last location reached.
	        if(!location.equalsIgnoreCase(httpurl) && hops < MAX_REDIRECTS)  
	        	location = getLocationJump(ref_url, location, agent, followRedirects, hops + 1);  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        // Only the first call appends the AUTH cookie; the redirects it follows return their location as it is.
        if (hops > 0 || Cookiestr == null || Cookiestr.equals("")) {
        	return location;
        }
        
        // Append the AUTH cookie as a query parameter
        Pattern p = Pattern.compile("AUTH=.*");
    	Matcher matcher = p.matcher(Cookiestr);
    	if (matcher.find()) {
    		String param = matcher.group(0);
			if (param.contains(";"))
    			param = param.substring(0, param.indexOf(";"));
    		
    		location = location + "?" + param;
    	}
        
		
	    return location;  
	}  
}
