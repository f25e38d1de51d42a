/*
 * Shows the About screen: onCreate sets the act_about layout and title, initCtrls looks up the
 * version TextView and wires a back button to onBackPressed, and initData then writes the app's
 * version name from AppInfo into that view.
 */
package com.drarivik.zhuhai.k8.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarivik.android.common.application.AppInfo;
import com.drarivik.zhuhai.k8.R;

public class AboutAct extends BaseActivity {

	private TextView mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		setTitle("关于");

		initCtrls();
		// Must follow initCtrls, which assigns mVersion before initData writes to it.
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initCtrls() {
		mVersion = (TextView) findViewById(R.id.version_num);

		setLeftBtnOfTitle("返回", R.drawable.xbg_btn_back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AboutAct.this.onBackPressed();
					}
				});
	}

	private void initData() {
		String version = AppInfo.getInstance(AboutAct.this).versionName();
		mVersion.setText(version.toString());
	}
}
