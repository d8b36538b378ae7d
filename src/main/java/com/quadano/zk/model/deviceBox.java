/*
 * Describes one kind of device: its database fields and the last Bluetooth device seen with its
 * time. Type is looked up in TYPES, and that index selects both the image in IMGS and the screen
 * in SCREENS, so the three arrays must keep the same length and order.
 */
package com.quadano.zk.model;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.zalnolio.device.Jc_Bab;
import com.zalnolio.device.Jc_Bgm;
import com.zalnolio.device.Jc_Bmi;
import com.zalnolio.device.Jc_Bpm;
import com.zalnolio.device.Jc_Bua;
import com.zalnolio.device.Jc_Oxi;
import com.zalnolio.device.Jc_Tem;
import com.zalnolio.device.history.Jc_ecm_history;
import com.zalnolio.device.history.Jc_ura_history;
import com.zalnolio.sfd.R;

/** 一种检测设备 */
public class deviceBox {
	public int ID, isUsed;
	public String Name, Des, Type;
	public BluetoothDevice device;
	/** 最后一次扫描到的时间（毫秒） */
	public long LastTime;

	private static final String[] TYPES = {"bgm", "bpm", "oxi", "tem", "bua", "bft", "bab", "bmi", "ura", "ecm"};
	private static final int[] IMGS = {R.drawable.probgm, R.drawable.probpm, R.drawable.prooxi, R.drawable.protem,
			R.drawable.probua, R.drawable.probft, R.drawable.probab, R.drawable.probmi, R.drawable.proura, R.drawable.proecm};
	// 血脂由尿酸仪测量；尿液和心电没有检测页面，打开历史
	private static final Class<?>[] SCREENS = {Jc_Bgm.class, Jc_Bpm.class, Jc_Oxi.class, Jc_Tem.class,
			Jc_Bua.class, Jc_Bua.class, Jc_Bab.class, Jc_Bmi.class, Jc_ura_history.class, Jc_ecm_history.class};

	/** 5秒内扫描到过即在线 */
	public boolean isOnline() {
		// LastTime starts at 0, so a box never scanned reads as offline.
		return System.currentTimeMillis() - LastTime < 5000;
	}

	private static int index(String type) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equals(type))
				return i;
		return -1;
	}

	public int ImgResourceId() {
		int i = index(Type);
		// An unknown or null Type falls back to the launcher icon.
		return i < 0 ? R.drawable.ic_launcher : IMGS[i];
	}

	/** 打开该设备的检测页面 */
	public static void Begin_Jc(Activity activity, int position, deviceBox[] list) {
		if (position < 0 || position >= list.length || list[position] == null)
			return;
		int i = index(list[position].Type);
		// A type missing from TYPES opens nothing.
		if (i >= 0)
			activity.startActivity(new Intent(activity, SCREENS[i]));
	}
}
