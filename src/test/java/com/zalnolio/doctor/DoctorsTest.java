package com.zalnolio.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadano.zk.model.UsersMod;
import com.zalnolio.AppTestBase;
import com.zalnolio.activity.Activity_hospital;
import com.zalnolio.activity.CallList;
import com.zalnolio.activity.doctorinfo;
import com.zalnolio.sfd.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The doctors screen, Call, departments and the doctor's page, against the stub. */
@GraphicsMode(GraphicsMode.Mode.LEGACY) // photo() reads the legacy bitmap's description (native graphics has no Linux Arm build)
public class DoctorsTest extends AppTestBase {

	/** From the app's start: hospitals tab, hospital → departments → doctor on duty or none; Mine's call button. */
	@Test
	public void hospitalDepartmentAndCallFromStart() throws Exception {
		Activity home = startApp();
		Activity mine = signIn("13800000001", "123456");
		click(home, R.id.navbt_doctor);
		Activity h = follow(home);
		assertTrue(h instanceof Activity_hospital);
		click(h, R.id.Call_tagbutton1);
		ListView hospitals = h.findViewById(R.id.hospital);
		waitFor(() -> rows(hospitals).size() == 3 && photo(rows(hospitals).get(0)));
		assertEquals("市第一人民医院 | 综合 内科 心血管 内分泌 | ", texts(rows(hospitals).get(0)));

		tap(hospitals, 0);
		Activity call = follow(h);
		assertTrue(call.isFinishing());
		Activity dep = follow(call);
		ListView deps = dep.findViewById(R.id.hospital);
		waitFor(() -> rows(deps).size() == 3);
		assertEquals("内科 | 心血管科 | 内分泌科 | ", texts(deps));
		tap(deps, 1);
		Activity onDuty = follow(dep);
		assertEquals(CallList.class.getName(), opened(onDuty));
		assertEquals("9001 李明", UsersMod.mFrontFriendUserID + " " + UsersMod.mFrontFriendUserName);

		tap(deps, 0); // 内科: nobody on duty
		Activity none = follow(dep);
		waitFor(none::isFinishing);
		assertEquals("暂无值班医生，请稍后再试", toast());
		assertNull(shadowOf(none).getNextStartedActivity());

		UsersMod.mFrontFriendUserID = 0;
		click(mine, R.id.indexhujiao); // no hospital: any doctor on duty
		assertEquals(CallList.class.getName(), opened(follow(mine)));
		assertEquals(9001, UsersMod.mFrontFriendUserID);
	}

	/** Online and private doctors with photos → doctorinfo → chat; records with the unread badge → chat. */
	@Test
	public void doctorTabsDoctorInfoAndRecords() throws Exception {
		int uid = newUser("13988080001", "小周");
		say(9001, uid, "请按时服药");
		say(9001, uid, "明天复查");
		say(uid, 9002, "您好");
		signIn("13988080001", "123456");
		Activity h = launch(Activity_hospital.class);

		click(h, R.id.Call_tagbutton2);
		ListView online = h.findViewById(R.id.lidoctor1);
		waitFor(() -> rows(online).size() == 3 && photo(rows(online).get(1)));
		assertEquals("李明 | 主任医师 | 王芳 | 副主任医师 | 陈静 | 全科医师 | ", texts(online));
		tap(online, 2);
		assertEquals(doctorinfo.class.getName(), opened(h));
		assertEquals(9004, UsersMod.mFrontFriendUserID);

		click(h, R.id.Call_tagbutton3);
		ListView priv = h.findViewById(R.id.lidoctor2);
		waitFor(() -> rows(priv).size() == 2 && photo(rows(priv).get(1)));
		assertEquals("王芳 | 副主任医师 | 张伟 | 主治医师 | ", texts(priv));
		tap(priv, 1);
		Activity info = follow(h);
		assertTrue(info instanceof doctorinfo);
		waitFor(() -> text(info, R.id.tvtitle).equals("主治医师") && photo(info.findViewById(R.id.touxiang)));
		assertEquals("张伟", text(info, R.id.uname));
		click(info, R.id.button1);
		assertEquals(CallList.class.getName(), opened(info));
		assertEquals(9003, UsersMod.mFrontFriendUserID);

		click(h, R.id.Call_tagbutton4);
		ListView records = h.findViewById(R.id.lidoctor3);
		waitFor(() -> rows(records).size() == 2 && photo(rows(records).get(1)));
		assertEquals("王芳 | 您好 | 李明 | 明天复查 | 2 | ", texts(records));
		tap(records, 1);
		assertEquals(CallList.class.getName(), opened(h));
		assertEquals("9001 李明", UsersMod.mFrontFriendUserID + " " + UsersMod.mFrontFriendUserName);
		View reused = records.getAdapter().getView(0, rows(records).get(1), records); // 李明's row (2 unread) recycled for 王芳's
		assertEquals("王芳 | 您好 | ", texts(reused));
	}

	/** A user made through the stub's own API (SMS code, password, name). */
	static int newUser(String tel, String name) throws Exception {
		String sms = "action=dosmsuser&data={\"tel\":\"" + tel + "\"";
		post("/ser/api/$data.html", sms + "}");
		JSONObject u = post("/ser/api/$data.html", sms + ",\"code\":\"" + server.code(tel) + "\"}").getJSONArray("data").getJSONObject(0);
		String id = "data={\"id\":" + u.getInt("id");
		post("/ser/user/$modify-password.html", id + ",\"newpwd\":\"123456\"}");
		post("/ser/user/$query.html", "action=doupdateuser&" + id + ",\"name\":\"" + name + "\"}");
		return u.getInt("id");
	}

	/** A chat message posted to the stub as its sender would (a doctor's side). */
	static void say(int from, int to, String content) throws Exception {
		post("/ser/msg/send.html", "action=domsg&data={\"send\":\"" + from + "\",\"receive\":\"" + to + "\",\"content\":\"" + content + "\"}");
	}

	/** The list's rows, all laid out on a tall screen (rows whose data did not change keep their views). */
	static List<View> rows(ListView list) {
		list.forceLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 3000);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) l.add(list.getChildAt(i));
		return l;
	}

	static void tap(ListView list, int i) {
		list.performItemClick(rows(list).get(i), i, list.getItemIdAtPosition(i));
	}

	/** Waits until the activity starts a screen, takes that start off the (app-wide) list and returns its class name. */
	static String opened(Activity a) throws Exception {
		String cls = waitForStart(a);
		shadowOf(a).getNextStartedActivity();
		return cls;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** True when the row's (or the view's) image shows a picture downloaded from the stub, not the app's icon. */
	static boolean photo(View v) {
		ImageView img = v instanceof ImageView ? (ImageView) v : (ImageView) v.findViewById(R.id.imageViewpro);
		Drawable d = img.getDrawable();
		return d instanceof BitmapDrawable && !shadowOf(((BitmapDrawable) d).getBitmap()).getDescription().contains("ic_launcher");
	}
}
