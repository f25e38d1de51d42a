/*
 * Shows one picture full screen with pinch zoom, and lets the user add it to or remove it from a
 * collection, share it, or save a watermarked copy. initData picks the bitmap source in turn: a
 * cached combined picture, the raw file on disk, or else a normal-size preview shown at once while
 * AsyncImageLoader downloads the raw size. An OrientationEventListener rounds device tilt to
 * quarter turns, then rotates and rescales the image view, keeping the summed image angle in
 * mLastImageDegree. The downloader and the collection tasks report back through mHandler messages,
 * which drive the loading dialog, the button state and the result codes that onBackPressed reads.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.file.FileUtil;
import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.CONST.PIC_CATEGORY;
import com.drarivik.zhuhai.k8.CONST.PIC_SIZE;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager.DownloadListener;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.CancelPicFromCollectionTask;
import com.drarivik.zhuhai.k8.threadassist.SendPicToCollectionTask;
import com.drarivik.zhuhai.k8.ui.ctrls.RotateImageView;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.DrawableUtil;
import com.drarivik.zhuhai.k8.utils.MultiTouchListener;
import com.drarivik.zhuhai.k8.utils.MultiTouchListener.OnSingleTapListener;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class BrowseRawImageAct extends BaseActivity {
	private static final String TAG = "BrowseRawImageAct";
	// Dialog ID
	public static final int DLG_ID_LOADING = 1;
	/**
	 * Both ids go through showDialog/dismissDialog, so onCreateDialog builds each dialog once and
	 * the activity reuses it.
	 */
	public static final int DLG_ID_COLLECT_CANCEL = 2;
	// Message ID
	public static final int MSG_ID_LOAD_FINISH = 1;
	public static final int MSG_ID_LOAD_ERROR = 2;
	public static final int MSG_ID_LOAD_START = 3;
	/**
	 * For both collection messages the handler expects an Integer result code in msg.obj, where 0
	 * means success.
	 */
	public static final int MSG_ID_COLLECT_IMAGE = 4;
	public static final int MSG_ID_CANCEL_COLLECT_IMAGE = 5;

	private LinearLayout mContainerOfBtns;
	private RotateImageView mCollect;
	private RotateImageView mShare;
	private RotateImageView mSave;
	private ImageView mHDImageView;
	/**
	 * Taken from the "pic" extra; it names the cached "<id>.jpg" files and is passed to both
	 * collection tasks.
	 */
	private String mPicId;
	/**
	 * Read from the "obj" JSON only, so it stays 0 when that extra is missing or parses to an
	 * empty object.
	 */
	private int mTsid;
	private int mCid;
	/**
	 * Source file for save and share: the normal-size file of a cached combined picture, otherwise
	 * the raw-size file, which is set even before the download has written it.
	 */
	private File pic_file;
	private OrientationEventListener mOrientationListener;
	/**
	 * Last rounded device orientation, one of 0, 90, 180, 270 or 360; 360 is kept apart from 0 so
	 * the turn direction can be told.
	 */
	private int mLastDegree;
	private WeiKanBitmapCache mImageCache;
	private MultiTouchListener mMultiTouchListener;
	private AsyncImageLoader mAsyncImageLoader = null;
	private MyApplication mApp;
	/**
	 * Size of the bitmap on screen, read by calcScaleRate; both stay 0 until a bitmap has been
	 * set.
	 */
	private int mBitmapWidth;
	private int mBitmapHeight;
	private boolean mTitleBarIsVisiable = false;
	private PopupWindow mPopupWindow;
	private View mTopBarView;
	/**
	 * Summed rotation of the image view in degrees. It is null until the first animation seeds it,
	 * and it is not wrapped, so after several turns it can go past 360 or below 0.
	 */
	private Integer mLastImageDegree = null;
	private int mStatusBarHeight;
	/**
	 * Both codes stay -1 until a task reports; a 0 in either one makes onBackPressed return result
	 * 1.
	 */
	private int collectionResultCode = -1;
	private int cancelCollectionReslutCode = -1;
	private boolean mClockwise = false;
	/**
	 * True while the picture counts as collected: the collect button then offers to cancel, and
	 * share and save can be shown.
	 */
	private boolean isCollectCancel = false;
	/**
	 * Start and end scale of the next ScaleAnimation, written by calcScaleRate just before
	 * genNewAnimation builds it.
	 */
	private float mScale_From = 1.0f;
	private float mScale_To = 1.0f;
	private JSONObject jsonObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_browse_raw_image);
		setTitle("查看大图");
		// initCtrls must run first, because initData writes to the buttons and image view it looks
		// up.
		initCtrls();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initData returns before it creates the listener when a cached combined picture is shown,
		// so the listener can be null here.
		if (mOrientationListener != null) {
			mOrientationListener.enable();
		}
	}

	@Override
	protected void onPause() {
		// Sensor callbacks are stopped while paused and resumed in onResume.
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// Shown on MSG_ID_LOAD_START and dismissed by the finish, error and collection
			// messages; the user can cancel it.
			case DLG_ID_LOADING: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
				((ProgressDialog) dialog).setMessage("正在加载图片...");
				((ProgressDialog) dialog).setIndeterminate(false);
				((ProgressDialog) dialog).setCancelable(true);
			}
				break;

			case DLG_ID_COLLECT_CANCEL: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.dlg_title_collected_cancel)
						.setMessage(R.string.dlg_msg_collected_cancel).setIcon(R.drawable.dialog_icon)
						.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Only the positive button acts; the negative button just closes
								// the dialog.
								collectionCancelImage();
							}
						}).setNegativeButton(R.string.btn_cancel, null);
				dialog = builder.create();
			}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		if (mTitleBarIsVisiable && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
		// Result 1 is set when either a collect or a cancel task returned 0 at any point during
		// this screen's life.
		if (cancelCollectionReslutCode == 0 || collectionResultCode == 0) {
			setResult(1);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private void initCtrls() {
		// func buttons
		hideTitleBar();
		mContainerOfBtns = (LinearLayout) findViewById(R.id.container_func_btn);
		// The button bar stays hidden until the first single tap shows it together with the title
		// popup.
		mContainerOfBtns.setVisibility(View.GONE);
		mCollect = (RotateImageView) findViewById(R.id.rotate_image_collect);
		mCollect.setOnClickListener(mOnClickListener);
		mShare = (RotateImageView) findViewById(R.id.rotate_image_share);
		mShare.setOnClickListener(mOnClickListener);
		mSave = (RotateImageView) findViewById(R.id.rotate_image_save);
		mSave.setOnClickListener(mOnClickListener);
		// image zoom
		mHDImageView = (ImageView) findViewById(R.id.raw_imageview);
		mHDImageView.setOnClickListener(mOnClickListener);
		// The visible display frame is only known after layout, so it is measured 100 ms later. A
		// top of 0 falls back to 25 dip, the same default set at the end of initCtrls so a value
		// exists before this runs.
		mHDImageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Rect frame = new Rect();
				View topView = getWindow().getDecorView();
				topView.getWindowVisibleDisplayFrame(frame);
				if (frame.top == 0) {
					UnitConvertor unitConvert = new UnitConvertor(topView.getContext());
					mStatusBarHeight = unitConvert.dip2px(25.0f);
				} else {
					mStatusBarHeight = frame.top;
				}
			}
		}, 100);
		// info bar
		mTopBarView = getLayoutInflater().inflate(R.layout.widget_title_bar, null, false);
		mPopupWindow = new PopupWindow(mTopBarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setAnimationStyle(R.style.topbar_inout_style);
		TextView tv = (TextView) mTopBarView.findViewById(R.id.title);
		if (tv != null) {
			tv.setText("查看大图");
		}
		Button backBtn = (Button) mTopBarView.findViewById(R.id.title_bar_left_button);
		if (backBtn != null) {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setText("返回");
			backBtn.setBackgroundResource(R.drawable.xbg_btn_back);
			// The back button shares the screen's click listener, which sends it to onBackPressed.
			backBtn.setOnClickListener(mOnClickListener);
		}
		mStatusBarHeight = new UnitConvertor(this).dip2px(25.0f);
	}

	private void initData() {
		mBitmapWidth = 0;
		mBitmapHeight = 0;
		mAsyncImageLoader = AsyncImageLoader.getInstance();
		mImageCache = WeiKanBitmapCache.getInstance();
		mApp = ((MyApplication) getApplicationContext());
		mPicId = getIntent().getStringExtra("pic");
		mCid = getIntent().getIntExtra("cid", 0);
		String str = getIntent().getStringExtra("obj");
		jsonObject = JSONParser.parseFromString(str);
		// Values from the JSON override the "cid" extra; a null or empty parse keeps the extra's
		// cid.
		if(jsonObject != null && jsonObject.length() > 0){
			mTsid = jsonObject.optInt("tsid");
			mCid = jsonObject.optInt("cid");
		}
		isCollectCancel = getIntent().getBooleanExtra("isCollected", false);
		if (isCollectCancel) {
			mShare.setVisibility(View.VISIBLE);
			mSave.setVisibility(View.VISIBLE);
			mCollect.setImageResource(R.drawable.pic_operating_cancel_favorites_btn);
		} else {
			mShare.setVisibility(View.GONE);
			mSave.setVisibility(View.GONE);
			mCollect.setImageResource(R.drawable.pic_operating_favorites_btn);
		}
		boolean isCombinePic = getIntent().getBooleanExtra("is_combine_mode", false);
		String combinePicId = getIntent().getStringExtra("combine_picIds");
		// Combined mode only uses a bitmap already held in memory, keyed by the MD5 of its
		// normal-size file path. On a cache miss it falls through to the raw-size path under
		// mPicId.
		if (isCombinePic && combinePicId != null && combinePicId.length() > 0) {
			pic_file = new File(mApp.getPicCacheFolder(PIC_SIZE.normal), combinePicId + ".jpg");
			String key = MD5.GenFromString(pic_file.getAbsolutePath());
			Bitmap combineBitmap = mImageCache.get(key);
			if (combineBitmap != null) {
				mBitmapWidth = combineBitmap.getWidth();
				mBitmapHeight = combineBitmap.getHeight();
				mHDImageView.setImageBitmap(combineBitmap);
				multiTouch(combineBitmap);
				// Returning here skips the orientation listener, so a combined picture never
				// rotates.
				return;
			}
		}
		pic_file = new File(mApp.getPicCacheFolder(PIC_SIZE.raw), mPicId + ".jpg");
		// The cache key scheme (MD5 of the absolute file path) matches loadNormalPicture and the
		// download's target path, so the same file maps to one entry.
		String key = MD5.GenFromString(pic_file.getAbsolutePath());
		// A zero-length file counts as absent, since it cannot be decoded.
		if (pic_file.exists() && pic_file.length() > 0) {
			Bitmap src_bitmap = DecodeImageUtil.decodeFile(pic_file.getAbsolutePath());
			if (src_bitmap == null) {
				// The normal-size preview fills the view at once; the raw download replaces it in
				// onFinish.
				loadNormalPicture(mPicId);
				loadImage(mPicId, PIC_CATEGORY.pic, PIC_SIZE.raw, R.id.raw_imageview);
			} else {
				mImageCache.put(key, src_bitmap);
				mBitmapWidth = src_bitmap.getWidth();
				mBitmapHeight = src_bitmap.getHeight();
				mHDImageView.setImageBitmap(src_bitmap);
				multiTouch(src_bitmap);
			}
		} else {
			loadNormalPicture(mPicId);
			loadImage(mPicId, PIC_CATEGORY.pic, PIC_SIZE.raw, R.id.raw_imageview);
		}
		// Each callback rounds the angle, animates from the previous rounding to the new one, then
		// stores it and turns the button icons to match.
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				int new_orientation = roundOrientation(orientation);
				Animation animation = genNewAnimation(mLastDegree, new_orientation, mClockwise);
				if (animation != null) {
					KLog.i("KKKKKKK", "From: " + mLastDegree + "; To: " + new_orientation + "; Clockwise:" + mClockwise);
					mHDImageView.clearAnimation();
					mHDImageView.startAnimation(animation);
				}
				mLastDegree = new_orientation;
				setOrientationIndicator(mLastDegree);
			}
		};
		mOrientationListener.enable();
	}

	/**
	 * Returns null when nothing turns, including 0 to 360 or back, which is the same pose.
	 * Otherwise the view turns opposite to the device: device 0 to 90 clockwise gives image 0 to
	 * -90, and the later 90 to 0, judged counter-clockwise, gives image -90 back to 0.
	 */
	private Animation genNewAnimation(int from_degree, int to_degree, boolean clockwise) {
		AnimationSet animation = null;
		if (from_degree == to_degree || (from_degree % 360 == 0 && to_degree % 360 == 0)) {
			return animation;
		}
		animation = new AnimationSet(true);
		animation.setFillEnabled(true);
		// Fill after keeps the final rotation and scale once the 300 ms run ends; no other code
		// rotates the view.
		animation.setFillAfter(true);
		animation.setFillBefore(true);
		animation.setInterpolator(new AccelerateInterpolator());
		// These swaps make the device step carry the turn's sign: clockwise counts 360 as a start
		// of 0 and 0 as an end of 360, and counter-clockwise does the reverse.
		if (clockwise && from_degree == 360) {
			from_degree = 0;
		}
		if (clockwise && to_degree == 0) {
			to_degree = 360;
		}
		if (!clockwise && from_degree == 0) {
			from_degree = 360;
		}
		if (!clockwise && to_degree == 360) {
			to_degree = 0;
		}
		if (mLastImageDegree == null) {
			mLastImageDegree = Integer.valueOf(from_degree);
		}
		// The variables are reused from here: from_degree becomes the device step and to_degree
		// the new image angle, found by subtracting the step from the summed angle.
		from_degree = to_degree - from_degree;
		to_degree = mLastImageDegree.intValue() - from_degree;
		// The scale pair must be set before the ScaleAnimation below reads the fields.
		calcScaleRate(mLastImageDegree, to_degree);
		final int duration = 300;
		// rotate
		RotateAnimation ra = new RotateAnimation(mLastImageDegree.intValue(), to_degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(duration);
		ra.setRepeatCount(0);
		animation.addAnimation(ra);
		mLastImageDegree = to_degree;
		// zoom
		ScaleAnimation sa = new ScaleAnimation(mScale_From, mScale_To, mScale_From, mScale_To, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(duration);
		sa.setRepeatCount(0);
		animation.addAnimation(sa);
		return animation;
	}

	private int roundOrientation(int orientationInput) {
		int orientation = 0;
		// -1 is OrientationEventListener's unknown value; it returns 0 and leaves mClockwise
		// unchanged.
		if (orientationInput != -1) {
			if (orientationInput < 45) {
				orientation = 0;
			} else if (orientationInput < 45 + 90) {
				orientation = 90;
			} else if (orientationInput < 45 + 180) {
				orientation = 180;
			} else if (orientationInput < 45 + 270) {
				orientation = 270;
			} else {
				// Inputs from 315 up round to 360 rather than 0, so a tilt across north is seen as
				// a quarter turn from 270.
				orientation = 360;
			}
			// The difference is brought into the range -180 to 180. For example, last 0 and new
			// 270 gives 270, then -90, so the turn is counter-clockwise; an exact 180 counts as
			// clockwise.
			int diff = orientation - mLastDegree;
			if (diff < 0) {
				diff = diff + 360;
			}
			if (diff > 180) {
				diff = diff - 360;
			}
			mClockwise = diff >= 0 ? true : false;
		}
		return orientation;
	}

	/**
	 * Sets the icon angle on all three buttons so they stay upright for the viewer while the image
	 * view counter-rotates.
	 */
	private void setOrientationIndicator(int degree) {
		((RotateImageView) findViewById(R.id.rotate_image_collect)).setDegree(degree);
		((RotateImageView) findViewById(R.id.rotate_image_share)).setDegree(degree);
		((RotateImageView) findViewById(R.id.rotate_image_save)).setDegree(degree);
	}

	/**
	 * When the start and end angles differ by a multiple of 180, the picture keeps its fit and the
	 * scale stays 1. Otherwise landscape is the fit of the unrotated bitmap and portrait the fit
	 * with width and height swapped. For a 480x800 view and an 800x600 bitmap that gives 0.6 and
	 * 0.8, so a quarter turn ends at scale 1.33.
	 */
	private boolean calcScaleRate(int from_degree, int to_degree) {
		if (((from_degree - to_degree) % 180) == 0) {
			// equal
			mScale_From = 1.0f;
			mScale_To = 1.0f;
		} else {
			// not equal
			final float v_w = mHDImageView.getMeasuredWidth();
			final float v_h = mHDImageView.getMeasuredHeight();
			float rate_portrait_w = Math.min(v_h / mBitmapWidth, v_w / mBitmapHeight);
			float rate_landscape_w = Math.min(v_w / mBitmapWidth, v_h / mBitmapHeight);
			if ((from_degree % 180 == 0) && !(to_degree % 180 == 0)) {
				mScale_From = 1.0f;
				mScale_To = rate_portrait_w / rate_landscape_w;
			} else if (!(from_degree % 180 == 0) && (to_degree % 180 == 0)) {
				mScale_From = rate_portrait_w / rate_landscape_w;
				mScale_To = 1.0f;
			}
		}
		// Returns true only when the animation zooms in.
		if (mScale_From < mScale_To) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the memory cache first, then decodes the normal-size file and caches it, and last
	 * falls back to the bundled preview image, which is not cached.
	 */
	private void loadNormalPicture(String pid) {
		MyApplication app = (MyApplication) getApplicationContext();
		File normal_file = new File(app.getPicCacheFolder(PIC_SIZE.normal), pid + ".jpg");
		String key = MD5.GenFromString(normal_file.getAbsolutePath());
		Bitmap src_bitmap = mImageCache.get(key);
		if (src_bitmap != null) {
			mBitmapWidth = src_bitmap.getWidth();
			mBitmapHeight = src_bitmap.getHeight();
			mHDImageView.setImageBitmap(src_bitmap);
			multiTouch(src_bitmap);
		} else {
			if (normal_file.exists() && normal_file.length() > 0) {
				src_bitmap = DecodeImageUtil.decodeFile(normal_file.getAbsolutePath());
				if (src_bitmap != null) {
					mImageCache.put(key, src_bitmap);
				} else {
					// default
					src_bitmap = DecodeImageUtil.decodeResource(this, R.drawable.normal_preview);
				}
			} else {
				// default
				src_bitmap = DecodeImageUtil.decodeResource(this, R.drawable.normal_preview);
			}
			if (src_bitmap != null) {
				mBitmapWidth = src_bitmap.getWidth();
				mBitmapHeight = src_bitmap.getHeight();
				mHDImageView.setImageBitmap(src_bitmap);
				multiTouch(src_bitmap);
			}
		}
	}

	private void loadImage(String pic_id, PIC_CATEGORY category, PIC_SIZE size, final int id) {
		// Callbacks reach the loading dialog only through mHandler messages; onFinish sets the
		// image itself.
		mAsyncImageLoader.loadImageBitmap(pic_id, category, size, new DownloadListener() {
			@Override
			public void onError(String identify, int error_code) {
				KLog.i(TAG, "download raw image error");
				mHandler.sendEmptyMessage(MSG_ID_LOAD_ERROR);
			}

			@Override
			public void onStart(String identify) {
				KLog.i(TAG, "download raw image start");
				mHandler.sendEmptyMessage(MSG_ID_LOAD_START);
			}

			@Override
			public void onFinish(Bitmap bitmap, String target, String identify) {
				KLog.i(TAG, "download raw image finish");
				if (bitmap != null) {
					// The cache key is built from the target path the loader reports, the same
					// scheme initData uses for the raw file.
					String key = MD5.GenFromString(target);
					mImageCache.put(key, bitmap);
				}
				mHandler.sendEmptyMessage(MSG_ID_LOAD_FINISH);
				if (bitmap == null) {
					// A failed or empty download still leaves the preview image on screen, with
					// its size recorded.
					bitmap = DecodeImageUtil.decodeResource(BrowseRawImageAct.this, R.drawable.normal_preview);
				}
				if (bitmap != null) {
					mBitmapWidth = bitmap.getWidth();
					mBitmapHeight = bitmap.getHeight();
					mHDImageView.setImageBitmap(bitmap);
					multiTouch(bitmap);
				}
			}

			@Override
			public void onProgress(String identify, int progress) {
				KLog.i(TAG, "download raw image progress: " + progress);
			}
		});
	}

	private void multiTouch(Bitmap rotate_bitmap) {
		if (rotate_bitmap != null) {
			// Each new bitmap gets a fresh listener bound to the image view, which replaces the
			// previous one; its single taps go to mOnSingleTapListener.
			mMultiTouchListener = new MultiTouchListener(this, rotate_bitmap, mHDImageView);
			mMultiTouchListener.setOnSingleTapListener(mOnSingleTapListener);
		}
	}

	private void broadcastNewMedia(File img, String text) {
		try {
			// The media scanner adds the saved file to the gallery: newer MediaStores refuse an
			// insert that names the file's path (_data) directly.
			MediaScannerConnection.scanFile(this, new String[] { img.getAbsolutePath() },
					new String[] { FileUtil.getMIMEType(img) }, null);
			// scanFile returns at once, so the toast can show before the scan ends.
			showToast(text);
		} catch (Exception e) {
			KLog.w(TAG, "insert image to media library Exception", e);
		}
	}

	private void showToast(String content) {
		Toast mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	/**
	 * 显示导航栏.(顶部)
	 */
	private void showPopupWindow() {
		try {
			// A failure to show is logged and ignored; the caller still flips mTitleBarIsVisiable.
			mPopupWindow.showAtLocation(mTopBarView, Gravity.TOP, 0, mStatusBarHeight);
		} catch (RuntimeException re) {
			KLog.w(TAG, "showPopupWindow RuntimeException", re);
		} catch (Exception e) {
			KLog.w(TAG, "showPopupWindow Exception", e);
		}
	}

	private OnSingleTapListener mOnSingleTapListener = new OnSingleTapListener() {
		@Override
		public void onSingleTap() {
			// Hiding also clears the forced status bar so the picture can use the full screen
			// again; showing sets that flag before the popup opens below it.
			if (mTitleBarIsVisiable) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				if (mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
					mContainerOfBtns.setVisibility(View.GONE);
				}
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				showPopupWindow();
				mContainerOfBtns.setVisibility(View.VISIBLE);
			}
			mTitleBarIsVisiable = !mTitleBarIsVisiable;
		}
	};

	/**
	 * Without a watermark resource the stream is copied as is. Otherwise the picture is decoded
	 * and the mark drawn 10 px in from the left and bottom edges: a 640x480 photo with a 200x60
	 * mark puts it at (10, 410).
	 */
	private boolean saveFileWithMark(InputStream inStream, File to) throws FileNotFoundException {
		Bitmap markBmp = DecodeImageUtil.decodeResource(this, R.drawable.water_mark);

		boolean rtn = false;
		if (markBmp == null) {
			return FileUtil.saveFile(inStream, to);
		}
		Bitmap srcBitmap = DecodeImageUtil.decodeStream(inStream);
		if(srcBitmap == null){
			return false;
		}
		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		Bitmap.Config bitmapConfig = srcBitmap.getConfig();
		final int x = 10;
		final int y = h - markBmp.getHeight() - 10;
		// The mark is skipped when it would reach the right edge or rise above the top.
		if (markBmp.getWidth() + x >= w || y <= 0) {
			// watermark does not fit: the stream has been read, so the decoded picture is saved
			DrawableUtil.saveBitmapFile(srcBitmap, to.getParent() + File.separator, to.getName());
			return to.isFile();
		} else {
			try {
				Bitmap targetBmp = Bitmap.createBitmap(w, h, bitmapConfig);
				Canvas canvas = new Canvas(targetBmp);
				// White is painted first so transparent parts of the source come out white in the
				// JPEG.
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(srcBitmap, 0, 0, null);
				canvas.drawBitmap(markBmp, x, y, null); // 图片坐标
				canvas.save();

				if (!to.getParentFile().exists()) {
					to.getParentFile().mkdirs();
				}

				OutputStream outStream = new FileOutputStream(to);
				targetBmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				try {
					outStream.close();
				} catch (IOException ioe) {
				}
				recycleBitmap(srcBitmap);
				recycleBitmap(markBmp);
				recycleBitmap(targetBmp);
			} catch (java.lang.OutOfMemoryError e) {
				// On out-of-memory only the source and mark have been created for sure, so only
				// those two are freed here.
				recycleBitmap(srcBitmap);
				recycleBitmap(markBmp);
				rtn = false;
			}
		}
		return rtn;
	}
	
	private void recycleBitmap(Bitmap bmp){
		// Recycling an already-recycled bitmap is skipped, which lets the error path and the
		// normal path share this helper.
		if((bmp != null) && (bmp.isRecycled() == false)){
			bmp.recycle();
		}
	}

	/**
	 * Copies pic_file into the save-as folder under the same name, through the watermark step,
	 * then scans it and shows text. The toast follows whatever saveFileWithMark returns; only an
	 * exception stops it, and the stream is closed in every case.
	 */
	private void saveImage(final String text) {
		MyApplication app = (MyApplication) getApplication();
		File new_file = new File(app.getSaveAsFolder(), pic_file.getName());
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(pic_file);
			saveFileWithMark(fis, new_file);
			broadcastNewMedia(new_file, text);
		} catch (FileNotFoundException fe) {
			KLog.w(TAG, fe.getMessage(), fe);
		} catch (Exception e) {
			KLog.w(TAG, e.getMessage(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void collectionImage() {
		boolean isLogin = LoginManager.isK8Login(this);
		if (!isLogin) {

			// The activity's own intent is retargeted to the account screen, so every extra it
			// arrived with goes along unchanged.
			Intent _intent = getIntent();
			_intent.setClass(this, AccountBindAct.class);
			String data = _intent.getStringExtra("obj");
			_intent.putExtra("obj", data);
			startActivity(_intent);
		} else {

			sendPicToCollection();
		}
	}

	private void collectionCancelImage() {
		boolean isLogin = LoginManager.isK8Login(this);
		if (!isLogin) {

			Intent _intent = getIntent();
			_intent.setClass(this, AccountBindAct.class);
			String data = _intent.getStringExtra("obj");
			_intent.putExtra("obj", data);
			startActivity(_intent);
		} else {

			cancelPicFromCollection();
		}
	}

	private SendPicToCollectionTask mSendPicToCollectionTask;
	private CancelPicFromCollectionTask mCanclePicFromCollectionTask;

	private void sendPicToCollection() {
		// A task still running is asked to cancel before the new one starts; mHandler is the new
		// task's only link back to this screen.
		if (mSendPicToCollectionTask != null && mSendPicToCollectionTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSendPicToCollectionTask.cancel(true);
		}
		mSendPicToCollectionTask = new SendPicToCollectionTask(this, mCid, mTsid, mPicId, mHandler);
		mSendPicToCollectionTask.execute();
	}

	private void cancelPicFromCollection() {
		if (mCanclePicFromCollectionTask != null && mCanclePicFromCollectionTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCanclePicFromCollectionTask.cancel(true);
		}
		mCanclePicFromCollectionTask = new CancelPicFromCollectionTask(this, mPicId, mHandler);
		mCanclePicFromCollectionTask.execute();
	}

	/**
	 * Runs on the main thread, so results from the download and the tasks can change dialogs and
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ID_LOAD_FINISH:
				case MSG_ID_LOAD_ERROR: {
					try {
						// dismissDialog throws when the dialog was never shown, as happens when
						// the download finished without a start message.
						dismissDialog(DLG_ID_LOADING);
					} catch (Exception e) {
						KLog.w(TAG, e.getMessage(), e);
					}
				}
					break;

				case MSG_ID_LOAD_START:
					showDialog(DLG_ID_LOADING);
					break;

				case MSG_ID_COLLECT_IMAGE: {
					try {
						dismissDialog(DLG_ID_LOADING);
					} catch (Exception e) {
						KLog.w(TAG, e.getMessage(), e);
					}
					// msg.obj must hold an Integer: a null would throw on unboxing here.
					int code = (Integer) msg.obj;
					collectionResultCode = code;
					if (code == 0) {
						isCollectCancel = true;
						mCollect.setImageResource(R.drawable.pic_operating_cancel_favorites_btn);
						mShare.setVisibility(View.VISIBLE);
						mSave.setVisibility(View.VISIBLE);
					} else {
						isCollectCancel = false;
						mCollect.setImageResource(R.drawable.pic_operating_favorites_btn);
						mShare.setVisibility(View.GONE);
						mSave.setVisibility(View.GONE);

						// cloud collection is full, save to SD card instead
						if (code == 1008) {
							String text = "云端收藏已满，图片已保存到SD卡!";
							saveImage(text);
						}
					}
				}
					break;

				case MSG_ID_CANCEL_COLLECT_IMAGE: {
					try {
						dismissDialog(DLG_ID_LOADING);
					} catch (Exception e) {
						KLog.w(TAG, e.getMessage(), e);
					}
					int code = (Integer) msg.obj;
					cancelCollectionReslutCode = code;
					// After a cancel both share and save are hidden, even when the cancel failed
					// and the picture still counts as collected.
					if (code == 0) {
						isCollectCancel = false;
						mCollect.setImageResource(R.drawable.pic_operating_favorites_btn);
						mShare.setVisibility(View.GONE);
						mSave.setVisibility(View.GONE);
					} else {
						isCollectCancel = true;
						mCollect.setImageResource(R.drawable.pic_operating_cancel_favorites_btn);
						mShare.setVisibility(View.GONE);
						mSave.setVisibility(View.GONE);
					}
				}
					break;

				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	// 点击事件监听
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.rotate_image_share: {
					Intent intent = new Intent();
					// The source is copied into the normal-size cache under mPicId, likely for the
					// next screen to read; a failed copy is logged and the share screen still
					// opens.
					File new_file = new File(mApp.getPicCacheFolder(PIC_SIZE.normal), mPicId + ".jpg");
					try {
						FileInputStream fis = new FileInputStream(pic_file);
						FileUtil.saveFile(fis, new_file);
					} catch (FileNotFoundException fe) {
						KLog.w(TAG, fe.getMessage(), fe);
					} catch (Exception e) {
						KLog.w(TAG, e.getMessage(), e);
					}
					intent = new Intent(v.getContext(), UpdateThreadAct.class);
					intent.putExtra("pic", mPicId);
					intent.putExtra("obj", jsonObject != null ? jsonObject.toString() : null);
					intent.putExtra("title", "发送到微博");
					intent.putExtra("is_reply", false);
					intent.putExtra("is_only_weibo", false);
					intent.putExtra("isCollection", isCollectCancel);
					startActivity(intent);
					break;
				}
				case R.id.rotate_image_collect: {
					// A collected picture asks for confirmation first; the dialog's confirm button
					// runs collectionCancelImage.
					if (isCollectCancel) {
						showDialog(DLG_ID_COLLECT_CANCEL);
					} else {
						collectionImage();
					}
					break;
				}
				case R.id.rotate_image_save: {
					String text = "图片已保存到SD卡!";
					saveImage(text);
					break;
				}
				case R.id.title_bar_left_button:
					onBackPressed();
					break;
				default:
					break;
			}
		}
	};
}
