/*
 * Keeps the logged-in user's profile in static fields with static getters and setters, plus chat
 * partner fields. It also builds an avatar path from uID and downloads an image on a background
 * thread, reporting back on the main looper.
 */
package com.quadano.zk.model;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.quadano.zk.Net;

import java.io.File;
import java.util.Date;

/** 当前登录用户 */
public class UsersMod {
	/** _id: the user's row in the local DB, row 1 (DBHelper creates it; Activity_Welcome reads it) */
	private static Integer _id = 1, uID = 0;
	private static String uImg = "", uName = "", nickname = "", uSex = "", uIDcard = "", pwd = "";
	private static Date uBirthday;
	private static Double uHeight = 0.0;
	/** 聊天对方 */
	public static int mFrontFriendUserID, mRemoteUserid, mRemoteRoomid;
	public static String mFrontFriendUserName = "";

	public interface OnLoadImageListener {
		void OnLoadImage(Bitmap bitmap, String bitmapPath);
	}

	/** 退出登录 */
	public void clear() {
		uID = 0;
		// Resets the profile fields only; _id and the chat fields keep their values.
		uImg = uName = nickname = uSex = uIDcard = pwd = "";
		uBirthday = null;
		uHeight = 0.0;
	}

	/** 后台下载图片，在UI线程回调（失败时bitmap为null） */
	public static void onLoadImage(final String url, final OnLoadImageListener listener) {
		// Binding the Handler to the main looper lets this be called from any thread and still
		// deliver on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = Net.GetImage(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The url is passed back so a listener shared by several loads can match
						// each bitmap to its request.
						listener.OnLoadImage(b, url);
					}
				});
			}
		}).start();
	}

	/** 本地头像文件 */
	public static String get_uImgLocal() {
		// The name embeds uID, so uID 42 gives sfd/head42.jpg under the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "sfd/head" + uID + ".jpg").getPath();
	}

	public static Integer get_id() { return _id; }
	public static void set_id(int id) { _id = id; }
	public static Integer get_uID() { return uID; }
	public static void set_uID(Integer id) { uID = id; }
	public static String get_uImg() { return uImg; }
	public static void set_uImg(String s) { uImg = s; }
	public static String get_uName() { return uName; }
	public static void set_uName(String s) { uName = s; }
	public static void set_nickname(String s) { nickname = s; }
	public static void set_uSex(String s) { uSex = s; }
	public static void set_uIDcard(String s) { uIDcard = s; }
	public static String get_pwd() { return pwd; }
	public static void set_pwd(String s) { pwd = s; }
	public static void set_uBirthday(Date d) { uBirthday = d; }
	public static Double get_uHeight() { return uHeight; }
	public static void set_uHeight(Double h) { uHeight = h; }
}
