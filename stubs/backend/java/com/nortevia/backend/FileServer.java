/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The image server ({@code /image/...}: a plain placeholder PNG, made here, for every image path in
 * the data and for the pictures users upload) and the download of the offered APK (a small file
 * made here, served with {@code Range} support).
 */
public class FileServer {

	public static final String IMAGE_CONTEXT = "/image";

	private static final Map<String, byte[]> pngs = new HashMap<String, byte[]>();
	private static final Map<String, byte[]> apks = new HashMap<String, byte[]>();

	static void register(Backend b) {
		b.prefix(IMAGE_CONTEXT + "/", new Handler() {
			@Override
			public Object handle(Req req) {
				String path = req.path.substring(IMAGE_CONTEXT.length());
				byte[] uploaded = req.store.uploads.get(path);
				if (uploaded != null) {
					boolean png = uploaded.length > 3 && uploaded[0] == (byte) 0x89 && uploaded[1] == 'P';
					return new Reply(200, png ? "image/png" : "image/jpeg", uploaded);
				}
				if (!imagePaths(req.store).contains(path)) {
					return Reply.text(404, "no such image: " + path);
				}
				return new Reply(200, "image/png", png(path)).header("Cache-Control", "max-age=3600");
			}
		});
		// The APK of the offered version: /CarServer/<version.path>, e.g. download/NorteVia-2.0.0.apk.
		b.prefix(Backend.APP_CONTEXT + "/download/", new Handler() {
			@Override
			public Object handle(Req req) {
				JSONObject v = req.store.version;
				String path = "/" + v.getString("path");
				if (!req.path.equals(path)) {
					return Reply.text(404, "no such file: " + req.path);
				}
				return ranged(req, apk(v), "application/vnd.android.package-archive");
			}
		});
	}

	/** An HTML page. */
	public static Reply html(String html) {
		return new Reply(200, "text/html; charset=UTF-8", html.getBytes(Charset.forName("UTF-8")));
	}

	// ---- images

	/** Every image path named in the data (strings starting with "/" and ending in .png/.jpg). */
	static Set<String> imagePaths(Store s) {
		Set<String> set = new LinkedHashSet<String>();
		collect(s.data, set);
		return set;
	}

	private static void collect(Object o, Set<String> set) {
		if (o instanceof JSONObject) {
			for (Object v : ((JSONObject) o).values()) {
				collect(v, set);
			}
		} else if (o instanceof JSONArray) {
			for (Object v : (JSONArray) o) {
				collect(v, set);
			}
		} else if (o instanceof String) {
			String p = (String) o;
			if (p.endsWith(".png") || p.endsWith(".jpg")) {
				set.add(p.startsWith("/") ? p : "/" + p);
			}
		}
	}

	/** The placeholder picture of a path: one colour made from the path, with a lighter frame. */
	static synchronized byte[] png(String path) {
		byte[] b = pngs.get(path);
		if (b == null) {
			int w = 320;
			int h = 240;
			if (path.startsWith("/advert/")) {
				w = 640;
				h = 200;
			} else if (path.startsWith("/brand/") || path.startsWith("/head/") || path.startsWith("/category/")
					|| path.startsWith("/maintain/") || path.startsWith("/nav/")) {
				w = 96;
				h = 96;
			}
			int hash = path.hashCode();
			// Mid-tone colours, so text over them stays readable.
			int r = 60 + (hash & 0x7f);
			int g = 60 + ((hash >> 8) & 0x7f);
			int bl = 60 + ((hash >> 16) & 0x7f);
			b = makePng(w, h, r, g, bl);
			pngs.put(path, b);
		}
		return b;
	}

	static byte[] makePng(int w, int h, int r, int g, int b) {
		try {
			byte[] raw = new byte[h * (1 + w * 3)];
			int frame = Math.max(2, Math.min(w, h) / 16);
			int i = 0;
			for (int y = 0; y < h; y++) {
				raw[i++] = 0;
				for (int x = 0; x < w; x++) {
					boolean edge = x < frame || y < frame || x >= w - frame || y >= h - frame;
					raw[i++] = (byte) (edge ? (r + 255) / 2 : r);
					raw[i++] = (byte) (edge ? (g + 255) / 2 : g);
					raw[i++] = (byte) (edge ? (b + 255) / 2 : b);
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!d.finished()) {
				z.write(buf, 0, d.deflate(buf));
			}
			d.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream dh = new DataOutputStream(ihdr);
			dh.writeInt(w);
			dh.writeInt(h);
			dh.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- the APK

	/** A small archive standing for the offered version's APK (same bytes for the same version). */
	static synchronized byte[] apk(JSONObject v) {
		String key = v.getString("path") + "#" + v.getIntValue("versionCode");
		byte[] b = apks.get(key);
		if (b == null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(out);
				ZipEntry info = new ZipEntry("META-INF/VERSION.txt");
				// A fixed time keeps the bytes the same from run to run, so a resumed download fits.
				info.setTime(1420070400000L);
				zip.putNextEntry(info);
				zip.write(("backend replacement placeholder of " + v.getString("name") + " (versionCode "
						+ v.getIntValue("versionCode") + ")\n").getBytes("UTF-8"));
				zip.closeEntry();
				ZipEntry filler = new ZipEntry("assets/filler.bin");
				filler.setTime(1420070400000L);
				zip.putNextEntry(filler);
				byte[] bytes = new byte[Math.max(1024, v.getIntValue("size"))];
				new Random(v.getIntValue("versionCode")).nextBytes(bytes);
				zip.write(bytes);
				zip.closeEntry();
				zip.close();
				b = out.toByteArray();
				apks.put(key, b);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return b;
	}

	/** The bytes, whole (200) or from the start of a {@code Range: bytes=a-[b]} (206; 416 past the end). */
	static Reply ranged(Req req, byte[] all, String type) {
		String range = req.header("Range");
		int total = all.length;
		if (range == null || !range.trim().startsWith("bytes=")) {
			return new Reply(200, type, all).header("Accept-Ranges", "bytes");
		}
		String spec = range.trim().substring(6).split(",")[0].trim();
		int dash = spec.indexOf('-');
		long from;
		long to;
		try {
			if (dash == 0) {
				// bytes=-n: the last n bytes.
				long n = Long.parseLong(spec.substring(1));
				from = Math.max(0, total - n);
				to = total - 1;
			} else {
				from = Long.parseLong(spec.substring(0, dash));
				String t = spec.substring(dash + 1);
				to = t.length() == 0 ? total - 1 : Math.min(total - 1, Long.parseLong(t));
			}
		} catch (NumberFormatException e) {
			return new Reply(200, type, all).header("Accept-Ranges", "bytes");
		}
		if (from >= total || from > to) {
			return new Reply(416, type, new byte[0]).header("Content-Range", "bytes */" + total);
		}
		byte[] part = new byte[(int) (to - from + 1)];
		System.arraycopy(all, (int) from, part, 0, part.length);
		return new Reply(206, type, part).header("Accept-Ranges", "bytes")
				.header("Content-Range", "bytes " + from + "-" + to + "/" + total);
	}
}
