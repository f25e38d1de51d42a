/* Stand-in for the KingMob app-recommendation (ad) SDK (com.drarivik.kingmob): shows no recommendations and contacts no server. */
package com.drarivik.kingmob.recommend;

import android.app.Activity;
import android.content.Context;

public class RecommendManager {

	private static RecommendManager sInstance;

	private RecommendManager() {
	}

	public static synchronized RecommendManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RecommendManager();
		}
		return sInstance;
	}

	/**
	 * Would open the SDK's recommended-apps page; the stand-in has none to show.
	 */
	public void showRecommendApps(Activity activity) {
	}

	/**
	 * Would stop the SDK's downloads and services; the stand-in runs none.
	 */
	public void exitKingMob(Context context) {
	}
}
