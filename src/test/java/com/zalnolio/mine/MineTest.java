/*
 * UI tests of the home nav bar, Mine and the screens it opens, run against the stub server through
 * AppTestBase helpers. RecordingWebView stands in as WebView's shadow and keeps every loaded URL
 * in a static list. waitForChain polls that list to know Mine's request chain has finished, and
 * tests clear it before acting. Chart contents are read by reflection from the chart views, and
 * ranges from Conver's static STIME and ETIME. The update test changes the served package and the
 * version code and restores both in finally blocks.
 */
package com.zalnolio.mine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quadano.zk.Conver;
import com.quadano.zk.model.UsersMod;
import com.quadano.zk.view.PathViewByDate;
import com.quadano.zk.view.line;
import com.zalnolio.AppTestBase;
import com.zalnolio.activity.*;
import com.zalnolio.device.history.*;
import com.zalnolio.sfd.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.ApiServer;

/** Home nav bar, Mine (charts, ranges, drawer, buttons), update, histories, advice, shop. */
@Config(shadows = {MineTest.RecordingWebView.class})
public class MineTest extends AppTestBase {
	static final String API = "/ser/api/$data.html";

	/** Keeps every URL a WebView loaded (Mine's charts page gets one javascript: call per kind). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, so it is shared by all WebViews and all tests and only emptied when a test
		 * clears it.
		 */
		static final List<String> urls = new ArrayList<String>();
		/**
		 * Records first, then delegates, so getLastLoadedUrl still works for other tests.
		 */
		@Implementation protected void loadUrl(String url) { urls.add(url); super.loadUrl(url); }
	}

	@Test
	public void homeNavSendsSignedOutUserToSignInAndSignedInUserStays() throws Exception {
		Activity home = startApp();
		// With nobody signed in, each of these three buttons opens sign-in; the shop button opens
		// Web regardless.
		for (int id : new int[]{R.id.navbt_doctor, R.id.navbt_blue_search, R.id.navbt_mine}) {
			click(home, id);
			assertEquals(Activity_SignIn.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		click(home, R.id.navbt_shop);
		assertEquals(Web.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		signIn("13800000001", "123456");
		// Only the in-memory user is cleared; the sign-in stays stored.
		new UsersMod().clear();
		home = startApp();
		click(home, R.id.navbt_mine); // the welcome screen read the user back from the DB
		assertEquals(Activity_Index.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mineDrawsTheReadingsOfWeekMonthYear() throws Exception {
		for (String r : new String[]{"bpm\",\"sys\":\"131\",\"dia\":\"81\",\"pul\":\"71", "bpm\",\"sys\":\"141\",\"dia\":\"91\",\"pul\":\"77",
				"bgm\",\"bgmclass\":\"0\",\"glu\":\"5.3", "bgm\",\"bgmclass\":\"9\",\"glu\":\"7.7", "bgm\",\"bgmclass\":\"7\",\"glu\":\"6.6",
				"oxi\",\"oxygen\":\"97\",\"beat\":\"73", "oxi\",\"oxygen\":\"95\",\"beat\":\"81", "tem\",\"temperature\":\"36.4",
				"tem\",\"temperature\":\"37.3", "bua\",\"bua\":\"310", "bua\",\"bua\":\"360", "bmi\",\"weight\":\"70.5\",\"bmi\":\"23.8",
				"bmi\",\"weight\":\"71.5\",\"bmi\":\"24.2", "bft\",\"chol\":\"4.6\",\"hdlc\":\"1.3\",\"ldlc\":\"2.7\",\"trig\":\"1.4",
				"bft\",\"chol\":\"5.2\",\"hdlc\":\"1.1\",\"ldlc\":\"3.1\",\"trig\":\"1.9"}) {
			// For "bpm\",\"sys\":\"131\",...\"pul\":\"71", the kind is "bpm", substring(5) skips
			// bpm plus quote and comma, and the added quote closes the last value:
			// "sys":"131","dia":"81","pul":"71".
			String kind = r.substring(0, 3), fields = r.substring(5) + "\"";
			// Body readings also need these fields, sent as -1.
			if (kind.equals("bmi")) fields += ",\"bodyfat\":\"-1\",\"water\":\"-1\",\"muscle\":\"-1\",\"bonemass\":\"-1\",\"calorie\":\"-1\"";
			assertEquals("success", post(API, "action=do" + kind + "&data={\"userid\":\"1\"," + fields + "}").getString("result"));
		}
		synchronized (server) { // urine readings come only from the stand-in's data: one for today
			server.db.getJSONArray("ura").put(new JSONObject(server.db.getJSONArray("ura").getJSONObject(0).toString())
					.put("id", 900001).put("pro", "＋＋").put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		}
		Activity home = startApp();
		click(home, R.id.navbt_mine);
		Activity signIn = follow(home);
		type(signIn, R.id.login_user_edit, "13800000001");
		type(signIn, R.id.login_passwd_edit, "123456");
		// Cleared before signing in so the checks below see only the JavaScript calls made by this
		// Mine screen.
		RecordingWebView.urls.clear();
		click(signIn, R.id.login_login_btn);
		waitForStart(signIn);
		Activity_Index mine = (Activity_Index) follow(signIn);
		waitForChain();
		assertEquals("本周健康建议", ((TextView) mine.findViewById(R.id.jieguojianyititle)).getText().toString());
		assertTrue(texts(mine.findViewById(R.id.jieguojianyi)).startsWith("您本周各项指标总体平稳"));
		checkRange(mine, LocalDate.now().with(DayOfWeek.MONDAY), LocalDate.now().with(DayOfWeek.SUNDAY));
		assertTrue(values(mine, R.id.pvbpm, 0).containsAll(List.of(131.0, 141.0)));
		assertTrue(values(mine, R.id.pvbpm, 3).containsAll(List.of(71.0, 77.0))); // pulse
		assertTrue(values(mine, R.id.pvbgm, 0).containsAll(List.of(5.3, 7.7, 6.6))); // all meals
		assertTrue(values(mine, R.id.pvoxi, 1).containsAll(List.of(73.0, 81.0)));
		assertTrue(values(mine, R.id.pvtem, 0).containsAll(List.of(36.4, 37.3)));
		assertTrue(values(mine, R.id.pvbua, 0).containsAll(List.of(310.0, 360.0)));
		assertTrue(values(mine, R.id.pvbmi, 1).containsAll(List.of(23.8, 24.2)));
		assertTrue(values(mine, R.id.pvbft, 3).containsAll(List.of(2.7, 3.1))); // ldlc
		String ecg = server.db.getJSONArray("ecm").getJSONObject(0).getString("ecg");
		// The ECG chart holds one sample per comma-separated value of the first stored ECG record.
		assertEquals(ecg.split(",").length, ((float[]) field(mine.findViewById(R.id.pvecm), "data")).length);
		TableLayout ura = (TableLayout) mine.findViewById(R.id.tableLayoutura);
		// Twelve table rows are expected. Row 3 holds PRO with a leading space, and row 11 holds
		// today's month and day, which substring(5) cuts from yyyy-MM-dd.
		assertEquals(12, ura.getChildCount());
		assertEquals(" ＋＋", cell(ura, 3, 0)); // PRO, newest first
		assertEquals(LocalDate.now().toString().substring(5), cell(ura, 11, 0));
		for (String js : new String[]{"getbpm", "getbgm", "gettem", "getbmi", "getbft", "getbua", "getoxi"})
			assertTrue(js, RecordingWebView.urls.stream().anyMatch(u -> u.startsWith("javascript:" + js + "(\"")));
		String bpm = RecordingWebView.urls.stream().filter(u -> u.startsWith("javascript:getbpm")).findFirst().get();
		// The chart payload is URL-encoded twice, so it is decoded twice before searching for the
		// 141 reading.
		assertTrue(URLDecoder.decode(URLDecoder.decode(bpm, "UTF-8"), "UTF-8").contains("\"sys\":\"141\""));
		shot(mine);

		show(mine, R.id.getdatemonth);
		assertEquals("月视图", toast());
		// Month view runs from the 1st to the month's last day, which lengthOfMonth gives for leap
		// Februaries too.
		checkRange(mine, LocalDate.now().withDayOfMonth(1), LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth()));
		assertTrue(values(mine, R.id.pvbpm, 0).containsAll(List.of(131.0, 141.0)));
		show(mine, R.id.getdateyear);
		checkRange(mine, LocalDate.now().withDayOfYear(1), LocalDate.now().withMonth(12).withDayOfMonth(31));
		for (Date d : lines(mine, R.id.pvbpm).get(0).DateArr) // one row a month: the server was asked with type "month"
			assertEquals("15 12:00", new SimpleDateFormat("dd HH:mm").format(d));
		show(mine, R.id.getdateweek);
		assertEquals("周视图", toast());
		checkRange(mine, LocalDate.now().with(DayOfWeek.MONDAY), LocalDate.now().with(DayOfWeek.SUNDAY));
		assertTrue(values(mine, R.id.pvbpm, 0).containsAll(List.of(131.0, 141.0)));

		// Each meal button is paired with the index of the one glucose value that should remain:
		// fasting keeps 5.3, the two after-meal buttons keep 7.7 and 6.6.
		int[][] meals = {{R.id.bgmkf, 0}, {R.id.bgmfh1, 1}, {R.id.bgmfh2, 2}}; // fasting (0), after meal (9, 7)
		for (int[] m : meals) {
			click(mine, m[0]);
			List<Double> v = values(mine, R.id.pvbgm, 0);
			for (int i = 0; i < 3; i++)
				assertEquals(i == m[1], v.contains(new double[]{5.3, 7.7, 6.6}[i]));
		}
		// This button shows all meals again.
		click(mine, R.id.bgmsj);
		assertTrue(values(mine, R.id.pvbgm, 0).containsAll(List.of(5.3, 7.7, 6.6)));
	}

	@Test
	public void mineButtonsAndDrawer() throws Exception {
		// Sets the user directly, skipping sign-in.
		UsersMod.set_uID(1);
		Activity_Index mine = launch(Activity_Index.class);
		DrawerLayout drawer = (DrawerLayout) mine.findViewById(R.id.id_drawerLayout);
		click(mine, R.id.image_icon);
		Bitmap scratch = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
		// At most 60 steps of 20 ms, 1.2 s in all; drawing each frame is what moves the drawer's
		// slide forward.
		for (int i = 0; i < 60 && !drawer.isDrawerOpen(Gravity.LEFT); i++) { // the slide runs while the screen is drawn
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			mine.getWindow().getDecorView().draw(new Canvas(scratch));
		}
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		Object[][] opens = {{R.id.bpmshow, Jc_bpm_history.class}, {R.id.bgmshow, Jc_bgm_history.class}, {R.id.oxishow, Jc_oxi_history.class},
				{R.id.temshow, Jc_tem_history.class}, {R.id.bmishow, Jc_bmi_history.class}, {R.id.bftshow, Jc_bft_history.class},
				{R.id.buashow, Jc_bua_history.class}, {R.id.urashow, Jc_ura_history.class}, {R.id.indexhujiao, Call.class},
				{R.id.menu, Activity_Blue_Search.class}, {R.id.bind, Activity_Bind.class}, {R.id.pwdsett, password_sett.class}};
		for (Object[] o : opens) {
			click(mine, (Integer) o[0]);
			// getNextStartedActivity removes the start it returns, so each check sees only its own
			// button's start.
			assertEquals(((Class<?>) o[1]).getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		}
		click(mine, R.id.lsjy); // advice history: the user's advice, newest first
		Activity advice = follow(mine);
		ListView list = (ListView) advice.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).startsWith("本周健康建议 | 您本周各项指标总体平稳"));
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("血压提醒 | "));
		click(mine, R.id.logout);
		assertEquals(Activity_SignIn.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		// Logging out resets the user id to 0.
		assertEquals(0, (int) UsersMod.get_uID());
	}

	@Test
	public void checkForUpdateDownloadsTheNewVersionOrSaysLatest() throws Exception {
		if (System.getProperty("mine.downloads") == null) { // port 80 can be taken once per JVM
			server.listenDownloads(80);
			System.setProperty("mine.downloads", "on");
		}
		UsersMod.set_uID(1);
		Activity_Index mine = launch(Activity_Index.class);
		click(mine, R.id.updateapp);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("当前版本：1.0 发现新版本：1.1 ,是否更新？"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Peeks so the wait does not use up the start that the next line takes.
		waitFor(() -> shadowOf(mine).peekNextStartedActivity() != null);
		Intent install = shadowOf(mine).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file is as long as target/app.ap_, the package the server hands out.
		assertEquals(new File("target/app.ap_").length(), new File(install.getData().getPath()).length());
		// Serves a package the app does not accept: it shows a toast and starts no install.
		// finally restores the served file for later tests.
		ApiServer.apk = new File("/usr/share/android-framework-res/framework-res.apk"); // another package is not installed
		try {
			click(mine, R.id.updateapp);
			// Waits for a new dialog that is actually showing, not the first one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> "更新包无效".equals(toast()));
			assertNull(shadowOf(mine).getNextStartedActivity());
		} finally {
			ApiServer.apk = new File("target/app.ap_");
		}

		JSONObject v = server.db.getJSONObject("version");
		Object code = v.get("android_code");
		// With the server's version code set to 1, the app reports that it is already up to date;
		// the old value is put back afterwards.
		v.put("android_code", 1);
		try {
			click(mine, R.id.updateapp);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("当前版本:1.0, \n 已是最新版,无需更新!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			v.put("android_code", code);
		}
	}

	@Test
	public void historyListsTheLastSevenDaysNewestFirst() throws Exception {
		String tel = "13970000701";
		// The first request makes the stub issue a code for this number; the second sends that
		// code and gets the new user back.
		post(API, "action=dosmsuser&data={\"tel\":\"" + tel + "\",\"code\":\"\"}");
		String uid = post(API, "action=dosmsuser&data={\"tel\":\"" + tel + "\",\"code\":\"" + server.code(tel) + "\"}")
				.getJSONArray("data").getJSONObject(0).getString("id");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Three readings: two days ago, now and eight days ago. The eight-day one falls outside
		// the last seven days. As sys is "12" + i, the list must hold 121 (now) before 120 (two
		// days ago).
		String[] days = {f.format(new Date(System.currentTimeMillis() - 2 * 86400000L)), f.format(new Date()),
				f.format(new Date(System.currentTimeMillis() - 8 * 86400000L))};
		for (int i = 0; i < 3; i++)
			post(API, "action=dobpm&data={\"userid\":\"" + uid + "\",\"sys\":\"12" + i + "\",\"dia\":\"80\",\"pul\":\"70\",\"createdate\":\"" + days[i] + "\"}");
		UsersMod.set_uID(Integer.valueOf(uid));
		List<String> rows = rows(launch(Jc_bpm_history.class));
		assertEquals(List.of(days[1] + " |  收缩压 (mmHg) 121.0 舒张压 (mmHg) 80.0 心率  70.0(次/分钟) | ",
				days[0] + " |  收缩压 (mmHg) 120.0 舒张压 (mmHg) 80.0 心率  70.0(次/分钟) | "), rows);
		// No temperature readings gives an empty list, not an error.
		assertEquals(List.of(), rows(launch(Jc_tem_history.class)));

		// Without an active network, a history screen shows a toast instead of requesting.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(Jc_bgm_history.class);
		assertEquals("网络不可用，请检查网络连接", toast());
	}

	@Test
	public void uraAndEcmHistoriesShowTheSeededRows() throws Exception {
		UsersMod.set_uID(1);
		// The seeded urine and ECG records are dated yesterday at 08:30.
		String day = LocalDate.now().minusDays(1).toString();
		assertTrue(rows(launch(Jc_ura_history.class)).contains(day + " 08:30:00 | LEU:＋－\t\t\t\tBLD:－\nNIT:－\t\t\t\tKET:－\n"
				+ "UBG:－\t\t\t\tBIL:－\nPRO:＋\t\t\t\tGLU:＋－\nPH:6.5\t\t\t\tVC:－\nSG:1.025 | "));
		// The ECG row shows "--" as its text.
		assertTrue(rows(launch(Jc_ecm_history.class)).contains(day + " 08:30:00 | -- | "));
	}

	@Test
	public void shopLoadsTheMallWithBridgeAndOfflinePage() throws Exception {
		UsersMod.set_uID(1);
		Web shop = launch(Web.class);
		WebView web = (WebView) shop.findViewById(R.id.webView1);
		// The mall address carries the user id as uid.
		assertEquals("https://www.mall-app.example/mmall/?uid=1", shadowOf(web).getLastLoadedUrl());
		// Calling the chrome client directly makes the page title appear in the screen's header.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "好药商城");
		assertEquals("好药商城", texts(shop.findViewById(R.id.web_title)).replace(" | ", ""));
		Object app = shadowOf(web).getJavascriptInterface("APP");
		Method test = app.getClass().getMethod("Test"), send = app.getClass().getMethod("Send", String.class);
		// setAccessible lets reflection call the methods even if the bridge class itself is not
		// public.
		test.setAccessible(true);
		send.setAccessible(true);
		assertEquals("OK", test.invoke(app));
		send.invoke(app, "LoginWX");
		// The bridge answers through the main looper, so the queue is run before reading the
		// reply.
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf(web).getLastLoadedUrl();
		assertTrue(js.startsWith("javascript:T.Send(\""));
		// The reply, also encoded twice, carries the signed-in user's nickname for the LoginWX
		// request.
		assertTrue(URLDecoder.decode(URLDecoder.decode(js, "UTF-8"), "UTF-8").contains("LoginWX:{\"niname\":\"测试用户\""));
		web.loadUrl("http://other.example/"); // a page outside the mall gets no answer from the bridge
		send.invoke(app, "GetGPS");
		shadowOf(Looper.getMainLooper()).idle();
		// The last URL is still the outside page, so no javascript: answer was loaded.
		assertEquals("http://other.example/", shadowOf(web).getLastLoadedUrl());

		shadowOf((ConnectivityManager) shop.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network, a freshly launched Web loads the bundled error page instead of the
		// mall.
		assertEquals("file:///android_asset/error_handle.html",
				shadowOf((WebView) launch(Web.class).findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	// ---- helpers of these tests ----

	/** Taps a range button and runs Mine's chain of requests again. */
	static void show(Activity mine, int button) throws Exception {
		// Cleared before the click so waitForChain only sees calls made after it.
		RecordingWebView.urls.clear();
		click(mine, button);
		waitForChain();
	}

	/** Runs Mine's chain of requests until its last reply (oxygen) reached the charts page. */
	static void waitForChain() throws Exception {
		// Oxygen is answered last, so its call means every chart got its data.
		waitFor(() -> RecordingWebView.urls.stream().anyMatch(u -> u.startsWith("javascript:getoxi")));
	}

	static void checkRange(Activity a, LocalDate from, LocalDate to) {
		assertEquals(from + "/" + to, Conver.STIME + "/" + Conver.ETIME);
		// Every chart must also start at the range's first day.
		for (int id : new int[]{R.id.pvbpm, R.id.pvbgm, R.id.pvoxi, R.id.pvtem, R.id.pvbua, R.id.pvbmi, R.id.pvbft})
			assertEquals(from.toString(), Conver.ConverToString(((PathViewByDate) a.findViewById(id)).BeginDate));
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField only searches the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static List<line> lines(Activity a, int chart) throws Exception {
		return field(a.findViewById(chart), "lines");
	}

	/** The values of one line of a chart, gaps left out. */
	static List<Double> values(Activity a, int chart, int line) throws Exception {
		List<Double> v = new ArrayList<Double>();
		// Null entries are gaps in the line and are skipped.
		for (Double d : lines(a, chart).get(line).DataArr) if (d != null) v.add(d);
		return v;
	}

	static String cell(TableLayout t, int row, int col) {
		return ((TextView) ((TableRow) t.getChildAt(row)).getChildAt(col)).getText().toString();
	}

	/** A history screen's rows (time | text), once the reply came. */
	static List<String> rows(Activity history) throws Exception {
		ListView list = (ListView) history.findViewById(R.id.listdata);
		waitFor(() -> list.getAdapter() != null);
		List<String> r = new ArrayList<String>();
		// Passing null to getView builds a new row for each item rather than reusing laid-out
		// ones.
		for (int i = 0; i < list.getAdapter().getCount(); i++) r.add(texts(list.getAdapter().getView(i, null, list)));
		return r;
	}

	/** Saves the whole scrolling content of Mine as a picture under target/screens/. */
	static void shot(Activity a) throws Exception {
		// Climbs from the body chart to the view directly inside the ScrollView, which holds all
		// of Mine's content.
		View content = (View) a.findViewById(R.id.pvbmi).getParent();
		while (!(content.getParent() instanceof android.widget.ScrollView)) content = (View) content.getParent();
		int w = ((ViewGroup) content.getParent()).getWidth();
		// An unspecified height lets the content take its full length instead of being cut to the
		// screen.
		content.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		// The background is filled white first, so parts the views do not paint come out white in
		// the picture rather than transparent.
		b.eraseColor(0xFFFFFFFF);
		content.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/mine.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
