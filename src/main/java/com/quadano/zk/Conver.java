/*
 * Holds app-wide static state and date, image and hex helpers. The week, month and year methods
 * write their range into STIME and ETIME as yyyy-MM-dd strings instead of returning it, so callers
 * read those fields afterwards.
 */
package com.quadano.zk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.quadano.zk.model.deviceBox;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/** 转换工具及全局数据 */
public class Conver {
	/** 设备识别号 */
	public static String SBH = "";
	/** 查询的开始、结束日期（yyyy-MM-dd） */
	public static String STIME = "", ETIME = "";
	/** 是否由扫描自动打开的检测 */
	public static boolean IsAutoCheck = false;
	/** 扫描到的蓝牙设备 */
	public static ArrayList<deviceBox> LeDevices = new ArrayList<deviceBox>();

	/** "yyyy-MM-dd"，后面多余的文字忽略；不能解析返回null */
	public static Date ConverToDate(String s) {
		return ConverToDate(s, "yyyy-MM-dd");
	}

	public static Date ConverToDate(String s, String pattern) {
		try {
			// parse reads only the leading text that matches the pattern, and any failure,
			// including a null string, yields null.
			return new SimpleDateFormat(pattern).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String ConverToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** 所在周（周一到周日） */
	public static void convertWeekByDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 counts the days since Monday.
		// Monday gives 0 and Sunday gives 6, so STIME is that Monday and ETIME the following
		// Sunday.
		c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		STIME = ConverToString(c.getTime());
		c.add(Calendar.DATE, 6);
		ETIME = ConverToString(c.getTime());
	}

	/** 所在月 */
	public static void convertMonthByDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		STIME = ConverToString(c.getTime());
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		ETIME = ConverToString(c.getTime());
	}

	/** 所在年 */
	public static void getYearFirst(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		STIME = c.get(Calendar.YEAR) + "-01-01";
		ETIME = c.get(Calendar.YEAR) + "-12-31";
	}

	public int Dp2Px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which
		// becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 读取图片缩略图，没有文件返回null；宽高不大于0时不缩放 */
	public static Bitmap getImageThumbnail(String path, int w, int h) {
		if (path == null || !new File(path).isFile())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int s = 1;
		// Doubles the sample size while the decoded image would still cover w by h. A 1000x800
		// file for 160x160 stops at s=4, decoding 250x200 before the crop.
		while (w > 0 && h > 0 && o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h)
			s *= 2;
		o.inJustDecodeBounds = false;
		o.inSampleSize = s;
		Bitmap bitmap = BitmapFactory.decodeFile(path, o);
		if (bitmap == null || w <= 0 || h <= 0)
			return bitmap;
		// extractThumbnail scales and centre-crops to exactly w by h, recycling the intermediate
		// bitmap.
		return ThumbnailUtils.extractThumbnail(bitmap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** 两位小写十六进制 */
	public static String intToHex(int n) {
		return String.format("%02x", n);
	}
}
