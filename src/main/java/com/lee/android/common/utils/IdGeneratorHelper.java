package com.lee.android.common.utils;

import java.net.InetAddress;

/**
 * The parts of an identifier made by CUIDHexGenerator: the host address, the start time of this
 * process, the current time split in a high and a low part, and a counter. Each part is written
 * as fixed-width hex by format, 8 digits for an int and 4 for a short, 32 digits in all.
 */
public class IdGeneratorHelper {

	private static final int IP;

	/**
	 * Start time of this process, shifted so that ids made in another process at the same time
	 * still differ.
	 */
	private static final int JVM = (int) (System.currentTimeMillis() >>> 8);

	private static short counter = (short) 0;

	static {
		int ipadd;
		try {
			ipadd = toInt(InetAddress.getLocalHost().getAddress());
		} catch (Exception e) {
			ipadd = 0;
		}
		IP = ipadd;
	}

	/**
	 * The first four bytes of an address as an int, the first byte highest.
	 */
	private static int toInt(byte[] bytes) {
		int result = 0;
		for (int i = 0; i < 4 && i < bytes.length; i++) {
			result = (result << 8) | (bytes[i] & 0xff);
		}
		return result;
	}

	public static int getIP() {
		return IP;
	}

	public static int getJVM() {
		return JVM;
	}

	/**
	 * Counts up on every call and starts again at 0 after Short.MAX_VALUE, so ids made in the same
	 * millisecond differ.
	 */
	public static short getCount() {
		synchronized (IdGeneratorHelper.class) {
			if (counter < 0) {
				counter = 0;
			}
			return counter++;
		}
	}

	/**
	 * The high 16 bits of the current time in milliseconds.
	 */
	public static short getHiTime() {
		return (short) (System.currentTimeMillis() >>> 32);
	}

	/**
	 * The low 32 bits of the current time in milliseconds.
	 */
	public static int getLoTime() {
		return (int) System.currentTimeMillis();
	}

	/**
	 * An int as 8 hex digits, e.g. 255 gives "000000ff".
	 */
	public static String format(int intval) {
		String formatted = Integer.toHexString(intval);
		StringBuilder buf = new StringBuilder("00000000");
		buf.replace(8 - formatted.length(), 8, formatted);
		return buf.toString();
	}

	/**
	 * A short as 4 hex digits, e.g. 255 gives "00ff".
	 */
	public static String format(short shortval) {
		String formatted = Integer.toHexString(shortval & 0xffff);
		StringBuilder buf = new StringBuilder("0000");
		buf.replace(4 - formatted.length(), 4, formatted);
		return buf.toString();
	}

}
