/*
 * Swallows the Back key on key down and key up, and the Menu key on key up, by returning false;
 * all other keys go to BaseActivity.
 */
package com.drarivik.zhuhai.k8.ui;

import android.view.KeyEvent;

public class TabChildActivity extends BaseActivity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 屏蔽按键，使按键无效
			return false;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
			return false;

		return super.onKeyUp(keyCode, event);
	}

}
