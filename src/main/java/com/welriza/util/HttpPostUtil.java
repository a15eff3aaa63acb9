/*
 * Builds and sends a multipart/form-data POST. Parameters are collected first, then send writes
 * all text parts, then all file parts, then the closing boundary, and returns the whole response
 * body. Insertion-ordered maps keep parts in the order they were added, and adding a name twice
 * replaces its earlier value.
 */
package com.welriza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** 以multipart/form-data方式发送文本和文件参数的POST请求 */
public class HttpPostUtil {
	private final String url;
	/**
	 * Fixed at construction from the current time, so every part of one request uses the same
	 * boundary.
	 */
	private final String boundary = "----smarthn" + System.currentTimeMillis();
	private final Map<String, String> textParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public HttpPostUtil(String url) {
		this.url = url;
	}

	public void addTextParameter(String name, String value) {
		textParams.put(name, value);
	}

	public void addFileParameter(String name, File file) {
		fileParams.put(name, file);
	}

	/** 发送请求，返回应答内容；文件读取失败或服务返回错误时抛出异常 */
	public byte[] send() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, String> param : textParams.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
					+ param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n")
					.getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> param : fileParams.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
					+ param.getKey() + "\"; filename=\"" + param.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes("UTF-8"));
			// The whole file is read into memory before it is written.
			out.write(HttpUtil.readAll(new FileInputStream(param.getValue())));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws when the response stream of an error status is read, so server
		// errors surface as IOException here.
		return HttpUtil.readAll(conn.getInputStream());
	}
}
