/*
 * Runs a low-energy Bluetooth scan and merges recognised advertisers into the shared
 * Conver.LeDevices list. init must run first, because Start does nothing until an Activity is
 * stored, and that Activity also serves the database reads and screen launches. Each scan result
 * is posted to the UI thread, where found matches the advertised service UUIDs against KINDS and
 * merges the device by address. On the transition to online it reloads the saved state and may
 * open the device's screen.
 */
package com.quadano.zk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadano.zk.db.DBHelper;
import com.quadano.zk.model.deviceBox;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 低功耗蓝牙扫描：按广播的服务 UUID 认出各类检测仪，填入 Conver.LeDevices；
 * IsAutoJump 时，已启用的设备一上线就打开它的检测界面。
 */
@SuppressLint("NewApi")
public class BluetoothScan {
	/**
	 * True only while startLeScan reported success. Start checks it so the callback is not
	 * registered twice, and Stop checks it before calling stopLeScan.
	 */
	public static boolean IsStart = false;
	public static boolean IsAutoJump = true;
	private static Activity mActivity;

	/** 服务 UUID 片段与设备类型，按顺序匹配，先匹配者为准（类型用这些字面量，界面用 == 比较） */
	private static final String[][] KINDS = {
			{ "0000ffe0-0000-1000-8000", "bgm" }, { "0000fc00-0000-1000-8000", "bgm" },
			{ "0000fff0-0000-1000-8000", "bpm" }, { "000018f0-0000-1000-8000", "bpm" },
			{ "00001808-0000-1000-8000-00805f9b34fb", "bua" },
			{ "ba11f08c-5f14-0b0d-1080", "oxi" },
			{ "e7810a71-73ae-499d-8c15", "tem" }, { "ba11f08c-5f14-0b0d-10d0", "tem" },
			{ "00001000-0000-1000-8000-00805f9b34fb", "bab" } };

	/** 记下界面（查数据库、跳转用）并开始扫描 */
	public static void init(Activity activity) {
		mActivity = activity;
		if (Conver.LeDevices == null)
			Conver.LeDevices = new ArrayList<deviceBox>();
		Start();
	}

	public static void Start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (IsStart || adapter == null || mActivity == null)
			return;
		IsStart = adapter.startLeScan(mScanCallback);
	}

	public static void Stop() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (IsStart && adapter != null)
			adapter.stopLeScan(mScanCallback);
		IsStart = false;
	}

	private static final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			final Activity act = mActivity;
			if (act != null)
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						found(act, device, scanRecord);
					}
				});
		}
	};

	private static void found(Activity act, BluetoothDevice device, byte[] scanRecord) {
		String type = null;
		List<String> uuids = parseUuids(scanRecord);
		// KINDS is tried row by row, stopping at the first row whose fragment occurs in any
		// advertised UUID, so row order settles overlaps. A device matching no row is ignored.
		for (int k = 0; k < KINDS.length && type == null; k++)
			for (String u : uuids)
				if (u.contains(KINDS[k][0])) {
					type = KINDS[k][1];
					break;
				}
		if (type == null)
			return;
		if (Conver.LeDevices == null)
			Conver.LeDevices = new ArrayList<deviceBox>();
		int idx = -1;
		for (int i = 0; i < Conver.LeDevices.size(); i++) {
			deviceBox b = Conver.LeDevices.get(i);
			if (b.device != null && b.device.getAddress().equals(device.getAddress()))
				idx = i;
		}
		deviceBox box = idx < 0 ? new deviceBox() : Conver.LeDevices.get(idx);
		boolean cameOnline = !box.isOnline(); // 首次发现，或离线后再次出现
		box.device = device;
		// A known device keeps the Type it got when first added; only a new entry takes the type
		// just matched.
		if (idx < 0) {
			box.Type = type;
			Conver.LeDevices.add(box);
			idx = Conver.LeDevices.size() - 1;
		}
		if (cameOnline)
			readState(act, box);
		box.LastTime = System.currentTimeMillis();
		// The screen opens only on the offline-to-online transition, so repeated advertisements do
		// not reopen it. A box with no matching database row keeps isUsed 0 and never opens.
		if (cameOnline && IsAutoJump && box.isUsed == 1) {
			Conver.IsAutoCheck = true;
			deviceBox.Begin_Jc(act, idx, Conver.LeDevices.toArray(new deviceBox[0]));
		}
	}

	/** 上线时（首次发现，或离线后再次出现）从 device_state 表读该类设备的行（在线期间 isUsed、Des 由检测界面改动） */
	private static void readState(Activity act, deviceBox box) {
		SQLiteDatabase db = new DBHelper(act).getReadableDatabase();
		Cursor cur = db.query(DBHelper.TABLE2, null, DBHelper.TABLE2_TYPE + " = ?", new String[] { box.Type }, null, null, null);
		if (cur.moveToFirst()) {
			box.ID = cur.getInt(cur.getColumnIndex(DBHelper.TABLE2_ID));
			box.isUsed = cur.getInt(cur.getColumnIndex(DBHelper.TABLE2_STATE));
			box.Name = cur.getString(cur.getColumnIndex(DBHelper.TABLE2_NAME));
			box.Des = cur.getString(cur.getColumnIndex(DBHelper.TABLE2_DES));
		}
		cur.close();
		db.close();
	}

	/** 广播数据中的服务 UUID：16 位列表(0x02/0x03)与 128 位列表(0x06/0x07，小端) */
	static List<String> parseUuids(byte[] rec) {
		List<String> list = new ArrayList<String>();
		int i = 0;
		// Advertising data is a run of [length][type][payload] records; the walk stops at a zero
		// length byte, at the array end, or on a null record.
		while (rec != null && i + 1 < rec.length && rec[i] != 0) {
			int len = rec[i] & 0xFF, type = rec[i + 1] & 0xFF, end = Math.min(i + 1 + len, rec.length);
			// 16-bit UUIDs arrive low byte first, so bytes 34 12 become
			// 00001234-0000-1000-8000-00805f9b34fb.
			if (type == 0x02 || type == 0x03)
				for (int p = i + 2; p + 1 < end; p += 2)
					list.add(String.format("0000%02x%02x-0000-1000-8000-00805f9b34fb", rec[p + 1] & 0xFF, rec[p] & 0xFF));
			else if (type == 0x06 || type == 0x07)
				for (int p = i + 2; p + 15 < end; p += 16) {
					long msb = 0, lsb = 0;
					for (int j = 0; j < 8; j++) {
						// The 16 bytes are little-endian: the first 8 form the low half of the
						// UUID and the last 8 the high half.
						lsb |= (rec[p + j] & 0xFFL) << (8 * j);
						msb |= (rec[p + 8 + j] & 0xFFL) << (8 * j);
					}
					list.add(new UUID(msb, lsb).toString());
				}
			// Skipping len+1 passes the length byte and the len bytes it counts. end is capped so
			// an overlong length reads only what exists.
			i += len + 1;
		}
		return list;
	}
}
