package com.qualezo.treatmentsystem.util;

import java.util.regex.Pattern;

public final class PhoneUtils {

	//手机号码是否有效
	public static  boolean isValidPhone(String phone) {
		// The whole string must match: an optional +digits prefix, then 11 digits starting 13 to
		// 19, such as 13812345678.
		String regex="(\\+\\d+)?1[3-9]\\d{9}$";
		return Pattern.matches(regex,phone);
	}
}
