/*
 * When online it posts a msgpush query for the current user and shows a loading dialog; otherwise
 * it only shows a toast. uiNetReturnData rebuilds listItem from the JSON reply and sets a new
 * adapter every time.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 历史建议：推送给用户的健康建议列表（与“我的”页面同一 msgpush 查询）
 */
public class Activity_Advice extends Activity implements NetCallBacks {
	private Net MyNet = new Net(this, this);
	private LoadingDialog dialog;
	private ListView listview;
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.listview);
		if (MyNet.Available()) {
			MyNet.Post("/ser/exam/$query.html", "data={\"userid\":" + UsersMod.get_uID()
					+ ",\"tablename\":\"msgpush\",\"page\":0}", 1);
			dialog = new LoadingDialog(this, getResources().getString(R.string.msg_load_ing));
			dialog.show();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		// dialog is already set here: the reply is queued to the UI thread, which is still inside
		// onCreate when Post returns.
		dialog.dismiss();
		listItem.clear();
		try {
			JSONObject jsonObject = new JSONObject(tData);
			// A result other than success becomes an exception carrying the server's msg, so it
			// ends in the same data_fault toast as an empty or malformed reply.
			if (!jsonObject.getString("result").equals("success"))
				throw new Exception(jsonObject.optString("msg"));
			// 没有建议时 data 为空串
			JSONArray numberList = jsonObject.optJSONArray("data");
			// optJSONArray gives null when data is not an array, so the loop then runs zero times.
			for (int i = 0; numberList != null && i < numberList.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemTitle", numberList.getJSONObject(i).getString("title"));
				map.put("ItemText", numberList.getJSONObject(i).getString("content"));
				map.put("ItemTime", numberList.getJSONObject(i).getString("createdate"));
				listItem.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_fault), Toast.LENGTH_SHORT).show();
		}
		// The adapter is set even after an error and shows only the rows parsed before it.
		listview.setAdapter(new SimpleAdapter(this, listItem, R.layout.activity_advice_item,
				new String[]{"ItemTitle", "ItemText", "ItemTime"},
				new int[]{R.id.ItemTitle, R.id.ItemText, R.id.ItemTime}));
	}
}
