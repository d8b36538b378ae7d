/*
 * Reads the installed app's version code and name from the package manager, falling back to -1 or
 * an empty string on any failure. It also form-encodes name/value pairs into a POST body and sends
 * it through the blocking Net.Send, returning the reply text.
 */
package com.example.try_downloadfile_progress;

import android.content.Context;

import com.quadano.zk.Net;

import org.apache.http.NameValuePair;

import java.net.URLEncoder;
import java.util.List;

/** 版本检查 */
public class Common {
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** 表单提交到版本接口，返回应答文本（失败为空） */
	public static StringBuilder post_to_server(List<NameValuePair> vps) {
		StringBuilder result = new StringBuilder();
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair p : vps) {
				if (body.length() > 0)
					body.append('&');
				// Each name and value is percent-encoded as UTF-8 and pairs are joined with '&'. A
				// null value becomes an empty value, so {a=1, b=null} gives a=1&b=.
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			result.append(Net.Send("/ser/app/$version.html", body.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
