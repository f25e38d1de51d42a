/*
 * Finds the device position and fills a KLocation with its coordinates and address parts.
 * getLocation first reads the network provider's last known fix; if there is one,
 * updateWithNewLocation resolves the address at once. Otherwise it registers a one-shot listener
 * and the result arrives later through OnLocationListener. Address lookup first queries an HTTP
 * geocode service and parses its JSON, and falls back to the platform Geocoder only while no
 * country name has been found.
 */
package com.drarivik.zhuhai.k8.manager;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.model.KLocation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用Android中的Location技术实现定位功能，并把经纬度解析为地址信息。
 */
public class KLocationManager {

	private static final String TAG = "KLocationManager";
	
	/**
	 * Used both to obtain the location system service and to build the Geocoder.
	 */
	private Context mContext;
	
	public KLocationManager(Context context) {
		mContext = context;
	}

	public interface OnLocationListener {
		/**
		 * @param kLoc
		 * @param provider 如果非null，表示因指定提供者被禁用而未来得及获得位置信息；否则表示获得位置信息。
		 */
		void onLocation(KLocation kLoc, String provider);
	}
	
	/**
	 * Returns a KLocation only when a cached fix exists, and in that case also fires the callback;
	 * with no cached fix it returns null and the result comes only through the callback.
	 */
	public KLocation getLocation(final OnLocationListener onLocationListener) {
		// 获取位置管理服务
		final LocationManager locationMgr = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		// The first try is fixed to the network provider; other providers are tried only if
		// registering for it throws.
		String provider = "network";
		
		Location location = locationMgr.getLastKnownLocation(provider);
		
		KLocation kLocation = null;
		if (location != null) {
			kLocation = updateWithNewLocation(location, onLocationListener);
		} else {
			// 没有最近的位置信息时，注册监听器等待位置更新，结果通过回调返回
			LocationListener locationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					KLog.i(TAG, "requestLocationUpdates onStatusChanged: provider--" + provider
							+ "; status--" + status + "; extras--" + extras);
				}

				@Override
				public void onProviderEnabled(String provider) {
					KLog.i(TAG, "requestLocationUpdates onProviderEnabled: provider--" + provider);
				}

				@Override
				public void onProviderDisabled(String provider) {
					// Reports the disabled provider with a null location; the listener stays
					// registered here, unlike in onLocationChanged.
					if (onLocationListener != null) {
						onLocationListener.onLocation(null, provider);
					}
				}

				@Override
				public void onLocationChanged(Location location) {
					updateWithNewLocation(location, onLocationListener);
					// Unregistering after the first fix means at most one location is delivered
					// per getLocation call.
					locationMgr.removeUpdates(this);
				}
			};
			try {
				// Updates come at most every 2000 ms and only after at least 10 m of movement.
				locationMgr.requestLocationUpdates(provider, 2000, 10, locationListener);
			} catch (IllegalArgumentException e) {
				KLog.w(TAG, "java.lang.IllegalArgumentException: " + provider, e);
				// 网络定位不可用时，改用当前可用的最佳提供者，每2秒或移动10米更新一次
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);

				// With enabledOnly true, getBestProvider returns null when no enabled provider
				// matches, and the second request then fails into the inner catch and is only
				// logged.
				provider = locationMgr.getBestProvider(criteria, true);
				try {
					locationMgr.requestLocationUpdates(provider, 2000, 10, locationListener);
				} catch (IllegalArgumentException e2) {
					KLog.w(TAG, "java.lang.IllegalArgumentException: " + provider, e2);
				}
			}
		}

		return kLocation;
	}

	private KLocation updateWithNewLocation(Location location,
			OnLocationListener onLocationListener) {
		KLocation kLoc = getLatitudeAndLongitude(location);
		// getAddress returns a new object that keeps only the coordinates, and
		// getAddressFromGeocoder then writes its fields onto that object.
		if (kLoc.getCountryName() == null || kLoc.getCountryName().length() == 0) {
			kLoc = getAddress(kLoc.getLatitude(), kLoc.getLongitude());
		}
		if (kLoc.getCountryName() == null || kLoc.getCountryName().length() == 0) {
			kLoc = getAddressFromGeocoder(kLoc);
		}

		if (onLocationListener != null) {
			onLocationListener.onLocation(kLoc, null);
		}
		return kLoc;
	}

	/**
	 * 根据手机的位置信息，获取经纬度
	 *
	 * @param location
	 *            手机的位置信息
	 * @return 经度，纬度
	 */
	private KLocation getLatitudeAndLongitude(Location location) {
		KLocation kLoc = new KLocation();
		if (location != null) {
			// 既然有位置信息，那么经度和纬度是可以拿到的
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			kLoc.setLatitude(lat);
			kLoc.setLongitude(lon);
		} else {
			// 当没有位置信息的时候，经纬度都设为0
			kLoc.setLatitude(0);
			kLoc.setLongitude(0);
		}
		return kLoc;
	}

	private KLocation getAddressFromGeocoder(KLocation kLoc) {
		// Geocoder lookup is skipped below API level 8, leaving kLoc unchanged apart from the
		// logged warning.
		if (issdkVersionLessThan8()) {
			KLog.w(TAG, "Geocoder 不可用");
		} else {
			// 获取地理信息（将编码的坐标转换为可读取的地址）
			List<Address> addList = null;
			Geocoder ge = new Geocoder(mContext, Locale.CHINA);
			try {
				// Asks for at most one address; an IOException leaves addList null, so no fields
				// are set.
				addList = ge.getFromLocation(
						kLoc.getLatitude(), kLoc.getLongitude(), 1);
			} catch (IOException e) {
				KLog.w(TAG, "获取城市名时异常", e);
			}
			if (addList != null && addList.size() > 0) {
				Address ad = addList.get(0);
				kLoc.setCountryName(ad.getCountryName());
				kLoc.setAdminArea(ad.getAdminArea());
				String sublocality = ad.getSubLocality();
				kLoc.setSublocality(sublocality);
				String locality = ad.getAddressLine(1);
				if (sublocality != null && locality != null && locality.endsWith(sublocality)) {
					locality = locality.replaceAll(sublocality, "");
				}
				kLoc.setLocality(locality);
				kLoc.setRoute(ad.getThoroughfare());
				kLoc.setStreetNumber(ad.getFeatureName());
				kLoc.setPostalCode(ad.getPostalCode());
			}
		}
		return kLoc;

	}

	/**
	 * PS：需要在AndroidManifest.xml文件中添加android.permission.INTERNET权限
	 *
	 * @param latitude 纬度
	 * @param longitude 经度
	 */
	private static KLocation getAddress(double latitude, double longitude) {
		KLocation kLoc = new KLocation();
		kLoc.setLatitude(latitude);
		kLoc.setLongitude(longitude);

		// Coordinates are concatenated with Double's string form, e.g. 22.27 and 113.57 give
		// "?latlng=22.27,113.57&language=zh-CN&sensor=true".
		String url = CONST.APPSVR.URL_GEOCODE + "?latlng="
				+ latitude + "," + longitude + "&language=zh-CN&sensor=true";
		try {
			String json_str = HttpUtility.httpGetString(url);

			// Each early return hands back a KLocation holding only the coordinates.
			if (json_str == null || json_str.length() == 0) {
				return kLoc;
			}
			// 获取json的内容
			JSONObject json = JSONParser.parseFromString(json_str);
			if (json == null || json.length() == 0) {
				return kLoc;
			}
			JSONArray jsonArray = json.optJSONArray("results");
			if (jsonArray == null || jsonArray.length() == 0) {
				return kLoc;
			}
			JSONObject jsonobject = jsonArray.getJSONObject(0);
			if (jsonobject == null || jsonobject.length() == 0) {
				return kLoc;
			}
			JSONArray array = jsonobject.getJSONArray("address_components");
			if (array == null || array.length() == 0) {
				return kLoc;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if (object == null || object.length() == 0) {
					continue;
				}
				JSONArray types = object.getJSONArray("types");
				if (types == null || types.length() <= 0) {
					continue;
				}
				// Only the first entry of each component's types array is matched; unknown types
				// are skipped, and a repeated type overwrites the earlier value.
				Object obj = types.get(0);
				if (obj.equals("street_number")) {
					kLoc.setStreetNumber(object.getString("long_name"));
				} else if (obj.equals("route")) {
					kLoc.setRoute(object.getString("long_name"));
				} else if (obj.equals("sublocality")) {
					kLoc.setSublocality(object.getString("long_name"));
				} else if (obj.equals("locality")) {
					kLoc.setLocality(object.getString("long_name"));
				} else if (obj.equals("administrative_area_level_1")) {
					kLoc.setAdminArea(object.getString("long_name"));
				} else if (obj.equals("country")) {
					kLoc.setCountryName(object.getString("long_name"));
				} else if (obj.equals("postal_code")) {
					kLoc.setPostalCode(object.getString("long_name"));
				}
			}

		} catch (ClientProtocolException e) {
			// On any caught exception the fields set before the failure are kept and the partial
			// kLoc is returned.
			KLog.e(TAG, "getAddress ClientProtocolException", e);
		} catch (IOException e) {
			KLog.e(TAG, "getAddress IOException", e);
		} catch (JSONException e) {
			KLog.e(TAG, "getAddress JSONException", e);
		}
		return kLoc;
	}

	/**
	 * 判断SDK版本是否小于8（Android 2.2）
	 */
	private boolean issdkVersionLessThan8() {
		String sdkVersionString = Build.VERSION.SDK;
		// Parses the SDK string; a non-numeric value would throw NumberFormatException out of this
		// method.
		int sdkVersionInt = Integer.valueOf(sdkVersionString);
		if (sdkVersionInt < 8) {
			return true;
		} else {
			return false;
		}
	}
}
