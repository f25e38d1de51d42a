/*
 * Composes and sends a short text post, optionally tied to one picture or to several pictures
 * stacked into one image, and fans it out to the backend through SendMsgToSinaTask, to TX through
 * AccountAPI and, after a successful send, to WeiXin. onCreate reads intent extras into flags and
 * ids, then initCtrls wires the views before initData fills the checkboxes, text and thumbnail.
 * Pressing send validates the text, runs CombineTask first in combine mode to get a server picture
 * id, then login either sends at once or detours through AccountBindAct and resumes in
 * onActivityResult. The send listener's onSuccess either shares to WeiXin and waits for the
 * SEND_WEIXIN_FINISH broadcast, or closes at once through killme.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.threadassist.SendMsgToSinaTask;
import com.drarivik.zhuhai.k8.threadassist.ThreadTool;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;
import com.drarivik.zhuhai.k8.weibo.api.AccountAPI;
import com.drarivik.zhuhai.k8.weixin.SendToWeiXin;
import com.drarivik.zhuhai.k8.wkprefmgr.CommonPref;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateThreadAct extends BaseActivity {
	public static final String EXTRA_TITLE = "title";

	/**
	 * Holds a fully qualified activity class name; when it is non-blank, killme starts that
	 * activity with CLEAR_TOP, otherwise it goes back.
	 */
	public static final String EXTRA_JUMP_TO_ACTIVITY_WHEN_FINISH = "jump_to_activity";
	/** 待发图片 */
	public static final String EXTRA_PIC = "pic";
	/** 待发表帖子 */
	public static final String EXTRA_DATA = "obj";
	/** 拼图模式 */
	public static final String EXTRA_IS_COMBINE_MODE = "is_combine_mode";
	/** 回复 */
	public static final String EXTRA_REPLY = "is_reply";
	/** 仅发布微博 */
	public static final String EXTRA_ONLY_WEIBO = "is_only_weibo";
	/**微刊*/ 
	public static final  String  EXTRA_ONLY_TEXT = "is_only_text";
	/** 拼图Id列表 */
	public static final String EXTRA_COMBINE_PICIDS = "combine_picIds";
	/** frone  collection page */
	public static final String EXTRA_IS_COLLECTION = "isCollection";
	private static final int MSG_ID_UPDATE_COUNT_PROMPT = 1;
	/**
	 * Thumbnail height cap in pixels, applied by bindFile2ImageView(Bitmap).
	 */
	private static final int THUMB_MAX_HEIGHT = 167;
	/**
	 * Mode flags are read once from the intent in onCreate and are not changed afterwards; they
	 * choose which rows are visible, the send type and the step after the send.
	 */
	private boolean isReply, isOnlyWeibo, isOnlyText, isCombine,isCollection;
	private File mImageFile = null;
	/** 源主题id,以后要使用 */
	private int mCId;
	/** 帖子id,以后要使用(可能为空?) */
	private String mPicId;

	/** 输入框 */
	private EditText mInputArea;
	/** 同步到新浪微博 */
	private CheckBox mSendSinaCheckBox;
	/** 同步到腾讯微博 */
	private CheckBox mSendTXCheckBox;
	/** 发送到微信朋友圈 */
	private CheckBox mSendWeiXinCheckBox;
	private SendWeixinReceiver mSendWeixinReceiver;
	private RelativeLayout mSendWeiXinRelativeLayout;
	/** 提示去掉100字 */
	private TextView mPromptArea;

	/** 图片 */
	private ImageView mImageArea;
	private RelativeLayout mRelativeLayout;
	private RelativeLayout mSendSinaRelativeLayout;
	private RelativeLayout mSendTXRelativeLayout;
	/**
	 * Set true only in onCreate and cleared after the first unregister attempt, so later
	 * unRegisterReceiver calls do nothing, for example the one in onDestroy after the broadcast
	 * has already unregistered.
	 */
	private boolean isNeedUnRegisterReceiver;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_bar_left_button:
				onBackPressed();
				break;
			case R.id.title_bar_right_button: {
				// Cancels a send or combine task that is still RUNNING before a new attempt
				// starts; pending or finished tasks are left alone.
				clearEnv();
				String msg = mInputArea.getText().toString();
				// Blank or whitespace-only text is refused. The input filter lets up to 200
				// characters in, but only 100 may be sent: 120 characters show -20 in the prompt
				// and are rejected by the next check.
				if (null == msg || msg.trim().length() == 0) {
					showToast("请输入内容后再发表");
					mInputArea.requestFocus();
					return;
				} else if (msg.length() > 100) {
					showToast("长度超过限制，需要删除一些内容后才能发表");
					mInputArea.requestFocus();
					return;
				}
				// Combine mode returns here, so the collection check below is not reached;
				// CombineTask calls login with the id the server returns.
				if (isCombine && mCombinePicIds != null && mCombinePicIds.size() > 0) {
					combineTask = new CombineTask();
					combineTask.execute();
					return;
				}
				// Without a picture id the empty string is passed on and later handed to setPicId.
				String picId = "";
				if (mPicId != null && mPicId.length() > 0) {
					picId = mPicId;
				}
				if(isCollection){
					// In collection mode at least one of the Sina or WeiXin boxes must be ticked;
					// TX alone is not enough.
					if(!mSendSinaCheckBox.isChecked()&&!mSendWeiXinCheckBox.isChecked()){
						Toast.makeText(v.getContext(), "请首先选择一个分享方式！", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				login(picId);
				break;
			}
			case R.id.update_to_tx_relativelayout:{
				// Tapping a row toggles its box only when that account is logged in; otherwise it
				// opens AccountSetAct, and onResume refreshes both boxes from login state on
				// return.
				boolean isTX = LoginManager.isTXLogin(UpdateThreadAct.this);
				if(isTX){
					mSendTXCheckBox.setChecked(!mSendTXCheckBox
							.isChecked());
				}else{
					Intent intent = new Intent(v.getContext(),AccountSetAct.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.update_to_sina_relativelayout:{
				boolean isSina = LoginManager.isSinaLogin(UpdateThreadAct.this);
				if(isSina){
					mSendSinaCheckBox.setChecked(!mSendSinaCheckBox
							.isChecked());
				}else{
					Intent intent = new Intent(v.getContext(),AccountSetAct.class);
					startActivity(intent);
				}
				break;
			}
			// WeiXin toggles with no login check, and the checked-change listener may turn it
			// straight back on.
			case R.id.update_to_weixi_relativelayout:{
				if(mSendWeiXinCheckBox.isChecked()){
					mSendWeiXinCheckBox.setChecked(false);
				}else{
					mSendWeiXinCheckBox.setChecked(true);
				}
				break;
			}
			case R.id.update_picture_image_relativelayout:{
				// The raw-image viewer gets the cid, the single picture id and the post JSON; in
				// combine mode it also gets the joined id key, e.g. ids "12" and "34" give "1234".
				Intent intent = new Intent(v.getContext(),
						BrowseRawImageAct.class);
				intent.putExtra("cid", mCId);
				intent.putExtra("pic", mPicId);
				intent.putExtra(EXTRA_DATA, mJsonData.toString());
				if(isCombine&&mCombinePicIds!=null&&mCombinePicIds.size()>0){
					String key = combinePicIds2Key();
					intent.putExtra(EXTRA_IS_COMBINE_MODE,true);
					intent.putExtra(EXTRA_COMBINE_PICIDS,key);
				}
				startActivity(intent);
				break;
			}
			}
		}
	};

	private boolean mFirstToucded = true;
	private View.OnTouchListener mOnEditorTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the first touch is consumed. It moves the cursor to the start, so the user
			// types ahead of any prefilled "//@name:msg" text, and returns true so the event goes
			// no further; later touches reach the EditText normally.
			if (mFirstToucded) {
				EditText editText = ((EditText) v);
				Selection.setSelection(editText.getText(), 0);
				mFirstToucded = false;
				return true;
			}
			return false;
		}
	};

	private JSONObject mJsonData;

	private String mJump2Activity;

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// ...仅仅发送消息
			Message msg = Message.obtain(mHandler, MSG_ID_UPDATE_COUNT_PROMPT);
			// The length travels in a Bundle under "count", and the prompt is updated from
			// mHandler rather than inside the watcher.
			Bundle b = new Bundle();
			b.putInt("count", s.length());
			msg.setData(b);
			msg.sendToTarget();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_UPDATE_COUNT_PROMPT: {
				Bundle b = msg.getData();
				int count = b.getInt("count");
				if (mPromptArea != null) {
					// Remaining count is 100 minus the length, so 37 characters show 63; past 100
					// characters the value goes negative.
					mPromptArea.setText(String.valueOf(100 - count));
				}
				break;
			}
			}
		}
	};
	private WeiKanBitmapCache mImageCache;
	private MyApplication mApp;
	private Toast mToast;
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// When getFromType() returns 1, any change to the WeiXin box is undone back to
			// checked, so in that case the box cannot be unticked.
			if(WKBundle.Instance().getFromType()==1){
				mSendWeiXinCheckBox.setChecked(true);
			}
		}
	};

	private List<String> mCombinePicIds;
	private CombineTask combineTask;

	/**
	 * Asks the server on a background thread to combine mCombinePicIds; the single result reaches
	 * onProgressUpdate on the UI thread, and doInBackground itself returns nothing.
	 */
	private class CombineTask extends AsyncTask<Void, Object, Void> {
		
		private class ProgressItem {
			int ret_flag = 0;
			String ret_pid = null;
			JSONObject ret_data = null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ProgressItem p = new ProgressItem();

			try {
				// response
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				// Every id is sent under the same "pic_ids" key, one form pair per id, in list
				// order.
				for (String pic_id : mCombinePicIds) {
					postData.add(new BasicNameValuePair("pic_ids", pic_id));
				}

				String json = HttpUtility.httpPostString(
						CONST.APPSVR.URL_COMBINE, postData, null);

				JSONObject obj = JSONParser.parseFromString(json);
				p.ret_flag = obj.optInt("ret");
				// A null parse result, or a ret of 0 with no "data" object, throws
				// NullPointerException here or on the next line, and the last catch turns that
				// into -1.
				if (p.ret_flag == 0) {
					p.ret_data = obj.optJSONObject("data");
					p.ret_pid = p.ret_data.optString("pic_id");
				}
				// The result reaches the UI thread only through this call. When any of the caught
				// exceptions occurs, the -1 code is published from the catch block instead.
				publishProgress(p);

			} catch (ClientProtocolException e) {
				p.ret_flag = -1;
				KLog.e("BaseActivity", e.getMessage(), e);
				publishProgress(p);

			} catch (IOException e) {
				p.ret_flag = -1;
				KLog.e("BaseActivity", e.getMessage(), e);
				publishProgress(p);

			} catch (NullPointerException e) {
				p.ret_flag = -1;
				KLog.e("BaseActivity", e.getMessage(), e);
				publishProgress(p);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			ProgressItem p = (ProgressItem) values[0];
			int error_code = p.ret_flag;
			// -1 marks a caught exception, any other non-zero value is the server's ret code shown
			// to the user, and 0 continues to login with the returned pic_id.
			if (error_code == -1) {
				Toast.makeText(getApplicationContext(), "网络异常！",
						Toast.LENGTH_SHORT).show();
			} else if (error_code != 0) {
				Toast.makeText(getApplicationContext(),
						"获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT)
						.show();
			} else {
				String combinePicId = p.ret_pid;
				login(combinePicId);
			}
		}
	}
	
	private SendMsgToSinaTask.SendMsgToSinaListener listener = new SendMsgToSinaTask.SendMsgToSinaListener() {
		@Override
		public void onSuccess() {
			// With WeiXin unticked, or in only-Weibo mode, the screen closes right after the send;
			// otherwise closing waits for SendWeixinReceiver.
			if (!mSendWeiXinCheckBox.isChecked() || isOnlyWeibo) {
				killme();
				return;
			}
			
			// A single picture is shared from its cached file, and combine mode shares the merged
			// bitmap from getBitmap, taken from cache or rebuilt; with neither, the screen closes.
			if ((mImageFile != null)&&(!isCombine)) {
				sendImage2WeiXin(mImageFile);
			} else if(isCombine&&mCombinePicIds!=null&&mCombinePicIds.size()>0){
				Bitmap bitmap = getBitmap();
				sendImage2WeiXin(bitmap);
			}  else {
				killme();
			}
		}

		@Override
		public void onStart() {
			startProgressOfTitle();
		}

        @Override
        public void onFinish() {
            stopProgressOfTitle();
        }
	};

	/** 腾讯微博发表回调 */
	HttpFinishListener pulishTXListner = new HttpFinishListener() {
		@Override
		public void onFinish(int ret_code) {
			// 0 is success and shows nothing. -1 also marks the TX account logged out, so its box
			// is unticked at the next updateAccountCheck. Any other code only shows a failure
			// toast.
			if (ret_code == 0)
				return;
			else if (ret_code == -1) {
				Toast.makeText(UpdateThreadAct.this, "腾讯微博账户已过期,需要重新登录.",
						Toast.LENGTH_SHORT).show();
				LoginManager.setTXLogin(UpdateThreadAct.this, false);
			} else
				Toast.makeText(UpdateThreadAct.this, "腾讯微博账户发表失败.",
						Toast.LENGTH_SHORT).show();
		}
	};
	/** 发送新微博到新浪微博 */
	private SendMsgToSinaTask mSendTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update);
		final Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_TITLE);

		String data = intent.getStringExtra(EXTRA_DATA);

		// cid defaults to 0 when absent and is only forwarded to BrowseRawImageAct.
		mCId = intent.getIntExtra("cid", 0);
		mPicId = intent.getStringExtra(EXTRA_PIC);

		isReply = intent.getBooleanExtra(EXTRA_REPLY, false);

		isOnlyWeibo = intent.getBooleanExtra(EXTRA_ONLY_WEIBO, false);
		isOnlyText = intent.getBooleanExtra(EXTRA_ONLY_TEXT, false);
		isCombine = intent.getBooleanExtra(EXTRA_IS_COMBINE_MODE, false);
		isCollection=intent.getBooleanExtra(EXTRA_IS_COLLECTION, false);
		mJump2Activity = intent
				.getStringExtra(EXTRA_JUMP_TO_ACTIVITY_WHEN_FINISH);

		mCombinePicIds = intent.getStringArrayListExtra(EXTRA_COMBINE_PICIDS);
		
		// When parseFromString yields null, an empty object stands in, so later optString and
		// toString calls never meet null.
		mJsonData = JSONParser.parseFromString(data);
		if (mJsonData == null) {
			mJsonData = new JSONObject();
		}
		
		// Outside combine mode, a supplied id list still sets the single picture to its first id,
		// overriding EXTRA_PIC.
		if (!isCombine && mCombinePicIds != null && mCombinePicIds.size() > 0) {
			mPicId = mCombinePicIds.get(0);
		}
		
		isNeedUnRegisterReceiver = true;

		setTitle(title);

		// initCtrls must run first, because initData and onResume use the views it looks up.
		initCtrls();
		initData();
	}

	@Override
	protected void onDestroy() {
		// Running tasks are cancelled, and the WeiXin receiver is unregistered if it is still
		// registered.
		clearEnv();
		unRegisterReceiver();
		super.onDestroy();
	}
	
	private void registerReceiver(){
		if(mSendWeixinReceiver == null){
			mSendWeixinReceiver = new SendWeixinReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CONST.ACTION.SEND_WEIXIN_FINISH);
		// Runs on every onResume with the same receiver instance; the receiver is removed either
		// when the broadcast arrives or in onDestroy.
		registerReceiver(mSendWeixinReceiver, intentFilter);
	}
	
	private void unRegisterReceiver(){
		if(mSendWeixinReceiver != null && isNeedUnRegisterReceiver){
            try {
                unregisterReceiver(mSendWeixinReceiver);
            } catch (IllegalArgumentException e) {
                // Thrown when the receiver is not registered; it is only logged.
                KLog.d("UpdateThreadAct", "unRegisterReceiver IllegalArgumentException : " + e.getMessage());
            }
			isNeedUnRegisterReceiver = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
		// Refreshes the Sina and TX boxes after returning from AccountSetAct or AccountBindAct.
		updateAccountCheck();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Nothing is written to the bundle and super is not called, so a recreated screen rebuilds its
	 * state only from the intent extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Request 0 is the AccountBindAct detour started by login. The picture id comes back under
		// "extra_data", and sending resumes directly without checking login again.
		case 0:
			if (resultCode == RESULT_OK && data != null) {
				String combinePicId = data.getStringExtra("extra_data");
				sendMsg(combinePicId);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void killme() {
		try {
			// The new intent carries only EXTRA_DATA from the starting intent. If the class cannot
			// be started the screen goes back instead, finish runs in both branches, and an
			// IllegalStateException from these calls is swallowed.
			if (null != mJump2Activity && mJump2Activity.trim().length() > 0) {
				Intent old_intent = getIntent();
				Intent new_intent = new Intent();
				new_intent.putExtra(EXTRA_DATA,
						old_intent.getStringExtra(EXTRA_DATA));

				new_intent.setClassName(UpdateThreadAct.this, mJump2Activity);
				new_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try {
					startActivity(new_intent);
				} catch (Exception e) {
					onBackPressed();
				}
			} else {
				onBackPressed();
			}
			finish();
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * 回收系统资源
	 */
	private void clearEnv() {
		if (mSendTask != null) {
			if (mSendTask.getStatus() == AsyncTask.Status.RUNNING) {
				mSendTask.cancel(true);
			}
		}
		if(combineTask!=null){
			if(combineTask.getStatus()==AsyncTask.Status.RUNNING){
				combineTask.cancel(true);
			}
		}
	}

	private void initCtrls() {
		setLeftBtnOfTitle(getString(R.string.btnBack),
				R.drawable.xbg_btn_back, mOnClickListener);
		setRightBtnOfTitle(getString(R.string.send),
				R.drawable.xbg_reply_btn, mOnClickListener);

		mPromptArea = (TextView) findViewById(R.id.update_picture_rest_count_prompt);
		int total = 100;
		mPromptArea.setText(String.valueOf(total));
		mInputArea = (EditText) findViewById(R.id.update_picture_input_area);

		// 限制字数为200.
		int max_inuput_char_count = 200;
		InputFilter[] the_filter = new InputFilter[1];
		the_filter[0] = new InputFilter.LengthFilter(max_inuput_char_count);

		mInputArea.addTextChangedListener(mTextWatcher);
		mInputArea.setFilters(the_filter);

		mImageArea = (ImageView) findViewById(R.id.update_picture_image);

		mSendSinaCheckBox = (CheckBox) findViewById(R.id.update_to_sina_checkbox);
		mSendTXCheckBox = (CheckBox) findViewById(R.id.update_to_tx_checkbox);
		mSendWeiXinCheckBox = (CheckBox) findViewById(R.id.update_to_weixi_checkbox);
		mSendWeiXinCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// This first value is replaced in initData by CommonPref.isShare2Weixin(), after which the
		// checked-change listener may force it back on.
		if(WKBundle.Instance().getFromType()==1){
			mSendWeiXinCheckBox.setChecked(true);
		}else{
			mSendWeiXinCheckBox.setChecked(false);
		}
		 mSendSinaRelativeLayout = (RelativeLayout) findViewById(R.id.update_to_sina_relativelayout);
		 mSendTXRelativeLayout = (RelativeLayout)findViewById(R.id.update_to_tx_relativelayout);
		 mSendWeiXinRelativeLayout = (RelativeLayout)findViewById(R.id.update_to_weixi_relativelayout);
		
		 mRelativeLayout = (RelativeLayout)findViewById(R.id.update_picture_image_relativelayout);
		// Only-Weibo mode hides all three share rows and their separators, leaving just the text
		// and the picture.
		if (isOnlyWeibo) {
			mSendSinaRelativeLayout.setVisibility(View.GONE);
			mSendTXRelativeLayout.setVisibility(View.GONE);
			mSendWeiXinRelativeLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.update_picture_separator)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.update_picture_separator_second)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.update_picture_separator_three)).setVisibility(View.GONE);

		}
		if (isOnlyText) {
			hideImage();
		}
		mSendSinaRelativeLayout.setOnClickListener(mOnClickListener);
		mSendTXRelativeLayout.setOnClickListener(mOnClickListener);
		mSendWeiXinRelativeLayout.setOnClickListener(mOnClickListener);
		mRelativeLayout.setOnClickListener(mOnClickListener);
		mInputArea.setOnTouchListener(mOnEditorTouchListener);
	}

	private void initData() {
		updateAccountCheck();

		mImageCache = WeiKanBitmapCache.getInstance();
		mApp = (MyApplication) getApplication();
		boolean shareMode = CommonPref.isShare2Weixin();
		mSendWeiXinCheckBox.setChecked(shareMode);
		// Collection mode ticks and locks the Sina box and makes the Sina and TX rows unclickable.
		// onResume runs later and calls updateAccountCheck, which sets the Sina box to the Sina
		// login state again.
		if(isCollection){
			mSendSinaCheckBox.setChecked(true);
			mSendSinaCheckBox.setEnabled(false);
			mSendSinaRelativeLayout.setClickable(false);
			mSendTXRelativeLayout.setClickable(false);
		}
		
		loadInputContent();
		
		// Combine mode shows the merged image and hides the area if none of the files decoded;
		// text-only mode skips the image entirely.
		if(isCombine&&mCombinePicIds!=null&&mCombinePicIds.size()>0){
			Bitmap bitmap = getBitmap();
			if (bitmap != null) {
				bindFile2ImageView(bitmap);
			} else {
				hideImage();
			}
		}else if (!isOnlyText) {
			loadImage();
		}
		// With no picture at all (text-only, no id and no combine ids) the WeiXin row is hidden;
		// in only-Weibo mode initCtrls has already hidden it.
		if ((isOnlyText || mPicId == null || mPicId.length() == 0)
				&& (mCombinePicIds == null || mCombinePicIds.size() == 0)) {
			if (!isOnlyWeibo)
				mSendWeiXinRelativeLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 从缓存中获得合成的bitmap
	 * @return bitmap
	 */
	private Bitmap getBitmap() {
		// Also sets mImageFile to "<key>.jpg" in the normal cache folder. That path is hashed with
		// MD5 into the cache key, the same scheme loadImage uses for single pictures.
		String key = combinePicIds2Key();
		mImageFile = new File(mApp.getPicCacheFolder(CONST.PIC_SIZE.normal),
				key + ".jpg");
		String keyTmp = MD5.GenFromString(mImageFile.getAbsolutePath());
		Bitmap bitmap = mImageCache.get(keyTmp);
		if (bitmap == null) {
			// On a cache miss, every source image is decoded and merged on the calling thread. A
			// null result is not cached, so the next call tries again.
			bitmap=mergedImage(mCombinePicIds);
			if (bitmap != null) {
				mImageCache.put(keyTmp, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 整理成合成时对应键
	 * @return cacheKey 合成后缓存中文件名
	 */
	private String combinePicIds2Key() {
		StringBuilder mStringBuilder = new StringBuilder();
		// Ids are joined with no separator, e.g. ["12", "34"] gives "1234".
		for(String picId:mCombinePicIds){
			mStringBuilder.append(picId);
		}
		return mStringBuilder.toString();
	}

	/**
	 * loadInputContent：加载输入框内容
	 */
	private void loadInputContent() {
		// 判断是否只能作为转帖
		boolean isOriginal = ThreadTool.isOriginal(mJsonData);

		// A non-original post prefills the input as "//@name:msg", e.g. name "x" and msg "hi" give
		// "//@x:hi". If the name is empty nothing is filled, but focus and the cursor still move
		// to the start.
		if (!isOriginal) {
			String msg = mJsonData.optString("msg");
			String name = mJsonData.optString("name");

			String data = String.format("//@%s:%s", name, msg);
			if (null != name && name.length() > 0) {
				mInputArea.setText(data);
			}
			mInputArea.requestFocus();
			Selection.setSelection(mInputArea.getText(), 0);
		}
	}

	private void loadImage() {
		// Falls back to the id in the post JSON when none came from the intent.
		if (mPicId == null || mPicId.length() == 0) {
			mPicId = ThreadTool.getPicId(mJsonData);
		}

		mImageFile = new File(mApp.getPicCacheFolder(CONST.PIC_SIZE.normal),
				mPicId + ".jpg");
		String key = MD5.GenFromString(mImageFile.getAbsolutePath());
		Bitmap bitmap = mImageCache.get(key);
		// On a cache miss the file is read from disk only when an id exists; an empty id hides the
		// picture area.
		if (bitmap == null) {
			if (mPicId == null || mPicId.length() == 0) {
				// 有可能是纯文本
				hideImage();
			} else {
				bindFile2ImageView(key, mImageFile);
			}
		} else {
			bindFile2ImageView(bitmap);
		}
	}

	private void hideImage() {
		mRelativeLayout.setVisibility(View.GONE);
	}

	private void bindFile2ImageView(String key, File file) {
		// A missing file, a decode exception or an OutOfMemoryError hides the area; a successful
		// decode is cached under key before it is shown.
		if (file.exists()) {
			Bitmap mImageBitmap = null;
			try {
				mImageBitmap = DecodeImageUtil.decodeFile(file.getAbsolutePath());
				mImageCache.put(key, mImageBitmap);
			} catch (OutOfMemoryError e) {
				hideImage();
			} catch (Exception e) {
				hideImage();
			}
			if (mImageBitmap != null) {
				bindFile2ImageView(mImageBitmap);
			}
		} else {
			hideImage();
		}
	}

	@SuppressWarnings("deprecation")
	private void bindFile2ImageView(Bitmap mImageBitmap) {
		/* 先调整view的宽度 */
		ViewGroup.LayoutParams param = mImageArea.getLayoutParams();
		int b_w = mImageBitmap.getWidth();
		int b_h = mImageBitmap.getHeight();

		// Expects the layout to give the ImageView a fixed pixel width. Padding is removed, the
		// height follows the bitmap's aspect ratio, and a height over the cap rescales the width
		// and adds the padding back. Example: width 300 with 10 px padding on each side gives 280;
		// a 400x600 bitmap then gives height 420, over 167, so width becomes 400*167/600 = 111
		// plus 20 = 131, and height becomes 167.
		param.width = param.width - mImageArea.getPaddingLeft()
				- mImageArea.getPaddingRight();
		param.height = param.width * b_h / b_w;

		/* 再调整高度 */
		if (param.height > THUMB_MAX_HEIGHT) {
			param.width = (b_w * THUMB_MAX_HEIGHT / b_h)
					+ mImageArea.getPaddingLeft() + mImageArea.getPaddingRight();
			param.height = THUMB_MAX_HEIGHT;
		}
		mImageArea.setImageBitmap(mImageBitmap);
		mImageArea.setLayoutParams(param);
	}

	private void login(String combinePicId) {
		// A user who is not logged in goes to AccountBindAct using this activity's own Intent
		// object, retargeted, so getIntent() now returns that changed object. EXTRA_DATA is kept,
		// and the picture id rides along as "extra_data".
		boolean isLogin = LoginManager.isK8Login(UpdateThreadAct.this);
		if (!isLogin) {
			// 未登录时先去绑定账户，结果在onActivityResult中处理
			Intent intent = getIntent();
			intent.setClass(UpdateThreadAct.this, AccountBindAct.class);
			String data = intent.getStringExtra(EXTRA_DATA);
			intent.putExtra(EXTRA_DATA, data);
			intent.putExtra("extra_data", combinePicId);
			startActivityForResult(intent, 0);
		} else {
			sendMsg(combinePicId);
		}
	}

	private void sendMsg(String combinePicId) {
		Editable editable = mInputArea.getText();
		// Collection mode skips the TX post and the per-account checks below.
		if(isCollection){
			mSendTask = new SendMsgToSinaTask(this, 2, isReply,
					editable.toString(), mJsonData, listener);
		}else{
			// Type is 1, or 3 when Sina is logged in and its box checked; collection mode always uses 2.
			int type = 1;
			boolean isSina = LoginManager.isSinaLogin(UpdateThreadAct.this) && mSendSinaCheckBox.isChecked();
			if(isSina){
				type += 2;
			}
			
			mSendTask = new SendMsgToSinaTask(UpdateThreadAct.this, type, isReply,
					editable.toString(), mJsonData, listener);
			// TX gets only the text, through a separate AccountAPI call whose result goes to
			// pulishTXListner independently of mSendTask.
			boolean isTX = LoginManager.isTXLogin(UpdateThreadAct.this) && mSendTXCheckBox.isChecked();
			if(isTX){
                AccountAPI accountAPI = new AccountAPI(this, pulishTXListner);
                accountAPI.publishInfo2TX(editable.toString());
            }
		}

        // The id may be "" when the post has no picture.
        mSendTask.setPicId(combinePicId);
		mSendTask.execute();
	}

	private void showToast(String content) {
		// Cancelling the previous toast lets a new message replace it at once instead of queueing
		// behind it.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	private void sendImage2WeiXin(Bitmap bitmap) {
		if (bitmap == null) {
			Toast.makeText(this, "图片不能为空", Toast.LENGTH_LONG).show();
		}

		SendToWeiXin mShareTo = new SendToWeiXin(this, mApp);

		// Sharing happens only when the WeiXin app is installed and supports the API; otherwise
		// nothing is shared, and only the finish broadcast would close the screen.
		if (mShareTo.isWXAppInstalled() && mShareTo.isWXAppSupportAPI()) {
			mShareTo.shareImage2WeiXin(bitmap);
		}
	}

	private void sendImage2WeiXin(File file) {
		String mImageFilePath = file.getAbsolutePath();
		// A missing file shows its path in a toast and stops without sharing.
		if (!file.exists()) {
			String tip = getString(R.string.send_img_file_not_exist);
			Toast.makeText(UpdateThreadAct.this, tip + " path = "
					+ mImageFilePath, Toast.LENGTH_LONG).show();
			return;
		}

		SendToWeiXin mShareTo = new SendToWeiXin(this, mApp);

		if (mShareTo.isWXAppInstalled() && mShareTo.isWXAppSupportAPI()) {
			// 微信平台
			mShareTo.shareImage2WeiXin(file.getAbsolutePath());
		}
	}

	/**
	 * sendText2WeiXin：分享
	 */
	@SuppressWarnings("unused")
	private void sendText2WeiXin() {
		SendToWeiXin mShareTo = new SendToWeiXin(this, mApp);

		if (mShareTo.isWXAppInstalled() && mShareTo.isWXAppSupportAPI()) {
			// 微信平台
			mShareTo.shareMessage2WeiXin(mInputArea.getText().toString());
		}
	}
	
	private  Bitmap mergedImage(List<String> data) {
		Bitmap.Config config = null;
		int width = 0;
		int height = 0;
		List<Bitmap> bitmapData = new ArrayList<Bitmap>();
		MyApplication mApp = (MyApplication) getApplication();
		
		// Each id maps to "<id>.jpg" in the normal cache folder. Files that fail to decode are
		// skipped, and if none decode the method returns null.
		for (int i = 0; i < data.size(); i++) {
			String pic_id = data.get(i);
			File cacheFilePath = mApp
					.getPicCacheFolder(CONST.PIC_SIZE.normal);
			File pic_file = new File(cacheFilePath, pic_id
					+ ".jpg");
			Bitmap bitmap = DecodeImageUtil.decodeFile(pic_file.getAbsolutePath());
			if (bitmap == null) {
				continue;
			}
			// Config is overwritten on each pass, so the canvas takes the config of the last
			// image in the list; the width is that of the widest image.
			width = Math.max(width, bitmap.getWidth());
			height += bitmap.getHeight();
			
			config = bitmap.getConfig();
			bitmapData.add(bitmap);
		}
		
		if (bitmapData.isEmpty()) {
			return null;
		}
		Bitmap srcBitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(srcBitmap);
		// The white fill shows beside narrower images: 300x200 and 400x100 give a 400x300 canvas,
		// with the second image drawn at top 200 and a 100-pixel white strip to the right of the
		// first.
		canvas.drawColor(Color.WHITE);
		int top = 0;
		for (int i = 0; i < bitmapData.size(); i++) {
			Bitmap bitmap = bitmapData.get(i);
			if (i == 0) {
				canvas.drawBitmap(bitmap, new Matrix(), null);
			} else {
				// Every image after the first is drawn just below the previous ones, so the
				// canvas height is the plain sum of all heights.
				canvas.drawBitmap(bitmap, 0, top, null);
			}
			top += bitmap.getHeight();
			
			canvas.save();
			
			// Each source bitmap is recycled once drawn, so only the returned bitmap stays usable.
			recyle(bitmap);
		}

		return srcBitmap;
	}

	private  void recyle(Bitmap bitmap){
		// The isRecycled check makes a second call on the same bitmap harmless.
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}
	
	/** 检查账户登录状态 */
	private void updateAccountCheck() {
		boolean isSina = LoginManager.isSinaLogin(UpdateThreadAct.this);
		// Both boxes mirror login state and discard any manual ticks; this runs in initData and on
		// every onResume.
		mSendSinaCheckBox.setChecked(isSina);
		boolean isTX = LoginManager.isTXLogin(UpdateThreadAct.this);
		mSendTXCheckBox.setChecked(isTX);
	}

	private class SendWeixinReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On the finish broadcast the receiver removes itself and closes the screen, the last
			// step of a WeiXin share.
			if(intent.getAction().equals(CONST.ACTION.SEND_WEIXIN_FINISH)){
				unRegisterReceiver();
				killme();
			}
		}
	}
	
}
