package com.zalnolio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.Net;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.activity.Activity_SignIn;
import com.zalnolio.sfd.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stub.ApiServer;

/** Runs the app under Robolectric against the stub server in this JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ApiServer server;

	@Before
	public void resetApp() {
		if (server == null)
			server = ApiServer.start(0);
		System.setProperty("sfd.server", server.url());
		new UsersMod().clear();
		Conver.LeDevices.clear();
		Conver.IsAutoCheck = false;
		BluetoothScan.IsStart = false;
		BluetoothScan.IsAutoJump = true;
	}

	protected static <T extends Activity> T launch(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Opens the screen that the given one started, as the system would. */
	protected static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started by " + from.getClass().getSimpleName(), next);
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Runs the UI thread until the condition holds (replies come from the network on other threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Waits until the activity starts another screen, and returns its intent's class name. */
	protected static String waitForStart(final Activity from) throws Exception {
		final Intent[] got = new Intent[1];
		waitFor(() -> (got[0] = shadowOf(from).peekNextStartedActivity()) != null);
		return got[0].getComponent().getClassName();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Plays the other side of the API (a doctor, a check) by posting to the stub as the app does. */
	protected static JSONObject post(String path, String body) throws Exception {
		return new JSONObject(Net.Send(path, body));
	}

	/** Starts the app from its launcher: the welcome screen, then after the 3 s splash the home screen. */
	protected static Activity startApp() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zalnolio.sfd");
		Activity welcome = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		Thread.sleep(3000);
		waitForStart(welcome);
		return follow(welcome);
	}

	/** Signs in through the sign-in screen and opens Mine. */
	protected static Activity signIn(String tel, String pwd) throws Exception {
		Activity s = launch(Activity_SignIn.class);
		type(s, R.id.login_user_edit, tel);
		type(s, R.id.login_passwd_edit, pwd);
		click(s, R.id.login_login_btn);
		waitForStart(s);
		return follow(s);
	}

	/** All visible texts of a screen, in order. */
	protected static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
