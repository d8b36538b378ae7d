/*
 * Splash screen that starts the background service, computes a device identifier into Conver.SBH,
 * and loads the newest row of the local users table into the static UsersMod fields. When a row
 * exists, it schedules a move to Activity_Begin after splashDelay. When the table is empty, it
 * only requests a launcher shortcut, once, tracked by a shared preference. The timer is cancelled
 * in onDestroy, and the back key is swallowed throughout.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.quadano.zk.Conver;
import com.quadano.zk.db.DBHelper;
import com.quadano.zk.model.UsersMod;
import com.quadano.zk.servers.MserServes;
import com.zalnolio.sfd.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_Welcome extends Activity {
	private String TAG = Activity_Welcome.class.getName();
	private DBHelper dbHelper;
	private Cursor cursor;
	private SQLiteDatabase dbReader;
	/**
	 * Delay in milliseconds before the scheduled move to Activity_Begin.
	 */
	private long splashDelay = 3000;
	private boolean IsFirst = false;
	private SharedPreferences spfshortcuts;

	public Timer timer = new Timer();
	/**
	 * Runs on the Timer's own background thread, not the UI thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Intent mainIntent = new Intent().setClass(Activity_Welcome.this, Activity_Begin.class);
			startActivity(mainIntent);
			Activity_Welcome.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		dbHelper = new DBHelper(this);
		dbReader = dbHelper.getReadableDatabase();
		// Ordering by _id descending makes the first row the newest one.
		cursor = dbReader.query("users", null, null, null, null, null, " _id desc");
		// Set on every launch, whether or not a user row exists.
		Conver.SBH = getguid();
		int size = cursor.getCount();
		startService(new Intent(getApplicationContext(), MserServes.class));
		dbReader.close();
		Log.e(TAG, "size:" + size);
		// With no rows, no navigation is scheduled; only the shortcut branch runs.
		if (size > 0) {
			cursor.moveToFirst();
			int itemID = cursor.getInt(cursor.getColumnIndex("_id"));
			String uid = cursor.getString(cursor.getColumnIndex("uid"));
			String uname = cursor.getString(cursor.getColumnIndex("uname"));
			String nickname = cursor.getString(cursor.getColumnIndex("unickname"));
			String uimg = cursor.getString(cursor.getColumnIndex("uimg"));
			String usex = cursor.getString(cursor.getColumnIndex("usex"));
			String ubirthday = cursor.getString(cursor.getColumnIndex("ubirthday"));
			String uheight = cursor.getString(cursor.getColumnIndex("uheight"));
			String upwd = cursor.getString(cursor.getColumnIndex("upwd"));
			String uidcard = cursor.getString(cursor.getColumnIndex("uidcard"));
			UsersMod.set_id(itemID);
			// An empty uid becomes 0, so that row is treated as not logged in and the profile
			// fields below are not loaded.
			UsersMod.set_uID(Integer.valueOf(TextUtils.isEmpty(uid) ? "0" : uid));
			if (UsersMod.get_uID() > 0) {
				// 已登录
				UsersMod.set_uImg(uimg);
				UsersMod.set_uName(uname);
				UsersMod.set_nickname(nickname);
				UsersMod.set_uSex(usex);
				UsersMod.set_pwd(upwd);
				// Birthday and height share one try, so a bad birthday also skips the height; the
				// ID card below is still set.
				try {
					UsersMod.set_uBirthday(Conver.ConverToDate(ubirthday));
					UsersMod.set_uHeight(Double.valueOf(uheight));
				} catch (Exception e) {
					e.printStackTrace();
				}
				UsersMod.set_uIDcard(uidcard);
			}
			Log.e(TAG, "UID:" + UsersMod.get_uID() + UsersMod.get_uName());
			// The move is scheduled for rows with uid 0 too; only the profile fields depend on
			// uid.
			GoTo();
			IsFirst = true;
		} else {
			Log.e(TAG, "没有表");
			spfshortcuts = getSharedPreferences("shortcuts", MODE_PRIVATE);
			boolean shortcuts = spfshortcuts.getBoolean("val", false);
			Log.e(TAG, "shortcuts:" + shortcuts);
			// The preference stays false until the first shortcut broadcast, so the request is
			// sent at most once while the preference is kept.
			if (!shortcuts) {
				createSystemSwitcherShortCut(this);
			}
		}
		cursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling drops a pending task, so leaving within 3000 ms does not start Activity_Begin
		// afterwards.
		timer.cancel();
	}

	public void GoTo() {
		// A TimerTask can be scheduled only once; Timer rejects a second schedule of the same
		// task.
		timer.schedule(task, splashDelay);
	}

	public void createSystemSwitcherShortCut(Context context) {
		// 创建系统桌面快捷方式的方法
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra("duplicate", false); // 不允许重复创建
		Intent myIntent = new Intent(context, Activity_Welcome.class); // 直接启动的Activity的意图，
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在新任务中启动该Activity
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent); // 快捷方式对应的意图
		// 快捷方式的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		context.sendBroadcast(shortcut); // 发送更新桌面的广播

		// The flag is stored only after the broadcast is sent; commit writes it synchronously.
		spfshortcuts = context.getSharedPreferences("shortcuts", MODE_PRIVATE);
		SharedPreferences.Editor editor = spfshortcuts.edit();
		editor.putBoolean("val", true);
		editor.commit(); // 提交修改
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Other keys fall through to the default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Concatenates the device id, a 15-character string of "35" plus thirteen digits, the Android
	 * ID and the Wi-Fi MAC. It hashes the result with MD5 and returns 32 uppercase hex characters.
	 */
	private String getguid() {
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String m_szImei = TelephonyMgr.getDeviceId();
		// Each digit is one Build field's length mod 10; for example, a Build.MODEL of 11
		// characters contributes the digit 1.
		String m_szDevIDShort = "35" + // we make this look like a valid IMEI
				(Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10); // 13 digits
		String m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		// A null part is appended as the text "null", so a missing id or MAC still yields a hash.
		String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC;
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		messageDigest.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		byte p_md5Data[] = messageDigest.digest();
		String m_szUniqueID = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			// Masking turns a signed byte into 0..255, so -1 becomes 255 ("ff"). Values up to 15
			// get a leading 0, so 10 gives "0a". Each byte therefore yields two characters, and
			// the 16-byte digest yields 32.
			int b = (0xFF & p_md5Data[i]);
			if (b <= 0xF)
				m_szUniqueID += "0";
			m_szUniqueID += Integer.toHexString(b);
		}
		return m_szUniqueID.toUpperCase();
	}
}
