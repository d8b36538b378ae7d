package com.zalnolio.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.AppTestBase;
import com.zalnolio.activity.Activity_Blue_Search;
import com.zalnolio.activity.Activity_Cssz;
import com.zalnolio.activity.Activity_SignIn;
import com.zalnolio.device.*;
import com.zalnolio.device.history.Jc_ecm_history;
import com.zalnolio.device.history.Jc_ura_history;
import com.zalnolio.sfd.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device list, scanning, the measuring screens and their histories. The meters are Robolectric's Bluetooth shadows. */
public class BluetoothMetersTest extends AppTestBase {
	/** device_state rows in list order */
	static final String[] KINDS = { "bmi", "oxi", "bpm", "bgm", "tem", "bua", "ura", "ecm", "bft", "bab" };
	static final String OXI = "ba11f08c-5f14-0b0d-1080-007cbe238851", TEM = "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
			TEM2 = "ba11f08c-5f14-0b0d-10d0-007cbe238851", TEMCH = "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f";
	static final UUID CCCD = u("2902");

	@Test
	public void deviceListFromTheStart() throws Exception {
		Activity home = startApp();
		click(home, R.id.navbt_blue_search);
		assertEquals(Activity_SignIn.class.getName(), started(home));
		signIn("13800000001", "123456");
		click(home, R.id.navbt_blue_search);
		Activity list = follow(home);
		Class<?>[] screens = { Jc_Bmi.class, Jc_Oxi.class, Jc_Bpm.class, Jc_Bgm.class, Jc_Tem.class, Jc_Bua.class,
				Jc_ura_history.class, Jc_ecm_history.class, Jc_Bua.class, Jc_Bab.class };
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < KINDS.length; i++) {
			View row = row(list, i);
			shown.append(text(row, R.id.tvtitle)).append('/').append(text(row, R.id.textViewDes)).append(toggle(row).isChecked() ? " on," : ",");
			assertEquals(R.drawable.class.getField("pro" + KINDS[i]).getInt(null),
					shadowOf(((ImageView) row.findViewById(R.id.imageViewpro)).getDrawable()).getCreatedFromResId());
			((GridView) list.findViewById(R.id.lvshebei)).performItemClick(row, i, i);
			if (i == 6) // the urine history, with the sample user's seeded reading
				history(list, "LEU:");
			else
				assertEquals(screens[i].getName(), started(list));
		}
		assertEquals("体重体脂/体重秤脂秤描述 on,血氧脉搏/血氧饱和度脉搏仪描述,血压/血压计描述 on,血糖/血糖仪描述,体温/体温枪描述,"
				+ "血尿酸/血尿酸仪描述,尿液检测/尿液检测仪描述,心电/心电仪描述,血脂仪/血脂仪描述,胎心/胎心仪描述,", shown.toString());

		// the toggles persist: thermometer in use, blood pressure not
		toggle(row(list, 4)).performClick();
		toggle(row(list, 2)).performClick();
		list = launch(Activity_Blue_Search.class);
		assertTrue(toggle(row(list, 4)).isChecked());
		assertFalse(toggle(row(list, 2)).isChecked());

		// an in-use thermometer comes online: its screen opens, takes one reading and closes
		scan("00:11:22:33:45:01", "fff0");
		assertNull(started(list));
		BluetoothDevice dev = scan("00:11:22:33:45:02", TEM);
		assertTrue(Conver.IsAutoCheck);
		Activity tem = follow(list);
		Meter m = connect(dev, TEM, TEMCH, TEMCH);
		m.written("11");
		m.feed("FF016D00");
		uploaded("tem", "temperature=36.5");
		assertTrue(tem.isFinishing());
	}

	@Test
	public void scanReadsTheKindFromTheServiceUuidsAndOpensMetersInUse() throws Exception {
		Activity list = launch(Activity_Blue_Search.class);
		String[][] ads = { { "ffe0" }, { "fc00" }, { "fff0" }, { "18f0" }, { "1808" }, { OXI }, { TEM }, { TEM2 }, { "1000" },
				{ "fff0", "ffe0" }, { "180d" } };
		for (int i = 0; i < ads.length; i++)
			scan(String.format("00:11:22:33:44:%02X", i), ads[i]);
		String[] kinds = { "bgm", "bgm", "bpm", "bpm", "bua", "oxi", "tem", "tem", "bab", "bgm" };
		assertEquals(kinds.length, Conver.LeDevices.size()); // the heart-rate band (180d) is no meter
		for (int i = 0; i < kinds.length; i++)
			assertSame(kinds[i], Conver.LeDevices.get(i).Type); // the screens compare with ==
		assertEquals("血糖", Conver.LeDevices.get(0).Name);
		// blood pressure is in use by default: each bpm meter opened its screen, the others nothing
		assertTrue(Conver.IsAutoCheck);
		assertEquals(Jc_Bpm.class.getName(), started(list));
		assertEquals(Jc_Bpm.class.getName(), started(list));
		assertNull(started(list));
		// seen again while online: nothing; again after it went offline: its screen again
		scan("00:11:22:33:44:02", "fff0");
		assertNull(started(list));
		Conver.LeDevices.get(2).LastTime -= 6000;
		assertFalse(Conver.LeDevices.get(2).isOnline());
		scan("00:11:22:33:44:02", "fff0");
		assertTrue(Conver.LeDevices.get(2).isOnline());
		assertEquals(Jc_Bpm.class.getName(), started(list));
	}

	@Test
	public void listScansAgainAfterAScreenJudgesMetersByTheTableAndTapsAreNoAutoChecks() throws Exception {
		Activity home = startApp();
		signIn("13800000001", "123456");
		click(home, R.id.navbt_blue_search);
		ActivityController<Activity_Blue_Search> lc = Robolectric.buildActivity(Activity_Blue_Search.class,
				shadowOf(home).getNextStartedActivity()).setup();
		list = lc.get();
		toggle(row(list, 4)).performClick(); // thermometer in use
		// an in-use meter opens its screen; back on the list, it scans again
		BluetoothDevice tem = scan("00:11:22:33:4C:01", TEM);
		Intent auto = shadowOf(list).getNextStartedActivity();
		lc.pause();
		ActivityController<Jc_Tem> tc = Robolectric.buildActivity(Jc_Tem.class, auto).setup();
		tc.get().onBackPressed();
		tc.pause();
		lc.resume();
		tc.stop().destroy();
		assertTrue(BluetoothScan.IsStart);
		scan("00:11:22:33:4C:02", "fff0"); // blood pressure, in use by default
		assertEquals(Jc_Bpm.class.getName(), started(list));
		// the toggles reach meters already seen, when they come online again
		scan("00:11:22:33:4C:03", "ffe0");
		assertNull(started(list));
		toggle(row(list, 3)).performClick(); // glucose on
		toggle(row(list, 2)).performClick(); // blood pressure off
		for (int i = 1; i < 3; i++)
			Conver.LeDevices.get(i).LastTime -= 6000;
		scan("00:11:22:33:4C:02", "fff0");
		assertNull(started(list));
		scan("00:11:22:33:4C:03", "ffe0");
		assertEquals(Jc_Bgm.class.getName(), started(list));
		// a screen opened by a tap after an auto-jump stays open after its reading
		((GridView) list.findViewById(R.id.lvshebei)).performItemClick(null, 4, 4);
		lc.pause();
		tc = Robolectric.buildActivity(Jc_Tem.class, shadowOf(list).getNextStartedActivity()).setup();
		scan("00:11:22:33:4C:01", TEM);
		Meter m = connect(tem, TEM, TEMCH, TEMCH);
		m.feed("FF016E00");
		uploaded("tem", "temperature=36.6");
		assertFalse(tc.get().isFinishing());
	}

	@Test
	public void glucoseMeter() throws Exception {
		Activity a = open(3);
		Meter m = connect(scan("00:11:22:33:46:01", "ffe0"), "ffe0", "ffe1", "ffe1");
		m.written("AA5504B10000B5");
		m.feed("534E00000004000000000000410000"); // result 0x41 / 10
		assertEquals("6.5 (mmol/L)", text(a, R.id.results));
		m.written("534E0600040B020017");
		uploaded("bgm", "glu=6.5,bgmclass=5");
		m.feed("5121000000000000006400"); // the 0x51 format: 100 / 18.2
		uploaded("bgm", "glu=" + (float) (100 / 18.2));
		m.feed("534E00000002");
		assertEquals("血糖计异常!", text(a, R.id.results));
		m.written("534E0600040B000015");
		click(a, R.id.buttonbgmtype0);
		manual(a, "1", "5.6");
		assertEquals("血糖值不能小于2大于30", toast());
		assertEquals(View.GONE, a.findViewById(R.id.savevalue).getVisibility());
		uploaded("bgm", "glu=5.6,bgmclass=0");
		clickText(a, "历史记录");
		history(a, "5.6 (mmol/L)");
	}

	@Test
	public void bloodPressureMeter() throws Exception {
		Activity a = open(2);
		BluetoothDevice dev = scan("00:11:22:33:47:01", "18f0");
		assertNull(started(list)); // in use, but no jump away from an open screen
		Meter m = connect(dev, "18f0", "2af1", "2af0");
		m.written("0240DC01A13C");
		m.feed("0240000C1C0078005000000048");
		assertEquals("120/80/72", text(a, R.id.et1) + "/" + text(a, R.id.et2) + "/" + text(a, R.id.et3));
		uploaded("bpm", "sys=120,dia=80,pul=72");
		m.feed("FDFDFC7D52460D0A"); // the FDFD format
		uploaded("bpm", "sys=125,dia=82,pul=70");
		m.written("FDFDFE060D0A");
		m.feed("0240000C3C0000000000000002");
		assertEquals("测量不出结果!", toast());
		manual(a, "300", "130");
		assertEquals("收缩压不能小于40大于240", toast());
		uploaded("bpm", "sys=130,dia=82,pul=70");
		clickText(a, "历史记录");
		history(a, "收缩压 (mmHg) 130.0");
	}

	@Test
	public void oximeter() throws Exception {
		Activity a = open(1);
		Meter m = connect(scan("00:11:22:33:48:01", OXI), OXI, "cd20", "cd01", "cd02", "cd03", "cd04");
		m.written("AA5504B10000B5");
		m.feed("55AA03B100B4");
		assertEquals("血氧脉率测量中，请稍候...", text(a, R.id.results));
		m.feed("55AA03614B00");
		assertEquals("97/75 检测完成", text(a, R.id.et1) + "/" + text(a, R.id.et2) + " " + text(a, R.id.results));
		uploaded("oxi", "oxygen=97,beat=75");
		type(a, R.id.et2, "80");
		manual(a, "50", "96");
		assertEquals("氧气值不能小于60大于98", toast());
		uploaded("oxi", "oxygen=96,beat=80");
		clickText(a, "历史记录");
		history(a, "血氧:96.0  脉率:80.0");
	}

	@Test
	public void thermometer() throws Exception {
		Activity a = open(4);
		Meter m = connect(scan("00:11:22:33:49:01", TEM2), TEM2, "cd20", "cd01", "cd02", "cd03", "cd04");
		m.written("AA5502B2B4");
		m.feed("55AA00B2FE");
		m.written("AA5509C210050302080101EF");
		m.feed("55AA00BB0E42"); // 0x0E42 / 100
		assertEquals("36.5", text(a, R.id.et1));
		uploaded("tem", "temperature=36.5");
		m.feed("55AA00BB0E99");
		assertEquals("超出测量范围！", text(a, R.id.results));
		manual(a, "50", "36.8");
		assertEquals("体温不能低于30°高于45°", toast());
		uploaded("tem", "temperature=36.8");
		clickText(a, "历史记录");
		history(a, "36.8 °C");
	}

	@Test
	public void uricAcidMeterAlsoMeasuresCholesterol() throws Exception {
		Activity a = open(5);
		Meter m = connect(scan("00:11:22:33:4A:01", "1808"), "1808", "2a52", "2a18", "2a34", "2a51");
		m.written("AA5504B10000B5");
		m.feed("06510000000000000000A40100"); // uric acid 0x1A4
		assertEquals("尿酸：420.0umol/L", text(a, R.id.typeclass) + text(a, R.id.et1) + text(a, R.id.ml));
		uploaded("bua", "bua=420.0");
		m.feed("06610000000000000000F40100"); // cholesterol 0x1F4 / 100
		assertEquals("总胆固醇：", text(a, R.id.typeclass));
		uploaded("bft", "chol=5.0,hdlc=-1,ldlc=-1,trig=-1");
		m.sg.getGattCallback().onConnectionStateChange(m.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(getMainLooper()).idle(); // the same link comes up again: its services are found again
		m.feed("06510000000000000000B40100");
		assertEquals("436.0", text(a, R.id.et1));
		manual(a, "1200", "350");
		assertEquals("血酸不能高于1000", toast());
		uploaded("bua", "bua=350");
		clickText(a, "历史记录");
		history(a, "350");
	}

	@Test
	public void fetalHeartMeterStepsThroughItsHandshake() throws Exception {
		Activity a = open(9);
		Meter m = connect(scan("00:11:22:33:4B:01", "1000"), "1000", "1001", "1002");
		String[] replies = { "00000053004C", "000000530049", "000000530045" }; // query, ID, parameters
		String[] texts = { "收到查询回复", "收到ID", "收到参数" };
		for (int i = 0; i < 3; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			m.written("5456540" + (8 - i));
			m.feed(replies[i]);
			assertEquals(texts[i], text(a, R.id.results));
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		m.written("54565405");
		for (int i = 0; i < 81; i++)
			m.feed("12003475266B262C"); // scrambled with 0x12 ^ 0x34: a count of 10
		assertEquals("心率计数：10", text(a, R.id.results));
		m.sg.getGattCallback().onConnectionStateChange(m.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		waitFor(() -> last("bab").optString("fileurl").startsWith("10,10,10") && "数据上传成功".equals(toast()));
		assertEquals(81 * 3 - 1, last("bab").optString("fileurl").length());
	}

	@Test
	public void weightScreen() throws Exception {
		Activity a = open(0);
		manual(a, "500", "70");
		assertEquals("体重不能小于2大于300", toast());
		assertEquals("BMI：23.7", text(a, R.id.results)); // the sample user is 172 cm
		uploaded("bmi", "weight=70,bmi=23.7,bodyfat=-1,water=-1,muscle=-1,bonemass=-1,calorie=-1");
		UsersMod.set_uHeight(0.0);
		manual(a, "71");
		assertEquals("请先在个人参数中设置身高", toast());
		clickText(a, "历史记录");
		history(a, "体重：70.0 kg 体脂：-1%");
		clickText(a, "参考值");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("BMI正常值为18.5-23.9"));
		click(a, R.id.utx);
		assertEquals(Activity_Cssz.class.getName(), waitForStart(a));
	}

	@Test
	public void manualEntryOfNoNumberShowsTheScreensToast() throws Exception {
		String[] toasts = { "体重不能小于2大于300", "氧气值不能小于60大于98", "收缩压不能小于40大于240", "血糖值不能小于2大于30", "体温不能低于30°高于45°", "请输入尿酸" };
		for (int i = 0; i <= 5; i++) {
			manual(i == 0 ? open(i) : tap(i), ".");
			assertEquals(toasts[i], toast());
		}
	}

	@Test
	public void screensLetGoOfTheirMeterWhenLeftAndTakeItAgainOnReturn() throws Exception {
		signIn("13800000001", "123456");
		list = launch(Activity_Blue_Search.class);
		// glucose: the user leaves while the meter is connecting, and comes back
		ActivityController<?> c = control(3);
		BluetoothDevice dev = scan("00:11:22:33:4D:01", "ffe0");
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		c.pause().resume();
		connect(dev, "ffe0", "ffe1", "ffe1").written("AA5504B10000B5");
		assertEquals(2, shadowOf(dev).getBluetoothGatts().size());
		c.pause().stop().destroy();
		// blood pressure (fff0): the resend every 3 s stops when the user leaves, and starts again on return
		c = control(2);
		dev = scan("00:11:22:33:4D:02", "fff0");
		Meter m = connect(dev, "fff0", "fff2", "fff1");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		m.written("FDFDFA050D0A");
		c.pause();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
		c.resume();
		m = connect(dev, "fff0", "fff2", "fff1");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		m.written("FDFDFA050D0A");
		c.pause().stop().destroy();
		// an oximeter in use: its screen takes one reading and closes, and its upload dialog goes with it
		toggle(row(list, 1)).performClick();
		dev = scan("00:11:22:33:4D:03", OXI);
		c = Robolectric.buildActivity(Jc_Oxi.class, shadowOf(list).getNextStartedActivity()).setup();
		synchronized (server) { // the upload's reply waits until the screen has gone
			connect(dev, OXI, "cd20", "cd01", "cd02", "cd03", "cd04").feed("55AA03614B00");
			assertTrue(c.get().isFinishing());
			c.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		uploaded("oxi", "oxygen=97,beat=75");
	}

	/* ---- helpers ---- */

	Activity list;

	/** Signs in the sample user and opens the screen of list row i from the device list (which starts scanning). */
	Activity open(int i) throws Exception {
		signIn("13800000001", "123456");
		list = launch(Activity_Blue_Search.class);
		return tap(i);
	}

	/** Taps list row i and opens the screen it starts. */
	Activity tap(int i) throws Exception {
		((GridView) list.findViewById(R.id.lvshebei)).performItemClick(null, i, i);
		return follow(list);
	}

	/** Taps list row i and sets up the screen it starts, its lifecycle left to the test. */
	ActivityController<?> control(int i) throws Exception {
		((GridView) list.findViewById(R.id.lvshebei)).performItemClick(null, i, i);
		Intent next = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
	}

	/** The class of the next screen the activity started, or null. */
	static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	static View row(Activity list, int i) {
		GridView g = list.findViewById(R.id.lvshebei);
		return g.getAdapter().getView(i, null, g);
	}

	static ToggleButton toggle(View row) {
		return row.findViewById(R.id.mTogBtn);
	}

	static String text(Object v, int id) {
		View root = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static UUID u(String s) {
		return UUID.fromString(s.length() == 4 ? "0000" + s + "-0000-1000-8000-00805f9b34fb" : s);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** A meter at addr advertises these services (16-bit ones as a 16-bit list, others as a 128-bit list, LSB first). */
	static BluetoothDevice scan(String addr, String... services) {
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		for (String s : services) {
			if (s.length() == 4) {
				int v = Integer.parseInt(s, 16);
				rec.write(new byte[] { 3, 3, (byte) v, (byte) (v >> 8) }, 0, 4);
			} else {
				UUID id = u(s);
				rec.write(17);
				rec.write(7);
				for (int j = 0; j < 16; j++)
					rec.write((int) ((j < 8 ? id.getLeastSignificantBits() : id.getMostSignificantBits()) >>> (8 * (j % 8))));
			}
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice dev = adapter.getRemoteDevice(addr);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(dev, -50, rec.toByteArray());
		shadowOf(getMainLooper()).idle();
		return dev;
	}

	static class Meter {
		BluetoothGatt gatt;
		ShadowBluetoothGatt sg;
		List<BluetoothGattCharacteristic> notify = new ArrayList<>();

		void written(String hex) {
			byte[] b = sg.getLatestWrittenBytes();
			assertEquals(hex, b == null ? null : hexOf(b));
		}

		void feed(String hex) {
			sg.getGattCallback().onCharacteristicChanged(gatt, notify.get(0), hex(hex));
			shadowOf(getMainLooper()).idle();
		}
	}

	static String hexOf(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}

	/** The open screen connects to dev (its 500 ms poll); the meter offers the service; checks that every notification was enabled. */
	static Meter connect(BluetoothDevice dev, String service, String write, String... notify) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		Meter m = new Meter();
		List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
		m.gatt = gatts.get(gatts.size() - 1);
		m.sg = shadowOf(m.gatt);
		BluetoothGattService svc = new BluetoothGattService(u(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String n : notify) {
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(u(n), PROPERTY_NOTIFY | (n.equals(write) ? PROPERTY_WRITE : 0), 0);
			ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			svc.addCharacteristic(ch);
			m.notify.add(ch);
		}
		if (!Arrays.asList(notify).contains(write))
			svc.addCharacteristic(new BluetoothGattCharacteristic(u(write), PROPERTY_WRITE, 0));
		m.sg.addDiscoverableService(svc);
		for (BluetoothGattCharacteristic ch : m.notify)
			m.sg.allowCharacteristicNotification(ch);
		m.sg.getGattCallback().onConnectionStateChange(m.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(getMainLooper()).idle();
		for (BluetoothGattCharacteristic ch : m.notify)
			assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ch.getDescriptor(CCCD).getValue());
		return m;
	}

	/** Manual entry: each value in turn is typed into et1 and saved. */
	static void manual(Activity a, String... values) {
		click(a, R.id.sdlr);
		for (String v : values) {
			type(a, R.id.et1, v);
			click(a, R.id.savevalue);
		}
	}

	static JSONObject last(String table) throws Exception {
		synchronized (server) {
			JSONArray rows = server.db.getJSONArray(table);
			return rows.length() == 0 ? new JSONObject() : rows.getJSONObject(rows.length() - 1);
		}
	}

	/** Waits until the stub's newest row of the table is the sample user's with these fields, and the screen toasts the reply; then forgets the toast, so that the next upload waits for its own. */
	static void uploaded(String table, String fields) throws Exception {
		waitFor(() -> {
			JSONObject r = last(table);
			for (String kv : fields.split(","))
				if (!r.optString(kv.split("=")[0]).equals(kv.split("=")[1]))
					return false;
			return r.optInt("userid") == 1 && "数据上传成功".equals(toast());
		});
		ShadowToast.reset();
	}

	/** Opens the history screen that a started and waits until it shows the text. */
	static void history(Activity a, String shows) throws Exception {
		Activity h = follow(a);
		waitFor(() -> texts(h.getWindow().getDecorView()).contains(shows));
	}

	static void clickText(Activity a, String label) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertFalse(label, found.isEmpty());
		found.get(0).performClick();
	}
}
