/* Stand-in for the KingMob app-recommendation (ad) SDK (com.drarivik.kingmob): shows no recommendations and contacts no server. */
package com.drarivik.kingmob.bean;

/**
 * A recommended app and its download state.
 * status: 140 idle, 141 pending, 142 apk downloaded, 143 installed, 144 upgradable.
 */
public class AppInfo {

	public String name;
	public String packageName;
	public int versionCode;
	public String downloadUrl;
	public int status = 140;
	public int progress;
	public boolean downloading;

	public AppInfo() {
	}
}
