/*
 * Looks up the window manager and its default display from a Context, returning null instead of
 * throwing when the window service is unavailable.
 */
package com.drarivik.zhuhai.k8.media.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class WindowManagerHelper {

	public static WindowManager getWindowManager(final Context context) {
		final Object service = context.getSystemService(Context.WINDOW_SERVICE);
		if (service == null)
			return null;

		return (WindowManager)service;
	}
	
	public static Display getDefaultDisplay(final Context context) {
		final WindowManager wm = getWindowManager(context);
		// A null window manager gives a null display.
		return (wm == null) ? null : wm.getDefaultDisplay();
	}
	
	public static final String TAG = WindowManagerHelper.class.getName();

}
