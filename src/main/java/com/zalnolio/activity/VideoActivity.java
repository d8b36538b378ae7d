/*
 * Shows the call screen using the peer name and room id held in UsersMod's static fields. The
 * hang-up button resets mRemoteUserid to 0 before closing, while leaving by the back key does not
 * reset it.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;

/**
 * 视频会话界面（音视频服务不在本应用内）：对方姓名、房间号与挂断。
 * CallList 不传 extras，对方与房间取自 UsersMod。
 */
public class VideoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_session);
		((TextView) findViewById(R.id.uname)).setText(UsersMod.mFrontFriendUserName);
		((TextView) findViewById(R.id.roomid)).setText("房间号：" + UsersMod.mRemoteRoomid);
		findViewById(R.id.endCall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {//挂断
				UsersMod.mRemoteUserid = 0;
				finish();
			}
		});
	}
}
