/*
 * Fills the account screen from the local user table and the cached avatar file; the back button
 * only finishes the activity.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadano.zk.Conver;
import com.quadano.zk.db.DBManager;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

/** 本机绑定的账号：头像、昵称、姓名、身份证号 */
public class Activity_Bind extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind);
		findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		for (Person p : new DBManager(this).query()) {// 当前登录用户那一行
			// uID is compared as text with the stored UID. If several rows match, the last one's
			// values stay on screen.
			if (String.valueOf(UsersMod.get_uID()).equals(p.UID)) {
				((TextView) findViewById(R.id.nickname)).setText("昵称：" + p.UNICKNAME);
				((TextView) findViewById(R.id.name)).setText("姓名：" + p.UNAME);
				((TextView) findViewById(R.id.idcart)).setText("身份证号：" + p.UIDCARD);
			}
		}
		// When the avatar file is absent, getImageThumbnail returns null and the layout's image
		// stays.
		Bitmap img = Conver.getImageThumbnail(UsersMod.get_uImgLocal(), 160, 160);
		if (img != null) ((ImageView) findViewById(R.id.ac_bd_headimg)).setImageBitmap(img);
	}
}
