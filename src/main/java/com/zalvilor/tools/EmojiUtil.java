package com.zalvilor.tools;

/**
 * Emoji are the characters outside the Basic Multilingual Plane (surrogate pairs), the symbol and
 * dingbat blocks, and the joiner and variation selector that build emoji sequences. filterEmoji
 * drops exactly what containsEmoji finds.
 */
public class EmojiUtil {

	public static boolean containsEmoji(String source) {
		for (int i = 0; i < source.length(); i++) {
			if (isEmoji(source.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static String filterEmoji(String source) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (!isEmoji(ch)) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static boolean isEmoji(char ch) {
		return Character.isSurrogate(ch) || (ch >= 0x2600 && ch <= 0x27BF)
				|| (ch >= 0x2B00 && ch <= 0x2BFF) || ch == 0x200D
				|| (ch >= 0xFE00 && ch <= 0xFE0F);
	}
}
