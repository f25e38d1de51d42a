/*
 * Turns a numeric result code into a short Chinese toast: -1, 1, 2, 1001, 1006 and 65535 each have
 * a message. A null context, or any other code, shows nothing.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.widget.Toast;

public class ToastShowView {
	
	public static void show(Context context, int ret_code){
		if (null != context) {
			if (ret_code == -1) {
				//网络错误
				Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
			} else if (ret_code == 1) {
				//PARAM 错误
				Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
			} else if (ret_code == 2) {
				//不允许
				Toast.makeText(context, "不允许操作", Toast.LENGTH_SHORT).show();
			} else if (ret_code == 1001) {
				//无效session
				Toast.makeText(context, "无效的session", Toast.LENGTH_SHORT).show();
			} else if (ret_code == 1006) {
				//登录异常
				Toast.makeText(context, "登录异常", Toast.LENGTH_SHORT).show();
			} else if (ret_code == 65535) {
				//未知错误
				Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
