/*
 * Lists the last seven days of bua uric-acid readings for the UsersMod user id. onCreate wires the
 * back button, posts a dogetview request through Net with sign 0 when the network is available,
 * and shows a loading mask. uiNetReturnData handles sign 0: on success it closes the mask and
 * binds one id/type/time/text row per element of "data" to the listdata ListView through
 * MyAdapter; a non-success result or any exception shows the data_fault toast.
 */
package com.zalnolio.device.history;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quadano.zk.Conver;
import com.quadano.zk.MyAdapter;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * @包名: com.zalnolio.device.history
 * @文件名: Jc_bua_history 
 * @说明: 智能尿酸仪历史
 */
public class Jc_bua_history extends Activity implements NetCallBacks{
	private Net MyNet = new Net(this, this); // 执行动作
	private LoadingDialog dialog; // 遮罩
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jc_bua_history);
		this.findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() { // 返回
					@Override
					public void onClick(View paramView) {
						Jc_bua_history.this.finish();
					}
				});
		if (MyNet.Available()) {
			getpvinfo();
			dialog = new LoadingDialog(this, getResources().getString(R.string.msg_load_ing));
			// Same uID > 0 test as getpvinfo, so the mask appears only when a request was posted.
			if (UsersMod.get_uID() > 0) dialog.show(); // 有请求时才显示遮罩
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network),
					Toast.LENGTH_SHORT).show();// 提示信息！
		}
	}

	// 获取pv信息
	private void getpvinfo() {
		if (MyNet.Available()) {
			if (UsersMod.get_uID() > 0) {
				// 604800000 ms is seven days; the window runs from that date at 00:00:01 to today
				// at 23:59:59.
				String posttext = "action=dogetview&data={\"tablename\":\"bua\",\"type\":\"day\",\"userid\":\""
						+ UsersMod.get_uID()
						+ "\",\"starttime\":\""
						+ Conver.ConverToString(new Date(new Date().getTime() - 604800000)) // 一周前
						+ " 00:00:01\",\"endtime\":\""
						+ Conver.ConverToString(new Date()) + " 23:59:59\"}"; // 当天
				MyNet.Post(posttext, 0);
			}
		}
	}
	//数据返回
	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		JSONObject jsonobject;
		switch (tSign) {
		case 0:
			try {
				jsonobject = new JSONObject(tData);
				if (jsonobject.getString("result").equals("success")) {
					dialog.hide();
					dialog.dismiss();
					// A "data" equal to the empty string skips the list update; a non-array value
					// makes getJSONArray throw into the catch block.
					if(jsonobject.getString("data")!=null && !jsonobject.get("data").equals("")){
						JSONArray json = jsonobject.getJSONArray("data");
						if (json != null && !json.equals("")) {
							List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < json.length(); i++) {
								Map<String, Object> showitem = new HashMap<String, Object>();
								showitem.put("id", json.getJSONObject(i).getString("id")); // 索引
								showitem.put("type", "bua"); // 类型
								showitem.put("time", json.getJSONObject(i).getString("createdate")); // 时间
								// The row text is the bua value as sent, with no unit appended,
								// unlike the mmol/L suffix on the glucose screen.
								showitem.put("text", json.getJSONObject(i).getString("bua")+""); // 尿酸值
								listItem.add(showitem);
							}
							// A new adapter replaces any earlier one; an empty array binds an
							// empty list.
							listdata = (ListView) findViewById(R.id.listdata); // list列表
							adapter = new MyAdapter(Jc_bua_history.this, listItem,listdata);
							listdata.setAdapter(adapter);
						}
					}
				} else {
					dialog.hide();
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_fault),
							Toast.LENGTH_SHORT).show();// 数据格式错误！
				}
			} catch (Exception e) {
				// A missing id, createdate or bua in any element ends here, so no rows are bound.
				dialog.hide();
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_fault),
						Toast.LENGTH_SHORT).show();// 数据格式错误！
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	private MyAdapter adapter;
	private ListView listdata;
}
