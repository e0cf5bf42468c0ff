package com.ralrizo.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpClientUtil {

	public static Log Logger = LogFactory.getLog(HttpClientUtil.class);

	public static final int REPEAT_COUNT = 3;

	/** Connect and read timeout (ms): a server that stalls fails the call instead of holding it for ever. */
	public static final int TIMEOUT = 10000;

	public static JSONObject sendGET(String url) {
		return send("GET", url, null);
	}

	public static JSONObject sendPUT(String url, String body) {
		return send("PUT", url, body);
	}

	public static JSONObject repeatCall(String method, String url, String body) throws Exception {
		for(int i = 1; i <= REPEAT_COUNT; i++) {
			// Any method other than PUT is sent as GET, and the body goes out only with PUT.
			JSONObject result = "PUT".equals(method) ? sendPUT(url, body) : sendGET(url);
			// A reply without a true success field counts as a failed attempt, and so does the
			// failure object from send.
			if(result.optBoolean("success")) {
				return result;
			}
			Logger.warn("repeatCall " + i + "/" + REPEAT_COUNT + " :: " + method + " " + url);
			// There is no pause after the last attempt, so three failures add two seconds of sleep
			// to the calls.
			if(i < REPEAT_COUNT) {
				Thread.sleep(1000);
			}
		}
		throw new Exception(method + " " + url + " failed " + REPEAT_COUNT + " times");
	}

	/**
	 * This never throws. Every error, including a status of 400 or more, comes back as success
	 * false with a message.
	 */
	private static JSONObject send(String method, String url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) withTimeouts(new URL(url).openConnection());
			conn.setRequestMethod(method);
			if(body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try(OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = conn.getResponseCode();
			// Reading the stream of an error reply would throw, so only the status goes into the
			// message.
			if(code >= 400) {
				return failure(method, url, "HTTP " + code);
			}
			try(InputStream in = conn.getInputStream()) {
				return JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch(Exception e) {
			return failure(method, url, e.toString());
		}
	}

	public static URLConnection withTimeouts(URLConnection conn) {
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static JSONObject failure(String method, String url, String message) {
		Logger.error(method + " " + url + " :: " + message);
		JSONObject result = new JSONObject();
		result.put("success", false);
		result.put("message", message);
		return result;
	}
}
