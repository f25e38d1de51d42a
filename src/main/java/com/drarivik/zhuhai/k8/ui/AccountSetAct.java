/*
 * Shows an account settings screen with two rows, one for Sina and one for Tencent Weibo, each
 * with a label and a bind status text. updateCtrls reads both login flags from LoginManager and
 * decides which account each row shows. It also decides whether a row's status text is a tappable
 * "关联账户" or a plain "已经绑定". Tapping a status text starts the matching auth through AccountAPI for
 * an unbound account; results arrive through onActivityResult or the shared-preference token check
 * in onResume. When a session is reported, the screen stays open, starts an AccountBind task,
 * records its outcome and redraws the rows.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.AccountTasks;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.weibo.api.AccountAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

public class AccountSetAct extends BaseActivity {

	private AccountAPI accountLogin;

	private RelativeLayout mlayoutAccount1;
	private RelativeLayout mlayoutAccount2;

	/**
	 * Status texts that double as bind buttons; updateCtrls sets their text, colour and
	 * background.
	 */
	private TextView mTvOfAccountBind1;
	private TextView mTvOfAccountBind2;

	/**
	 * Row labels naming which weibo each row shows. The click handler reads these texts to pick
	 * the auth flow, so the row order set in updateCtrls decides what a tap does.
	 */
	private TextView mTvOfAccountBlog1;
	private TextView mTvOfAccountBlog2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_set);
		initCtrls();
		initData();

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			int _curTime = Integer.valueOf(
					Util.getSharePersistent(this, "AUTHORIZETIME")).intValue();
			long _total_sec = System.currentTimeMillis() / 1000;
			long INTERVAL = _total_sec - _curTime;
			// A Tencent token from shared preferences is passed on only when AUTHORIZETIME is
			// under 2 seconds old; any parse failure is swallowed silently by the empty catch.
			if (INTERVAL < 2) {
				WeiboToken mAccessToken = new WeiboToken();
				mAccessToken.accessToken = Util.getSharePersistent(this,
						"ACCESS_TOKEN");
				mAccessToken.expiresIn = Integer.valueOf(
						Util.getSharePersistent(this, "EXPIRES_IN")).intValue();
				mAccessToken.openID = Util.getSharePersistent(this, "OPEN_ID");
				mAccessToken.refreshToken = Util.getSharePersistent(this,
						"REFRESH_TOKEN");
				accountLogin.TXAuthPassed(this, mAccessToken);
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initCtrls() {
		setTitle("帐号设置");
		// The back button shares mOnClickListener and is recognised there by the id
		// title_bar_left_button.
		setLeftBtnOfTitle(getString(R.string.btnBack),
				R.drawable.xbg_btn_back, mOnClickListener);

		mlayoutAccount1 = (RelativeLayout) findViewById(R.id.account_set_layout1);
		mlayoutAccount1.setOnClickListener(mOnClickListener);
		mlayoutAccount2 = (RelativeLayout) findViewById(R.id.account_set_layout2);
		mlayoutAccount2.setOnClickListener(mOnClickListener);

		mTvOfAccountBind1 = (TextView) findViewById(R.id.account_set_tv_bind1);
		mTvOfAccountBind2 = (TextView) findViewById(R.id.account_set_tv_bind2);

		mTvOfAccountBlog1 = (TextView) findViewById(R.id.account_set_tv1);
		mTvOfAccountBlog2 = (TextView) findViewById(R.id.account_set_tv2);

		mTvOfAccountBind1.setOnClickListener(mOnClickListener);
		mTvOfAccountBind2.setOnClickListener(mOnClickListener);

		// Runs last because updateCtrls writes to all four TextViews looked up above.
		updateCtrls();
	}

	private void initData() {
		HttpFinishListener listner = new HttpFinishListener() {

			@Override
			public void onFinish(final int userType) {
				
				// MoreAct's static listener, when set, gets 1 on every finish, including user
				// types that lead to no binding.
				if (MoreAct.listner != null) {
					MoreAct.listner.onFinish(1);
				}
				
				// The rows are redrawn now and again when binding ends.
				if (userType == AccountAPI.SINA_LOGIN_K8_SESSION || userType == AccountAPI.TX_LOGIN_K8_SESSION) {
					
					// 更新界面状态
					updateCtrls();
				
					// ret_code 0 sets the reported account's login flag, while any other code
					// clears it and shows a failure toast. updateCtrls then redraws the rows from
					// the new flags.
					HttpFinishListener bindListner = new HttpFinishListener() {

						@Override
						public void onFinish(int ret_code) {

							if (userType == AccountAPI.SINA_LOGIN_K8_SESSION && ret_code == 0) {
								LoginManager.setSinaLogin(AccountSetAct.this,
										true);
							} else if (userType == AccountAPI.SINA_LOGIN_K8_SESSION && ret_code != 0) {
								LoginManager.setSinaLogin(AccountSetAct.this,
										false);
								Toast.makeText(AccountSetAct.this,
										"新浪微博绑定失败！", Toast.LENGTH_SHORT).show();
							} else if (userType == AccountAPI.TX_LOGIN_K8_SESSION && ret_code == 0) {
								LoginManager.setTXLogin(AccountSetAct.this,
										true);
							} else if (userType == AccountAPI.TX_LOGIN_K8_SESSION && ret_code != 0) {
								LoginManager.setTXLogin(AccountSetAct.this,
										false);
								Toast.makeText(AccountSetAct.this,
										"腾讯微博绑定失败！", Toast.LENGTH_SHORT).show();
							}
							
							updateCtrls();	
						}

					};

					if (userType == AccountAPI.SINA_LOGIN_K8_SESSION || userType == AccountAPI.TX_LOGIN_K8_SESSION) {
						// Unlike the bind screen, this activity neither sets a result nor
						// finishes; the task runs with userType as its only argument and reports
						// through bindListner.
						AccountTasks.getInstance().new AccountBind(AccountSetAct.this, bindListner)
								.execute(new Integer[]{Integer.valueOf(userType)});
					}

					HttpFinishListener getBmListner = new HttpFinishListener() {

						@Override
						public void onFinish(int ret_code) {
							if (MoreAct.listner != null) {
								MoreAct.listner.onFinish(1);
							}
						}
					};
					// Requested right after starting the bind, without waiting for it; its
					// listener only notifies MoreAct.
					accountLogin.getK8HeadBitmap(AccountSetAct.this,
							getBmListner);

				}
			}
		};

		// accountLogin reports each finished login to listner with a userType, and it must exist
		// before onResume, clicks or onActivityResult use it.
		accountLogin = new AccountAPI(this, listner);
	}

	/**
	 * Covers all four combinations of the two flags, and a bound account alone goes to row 2. With
	 * Tencent only, row 1 shows Sina with a tappable 关联账户 and row 2 shows Tencent as 已经绑定; with
	 * Sina only, the labels swap so Tencent is in row 1. Both bound shows both rows blue with no
	 * background, and neither bound keeps Sina first and makes both rows tappable.
	 */
	private void updateCtrls() {

		boolean isTXLogin = LoginManager.isTXLogin(this);
		boolean isSinaLogin = LoginManager.isSinaLogin(this);

		KLog.i("BaseActivity", "---login state, sina:" + isSinaLogin+", tx :"+isTXLogin);

		if (isTXLogin && !isSinaLogin) {
			mTvOfAccountBlog1.setText(R.string.sina_blog);
			mTvOfAccountBlog2.setText(R.string.tengxun_blog);
			mTvOfAccountBind1.setText("关联账户");
			mTvOfAccountBind2.setText("已经绑定");
			mTvOfAccountBind1.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			mTvOfAccountBind2.setTextColor(getResources().getColor(R.color.blue));
			mTvOfAccountBind1
					.setBackgroundResource(R.drawable.room_btn_selectable_background);
			mTvOfAccountBind2.setBackgroundResource(R.color.wk_color_none);
		} else if (!isTXLogin && isSinaLogin) {
			mTvOfAccountBlog1.setText(R.string.tengxun_blog);
			mTvOfAccountBlog2.setText(R.string.sina_blog);
			mTvOfAccountBind1.setText("关联账户");
			mTvOfAccountBind2.setText("已经绑定");
			mTvOfAccountBind1.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			mTvOfAccountBind2.setTextColor(getResources().getColor(R.color.blue));
			mTvOfAccountBind1
					.setBackgroundResource(R.drawable.room_btn_selectable_background);
			mTvOfAccountBind2.setBackgroundResource(R.color.wk_color_none);
		} else if (isTXLogin && isSinaLogin) {
			mTvOfAccountBlog1.setText(R.string.sina_blog);
			mTvOfAccountBlog2.setText(R.string.tengxun_blog);
			mTvOfAccountBind1.setText("已经绑定");
			mTvOfAccountBind2.setText("已经绑定");
			mTvOfAccountBind1.setTextColor(getResources()
					.getColor(R.color.blue));
			mTvOfAccountBind2.setTextColor(getResources()
					.getColor(R.color.blue));
			mTvOfAccountBind1.setBackgroundResource(R.color.wk_color_none);
			mTvOfAccountBind2.setBackgroundResource(R.color.wk_color_none);
		} else if (!isTXLogin && !isSinaLogin) {
			mTvOfAccountBlog1.setText(R.string.sina_blog);
			mTvOfAccountBlog2.setText(R.string.tengxun_blog);
			mTvOfAccountBind1.setText("关联账户");
			mTvOfAccountBind2.setText("关联账户");
			mTvOfAccountBind1.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			mTvOfAccountBind2.setTextColor(getResources().getColor(
					R.color.text_normal_color));
			mTvOfAccountBind1
					.setBackgroundResource(R.drawable.room_btn_selectable_background);
			mTvOfAccountBind2
					.setBackgroundResource(R.drawable.room_btn_selectable_background);
		}

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final int id = v.getId();

			switch (id) {
			case R.id.title_bar_left_button:
				AccountSetAct.this.onBackPressed();
				break;
			// Chooses the flow by row 1's label, compared case-insensitively with the string
			// resources, and only for an account not yet bound. For example, with Sina alone
			// bound, row 1 reads Tencent, so a tap starts Tencent auth; tapping an already bound
			// row does nothing.
			case R.id.account_set_tv_bind1:
				if (mTvOfAccountBlog1.getText().toString()
						.equalsIgnoreCase(getResources().getString(R.string.sina_blog))
						&& !LoginManager.isSinaLogin(AccountSetAct.this)) {
					accountLogin.startSinaAuth();
				} else if (mTvOfAccountBlog1.getText().toString()
						.equalsIgnoreCase(getResources().getString(R.string.tengxun_blog))
						&& !LoginManager.isTXLogin(AccountSetAct.this)) {
					accountLogin.startTXAuth();
				}
				break;
			// Row 2 follows the same rule. Given the layouts updateCtrls sets, it starts an auth
			// only when neither account is bound, and that auth is Tencent's.
			case R.id.account_set_tv_bind2:
				if (mTvOfAccountBlog2.getText().toString()
						.equalsIgnoreCase(getResources().getString(R.string.sina_blog))
						&& !LoginManager.isSinaLogin(AccountSetAct.this)) {
					accountLogin.startSinaAuth();
				} else if (mTvOfAccountBlog2.getText().toString()
						.equalsIgnoreCase(getResources().getString(R.string.tengxun_blog))
						&& !LoginManager.isTXLogin(AccountSetAct.this)) {
					accountLogin.startTXAuth();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to accountLogin whatever the request code, so an auth flow it started
		// can complete.
		accountLogin.callBackAuth(requestCode, resultCode, data);
	}

}
