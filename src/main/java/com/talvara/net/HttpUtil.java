/*
 * Builds GET requests against the server_url string resource and returns each raw response body as
 * text. activeUser reports the device fields held in Constants plus the installed versionCode, and
 * getTodayWeather fetches the weather. Both go through get, which blocks until the whole body is
 * read, so they belong off the main thread. Parsing is left to callers, helped by jsonGetString.
 */
package com.talvara.net;

import android.content.Context;

import com.talvara.sflashlight.R;
import com.talvara.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** 与服务器通信，地址取自资源 server_url */
public class HttpUtil {

	// 上报手机信息和版本号，返回服务器的开关和更新信息
	public static String activeUser(Context context) throws Exception {
		int versionCode = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionCode;
		// Null fields become empty values, e.g. a null imei gives "&imei=&" in the query.
		String query = "androidid=" + encode(Constants.androidid)
				+ "&serialNo=" + encode(Constants.serialNo)
				+ "&imei=" + encode(Constants.imei)
				+ "&imsi=" + encode(Constants.imsi)
				+ "&mac=" + encode(Constants.mac)
				+ "&network=" + encode(Constants.network)
				+ "&mobilenum=" + encode(Constants.mobilenum)
				+ "&device=" + encode(Constants.device)
				+ "&versionCode=" + versionCode;
		// Paths are appended with no separator, so server_url has to end with a slash.
		return get(context.getString(R.string.server_url) + "activeUser?" + query);
	}

	// 今天的天气
	public static String getTodayWeather(Context context) throws Exception {
		return get(context.getString(R.string.server_url) + "weather");
	}

	// 取键的字符串值，没有这个键时返回 null
	public static String jsonGetString(JSONObject json, String key) {
		return json.optString(key, null);
	}

	private static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	private static String get(String address) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		// Allows 5 s to connect and 5 s between reads, so a server that does not answer makes the
		// call fail instead of hanging.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		// Throws for error status codes (400 and up), so only a successful reply's body is
		// returned.
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
			conn.disconnect();
		}
	}
}
