/*
 * Sends form-encoded POST requests to an address resolved by Url. Send and GetImage block the
 * caller and use 15s connect and 30s read timeouts. The instance Post runs Send on a new thread
 * and hands the reply to the NetCallBacks on the Activity's UI thread, so the callback gets text,
 * never an exception.
 */
package com.quadano.zk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 向服务器POST数据，结果回调到UI线程 */
public class Net {
	public static final String HOST = "https://api.mall-app.example";
	private Activity activity;
	private NetCallBacks callBacks;

	// 在onCreate之前创建，只保存引用
	public Net(Activity activity, NetCallBacks callBacks) {
		this.activity = activity;
		this.callBacks = callBacks;
	}

	/** 是否有网络 */
	public boolean Available() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 提交到默认接口 */
	public void Post(String body, int sign) {
		Post("/ser/api/$data.html", body, sign);
	}

	/** 后台提交body，返回文本（失败为""）交给uiNetReturnData */
	public void Post(final String url, final String body, final int sign) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text;
				try {
					// Any exception, including the IOException getInputStream throws for an HTTP
					// error status, becomes an empty string.
					text = Send(url, body);
				} catch (Exception e) {
					text = "";
				}
				final String data = text;
				// sign is passed back unchanged so one callback can tell its requests apart.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBacks.uiNetReturnData(url, data, sign);
					}
				});
			}
		}).start();
	}

	/** 服务器地址（系统属性sfd.server），路径接在后面；本站的完整地址换成设置的服务器 */
	public static String Url(String url) {
		// Trailing slashes are stripped from the server, so a leading-slash path is joined with
		// exactly one slash. A full URL under HOST/ is moved onto the configured server; any other
		// full URL passes through unchanged.
		String server = System.getProperty("sfd.server", HOST).replaceAll("/+$", "");
		if (url.startsWith(HOST + "/"))
			return server + url.substring(HOST.length());
		return url.startsWith("/") ? server + url : url;
	}

	/** 同步POST表单，返回应答文本 */
	public static String Send(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(Url(url)).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Each chunk is collected before decoding the whole reply as UTF-8, so characters
			// split across chunks stay intact.
			for (int n; (n = in.read(b)) > 0; )
				buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** 同步下载图片，失败为null */
	public static Bitmap GetImage(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Url(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			try {
				return BitmapFactory.decodeStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
