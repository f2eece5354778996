/*
 * Sends form-encoded POST requests to the host and port in the SDK's NetConfig, on a new thread
 * for each request. Each public call URL-encodes its fields, and post() writes them and reads the
 * body when the status is 200. It then posts exactly one callback to the main thread: onSucceed
 * with the body, or onFail with the status code, or with -1 when the request threw.
 */
package com.example.tophome_android.xlink.http;

import com.example.tophome_android.base.myApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import io.xlink.wifi.sdk.config.NetConfig;

/** The cloud's account API over HTTP; results reach the listener on the main thread. */
public class HttpAgent {
	private static HttpAgent instance;

	public static synchronized HttpAgent getInstance() {
		if (instance == null) {
			instance = new HttpAgent();
		}
		return instance;
	}

	public void getAppId(String uid, String pwd, PacketListener listener) {
		post("/user/appid", "uid=" + encode(uid) + "&pwd=" + encode(pwd), listener);
	}

	public void onRegister(String uid, String name, String pwd, PacketListener listener) {
		post("/user/register", "uid=" + encode(uid) + "&name=" + encode(name) + "&pwd=" + encode(pwd), listener);
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty value, and an encoding failure also yields "".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private void post(final String path, final String form, final PacketListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = -1;
				String body = null;
				try {
					URL url = new URL("http", NetConfig.host, NetConfig.httpPort, path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Five-second connect and read limits; exceeding either throws and reports -1.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.getBytes(StandardCharsets.UTF_8));
					out.close();
					code = conn.getResponseCode();
					// Only 200 counts as success; any other code, even another 2xx, reaches onFail
					// with that code.
					if (code == 200) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) > 0) {
							bytes.write(buf, 0, n);
						}
						in.close();
						body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
					}
					conn.disconnect();
				} catch (Exception e) {
					// Any exception, even while reading a 200 body, leaves body null and reports
					// -1.
					code = -1;
				}
				final int status = code;
				final String result = body;
				// The listener runs on the main thread, so it may update views directly.
				myApplication.postToMainThread(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onSucceed(result);
						} else {
							listener.onFail(status);
						}
					}
				});
			}
		}).start();
	}
}
