/*
 * Records weight by hand. The input button toggles whether the save button shows. A valid weight
 * is combined with the user's height from UsersMod to compute BMI, which is displayed and then
 * posted with sign 1. HttpPost creates the loading dialog only when a network exists, and
 * uiNetReturnData closes it and reports success or failure with a toast.
 */
package com.zalnolio.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadano.zk.Conver;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.activity.Activity_Cssz;
import com.zalnolio.device.history.Jc_bmi_history;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体重体脂：手动录入体重，按用户身高（厘米）算出BMI后上传。
 * 体脂秤的蓝牙协议未知，这里不连接设备，未测的体脂等项按 -1 上传。
 */
public class Jc_Bmi extends Activity implements NetCallBacks {
	private Net MyNet = new Net(this, this);
	private LoadingDialog dialog;
	private EditText et1;
	private Button intring;
	private Button savevalue;
	public TextView results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jc_bmi);
		results = (TextView) findViewById(R.id.results);
		savevalue = (Button) findViewById(R.id.savevalue);
		intring = (Button) findViewById(R.id.sdlr);
		et1 = (EditText) findViewById(R.id.et1);

		findViewById(R.id.fanhui).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//用户名头像
		((TextView) findViewById(R.id.uname)).setText(UsersMod.get_uName());
		String _touxiang = UsersMod.get_uImgLocal();
		// Paths of four characters or fewer count as no avatar, and a thumbnail that fails to load
		// is ignored.
		if (_touxiang != null && _touxiang.length() > 4) {
			try {
				((ImageView) findViewById(R.id.touxiang)).setImageBitmap(Conver.getImageThumbnail(_touxiang, 30, 30));
			} catch (Exception e) { }
		}
		findViewById(R.id.utx).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Jc_Bmi.this, Activity_Cssz.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		//手动录入
		intring.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's own text holds the state: 取消 means the save button is currently
				// showing.
				if (intring.getText().equals("取消")) {
					intring.setText("手动录入");
					savevalue.setVisibility(View.GONE);
				} else {
					savevalue.setVisibility(View.VISIBLE);
					intring.setText("取消");
				}
			}
		});
		//提交：体重 2–300 kg；身高未设置时无法计算BMI
		savevalue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String _et1 = et1.getText().toString().trim();
				Double uh = UsersMod.get_uHeight();
				// A stored height of 175 becomes 1.75 m; a missing height becomes 0 and blocks the
				// calculation below.
				double h = uh == null ? 0 : uh / 100; // 身高以厘米保存
				// The pattern accepts forms such as 70, 70., 70.5 and .5. It is tested first, so
				// Double.valueOf never sees text it cannot parse.
				if (!_et1.matches("\\d+\\.?\\d*|\\.\\d+") || Double.valueOf(_et1) < 2 || Double.valueOf(_et1) > 300) {
					Toast.makeText(Jc_Bmi.this, "体重不能小于2大于300", Toast.LENGTH_LONG).show();
				} else if (h <= 0) {
					Toast.makeText(Jc_Bmi.this, "请先在个人参数中设置身高", Toast.LENGTH_LONG).show();
				} else {
					// Rounds to one decimal: 70 kg at 1.75 m gives 70 / 3.0625 = 22.857, times 10
					// rounds to 229, shown as 22.9.
					double bmi = Math.round(Double.valueOf(_et1) / (h * h) * 10) / 10.0;
					results.setText("BMI：" + bmi);
					String json = "action=dobmi&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"weight\":\"" + _et1
							+ "\",\"bmi\":\"" + bmi + "\",\"bodyfat\":\"-1\",\"water\":\"-1\",\"muscle\":\"-1\",\"bonemass\":\"-1\",\"calorie\":\"-1\"}";
					HttpPost(1, json);
					// The form resets as soon as the request is sent, before any reply arrives.
					savevalue.setVisibility(View.GONE);
					intring.setText("手动录入");
				}
			}
		});
	}

	//数据记录
	public void toskip(View view) {
		Intent intent = new Intent(this, Jc_bmi_history.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	//参考值
	public void consult(View view) {
		// The dialog's only button just closes it.
		new AlertDialog.Builder(this).setMessage("BMI正常值为18.5-23.9\n24-27.9为超重，28及以上为肥胖\nBMI=体重(kg)÷身高(m)²")
				.setPositiveButton("确定", null).show();
	}

	public void HttpPost(int t, String json) {
		if (MyNet.Available()) {
			dialog = new LoadingDialog(this, getResources().getString(R.string.data_Upload));
			dialog.show();
			MyNet.Post(json, t);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		// Replies with any other sign are ignored, and the dialog is left as it is.
		if (tSign != 1)
			return;
		dialog.hide();
		dialog.dismiss();
		boolean ok = false;
		try {
			// Unparseable text or a missing result key leaves ok false, which shows the failure
			// toast.
			ok = new JSONObject(tData).getString("result").equals("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(getApplicationContext(), ok ? R.string.data_Upload_succeed : R.string.data_Upload_fault, Toast.LENGTH_LONG).show();
	}
}
