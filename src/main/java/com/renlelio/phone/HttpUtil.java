/*
 * Sends one GET with the given parameters and returns the body as text. Every failure becomes
 * null, so a caller needs only a null check.
 */
package com.renlelio.phone;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class HttpUtil {

	/**
	 * method public
	 * 
	 * @Description: 以GET方式向服务端发送请求，参数值按原样拼接
	 * @param context
	 * @param url
	 * @param params
	 * @return 服务端响应（去掉末尾换行），网络异常、非200响应或响应为空时返回null
	 */
	static String sendGet(Context context, String url, Map<String, String> params) {
		// Pairs follow the map's iteration order: the first goes after "?" and the rest after "&".
		// With no params nothing is added, and url is used as given.
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(param.getKey())
					.append("=").append(param.getValue());
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + query).openConnection();
			// Any status but 200, such as 404, returns null before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.v("HttpUtil", "Response code: " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int len; (len = is.read(buffer)) != -1;) {
				bout.write(buffer, 0, len);
			}
			is.close();
			// Only a trailing run of CR and LF is removed, so "retCode=1\r\n" becomes "retCode=1",
			// while inner line breaks stay.
			String body = bout.toString("UTF-8").replaceAll("[\r\n]+$", "");
			return body.equals("") ? null : body;
		} catch (IOException e) {
			Log.v("HttpUtil", e.toString());
			return null;
		} finally {
			// This runs on every return, including the early ones.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
