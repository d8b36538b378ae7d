/*
 * Handles phone-number login by SMS code: one button asks the server to send a code and starts a
 * countdown on that button, and the other posts the number with the entered code. Both requests go
 * through the shared Net instance. Replies return to uiNetReturnData tagged with the sign passed
 * to Post: 0 for the send request and 1 for the login. A successful login stores the first user
 * record from the reply in the local database, may save the avatar to disk, and replaces this
 * screen with the index screen.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.db.DBManager;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.base.M;
import com.zalnolio.base.TimeCount;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SendMsg extends Activity implements View.OnClickListener,NetCallBacks {
	private String TAG = Activity_SendMsg.class.getName();
	private LoadingDialog dialog;//加载动画
	private Button fanhui;
	private Button login_tellogin_btn;
	private EditText mTel, mCode;
	private Button btn_tel_code;
	private String tel, code;
	/**
	 * Created anew on each send request and handed the code button.
	 */
	private TimeCount time;// 倒计时
	/**
	 * Constructed with this activity as both context and callback, so replies come back to
	 * uiNetReturnData here.
	 */
	private Net MyNet = new Net(this, this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendmsg);
		Nav.SetTitle(this, "");
		// 实例化控件
		mTel = (EditText) findViewById(R.id.login_tel_edit);
		mCode = (EditText) findViewById(R.id.login_code_edit);
		btn_tel_code = (Button) findViewById(R.id.btn_tel_code);
		btn_tel_code.setOnClickListener(this);
		login_tellogin_btn = (Button) findViewById(R.id.login_tellogin_btn);
		login_tellogin_btn.setOnClickListener(this);
		fanhui = (Button) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The back button opens the sign-in screen and finishes this one, so it does not stay
		// underneath.
		switch (v.getId()) {
		case R.id.fanhui:
			Intent mainIntent = new Intent().setClass(Activity_SendMsg.this,Activity_SignIn.class);
			startActivity(mainIntent);
			Activity_SendMsg.this.finish();
			break;
		case R.id.btn_tel_code:
			sendcode();
			break;
		case R.id.login_tellogin_btn:
			tellogo();
			break;
		}
	}

	/**
	 * Validates the number before any request is made; an empty field, or one that isMobile
	 * rejects, only shows a tip.
	 */
	private void sendcode() {
		String _m = mTel.getText().toString();
		if ("".equals(_m)) {
			new M().showTips(this, R.drawable.tips_warning, "手机号不能为空!");
		} else {
			if (new M().isMobile(_m)) {
				// Sign 0 routes the reply to the send-result branch, and the code field is sent
				// empty.
				String json="action=dosmsuser&data={\"tel\":\""+ _m + "\",\"code\":\"\"}";
				HttpPost(0,json);
				
				// The countdown of 60000 ms with 1000 ms ticks starts as soon as the request is
				// handed to Net, without waiting for the reply.
				time = new TimeCount(60000, 1000);
				time.setButton(btn_tel_code);
				time.start();
			} else {
				new M().showTips(this, R.drawable.tips_warning, "手机号不正确!");
			}
		}
	}

	private void tellogo() {
		String _m = mTel.getText().toString();
		String _code = mCode.getText().toString();
		// Both fields must be non-empty; they are not trimmed, so a field of spaces passes this
		// check.
		if ("".equals(_m) || "".equals(_code)) {
			new M().showTips(this, R.drawable.tips_warning, "手机号和验证码不能为空!");
		} else {
			// JSONObject.quote wraps each value in quotes and escapes characters such as quotes
			// and backslashes, so the data object stays valid JSON.
			String json="action=dosmsuser&data={\"tel\":"+ JSONObject.quote(_m) + ",\"code\":"+JSONObject.quote(_code)+"}";
			HttpPost(1,json);
			// Kept in a field because case 1 of uiNetReturnData closes it when the reply arrives.
			dialog = new LoadingDialog(Activity_SendMsg.this, "正在登录...");
			dialog.show();
		}
	}

	/**
	 * Passes the sign t through so that the reply can be matched to its request.
	 */
	public void HttpPost(int t,String json) {
		MyNet.Post(json, t);
	}
	@Override
	public void uiNetReturnData(String tUrl,String tData,int tSign) {
		switch (tSign) {
		case 0:
			try {
				JSONObject jsonObject=new JSONObject(tData);
				// A parsed reply whose result is not success shows no tip at all.
				if (jsonObject.getString("result").equals("success")) {
					new M().showTips(this, R.drawable.tips_smile, "发送成功!");
				}
			} catch (Exception e) {
				new M().showTips(this, R.drawable.tips_warning, "发送失败!");
			}
			
			break;
		case 1:
			try {
				JSONObject jsonObject=new JSONObject(tData);
				if (jsonObject.getString("result").equals("success")) {
					// UpdateUser catches its own JSON errors, so a malformed data field does not
					// stop the navigation below.
					UpdateUser(jsonObject);
					Intent intent = new Intent().setClass(Activity_SendMsg.this, Activity_Index.class);
					// 如果主页面存在，则直接关闭主页面以下的页面直接显示主页面，如果不存在则创建主页面
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					Activity_SendMsg.this.finish();
				} else {
					new M().showTips(this, R.drawable.tips_warning, "验证码错误!");
				}
			} catch (Exception e) {
				new M().showTips(this, R.drawable.tips_warning, "请重新获取验证码!");
			}
			// Runs after every outcome of case 1 (success, wrong code or parse failure), so the
			// dialog is closed whichever path was taken.
			dialog.hide();
			dialog.dismiss();
			break;
		default:
			break;
		}
	}
	/**
	 * 更新用户信息
	 */
	private void UpdateUser(JSONObject jsonObject){
		// Only the first element of the data array is used; ID is always set to "1", while UID
		// carries the server id.
		DBManager mgr = new DBManager(Activity_SendMsg.this);
		Person person = new Person();
		try {
			// getString throws JSONException when data is missing, which ends the method in the
			// catch before anything is written.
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
                    // Reached only when every field above was read without throwing.
                    mgr.updateUserInfo(person);// 把用户的信息入库
                    // A shorter img string gets no download; for example, a value of 10 characters
                    // skips it.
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
											// Closing in finally releases the file even if
											// compress throws; the outer catch only logs.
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
