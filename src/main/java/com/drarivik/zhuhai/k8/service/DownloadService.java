/*
 * Runs offline video downloads through the shared VideoDownloadMgr singleton and exposes them to
 * bound clients through the IOfflineVideoManager binder. Binder calls that change tasks pack their
 * arguments into a Bundle and post a message to mHandler, so the manager's download, pause,
 * resume, delete and query calls run on the handler's looper instead of the binder thread. A
 * broadcast receiver registered in onCreate cancels all tasks when the connection is not Wi-Fi,
 * drops foreground state when all tasks complete, and answers task-count requests at most once per
 * five seconds. Foreground state uses startForeground/stopForeground found by reflection, and
 * falls back to posting or cancelling a plain notification.
 */
package com.drarivik.zhuhai.k8.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;
import com.drarivik.zhuhai.k8.aidl.IVideoDownloadListener;
import com.drarivik.zhuhai.k8.cache.video.DOWNSTATUS;
import com.drarivik.zhuhai.k8.cache.video.NetWorkState;
import com.drarivik.zhuhai.k8.cache.video.VideoDownloadMgr;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.utils.OfflineVideoMgrHelper;
import com.drarivik.zhuhai.k8.wkprefmgr.VideoCachePref;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    public static final String ACTION_START_SERVICE = "com.drarivik.zhuhai.k8.action.START_DOWNLOAD_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.drarivik.zhuhai.k8.action.STOP_DOWNLOAD_SERVICE";

    public static final String ACTION_REQUEST_TASK_CONDITION = "com.drarivik.zhuhai.k8.action.ACTION_REQUEST_TASK_CONDITION";
    public static final String ACTION_RESPONSE_TASK_CONDITION = "com.drarivik.zhuhai.k8.action.ACTION_RESPONSE_TASK_CONDITION";
    public static final String EXTRA_TASK_COUNT = "com.drarivik.zhuhai.k8.action.EXTRA_TASK_COUNT";
    public static final String EXTRA_RUNNING_TASK_COUNT = "com.drarivik.zhuhai.k8.action.EXTRA_RUNNING_TASK_COUNT";

    /**
     * Message codes: each one is posted by a ManagerBinder method or by the receiver, and handled
     * by one case of mHandler.
     */
    private static final int MSG_DOWNLOAD = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_RESUME = 3;
    private static final int MSG_RESUME_ALL = 4;
    private static final int MSG_DELETE = 5;
    private static final int MSG_QUERY_VIDEOS = 6;
    private static final int MSG_REQUEST_TASK_CONDITION = 7;
    private NotificationManager mNM;
    /**
     * Both are set to null when the reflection lookup in onCreate fails, and that null sends
     * startForegroundCompat and stopForegroundCompat to the NotificationManager fallback.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private static final Class[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class };
    private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

    /**
     * Argument arrays reused by every reflective call; each call overwrites their slots before
     * invoking.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    /**
     * Created lazily in onBind and reset to null in onUnbind.
     */
    private ManagerBinder mBinder;
    
    /**
     * 最后一次接收到的请求状态的广播的时间， 防止该消息刷的过快
     */
    private long mLastReceiveTaskBroadcastTime;

    // Runs the download manager operations requested through the binder
    private Handler mHandler = new Handler() {
        // Each case reads the Bundle keys written by the matching ManagerBinder method, so a key
        // renamed on one side only gives null or 0 here.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DOWNLOAD: {
                Bundle bundle = msg.getData();
                String video_id = bundle.getString("video_id");
                String url = bundle.getString("url");
                String vsTag = bundle.getString("vsTag");
                String name = bundle.getString("name");
                int tsid = bundle.getInt("tsid");
                VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                downloader.download(DownloadService.this, video_id, url, vsTag, name, tsid);
            }
                break;
            case MSG_PAUSE: {
                Bundle bundle = msg.getData();
                String video_id = bundle.getString("video_id");
                VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                downloader.pause(DownloadService.this, video_id);
            }
                break;
            case MSG_RESUME: {
                Bundle bundle = msg.getData();
                String video_id = bundle.getString("video_id");
                // tsid is read as a String here but as an int for MSG_DOWNLOAD, because resume()
                // stores it with putString.
                String tsid = bundle.getString("tsid");
                VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                downloader.resume(DownloadService.this, video_id, tsid);
            }
                break;
            case MSG_RESUME_ALL: {
                VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                downloader.resume_all(DownloadService.this);
            }
                break;
            case MSG_DELETE: {
                Bundle bundle = msg.getData();
                String video_id = bundle.getString("video_id");
                VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                downloader.delete(DownloadService.this, video_id);
            }
                break;
            case MSG_QUERY_VIDEOS:
                VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                downloader.fetchAllVideos(DownloadService.this, true);
                break;
            // Counts tasks from the full cache list and reports them both in preferences and in a
            // broadcast.
            case MSG_REQUEST_TASK_CONDITION:
                VideoDownloadMgr mgr = VideoDownloadMgr.getInstance();
                JSONArray allCache = mgr.fetchAllVideos(DownloadService.this, false);
                // FAILED and PAUSE count only toward taskCount, while WAIT and DOWNLOADING count
                // toward both. For example, the statuses FAILED, PAUSE, WAIT and DOWNLOADING plus
                // one entry of any other status give taskCount 4 and runningTaskCount 2. A null
                // list leaves both counts at 0.
                int taskCount = 0,runningTaskCount = 0;
                if(allCache != null) {
                    for(int i=0; i<allCache.length(); i++) {
                        JSONObject cache = allCache.optJSONObject(i);
                        int state = cache.optInt("status");
                        switch(state) {
                            case DOWNSTATUS.FAILED:
                            case DOWNSTATUS.PAUSE:
                                taskCount ++;
                                break;
                            case DOWNSTATUS.WAIT:
                            case DOWNSTATUS.DOWNLOADING:
                                runningTaskCount ++;
                                taskCount ++;
                                break;
                        }
                    }
                }
                
                // Both counts are stored before the response is broadcast, so a receiver of
                // ACTION_RESPONSE_TASK_CONDITION that reads the preferences sees the same numbers.
                VideoCachePref.storeRunningTaskCount(DownloadService.this.getApplicationContext(), runningTaskCount);
                VideoCachePref.storeTaskCount(DownloadService.this.getApplicationContext(), taskCount);
                
                Intent mIntent = new Intent(ACTION_RESPONSE_TASK_CONDITION);
                mIntent.putExtra(EXTRA_TASK_COUNT, taskCount);
                mIntent.putExtra(EXTRA_RUNNING_TASK_COUNT, runningTaskCount);
                sendBroadcast(mIntent);
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. onReceive runs on the main thread, so
     * the cancel calls below run there directly rather than through mHandler.
     */
    private BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            KLog.i(TAG, String.format("Received Broadcast(%s) in DownloadService", action));

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                PhoneUtil.NETWORK_TYPE type = PhoneUtil.getCurrentConnectionType(context);
                KLog.i(TAG, "Current Network Type: " + type);
                // Any connection type other than WIFI marks the network disabled, cancels every
                // task and leaves foreground. Only a WIFI connection re-enables the network.
                if (type != PhoneUtil.NETWORK_TYPE.WIFI) {
                    KLog.i(TAG, "cancel all download task");
                    NetWorkState.getInstance().disableNetwork();
                    VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                    downloader.cancelAllByException(context);
                    backgroundMe();
                } else {
                    NetWorkState.getInstance().setNetworkEnable();
                }
            } else if ("com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE".equals(action)) {
                DownloadService.this.backgroundMe();
            } else if(ACTION_REQUEST_TASK_CONDITION.equals(action)) {
                // Throttle. The timestamp is updated only when a request is handled, and it starts
                // at 0, so the first request always passes. For example, requests at 0, 3000 and
                // 6000 ms: the first is handled, the second is ignored (3000 < 5000), and the
                // third is handled (6000 ≥ 5000).
                if(System.currentTimeMillis() - mLastReceiveTaskBroadcastTime >= 5000) {
                    DownloadService.this.mHandler.sendEmptyMessage(MSG_REQUEST_TASK_CONDITION);
                    mLastReceiveTaskBroadcastTime = System.currentTimeMillis();
                } else {
                    KLog.i(TAG, "Broadcast: " + ACTION_REQUEST_TASK_CONDITION +
                            " is too frequent, Ignored");
                }
            } else {
                KLog.i(TAG, "mMyBroadcastReceiver, nothing to do");
            }
        }
    };

    /**
     * Starts the service. onStartCommand treats ACTION_START_SERVICE like any action other than
     * stop.
     */
    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, DownloadService.class);
        i.setAction(ACTION_START_SERVICE);
        ctx.startService(i);
    }

    /**
     * Delivers the stop request through startService, so onStartCommand sees ACTION_STOP_SERVICE
     * and calls stopSelf.
     */
    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, DownloadService.class);
        i.setAction(ACTION_STOP_SERVICE);
        ctx.startService(i);
    }

    /**
     * Uses the proxy stored by DownloadServiceConnection. Before a bind has connected,
     * DownloadServiceMgr holds null and that null is what reaches the helper.
     */
    public static void actionResume(Context ctx) {
        IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
        OfflineVideoMgrHelper.resume_all(manager);
    }

    @Override
    public void onCreate() {
        KLog.i(TAG, "onCreate()");
        super.onCreate();

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Looks up the foreground methods on the runtime class. If either one is missing, both
        // fields are nulled so the two compat methods stay consistent.
        try {
            mStartForeground = getClass().getMethod("startForeground", 
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", 
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        // The manager receives this service as its context before the receiver is registered and
        // before the delayed repair runs.
        VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
        downloader.setContext(this);

        // 注册网络变化的广播
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE");
        filter.addAction(ACTION_REQUEST_TASK_CONDITION);
        registerReceiver(mMyBroadcastReceiver, filter);

        // fix download mgr video list.
        repairDownloadStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KLog.i(TAG, "onStartCommand---Action: " 
                + (intent == null ? null : intent.getAction()) + "; flags: "
                + flags + "; startId: " + startId);

        int ret = 0;
        // Only ACTION_STOP_SERVICE stops the service and returns START_NOT_STICKY. A null intent
        // or any other action gets the default result from Service.
        if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopSelf();
            ret = Service.START_NOT_STICKY;
        } else {
            ret = super.onStartCommand(intent, flags, startId);
        }
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        KLog.i(TAG, "onBind---Action: " + intent.getAction());
        // One binder is shared by all clients until onUnbind clears it. A later onBind then builds
        // a new one.
        if (mBinder == null) {
            mBinder = new ManagerBinder();
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        KLog.i(TAG, "onUnbind---Action: " + intent.getAction());
        mBinder = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        KLog.i(TAG, "onRebind---Action: " + intent.getAction());
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        KLog.i(TAG, "onDestroy");
        // Unregisters the receiver and cancels all downloads, then System.exit(0) ends the whole
        // process, taking every other component in it down too.
        super.onDestroy();
        unregisterReceiver(mMyBroadcastReceiver);
        VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
        downloader.cancelAll(this); // release resources

        System.exit(0);
    }

    /**
     * When the reflective startForeground was found, it is invoked and any invocation error is
     * only logged. Otherwise the notification is just posted with the same id, without foreground
     * status.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                Object o = mStartForeground.invoke(this, mStartForegroundArgs);
                KLog.w(TAG, "startForegroundCompat Return: " + o);
            } catch (InvocationTargetException e) {
                KLog.w(TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                KLog.w(TAG, "Unable to invoke startForeground", e);
            }
            return;
        }
        mNM.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            // TRUE asks stopForeground to also remove the notification, which matches the
            // fallback's mNM.cancel.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                KLog.w(TAG, "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                KLog.w(TAG, "Unable to invoke stopForeground", e);
            }

            return;
        }
        mNM.cancel(id);
    }

    /**
     * Builds an ongoing notification whose tap opens MainActivity as a launcher entry. It uses the
     * same id that backgroundMe passes to stopForegroundCompat.
     */
    void foregroundMe() {
        CharSequence text = getText(R.string.down_service_status);
        Notification notification = new Notification(R.drawable.ic_notifi, 
                text, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent startintent = new Intent(this, MainActivity.class);
        startintent.setAction(Intent.ACTION_MAIN);
        startintent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The PendingIntent to launch our activity if the user selects
        // this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
                startintent, 0);
        notification.setLatestEventInfo(this, getText(R.string.app_name), text,
                contentIntent);
        startForegroundCompat(R.id.app_down_service_id, notification);
    }

    void backgroundMe() {
        stopForegroundCompat(R.id.app_down_service_id);
    }

    /**
     * Posts the repair with a 1000 ms delay on a Handler tied to the calling thread's looper. The
     * Thread object is never started, so run() executes on that looper. The loop makes up to 5
     * attempts (count 0 through 4), stops at the first success, logs each failure and retries at
     * once without waiting.
     */
    void repairDownloadStatus() {
        Handler handler = new Handler();
        handler.postDelayed(new Thread() {
            public void run() {
                KLog.d(TAG, "######  repairDownloadStatus1  ############");
                int count = 0;
                VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
                while (count++ < 5) {
                    try {
                        downloader.repairDownloadStatus(DownloadService.this);
                        break;
                    } catch (SQLiteException e) {
                        KLog.w(TAG, "SQLiteException", e);
                    } catch (Exception e) {
                        KLog.w(TAG, "Exception", e);
                    }
                }
                KLog.d(TAG, "######  repairDownloadStatus2  ############");
            };
        }, 1000);
    }

    /**
     * Methods run on binder threads. The ones that change tasks only queue a message and return 0
     * right away, so 0 does not mean the operation has run or succeeded.
     */
    public class ManagerBinder extends IOfflineVideoManager.Stub {

        @Override
        public int registerDownloadListener(IVideoDownloadListener cb) throws RemoteException {
            VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
            downloader.setDownloadListener(cb);
            return 0;
        }

        @Override
        public int unregisterDownloadListener() throws RemoteException {
            VideoDownloadMgr downloader = VideoDownloadMgr.getInstance();
            downloader.setDownloadListener(null);
            return 0;
        }

        @Override
        public int download(String video_id, String url, String vsTag, 
                String name, int tsid) throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_DOWNLOAD);
            Bundle bundle = new Bundle();
            bundle.putString("video_id", video_id);
            bundle.putString("url", url);
            bundle.putString("vsTag", vsTag);
            bundle.putString("name", name);
            bundle.putInt("tsid", tsid);
            msg.setData(bundle);
            msg.sendToTarget();
            return 0;
        }

        @Override
        public int pause(String video_id) throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_PAUSE);
            Bundle bundle = new Bundle();
            bundle.putString("video_id", video_id);
            msg.setData(bundle);
            msg.sendToTarget();
            return 0;
        }

        @Override
        public int resume(String video_id, String tsid)
                throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_RESUME);
            Bundle bundle = new Bundle();
            bundle.putString("video_id", video_id);
            bundle.putString("tsid", tsid);
            msg.setData(bundle);
            msg.sendToTarget();
            return 0;
        }

        @Override
        public int resume_all() throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_RESUME_ALL);
            msg.sendToTarget();
            return 0;
        }

        @Override
        public int delete(String video_id) throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_DELETE);
            Bundle bundle = new Bundle();
            bundle.putString("video_id", video_id);
            msg.setData(bundle);
            msg.sendToTarget();
            return 0;
        }

        @Override
        public int hasRunningTask() throws RemoteException {
            VideoDownloadMgr mgr = VideoDownloadMgr.getInstance();
            return mgr.hasRunningTask();
        }

        @Override
        public int startForegroundCompatWhenRequired() throws RemoteException {
            VideoDownloadMgr mgr = VideoDownloadMgr.getInstance();
            int runningTaskCount = mgr.hasRunningTask(); //获取正在运行的任务数量
            if(runningTaskCount > 0) {
                DownloadService.this.foregroundMe();
            }
            return 0;
        }
        
        @Override
        public int stopForegroundCompat() throws RemoteException {
            DownloadService.this.backgroundMe();
            return 0;
        }
        
        @Override
        public int queryAllCacheVideos() throws RemoteException {
            Message msg = Message.obtain(mHandler, MSG_QUERY_VIDEOS);
            msg.sendToTarget();
            return 0;
        }

    }
}
