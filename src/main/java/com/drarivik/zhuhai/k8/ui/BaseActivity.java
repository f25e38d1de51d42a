/*
 * Base screen for the app: it wraps each subclass layout in a shared frame whose title bar holds a
 * title, left and right buttons, two tabs, two message buttons with a count badge, and a rotating
 * refresh indicator. onCreate fixes the orientation, runs a subclass hook, installs the base
 * layout and looks up the title controls. The overridden setContentView then places subclass
 * layouts into the body container, so it only works after super.onCreate. While resumed, a
 * receiver either finishes the screen or, for a logged-in user, raises the notification badge.
 * WKBundle keeps one process-wide transaction string taken from a WeChat request bundle, plus a
 * source type.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.log.KLog;
import com.drarivik.kingmob.recommend.RecommendManager;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.service.DownloadServiceMgr;
import com.drarivik.zhuhai.k8.utils.AppState;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;
import com.mobclick.android.MobclickAgent;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;

public abstract class BaseActivity extends Activity {
	
	protected static final String TAG = "BaseActivity";
	
	private LayoutInflater mInflater;	
	private View mContainerOfRightBtn;
	private Button mLeftBtnOfTitleBar;
	private TextView mTitleCtrl;
	private ImageView mRefreshCtrl;
	private Button mRightBtnOfTitleBar;
	private RelativeLayout mTitleBar;

	private RelativeLayout mProgramLinearLayout;

	private Button mLeftTabOfTitleBar;

	private Button mRightTabOfTitleBar;

	private RelativeLayout mMessageRelativeLayout;

	private Button mMessageBtnOfTitleBar;
	
	private Button mMessageBtnOfTitleBarStore;

	private SendWeixinExitReceiver mExitReceiver;

	private MyApplication mApp;

	private TextView mNotifTips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only API levels 11 to 13 (the Honeycomb releases) follow the sensor; every other level
		// is locked with NOSENSOR.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB &&
				android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
		}else{	
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
				
		// The hook runs before any view exists, so every title control is still null while it
		// runs.
		onPreSetContentView();
		// The base layout is set through super because this class's own setContentView fills
		// body_container, which exists only after this line.
		super.setContentView(R.layout.base);
		mApp = (MyApplication) getApplication();
		// This must follow the base layout, or every findViewById lookup in the initializer
		// returns null.
		_initTitleCtrls();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Binds on every onStart with a null second argument.
		DownloadServiceMgr.getInstance().bindService(this, null);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		// The receiver is removed in onPause and added again in onResume, so broadcasts are
		// handled only while this screen is in front.
		unRegisterReceiver();
		// The foreground flag is set false on pause and true on resume, so it follows whichever
		// screen is in front.
		AppState.Instance().setAppFore(false);
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		AppState.Instance().setAppFore(true);		
		super.onResume();
		registerReceiver();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		// The cache is a singleton, so destroying any screen derived from this class empties the
		// bitmaps held for every other screen too.
		WeiKanBitmapCache cache = WeiKanBitmapCache.getInstance();
		cache.evictAll();
	}

    @Override
    public void setContentView(int layoutResID) {
        // The inflater is fetched lazily on first use and kept for later calls.
        if (mInflater == null) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        }
        // This lookup needs the base layout from onCreate; called earlier, body is null and the
        // next line throws.
        LinearLayout body = (LinearLayout) findViewById(R.id.body_container);
        int childcount = body.getChildCount();
        // Earlier content is removed, so a second call swaps the layout instead of stacking it.
        if (childcount > 0) {
            body.removeAllViews();
        }
        
        // With a null root, the layout params in the inflated XML are dropped; the view is sized
        // FILL_PARENT in both directions at index 0.
        View view = mInflater.inflate(layoutResID, null, false);
        body.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        
        switch (itemId) {
            // The Menu.FIRST item quits the whole process: it unbinds the state service and
            // empties the bitmap cache before calling System.exit.
            case Menu.FIRST:
                MyApplication app = (MyApplication)getApplication();
                app.unbindStateService();
                WeiKanBitmapCache cache = WeiKanBitmapCache.getInstance();
                cache.evictAll();
                System.exit(0);                
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // True tells the framework the selected item was handled here.
        return true;
    }
	
	//如果子类的控件没有准备好，不能接收任何回调。
	private boolean mCtrlsHasReady = false;
	/**
	 * The flag starts false and changes only through setReadyState; this class only stores it and
	 * returns it.
	 */
	protected final boolean hasReady() {
		return mCtrlsHasReady;
	}
	protected final void setReadyState(boolean readied) {
		mCtrlsHasReady = readied;
	}
	
	protected void onPreSetContentView() {		
	}
	
	/**
	 * This only shows the search bar; nothing in this class hides it again.
	 */
	protected void setTitleView() {
		mTitleBar.findViewById(R.id.title_search_bar).setVisibility(View.VISIBLE);
    }

    /**
	 * 设置标题栏的标题
	 * 
	 * @param title
	 */
	public final void setTitle(String title) {		
		// Calls made before the title controls are found are ignored.
		if (mTitleCtrl != null) {
			mTitleCtrl.setText(title);
		}
	}
	
	/**
	 * 设置标题栏的标题
	 * 
	 * @param res_id
	 */
	public final void setTitle(int res_id) {		
		if (mTitleCtrl != null) {
			mTitleCtrl.setText(res_id);
		}
	}
	
	/**
	 * 设置标题栏左边按钮
	 * @param text
	 * @param bg_res_id
	 * @param listener
	 */
	public final void setLeftBtnOfTitle(String text, int bg_res_id, OnClickListener listener) {

		if (mLeftBtnOfTitleBar != null) {

			mLeftBtnOfTitleBar.setText(text);
			// A bg_res_id of zero or below keeps the current background. For example,
			// setLeftBtnOfTitle("Back", 0, null) changes only the text and shows the button.
			if (bg_res_id > 0) {
				mLeftBtnOfTitleBar.setBackgroundResource(bg_res_id);
			}
			if (mLeftBtnOfTitleBar.getVisibility() != View.VISIBLE) {
				mLeftBtnOfTitleBar.setVisibility(View.VISIBLE);
			}
			
			// A null listener keeps whatever listener was set before; only hideLeftBtnOfTitle
			// clears it.
			if (listener != null) {
				mLeftBtnOfTitleBar.setOnClickListener(listener);
			}			
		}
	}
	
	/**
	 * 设置标题栏右边按钮
	 * @param text
	 * @param bg_res_id
	 * @param listener
	 */
	public final void setRightBtnOfTitle(String text, int bg_res_id, OnClickListener listener) {
		if (mRightBtnOfTitleBar != null) {

			mRightBtnOfTitleBar.setText(text);
			if (bg_res_id > 0) {
				mRightBtnOfTitleBar.setBackgroundResource(bg_res_id);
			}
			if (mRightBtnOfTitleBar.getVisibility() != View.VISIBLE) {
				mRightBtnOfTitleBar.setVisibility(View.VISIBLE);
			}
			if (listener != null) {
				mRightBtnOfTitleBar.setOnClickListener(listener);
			}
		}
	}
	
	/**
	 * 设置标题栏栏目左边按钮
	 * @param text
	 * @param bg_res_id
	 * @param listener
	 */
	public final void setLeftTabOfTitleBar(String text, int bg_res_id, OnClickListener listener) {
		
		// Showing the tab area also hides the left title button, so call setLeftBtnOfTitle
		// afterwards if both must show.
		showProgramLinearLayoutOfTitle();

		if (mLeftTabOfTitleBar != null) {

			mLeftTabOfTitleBar.setText(text);
			if (bg_res_id > 0) {
				mLeftTabOfTitleBar.setBackgroundResource(bg_res_id);
			}
			if (mLeftTabOfTitleBar.getVisibility() != View.VISIBLE) {
				mLeftTabOfTitleBar.setVisibility(View.VISIBLE);
			}
			if (listener != null) {
				mLeftTabOfTitleBar.setOnClickListener(listener);
			}
		}
	}
	
	/**
	 * 设置标题栏栏目右边按钮
	 * @param text
	 * @param bg_res_id
	 * @param listener
	 */
	public final void setRightOfTitleBar(String text, int bg_res_id, OnClickListener listener) {

		// Same as the left tab: the tab area is shown and the left title button is hidden and
		// loses its listener.
		showProgramLinearLayoutOfTitle();

		if (mRightTabOfTitleBar != null) {

			mRightTabOfTitleBar.setText(text);
			if (bg_res_id > 0) {
				mRightTabOfTitleBar.setBackgroundResource(bg_res_id);
			}
			
			if (mRightTabOfTitleBar.getVisibility() != View.VISIBLE) {
				mRightTabOfTitleBar.setVisibility(View.VISIBLE);
			}
			
			if (listener != null) {
				mRightTabOfTitleBar.setOnClickListener(listener);
			}
		}
	}
	
	/**
	 * Changes only the background, using the same rule that ids of zero or below are ignored.
	 */
	public final void setLeftTabBackgroundOfTitle(int bg_res_id) {
		if (mLeftTabOfTitleBar != null) {
			if (bg_res_id > 0) {
				mLeftTabOfTitleBar.setBackgroundResource(bg_res_id);
			}
		}
	}
	
	public final void setRightTabBackgroundOfTitle(int bg_res_id) {
		if (mRightTabOfTitleBar != null) {
			if (bg_res_id > 0) {
				mRightTabOfTitleBar.setBackgroundResource(bg_res_id);
			}
		}
	}
	
	/**
	 * 显示栏目标题
	 */
	public final void showProgramLinearLayoutOfTitle() {
		if (mProgramLinearLayout != null) {
			if (mProgramLinearLayout.getVisibility() != View.VISIBLE) {
				mProgramLinearLayout.setVisibility(View.VISIBLE);
			}
		}
		// The left button and the tab area share space, so showing the tabs always hides the
		// button.
		hideLeftBtnOfTitle();
	}
	
	/**
	 * 隐藏标题栏左边的按钮
	 */
	public final void hideLeftBtnOfTitle() {
		if (mLeftBtnOfTitleBar != null && mLeftBtnOfTitleBar.getVisibility() == View.VISIBLE) {
			// The listener is dropped when the button is hidden, so showing it again needs a
			// listener passed in. INVISIBLE still keeps its space in the layout.
			mLeftBtnOfTitleBar.setOnClickListener(null);
			mLeftBtnOfTitleBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 隐藏标题栏右边的按钮
	 */
	public final void hideRightBtnOfTitle() {
		// Same as hideLeftBtnOfTitle: the listener is cleared and the space is kept.
		if (mRightBtnOfTitleBar != null && mRightBtnOfTitleBar.getVisibility() == View.VISIBLE) {
			mRightBtnOfTitleBar.setOnClickListener(null);
			mRightBtnOfTitleBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 显示标题栏的消息按钮
	 */
	public final void showMessageBtnOfTitle() {
		
		// One container holds both message buttons, so it must be visible before either button can
		// show.
		if (mMessageRelativeLayout != null) {
			if (mMessageRelativeLayout.getVisibility() != View.VISIBLE) {
				mMessageRelativeLayout.setVisibility(View.VISIBLE);				
			}
		}
		
		if (mMessageBtnOfTitleBar != null) {
		    if (mMessageBtnOfTitleBar.getVisibility() != View.VISIBLE) {		        
		        mMessageBtnOfTitleBar.setVisibility(View.VISIBLE);
		    }
		}
	}
	
	/**
	 * 隐藏标题栏的消息按钮
	 */
	public final void hideMessageBtnOfTitle() {
		
		if (mMessageRelativeLayout != null) {
			// Hiding the shared container with GONE also hides the store button, even if it was
			// visible.
			mMessageRelativeLayout.setVisibility(View.GONE);
		}
		
		if (mMessageBtnOfTitleBar != null) {
		    mMessageBtnOfTitleBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示标题栏的应用按钮
	 */
    public final void showMessageBtnOfTitleStore() {
        
        if (mMessageRelativeLayout != null) {
            if (mMessageRelativeLayout.getVisibility() != View.VISIBLE) {
                mMessageRelativeLayout.setVisibility(View.VISIBLE);             
            }
        }
        
        if (mMessageBtnOfTitleBarStore != null) {
            if (mMessageBtnOfTitleBarStore.getVisibility() != View.VISIBLE) {               
                mMessageBtnOfTitleBarStore.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * 隐藏标题栏的应用按钮
     */
    public final void hideMessageBtnOfTitleStore() {
        
        // Like hideMessageBtnOfTitle, this removes the shared container, so the other message
        // button disappears as well.
        if (mMessageRelativeLayout != null) {
            mMessageRelativeLayout.setVisibility(View.GONE);
        }
        
        if (mMessageBtnOfTitleBarStore != null) {
            mMessageBtnOfTitleBarStore.setVisibility(View.GONE);
        }
    }
    
	/**
	 * 显示刷新进度条
	 */
	public void startProgressOfTitle() {
		KLog.d(TAG, "startProgressOfTitle");
		// There is no null check here; calling this before onCreate has finished throws.
		if (mContainerOfRightBtn.getVisibility() != View.INVISIBLE) {
			mContainerOfRightBtn.setVisibility(View.INVISIBLE);
		}
		
		mRefreshCtrl.setVisibility(View.VISIBLE);
		// The rotate animation is loaded again on each call, and the spinner covers the right
		// button while it turns.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		mRefreshCtrl.startAnimation(anim);
	}
	
	/**
	 * 停止刷新进度条
	 */
	public void stopProgressOfTitle() {
		KLog.d(TAG, "stopProgressOfTitle");
		mRefreshCtrl.clearAnimation();
		// GONE hands the spinner's space back to the right button container, which is shown again
		// below.
		mRefreshCtrl.setVisibility(View.GONE);
		
		if (mContainerOfRightBtn.getVisibility() != View.VISIBLE) { 
			mContainerOfRightBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both toggles always return true, whatever the earlier visibility was.
	 */
	public boolean hideTitleBar() {
		if (mTitleBar.getVisibility() == View.VISIBLE) {
			mTitleBar.setVisibility(View.GONE);
		}
		return true;
	}
	
	public boolean showTitleBar() {
		
		if (mTitleBar.getVisibility() != View.VISIBLE) {
			mTitleBar.setVisibility(View.VISIBLE);	
		}
		return true;
	}
	
	public int getTitleBarHeight() {
		// getBottom is the bar's bottom edge within its parent, so it stays 0 until the first
		// layout pass.
		return mTitleBar.getBottom();
	}
	
	/**
	 * 初始化标题栏各个按钮
	 */
	private void _initTitleCtrls() {
		// The buttons and title are looked up inside the title bar; the controls after them are
		// looked up across the whole window.
		mTitleBar = (RelativeLayout)findViewById(R.id.title_bar);
		mLeftBtnOfTitleBar = (Button) mTitleBar.findViewById(R.id.title_bar_left_button);
		mRightBtnOfTitleBar = (Button) mTitleBar.findViewById(R.id.title_bar_right_button);
		mTitleCtrl = (TextView) mTitleBar.findViewById(R.id.title);
		mRefreshCtrl = (ImageView) findViewById(R.id.title_bar_refresh_button);
		// The refresh spinner starts hidden until startProgressOfTitle is called.
		mRefreshCtrl.setVisibility(View.GONE);
		mContainerOfRightBtn = findViewById(R.id.title_bar_right_button_container);
		
		mProgramLinearLayout = (RelativeLayout)findViewById(R.id.program_relativelayout);
		mLeftTabOfTitleBar = (Button) findViewById(R.id.program_left_tab);
		mRightTabOfTitleBar = (Button) findViewById(R.id.program_right_tab);
		
		mMessageRelativeLayout = (RelativeLayout) findViewById(R.id.title_bar_message_relativelayout);
		mMessageBtnOfTitleBar = (Button) findViewById(R.id.title_bar_atme_button);
		mMessageBtnOfTitleBarStore = (Button) findViewById(R.id.title_bar_atme_button_store);
		// Both message buttons share one listener, which branches on the view id.
		mMessageBtnOfTitleBar.setOnClickListener(mOnClickListener);
		mMessageBtnOfTitleBarStore.setOnClickListener(mOnClickListener);
		
		mNotifTips = (TextView)findViewById(R.id.title_bar_notif_tips);
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			
			case (R.id.title_bar_atme_button) :
			{
				// The badge and the app-wide count are cleared before AtMeAct opens, so the count
				// starts over.
				if (mNotifTips != null)
					mNotifTips.setVisibility(View.GONE);
				
				mApp.clearNotifiCount();
				Intent intent = new Intent(view.getContext(),AtMeAct.class);
				startActivity(intent);
			}
				break;
				
			case (R.id.title_bar_atme_button_store) :
            {
                // Any exception from the recommendation manager is printed and swallowed, so this
                // tap cannot crash the screen.
                InfocUtil.report_kmob(1);
                try {
                    RecommendManager.getInstance(getApplicationContext()).showRecommendApps(BaseActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                break;
			}
		}			
	};

	/**
	 * The receiver object is reused across resumes, but a new filter is built each time. Only
	 * senders that hold the private permission can reach it.
	 */
	private void registerReceiver() {
        if (mExitReceiver == null) {
            mExitReceiver = new SendWeixinExitReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CONST.ACTION.SEND_WEIXIN_EXIT);
        intentFilter.addAction(CONST.ACTION.AT_ME_ARRIVED);
        registerReceiver(mExitReceiver, intentFilter, CONST.PERMISSION.RECEIVE_WEIKAN_PRIVATE, null);
    }

    private void unRegisterReceiver() {
        if (mExitReceiver != null) {
            try {
                unregisterReceiver(mExitReceiver);
            } catch (IllegalArgumentException e) {
                KLog.d("UpdateThreadAct", "unRegisterReceiver IllegalArgumentException : " + e.getMessage());
            }
        }
    }

    private class SendWeixinExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so getAction is non-null here.
            if (intent.getAction().equals(CONST.ACTION.SEND_WEIXIN_EXIT)) {
                finish();
            } else if (intent.getAction().equals(CONST.ACTION.AT_ME_ARRIVED)) {
                // 需要登录
                boolean isLogin = LoginManager.isK8Login(BaseActivity.this);
                // The badge is updated only for a logged-in user; it shows the app-wide count from
                // getNotifiCount as text.
                if (isLogin) {
                    mApp.setNotifiCount();
                    int mNotifTipsCount = mApp.getNotifiCount();
                    if (mNotifTips != null) {
                        mNotifTips.setVisibility(View.VISIBLE);
                        mNotifTips.setText(String.valueOf(mNotifTipsCount));
                    }
                }
            }
        }
    }

    /**
     * The lazy singleton is created without locking, so its state is shared by every screen in the
     * process.
     */
    public static class WKBundle {
        private static WKBundle mWKBundle;
        private String mBundle;
        private int mFromType;

        public static WKBundle Instance() {
            if (mWKBundle == null) {
                mWKBundle = new WKBundle();
            }
            return mWKBundle;
        }

        public String getBundle() {
            return mBundle;
        }

        /**
         * Only the transaction string taken from the bundle is kept; the bundle itself is not
         * stored.
         */
        public void setBundle(Bundle bundle) {
            this.mBundle = getTransaction(bundle);
        }

        public int getFromType() {
            return mFromType;
        }

        public void setFromType(int mFromType) {
            this.mFromType = mFromType;
        }

        /**
         * If building the request throws NullPointerException, the method returns null instead of
         * failing.
         */
        private String getTransaction(Bundle bundle) {
            String transaction = null;
            try {
                final GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
                transaction = req.transaction;
            } catch (NullPointerException e) {
            }
            return transaction;
        }
    }
}
