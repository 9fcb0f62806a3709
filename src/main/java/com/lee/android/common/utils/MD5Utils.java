package com.lee.android.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 */
public class MD5Utils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 of the UTF-8 bytes of str as 32 lower-case hex digits, e.g. "" gives
	 * "d41d8cd98f00b204e9800998ecf8427e". A null str is digested as the text "null".
	 */
	public static String getMD5String(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(String.valueOf(str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
				sb.append(HEX_DIGITS[b & 0x0f]);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

}
