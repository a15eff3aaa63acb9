/*
 * Sends GET requests and reads whole streams into byte arrays; readAll is also used by
 * HttpPostUtil.
 */
package com.welriza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** HTTP GET请求 */
public class HttpUtil {

	/**
	 * 发送GET请求，返回应答文本；请求失败时返回"网络异常！"。url中的空格、中文等字符在发送前进行编码，
	 * 已经编码的部分不变。
	 */
	public static String queryStringForGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(encode(url))
					.openConnection();
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			return "网络异常！";
		}
	}

	private static String encode(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
			int c = url.codePointAt(i);
			// Printable ASCII other than space and the listed characters passes through, including
			// '%', so existing escapes stay. Everything else is UTF-8 percent-encoded: e.g. "a b"
			// becomes "a%20b" because URLEncoder's "+" is replaced, and a CJK character becomes
			// three %XX triplets.
			if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append((char) c);
			} else {
				sb.append(URLEncoder.encode(new String(Character.toChars(c)),
						"UTF-8").replace("+", "%20"));
			}
		}
		return sb.toString();
	}

	/** 读完输入流并关闭 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
