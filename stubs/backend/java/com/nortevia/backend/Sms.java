/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SMS (and voice call) gateway of the backend replacement: it sends nothing. Each code it makes
 * is printed on the console and kept, so a test reads it with {@link Backend#smsCode(String)}.
 * A code is good for {@link #VALID_SECONDS} and for the purpose it was made for (REGISTER,
 * FORGOT, ALTER, CHANGE_OLD, CHANGE_NEW); checking it does not use it up, using it does.
 */
public class Sms {

	public static final int VALID_SECONDS = 30 * 60;

	/** A code sent. */
	public static class Code {
		public final String mobile;
		public final String purpose;
		public final String code;
		public final String channel;
		public final long time;
		public boolean used;

		Code(String mobile, String purpose, String code, String channel, long time) {
			this.mobile = mobile;
			this.purpose = purpose;
			this.code = code;
			this.channel = channel;
			this.time = time;
		}

		@Override
		public String toString() {
			return channel + " " + mobile + " " + purpose + " " + code;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final List<Code> sent = new ArrayList<Code>();
	/** The last code of each phone number and purpose: "mobile/purpose" → code. */
	private final Map<String, Code> last = new LinkedHashMap<String, Code>();

	/** Makes, "sends" and keeps a 6-digit code. */
	public synchronized Code send(String mobile, String purpose, String channel) {
		String code = String.format("%06d", random.nextInt(1000000));
		Code c = new Code(mobile, purpose, code, channel, Store.now());
		sent.add(c);
		last.put(mobile + "/" + purpose, c);
		System.out.println("[backend sms] " + channel + " to " + mobile + " (" + purpose + "): 您的验证码是 " + code + "，30分钟内有效。");
		return c;
	}

	/** Whether the code is the last one made for the number and purpose, still valid and not used. */
	public synchronized boolean check(String mobile, String purpose, String code) {
		Code c = last.get(mobile + "/" + purpose);
		return c != null && !c.used && c.code.equals(code) && Store.now() - c.time <= VALID_SECONDS;
	}

	/** Checks the code and uses it up. */
	public synchronized boolean use(String mobile, String purpose, String code) {
		if (!check(mobile, purpose, code)) {
			return false;
		}
		last.get(mobile + "/" + purpose).used = true;
		return true;
	}

	private final Map<String, Long> verified = new LinkedHashMap<String, Long>();

	/** Uses the code up and remembers that the number passed this purpose's check (for a next step). */
	public synchronized boolean verify(String mobile, String purpose, String code) {
		if (!use(mobile, purpose, code)) {
			return false;
		}
		verified.put(mobile + "/" + purpose, Store.now());
		return true;
	}

	/** Whether the number passed the check of the purpose in the last 30 minutes; forgets it. */
	public synchronized boolean takeVerified(String mobile, String purpose) {
		Long t = verified.remove(mobile + "/" + purpose);
		return t != null && Store.now() - t <= VALID_SECONDS;
	}

	/** Whether the number passed the check of the purpose in the last 30 minutes. */
	public synchronized boolean isVerified(String mobile, String purpose) {
		Long t = verified.get(mobile + "/" + purpose);
		return t != null && Store.now() - t <= VALID_SECONDS;
	}

	/** The last code sent to a number (any purpose), or null. */
	public synchronized String lastCode(String mobile) {
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).mobile.equals(mobile)) {
				return sent.get(i).code;
			}
		}
		return null;
	}

	/** Every code sent, oldest first. */
	public synchronized List<Code> sent() {
		return new ArrayList<Code>(sent);
	}
}
