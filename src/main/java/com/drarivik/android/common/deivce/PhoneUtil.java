/*
 * Reports facts about the device: the active connection sorted into a coarse network generation,
 * screen size in pixels, build strings and telephony values. Two identifier methods share one
 * fallback chain: the telephony device ID, then Settings.Secure ANDROID_ID, then the ro.serialno
 * system property read by reflection, then the Wi-Fi MAC address when Wi-Fi is on. Each step runs
 * only when the one before gave null or empty text. getDeviceId hashes the result with MD5 and
 * ends on a random UUID, while getPushID returns it unhashed and ends on
 * StringUtil.randomNumericString(17).
 */
package com.drarivik.android.common.deivce;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.string.StringUtil;

import java.lang.reflect.Method;
import java.util.UUID;

public class PhoneUtil {
	//网络类型
	public enum NETWORK_TYPE { 
		UNKNOWN,//未知
		NONE, //无网络
		ETHERNET,//以太网
		WIFI, //无线网线
		G2, // 2G
		G2_5, // 2.5G
		G3, //3G 
		G4, //4G
	};

	//获得网络类型
	public static NETWORK_TYPE getCurrentConnectionType(Context context) {
		NETWORK_TYPE cur_connection_type = NETWORK_TYPE.UNKNOWN;
		ConnectivityManager conn_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conn_manager.getActiveNetworkInfo();
        // No active network, or one that is not available, gives NONE; only an available network
        // is classified further.
        if (activeNetInfo != null && activeNetInfo.isAvailable())      //判断网络是否可用
        {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
            {
                cur_connection_type = NETWORK_TYPE.ETHERNET;
            }
            else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
            	cur_connection_type = NETWORK_TYPE.WIFI;
            }
            else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                // Mobile subtypes are grouped by generation, e.g. EDGE gives G2_5 and HSPAP gives
                // G3, and any subtype not listed falls to UNKNOWN.
                int subtype = activeNetInfo.getSubtype();
                //2G
                switch (subtype){
                case TelephonyManager.NETWORK_TYPE_GPRS: /*** Current network is GPRS*/
                case TelephonyManager.NETWORK_TYPE_1xRTT: /*** Current network is 1xRTT*/
                {
                    
                    cur_connection_type = NETWORK_TYPE.G2;
                    break;
                }
                //2.5G
                case TelephonyManager.NETWORK_TYPE_EDGE:  /** Current network is EDGE*/
                {
                	cur_connection_type = NETWORK_TYPE.G2_5;
                    break;
                }
                //3G
                case TelephonyManager.NETWORK_TYPE_CDMA: /** Current network is CDMA: Either IS95A or IS95B*/
                case TelephonyManager.NETWORK_TYPE_UMTS: /** Current network is UMTS*/
                case TelephonyManager.NETWORK_TYPE_HSDPA: /***Current network is HSDPA*/
                case TelephonyManager.NETWORK_TYPE_HSUPA: /** Current network is HSUPA*/
                case TelephonyManager.NETWORK_TYPE_HSPA: /** Current network is HSPA*/
                case TelephonyManager.NETWORK_TYPE_EVDO_0: /** Current network is EVDO revision 0*/
                case TelephonyManager.NETWORK_TYPE_EVDO_A: /** Current network is EVDO revision A*/
                case TelephonyManager.NETWORK_TYPE_EVDO_B: /*** Current network is EVDO revision B*/
                case TelephonyManager.NETWORK_TYPE_EHRPD: /*** Current network is eHRPD*/
                case TelephonyManager.NETWORK_TYPE_HSPAP: /*** Current network is HSPA+*/
                {
                    cur_connection_type = NETWORK_TYPE.G3;
                    break;
                }
                //4G
                case TelephonyManager.NETWORK_TYPE_LTE: /***Current network is LTE*/
                {
                    cur_connection_type = NETWORK_TYPE.G4;
                    break;
                }
                default:
                    cur_connection_type = NETWORK_TYPE.UNKNOWN;
                }
            }
        }
        else
        {
            cur_connection_type = NETWORK_TYPE.NONE;
        }
        
        return cur_connection_type;
	}
	
	//获得屏幕宽度
	public static int getScreenWidth(Context context){
		DisplayMetrics dm = new DisplayMetrics();   
		// Width in pixels, read from the context's resource display metrics at the time of the
		// call.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	//获得屏幕High
	public static int getScreenHeight(Context context){
		DisplayMetrics dm = new DisplayMetrics();   
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static String getDeviceModel() {
		// Lowercased, so any comparison against this value must use lowercase text.
		return Build.MODEL.toLowerCase();
	}
	
	public static String getDeviceFingerPrint() {
		return Build.FINGERPRINT.toLowerCase();
	}
	
	public static int getDeivceSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public static String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	//获取设备标识（IMEI、Android ID、序列号或MAC地址）的MD5
	public static String getDeviceId(Context context) {
			// Each step below runs only while sid is still null or empty, so the first source that
			// yields text wins.
			TelephonyManager tel_mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); //TelephonyManager不仅仅有获取网络状态
			String sid = tel_mgr.getDeviceId();
			if (null == sid || 0 == sid.length()) {
				sid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
	
			if (null == sid || 0 == sid.length()) {
				// Any reflection failure is swallowed and leaves sid as it was, so the MAC step
				// still gets its turn.
				try {
					// android.os.SystemProperties is reached by reflection; get(key, default) is
					// static, so the class object passed as receiver is ignored, and the empty
					// default keeps sid empty when the property is unset.
					Class<?> cls = Class.forName("android.os.SystemProperties");
					Method get_method = cls.getMethod("get", new Class[]{String.class, String.class});
					Object[] args = new Object[]{"ro.serialno", ""};
					sid = (String) get_method.invoke(cls, args);
				} catch (Exception e) {
					
				}
			}
			
			if (null == sid || 0 == sid.length()) {
				WifiManager wifi_mgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// The MAC address is read only while Wi-Fi is enabled; otherwise this step is
				// skipped.
				if (wifi_mgr.isWifiEnabled()) {
					WifiInfo wifi_info = wifi_mgr.getConnectionInfo();
					if (null != wifi_info) {
						sid = wifi_info.getMacAddress();
					}
				}
			}
			
			if (null == sid || 0 == sid.length()) {
				// With a random UUID as input, the result differs on every call when no device
				// source answers.
				sid = UUID.randomUUID().toString();
			}
			 
			// Yields 32 lowercase hex characters from the MD5 of the chosen identifier instead of
			// the identifier itself.
			return MD5.GenFromString(sid);
	}
	
	//获取设备标识（IMEI、Android ID、序列号或MAC地址），都获取不到时使用随机数字串
	public static String getPushID(Context context) {
		    // Same source order as getDeviceId, but the value is returned unhashed.
		    TelephonyManager tel_mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); //TelephonyManager不仅仅有获取网络状态
			String sid = tel_mgr.getDeviceId();
			if (null == sid || 0 == sid.length()) {
				sid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			if (null == sid || 0 == sid.length()) {
				try {
					Class<?> cls = Class.forName("android.os.SystemProperties");
					Method get_method = cls.getMethod("get", new Class[]{String.class, String.class});
					Object[] args = new Object[]{"ro.serialno", ""};
					sid = (String) get_method.invoke(cls, args);
				} catch (Exception e) {
	
				}
			}

			if (null == sid || 0 == sid.length()) {
					WifiManager wifi_mgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					if (wifi_mgr.isWifiEnabled()) {
						WifiInfo wifi_info = wifi_mgr.getConnectionInfo();
						if (null != wifi_info) {
							// Each ':' separator in the address becomes '_'.
							sid = wifi_info.getMacAddress().replace(':', '_');
						}
					}
			}
			
			if (null == sid || 0 == sid.length()) {
				// Reached only when all four device sources gave null or empty text.
				sid = StringUtil.randomNumericString(17);
			}
			
			return sid;
	}
	
	//获取Sim卡号
	public static String getSimSerialNumber(Context context){
		TelephonyManager tel_mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		// The value comes straight from TelephonyManager, with no fallback as in getDeviceId.
		return tel_mgr.getSimSerialNumber();
	}
	
	//获取手机号码
	public static String getPhoneNumber(Context context){
		TelephonyManager tel_mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tel_mgr.getLine1Number();
	}
	
	//获取IMSI
	public static String getIMSI(Context context){
		TelephonyManager tel_mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tel_mgr.getSubscriberId();
	}
}
