/*
 * Plays a patient's chat with doctor 9001 from start to end: messages are posted to the stub as
 * either side, the CallList screen is built for the signed-in user, and its list rows are read
 * back as text. The partner's id and name go into UsersMod before the screen is built. Advancing
 * the main looper's clock makes the screen's poll timer fire. lastTwo and last check what the stub
 * stored, and polls inspects the looper queue to count pending poll callbacks.
 */
package com.zalnolio.doctor;

import static com.zalnolio.doctor.DoctorsTest.newUser;
import static com.zalnolio.doctor.DoctorsTest.opened;
import static com.zalnolio.doctor.DoctorsTest.rows;
import static com.zalnolio.doctor.DoctorsTest.say;
import static com.zalnolio.doctor.DoctorsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadano.zk.model.UsersMod;
import com.zalnolio.AppTestBase;
import com.zalnolio.activity.CallList;
import com.zalnolio.activity.VideoActivity;
import com.zalnolio.sfd.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The chat with a doctor (played by posting to the stub) and the video screen. */
public class ChatTest extends AppTestBase {
	/**
	 * The backslashes survive into the JSON that say() builds, where they become escaped quotes,
	 * so the app receives the command with plain double quotes.
	 */
	static final String GETDATA = "$zalnolio${\\\"command\\\":\\\"getdata\\\"}";

	@Test
	public void chatWithDoctor() throws Exception {
		int uid = newUser("13988080002", "小吴");
		say(9001, uid, "您好，哪里不舒服？");
		say(uid, 9001, "最近头晕");
		signIn("13988080002", "123456");
		// The chat screen uses these as its partner: 9001 is the doctor the seeded messages were
		// exchanged with.
		UsersMod.mFrontFriendUserID = 9001;
		UsersMod.mFrontFriendUserName = "李明";
		ActivityController<CallList> ctl = Robolectric.buildActivity(CallList.class).setup();
		CallList c = ctl.get();
		ListView list = c.findViewById(R.id.listview);
		// Waits for the first load; "<" marks the doctor's bubbles and ">" the user's.
		waitFor(() -> chat(list).equals("< 李明: 您好，哪里不舒服？\n> 小吴: 最近头晕\n"));

		click(c, R.id.btn_send); // nothing typed: nothing sent
		type(c, R.id.et_sendmessage, "好的");
		click(c, R.id.btn_send);
		waitFor(() -> chat(list).endsWith("> 小吴: 好的\n"));
		// Both the seeded message and the new one are stored as sent from uid to 9001, so the send
		// used the partner set above.
		assertEquals(uid + ">9001 最近头晕 | " + uid + ">9001 好的", lastTwo());
		// Quotes, ampersand, plus and percent would break the form body or the JSON if sent
		// unescaped; the next check shows they arrive unchanged.
		type(c, R.id.et_sendmessage, "a \"b\" & c+d 100%");
		click(c, R.id.btn_send);
		waitFor(() -> chat(list).endsWith("> 小吴: a \"b\" & c+d 100%\n"));
		assertEquals(uid + ">9001 好的 | " + uid + ">9001 a \"b\" & c+d 100%", lastTwo());

		say(9001, uid, "请测一下血压"); // the first poll comes 5 s after the chat opens, then every 1.5 s
		advance(5000);
		waitFor(() -> chat(list).endsWith("< 李明: 请测一下血压\n"));
		say(9001, uid, "血压多少？");
		synchronized (server) { // the user leaves and comes back while a poll is on its way
			advance(1500);
			ctl.pause().resume();
		}
		waitFor(() -> chat(list).endsWith("< 李明: 血压多少？\n"));
		// After pause and resume exactly one poll callback is queued, so resuming did not add a
		// second timer beside the pending one.
		assertEquals("polls timed", 1, polls());
		say(9001, uid, GETDATA);
		advance(1500);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("医生申请查看健康数据，点击确定同意授权！", shadowOf(ask).getMessage().toString());
		// The getdata command is not shown raw: it appears as a doctor's line explaining the
		// request.
		assertTrue(chat(list).endsWith("< 李明: 医生申请健康数据24小时查看权限。\n"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> chat(list).endsWith("> 小吴: 授权医生查看健康数据。\n"));

		// This button sends the senddata consent again, so the store and the chat both end with
		// two identical consents.
		click(c, R.id.calllist_lock);
		String consent = uid + ">9001 $zalnolio${\"command\":\"senddata\"}", shown = "> 小吴: 授权医生查看健康数据。\n";
		waitFor(() -> chat(list).endsWith(shown + shown));
		assertEquals(consent + " | " + consent, lastTwo());

		say(9001, uid, GETDATA); // asked again, refused
		advance(1500);
		// Compares by identity with the earlier dialog, so the wait only ends when a new dialog is
		// shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> chat(list).endsWith("> 小吴: 未同意数据授权。\n"));

		// Tapping the remote video view sends a createcall with liveid 0 and roomid 2, written
		// with single quotes.
		click(c, R.id.surfaceViewremote);
		waitFor(() -> lastTwo().endsWith(" | " + uid + ">9001 $zalnolio${'command':'createcall','liveid':0,'roomid':2}"));

		say(9001, uid, "$zalnolio${'command':'createcall','liveid':9001,'roomid':101}");
		advance(1500);
		// The doctor's own createcall with roomid 101 opens the video screen, which shows the
		// partner's name and that room.
		assertEquals(VideoActivity.class.getName(), waitForStart(c));
		Activity video = follow(c);
		assertEquals("李明 房间号：101", text(video, R.id.uname) + " " + text(video, R.id.roomid));
		click(video, R.id.endCall);
		assertTrue(video.isFinishing());

		click(c, R.id.fanhui);
		assertTrue(c.isFinishing());
		ctl.pause().stop().destroy();
		say(9001, uid, "还在吗？");
		shadowOf(Looper.getMainLooper()).idle();
		// With the screen destroyed and the looper idle, no task is scheduled any more, so the
		// poll timer was removed.
		assertEquals("a poll is still timed", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		advance(5000);
		assertEquals(0, last().getInt("state")); // not polled any more
	}

	/** The chat as lines "name: text", "<" for the doctor's white bubbles, ">" for the user's green ones. */
	static String chat(ListView list) {
		StringBuilder b = new StringBuilder();
		for (View row : rows(list)) {
			TextView t = row.findViewById(R.id.tv_chatcontent);
			// Only the bubble colour decides the side; the cast requires a solid-colour
			// background.
			b.append(((ColorDrawable) t.getBackground()).getColor() == 0xFF9EEA6A ? "> " : "< ")
					.append(((TextView) row.findViewById(R.id.tv_username)).getText()).append(": ").append(t.getText()).append("\n");
		}
		return b.toString();
	}

	/** How many polls of the chat wait on the UI thread. */
	static int polls() {
		StringBuilder b = new StringBuilder();
		Looper.getMainLooper().dump(b::append, "");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// match count: one queued callback gives two pieces and so 1. The prefix match also counts
		// CallList's inner classes.
		return b.toString().split("callback=" + CallList.class.getName(), -1).length - 1;
	}

	/** Lets the chat's poll timer run (the clock of the UI thread). */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static JSONObject last() throws Exception {
		JSONArray m = server.db.getJSONArray("msg");
		return m.getJSONObject(m.length() - 1);
	}

	/** The last two messages the stub stored, as "from>to content". */
	static String lastTwo() throws Exception {
		JSONArray m = server.db.getJSONArray("msg");
		String s = "";
		// Needs at least two stored messages; with fewer, index -1 throws.
		for (int i = m.length() - 2; i < m.length(); i++)
			s += (s.isEmpty() ? "" : " | ") + m.getJSONObject(i).get("send") + ">" + m.getJSONObject(i).get("receive") + " " + m.getJSONObject(i).getString("content");
		return s;
	}
}
