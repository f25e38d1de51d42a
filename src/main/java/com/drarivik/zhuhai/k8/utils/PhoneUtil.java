/*
 * Device, screen, network and client-version helpers built on Android system services and the
 * application instance. Three lazily created singletons (_Screen, _Device, _Client) are exposed as
 * static fields and cache what they compute: screen size, device and push identifiers, and the
 * version string. Device and push identifiers are also persisted through CommonPref, so later
 * process starts reuse them. getConnectType feeds _Client.getNetwork, which PushUtil sends with
 * its requests.
 */
package com.drarivik.zhuhai.k8.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.string.StringUtil;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.wkprefmgr.CommonPref;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

public class PhoneUtil {

	/**
	 * Loading PhoneUtil builds all three singletons at once, and _Screen and _Device read
	 * MyApplication.Instance() while doing so.
	 */
	public static final _Screen Screen = _Screen.Instance();
	public static final _Device Device = _Device.Instance();
	public static final _Client Client = _Client.Instance();

	/**
	 * Walks up to the nearest existing ancestor so StatFs gets a real path, then multiplies
	 * available blocks by block size; for example 1000 blocks of 4096 bytes give 4,096,000 bytes.
	 */
	public static long getAvailableSize(File path) {
		while (!path.exists())
			path = path.getParentFile();
		
		StatFs fs = new StatFs(path.getAbsolutePath());
		long blockSize = fs.getBlockSize();
		long blocks = fs.getAvailableBlocks();

		return blocks * blockSize;
	}
	
	// 0: disconnected, 1: GPRS, 2: EDGE, 3: UMTS/CDMA, 4: wifi, 5: other
	public static int getConnectType() {
		// Stays 5 for an active network that is neither Wi-Fi nor mobile, and for mobile subtypes
		// other than GPRS, EDGE, UMTS and CDMA.
		int ret = 5;
		ConnectivityManager conMgr = (ConnectivityManager) MyApplication.Instance().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		// No active network, or one that reports itself unavailable, maps to 0.
		if(info != null && info.isAvailable()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				ret = 4;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				int subtype = info.getSubtype();
				if (subtype == TelephonyManager.NETWORK_TYPE_GPRS) {
					ret = 1;
				} else if (subtype == TelephonyManager.NETWORK_TYPE_EDGE) {
					ret = 2;
				} else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
					ret = 3;
				} else if (subtype == TelephonyManager.NETWORK_TYPE_CDMA) {
					ret = 3;
				} else {
					ret = 5;
				}
			}
		} else {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Width and height are read once, on first access, so later display changes such as rotation
	 * are not reflected.
	 */
	public final static class _Screen {
		private static _Screen mScreen = null;

		public int width = 0;
		public int height = 0;

		private _Screen() {
		}

		public static final _Screen Instance() {
			if (mScreen == null) {
				mScreen = new _Screen();

				MyApplication app = MyApplication.Instance();
				final DisplayMetrics dMetrics = new DisplayMetrics();
				dMetrics.setToDefaults();

				dMetrics.setTo(app.getResources().getDisplayMetrics());
				mScreen.width = dMetrics.widthPixels;
				mScreen.height = dMetrics.heightPixels;
			}

			return mScreen;
		}
	}

	public final static class _Client {
		private static _Client mClient = null;
		private static String mClientVersion = null;

		public static final _Client Instance() {
			if (mClient == null) {
				mClient = new _Client();
			}

			return mClient;
		}

		/**
		 * Cached in a static field after the first non-empty result, so the Context only matters
		 * on the first call.
		 */
		public String getClientVersion(final Context context) {
			if (mClientVersion != null && mClientVersion.length() > 0) {
				return mClientVersion;
			}

			StringBuilder clientVersion = new StringBuilder();

			String versionName = AppInfo.getInstance(context)
					.versionName();
			int versionCode = AppInfo.getInstance(context).versionCode();
			// A two-part name gets the code appended, for example "1.2" with code 34 becomes
			// "1.2(34)", while "1.2.3" stays as it is.
			String[] _v = versionName.split("\\.");
			if (_v.length == 2) {
				clientVersion.append(String.format("%s(%s)", versionName,
						versionCode));
			} else {
				clientVersion.append(versionName);
			}

			mClientVersion = clientVersion.toString();
			return mClientVersion;
		}
		
		/**
		 * Collapses getConnectType into 0 for Wi-Fi, 1 for any other connected type including 5,
		 * and -1 when disconnected.
		 */
		public int getNetwork(){
			int _network = -1;
			int connection_type = PhoneUtil.getConnectType();
			if(connection_type == 4){
				_network = 0;
			}
			else if(connection_type > 0){
				_network = 1;
			}
			
			return _network;
		}
	}

	public final static class _Device {
		private static _Device mDevice = null;
		/**
		 * Lower-cased once at class load so the vendor checks below can compare against lower-case
		 * literals.
		 */
		public static String Model = Build.MODEL.toLowerCase();
		public static String FingerPrint = Build.FINGERPRINT.toLowerCase();
		public static int SDKVersion = Build.VERSION.SDK_INT;
		public static String OSVersion = Build.VERSION.RELEASE;

		private String mDeviceGUID = null;
		private String mPushId = null;
		private MyApplication mApp = null;
		private TelephonyManager mTelMgr = null;

		private _Device() {
			mApp = MyApplication.Instance();
			mTelMgr =(TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		}

		public static final _Device Instance() {
			if (mDevice == null) {
				mDevice = new _Device();
			}

			return mDevice;
		}

		@Deprecated
		public String getGUID() {
			String old_guid = CommonPref.restoreDeviceGUID();
			return (old_guid == null) ? "" : old_guid;
		}

		/**
		 * Returns the in-memory value, then a stored value, and otherwise derives a new one from
		 * the first non-empty source among the telephony device id, ANDROID_ID, the ro.serialno
		 * system property, the Wi-Fi MAC and a random UUID.
		 */
		public String getDeviceId() {
			if(mDeviceGUID != null && mDeviceGUID .length() > 0){
				return mDeviceGUID;
			}
			
			mDeviceGUID = CommonPref.restoreDeviceId();
			// A stored value is reused only if it has exactly 32 characters; anything else is
			// recomputed and overwritten.
			if(mDeviceGUID != null && mDeviceGUID .length() == 32){
				return mDeviceGUID;
			}
			
			String sid = mTelMgr.getDeviceId();
			
			if (sid == null || sid.length() == 0) {
				sid = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			
			if (sid == null || sid.length() == 0) {
				try {
					Class<?> class_sys = Class.forName("android.os.SystemProperties");
					Method method_get = class_sys.getMethod("get", String.class, String.class);
					sid = (String) method_get.invoke(class_sys, "ro.serialno", "");
				} catch (Exception e) {
				}
			}
			
			if(sid == null || sid.length() == 0){
				WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						sid = wifiInfo.getMacAddress();
					}
				}
			}
			
			if(sid == null || sid.length() == 0){
				sid = UUID.randomUUID().toString();
			}
	
			// The chosen source is always hashed before it is stored, so the raw identifier is
			// never what gets returned.
			mDeviceGUID = MD5.GenFromString(sid);
			CommonPref.storeDeviceId(mDeviceGUID);
			return mDeviceGUID;
		}

		/**
		 * Same fallback chain as getDeviceId but without hashing, and any non-empty stored value
		 * is accepted.
		 */
		public String getPushID() {
			if(mPushId != null && mPushId .length() > 0){
				return mPushId;
			}
			
			mPushId = CommonPref.restorePushID();
			if(mPushId != null && mPushId .length() > 0){
				return mPushId;
			}

			mPushId = mTelMgr.getDeviceId();
			if(mPushId == null || mPushId.length() == 0){
				mPushId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			
			if(mPushId == null || mPushId.length() == 0){
				try {
					Class<?> class_sys = Class.forName("android.os.SystemProperties");
					Method method_get = class_sys.getMethod("get", String.class, String.class);
					mPushId = (String) method_get.invoke(class_sys, "ro.serialno", "");
				} catch (Exception e) {
				}
			}
			
			if(mPushId == null || mPushId.length() == 0){
				WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						// Colons in the MAC are replaced with underscores, so "aa:bb" becomes
						// "aa_bb".
						mPushId = wifiInfo.getMacAddress().replace(':', '_');
					}
				}
			}
			
			if(mPushId == null || mPushId.length() == 0){
				// Last resort when every device source is empty; the value is then stored, so
				// later calls keep it.
				mPushId = StringUtil.randomNumericString(17);
			}

			CommonPref.storePushID(mPushId);
			return mPushId;
		}

		public String getSimSerialNumber() {
			return mTelMgr.getSimSerialNumber();
		}

		public String getPhoneNumber() {
			return mTelMgr.getLine1Number();
		}

		public String getIMSI() {
			return mTelMgr.getSubscriberId();
		}

		public boolean isXiaoMi() {
			return Model.startsWith("mi")
					&& FingerPrint.contains("xiaomi");
		}

		public boolean isMeiZu() {
			return (Model.startsWith("meizu") || Model.startsWith("m9") || Model
					.startsWith("mx")) && FingerPrint.contains("meizu");
		}

		public boolean isMIUI() {
			return FingerPrint.contains("miui");
		}

		/**
		 * Checks in order Meizu, Xiaomi, MIUI, normal, so a device matching both the Xiaomi and
		 * MIUI checks is reported as xiaomi.
		 */
		public CONST.DEVICE_CATEGORY getDevice() {
			return isMeiZu()?CONST.DEVICE_CATEGORY.meizu:(isXiaoMi()?CONST.DEVICE_CATEGORY.xiaomi:(isMIUI()?CONST.DEVICE_CATEGORY.miui:CONST.DEVICE_CATEGORY.normal));
		}
	}
}
