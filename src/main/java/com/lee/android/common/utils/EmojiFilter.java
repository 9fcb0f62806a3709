package com.lee.android.common.utils;

/**
 * 表情过滤：finds emoji in user text, which the server cannot store.
 */
public class EmojiFilter {

	/**
	 * true when source holds at least one emoji; false for null or "".
	 */
	public static boolean containsEmoji(String source) {
		if (source == null) {
			return false;
		}
		int i = 0;
		while (i < source.length()) {
			int codePoint = source.codePointAt(i);
			if (isEmoji(codePoint)) {
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}

	/**
	 * Everything outside the basic plane (where the picture emoji are), the technical, misc
	 * symbol, dingbat and arrow-symbol blocks, and the emoji selectors and joiners. Punctuation,
	 * shapes and circled numbers that Chinese text uses (■, ①) are not emoji.
	 */
	private static boolean isEmoji(int codePoint) {
		return codePoint >= 0x10000
				|| (codePoint >= 0x2300 && codePoint <= 0x23FF)
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF)
				|| (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
				|| codePoint == 0x200D || codePoint == 0x20E3
				|| codePoint == 0x3030 || codePoint == 0x303D
				|| codePoint == 0x3297 || codePoint == 0x3299
				|| (codePoint >= 0xFE00 && codePoint <= 0xFE0F);
	}

}
