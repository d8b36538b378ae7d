/*
 * Small helpers: hex text to bytes, a mobile-number format check, and an icon toast built through
 * TipsToast.
 */
package com.zalnolio.base;

import android.app.Activity;
import android.widget.Toast;

import com.zalnolio.widget.TipsToast;

/** 常用方法 */
public class M {
	/** 十六进制文本转字节（忽略空白） */
	public byte[] getHexBytes(String hex) {
		// An odd last digit is dropped, and a non-hex pair throws NumberFormatException; for
		// example, "0a ff" gives the bytes 10 and -1.
		String s = hex.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/** 11位、以1开头的手机号 */
	public boolean isMobile(String mobile) {
		return mobile != null && mobile.matches("1\\d{10}");
	}

	/** 带图标的提示 */
	public void showTips(Activity activity, int iconRes, String msg) {
		TipsToast.makeText(activity, iconRes, msg, Toast.LENGTH_SHORT).show();
	}
}
