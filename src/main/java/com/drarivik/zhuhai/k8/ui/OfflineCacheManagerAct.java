/*
 * Shows the offline video downloads and lets the user play, pause, resume, retry or delete them
 * through a download service. onStart binds the service, onResume registers mDownloadListener and
 * asks for the video list, and onPause unregisters it. Service callbacks become Messages for
 * mHandler, which either patches one visible row's progress text or queries the whole list again.
 * Taps and context-menu choices are picked by the row's numeric "status". Delete, and resume over
 * a non-Wi-Fi connection, go through a dialog whose buttons act on mTemporaryItem; that item is
 * kept across recreation through the saved instance state.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.unit.BytesUnit;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.VideoDownloadAdapter;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;
import com.drarivik.zhuhai.k8.aidl.IVideoDownloadListener;
import com.drarivik.zhuhai.k8.db.VideoAdapter;
import com.drarivik.zhuhai.k8.media.MediaPlayerActivity;
import com.drarivik.zhuhai.k8.service.DownloadServiceConnection;
import com.drarivik.zhuhai.k8.service.DownloadServiceMgr;
import com.drarivik.zhuhai.k8.utils.OfflineVideoMgrHelper;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineCacheManagerAct extends BaseActivity {

	/**
	 * Holds a fully qualified activity class name. When the launching intent carries it, Back and
	 * the title's back button open that activity with this intent's data instead of just
	 * finishing.
	 */
	public static final String EXTRA_BUNDLE_BACKTO = "back_to";

	private static final String TAG = "OfflineCacheManagerAct";

	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog sets the
	 * delete dialog's message on every show.
	 */
	private static final int DLG_NETWORK_WARNING = 1;
	private static final int DLG_DELETE_WARNING = 2;

	/**
	 * MENU_RESUME and MENU_RETRY lead to the same action in onContextItemSelected.
	 */
	private static final int MENU_DELETE = 1;
	private static final int MENU_PAUSE = 2;
	private static final int MENU_RETRY = 3;
	private static final int MENU_PLAY = 4;
	private static final int MENU_RESUME = 5;

	private final static int MSG_UPDATE_PROGRESS = 1; // 下载过程中的数据更新
	private final static int MSG_UPDATE_STATUS = 2; // 下载状态更新时的数据更新
	/**
	 * Sent from mConnectionListener whether or not the bind succeeded.
	 */
	private static final int MSG_BIND_SERVICE_SUCCESS = 3;
	private static final int MSG_DELETE_VIDEO = 4;
	private final static int MSG_QUERY_VIDEOS_FINISH = 5; // 查询离线视频列表完成

	/**
	 * 离线视频列表.
	 */
	private ListView mListView;
	private VideoDownloadAdapter mListAdapter;
	/**
	 * Read once in onCreate and applied to rows patched by refreshProgressPartial.
	 */
	private int color_status_strong = 0; // 下载中状态文字的强调颜色

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the item a dialog was waiting on, under the key written in onSaveInstanceState,
		// so the dialog buttons still have a video after recreation.
		if (savedInstanceState != null && savedInstanceState.getString("temporary_item") != null) {
			mTemporaryItem = JSONParser.parseFromString(savedInstanceState.getString("temporary_item"));
		}
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_offline_cache_mgr);
		KLog.i(TAG, "OfflineCacheManagerAct.onCreate()");
		setTitle("缓存管理");
		color_status_strong = getResources().getColor(R.color.offline_cache_progress_item_status_strong);

		initCtrls();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding may finish after onResume has already tried to register. The connection callback
		// then posts MSG_BIND_SERVICE_SUCCESS, which registers the listener again.
		DownloadServiceMgr.getInstance().bindService(this, mConnectionListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list comes back through mDownloadListener.onQueryFinish, so the listener is
		// registered before initData sends the query.
		registerListener2Service();
		initData();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// No service callbacks are handled while paused; onResume queries the list again.
		unregisterListener2Service();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		String back_to = getIntent().getStringExtra(EXTRA_BUNDLE_BACKTO);
		if (back_to != null) {
			getIntent().removeExtra(EXTRA_BUNDLE_BACKTO);

			// The new intent keeps the current data URI. CLEAR_TOP reuses an existing instance of
			// the target below this one instead of stacking a second copy.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(getIntent().getData());
			intent.setClassName(this, back_to);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP // 清理顶部
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); // 必要时重置任务
			startActivity(intent);

			finish(); // 结束
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only while a confirmation dialog is pending.
		if (mTemporaryItem != null) {
			outState.putString("temporary_item", mTemporaryItem.toString());
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The delete dialog is built once and reused, so its message is filled in here on each
		// showDialog call; the network dialog has fixed text.
		switch (id) {
		case DLG_NETWORK_WARNING:
			super.onPrepareDialog(id, dialog, args);
			break;
		case DLG_DELETE_WARNING:
			String text_format = getString(R.string.txt_delete_seleted_video);
			// args must hold the "data" entry set by willdeleteDownload. The video's "name" fills
			// the format string; a missing name gives an empty string.
			JSONObject video = JSONParser.parseFromString(args.getString("data"));
			String message = String.format(text_format, video.optString("name"));
			((AlertDialog) dialog).setMessage(message);
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DLG_NETWORK_WARNING:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.dlg_msg_download_warning)
					.setPositiveButton(R.string.btn_continue_use, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Acts on the item stored by willResumeDownload, not on the bundle
							// passed to showDialog.
							final JSONObject video = mTemporaryItem;
							resumeDownload(video);
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the item keeps it out of the saved state.
							mTemporaryItem = null;
						}
					});
			dialog = builder.create();
			break;
		case DLG_DELETE_WARNING:
			// AlertDialog only creates its message view if a message is set at build time, so a
			// placeholder is set here and replaced in onPrepareDialog.
			builder = new AlertDialog.Builder(this).setMessage(R.string.empty)
					.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final JSONObject video = mTemporaryItem;
							deleteDownload(video);
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mTemporaryItem = null;
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	private View.OnCreateContextMenuListener mOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final JSONObject item = (JSONObject) mListView.getItemAtPosition(info.position);
			// A null or empty row gets no menu at all.
			if (item == null || item.length() == 0) { // 数据是否为空
				return;
			}

			// A missing "status" reads as 0 and is treated as finished. Status 1 gets only Delete.
			// An unknown status such as 7 returns before Delete is added, so no menu is shown.
			int status = item.optInt("status");
			switch (status) {
			case 0: // 下载结束
				menu.add(0, MENU_PLAY, 0, "播放");
				break;
			case 1: // 不能暂停,只能删除
				break;
			case 2: // 下载中, 可暂停
				menu.add(0, MENU_PAUSE, 0, "暂停");
				break;
			case 3: // 已暂停, 可续传
			case 4: // 等待下载 ？对应wifi断开时的状态
				menu.add(0, MENU_RESUME, 0, "续传");
				break;
			case -1: // 下载错误 点击可重新继续下载
				menu.add(0, MENU_RETRY, 0, "重试");
				break;
			default:
				return;
			}

			menu.add(0, MENU_DELETE, 0, "删除");
			menu.setHeaderTitle("请选择");

		}
	};

	/**
	 * If you return true, you will consume the event and no other onContextItemSelected will be called.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;

		// Pause, resume and retry run at once from the menu; only delete asks first. Resume here
		// does not go through the non-Wi-Fi warning that a tap uses.
		JSONObject video = (JSONObject) mListView.getItemAtPosition(position);
		switch (item.getItemId()) {
		case MENU_DELETE:
			willdeleteDownload(video);
			break;
		case MENU_PAUSE:
			pauseDownload(video);
			break;
		case MENU_RESUME:
		case MENU_RETRY:
			resumeDownload(video);
			break;
		case MENU_PLAY:
			startPlayer(video);
			break;
		default:
			return false;
		}

		return true;
	}

	private void initCtrls() {
		// The title's back button routes through onBackPressed, so the back_to redirect applies to
		// both.
		setLeftBtnOfTitle(this.getString(R.string.btnBack), R.drawable.xbg_btn_back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView emptyView = (TextView) findViewById(R.id.empty_view);

		mListView = (ListView) findViewById(R.id.ctrl_list);
		// The list shows emptyView while it has no adapter or no rows.
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnCreateContextMenuListener(mOnCreateContextMenuListener);
	}

	private void initData() {
		IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
		// 尝试查询下载列表, 不过可能因为刚启动服务,还没来得及完全初始化完成
		if (manager == null) {
			// Polls for the manager: the first check runs after 500 ms, then every 300 ms while
			// __retry_count < 5. That gives six checks at about 500, 800, 1100, 1400, 1700 and
			// 2000 ms before the warning is logged. The counter is reset only on success, so after
			// a failed run later polls stop after their first check.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
					if (null == manager && __retry_count < 5) {
						mHandler.postDelayed(this, 300);
						__retry_count += 1;
					} else if (manager != null) {
						OfflineVideoMgrHelper.fetchAllVideos(manager);
						__retry_count = 0;
					} else {
						KLog.w(TAG, "maybe init service error");
					}
				}

			}, 500);
		} else {
			// The result arrives asynchronously as onQueryFinish and then MSG_QUERY_VIDEOS_FINISH.
			OfflineVideoMgrHelper.fetchAllVideos(manager);
		}
	}

	/**
	 * Shared by every polling run started from initData.
	 */
	private int __retry_count = 0;

	/**
	 * Called from onResume and again after the bind completes; the manager may still be null on
	 * the first call.
	 */
	private void registerListener2Service() {
		IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
		OfflineVideoMgrHelper.registerDownloadListener(manager, mDownloadListener);
	}

	private void unregisterListener2Service() {
		IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
		OfflineVideoMgrHelper.unregisterDownloadListener(manager);
	}

	private void startPlayer(JSONObject video) {
		String video_id = video.optString("video_id");
		String title = video.optString("name");
		boolean is_single = video.optBoolean("is_single");
		if (is_single) { // 单视频
			VideoAdapter adapter = new VideoAdapter(this);
			JSONArray fragments = adapter.fetchFragmentsByVideoId(video_id);
			if (fragments == null || fragments.length() == 0) {
				return;
			}
			JSONObject fragment = fragments.optJSONObject(0);

			// 如果本地已经下载完成, 则直接播放本地文件
			String file_path = null;

			// 播放时必须要添加数据
			Bundle extData = new Bundle();
			extData.putString("video_id", video_id);
			file_path = "file://" + fragment.optString("target");
			String vslTag = "local";
			Intent intent = MediaPlayerActivity.createIntent(this, null, vslTag, file_path, title, null, -1, title, 1,
					0, false, extData);
			startActivity(intent);
		} else {
			Bundle extData = new Bundle();
			extData.putString("video_id", video_id);
			String video_uri = "ltvs://video?id=" + video_id;
			String vslTag = "local";
			Intent intent = MediaPlayerActivity.createIntent(this, video_uri, title, null, -1, title, 1, 0, vslTag,
					vslTag, false, extData);
			startActivity(intent);
		}
	}

	/**
	 * Failures are only logged. The row's new status comes later through onPaused.
	 */
	private void pauseDownload(JSONObject video) {
		String video_id = video.optString("video_id");
		IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();

		if (manager != null) {
			try {
				manager.pause(video_id);
			} catch (RemoteException e) {
				KLog.w(TAG, "pause RemoteException", e);
			} catch (Exception e) {
				KLog.w(TAG, "pause Exception", e);
			}
		} else {
			KLog.w(TAG, "cant pause, manager(IOfflineVideoManager) is null");
		}
	}

	private void resumeDownload(JSONObject video) {
		String video_id = video.optString("video_id");
		// A missing or non-numeric "tsid" is sent as "0".
		String tsid = String.valueOf(video.optInt("tsid"));
		IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
		OfflineVideoMgrHelper.resume(manager, video_id, tsid);
	}

	private void deleteDownload(JSONObject video) {
		String video_id = video.optString("video_id");
		IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
		OfflineVideoMgrHelper.delete(manager, video_id);
	}

	/**
	 * 将要删除子元素 此处需要确认一下 是否要删除，如果是，则需要停止相关信息.
	 * 
	 * @param video
	 *            要删除的视频
	 */
	private void willdeleteDownload(JSONObject video) {
		// Kept for the dialog's Delete button and for saved state. The bundle carries the JSON
		// text that onPrepareDialog uses to show the name.
		mTemporaryItem = video;
		Bundle bundle = new Bundle();
		bundle.putString("data", video.toString());
		showDialog(DLG_DELETE_WARNING, bundle);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Assumes a non-null row. Status 2 pauses at once, 0 plays, and 1, 3, 4 and -1 go
			// through the Wi-Fi check before resuming.
			JSONObject item = (JSONObject) parent.getItemAtPosition(position);
			int status = item.optInt("status");
			switch (status) {
			case 0: // 下载完成
				startPlayer(item);
				break;
			case 1:
				willResumeDownload(item);
				break;
			case 2: // 下载中, 点击暂停
				pauseDownload(item);
				break;
			case 3: // 已暂停, 点击续传
			case 4: // 等待下载 ？对应wifi断开时的状态
			case -1: // 下载错误 点击可重新继续下载
				willResumeDownload(item);
				break;
			default:
				// Do nothing
			}

		}
	};

	private VideoDownloadAdapter.OnMoreBtnClickListener mMoreBtnClickListener = new VideoDownloadAdapter.OnMoreBtnClickListener() {
		@Override
		public void onClick(View view, int position) {
			// The request goes up to the list, which builds the same context menu as a long press
			// and supplies the row position in AdapterContextMenuInfo.
			view.showContextMenu();
		}
	};

	/**
	 * The row a pending dialog will act on. It is set before showDialog and cleared by either
	 * dialog's Cancel button.
	 */
	private JSONObject mTemporaryItem;

	/**
	 * 将要续传, 非 WiFi 网络时先弹框确认
	 * 
	 * @param video
	 *            要续传的视频
	 */
	private void willResumeDownload(JSONObject video) {
		PhoneUtil.NETWORK_TYPE type = PhoneUtil.getCurrentConnectionType(this);
		// Any connection type other than WIFI, including none, asks for confirmation first. The
		// network dialog reads mTemporaryItem, not the "video" bundle entry.
		if (type != PhoneUtil.NETWORK_TYPE.WIFI) {
			mTemporaryItem = video;
			Bundle data = new Bundle();
			data.putString("video", video.toString());
			showDialog(DLG_NETWORK_WARNING, data);
		} else {
			resumeDownload(video);
		}
	}

	/**
	 * Stub callbacks come from the service; each one passes its data to mHandler as a Message.
	 */
	private IVideoDownloadListener mDownloadListener = new IVideoDownloadListener.Stub() {

		@Override
		public void onPrepare(String identify) {
			KLog.i(TAG, "Prepare Download: " + identify);
		}

		@Override
		public void onStart(String identify, long total_size) {
			KLog.i(TAG, "Begin Download: " + identify + "; Total Size: " + total_size);

			Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS);
			// arg1 uses the list's status codes (2 = downloading). mHandler does not read it and
			// simply queries the list again.
			msg.arg1 = 2;
			msg.obj = identify;
			msg.sendToTarget();

		}

		@Override
		public void onProgress(String identify, long download_size, long total_size, float progress) {
			// Updates for rows not currently on screen are dropped before a Message is built.
			View item = mListView.findViewWithTag(identify);
			if (item == null) {
				return;
			}
			Message msg = Message.obtain(mHandler, MSG_UPDATE_PROGRESS);
			Bundle data = new Bundle();
			data.putString("video_id", identify);
			data.putLong("download_size", download_size);
			data.putLong("total_size", total_size);
			data.putFloat("progress", progress);

			msg.setData(data);
			msg.sendToTarget();
		}

		@Override
		public void onFinish(String identify, int status) {
			KLog.i(TAG, "Finish Download: " + identify + "; Status: " + status);

			Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS);
			msg.arg1 = status;
			msg.obj = identify;
			msg.sendToTarget();
		}

		@Override
		public void onDelete(String identify, int error_code) throws RemoteException {
			KLog.i(TAG, "Finish Delete: " + identify + "; Status: " + error_code);

			// Any nonzero error_code maps to -1; a delete message also makes the list be queried
			// again.
			int result_code = (error_code == 0 ? 0 : -1);

			Message msg = Message.obtain(mHandler, MSG_DELETE_VIDEO);
			msg.arg1 = result_code;
			msg.obj = identify;
			msg.sendToTarget();
		}

		@Override
		public void onPaused(String identify, int error_code) throws RemoteException {
			KLog.i(TAG, "Finish Pause: " + identify + "; ErrorCode: " + error_code);

			// Success maps to status 3 and failure to -1; onResume below uses the same mapping.
			int result_code = (error_code == 0 ? 3 : -1);

			Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS);
			msg.arg1 = result_code;
			msg.obj = identify;
			msg.sendToTarget();

		}

		@Override
		public void onResume(String identify, int error_code) throws RemoteException {
			KLog.i(TAG, "Finish Resume: " + identify + "; ErrorCode: " + error_code);

			int result_code = (error_code == 0 ? 3 : -1);

			Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS);
			msg.arg1 = result_code;
			msg.obj = identify;
			msg.sendToTarget();
		}

		@Override
		public void onQueryFinish(String result) {
			// 服务回调不在主线程中, 交给 mHandler 处理
			Message msg = Message.obtain(mHandler, MSG_QUERY_VIDEOS_FINISH);
			msg.obj = result;
			msg.sendToTarget();
		}
	};

	private DownloadServiceConnection.ServiceConnectionListener mConnectionListener = new DownloadServiceConnection.ServiceConnectionListener() {

		@Override
		public void onConnected(boolean success) {
			// Registers the listener even when success is false.
			KLog.i(TAG, "ServiceConnectionListener.onConnected(" + success + ")");
			Message msg = Message.obtain(mHandler, MSG_BIND_SERVICE_SUCCESS);
			msg.sendToTarget();
		}

		@Override
		public void onDisconnected() {

		}

	};

	/**
	 * Formatted total size for each video id, computed once with 0 decimals and reused for every
	 * later progress update of that id.
	 */
	private HashMap<String, String> sizeCache = new HashMap<String, String>();
	private HashMap<String, String> progressCache = new HashMap<String, String>();

	/**
	 * Patches only the status text of the visible row tagged with this id, without rebuilding the
	 * list. With a total of 0 bytes and progress 0.375 it shows the downloaded size and "38%".
	 * With no total and a NaN or out-of-range progress it shows "/--".
	 */
	private void refreshProgressPartial(String identify, long download_size, long total_size, float progress) {
		View item = mListView.findViewWithTag(identify);
		if (item == null) {
			return;
		}
		String _down_size = BytesUnit.autoConvert(download_size, 2);
		String _str_total_size = "";
		if (sizeCache.containsKey(identify)) {
			_str_total_size = sizeCache.get(identify);
		} else {
			_str_total_size = BytesUnit.autoConvert(total_size, 0);
			sizeCache.put(identify, _str_total_size);
		}

		if (identify.equals(item.getTag())) {

			String content;
			if (total_size > 0) {
				content = String.format(Locale.US, "正在下载 %s/%s", _down_size, _str_total_size);
			} else if (!Float.isNaN(progress) && progress >= 0f && progress <= 1f) {
				content = String.format(Locale.US, "正在下载 %s %d%%", _down_size, Math.round(100 * progress));
			} else {
				content = String.format(Locale.US, "正在下载 %s/--", _down_size);
			}
			TextView status = (TextView) item.findViewById(R.id.status);
			status.setText(content);
			status.setTextColor(color_status_strong);
		}

	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				Bundle data = msg.getData();
				String identify = data.getString("video_id");
				long download_size = data.getLong("download_size");
				long total_size = data.getLong("total_size");
				// Defaults to NaN so a missing progress skips the percent branch in
				// refreshProgressPartial.
				float progress = data.getFloat("progress", Float.NaN);
				// Updating the adapter first keeps its data in line with the text patched into the
				// row, so rows rebuilt later show the same progress.
				mListAdapter.updateDownloadProgress(identify, download_size, progress);
				refreshProgressPartial(identify, download_size, total_size, progress);
				break;
			case MSG_UPDATE_STATUS:
			case MSG_DELETE_VIDEO:
				// Status changes and deletes query the whole list again; the rows are rebuilt when
				// MSG_QUERY_VIDEOS_FINISH arrives.
				initData();
				break;
			case MSG_BIND_SERVICE_SUCCESS:
				registerListener2Service();
				break;
			case MSG_QUERY_VIDEOS_FINISH:
				String result = (String) msg.obj;
				JSONArray videos = JSONParser.parseArrayFromString(result);
				// The first result creates the adapter; later results update it in place.
				if (mListAdapter == null) {
					mListAdapter = new VideoDownloadAdapter(OfflineCacheManagerAct.this, videos,
							mMoreBtnClickListener);
					mListView.setAdapter(mListAdapter);
				} else {
					int last_count = mListAdapter.getCount();
					int first_position = mListView.getFirstVisiblePosition();
					int last_postion = mListView.getLastVisiblePosition();
					mListAdapter.update(videos);
					int new_count = mListAdapter.getCount();
					// When the list shrank while its last row was visible, that many child views
					// are removed before notifying. Example: the count drops from 10 to 8 with
					// positions 4 to 9 visible, so count = 2 and relative_postion = (9-4)-2 = 3,
					// and children 3 and 4 are removed. A negative start is clamped to 0.
					if (new_count < last_count) {
						if (last_postion + 1 == last_count) {
							int count = last_count - new_count;
							int relative_postion = (last_postion - first_position) - count;
							if (relative_postion < 0) {
								relative_postion = 0;
							}
							mListView.removeViewsInLayout(relative_postion, count);
						}
					}
					mListAdapter.notifyDataSetChanged();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

}
