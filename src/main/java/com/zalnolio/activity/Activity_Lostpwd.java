/*
 * Resets a forgotten password in two steps: first request an SMS code for a phone number, then
 * send the phone number, the code and a new password. Both requests go through HttpPost with a
 * tag, 0 for the code and 1 for the reset, and uiNetReturnData switches on that tag when the reply
 * arrives. On a successful reset, the returned user record is written to the local database. The
 * avatar is downloaded and saved as a local file when its address is long enough. The app then
 * returns to Activity_Index with the activities above it cleared, while the back button goes to
 * Activity_SignIn instead.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class Activity_Lostpwd extends Activity implements View.OnClickListener ,NetCallBacks {
    private String TAG = Activity_Lostpwd.class.getName();
    private Net MyNet = new Net(this, this);
    private EditText mTel, mCode, newpwd, conpwd;
    private Button btn_tel_code, login_tellogin_btn, fanhui;
    private String code;
    private String tel;
    /**
     * Countdown attached to the code button; a new one is created on each send with a valid phone
     * number.
     */
    private TimeCount time;
    /**
     * Created in tellogo just before the reset request and closed when the reply tagged 1 arrives.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

          setContentView(R.layout.activity_lostpwd);
          //*************初始化控件*************
         mTel = (EditText) findViewById(R.id.login_tel_edit);
         mCode = (EditText) findViewById(R.id.login_code_edit);
         btn_tel_code = (Button) findViewById(R.id.btn_tel_code);
         btn_tel_code.setOnClickListener(this);
         login_tellogin_btn = (Button) findViewById(R.id.login_tellogin_btn);
         login_tellogin_btn.setOnClickListener(this);

         newpwd = (EditText) findViewById(R.id.newpwd);
         conpwd = (EditText) findViewById(R.id.conpwd);
       fanhui=(Button)findViewById(R.id.fanhui);
         fanhui.setOnClickListener(this);
        }


                @Override
                public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.fanhui:
                                // Opens the sign-in screen and finishes this one, so pressing back
                                // from sign-in does not return here.
                                Intent mainIntent = new Intent().setClass(Activity_Lostpwd.this, Activity_SignIn.class);
                                startActivity(mainIntent);
                                finish();
                                break;
                            case R.id.btn_tel_code:
                                sendcode();
                                break;
                            case R.id.login_tellogin_btn:

                                tellogo();
                                break;
                            default:
                                break;
                        }
                }

                /**
                 * 获取验证码
                 */
    private void sendcode() {
        String _m = mTel.getText().toString();

        // Only an exactly empty field is caught here; anything else, whitespace included, goes on
        // to M.isMobile.
        if ("".equals(_m)) {
            Toast.makeText(getApplicationContext(), "手机号不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (new M().isMobile(_m)) {
                // The code value is left empty in this request; the code the user receives is
                // typed into mCode and sent with the reset.
                String json = "action=dosmsuser&data={\"tel\":\""+_m+"\",\"code\":\"\"}";
                HttpPost(0,json);
                //60秒倒计时
                time = new TimeCount(60000, 1000);
                time.setButton(btn_tel_code);
                time.start();
            } else {
                Toast.makeText(getApplicationContext(), "手机号不正确!", Toast.LENGTH_SHORT).show();
            }
        }
    /**
     * 忘记密码
     */
     private void tellogo() {
        String _m = mTel.getText().toString();//手机号
        String _code = mCode.getText().toString();//验证码
        if (!"".equals(_m) && !"".equals(_code)) {
            // Both password fields are compared after trimming, and the trimmed new password is
            // the value that is sent.
            if(newpwd.getText().toString().trim().equals(conpwd.getText().toString().trim())){
                        dialog = new LoadingDialog(Activity_Lostpwd.this, "提交中...");
                        dialog.show();
                        // 用户输入经转义后再拼入 JSON
                        String json = "action=reset_password&data={\"tel\": "+JSONObject.quote(_m)+"," +
                                    "\"code\": "+JSONObject.quote(_code)+",\"newpwd\": "+JSONObject.quote(newpwd.getText().toString().trim())+"}";
                        // Tag 1 routes the reply to the reset branch of uiNetReturnData.
                        HttpPost(1,json);
                    }else{
                        Toast.makeText(getApplicationContext(), "两次密码不一致！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "手机号和验证码不能为空!", Toast.LENGTH_SHORT).show();
                }
    }

    /**
     * 添加网络连接
     */
    public void HttpPost(int t,String json){
        // The tag t is handed to Net and comes back as tSign. When the network is down, only a
        // toast is shown and no reply will arrive.
        if(MyNet.Available()){
           MyNet.Post(json,t);
          }else{
           Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_load_ing), Toast.LENGTH_SHORT).show();
         }
    }

    /**
     * 返回网络连接数据
     */
    @Override
    public void uiNetReturnData(String tUrl, String tData, int tSign) {
        switch (tSign){
            case 0:
            try {
                // A parse error or a missing result field lands in the catch and shows the failure
                // toast; a reply whose result is not success shows nothing.
                JSONObject jsonObject = new JSONObject(tData);
                String result = jsonObject.getString("result");
                if (result.equals("success")){
                    Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                Toast.makeText(getApplicationContext(), "发送失败，请重试！", Toast.LENGTH_SHORT).show();
            }
            break;
            case 1:
            try {
                JSONObject jsonObject = new JSONObject(tData);
                String result = jsonObject.getString("result");
                if (result.equals("success")){
                    // The tip is shown, then the user is stored, then the index screen opens with
                    // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing index
                    // instance.
                    new M().showTips(Activity_Lostpwd.this, R.drawable.tips_warning, "修改成功！");
                    UpdateUser(jsonObject);
                    Intent intent =new Intent().setClass(this, Activity_Index.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    this.finish();
                }else{
                    // Any result other than success is reported as a wrong code.
                    Toast.makeText(getApplicationContext(), "验证码错误!", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
             Toast.makeText(getApplicationContext(), "系统出错，修改失败！", Toast.LENGTH_SHORT).show();
            }
            // Both the success and the failure paths fall through to here, so the loading dialog
            // is closed either way.
            dialog.hide();
            dialog.dismiss();
            break;
        }
    }

    /**
     * 成功后将个人信息存入数据库
     */
private void UpdateUser(JSONObject jsonObject) {
        DBManager mgr = new DBManager(this);
        Person person = new Person();
        try {
            // Only the first element of the data array is read, and ID is always set to 1 whatever
            // the server returns.
            String info= jsonObject.getString("data");
            if (info!=null && !info.equals("")) {//返回一个数组则进行解析
                JSONArray numberList = jsonObject.getJSONArray("data");
                if (numberList!=null && !numberList.equals("")) {
                    person.UID = String.valueOf(numberList.getJSONObject(0).getString("id"));//ID
                    person.ID =  String.valueOf("1");
                    person.UNAME = String.valueOf(numberList.getJSONObject(0).getString("name"));//姓名
                    person.UNICKNAME = String.valueOf(numberList.getJSONObject(0).getString("nickname"));//昵称
                    person.USEX = String.valueOf(numberList.getJSONObject(0).getString("sex"));//性别
                    person.UIDCARD = String.valueOf(numberList.getJSONObject(0).getString("identityid"));//身份证号
                    person.UBIRTHDAY = String.valueOf(numberList.getJSONObject(0).getString("birthday"));//生日
                    // Every key is required: if any one is missing, getString throws and the catch
                    // at the end skips updateUserInfo and the image download.
                    person.UHEIGHT = String.valueOf(numberList.getJSONObject(0).getString("heigth"));//身高
                    person.PWD = String.valueOf(numberList.getJSONObject(0).getString("pwd"));//密码
                    person.UIMG = String.valueOf(numberList.getJSONObject(0).getString("img"));//头像地址
                    mgr.updateUserInfo(person);
                // The image is fetched only when the address is longer than 15 characters; shorter
                // values skip the download.
                if(person.UIMG.length() > 15) {
                    UsersMod.onLoadImage(person.UIMG, new UsersMod.OnLoadImageListener() {
                        @Override
                        public void OnLoadImage(Bitmap bitmap, String bitmapPath) {
                            if (bitmap != null) {
                                // The bitmap is saved to the path from UsersMod.get_uImgLocal(),
                                // not to the bitmapPath passed to the callback.
                                File file = new File(UsersMod.get_uImgLocal());
                                File path = new File(file.getParent());
                                if (bitmap != null) {
                                    try {
                                        // The parent folder is created when it is missing so that
                                        // FileOutputStream can open the file; a path with no
                                        // parent skips this step.
                                        if (file.getParent() != null && !path.isDirectory()) {// 创建文件夹
                                            path.mkdirs();
                                        }
                                        FileOutputStream fos = new FileOutputStream(UsersMod.get_uImgLocal());
                                        try {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos); // 压缩质量90（百分制）
                                        } finally {
                                            // Closing in finally releases the stream even if
                                            // compress throws; any failure is only printed.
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
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
