/*
 * Turns a program's start time and its distance from now into a short Chinese label. Under an hour
 * away it gives relative minutes. Further off it gives a clock time, with tomorrow or weekday
 * context when needed. When the distance is not positive it gives a finished or on-air label.
 * playing2String follows the same branches and only appends a broadcast suffix to the upcoming
 * cases.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.android.common.time.TimeUtil;

public class TimeTool {
	public static String playtime2String(long btime, long diff_time) {
		String _diff_time = null;
		if (diff_time > 0) {
			// The thresholds 60 and 3600 treat diff_time as seconds, so anything under a minute
			// still reads as 1 minute, and 150 reads as 2 because 150/60 truncates.
			if (diff_time < 60l) {
				_diff_time = 1 + "分钟后";
			} else if (diff_time < 3600l) {
				_diff_time = (diff_time / 60l) + "分钟后";
			} else {
				// The three tests against the 23:59:59 cut-offs cover every btime between them, so
				// one branch always assigns the label.
				if (btime <= TimeUtil.todayTimeMillis(23, 59, 59).getTime()) {
					_diff_time = TimeUtil.format2String(btime, "HH:mm");
				} else if (btime > TimeUtil.todayTimeMillis(23, 59, 59)
						.getTime()
						&& btime <= TimeUtil.tomorrowMoreTimeMillis(23, 59, 59)
								.getTime()) {
					_diff_time = "明天 " + TimeUtil.format2String(btime, "HH:mm");
				} else if (btime > TimeUtil.tomorrowMoreTimeMillis(23, 59, 59)
						.getTime()) {
					_diff_time = TimeUtil.day2Week(btime) + " "
							+ TimeUtil.format2String(btime, "HH:mm");
				}
			}
		} else {
			// With no time left, a non-positive btime picks the finished label over the on-air
			// one.
			if (btime <= 0) {
				_diff_time = "已经播完";
			} else {
				_diff_time = "正在播出";
			}
		}
		return _diff_time;
	}
	
	public static String playing2String(long btime, long diff_time) {
		String _diff_time = null;
		if (diff_time > 0) {
			if (diff_time < 60l) {
				_diff_time = 1 + "分钟后播出";
			} else if (diff_time < 3600l) {
				_diff_time = (diff_time / 60l) + "分钟后播出";
			} else {
				if (btime <= TimeUtil.todayTimeMillis(23, 59, 59).getTime()) {
					_diff_time = TimeUtil.format2String(btime, "HH:mm") + "播出";
				} else if (btime > TimeUtil.todayTimeMillis(23, 59, 59)
						.getTime()
						&& btime <= TimeUtil.tomorrowMoreTimeMillis(23, 59, 59)
								.getTime()) {
					_diff_time = "明天 " + TimeUtil.format2String(btime, "HH:mm") + "播出";
				} else if (btime > TimeUtil.tomorrowMoreTimeMillis(23, 59, 59)
						.getTime()) {
					_diff_time = TimeUtil.day2Week(btime) + " "
							+ TimeUtil.format2String(btime, "HH:mm") + "播出";
				}
			}
		} else {
			if (btime <= 0) {
				_diff_time = "已经播完";
			} else {
				_diff_time = "正在播出";
			}
		}
		return _diff_time;
	}
}
