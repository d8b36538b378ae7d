/*
 * Lets a signed-in user change their password, or set one for the first time when UsersMod holds
 * none. Without a stored password, the current-password and confirm boxes are hidden and the label
 * is changed. The save button posts id, pwd and newpwd as JSON to the modify-password endpoint
 * with sign 1; the change path first requires the new and confirm entries to match.
 * uiNetReturnData handles that reply: on success it masks the stored password, signs the user out
 * and opens Activity_SendMsg; otherwise it shows the server's message.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.db.DBManager;
import com.quadano.zk.model.Person;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class password_sett extends Activity implements View.OnClickListener,NetCallBacks{
	private Net MyNet=new Net(this,this);
	private EditText pwd;
	private EditText newpwd;
	private EditText conpwd; 
	private LoadingDialog dialog; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_sett);
        pwd=(EditText)findViewById(R.id.pwd);
        newpwd=(EditText)findViewById(R.id.newpwd);
        conpwd=(EditText)findViewById(R.id.conpwd);
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				password_sett.this.finish();
			}
		});
        // A null or empty stored password means first-time setup, which needs only the new
        // password.
        if(UsersMod.get_pwd()==null||UsersMod.get_pwd().equals("")){//检测是否我经设置过密码
        	findViewById(R.id.pwdbox).setVisibility(View.GONE);
        	findViewById(R.id.conpwdbox).setVisibility(View.GONE);
        	((TextView)findViewById(R.id.newpwdtxt)).setText("设置密码");
        }
        findViewById(R.id.pwdsave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 if(MyNet.Available()){
					 // Both entries are trimmed only for this comparison, so "abc " and "abc"
					 // match, but the untrimmed "abc " is the value sent.
					 if(UsersMod.get_pwd()!=null&&!UsersMod.get_pwd().equals("")){//检测是否我经设置过密码
						 //检测前后两次输入是否一致
						 if(newpwd.getText().toString().trim().equals(conpwd.getText().toString().trim())){
							dialog = new LoadingDialog(password_sett.this, "保存中...");
							dialog.show();
							String json="";
							// JSONObject.quote escapes the typed text, so a"b is sent as "a\"b";
							// the user id is inserted between plain quotes without escaping.
							json="data={\"id\": \""+ UsersMod.get_uID() +"\",\"pwd\": "+JSONObject.quote(pwd.getText().toString())+",\"newpwd\": "+JSONObject.quote(newpwd.getText().toString())+"}";
							MyNet.Post("https://api.mall-app.example/ser/user/$modify-password.html",json, 1);
						 }else{
					 		Toast.makeText(password_sett.this,"两次密码不一致！",Toast.LENGTH_SHORT).show();
						 }
					 }else{//如果没设置过密码
						// The confirm box is hidden on this path, so no match check is done, and
						// pwd sends whatever the hidden current-password box holds.
						dialog = new LoadingDialog(password_sett.this, "保存中...");
						dialog.show();
						String json="";
						json="data={\"id\": \""+ UsersMod.get_uID() +"\",\"pwd\": "+JSONObject.quote(pwd.getText().toString())+",\"newpwd\": "+JSONObject.quote(newpwd.getText().toString())+"}";
						MyNet.Post("https://api.mall-app.example/ser/user/$modify-password.html",json, 1);
					 
					 }
				 }else{
					Toast.makeText(getApplicationContext(),password_sett.this.getResources().getString(R.string.notify_no_network),Toast.LENGTH_SHORT).show();
				 }
			}
		});
        
    
       
    }

    @Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
    	// A fresh DBManager is created for each reply, before the sign is checked.
    	DBManager mag=new DBManager(this);
    	//修改密码
		if(tSign==1){
			try {
				JSONObject jsonObject=new JSONObject(tData);
		        // Any result other than "success" shows the server's msg. A missing result or msg
		        // key, or a body that is not JSON, throws JSONException and shows the data_fault
		        // message instead.
		        if(jsonObject.getString("result").equals("success")){
		        	pwd.setText("");
		        	newpwd.setText("");
		        	conpwd.setText("");
		        	// A non-empty mask is stored so that later visits show the change-password
		        	// form rather than first-time setup.
		        	UsersMod.set_pwd("******");
		        	Person per=new Person();
		        	per.PWD="******";
		        	mag.updateUID(per);
					dialog.hide();
					dialog.dismiss();
					Toast.makeText(this,jsonObject.get("msg").toString(),Toast.LENGTH_SHORT).show();
					/*--------------退出登录---------------*/
					DBManager mgr = new DBManager(this);
					Person person=new Person();
					// Signing out keeps the row's ID from UsersMod but sets UID to "0" and blanks
					// the profile fields before UsersMod is cleared.
					person.UID="0";
					person.ID=UsersMod.get_id().toString();
					person.UNAME="";
					person.USEX="";
					person.UIDCARD="";
					person.UBIRTHDAY="";
					person.UHEIGHT="";
					person.UIMG="";
					mgr.updateUID(person);
					new UsersMod().clear();
					/*--------------页面跳转---------------*/
					Intent mainIntent = new Intent().setClass(this, Activity_SendMsg.class);
					startActivity(mainIntent);
					finish();//关闭输密码页面
			     }else{
					dialog.hide();
					dialog.dismiss();
					Toast.makeText(this,jsonObject.get("msg").toString(),Toast.LENGTH_SHORT).show();
			 	}
		    }catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Toast.makeText(this,getResources().getString(R.string.data_fault),Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Left empty because each button on this screen has its own listener set in onCreate.
	 */
	@Override
	public void onClick(View v) {
		
	}
}
