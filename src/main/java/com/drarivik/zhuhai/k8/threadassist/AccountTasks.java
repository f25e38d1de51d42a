/*
 * Runs account work off the UI thread with AsyncTask subclasses: exchanging a login for a session
 * through LoginManager, binding an account, downloading the head image, and requesting user info
 * through the Tencent Weibo SDK. Each task does its network call in doInBackground. It then hands
 * a result code to publishProgress or onPostExecute, which run on the UI thread, show toasts,
 * write login reports and call the caller's HttpFinishListener. The tasks are inner non-static
 * classes, so they are created through an AccountTasks object, e.g. getInstance().new
 * AccountSessionTX(...). Login and bind both time their report from the start time held in
 * ReportPref, and they set the report flag whatever the outcome.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.android.common.string.StringUtil;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.utils.DrawableUtil;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PushUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.drarivik.zhuhai.k8.weibo.api.AccountAPI;
import com.drarivik.zhuhai.k8.wkprefmgr.ReportPref;
import com.tencent.weibo.sdk.android.api.UserAPI;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountTasks {
    private final String TAG = "AccountTXTasks";
    /**
     * Created lazily by getInstance with no locking, so it should be requested from one thread;
     * the public constructor still allows other instances.
     */
    public static AccountTasks instance = null;
	
	/**
	 * Head sizes; getHeadBitmap maps them to the URL suffixes /120, /50 and /40, and any other
	 * value falls back to /120.
	 */
	public static final int HEAD_LARGE = 1;
	public static final int HEAD_MIDDLE = 2;
	public static final int HEAD_SMALL = 3;
    
    public AccountTasks() {
        
    }
    
    public static AccountTasks getInstance() {
        if (instance == null) {
            instance = new AccountTasks();
        }
        return instance;
        
    }

   /**
    *  account login
    *
    */
    public class AccountSessionTX extends AsyncTask<Void, Integer, Integer>{
        /**
         * Session exchange task: execute takes no arguments, the result is 0 on success or
         * LoginManager's code otherwise, and mListener must be non-null because onPostExecute
         * always calls it.
         */
        private Context mContext;
        private HttpFinishListener mListener;
        
        public AccountSessionTX(Context context, HttpFinishListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            
            Integer error_code = -1;

            error_code = LoginManager.loginTXOAuth(mContext.getApplicationContext());

            // Publishing the code lets onProgressUpdate start follow-up work on the UI thread
            // before onPostExecute runs.
            publishProgress(error_code);
            return error_code;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            Integer error_code = values[0];

            if (error_code == 0) {

                // Favorite ids are merged only after a successful exchange when isK8Login reports
                // false; the empty listener means the merge's outcome is ignored.
                if (!LoginManager.isK8Login(mContext)){
	            	HttpFinishListener mHttpListener = new HttpFinishListener() {
						@Override
						public void onFinish(int error_code) {

						}
					};

	                FavoriteIdMergeTask FavoriteIdMergeTask = new FavoriteIdMergeTask(mContext.getApplicationContext(), mHttpListener);
	                FavoriteIdMergeTask.execute();
                }
                
            }

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
        	
        	// The start time is read back from ReportPref, so the reported duration is the
        	// milliseconds since it was stored, cast to int.
        	long beginLoginTime = ReportPref.getLastLoginReportTime();
        	long endLoginTime = System.currentTimeMillis();
        	
        	if (result.intValue() == 0) {
        		InfocUtil.report_login(0, "", beginLoginTime, (int)(endLoginTime - beginLoginTime));
        		PushUtil.post_did_and_uid();
            	
            	// The flag is stored on both branches, so every finished attempt counts as
            	// reported.
            	ReportPref.storeLastLoginReportFlag(true);
            } else {
            	InfocUtil.report_login(4, "换取Session时出错: " + result, beginLoginTime, (int)(endLoginTime - beginLoginTime));

            	ReportPref.storeLastLoginReportFlag(true);
            	
            	Toast.makeText(mContext.getApplicationContext(), "换取Session时出错: " + result, Toast.LENGTH_SHORT).show();
            }
            mListener.onFinish(result);
            
            super.onPostExecute(result);
        }
        
    }

    
    /*
     * AccountBind
     * 
     */
    public class AccountBind extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Bind task: execute must receive the user type as its single Integer argument, read as
         * params[0].
         */
        private Context mContext;
        private HttpFinishListener mListener;
        
        public AccountBind(Context context, HttpFinishListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer user_type = params[0];
            Integer error_code = -1;

        	error_code = LoginManager.AccountBind(mContext.getApplicationContext(), user_type);

            publishProgress(error_code);
            return error_code;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            Integer error_code = values[0];

            if (error_code == 0) {

            } 

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {

            long beginLoginTime = ReportPref.getLastLoginReportTime();
        	long endLoginTime = System.currentTimeMillis();
        	
            if (result.intValue() == 0) {
            	InfocUtil.report_login(0, "", beginLoginTime, (int)(endLoginTime - beginLoginTime));
            	
            	PushUtil.post_did_and_uid();
            	
            	ReportPref.storeLastLoginReportFlag(true);
            } else {
            	// 10002 gets its own message saying the account is already bound to another; every
            	// other non-zero code is shown with its number.
            	if (result.intValue() == 10002)	{
            		Toast.makeText(mContext.getApplicationContext(), "绑定账户失败，已绑定其他账户!", Toast.LENGTH_SHORT).show();
            	} else {
            		Toast.makeText(mContext.getApplicationContext(), "绑定账户出错: " + result, Toast.LENGTH_SHORT).show();
            	}

            	InfocUtil.report_login(4, "绑定账户出错: " + result, beginLoginTime, (int)(endLoginTime - beginLoginTime));
            	
            	ReportPref.storeLastLoginReportFlag(true);
            }
            mListener.onFinish(result);
            
            super.onPostExecute(result);
        }
        
    }
    /**
     * get head icon, asynctask
     *
     */
    public class GetHeadBitmap extends AsyncTask<Object, Object, Void> {
    	/**
    	 * Head-image task: downloads the large head image for the stored uid, saves it to the
    	 * cache folder and reports 0 on success, the server's ret on a non-image reply, or -1 on
    	 * any exception.
    	 */
    	private Context mContext;
        private HttpFinishListener mListener;
        
        public GetHeadBitmap(Context context, HttpFinishListener listener) {
            mContext = context;
            mListener = listener;
        }

		@Override
		protected Void doInBackground(Object... params) {
			
			HashMap<String,Object> login_map = new HashMap<String,Object>();
			MyApplication mApplication =	(MyApplication) mContext.getApplicationContext();
			String uid = mApplication.getStatePref().getString("uid", null);
			int size = AccountTasks.HEAD_LARGE;

			// With no uid nothing is published, so onProgressUpdate and mListener are never
			// reached.
			if (uid == null || uid.equalsIgnoreCase("")) {
				return null;
			}
			String url = URLUtils.getAccountImg(mContext, size, uid);
			
			try {
				AccountAPI accout_api = new AccountAPI(mContext, null);
				String head_img_url = accout_api.getAccountHeadPath();
        		// The previous head file is deleted before the download, so a failed download
        		// leaves no old image behind.
        		DrawableUtil.deleteFile(head_img_url);
        		
        		// The body is buffered whole so the same bytes can be tried as an image and,
        		// failing that, read as a UTF-8 JSON error reply.
        		InputStream input = HttpUtility.httpGetInputStream(url);
        		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        		byte[] chunk = new byte[4096];
        		int n;
        		while ((n = input.read(chunk)) != -1) {
        			buffer.write(chunk, 0, n);
        		}
        		byte[] data = buffer.toByteArray();
        		
				// decodeByteArray returns null when the bytes are not an image, which sends the
				// reply to the JSON branch.
				Bitmap headLogo = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				int ret_code = 0;
				
				if (headLogo != null) {
					saveImg2File(headLogo);
				} else {
					String result = new String(data, "utf-8");
		            JSONObject json = JSONParser.parseFromString(result);
		            
		            if (json != null) {
		            	// If the parser returns null, ret_code stays 0 and the task reports
		            	// success without saving an image.
		            	ret_code = json.optInt("ret");
		            }
				}
				
				login_map.put("ret_code", ret_code);
			} catch (ClientProtocolException e) {
				login_map.put("ret_code", -1);
				e.printStackTrace();
			} catch (IOException e) {
				login_map.put("ret_code", -1);
				e.printStackTrace();
			} catch (Exception e) {
				login_map.put("ret_code", -1);
				e.printStackTrace();
			}
			publishProgress(login_map);
			
            return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			
			super.onProgressUpdate(values);

			HashMap<String, Object> jsonMap = (HashMap<String, Object>)values[0];
			if (jsonMap != null) {
				int error_code = (Integer)jsonMap.get("ret_code");
				// -1 means a network or read failure and 10003 a missing head image; 0 shows
				// nothing, and mListener gets the code in every case.
				if (error_code == -1) {
	        		Toast.makeText(mContext.getApplicationContext(), "网络异常， 获取头像失败！", Toast.LENGTH_SHORT).show();
				} else if (error_code != 0) {
					if (error_code == 10003) {
						Toast.makeText(mContext.getApplicationContext(), "账户头像不存在", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext.getApplicationContext(), "获取头像失败，错误码：" + error_code, Toast.LENGTH_SHORT).show();
					}
				}
				
				mListener.onFinish(error_code);
			}
		}
        
        
        /**
         * Builds the image URL by appending the size path and decodes the response stream
         * directly; a non-image body yields null.
         */
        private Bitmap getHeadBitmap(String urlStr, int size) throws JSONException, IOException {
            StringBuilder urlSb = new StringBuilder(urlStr);
            switch (size) {
            case HEAD_LARGE:
                urlSb.append("/120");
                break;
                
            case HEAD_MIDDLE:
                urlSb.append("/50");
                break;
                
            case HEAD_SMALL:
                urlSb.append("/40");
                break;
                
            default:
                urlSb.append("/120");
                break;

            }

            URL url = new URL(urlSb.toString());
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setDoInput(true);

            httpConnection.connect();
            InputStream is = httpConnection.getInputStream();
            Bitmap headMap = BitmapFactory.decodeStream(is);

            is.close();
            httpConnection.disconnect();

            return headMap;
        }
        
        private void saveImg2File(Bitmap headLogo)
        {
			MyApplication mApplication  =
			(MyApplication)mContext.getApplicationContext();
			// Saves to <cache folder>/TXheadLogo.bmp and records that full path under
			// tx_head_path, so readers find the image through the preference.
			File fileName = mApplication.getCacheFolder();
			String path = fileName + File.separator;
			DrawableUtil.saveBitmapFile(headLogo, path, "TXheadLogo.bmp");
			SharedPreferences preference = mApplication.getStatePref();
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("tx_head_path", path+ "TXheadLogo.bmp");
			// commit writes synchronously; this is called from doInBackground, so the write stays
			// off the UI thread.
			editor.commit();
        }
        
    }
    
    /**
     * asyn, get userinfo
     */
    private class GetUserInfo extends AsyncTask<Void, Object, Void> {
    	/**
    	 * User-info task: reads tx_token and asks the SDK's UserAPI for user info as JSON; the
    	 * reply goes to the HttpCallback, not to this task.
    	 */
    	private Context mContext;
        private HttpCallback mListener;
        
        public GetUserInfo(Context context, HttpCallback listener) {
            mContext = context;
            mListener = listener;
        }

		@Override
		protected Void doInBackground(Void... arg0) {
			
			String format = "json";
			MyApplication mApplication =	(MyApplication) mContext.getApplicationContext();
			// A missing token yields null, which is passed to AccountModel as is.
			String accessToken  = mApplication.getStatePref().getString("tx_token", null);
			
			AccountModel mAccount = new AccountModel(accessToken);
        	UserAPI userAPI = new UserAPI(mAccount);

        	userAPI.getUserInfo(mContext, format, mListener, null, 4);
        	
        	// Publishes with no values; onProgressUpdate only calls super.
        	publishProgress();
        	
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			
			super.onProgressUpdate(values);

		}
    }
    
}
