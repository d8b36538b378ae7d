/*
 * Shows a doctor's profile. The name already stored in UsersMod appears at once. If a network is
 * available, the doctor table is then queried by mFrontFriendUserID, and the first result replaces
 * the name, fills the title and may start a photo download. Without a network only the stored name
 * is shown. The consult button opens CallList while this screen stays on the back stack.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生资料：姓名、职称、照片，点“咨询”进入聊天。
 */
public class doctorinfo extends Activity implements NetCallBacks {
	private Net MyNet = new Net(this, this);
	private TextView uname, tvtitle;
	private ImageView touxiang;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctorinfo);
		uname = (TextView) findViewById(R.id.uname);
		tvtitle = (TextView) findViewById(R.id.tvtitle);
		touxiang = (ImageView) findViewById(R.id.touxiang);
		uname.setText(UsersMod.mFrontFriendUserName);
		findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {//咨询
				startActivity(new Intent(doctorinfo.this, CallList.class));
			}
		});
		if (MyNet.Available()) {
			MyNet.Post("/ser/exam/$query.html", "data={\"tablename\":\"doctor\",\"userid\":" + UsersMod.mFrontFriendUserID + "}", 0);
		}
	}

	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		try {
			JSONObject jsonObject = new JSONObject(tData);
			JSONArray list = jsonObject.optJSONArray("data");
			// Fields are applied in order, so a missing title throws after the name is already
			// set, and the photo step is skipped.
			if (jsonObject.getString("result").equals("success") && list != null && list.length() > 0) {
				JSONObject doc = list.getJSONObject(0);
				uname.setText(doc.getString("name"));
				tvtitle.setText(doc.getString("title"));
				String url = doc.optString("photo");
				// optString returns an empty string when photo is absent, so missing or short
				// values skip the download; images are cached under the headimg subfolder.
				if (url.length() > 10) {
					new ImageDownloader().imageDownload(url, touxiang, "/headimg", this, new OnImageDownload() {
						public void onDownloadSucc(Bitmap bmp, String url, ImageView imageView) {
							imageView.setImageBitmap(bmp);
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
