/*
 * Password login screen: it checks the entered phone number and password, posts them when a
 * network is available, and on success stores the returned user and opens the index screen. The
 * request goes through the shared Net instance with sign 1, and each reply arrives in
 * uiNetReturnData, which does not look at the sign. uiNetReturnData closes the loading dialog that
 * login creates just before posting. The back key needs two presses within two seconds to leave.
 * Both the register and back buttons hand over to the SMS screen.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.db.DBManager;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;
import com.zalnolio.widget.TipsToast;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SignIn extends Activity implements View.OnClickListener, NetCallBacks {
	private String TAG = Activity_SignIn.class.getName();
	private Net MyNet = new Net(this, this);
	private LoadingDialog dialog;// 加载动画
	private EditText mUsername, mPassword;
	private Button mLoginBtn;
	private Button btn_yonghu_zhuce;
	private Button fanhui;
	private String username, password;
	private static TipsToast tipsToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		Nav.SetTitle(this, "");
		// 接收传过来的值
		Intent intent = this.getIntent(); // 获取已有的intent对象
		intent.getStringExtra("key");

		// 实例化控件
		mUsername = (EditText) findViewById(R.id.login_user_edit);
		// Both fields are prefilled from the u and p extras; setText with a missing extra (null)
		// leaves the field empty.
		mUsername.setText(intent.getStringExtra("u"));
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		mPassword.setText(intent.getStringExtra("p"));
		mLoginBtn = (Button) findViewById(R.id.login_login_btn);
		mLoginBtn.setOnClickListener(this);
		fanhui = (Button) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(this);
		btn_yonghu_zhuce = (Button) findViewById(R.id.btn_yonghu_zhuce);
		btn_yonghu_zhuce.setOnClickListener(this);
	}

	/**
	 * Time of the last back press; it starts at 0, so the first press is always more than 2000 ms
	 * away and only shows the hint.
	 */
	private long mExitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, with presses at t and t+1500 ms, the first records t and shows the
			// toast, and the second sees 1500 ≤ 2000 and finishes. A second press at t+2500
			// instead shows the toast again and resets the time.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次返回桌面", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes the back key in both branches, so the default back handling
			// is skipped.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login_btn:
			login();
			break;
		case R.id.btn_yonghu_zhuce:
			// The register and back buttons do the same thing: open the SMS screen and finish this
			// one.
			Intent intentReturn = new Intent(Activity_SignIn.this, Activity_SendMsg.class);
			intentReturn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intentReturn, 1);
			this.finish();
			break;
		case R.id.fanhui:
			Intent intent = new Intent(Activity_SignIn.this, Activity_SendMsg.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 1);
			this.finish();
			break;
		}
	}

	/**
	 * Unlike the buttons above, this keeps the sign-in screen open beneath the password recovery
	 * screen.
	 */
	public void lost_pwd(View view) {
		Intent intent = new Intent(Activity_SignIn.this, Activity_Lostpwd.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 1);
	}

	public void login() {
		// Both values are trimmed, so input of only spaces counts as empty.
		username = mUsername.getText().toString().trim();
		password = mPassword.getText().toString().trim();

		// When both are empty, only the account message is shown and only the account field gets
		// focus.
		if ("".equals(username) || "".equals(password)) {
			if ("".equals(username)) {
				Toast.makeText(this, "请输入帐号!", Toast.LENGTH_SHORT).show();
				mUsername.setFocusable(true);
				mUsername.requestFocus();
				mUsername.setFocusableInTouchMode(true);
			} else if ("".equals(password)) {
				Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
				mPassword.setFocusable(true);
				mPassword.requestFocus();
				mPassword.setFocusableInTouchMode(true);
			}

		} else {
			// The dialog is shown only when a request is actually posted; without a network, only
			// a toast appears and nothing is sent.
			if (MyNet.Available()) {
				dialog = new LoadingDialog(Activity_SignIn.this, "正在登陆...");
				dialog.show();
				// JSONObject.quote escapes each value, so quotes or backslashes in the password
				// keep the data object valid JSON.
				String json="action=douserlogin&data={\"tel\":"+ JSONObject.quote(username) + ",\"pwd\":" + JSONObject.quote(password)+"}";
				Runpostjson(json);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
			}

		}
	}

	public void Runpostjson(String json) {
		// Sign 1 is passed, but uiNetReturnData does not branch on it.
		MyNet.Post("/ser/user/$query.html",json,1);
	}

	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		try {
			JSONObject jsonObject = new JSONObject(tData);
			if (jsonObject.getString("result").equals("success")) {
				// UpdateUser catches its own JSON errors, so navigation proceeds even if the data
				// field cannot be read.
				UpdateUser(jsonObject);
				Intent intent = new Intent(Activity_SignIn.this, Activity_Index.class);
				// Started without CLEAR_TOP here, unlike the SMS login path.
				startActivity(intent);
				dialog.dismiss();
				this.finish();
			} else {
				dialog.hide();
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			dialog.hide();
		}

	}

	/**
	 * 更新用户信息
	 */
	private void UpdateUser(JSONObject jsonObject){
		// Reads only the first element of data; ID is always "1", while UID holds the server id.
		DBManager mgr = new DBManager(Activity_SignIn.this);
		Person person = new Person();
		try {
			// A missing data key, a value that is not an array, or an empty array throws
			// JSONException and ends the method in the catch before anything is stored.
			if (jsonObject.getString("data") != null && !jsonObject.get("data").equals("")) {
				JSONArray numberList = jsonObject.getJSONArray("data");
				if (numberList != null && !numberList.equals("")) {
					person.UID = String.valueOf(numberList.getJSONObject(0).getString("id"));
					person.ID = String.valueOf("1");
					person.UNAME = String.valueOf(numberList.getJSONObject(0).getString("name"));
					person.UNICKNAME = String.valueOf(numberList.getJSONObject(0).getString("nickname"));
					person.USEX = String.valueOf(numberList.getJSONObject(0).getString("sex"));
					person.UIDCARD = String.valueOf(numberList.getJSONObject(0).getString("identityid"));
					person.UBIRTHDAY = String.valueOf(numberList.getJSONObject(0).getString("birthday"));
					person.UHEIGHT = String.valueOf(numberList.getJSONObject(0).getString("heigth"));
					person.PWD = String.valueOf(numberList.getJSONObject(0).getString("pwd"));
					person.UIMG = String.valueOf(numberList.getJSONObject(0).getString("img"));
                    // Reached only when all ten fields above were read.
                    mgr.updateUserInfo(person);// 把用户的信息入库
                    // Only img values longer than 15 characters trigger a download; for example,
                    // an empty string or a 12-character value skips it.
                    if (person.UIMG.length()>15) {
                    	
					/*
					 * 下载头像
					 */
					UsersMod.onLoadImage(person.UIMG, new UsersMod.OnLoadImageListener() {
						
						@Override
						public void OnLoadImage(Bitmap bitmap,String bitmapPath) {
							if (bitmap!=null) {
								File file = new File(UsersMod.get_uImgLocal());
								File path = new File(file.getParent());
								if (bitmap != null) {
									try {
										if (file.getParent() != null && !path.isDirectory()) {
											path.mkdirs();
										}
										FileOutputStream fos = new FileOutputStream(UsersMod.get_uImgLocal());
										try {
											bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
										} finally {
											// Closed in finally so the stream is released even
											// when compress throws; the outer catch only logs.
											fos.close();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
                    }
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
