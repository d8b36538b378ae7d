/*
 * A Toast whose view is replaced by an inflated icon-and-text layout and centred on screen.
 */
package com.zalnolio.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.sfd.R;

/** 带图标的Toast */
public class TipsToast extends Toast {
	public TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText(Context context, int iconRes, CharSequence msg, int duration) {
		TipsToast toast = new TipsToast(context);
		// Inflated without a parent because the toast window, not a view group, hosts it; centring
		// uses zero x and y offsets.
		View v = LayoutInflater.from(context).inflate(R.layout.view_tips, null);
		((ImageView) v.findViewById(R.id.tips_icon)).setImageResource(iconRes);
		((TextView) v.findViewById(R.id.tips_msg)).setText(msg);
		toast.setView(v);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		return toast;
	}
}
