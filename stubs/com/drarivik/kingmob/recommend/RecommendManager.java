/* Stand-in for the KingMob app-recommendation (ad) SDK (com.drarivik.kingmob): its recommended-apps page is the
 * app's own list screen (ui.RecommendAppListAct, which loads the app server's list); it contacts no server itself. */
package com.drarivik.kingmob.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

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
	 * Opens the recommended-apps page: the host app's list screen.
	 */
	public void showRecommendApps(Activity activity) {
		activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + ".ui.RecommendAppListAct"));
	}

	/**
	 * Would stop the SDK's downloads and services; the stand-in runs none.
	 */
	public void exitKingMob(Context context) {
	}
}
