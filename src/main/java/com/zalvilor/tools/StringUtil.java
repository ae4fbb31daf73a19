package com.zalvilor.tools;

import android.text.TextUtils;

import java.util.Locale;

public class StringUtil {

	private static StringUtil instance;

	public static synchronized StringUtil getInstance() {
		if (instance == null) {
			instance = new StringUtil();
		}
		return instance;
	}

	/**
	 * The market follows the code's suffix: "600000.sh" and "000001.sz" give 1 (A share), "00700.hk"
	 * gives 2 (Hong Kong), anything else 0.
	 */
	public int checkStockType(String code) {
		if (TextUtils.isEmpty(code)) {
			return 0;
		}
		String lower = code.toLowerCase(Locale.US);
		if (lower.endsWith(".sh") || lower.endsWith(".sz")) {
			return 1;
		}
		if (lower.endsWith(".hk")) {
			return 2;
		}
		return 0;
	}

	/**
	 * Returns the message to show, or null when the number is a mainland mobile number (11 digits
	 * starting with 1).
	 */
	public String checkPhoneFormat(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return "手机号不能为空";
		}
		if (!phone.matches("1\\d{10}")) {
			return "手机号格式不正确";
		}
		return null;
	}

	/**
	 * Returns the message to show, or null when the password has 6 to 16 characters. Callers put
	 * "旧" or "新" in front of the message.
	 */
	public String checkPassWordFormat(String passwd) {
		if (TextUtils.isEmpty(passwd)) {
			return "密码不能为空";
		}
		if (passwd.length() < 6 || passwd.length() > 16) {
			return "密码长度应为6-16位";
		}
		return null;
	}

	/**
	 * Undoes JavaScript's escape(): "%uXXXX" and "%XX" become the character with that code. An
	 * incomplete escape stays as it is.
	 */
	public String unescape(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			if (ch == '%') {
				boolean unicode = i + 1 < src.length() && src.charAt(i + 1) == 'u';
				int start = unicode ? i + 2 : i + 1;
				int end = start + (unicode ? 4 : 2);
				try {
					sb.append((char) Integer.parseInt(src.substring(start, end), 16));
					i = end - 1;
					continue;
				} catch (Exception e) {
					// 不完整的转义按原样保留
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Compares dot-separated version numbers: 1 when version1 is newer, -1 when older, 0 when equal.
	 * A missing part or version counts as 0, e.g. "1.2" equals "1.2.0" and is newer than null.
	 */
	public static int versionCompare(String version1, String version2) {
		String[] v1 = String.valueOf(version1).split("\\.");
		String[] v2 = String.valueOf(version2).split("\\.");
		for (int i = 0; i < Math.max(v1.length, v2.length); i++) {
			int n1 = i < v1.length ? versionPart(v1[i]) : 0;
			int n2 = i < v2.length ? versionPart(v2[i]) : 0;
			if (n1 != n2) {
				return n1 > n2 ? 1 : -1;
			}
		}
		return 0;
	}

	private static int versionPart(String part) {
		String digits = part.replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
