/*
 * Finds a doctor on duty and opens the chat. A hospital id without a department id is first
 * forwarded to Activity_Department. Otherwise the doctor table is queried by whichever ids were
 * passed, and the first returned doctor's userid and name go into UsersMod's static fields before
 * CallList starts. Every outcome of that query ends with finish().
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 呼叫医生：有医院无科室时先选科室；否则向服务器找一位值班医生，进入聊天。
 */
public class Call extends Activity implements NetCallBacks {
	private Net MyNet = new Net(this, this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);
		// Activity_hospital 放入的是 CharSequence，Activity_Department 放入的是 String
		CharSequence hospid = getIntent().getCharSequenceExtra("hospid");
		CharSequence deppid = getIntent().getCharSequenceExtra("deppid");
		if (hospid != null && deppid == null) {//选科室
			Intent intent = new Intent(this, Activity_Department.class);
			intent.putExtra("hospid", hospid.toString());
			startActivity(intent);
			finish();
			return;
		}
		if (!MyNet.Available()) {
			Toast.makeText(this, getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		String data = "data={\"tablename\":\"doctor\"";
		// Ids are appended without quotes, so hospid 12 and deppid 3 give
		// data={"tablename":"doctor","hospitalid":12,"departmentid":3}.
		if (hospid != null) data += ",\"hospitalid\":" + hospid;
		if (deppid != null) data += ",\"departmentid\":" + deppid;
		MyNet.Post("/ser/exam/$query.html", data + "}", 0);//值班医生
	}

	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		try {
			JSONObject jsonObject = new JSONObject(tData);
			JSONArray list = jsonObject.optJSONArray("data");
			// A failed result, a missing or empty data array, or a JSONException all fall through
			// to the no-doctor toast below.
			if (jsonObject.getString("result").equals("success") && list != null && list.length() > 0) {
				UsersMod.mFrontFriendUserID = list.getJSONObject(0).getInt("userid");
				UsersMod.mFrontFriendUserName = list.getJSONObject(0).getString("name");
				startActivity(new Intent(this, CallList.class));
				finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "暂无值班医生，请稍后再试", Toast.LENGTH_SHORT).show();
		finish();
	}
}
