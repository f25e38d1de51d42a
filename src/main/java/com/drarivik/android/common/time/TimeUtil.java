/*
 * Formats epoch-millisecond timestamps for display as a Chinese weekday name, a date in a given
 * pattern, or a relative "minutes/hours ago" label, and builds Date values for a clock time today
 * or tomorrow. The relative formatter calls format2String(long, String) and todayTimeMillis to
 * decide whether a timestamp falls on the current day. All results use the default locale and time
 * zone.
 */
package com.drarivik.android.common.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

  /**
   * 毫秒转换为星期
   */
  public static String day2Week(long mTime) {
    // Formatting and reparsing as "yyyy-MM-dd" moves the instant to local midnight of the same day
    // before the weekday is taken.
    String mStr = format2String(mTime, "yyyy-MM-dd");
    SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat formatD = new SimpleDateFormat("E");
    String ret_str = "";
    try {
      Date date = formatYMD.parse(mStr);
      ret_str = formatD.format(date);
      // The branches match only English abbreviations from "E"; under another default locale none
      // match and formatD's own output is returned.
      if (ret_str.startsWith("Mon")) {
        ret_str = "星期一";
      } else if (ret_str.startsWith("Tue")) {
        ret_str = "星期二";
      } else if (ret_str.startsWith("Wed")) {
        ret_str = "星期三";
      } else if (ret_str.startsWith("Thu")) {
        ret_str = "星期四";
      } else if (ret_str.startsWith("Fri")) {
        ret_str = "星期五";
      } else if (ret_str.startsWith("Sat")) {
        ret_str = "星期六";
      } else if (ret_str.startsWith("Sun")) {
        ret_str = "星期天";
      }
    } catch (Exception e) {
      // If parsing fails, the empty string set above is returned.
      e.printStackTrace();
    }
    return ret_str;
  }

  /**
   * 毫秒转换为规定格式的字符串,
   */
  public static String format2String(long time, String format) {
    java.util.Date date = new java.util.Date(time);
    SimpleDateFormat df = new SimpleDateFormat(format);
    return df.format(date);
  }

  /**
   * 毫秒转换为用户的期望，<br>
   * 1：1小时內的，格式为 xx分钟前；<br>
   * 2：3小时內的，格式为 xx小时前；<br>
   * 3：超过3小时且在今天的，格式为 HH:mm <br>
   * 4: 其他的，格式为 MM-dd HH:mm <br>
   */
  public static String format2String(long time) {
    long currentTime = System.currentTimeMillis();
    // A future timestamp gives a negative difference and lands in the first branch.
    long diff_time = (currentTime - time) / (1000);
    String _diff_time = "";
    if (diff_time < 60) {
      _diff_time = "1分钟内";
    } else if (diff_time < 3600) {
      _diff_time = (diff_time / 60) + "分钟前";
    } else if (diff_time < 10800) {
      // Integer division truncates; for example, 7300 seconds gives 7300 / 3600 = 2, so "2小时前".
      _diff_time = (diff_time / 3600) + "小时前";
    } else if ((time > todayTimeMillis(0, 0, 0).getTime())
        && time < todayTimeMillis(23, 59, 59).getTime()) {
      // The bounds keep the current millisecond field, and both comparisons are strict.
      _diff_time = format2String(time, "HH:mm");
    } else {
      _diff_time = format2String(time, "MM-dd HH:mm");
    }
    return _diff_time;
  }

  /**
   * 返回今天指定时刻的Date
   */
  public static Date todayTimeMillis(int hour, int minute, int second) {
    Date date = new Date(System.currentTimeMillis());
    // The deprecated setters use the local time zone and leave the current instant's milliseconds
    // in place.
    date.setHours(hour);
    date.setMinutes(minute);
    date.setSeconds(second);
    return date;
  }

  /**
   * 返回明天指定时刻的Date
   */
  public static Date tomorrowMoreTimeMillis(int hour, int minute, int second) {
    // Adds a fixed 24 hours, not a calendar day.
    Date date = new Date(System.currentTimeMillis() + (60 * 60 * 24 * 1000));
    date.setHours(hour);
    date.setMinutes(minute);
    date.setSeconds(second);
    return date;
  }
}
