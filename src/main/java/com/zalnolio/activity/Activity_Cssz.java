/*
 * Edits the signed-in user's profile. onCreate finds the local database row whose UID string
 * matches UsersMod.get_uID() and fills the form from it. save copies the trimmed fields back into
 * that Person and posts them as URL-encoded JSON. uiNetReturnData writes the row to the database
 * only when the server answers success, so edits live only in the shared Person object until then.
 * If no row matches, the activity finishes before any view is looked up.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.db.DBManager;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.net.URLEncoder;

import org.json.JSONObject;

/** 个人参数设置：昵称、姓名、性别、生日、身份证号、身高 */
public class Activity_Cssz extends Activity implements NetCallBacks {
	private Net MyNet = new Net(this, this);
	private LoadingDialog dialog;
	private EditText nickname, name, birthday, idcard, height;
	private RadioGroup sex;
	private Person person;// 当前登录用户（本地库中的那一行）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cssz);
		// When several rows carry the same UID, the last one in the query result wins.
		for (Person p : new DBManager(this).query()) {
			if (String.valueOf(UsersMod.get_uID()).equals(p.UID)) person = p;
		}
		if (person == null) {// 未登录
			finish();
			return;
		}
		nickname = (EditText) findViewById(R.id.nickname);
		name = (EditText) findViewById(R.id.name);
		sex = (RadioGroup) findViewById(R.id.RadioGroup01);
		birthday = (EditText) findViewById(R.id.csszbrithday);
		idcard = (EditText) findViewById(R.id.csszid);
		height = (EditText) findViewById(R.id.height);
		nickname.setText(person.UNICKNAME);
		name.setText(person.UNAME);
		// Only the exact value 女 selects nv; a null or any other value falls back to nan.
		sex.check("女".equals(person.USEX) ? R.id.nv : R.id.nan);
		birthday.setText(person.UBIRTHDAY);
		idcard.setText(person.UIDCARD);
		height.setText(person.UHEIGHT);
		findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		// Without a network nothing is copied from the form, so the Person keeps its earlier
		// values.
		if (!MyNet.Available()) {
			Toast.makeText(getApplicationContext(), getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		person.UNICKNAME = nickname.getText().toString().trim();
		person.UNAME = name.getText().toString().trim();
		person.USEX = sex.getCheckedRadioButtonId() == R.id.nv ? "女" : "男";
		person.UBIRTHDAY = birthday.getText().toString().trim();
		person.UIDCARD = idcard.getText().toString().trim();
		person.UHEIGHT = height.getText().toString().trim();
		try {
			JSONObject data = new JSONObject();
			data.put("id", person.UID);
			data.put("name", person.UNAME);
			data.put("nickname", person.UNICKNAME);
			data.put("sex", person.USEX);
			data.put("identityid", person.UIDCARD);
			data.put("birthday", person.UBIRTHDAY);
			data.put("heigth", person.UHEIGHT);
			// The dialog is created only here, just before the post, and uiNetReturnData is what
			// dismisses it.
			dialog = new LoadingDialog(this, "保存中...");
			dialog.show();
			// URLEncoder turns spaces into +, so a b becomes a+b; replacing + with %20 gives
			// a%20b, while a literal + was already encoded as %2B and is left alone.
			MyNet.Post("/ser/user/$query.html", "action=doupdateuser&data=" + URLEncoder.encode(data.toString(), "UTF-8").replace("+", "%20"), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		dialog.dismiss();
		try {
			JSONObject jsonObject = new JSONObject(tData);
			// Unparseable text, or a missing result or msg key, throws JSONException and ends in
			// the generic failure toast.
			if (jsonObject.getString("result").equals("success")) {
				new DBManager(this).updateUserInfo(person);// 入库并更新 UsersMod
				Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
		}
	}
}
