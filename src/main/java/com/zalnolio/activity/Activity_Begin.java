/*
 * Shows the start layout and passes an empty title to Nav.SetTitle.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zalnolio.sfd.R;

/**
 * 首页：欢迎画面与底部导航栏
 */
public class Activity_Begin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_begin);
		Nav.SetTitle(this, "");
	}
}
