/*
 * Holds a coordinate pair and address parts as a mutable bean, and turns them into JSON text and
 * back: toString() writes every field under a fixed key, and valueOf() reads the same keys. A
 * round trip does not give back nulls: a null address part is written as "" and read back as "".
 */
package com.drarivik.zhuhai.k8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置信息：经纬度和逆地理编码得到的地址。toString() 输出 JSON 文本，valueOf() 可解析回来。
 */
public class KLocation {
	/**
	 * Coordinates start at 0, and valueOf also gives 0 for a missing key, so 0 cannot be told
	 * apart from an unset value.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mCountryName;
	private String mAdminArea;
	private String mLocality;
	private String mSublocality;
	private String mRoute;
	private String mStreetNumber;
	private String mPostalCode;

	public KLocation() {
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public String getCountryName() {
		return mCountryName;
	}

	public void setCountryName(String countryName) {
		mCountryName = countryName;
	}

	public String getAdminArea() {
		return mAdminArea;
	}

	public void setAdminArea(String adminArea) {
		mAdminArea = adminArea;
	}

	public String getLocality() {
		return mLocality;
	}

	public void setLocality(String locality) {
		mLocality = locality;
	}

	public String getSublocality() {
		return mSublocality;
	}

	public void setSublocality(String sublocality) {
		mSublocality = sublocality;
	}

	public String getRoute() {
		return mRoute;
	}

	public void setRoute(String route) {
		mRoute = route;
	}

	public String getStreetNumber() {
		return mStreetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		mStreetNumber = streetNumber;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setPostalCode(String postalCode) {
		mPostalCode = postalCode;
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			// put with a NaN or infinite double throws; the empty catch then keeps only the keys
			// put before it.
			obj.put("latitude", mLatitude);
			obj.put("longitude", mLongitude);
			// Writing "" instead of null keeps every key present in the output.
			obj.put("country", mCountryName == null ? "" : mCountryName);
			obj.put("admin_area", mAdminArea == null ? "" : mAdminArea);
			obj.put("locality", mLocality == null ? "" : mLocality);
			obj.put("sublocality", mSublocality == null ? "" : mSublocality);
			obj.put("route", mRoute == null ? "" : mRoute);
			obj.put("street_number", mStreetNumber == null ? "" : mStreetNumber);
			obj.put("postal_code", mPostalCode == null ? "" : mPostalCode);
		} catch (JSONException e) {
			// 数值均为有限值，不会发生
		}
		return obj.toString();
	}

	/**
	 * 解析 toString() 的输出；文本为空或不合法时返回 null
	 */
	public static KLocation valueOf(String str) {
		// Null or empty text gives null rather than a location at 0,0.
		if (str == null || str.length() == 0) {
			return null;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
		KLocation loc = new KLocation();
		// optDouble also accepts a numeric string; a missing or non-numeric value gives 0.
		loc.mLatitude = obj.optDouble("latitude", 0);
		loc.mLongitude = obj.optDouble("longitude", 0);
		// optString gives "" for a missing key, so valueOf("{}") returns a non-null location with
		// 0,0 and all strings empty.
		loc.mCountryName = obj.optString("country");
		loc.mAdminArea = obj.optString("admin_area");
		loc.mLocality = obj.optString("locality");
		loc.mSublocality = obj.optString("sublocality");
		loc.mRoute = obj.optString("route");
		loc.mStreetNumber = obj.optString("street_number");
		loc.mPostalCode = obj.optString("postal_code");
		return loc;
	}
}
