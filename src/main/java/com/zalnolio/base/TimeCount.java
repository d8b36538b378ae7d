/*
 * Counts down on a button. setButton disables it and saves its text, each tick shows the whole
 * seconds left, and onFinish restores the text and enables it. setButton must be called before
 * start, or the ticks change nothing.
 */
package com.zalnolio.base;

import android.os.CountDownTimer;
import android.widget.Button;

/** 倒计时：计时中按钮不可用并显示剩余秒数，结束后恢复 */
public class TimeCount extends CountDownTimer {
	private Button button;
	private CharSequence text;

	public TimeCount(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void setButton(Button button) {
		this.button = button;
		text = button.getText();
		button.setEnabled(false);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (button != null) {
			button.setEnabled(false);
			// Adding 999 rounds up, so 4001 ms shows 5 and 4000 ms shows 4.
			button.setText((millisUntilFinished + 999) / 1000 + "秒");
		}
	}

	@Override
	public void onFinish() {
		if (button != null) {
			button.setText(text);
			button.setEnabled(true);
		}
	}
}
