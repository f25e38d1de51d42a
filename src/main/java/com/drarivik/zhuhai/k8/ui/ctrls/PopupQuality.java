/*
 * Shows a centred popup for picking either a live source, as a grid of logo images, or a video
 * quality, as a grid of text buttons. The constructor inflates the layout and wires the close
 * view. setView copies the caller's data into fields, shows one section and hides the other, fills
 * that grid, and sets the content view that show then displays. In live mode with no sources,
 * setView only shows a toast and clears the flag that show checks. Each cell's view id is its
 * index into the data, so the caller's shared click listener can tell from the id which item was
 * picked.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.media.videosrc.BIT_RATE;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupQuality extends PopupWindow {

	private MyApplication mApp;
	private Context mContext;
	private View mRootView = null;
	private View mCloseView = null;
	private LinearLayout mLiveSourceTable;
	private LinearLayout mVideoQualityTable;
	/**
	 * Cells per row for both grids; mRow is recomputed from the data size in initView.
	 */
	private int mColumn = 4;
	private int mRow;
	private View mLiveSource;
	private View mVideoQuality;

	private List<BIT_RATE> mVideoQualityData; // 清晰度数据
	private JSONArray mLiveSourceData; // 直播源数据
	private int mVideoQualityDataSize;
	private int mLiveSourceDataSize;
	private String mCurrentLiveName;
	private BIT_RATE mCurrentBitRate = null;

	private OnClickListener mCloseClicklistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			close();
		}
	};

	/**
	 * Cleared only by setView when live mode has no sources and never set back, so once cleared
	 * this instance never shows.
	 */
	private boolean mIsNeedShow = true;

	public PopupQuality(Context con) {
		super(con);
		mContext = con;
		mApp = MyApplication.Instance();
		initCtrls();
	}

	/***
	 * 根据是否直播，设置直播源或清晰度选项
	 * 
	 * @param listener
	 *            ，按钮点击监听
	 * @param liveSourceData
	 *            ，直播源数据
	 * @param supportedBitRate
	 *            ，支持的清晰度
	 * @param isLive
	 *            ，是否直播
	 * @param liveCaption
	 *            ，当前直播源名称
	 * @param bitrate
	 *            ，当前清晰度
	 */
	public void setView(OnClickListener listener, JSONArray liveSourceData,
			List<BIT_RATE> supportedBitRate, boolean isLive,
			String liveCaption, BIT_RATE bitrate) {
		// Only live mode is blocked by an empty source list; in quality mode an empty or null
		// source array is still accepted.
		if (true == JSONUtils.isEmpty(liveSourceData) && isLive) {
			mIsNeedShow = false;
			Toast.makeText(mContext, "当前没更多直播源选择！", Toast.LENGTH_SHORT).show();
		} else {
			mCurrentLiveName = liveCaption;
			mCurrentBitRate = bitrate;
			mVideoQualityData = supportedBitRate;
			mLiveSourceData = liveSourceData;

			initView(listener, isLive);
			
			setContentView(mRootView);
			setWidth(LayoutParams.WRAP_CONTENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			// A non-null background together with setFocusable lets the popup get outside touches
			// and the back key, so it can be dismissed.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
		}
	}

	public void show() {
		if (mIsNeedShow) {
			this.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
		}
	}

	public void close() {
		this.dismiss();
	}

	private void initCtrls() {

		// Inflated with a null parent, so the root's layout params come only from the popup sizes
		// set in setView.
		mRootView = LayoutInflater.from(mContext).inflate(
				R.layout.widget_popup_quality, null);

		mLiveSource = mRootView.findViewById(R.id.live_source);
		mLiveSourceTable = (LinearLayout) mRootView
				.findViewById(R.id.live_source_tablelayout);

		mVideoQuality = mRootView.findViewById(R.id.video_quality);
		mVideoQualityTable = (LinearLayout) mRootView
				.findViewById(R.id.video_quality_tablelayout);

		mCloseView = mRootView.findViewById(R.id.source_quality_close);
		mCloseView.setOnClickListener(mCloseClicklistener);
	}

	private void initView(OnClickListener listener, boolean isLiveSource) {
		if (isLiveSource) {
			mLiveSource.setVisibility(View.VISIBLE);
			mVideoQuality.setVisibility(View.GONE);
			// The row count is the size divided by 4, rounded up, with at least one row: 5 sources
			// gives 5 % 4 = 1 and 5 / 4 + 1 = 2 rows, 8 gives 2 rows, and 0 gives 0 and is then
			// forced to 1.
			mLiveSourceDataSize = mLiveSourceData.length();
			// 计算行数
			int hang = mLiveSourceDataSize % mColumn;
			mRow = (hang > 0) ? mLiveSourceDataSize / mColumn + 1
					: mLiveSourceDataSize / mColumn;
			mRow = (mRow == 0) ? (mRow + 1) : mRow;

			// Rows are appended without clearing the table first, so each setView call adds to the
			// rows that earlier calls built.
			addLiveTableColum(mLiveSourceTable, listener);
		} else {
			mLiveSource.setVisibility(View.GONE);
			mVideoQuality.setVisibility(View.VISIBLE);
			mVideoQualityDataSize = (mVideoQualityData != null) ? mVideoQualityData
					.size() : 0;
			// 计算行数
			int hang = mVideoQualityDataSize / mColumn;
			mRow = (hang > 0) ? mVideoQualityDataSize / mColumn + 1
					: mVideoQualityDataSize / mColumn;
			mRow = (mRow == 0) ? (mRow + 1) : mRow;

			addQualityCloumn(mVideoQualityTable, listener);
		}
	}

	// 直播源
	private void addLiveTableColum(LinearLayout linearLayout,
			OnClickListener listener) {
		// Builds mRow × 4 cells; cells past the end of the data are hidden but still take an id.
		for (int i = 0; i < mRow; i++) {
			LinearLayout tableRow = new LinearLayout(mContext);
			for (int j = 0; j < mColumn; j++) {
				ImageView imageView = new ImageView(mContext);
				imageView
						.setBackgroundResource(R.drawable.media_source_quality);
				// The row-major index, e.g. row 1, column 2 gives 4 * 1 + 2 = 6, which is also the
				// position in mLiveSourceData.
				int id = mColumn * i + j;
				if (id < mLiveSourceDataSize) {
					JSONObject obj = mLiveSourceData.optJSONObject(id);
					String logo = obj.optString("logo");
					String name = obj.optString("name");
					// The logo is read from a file named after the entry's logo field plus ".jpg"
					// in the app's live logo folder.
					File logo_file = new File(mApp.getLiveLogoFolder(), logo + ".jpg");
					Bitmap icon_cache = DecodeImageUtil.decodeFile(logo_file.getAbsolutePath());
	                imageView.setImageBitmap(icon_cache);
					// The current source is highlighted by a case-insensitive match on its name.
					if (null != name && name.equalsIgnoreCase(mCurrentLiveName)) {
						imageView.setBackgroundResource(R.drawable.media_player_list_pressed);
					}
				} else {
					imageView.setImageBitmap(null);
					imageView.setVisibility(View.GONE);
				}
				imageView.setId(id);
				imageView.setOnClickListener(listener);
				LayoutParams tableRowParam = new LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Fixed pixel sizes, not density-scaled: 120×60 cells with 5-pixel margins.
				tableRowParam.width = 120;
				tableRowParam.height = 60;
				tableRowParam.leftMargin = 5;
				tableRowParam.rightMargin = 5;
				tableRowParam.topMargin = 5;
				tableRowParam.bottomMargin = 5;
				tableRow.addView(imageView, tableRowParam);
			}
			linearLayout.addView(tableRow,
					new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
		}
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
	}

	// 清晰度
	private void addQualityCloumn(LinearLayout linearLayout,
			OnClickListener listener) {
		// With no list or a single entry, one button labelled "流畅" with id 0 is shown already
		// highlighted, whatever the single entry's rate is. An empty list goes to the grid branch
		// instead, where mRow is 1 and all four buttons are hidden.
		if (null == mVideoQualityData
				|| (null != mVideoQualityData && mVideoQualityData.size() == 1)) {
			LinearLayout tableRow = new LinearLayout(mContext);
			Button button = new Button(mContext);
			button.setId(0);
			button.setTextSize(16);
			button.setText("流畅");
			button.setTextColor(Color.WHITE);
			button.setFocusable(true);
			button.setPadding(10, 10, 10, 10);
			button.setGravity(Gravity.CENTER);
			button.setOnClickListener(listener);
			button.setBackgroundResource(R.drawable.media_player_list_pressed);
			LayoutParams tableRowParam = new LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tableRowParam.width = 120;
			tableRowParam.height = 60;
			tableRow.addView(button, tableRowParam);
			linearLayout.addView(tableRow, tableRowParam);
		} else {
			for (int i = 0; i < mRow; i++) {
				LinearLayout tableRow = new LinearLayout(mContext);
				for (int j = 0; j < mColumn; j++) {
					Button button = new Button(mContext);
					button.setTextSize(16);
					button.setTextColor(Color.WHITE);
					button.setPadding(10, 10, 10, 10);
					button.setGravity(Gravity.CENTER);
					button.setOnClickListener(listener);
					button.setBackgroundResource(R.drawable.media_source_quality);
					
					int id = mColumn * i + j;
					if (id < mVideoQualityDataSize) {
						BIT_RATE rate = mVideoQualityData.get(id);
						// UNDEF shares LOW's label; any other value leaves the button without
						// text.
						if (rate == BIT_RATE.LOW) {
							button.setText("流畅");
						} else if (rate == BIT_RATE.NORMAL) {
							button.setText("清晰");
						} else if (rate == BIT_RATE.HIGH) {
							button.setText("高清");
						} else if (rate == BIT_RATE.HD) {
							button.setText("超清");
						} else if (rate == BIT_RATE.UNDEF) {
							button.setText("流畅");
						} 
						// Enum constants are compared by identity, so the button for the current
						// bit rate gets the pressed background.
						if (mCurrentBitRate == rate ) {
	                           button.setBackgroundResource(R.drawable.media_player_list_pressed);
	                        }
					} else {
						button.setVisibility(View.GONE);
					}
					// The id is the index into mVideoQualityData, which the caller's listener uses
					// to find the chosen rate.
					button.setId(id);
					LayoutParams tableRowParam = new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					tableRowParam.width = 120;
					tableRowParam.height = 60;
					tableRowParam.leftMargin = 10;
					tableRowParam.rightMargin = 10;
					tableRowParam.topMargin = 10;
					tableRowParam.bottomMargin = 10;
					tableRow.addView(button, tableRowParam);
				}
				linearLayout.addView(tableRow, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
	}
}
