/*
 * Asks the user to log in with Sina or Tencent Weibo before continuing. Taps on the two buttons
 * start the matching auth flow through an AccountAPI built in initData. Results come back through
 * onActivityResult or, for Tencent, through a token that onResume reads from shared preferences.
 * When AccountAPI reports a Sina or Tencent session, the activity notifies MoreAct, starts an
 * AccountBind task, returns RESULT_OK with the caller's extra_data and finishes. The bind outcome
 * and a head bitmap fetch complete afterwards through their own listeners.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.AccountTasks;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.weibo.api.AccountAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

public class AccountBindAct extends BaseActivity {

    public static String ACCOUNT_TYPE = "type";
    public static int ACCOUNT_TYPE_TENCENT = 1;
    public static int ACCOUNT_TYPE_SINA = 2;

    private AccountAPI accountLogin;
    /**
     * Read from the starting Intent's "extra_data" extra and put back unchanged into the result
     * Intent; it is null if the caller sent none.
     */
    private String mExtraData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_choose_account);
        setTitle("请先登录");
        mExtraData = getIntent().getStringExtra("extra_data");
        initCtrls();
        // initData must run here because it creates accountLogin, which onResume, onActivityResult
        // and the click listener all dereference.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A Tencent token is taken from shared preferences only when AUTHORIZETIME, in seconds, is
        // less than 2 seconds old. For example, stored 1000 with now 1001 gives INTERVAL 1 and the
        // token goes to TXAuthPassed, while now 1002 gives 2 and nothing happens. A missing or
        // non-numeric AUTHORIZETIME or EXPIRES_IN makes Integer.valueOf throw, and the catch only
        // prints the trace.
        try {
            int _curTime = Integer.valueOf(Util.getSharePersistent(this,
                    "AUTHORIZETIME")).intValue();
            long _total_sec = System.currentTimeMillis() / 1000;
            long INTERVAL = _total_sec - _curTime;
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
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to accountLogin, whatever the request code, so it can complete an
        // auth flow it started.
        accountLogin.callBackAuth(requestCode, resultCode, data);
    }

    private void initCtrls() {
        setLeftBtnOfTitle("返回", R.drawable.xbg_btn_back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountBindAct.this.onBackPressed();
            }
        });

        ImageView btnSinaAuthor = (ImageView) findViewById(R.id.btnSinaAuthor);
        btnSinaAuthor.setOnClickListener(listener);

        ImageView btnQAuthor = (ImageView) findViewById(R.id.btnTXAuthor);
        btnQAuthor.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        // Blocks a second click only while startSinaAuth or startTXAuth is still running; it is
        // cleared as soon as that call returns.
        private boolean isBusy = false;

        @Override
        public void onClick(View v) {
            if (isBusy)
                return;
            isBusy = true;
            switch (v.getId()) {  
                case R.id.btnSinaAuthor:
                    accountLogin.startSinaAuth();               
                    break;
                case R.id.btnTXAuthor:
                    accountLogin.startTXAuth();
                    break;
                default:
                    break;
            }
            isBusy = false;
        }
    };

    private void initData() {
        HttpFinishListener listner = new HttpFinishListener() {

            @Override
            public void onFinish(final int userType) {
            	
            	// MoreAct's static listener, when set, is told 1 on every finish, whatever
            	// userType is.
            	if (MoreAct.listner!=null) {
					MoreAct.listner.onFinish(1);
				}
            	
                // Only a Sina or Tencent session leads to binding. Other values only notify MoreAct.
                if (userType == AccountAPI.SINA_LOGIN_K8_SESSION || userType == AccountAPI.TX_LOGIN_K8_SESSION) {
                    // Records the bind result per account: ret_code 0 sets the Sina or Tencent
                    // login flag, while any other code clears it and shows a failure toast.
                    HttpFinishListener bindListner = new HttpFinishListener() {

                        @Override
                        public void onFinish(int ret_code) {

                            if (userType == AccountAPI.SINA_LOGIN_K8_SESSION && ret_code == 0) {
                                LoginManager.setSinaLogin(AccountBindAct.this,
                                        true);

                            } else if (userType == AccountAPI.SINA_LOGIN_K8_SESSION && ret_code != 0) {
                                LoginManager.setSinaLogin(AccountBindAct.this,
                                        false);
                                Toast.makeText(AccountBindAct.this,
                                        "新浪微博绑定失败！", Toast.LENGTH_SHORT)
                                        .show();

                            } else if (userType == AccountAPI.TX_LOGIN_K8_SESSION && ret_code == 0) {
                                LoginManager.setTXLogin(AccountBindAct.this,
                                        true);

                            } else if (userType == AccountAPI.TX_LOGIN_K8_SESSION && ret_code != 0) {
                                LoginManager.setTXLogin(AccountBindAct.this,
                                        false);
                                Toast.makeText(AccountBindAct.this,
                                        "腾讯微博绑定失败！", Toast.LENGTH_SHORT)
                                        .show();
                            }

                        }
                    };

                    if (userType == AccountAPI.SINA_LOGIN_K8_SESSION || userType == AccountAPI.TX_LOGIN_K8_SESSION) {
                        // The bind task gets userType as its one argument. The activity then
                        // returns RESULT_OK and finishes without waiting, so bindListner's outcome
                        // arrives after the result has been delivered.
                        AccountTasks.getInstance().new AccountBind(AccountBindAct.this, bindListner)
                                .execute(new Integer[]{Integer.valueOf(userType)});
                        setResult(RESULT_OK, new Intent().putExtra("extra_data", mExtraData));
                        finish();
                    }

                    HttpFinishListener getBmListner = new HttpFinishListener() {

                        @Override
                        public void onFinish(int ret_code) {
                        	
                        	if (MoreAct.listner!=null) {
            					MoreAct.listner.onFinish(1);
            				}
                            
                        }
                    };

                    // Still runs after finish(), which only schedules the activity's destruction;
                    // when the fetch completes, MoreAct is notified again.
                    accountLogin.getK8HeadBitmap(AccountBindAct.this,
                            getBmListner);

                }
            }
        };

        // accountLogin reports each finished login to listner with a userType.
        accountLogin = new AccountAPI(this, listner);

    }

}
