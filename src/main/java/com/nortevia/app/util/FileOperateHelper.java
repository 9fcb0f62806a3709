/*
 * Reads text from a file path, a Reader or an InputStream into one String, appending a newline
 * after every line. All three entry points end in read().
 */
package com.nortevia.app.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * 文件操作类。<br/>
 */
public class FileOperateHelper {
	public static String tag = "FileOperateHelper";

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// 读取文件操作
	// ////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 读取文件。<br/>
	 */
	public static String readFile(String filePath) {
		String fileContent = null;
		File file = new File(filePath);

		try {
			// A missing file only logs its path and returns null. Other I/O errors surface inside
			// read(), which returns whatever text it has gathered so far instead of null.
			fileContent = read(new FileReader(file));
		} catch (FileNotFoundException e) {
			Log.i(tag, "文件路径未找到：" + filePath);
		}

		return fileContent;
	}

	/**
	 * 读取流信息
	 */
	public static String read(Reader reader) {
		// Lines are rejoined with "\n", so "\r\n" endings are normalised and a final newline is
		// always added: "a\r\nb" becomes "a\nb\n". Empty input gives "".
		StringBuffer fileContent = new StringBuffer(); // 文件内容字符串
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				fileContent.append(line); // 读取一行
				fileContent.append("\n"); // 换行
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the BufferedReader also closes the Reader passed in, so callers must not
				// reuse it.
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fileContent.toString();
	}

	/**
	 * 读取流信息
	 */
	public static String readInputStream(InputStream is) {
		// No charset is given, so bytes are decoded with the platform default charset.
		InputStreamReader isReader = new InputStreamReader(is);
		return read(isReader);
	}
}
