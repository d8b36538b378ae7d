/*
 * Drives the app's account screens under Robolectric and checks three places a sign-in leaves its
 * mark: the stub server's JSON user records, the local users table read through DBManager, and the
 * static fields of UsersMod. Tests launch a screen or start the app, type into fields, click, then
 * wait for the stub's reply, which arrives off the UI thread, before following the screen that was
 * started. The helpers smsSignIn, started, tip and user are package-level statics, so other tests
 * in this package can use them. The started helper removes the queued intent, so a later check
 * sees the next screen.
 */
package com.zalnolio.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadano.zk.db.DBManager;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.AppTestBase;
import com.zalnolio.activity.*;
import com.zalnolio.base.M;
import com.zalnolio.sfd.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Accounts: password and SMS sign-in, reset and set password, profile, bind, sign out. */
public class AccountTest extends AppTestBase {
	/**
	 * The stub's seeded account: with password "123456" it signs in as user id 1, nickname 小张 and
	 * name 张三, as asserted below.
	 */
	static final String SAMPLE = "13800000001";

	/** From the start, sign in, stay signed in across starts, sign out from the drawer. */
	@Test
	public void signInFromStartStaysSignedInUntilSignOut() throws Exception {
		Activity home = startApp();
		click(home, R.id.navbt_mine);
		Activity s = follow(home);
		assertTrue(s instanceof Activity_SignIn);
		type(s, R.id.login_user_edit, SAMPLE);
		type(s, R.id.login_passwd_edit, "123456");
		click(s, R.id.login_login_btn);
		// started waits for the sign-in reply and takes the intent off the queue, so the later
		// follow calls in this test read the screens that come after it.
		assertEquals(Activity_Index.class.getName(), started(s));
		// The first row of the local table is expected to hold the signed-in user.
		Person p = new DBManager(s).query().get(0);
		assertEquals("1", p.UID);
		assertEquals("小张", p.UNICKNAME);
		assertEquals(1, (int) UsersMod.get_uID());
		assertEquals("张三", UsersMod.get_uName());
		// The avatar is downloaded off the UI thread to the path UsersMod gives; waiting for a
		// non-empty file keeps that download inside this step.
		waitFor(() -> new File(UsersMod.get_uImgLocal()).length() > 0);

		new UsersMod().clear(); // a new process: only the DB remains
		// Since UsersMod was just cleared, startApp must restore user id 1 from the local table
		// alone.
		home = startApp();
		assertEquals(1, (int) UsersMod.get_uID());
		click(home, R.id.navbt_mine);
		Activity mine = follow(home);
		assertTrue(mine instanceof Activity_Index);

		// The icon opens the drawer that holds the logout button.
		click(mine, R.id.image_icon);
		click(mine, R.id.logout);
		assertEquals(Activity_SignIn.class.getName(), started(mine));
		assertEquals(0, (int) UsersMod.get_uID());
		// Signing out keeps the local row but sets its UID to "0", so the next start finds nobody
		// signed in.
		assertEquals("0", new DBManager(mine).query().get(0).UID);
		home = startApp();
		assertEquals(0, (int) UsersMod.get_uID());
		click(home, R.id.navbt_mine);
		assertTrue(follow(home) instanceof Activity_SignIn);
	}

	/** Empty fields, refusal by the server, the register button and lost_pwd. */
	@Test
	public void signInMistakesAndOtherWays() throws Exception {
		Activity s = launch(Activity_SignIn.class);
		click(s, R.id.login_login_btn);
		// Empty fields are caught on the device: both toasts appear without waiting, and no
		// progress dialog is ever created.
		assertEquals("请输入帐号!", toast());
		type(s, R.id.login_user_edit, SAMPLE);
		click(s, R.id.login_login_btn);
		assertEquals("请输入密码!", toast());
		assertNull("nothing sent", ShadowDialog.getLatestDialog());

		type(s, R.id.login_passwd_edit, "654321");
		click(s, R.id.login_login_btn);
		// A wrong password is refused by the stub, so wait for the toast; the progress dialog
		// shown for the request must then be dismissed.
		waitFor(() -> "密码错误".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals(0, (int) UsersMod.get_uID());

		click(s, R.id.lost_pwd);
		// These clicks start their screens synchronously, so the intent is read from the queue
		// without waiting.
		assertEquals(Activity_Lostpwd.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		click(s, R.id.btn_yonghu_zhuce);
		assertEquals(Activity_SendMsg.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** Code request (mobile check, 60 s countdown), wrong code, right code signs a new phone in. */
	@Test
	public void smsCodeSignsNewPhoneIn() throws Exception {
		String tel = "13950000004";
		Activity s = launch(Activity_SendMsg.class);
		Button get = (Button) s.findViewById(R.id.btn_tel_code);
		// Ten digits fail the mobile rule, so the tip shows at once and the code button stays
		// enabled.
		type(s, R.id.login_tel_edit, "1395000000");
		click(s, R.id.btn_tel_code);
		assertEquals("手机号不正确!", tip());
		assertTrue(get.isEnabled());

		type(s, R.id.login_tel_edit, tel);
		click(s, R.id.btn_tel_code);
		waitFor(() -> "发送成功!".equals(tip()));
		// After a successful request the button is disabled and counts down. Idling the main
		// looper 10 s gives "50秒"; 51 s more, 61 s in all, restores the label and enables the
		// button again.
		assertFalse(get.isEnabled());
		assertEquals("60秒", get.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("50秒", get.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
		assertEquals("获取验证码", get.getText().toString());
		assertTrue(get.isEnabled());

		// Putting "0" before the code the stub issued for this phone makes a wrong code.
		type(s, R.id.login_code_edit, "0" + server.code(tel));
		click(s, R.id.login_tellogin_btn);
		waitFor(() -> "验证码错误!".equals(tip()));
		assertNull(shadowOf(s).getNextStartedActivity());

		type(s, R.id.login_code_edit, server.code(tel));
		click(s, R.id.login_tellogin_btn);
		assertEquals(Activity_Index.class.getName(), started(s));
		// A new phone gets a stub record on SMS sign-in; its id must match both UsersMod and the
		// local row's UID.
		int id = user(tel).getInt("id");
		assertEquals(id, (int) UsersMod.get_uID());
		assertEquals(String.valueOf(id), new DBManager(s).query().get(0).UID);
	}

	/** Reset a forgotten password with a code; mismatch tip; success signs in. */
	@Test
	public void resetPassword() throws Exception {
		String tel = "13950000005";
		// These two posts play the phone's own SMS sign-in (first with an empty code to get one,
		// then with it), so the stub holds a record for tel before the reset.
		post("/ser/api/$data.html", "action=dosmsuser&data={\"tel\":\"" + tel + "\",\"code\":\"\"}");
		post("/ser/api/$data.html", "action=dosmsuser&data={\"tel\":\"" + tel + "\",\"code\":\"" + server.code(tel) + "\"}");
		Activity lp = launch(Activity_Lostpwd.class);
		type(lp, R.id.login_tel_edit, tel);
		click(lp, R.id.btn_tel_code);
		waitFor(() -> "发送成功".equals(toast()));
		type(lp, R.id.login_code_edit, server.code(tel));
		type(lp, R.id.newpwd, "abc123");
		type(lp, R.id.conpwd, "abc124");
		click(lp, R.id.login_tellogin_btn);
		// The mismatch is caught on the device before any request, so no dialog exists.
		assertEquals("两次密码不一致！", toast());
		assertNull(ShadowDialog.getLatestDialog());

		type(lp, R.id.conpwd, "abc123");
		click(lp, R.id.login_tellogin_btn);
		assertEquals(Activity_Index.class.getName(), started(lp));
		// The stub's record now holds the new password, and the reset also signed the user in.
		assertEquals("abc123", user(tel).getString("pwd"));
		assertEquals(user(tel).getInt("id"), (int) UsersMod.get_uID());
	}

	/** Set a first password, then change it (mismatch, wrong old one); each success signs out. */
	@Test
	public void setThenChangePassword() throws Exception {
		String tel = "13950000006";
		Activity mine = smsSignIn(tel);
		click(mine, R.id.pwdsett);
		Activity ps = follow(mine);
		// With no password set yet, the old-password and confirm boxes are hidden, so typing only
		// the new one suffices.
		assertEquals(View.GONE, ps.findViewById(R.id.pwdbox).getVisibility());
		assertEquals(View.GONE, ps.findViewById(R.id.conpwdbox).getVisibility());
		assertEquals("设置密码", ((TextView) ps.findViewById(R.id.newpwdtxt)).getText().toString());
		type(ps, R.id.newpwd, "first1");
		click(ps, R.id.pwdsave);
		assertEquals(Activity_SendMsg.class.getName(), started(ps));
		assertEquals("密码设置成功", toast());
		assertEquals("first1", user(tel).getString("pwd"));
		// Success signs out: UsersMod id 0, local UID "0", and the SMS screen is started.
		assertEquals(0, (int) UsersMod.get_uID());
		assertEquals("0", new DBManager(ps).query().get(0).UID);

		signIn(tel, "first1");
		ps = launch(password_sett.class);
		assertEquals(View.VISIBLE, ps.findViewById(R.id.pwdbox).getVisibility());
		type(ps, R.id.pwd, "wrong1");
		type(ps, R.id.newpwd, "second2");
		type(ps, R.id.conpwd, "second3");
		click(ps, R.id.pwdsave);
		assertEquals("两次密码不一致！", toast());
		type(ps, R.id.conpwd, "second2");
		// Nothing answers on port 1 of the loopback address, so the request fails and the failure
		// toast shows; the property is restored before the next click.
		System.setProperty("sfd.server", "http://127.0.0.1:1"); // no network reply
		click(ps, R.id.pwdsave);
		waitFor(() -> "数据获取失败".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		System.setProperty("sfd.server", server.url());
		click(ps, R.id.pwdsave);
		// With the stub back, the wrong old password is refused and the stored password stays
		// "first1".
		waitFor(() -> "原密码错误".equals(toast()));
		assertNull(shadowOf(ps).getNextStartedActivity());
		assertEquals("first1", user(tel).getString("pwd"));

		type(ps, R.id.pwd, "first1");
		click(ps, R.id.pwdsave);
		assertEquals(Activity_SendMsg.class.getName(), started(ps));
		assertEquals("second2", user(tel).getString("pwd"));
		assertEquals(0, (int) UsersMod.get_uID());
	}

	/** The profile is saved to the stub, the local DB and UsersMod, and shown again after signing in again. */
	@Test
	public void csszSavesProfile() throws Exception {
		String tel = "13950000023";
		smsSignIn(tel);
		Activity c = launch(Activity_Cssz.class);
		// The nickname holds a space, "&" and "+", characters with meaning in a form body like the
		// one post sends; the record must keep them as typed.
		type(c, R.id.nickname, "阿六 &+1");
		type(c, R.id.name, "李六");
		((RadioButton) c.findViewById(R.id.nv)).setChecked(true);
		type(c, R.id.csszbrithday, "1990-06-06");
		type(c, R.id.csszid, "110101199006060066");
		type(c, R.id.height, "165");
		click(c, R.id.save);
		// Saving finishes the screen only after the stub replies, so waiting for isFinishing
		// covers the round trip.
		waitFor(c::isFinishing);
		assertEquals("保存成功", toast());
		JSONObject u = user(tel);
		// The stub spells the height field "heigth"; joining all six fields checks them in one
		// assertion.
		assertEquals("阿六 &+1|李六|女|1990-06-06|110101199006060066|165", u.getString("nickname") + "|" + u.getString("name") + "|"
				+ u.getString("sex") + "|" + u.getString("birthday") + "|" + u.getString("identityid") + "|" + u.getString("heigth"));
		Person p = new DBManager(c).query().get(0);
		assertEquals("阿六 &+1|李六|女|165", p.UNICKNAME + "|" + p.UNAME + "|" + p.USEX + "|" + p.UHEIGHT);
		assertEquals(165.0, UsersMod.get_uHeight(), 0.001);
		assertEquals("李六", UsersMod.get_uName());

		smsSignIn(tel); // read back from the stub
		c = launch(Activity_Cssz.class);
		// texts joins visible texts with " | " in view order, so both radio labels 男 and 女 appear
		// between name and birthday; which one is checked is asserted next.
		assertTrue(texts(c.getWindow().getDecorView()).contains("阿六 &+1 | 李六 | 男 | 女 | 1990-06-06 | 110101199006060066 | 165"));
		assertTrue(((RadioButton) c.findViewById(R.id.nv)).isChecked());
		click(c, R.id.fanhui);
		assertTrue(c.isFinishing());
	}

	/** The bind screen (from Mine's drawer) shows the signed-in account and its avatar. */
	@Test
	public void bindShowsAccount() throws Exception {
		Activity mine = signIn(SAMPLE, "123456");
		waitFor(() -> new File(UsersMod.get_uImgLocal()).length() > 0);
		click(mine, R.id.bind);
		Activity b = follow(mine);
		assertTrue(texts(b.getWindow().getDecorView()).contains("昵称：小张 | 姓名：张三 | 身份证号：110101198001010011"));
		ImageView img = (ImageView) b.findViewById(R.id.ac_bd_headimg);
		// The avatar view must hold a bitmap 160 pixels wide, checked only after the avatar file
		// exists.
		assertEquals(160, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		click(b, R.id.fanhui);
		assertTrue(b.isFinishing());
	}

	/** The local users table: both inserts keep the sex and it is read back; a password is kept only as set or not. */
	@Test
	public void localUsersTableKeepsSexAndNoPassword() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		Person signedIn = new Person(), other = new Person();
		// signedIn goes through updateUserInfo and other through add; both paths must keep USEX
		// and read PWD back as "******", never the password.
		signedIn.ID = "1"; signedIn.UID = "5"; signedIn.USEX = "女"; signedIn.PWD = "abc123";
		other.UID = "6"; other.USEX = "男"; other.PWD = "xyz789";
		db.updateUserInfo(signedIn);
		db.add(Arrays.asList(other));
		List<Person> rows = db.query();
		assertEquals("女/******,男/******", rows.get(0).USEX + "/" + rows.get(0).PWD + "," + rows.get(1).USEX + "/" + rows.get(1).PWD);
	}

	/** The mobile rule behind the code request: 11 digits starting with 1. */
	@Test
	public void mobileRule() {
		M m = new M();
		assertTrue(m.isMobile("13800000001"));
		assertTrue(m.isMobile("19912345678"));
		// Each of these fails: null, empty, ten digits, twelve digits, a leading 2, a letter, a
		// leading space.
		for (String bad : new String[] { null, "", "1380000000", "138000000012", "23800000001", "1380000000a", " 13800000001" })
			assertFalse(bad, m.isMobile(bad));
	}

	/** A new phone signed in with the SMS code through Activity_SendMsg; returns Mine. */
	static Activity smsSignIn(String tel) throws Exception {
		Activity s = launch(Activity_SendMsg.class);
		type(s, R.id.login_tel_edit, tel);
		click(s, R.id.btn_tel_code);
		// The code request runs off the UI thread; wait until the stub has issued a code for tel.
		waitFor(() -> server.code(tel) != null);
		type(s, R.id.login_code_edit, server.code(tel));
		click(s, R.id.login_tellogin_btn);
		waitForStart(s);
		return follow(s);
	}

	/** Waits until the activity starts another screen; returns its class name and takes it off the (app-wide) queue. */
	static String started(Activity a) throws Exception {
		String cls = waitForStart(a);
		// waitForStart only peeked at the intent; this removes it from the queue.
		shadowOf(a).getNextStartedActivity();
		return cls;
	}

	/** Text of the latest toast, also of a TipsToast (icon + text view). */
	static String tip() {
		// A TipsToast carries a custom view with tips_msg; a plain toast has no view here, so its
		// text comes from the shadow instead.
		Toast t = ShadowToast.getLatestToast();
		View v = t == null ? null : t.getView();
		return v == null ? toast() : ((TextView) v.findViewById(R.id.tips_msg)).getText().toString();
	}

	/** The stub's record of the user with this phone. */
	static JSONObject user(String tel) throws Exception {
		// Linear search of the stub's users by tel; a missing phone fails the test instead of
		// returning null.
		JSONArray a = server.db.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			if (tel.equals(a.getJSONObject(i).optString("tel"))) return a.getJSONObject(i);
		throw new AssertionError("no user " + tel);
	}
}
