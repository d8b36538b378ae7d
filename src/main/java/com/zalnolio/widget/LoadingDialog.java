/*
 * Builds a titleless dialog showing the given message on the loading layout. Touches outside do
 * not close it, though the back key still can.
 */
package com.zalnolio.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zalnolio.sfd.R;

/** 加载中对话框 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, String msg) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_tips_loading);
		((TextView) findViewById(R.id.tips_loading_msg)).setText(msg);
		setCanceledOnTouchOutside(false);
	}
}
