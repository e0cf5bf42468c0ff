package com.ralrizo.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String formatString(Date date, String pattern) {
		// A new formatter on each call, since SimpleDateFormat is not safe to share between
		// threads.
		return new SimpleDateFormat(pattern).format(date);
	}
}
