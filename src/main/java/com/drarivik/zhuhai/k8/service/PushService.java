/*
 * Keeps a push subscription alive and turns arriving messages into notifications, widget updates
 * or in-app broadcasts. actionStart and actionStop send START and STOP intents, and handleCommand
 * routes them. START reaches start, which connects a SubscribeClient on the device-ID and public
 * channels, registers the counter-clear receiver and schedules a repeating keep-alive alarm; STOP
 * reaches stop, which undoes all three. mCallback filters each message by duplicate hash, version
 * range and user preferences before showNotification posts it and mirrors it to the widget.
 * mStarted is the shared flag that keeps start and stop from acting twice.
 */
package com.drarivik.zhuhai.k8.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.hash.SHA1;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.wkprefmgr.PushPref;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PushService extends Service {
  private static final String TAG = "web service PushService";

  /**
   * The action strings below are built from this value once at class load, so changing it
   * afterwards does not change them.
   */
  public static String BROKER_CLIENT_ID = "wk";
  private static final String ACTION_START = BROKER_CLIENT_ID + ".START";
  private static final String ACTION_STOP = BROKER_CLIENT_ID + ".STOP";
  private static final String ACTION_KEEPALIVE = BROKER_CLIENT_ID
      + ".ACTION_KEEPALIVE";

  private static final String DEFAULT_CHANNEL = "PUBLIC";
  private static final int DEFAULT_ATME_NOTIFI_ID = 0;
  private static final int DEFAULT_PUSH_NOTIFI_ID = 1;
  
  /**
   * 1000*60*15 = 900,000 ms, so keep-alive alarms fire every 15 minutes.
   */
  private static final int KEEP_ALIVE_INTERVAL = 1000*60*15;

  private SubscribeClient mClient;
  private boolean mStarted;

  private NotificationManager mNotifMan;
  /**
   * Next id for PUSH and WEB notifications. It starts at 1, so these never replace the at-me
   * notification on id 0, and each one gets its own id.
   */
  private int mCurPushNotifId;
  /**
   * Unread at-me messages since the last clear; it is reset by mReceiver or initEnv and drives the
   * summary text in showNotification.
   */
  private int mCountOfAtMe;

  /**
   * Handles messages delivered by SubscribeClient; connection loss is ignored here.
   */
  private SubscribeClient.SimpleSubscribeCallback mCallback = new SubscribeClient.SimpleSubscribeCallback() {
    @Override
    public void onConnectionLost(String channel) {
    }

    @Override
    public void onPublishArrived(String channel, String msg, boolean prompt) {
      JSONObject item = JSONParser.parseFromString(msg);
      if (null == item || item.length() == 0) {
        KLog.w(TAG, "Parse Message Content Error");
        return;
      }

      String sha1 = SHA1.GenFromString(msg);
      String md5 = MD5.GenFromString(msg);

      // Action 1 is ACTION.AT. A missing field yields 0, which passes these filters but is
      // rejected as unsupported in showNotification.
      int action = item.optInt("action");  //获取消息的类型
      
      String popId = item.optString("pop_id");
      // 统计收到的pop
      if (popId != null && !popId.equalsIgnoreCase("")) {
    	  InfocUtil.report_pop_show(popId);
      }

      // At-me messages skip de-duplication, so a repeated reply is still counted and shown.
      if (1 != action) {
        boolean isSame = isSameLastNotification(sha1);
        if (isSame) {
          KLog.w(TAG, "Same with Last Messages, Ignore");
          return;
        }
      }

      boolean isAppFore = isFore();
      InfocUtil.report_notify_received(sha1,
          (1 == action) ? 1 : 0,
          isAppFore ? 1 : 0);

      int ver_min = item.optInt("ver_min");
      int ver_max = item.optInt("ver_max");

      String title = item.optString("title");
      String extra_data = item.optString("data");
      // optString returns an empty string for a missing key, so the blank check falls back to the
      // app name.
      if (title == null || title.trim().length() == 0) {
        title = getString(R.string.app_name);
      }
      String tips = item.optString("msg");

      int cur_version = AppInfo.getInstance(getApplicationContext())
          .versionCode();
      // Both bounds 0 means no restriction; otherwise the range is inclusive, e.g. ver_min 10 and
      // ver_max 20 keep version 20 and drop version 25.
      if ((ver_min != 0 || ver_max != 0)
          && (cur_version < ver_min || cur_version > ver_max)) {
        return;
      }

      // While the app is in front, an at-me message is only broadcast to receivers holding the
      // private permission instead of being notified.
      if (1 == action && isAppFore) {
        Intent i = new Intent(CONST.ACTION.AT_ME_ARRIVED);
        PushService.this.sendBroadcast(i,
                                       CONST.PERMISSION.RECEIVE_WEIKAN_PRIVATE);
      } else {
        boolean remindWhenCommend = PushPref.isNeedRemindWhenCommend();
        boolean remindWhenReply = PushPref.isNeedRemindWhenReply();
        // The comment preference gates non-at-me messages and the reply preference gates at-me
        // messages; with both off nothing is shown.
        if ((remindWhenCommend && 1 != action)
            || (remindWhenReply && 1 == action)) {
          PushService.this.showNotification(action, title, tips, sha1, md5,
                                            extra_data, prompt);
        }
      }
    }

    // Foreground means the package of the top activity in the top running task equals this app's
    // package.
    private boolean isFore() {
      boolean isFore = false;
      ActivityManager act_mgr = (ActivityManager) PushService.this
          .getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningTaskInfo> tasksInfo = act_mgr.getRunningTasks(1);
      if (tasksInfo.size() > 0) {
        ActivityManager.RunningTaskInfo topTask = tasksInfo.get(0);
        if (null != topTask) {
          String pkg_name = topTask.topActivity.getPackageName();
          if (null != pkg_name
              && pkg_name.equals(PushService.this.getPackageName())) {
            isFore = true;
          }
        }
      }
      return isFore;
    }

    @SuppressWarnings("unused")
    private boolean isScreenLocked() {
      KeyguardManager mKeyguardManager = (KeyguardManager) PushService.this
          .getSystemService(KEYGUARD_SERVICE);
      boolean screenLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
      return screenLocked;
    }
  };

  /**
   * Registered with the private permission, so only senders holding it reach this. It clears the
   * at-me counter when the clear action names ACTION.AT, so the next at-me starts a fresh count; a
   * missing extra reads as -1 and is ignored.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      int action_type = intent
          .getIntExtra("ACTION", -1);

      if (CONST.ACTION.NOTIFICACTION_COUNTER_CLEAR.equals(action)
          && action_type == ACTION.AT) {
        mCountOfAtMe = 0;
      }
    }

  };

  /**
   * Message action codes, also carried in the ACTION extra of the click and widget intents.
   */
  public static class ACTION {
    public static final int AT = 1;
    public static final int PUSH = 2;
    public static final int WEB = 3;
  }

  /**
   * Both helpers go through startService, so the command arrives at onStartCommand of the running
   * instance rather than stopping the service itself.
   */
  public static void actionStart(Context ctx) {
    Intent i = new Intent(ctx, PushService.class);
    i.setAction(ACTION_START);
    ctx.startService(i);
  }

  public static void actionStop(Context ctx) {
    Intent i = new Intent(ctx, PushService.class);
    i.setAction(ACTION_STOP);
    ctx.startService(i);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * The notification manager is fetched here, before any message can reach showNotification.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    KLog.d(TAG, "Creating service");
    mNotifMan = (NotificationManager) this
        .getSystemService(NOTIFICATION_SERVICE);
    handleCrashedService();
    initEnv();
  }

  @Override
  public void onDestroy() {
    KLog.d(TAG, "Service destroyed (started=" + mStarted + ")");
    // Stop the services, if they are running
    if (this.mStarted) stop();
    // After stopping the connection, the whole process is ended, not just the service.
    System.exit(0);
  }

  /**
   * Both the legacy onStart and onStartCommand funnel into handleCommand; the mStarted checks make
   * a double delivery harmless.
   */
  @Override
  public void onStart(Intent intent, int startId) {
    KLog.d(TAG, "Service.onStart(" + intent + ", " + startId + ")");
    handleCommand(intent, 0, startId);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    KLog.d(TAG, "Service.onStartCommand(" + intent + ", " + flags + ", "
        + startId + ")");
    handleCommand(intent, flags, startId);
    // Asks the system to recreate the service and redeliver the last intent if its process is
    // killed, so a START is replayed.
    return START_REDELIVER_INTENT;
  }

  /**
   * START and keep-alive intents start the connection only when it is not already running, and
   * STOP ends it. Repeated keep-alive alarms are therefore no-ops while connected. A null
   * intent is ignored.
   */
  private void handleCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_START.equals(action) || ACTION_KEEPALIVE.equals(action)) {
        KLog.i(TAG, "handleCommand, action:" + action + ",is started:"
            + mStarted);
        if (!mStarted) start();
      } else if (ACTION_STOP.equals(action)) {
        KLog.i(TAG, "handleCommand, action:" + action + ",is started:"
            + mStarted);
        stop();
      }
    }
  }

  /**
   * Restarts the connection if the service was already started.
   */
  private void handleCrashedService() {
    if (wasStarted()) {
      KLog.d(TAG, "Handling crashed service...");
      stop(); // We stop it first and then start it
      start();
    }
  }

  private void initEnv() {
    mCurPushNotifId = DEFAULT_PUSH_NOTIFI_ID;
    mCountOfAtMe = 0;
  }

  /**
   * Returns whether the service has been started.
   * 
   * @return true if the service has been started
   */
  private boolean wasStarted() {
    return this.mStarted;
  }

  private void setStarted(boolean started) {
    this.mStarted = started;
  }

  /**
   * connect sets mStarted only when a device ID exists; the receiver is registered after connect
   * either way.
   */
  private synchronized void start() {
    KLog.d(TAG, "Starting connect...mStarted before:" + mStarted);
    if (this.mStarted) {
      KLog.w(TAG, "Attempt to start connection that is already active");
    } else {
      connect();
      registerReceiver();
    }
  }

  /**
   * The client is cancelled before the flag is cleared, then the alarm and the receiver are
   * removed.
   */
  private synchronized void stop() {
    KLog.d(TAG, "disconnect...mStarted:" + mStarted);

    // We were never running...
    if (!this.mStarted) {
      KLog.w(TAG, "Attempt to stop connection not active.");
    } else {
      if (mClient != null) {
        mClient.cancel();
        mClient = null;
      }
      setStarted(false);
      disconnect();
      unRegisterReceiver();
    }
  }

  private synchronized void connect() {
    KLog.d(TAG, "Connecting...");

    // Without a device ID there is nothing to subscribe on, so mStarted stays false and no alarm
    // is scheduled; a later START retries.
    String deviceID = PhoneUtil.Device.getDeviceId();
    if (deviceID == null) {
      KLog.d(TAG, "Device ID not found.");
    } else {
      String[] channels = { PhoneUtil.Device.getDeviceId(),
          DEFAULT_CHANNEL };
      mClient = new SubscribeClient(PushService.this);
      // The handler must be registered before publishToTopics, which hands it to the new
      // connection.
      mClient.registerSimpleHandler(mCallback);
      mClient.publishToTopics(channels);
      setStarted(true);
      startKeepAlives();
    }

  }

  private synchronized void disconnect() {
    stopKeepAlives();
  }

  private void registerReceiver() {
    IntentFilter filter = new IntentFilter(CONST.ACTION.NOTIFICACTION_COUNTER_CLEAR);
    this.registerReceiver(mReceiver, filter,
                          CONST.PERMISSION.RECEIVE_WEIKAN_PRIVATE, null);
  }

  private void unRegisterReceiver() {
    this.unregisterReceiver(mReceiver);
  }

  /**
   * Schedule repeating keep alive messages according to default keep-alive
   * interval
   */
  private void startKeepAlives() {
    // Each alarm delivers ACTION_KEEPALIVE to handleCommand, which reconnects only if mStarted is
    // false. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and setRepeating
    // replaces any earlier alarm for it.
    Intent i = new Intent();
    i.setClass(this, PushService.class);
    i.setAction(ACTION_KEEPALIVE);
    PendingIntent pi = PendingIntent.getService(this, 0, i,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, // Wake up the device
                          System.currentTimeMillis() + KEEP_ALIVE_INTERVAL,
                          KEEP_ALIVE_INTERVAL, pi); // Holds a pending
                                                    // intent to be
                                                    // launched
  }

  /**
   * Cancel the pending keep alive messages
   */
  private void stopKeepAlives() {
    // The intent must match the scheduled one in class, action and request code 0 for
    // AlarmManager.cancel to find it; extras are not compared.
    Intent i = new Intent();
    i.setClass(this, PushService.class);
    i.setAction(ACTION_KEEPALIVE);
    PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmMgr.cancel(pi);
  }

  /**
   * Builds a custom-layout notification and, if the action is supported, posts it and forwards the
   * same content to the widget; unsupported actions return before either.
   */
  private void showNotification(int action, String title, String content,
                                String msg_sha1, String msg_md5,
                                String extra_data, boolean prompt) {
    Notification n = new Notification(R.drawable.ic_notifi, content,
                                      System.currentTimeMillis());
    n.flags |= Notification.FLAG_SHOW_LIGHTS;
    n.flags |= Notification.FLAG_AUTO_CANCEL;
    // prompt selects default sound, vibration and lights; otherwise a zero-length vibration
    // pattern and null sound keep it silent.
    if (prompt) {
      n.defaults = Notification.DEFAULT_ALL;
    } else {
      long[] vibrate = { 0 };
      n.vibrate = vibrate;
      n.sound = null;
    }

    int notifi_id = 0;
    if (ACTION.AT == action) {
      notifi_id = DEFAULT_ATME_NOTIFI_ID;
      this.mCountOfAtMe++;
      // Second and later at-me messages collapse into one summary on id 0, e.g. a count of 3 sets
      // n.number to 3 and the text to the formatted unread count of 3.
      if (mCountOfAtMe > 1) {
        n.number = mCountOfAtMe;
        title = getString(R.string.app_name);
        content = String.format("您有 %d 条未读消息", mCountOfAtMe);
      }
    } else if (ACTION.PUSH == action || ACTION.WEB == action) {
      // Post-increment: the first push uses id 1, the next 2, and so on, so pushes stack rather
      // than replace each other.
      notifi_id = mCurPushNotifId++;
    } else {
      KLog.w(TAG, "Not Support Action: " + action);
      return;
    }

    RemoteViews contentView = new RemoteViews(getPackageName(),
        R.layout.act_notify_custom);
    contentView.setImageViewResource(R.id.image, R.drawable.ic_notifi);
    contentView.setTextViewText(R.id.title, title);
    contentView.setTextViewText(R.id.text, content);
    n.contentView = contentView;

    Intent intent = new Intent(CONST.ACTION.NOTIFICACTION_CLICKED);
    intent.putExtra("ACTION", action);
    intent.putExtra("DATA", extra_data);
    intent.putExtra("MSG_SHA1", msg_sha1);
    intent.putExtra("CONTENT_MD5", msg_md5);

    // The request code is the notification id, so each push keeps its own PendingIntent and
    // extras. At-me reuses code 0, and FLAG_UPDATE_CURRENT refreshes its extras; FLAG_ONE_SHOT
    // lets a click fire once.
    final int PendingFlag = PendingIntent.FLAG_ONE_SHOT
        | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent pi = PendingIntent.getBroadcast(this, notifi_id, intent,
                                                  PendingFlag);
    n.contentIntent = pi;
    if (notifi_id >= 0) mNotifMan.notify(notifi_id, n);
    sendMessage2Widget(action, title, content, msg_sha1, msg_md5, extra_data);
  }

  private void sendMessage2Widget(int action, String title, String content,
                                  String msg_sha1, String msg_md5, String extra_data) {
    Intent intent = new Intent(CONST.ACTION.UPDATE_PUSH_WIDGET);
    intent.putExtra("CONTENT_MD5", msg_md5);
    intent.putExtra("ACTION", action);
    intent.putExtra("DATA", extra_data);
    intent.putExtra("MSG_SHA1", msg_sha1);

    intent.putExtra("title", title);
    intent.putExtra("titme", TimeUtil.format2String(System.currentTimeMillis(), "HH:mm"));
    intent.putExtra("content", content);
    // setPackage limits delivery to this app's own receivers.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  /**
   * Records the hash in PushPref and reports whether it was already there. A repeated hash is
   * moved to the end of the key list and its timestamp refreshed; a null or empty hash counts as a
   * duplicate, so such messages are dropped.
   */
  private boolean isSameLastNotification(String new_sha1) {
    if (null == new_sha1 || new_sha1.length() == 0) {
      return true;
    }

    boolean isSame = false;
    List<String> keys = PushPref.restoreLastestKeys();
    HashMap<String, Long> values = PushPref.restoreLatestValues();
    if (values.containsKey(new_sha1)) {
      isSame = true;
      keys.remove(new_sha1);
    }

    keys.add(new_sha1);
    values.put(new_sha1, System.currentTimeMillis());
    PushPref.storeLatestKeyValues(keys, values);
    return isSame;
  }
}
