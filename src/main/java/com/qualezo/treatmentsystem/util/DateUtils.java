/*
 * Formats millisecond timestamps for display: relative phrases for recent times, and otherwise a
 * date that shows the year only when it differs from the current year. Timestamps arrive as
 * decimal strings. parseDate turns them into a Date by formatting them and parsing the result
 * again with the second-precision pattern that formatRelativeTime and formatSmartDate both pass
 * in.
 */
package com.qualezo.treatmentsystem.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * Shared by formatSmartDate: the full form is used for other years, and the month-day form
	 * without a year for the current year.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
	/**
	 * Matches the output of formatDateTime, so the format-then-parse round trip in parseDate
	 * succeeds; milliseconds are dropped along the way.
	 */
	private static String dateTimePattern="yyyy-MM-dd HH:mm:ss";


	public static String formatDateMinutes(long time) {
		// Two spaces separate the date from the time in this pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		return dateFormat.format(time);
	}



	/**
	 * 格式化时间
	 *
	 * @param dateStr
	 * @return 产生5分钟前。。。 1天前。。。 30秒前。。。
	 */
	public static String formatRelativeTime(String dateStr) {
		// seconds holds seconds since dateStr: 45 gives "45秒前", 90 gives "1分钟前" and 7200 gives "2小时前".
		// Zero, a negative (future) difference and three or more days all fall through to
		// formatSmartDate.
		Calendar calendar = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		long today = now.get(Calendar.DAY_OF_MONTH);
		long nowMillis = now.getTimeInMillis();
		calendar.setTime(parseDate(dateStr, dateTimePattern));
		long diffMillis = nowMillis - calendar.getTimeInMillis();
		// Integer division truncates, so a time 999 ms old gives 0 seconds and is shown by
		// formatSmartDate. Days count elapsed 24-hour spans, not calendar dates: 25 hours ago
		// gives 昨天.
		long seconds = diffMillis / 1000;/** 得到时间差 */

		StringBuffer result = new StringBuffer();
		if (seconds > 0 && seconds < 60) {
			/** n秒前 */

			result.append(seconds + "秒前");
		}
		else if (seconds >= 60 && seconds < 60 * 60) {
			/** n分钟前 */
			int min = (int) (seconds / 60);
			result.append(min + "分钟前");
		} else if (seconds >= 60 * 60 && seconds < 24 * 60 * 60) {
			/** 今天，几小时前。。。 */
			int h = (int) (seconds / 3600);
			result.append(h + "小时前");
		} else if (seconds >= 24 * 60 * 60
				&& seconds < 24 * 60 * 60 * 2) {
			/** 昨天 */
			result.append("昨天");
		} else if (seconds >= 24 * 60 * 60 * 2
				&& seconds < 24 * 60 * 60 * 3) {
			/** 前天 */
			result.append("前天");
		} else if (seconds >= 24 * 60 * 60 * 3) {
			return  formatSmartDate(dateStr, dateTimePattern);

		} else {
			return formatSmartDate(dateStr, dateTimePattern);
		}

		return result.toString();
	}

	/**
	 * 把毫秒时间戳字符串按指定格式解析为日期
	 */
	public static Date parseDate(String date, String pattern) {
		Date serverDate = null;


		if (!TextUtils.isEmpty(date)) {

			DateFormat formatter = new SimpleDateFormat(pattern) ;
			try {
				// The string must hold a decimal millisecond count for Long.valueOf; null or empty
				// input skips this block and returns null.
				String d = formatDateTime(Long.valueOf(date));
				serverDate = formatter.parse(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		return serverDate;
	}

	/**
	 * 格式化时间戳
	 *
	 * @return yyyy-MM-dd HH:mm:ss 格式的字符串
	 */
	public static String formatDateTime(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(time);
	}


	/**
	 * 根据是否同年智能展示日期
	 */
	public static String formatSmartDate(String date, String pattern) {
		Date serverDate = parseDate(date, pattern);
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);

		now.setTime(serverDate);
		if (now.get(Calendar.YEAR) == currentYear) {
			return shortDateTimeFormat.format(serverDate);
		} else {
			return dateTimeFormat.format(serverDate);
		}
	}


}
