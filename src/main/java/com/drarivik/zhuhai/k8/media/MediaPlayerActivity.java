/*
 * Full-screen activity that plays one video described by a PlayerParams parcelable in its launch
 * intent, handing playback and the on-screen controls to a PlayerAdapter. onCreate checks free
 * space in the private "libs" directory, then setData builds the Handler and starts the
 * position-saving loop before setupView copies intent extras into a PlayerContext and starts the
 * adapter; setupView posts to mHandler, so setData must run first. Click listeners passed to the
 * adapter open a quality or source popup; a pick either changes bit rate on the video view or, for
 * live streams, rebuilds the adapter from a JSON source list or offers to open the source's web
 * page in MiniBrowser. Back must be pressed twice to exit, and any pause finishes the activity.
 */
package com.drarivik.zhuhai.k8.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.media.video.PlayerAdapter;
import com.drarivik.zhuhai.k8.media.video.PlayerContext;
import com.drarivik.zhuhai.k8.media.video.PlayerParams;
import com.drarivik.zhuhai.k8.media.videosrc.BIT_RATE;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.ui.ctrls.PopupQuality;
import com.drarivik.zhuhai.k8.utils.MemorySpaceManager;
import com.drarivik.zhuhai.k8.wkprefmgr.VideoPlayerPref;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one PlayerAdapter at a time; every path here that replaces mPlayerAdapter calls release()
 * on the old instance first.
 */
public class MediaPlayerActivity extends Activity {

    public static final String TAG = MediaPlayerActivity.class.getName();

    /**
     * 默认媒体播放器Intent参数
     */
    public static final String BUNDLE_PLAYER_PARAMS = "player_params";
    /**
     * These keys, with BUNDLE_PLAYER_PARAMS, are written by the createIntent overload that takes a
     * PlayerParams and read back in setupView; logo res id, aspect and program-changed are ints
     * that read as 0 when absent, the rest are strings that read as null.
     */
    public static final String BUNDLE_PLAYER_LOGO_PATH = "player_logo_path";
    public static final String BUNDLE_PLAYER_LOGO_RESID = "player_logo_resid";
    public static final String BUNDLE_PLAYER_PROVIDER = "player_provider";
    public static final String BUNDLE_PLAYER_ASPECT_RADIO = "player_aspect_radio";
    public static final String BUNDLE_PLAYER_PROGRAM_CHANGED = "player_program_changed";
    /**
     * Holds the live source list as JSON array text, parsed by parseFromString for the quality
     * popup and for switchLiveSource.
     */
    public static final String BUNDLE_PLAYER_LIVE_SOURCE = "player_live_source";
    public static final String BUNDLE_PLAYER_CURRENT_LIVE = "player_current_live";

    /**
     * Ids 1, 2, 3, 4 and 6 select dialogs in onCreateDialog; 5 is the only message the Handler
     * acts on.
     */
    private static final int MSG_ID = 1;
    private static final int MSG_SPACE_ID = 2;
    private static final int MSG_PROGRESS_ID = 3;
    private static final int MSG_NETWORK_ID = 4;
    private static final int MSG_MEDIA_CHECK_PROGRESS = 5;
    private static final int MSG_OPEN_FAIL_ID = 6;

    /**
     * Created in setData, so it stays null when onCreate stops on low space; onDestroy checks for
     * that.
     */
    private Handler mHandler;
    /**
     * Filled by setupView and shared with the adapter, the update runnable and both click
     * listeners.
     */
    private PlayerContext mParamsHolder = new PlayerContext();
    private PlayerAdapter mPlayerAdapter = new PlayerAdapter();
    private Intent mOpenBrowserIntent;
    private PopupQuality mPopupQuality;
    /**
     * Bit rate shown as selected in the popup; on a non-live pick it is also applied to the video
     * view.
     */
    private BIT_RATE mCurrentBitRate = null;
    /**
     * Name of the live source in use, formatted into the browser confirmation dialog and passed to
     * the popup.
     */
    private String mCurrentLiveName;

    /**
     * Timestamp and flag for the double-press exit in onKeyUp.
     */
    private long mLastBackPressTime = 0;
    private boolean mCanExitPlayer = false;

    @Override
    public void onCreate(Bundle icicle) {
        Log.i(TAG, "onCreate in MediaPlayerAct");
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_player_view);
        // The threshold is 512 * 1024 = 524288 in the unit getAvailableSize returns; on a
        // shortfall the space is cleared once and measured again.
        final File libsDir = this.getDir("libs", Context.MODE_PRIVATE);
        long availableSize = MemorySpaceManager.getAvailableSize(libsDir);
        if (availableSize < 512 * 1024) {
            MemorySpaceManager.clearSysSpace(libsDir);
            availableSize = MemorySpaceManager.getAvailableSize(libsDir);
            if (availableSize < 512 * 1024) {
                // Showing a dialog on a finishing activity can fail, so the check guards it; the
                // dialog's only button finishes the activity.
                if (!this.isFinishing()) {
                    showDialog(MSG_SPACE_ID);
                }
                // Returning here skips setData and setupView, so no Handler, loop or playback is
                // ever started.
                return;
            } else {
                // setData comes first because setupView sends a message through the mHandler that
                // setData creates.
                setData();
                setupView(this.getIntent());
                return;
            }
        } else {
            setData();
            setupView(this.getIntent());
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing before finish() stops playback at once; the adapter is released later in
        // onDestroy.
        if (mPlayerAdapter != null)
            mPlayerAdapter.pause();
        MobclickAgent.onPause(this);
        // Leaving the screen ends the player, so a later return needs a fresh launch intent.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // The update runnable reposts itself every 5000 ms, so without this removal it would
            // keep running after destroy.
            mHandler.removeCallbacks(update);
        }
        if (mPlayerAdapter != null) {
            mPlayerAdapter.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking the down event and consuming it makes onKeyUp see isTracking() and keeps
            // the default back action from firing on the press.
            event.startTracking();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            // Example: first press, mLastBackPressTime is 0 so the gap is huge, the toast shows
            // and the flag is armed; a second press 1000 ms later lies in 300–2000 ms and exits; a
            // second press 2500 ms later shows the toast and re-arms.
            long diff_time = (System.currentTimeMillis() - mLastBackPressTime);

            if (mCanExitPlayer && diff_time >= 300 && diff_time <= 2000) {
                onBackPressed();
            } else {
                // A press under 300 ms after the last one shows no toast but still moves the
                // timestamp forward.
                if (diff_time >= 300) {
                    Toast.makeText(this, R.string.exit_player_warning, Toast.LENGTH_SHORT)
                        .show();
                }
                mCanExitPlayer = true;
                mLastBackPressTime = System.currentTimeMillis();
            }
        } else {
            // Any other key clears the flag, so exit needs two back presses with nothing in
            // between.
            mCanExitPlayer = false;
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Confirming releases the adapter, opens the browser intent prepared by switchLiveSource
        // and finishes; cancelling leaves the player paused as switchLiveSource left it.
        case MSG_ID: {
            String message = String
                    .format(
                            getResources().getString(
                                    R.string.dlg_msg_open_live_warning),
                            mCurrentLiveName);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_title_open_live_browser)
                    .setMessage(message)
                    .setIcon(R.drawable.dialog_icon)
                    .setPositiveButton(R.string.btn_confirm,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    mPlayerAdapter.release();
                                    mPlayerAdapter = new PlayerAdapter();
                                    startActivity(mOpenBrowserIntent);
                                    finish();
                                }
                            }).setNegativeButton(R.string.btn_cancel, null);

            dialog = builder.create();
            break;
        }
        // Not cancelable and its one button finishes, so the user cannot continue without enough
        // space.
        case MSG_SPACE_ID: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_title_sysspace_over)
                    .setMessage(R.string.dlg_msg_sysspace_over)
                    .setPositiveButton(R.string.btn_confirm,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            });
            builder.setCancelable(false);
            dialog = builder.create();
            break;
        }
        // Retry replaces the adapter and runs setData again, giving a new Handler before setupView
        // re-reads the original intent; cancel goes back.
        case MSG_PROGRESS_ID: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_title_buffer_fail)
                    .setMessage(R.string.dlg_msg_buffer_fail)
                    .setPositiveButton(R.string.btn_retry,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    mPlayerAdapter.release();
                                    mPlayerAdapter = new PlayerAdapter();
                                    setData();
                                    setupView(getIntent());
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    onBackPressed();
                                }
                            });
            builder.setCancelable(false);
            dialog = builder.create();
            break;
        }
        // The positive button only dismisses; the negative one tells the adapter to hide its
        // network notice.
        case MSG_NETWORK_ID: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_title_network)
                    .setMessage(R.string.dlg_msg_network)
                    .setPositiveButton(R.string.btn_watching, null)
                    .setNegativeButton(R.string.btn_cancle_noti,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    mPlayerAdapter.hideNetworkNoti();
                                }
                            });
            builder.setCancelable(false);
            dialog = builder.create();
            break;
        }
        // The adapter is released before going back so playback stops before the activity leaves.
        case MSG_OPEN_FAIL_ID: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_title_sysspace_over)
                    .setMessage(R.string.media_video_open_local_fail)
                    .setPositiveButton(R.string.btn_confirm,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    mPlayerAdapter.release();
                                    onBackPressed();
                                }
                            });
            builder.setCancelable(false);
            dialog = builder.create();
            break;
        }
        default:
            // Unknown ids fall through to the Activity default.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Reads the launch parameters into mParamsHolder and starts playback; a null PlayerParams or
     * an empty URL finishes the activity with nothing started.
     */
    private final void setupView(final Intent intent) {
        mParamsHolder.mParams = intent.getParcelableExtra(BUNDLE_PLAYER_PARAMS);
        if (mParamsHolder.mParams == null || TextUtils.isEmpty(mParamsHolder.mParams.mUrl)) {
            finish();
            return;
        }

        mCurrentLiveName = intent.getStringExtra(BUNDLE_PLAYER_CURRENT_LIVE);
        mParamsHolder.mLiveResource = intent
                .getStringExtra(BUNDLE_PLAYER_LIVE_SOURCE);
        mParamsHolder.mLogoPath = intent.getStringExtra(BUNDLE_PLAYER_LOGO_PATH);
        mParamsHolder.mLogoResId = intent.getIntExtra(BUNDLE_PLAYER_LOGO_RESID,
                0);
        mParamsHolder.mVideoProvider = intent.getStringExtra(BUNDLE_PLAYER_PROVIDER);
        mParamsHolder.mAspectRadio = intent.getIntExtra(BUNDLE_PLAYER_ASPECT_RADIO, 0);
        mParamsHolder.mProgramChanged = intent
                .getIntExtra(BUNDLE_PLAYER_PROGRAM_CHANGED, 0);

        // The adapter owns the control views and reports quality and network clicks through these
        // listeners.
        mPlayerAdapter.initAdapter(this, mParamsHolder,
                mQualityControllerOnClickListener);
        mPlayerAdapter.setNetworkBtnListener(mNetworkBtnListener);
        mPlayerAdapter.start();

        // Starts the playback check with attempt counter 0; the Handler re-arms it while the
        // position stays at 0.
        Message msg = mHandler.obtainMessage(MSG_MEDIA_CHECK_PROGRESS);
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }

    private void setData() {
        // Each check reads the playback position; exactly 0 removes any pending check and
        // schedules the next one 15000 ms later with arg1 one higher (0, 1, 2, …), while any other
        // value ends the checks.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_MEDIA_CHECK_PROGRESS: {
                    int currentPosition = mPlayerAdapter.getCurrentPosition();
                    if (currentPosition <= 0) {
                        int lastNum = msg.arg1;
                        if (currentPosition == 0) {
                            mHandler.removeMessages(MSG_MEDIA_CHECK_PROGRESS);
                            Message message = mHandler.obtainMessage(MSG_MEDIA_CHECK_PROGRESS);
                            message.arg1 = ++lastNum;
                            mHandler.sendMessageDelayed(message, 15000);
                        }
                    }
                    break;
                }
                }
            }
        };
        // The first position save runs 3000 ms after setData; the runnable then reposts itself
        // every 5000 ms.
        mHandler.postDelayed(update, 3000);
    }

    /**
     * Builds a live-channel intent: mFrom is "link", the same URL is used as both link and play
     * URL, and extData is copied into the params.
     */
    public static Intent createIntent(Context context, String currentLive,
            String liveSource, String url, String title, String logo, int icon,
            String provider, int scale, int change, boolean isLive,
            Bundle extData) {
        PlayerParams params = new PlayerParams();
        params.mFrom = "link";
        params.mLink = url;
        params.mUrl = url;
        params.mIsLive = isLive;
        params.mTitle = title;
        params.mExtData.putAll(extData);

        return createIntent(context, currentLive, liveSource, params, logo,
                icon, provider, scale, change);
    }

    /**
     * Variant for callers that pass their own source tag and vsl tag; current live name and live
     * source list are left null.
     */
    public static Intent createIntent(Context context, String url, String title, String logo, int icon,
            String provider, int scale, int change, String from, String vslTag, boolean isLive,
            Bundle extData) {
        PlayerParams params = new PlayerParams();
        params.mFrom = from;
        params.mLink = url;
        params.mUrl = url;
        params.mVslTag = vslTag;
        params.mIsLive = isLive;
        params.mTitle = title;
        params.mExtData.putAll(extData);
        return createIntent(context, null, null, params, logo, icon, provider, scale, change);
    }


    /**
     * Packs the params and display options under the BUNDLE_ keys that setupView reads;
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it and NO_ANIMATION skips the
     * transition.
     */
    public static Intent createIntent(Context context, String currentLive,
            String liveSource, PlayerParams playerParams, String logo, int icon,
            String provider, int scale, int change) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_PLAYER_PARAMS, playerParams);
        bundle.putString(BUNDLE_PLAYER_PROVIDER, provider);
        bundle.putString(BUNDLE_PLAYER_LOGO_PATH, logo);
        bundle.putInt(BUNDLE_PLAYER_LOGO_RESID, icon);
        bundle.putInt(BUNDLE_PLAYER_ASPECT_RADIO, scale);

        bundle.putInt(BUNDLE_PLAYER_PROGRAM_CHANGED, change);
        bundle.putString(BUNDLE_PLAYER_CURRENT_LIVE, currentLive);
        bundle.putString(BUNDLE_PLAYER_LIVE_SOURCE, liveSource);

        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static Intent createIntentActionView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setDataAndType(Uri.parse(url), "video/*");
        ComponentName comp = new ComponentName("com.drarivik.zhuhai.k8.media", "com.drarivik.zhuhai.k8.media.MediaPlayerActivity");
        intent.setComponent(comp);
        return intent;
    }

    /**
     * Returns the parsed array, or null after printing the stack trace when parsing throws for any
     * reason, so callers get null for bad or missing JSON.
     */
    private JSONArray parseFromString(String json) {
        JSONArray arry = null;
        try {
            arry = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arry;
    }

    // Periodically saves the playback position of non-live videos
    private Runnable update = new Runnable() {
        public void run() {
            // Only non-live content that is playing is saved, keyed by the "video_id" entry of the
            // params' extra data.
            if ((mPlayerAdapter != null) && !mPlayerAdapter.isLive()
                    && mPlayerAdapter.isPlaying()) {
                String vid = mParamsHolder.mParams.mExtData
                        .getString("video_id");
                int currentPosition = mPlayerAdapter.getCurrentPosition();
                // A missing or empty id, or a position of 0 or less, skips the store but still
                // logs the values.
                if ((vid != null) && (vid.length() > 0) && (currentPosition > 0)) {
                    VideoPlayerPref.storeLastPlayPos(MediaPlayerActivity.this, vid,
                            currentPosition);
                }
                KLog.d("MediaPlayerActivity", "---currentPosition : " + currentPosition + "; vid: " + vid);
            }
            // The repost does not depend on the conditions above, so the loop keeps running even
            // while paused until onDestroy removes it.
            mHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Both network views open the same network dialog, guarded against a finishing activity.
     */
    private View.OnClickListener mNetworkBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.media_player_view_network:
            case R.id.media_player_network:
                if (!isFinishing()) {
                    showDialog(MSG_NETWORK_ID);
                }
                break;
            }
        }
    };

    /**
     * Builds and shows the quality or source popup unless one is already showing; each click
     * creates a new PopupQuality.
     */
    private View.OnClickListener mQualityControllerOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.toggle_aspect_quality:
                if ((mPopupQuality != null) && mPopupQuality.isShowing()) {
                    break;
                }

                // Uses the video view's current bit rate, falling back to the first supported one
                // when the view has none and the list is not empty.
                mCurrentBitRate = mPlayerAdapter.mVideoView.mCurrentBitRate;
                if ((mParamsHolder.mSupportBitRate != null)
                        && mParamsHolder.mSupportBitRate.size() > 0
                        && (mCurrentBitRate == null)) {
                    mCurrentBitRate = mParamsHolder.mSupportBitRate.get(0);
                }

                // The parsed array may be null when there is no live source text; it is passed to
                // the popup unchanged.
                JSONArray array = parseFromString(mParamsHolder.mLiveResource);
                mPopupQuality = new PopupQuality(MediaPlayerActivity.this);
                mPopupQuality.setView(mQualityBtnOnClickListener, array,
                        mParamsHolder.mSupportBitRate,
                        mParamsHolder.mParams.mIsLive, mCurrentLiveName,
                        mCurrentBitRate);
                mPopupQuality.show();
                break;
            }
        }
    };

    /**
     * The clicked entry's view id is used as an index, into the live source array for live streams
     * or into the supported bit-rate list otherwise.
     */
    private View.OnClickListener mQualityBtnOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if ((mPopupQuality != null) && mPopupQuality.isShowing()) {
                mPopupQuality.close();
            }
            final int index = v.getId();
            boolean live = mParamsHolder.mParams.mIsLive;
            if (live) {
                switchLiveSource(index);
            } else {
                final List<BIT_RATE> quality = mParamsHolder.mSupportBitRate;
                // With no bit-rate list or just one entry there is nothing to switch, so the pick
                // is ignored.
                if ((quality == null) || (quality.size() == 1)) {
                } else {
                    mCurrentBitRate = quality.get(index);
                    mPlayerAdapter.mVideoView.setQuality(mCurrentBitRate);
                }
            }
        }
    };

    /**
     * Switches to the live source at index id of the JSON list; type 0 prefers the stream "url"
     * and falls back to "weburl", type 1 prefers "weburl" and falls back to "url".
     */
    private void switchLiveSource(int id) {
        if (mParamsHolder.mLiveResource != null) {
            JSONArray array = parseFromString(mParamsHolder.mLiveResource);
            JSONObject jo = array.optJSONObject(id);
            String weburl = jo.optString("weburl");
            String url = jo.optString("url");
            String logo = jo.optString("logo");
            int icon = -1;
            int type = jo.optInt("type");
            int scale = jo.optInt("scale");
            Intent intent = null;
            mCurrentLiveName = jo.optString("name");

            // The logo path is built from the live logo folder plus the "logo" value and ".jpg",
            // so a logo of "abc" gives a file named abc.jpg there; the icon id is fixed at -1.
            MyApplication mApp = MyApplication.Instance();
            File file = new File(mApp.getLiveLogoFolder(), logo + ".jpg");
            String logo_path = file.getAbsolutePath();

            switch (type) {
            case 0:
                if (url != null & url.length() > 0) {
                    intent = MediaPlayerActivity.createIntent(this, mCurrentLiveName,
                            array.toString(), url, mParamsHolder.mParams.mTitle,
                            logo_path, icon, mParamsHolder.mParams.mTitle, scale,
                            mParamsHolder.mProgramChanged, true,
                            mParamsHolder.mParams.mExtData);
                    // The old adapter is released and a new one fed through setupView with a built
                    // intent, which keeps the source list and sends a new playback check.
                    mPlayerAdapter.release();
                    mPlayerAdapter = new PlayerAdapter();
                    setupView(intent);
                } else if (weburl != null && weburl.length() > 0) {
                    // Playback pauses and the browser intent is only stored; it is started only if
                    // the user confirms in the MSG_ID dialog.
                    mPlayerAdapter.pause();
                    mOpenBrowserIntent = new Intent(MediaPlayerActivity.this, MiniBrowser.class);
                    mOpenBrowserIntent.setData(Uri.parse(weburl));
                    mOpenBrowserIntent.putExtra(
                            "overview_mode", true);
                    mOpenBrowserIntent.putExtra(
                            "icon_path", logo_path);
                    mOpenBrowserIntent.putExtra("icon_res_id", icon);
                    mOpenBrowserIntent.putExtra("islive",
                            true);
                    mOpenBrowserIntent.putExtra("title",
                            mParamsHolder.mParams.mTitle);
                    mOpenBrowserIntent.putExtra("current_live",
                            mCurrentLiveName);
                    mOpenBrowserIntent.putExtra("live_source",
                            array.toString());
                    if (!this.isFinishing()) {
                        showDialog(MSG_ID);
                    }
                }
                break;
            case 1:
                if (weburl != null && weburl.length() > 0) {
                    mPlayerAdapter.pause();
                    mOpenBrowserIntent = new Intent(MediaPlayerActivity.this, MiniBrowser.class);
                    mOpenBrowserIntent.setData(Uri.parse(weburl));
                    mOpenBrowserIntent.putExtra(
                            "overview_mode", true);
                    mOpenBrowserIntent.putExtra(
                            "icon_path", logo_path);
                    mOpenBrowserIntent.putExtra("icon_res_id", icon);
                    mOpenBrowserIntent.putExtra("islive",
                            true);
                    mOpenBrowserIntent.putExtra("title",
                            mParamsHolder.mParams.mTitle);
                    mOpenBrowserIntent.putExtra("current_live",
                            mCurrentLiveName);
                    mOpenBrowserIntent.putExtra("live_source",
                            array.toString());
                    if (!this.isFinishing()) {
                        showDialog(MSG_ID);
                    }
                } else {
                    // With no web URL the stream URL is played; if that is empty too, setupView
                    // finishes the activity.
                    mPlayerAdapter.release();
                    mPlayerAdapter = new PlayerAdapter();
                    intent = MediaPlayerActivity.createIntent(this, mCurrentLiveName,
                            array.toString(), url, mParamsHolder.mParams.mTitle,
                            logo_path, icon, mParamsHolder.mParams.mTitle, scale,
                            mParamsHolder.mProgramChanged, true,
                            mParamsHolder.mParams.mExtData);
                    setupView(intent);
                }
                break;
            // Other source types are ignored and playback continues unchanged.
            default:
                break;
            }
        }
    }

}
