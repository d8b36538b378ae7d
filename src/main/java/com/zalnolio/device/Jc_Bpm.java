/*
 * Collects a blood pressure reading of systolic, diastolic and pulse values, either typed in by
 * the user or received from a BLE blood-pressure monitor, and uploads it through Net as an
 * "action=dobpm" request carrying a JSON string. onResume starts scanning and a 500 ms loop
 * (ConBlue) that connects to the first online "bpm" entry in Conver.LeDevices. When services are
 * discovered, uiAvailableServices matches one of three service UUID families, records the notify
 * and write characteristics, and starts SetNotfi. SetNotfi enables notifications one per success
 * callback and then writes a start command. Incoming values pass through newValueForCharacteristic
 * to displayData, which decodes the frame, fills the fields and posts with sign 1, answered in
 * uiNetReturnData. onPause tears the connection and both timer loops down.
 */
package com.zalnolio.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.MyAdapter;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.zalnolio.activity.Activity_Cssz;
import com.zalnolio.base.M;
import com.zalnolio.device.history.Jc_bpm_history;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bluetooth.bledemo.BleWrapper;
import org.bluetooth.bledemo.BleWrapperUiCallbacks;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 血压计测量
 * 蓝牙BLE编程
 * 血压计蓝牙接收到的数据有多种格式，按数据头分别解码
 */
@SuppressLint("NewApi")
public class Jc_Bpm extends Activity implements BleWrapperUiCallbacks, NetCallBacks {
	private final static String TAG = Jc_Bmi.class.getSimpleName();
	public TextView results;
	/**
	 * Net is given this activity both as context and as callback; each reply arrives in
	 * uiNetReturnData with the sign that was passed to Post.
	 */
	private Net MyNet = new Net(this, this);
	private Button savevalue,intring;
	private BluetoothGattService mBTServices;
	/**
	 * These fields serve both for manual entry and for display: decoded device readings are
	 * written into them, and the manual save button reads them back.
	 */
	private EditText et1, et2,  et3; //收缩压，舒张压，心率
	private TextView name;
	private MyAdapter adapter;
	/**
	 * Holds the loading dialog of the current upload. HttpPost replaces it on each send, and
	 * uiNetReturnData case 1 dismisses it.
	 */
	private LoadingDialog dialog;
	private ListView listdata;
	private ImageView touxiang;

	/**
	 * Created lazily in onResume, and only on API 18 or higher. onPause uses it only under the
	 * same SDK check.
	 */
	private BleWrapper mBleWrapper = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jc_bpm);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮


		results = (TextView) findViewById(R.id.results);
		savevalue = (Button) findViewById(R.id.savevalue);//手动录入保存
		intring = (Button) findViewById(R.id.sdlr);//手动录入按钮
		findViewById(R.id.fanhui).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Jc_Bpm.this.finish();
			}
		});
		//用户头像
		String _name = UsersMod.get_uName();
		String _touxiang = UsersMod.get_uImgLocal();
		name = (TextView) findViewById(R.id.uname);
		name.setText(_name);
		touxiang = (ImageView) findViewById(R.id.touxiang);
		// The avatar loads only when the stored path is longer than 4 characters. It is scaled to
		// 30x30, and any exception is swallowed, so an unreadable file leaves the layout's default
		// image.
		if(_touxiang!=null&&_touxiang.length()>4){

			try {
				touxiang.setImageBitmap(Conver.getImageThumbnail(_touxiang,30,30));
			} catch (Exception e){ }
		}
		findViewById(R.id.utx).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(Jc_Bpm.this, Activity_Cssz.class);
				// CLEAR_TOP makes an existing Activity_Cssz in the task come forward with the
				// activities above it removed, instead of stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		et1 = (EditText) findViewById(R.id.et1);
		et2 = (EditText) findViewById(R.id.et2);
		et3 = (EditText) findViewById(R.id.et3);

		/**手动录入**/
		intring.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's label doubles as the toggle state. "取消" means manual entry is open,
				// so a tap closes it and hides the save button; any other label opens it.
				if(intring.getText().equals("取消")){
					intring.setText("手动录入");
					savevalue.setVisibility(View.GONE);
				}else{
					savevalue.setVisibility(View.VISIBLE);
					intring.setText("取消");
				}
			}
		});
		/**手动录入保存提交**/
		savevalue.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String _et1 = et1.getText().toString();
				String _et2 = et2.getText().toString();
				String _et3 = et3.getText().toString();
				if (_et1 == null
						|| _et1.equals("")
						|| _et2 == null
						|| _et2.equals("")
						|| (_et3 != null && _et3.equals(""))) {}
				// The request string is built before validation but is only sent once all three
				// range checks below pass. Field text is inserted as typed, so "120.0" is sent as
				// "120.0".
				String json = "action=dobpm&data={\"userid\":\""
						+ UsersMod.get_uID() + "\",\"sys\":\"" + _et1
						+ "\",\"dia\":\"" + _et2 + "\",\"pul\":\"" + _et3
						+ "\"}";

				// The regex accepts digits with an optional decimal part, or a leading-dot
				// decimal: "120", "120." and ".5" match, while "-1" or "" do not. Short-circuit &&
				// keeps Double.valueOf from running on text that failed the regex. Bounds are
				// inclusive, so 40 passes and 39.9 fails. Checks run systolic, diastolic, then
				// pulse, and only the first failing check shows its toast.
				if(_et1.matches("\\d+\\.?\\d*|\\.\\d+")&&!(Double.valueOf(_et1)>240)&&!(Double.valueOf(_et1)<40)){
					if(_et2.matches("\\d+\\.?\\d*|\\.\\d+")&&!(Double.valueOf(_et2)>180)&&!(Double.valueOf(_et2)<30)){
						if(_et3.matches("\\d+\\.?\\d*|\\.\\d+")&&!(Double.valueOf(_et3)>200)&&!(Double.valueOf(_et3)<50)){
							// After a submit, the save button is hidden and the label reset so the
							// next tap reopens manual entry.
							HttpPost(1, json);
							savevalue.setVisibility(View.GONE);
							intring.setText("手动录入");
						}else{
							Toast.makeText(Jc_Bpm.this, "心率不能小于50大于200", Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(Jc_Bpm.this, "舒张压不能小于30大于180", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(Jc_Bpm.this, "收缩压不能小于40大于240", Toast.LENGTH_LONG).show();
				}

			}
		});

	}

	/****************历史记录跳转*****************/
	public void toskip(View view){
		// Opens the blood pressure history screen, reusing an existing instance in the task
		// through CLEAR_TOP.
		Intent intent = new Intent(this, Jc_bpm_history.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/************血压正常值参考********************/
	public void consult(View view){
		// A null listener on the positive button means the button only closes the dialog.
		new AlertDialog.Builder(this)
				.setMessage("收缩压正常值为80-140（mmHg）\n舒张压正常值为60-90（mmHg）\n心率正常值为60-100次/分")
				.setPositiveButton(
						"确定", null).show();
	}
	/**
	 * 非Spp蓝牙设备连接代码
	 *        在已扫描到的设备中找到在线的血压计后获取mDeviceAddress值（设备地址）和给mDeviceName 赋值
	 *        再进行相关蓝牙连接和传输数据
	 */
	/************蓝牙设备连接**************/
	private int mDeviceID = -1;
	private boolean iscf = false;
	private String mDeviceName = "";
	/**
	 * An empty address means no device is chosen; ConBlue treats any length below 2 as unset. It
	 * is cleared on pause and on disconnect so the next tick searches again.
	 */
	private String mDeviceAddress = "";
	/**
	 * Filled by uiNewRssiAvailable as the raw value plus " db".
	 */
	private String mDeviceRSSI = "";
	/**
	 * Hex command written by SetNotfi once every notification has been enabled; an empty value
	 * means nothing is written. It is set per matched service family.
	 */
	private String bluetoothPass = "";
	/**
	 * Step counter for SetNotfi, reset to 0 whenever services are discovered.
	 */
	public int nownotfi = 0;
	Handler timehandler = new Handler();
	/**
	 * Runs ConBlue, which posts this runnable again, so once started the loop ticks every 500 ms
	 * until onPause removes it.
	 */
	Runnable timerunnable = new Runnable() {
		@Override
		public void run() {
			ConBlue();
		}
	};
	/*************蓝牙连接功能***************/
	private void ConBlue(){
		//准备进行蓝牙的关联
		if(mDeviceAddress.length() < 2){
			// Takes the first entry that is typed "bpm", online and holds a device, then stops. If
			// none qualifies, nothing happens and the next tick retries.
			for (int i = 0; i < Conver.LeDevices.size(); i++) {
				if (Conver.LeDevices.get(i).Type == "bpm" && Conver.LeDevices.get(i).isOnline() && Conver.LeDevices.get(i).device!=null) {
					mDeviceID = i;
					mDeviceAddress = Conver.LeDevices.get(i).device.getAddress();
					mDeviceName = Conver.LeDevices.get(i).device.getName();
					// connect is called only when an address is first assigned, because this block
					// is skipped while an address is set. Clearing the address is what triggers a
					// new search.
					mBleWrapper.connect(mDeviceAddress);
					break;
				}
			}
		}
		// Reposted on every tick, including after a successful connect; while an address is set, a
		// tick does no work.
		timehandler.postDelayed(timerunnable, 500);
	}
	/****************手机蓝牙状态选择*********************/
	@Override
	protected void onResume() {
		super.onResume();
		// BLE GATT APIs exist only from API level 18, so on older versions resuming does nothing
		// beyond the superclass.
		if (Build.VERSION.SDK_INT >= 18) {
			BluetoothScan.IsAutoJump = false;//不自动跳走
			BluetoothScan.Start();//开启蓝牙扫描

			//判断是否支持蓝牙ble的基础代码
			if (mBleWrapper == null) {
				mBleWrapper = new BleWrapper(this, this);
			}
			// Scanning is stopped when the wrapper fails to initialize, though the 500 ms loop
			// below is still posted.
			if (!mBleWrapper.initialize()) {
				BluetoothScan.Stop();
			}
			// Each resume posts the loop once, and the matching onPause removes it, so loops do
			// not pile up across resumes.
			timehandler.postDelayed(timerunnable, 500);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= 18) {
			BluetoothScan.Stop();
			// Stops RSSI monitoring, then disconnects, then closes, and clears the address so
			// ConBlue searches again after the next resume.
			mBleWrapper.stopMonitoringRssiValue();
			mBleWrapper.diconnect();
			mBleWrapper.close();
			mDeviceAddress = "";
			// Removing the 500 ms loop keeps ConBlue from reconnecting while paused; the resend
			// loop stops too and starts again when the services are found on reconnect.
			timehandler.removeCallbacks(timerunnable);
			resendHandler.removeCallbacks(resend);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the auto-jump flag that onResume turned off.
		BluetoothScan.IsAutoJump = true;
	}

	/**根据数据处理返回类型显示数据，格式，调用接口根据厂家所给蓝牙接口做数据处理*/
	private void displayData(String data) {
		if (data != null) {
			Log.e("DATA", "data=" + data);
			byte[] bdata = new M().getHexBytes(data);
			//收缩压，舒张压，心率
			if((bdata[0] & 0xFF) == 2
					&& (bdata[1] & 0xFF) == 64){
				if((bdata[3] & 0xFF) == 2){
					// Pressure is a big-endian 16-bit value from bytes 4 and 5. For example, bytes
					// 01 2C give 1*256+44 = 300.
					results.setText("压力：" + ((bdata[4]&0xFF) * 256 + (bdata[5]&0xFF)));
				}else if((bdata[3] & 0xFF) == 12){
					if((bdata[4] & 0xFF) == 28){//0x1C标识血压计传输数据
						// Each value is a big-endian pair. Bytes 5-6 = 00 78 give sys 120, and
						// bytes 7-8 = 00 50 give dia 80. Pulse comes from bytes 11-12, so bytes
						// 9-10 are skipped.
						int sys = (bdata[5] & 0xFF) * 256 + (bdata[6] & 0xFF);
						int dia = (bdata[7] & 0xFF) * 256 + (bdata[8] & 0xFF);
						int pul = (bdata[11]&0xFF) * 256 + (bdata[12] & 0xFF);
						et1.setText(sys + "");
						et2.setText(dia + "");
						et3.setText(pul + "");
						String json = "action=dobpm&data={\"userid\":\""
								+ UsersMod.get_uID() + "\",\"sys\":\"" + sys
								+ "\",\"dia\":\"" + dia + "\",\"pul\":\"" + pul
								+ "\"}";
						// Sign 1 routes the server reply to case 1 of uiNetReturnData.
						HttpPost(1, json);
					}else if((bdata[4] & 0xFF) == 60){
						//故障或错误
						if((bdata[12] & 0xFF) == 1){
							Toast.makeText(this, "传感器信号异常!", Toast.LENGTH_LONG).show();
						} else if((bdata[12] & 0xFF) == 2){
							Toast.makeText(this, "测量不出结果!", Toast.LENGTH_LONG).show();
						} else if((bdata[12] & 0xFF) == 3){
							Toast.makeText(this, "测量结果异常!", Toast.LENGTH_LONG).show();
						} else if((bdata[12] & 0xFF) == 4){
							Toast.makeText(this, "腕带过松或漏气!", Toast.LENGTH_LONG).show();
						} else if((bdata[12] & 0xFF) == 5){
							Toast.makeText(this, "腕带过紧或气路堵塞!", Toast.LENGTH_LONG).show();
						} else if((bdata[12] & 0xFF) == 6){
							Toast.makeText(this, "测量中压力干扰严重!", Toast.LENGTH_LONG).show();
						} else if((bdata[12] & 0xFF) == 7){
							Toast.makeText(this, "压力超 300!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}else if((bdata[0] & 0xFF) == 81){
				// In this format byte 10 is the pulse, and a pulse of 0 is reported as a failed
				// measurement. Otherwise sys is big-endian from bytes 7-8, while dia and pul are
				// single bytes in the range 0-255. For example, bytes 7..10 = 00 7D 52 48 give sys
				// 125, dia 82 and pul 72.
				if((bdata[10]&0xFF) == 0){
					results.setText("测量错误，请重新检测");
				}else{
					int sys = (bdata[7] & 0xFF) * 256 + (bdata[8] & 0xFF);
					int dia = bdata[9]&0xFF;
					int pul = bdata[10] & 0xFF;
					et1.setText(sys + "");
					et2.setText(dia + "");
					et3.setText(pul + "");
					String json = "action=dobpm&data={\"userid\":\""
							+ UsersMod.get_uID() + "\",\"sys\":\"" + sys
							+ "\",\"dia\":\"" + dia + "\",\"pul\":\"" + pul
							+ "\"}";
					HttpPost(1, json);
				}
			}else if(data.contains("FDFDFD")){
				// The payload is the text after the marker up to the first 0D0A. Without 0D0A no
				// toast is shown, but the reply below is still written.
				String str = data.substring(data.indexOf("FDFDFD") + 6);
				if (str.contains("0D0A")) {
					str = str.substring(0, str.indexOf("0D0A"));
					System.out.println("str:" + str);
					// Codes are compared as hex text; any code not listed produces no toast.
					if(str.equals("0E")){
						Toast.makeText(this, "血压计异常,联系你的经销商!", Toast.LENGTH_LONG).show();
					}else if(str.equals("01")){
						Toast.makeText(this, "人体心跳信号太小或压力突降!", Toast.LENGTH_LONG).show();
					}else if(str.equals("02")){
						Toast.makeText(this, "杂讯干扰!", Toast.LENGTH_LONG).show();
					}else if(str.equals("03")){
						Toast.makeText(this, "充气时间过长!", Toast.LENGTH_LONG).show();
					}else if(str.equals("05")){
						Toast.makeText(this, "测得的结果异常!", Toast.LENGTH_LONG).show();
					}else if(str.equals("0C")){
						Toast.makeText(this, "校正异常!", Toast.LENGTH_LONG).show();
					}else if(str.equals("0B")){
						Toast.makeText(this, "电源低电压!", Toast.LENGTH_LONG).show();
					}
				}
			    // This fixed reply is written after every FDFDFD frame, whatever the payload.
			    mBleWrapper.WriteHexString(mCharacteristicWrite, "FDFDFE060D0A");
			}else if(data.contains("FDFD06")){
				// An empty payload shows the in-progress text. Any FDFD06 frame cancels the resend
				// loop, since the device has now answered.
				String str = data.substring(data.indexOf("FDFD06") + 6);
				if (str.contains("0D0A")) {
					str = str.substring(0, str.indexOf("0D0A"));
					System.out.println("str:" + str);
					if(str.equals("")){
						results.setText("血压检测中");
					}
				}
				resendHandler.removeCallbacks(resend);
			}else if(data.contains("FDFD07")){
				// This frame is only logged; nothing is shown or uploaded.
				String str = data.substring(data.indexOf("FDFD07") + 6);
				if (str.contains("0D0A")) {
					str = str.substring(0, str.indexOf("0D0A"));
					System.out.println("str:" + str);
					if(str.equals("")){
						System.out.println("测试完毕!");
					}
				}
			}else if(data.contains("FDFDFC")){
				// The payload holds three 2-character hex values in the order sys, dia, pul, so at
				// least 6 characters are required. For example, "785048" gives 0x78=120, 0x50=80
				// and 0x48=72, which are uploaded with sign 1.
				String str = data.substring(data.indexOf("FDFDFC") + 6);
				if (str.contains("0D0A")) {
					str = str.substring(0, str.indexOf("0D0A"));
					System.out.println("str:" + str);
					char[] chars = str.toCharArray();
					if(str.length() > 5){
						String sys_st = chars[0] + "" + chars[1]; //收缩压
						String dia_st = chars[2] + "" + chars[3]; //舒张压
						String pul_st = chars[4] + "" + chars[5];
						int sys = Integer.parseInt(sys_st, 16); //收缩压
						int dia = Integer.parseInt(dia_st, 16); //舒张压
						int pul = Integer.parseInt(pul_st, 16);
						et1.setText(sys + "");
						et2.setText(dia + "");
						et3.setText(pul + "");
						String json = "action=dobpm&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"sys\":\"" + sys
								+ "\",\"dia\":\"" + dia + "\",\"pul\":\"" + pul
								+ "\"}";
						HttpPost(1, json);
					}
				}
				// The same fixed reply as for FDFDFD frames is written here even when the payload
				// was too short to upload.
				mBleWrapper.WriteHexString(mCharacteristicWrite, "FDFDFE060D0A");
			}else if(data.contains("FDFDFB")){
				String str = data.substring(data.indexOf("FDFDFB") + 6);
				if (str.contains("0D0A")) {
					str = str.substring(0, str.indexOf("0D0A"));
					char[] chars = str.toCharArray();
					System.out.println("str:" + str);
					// The first four payload characters form a big-endian pressure value: "012C"
					// gives 1*256+44 = 300. This frame also stops the resend loop.
					results.setText("压力:" + (Integer.parseInt(chars[0] + "" + chars[1], 16) * 256 + Integer.parseInt(chars[2] + "" + chars[3], 16)));
				}
				resendHandler.removeCallbacks(resend);
			}
		}
	}

	Handler resendHandler = new Handler();
	// 每3秒向设备重复发送指令，直到收到设备响应
	Runnable resend = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself only inside this check, so a null wrapper or write
			// characteristic ends the loop.
			if(mBleWrapper != null && mCharacteristicWrite != null){
				mBleWrapper.WriteHexString(mCharacteristicWrite, "FDFDFA050D0A");
				resendHandler.postDelayed(this, 3000);
			}
		}
	};

	/*****************血压计提交**********************/
	public void HttpPost(int t, String json) {
		// Any earlier dialog is dismissed before a new one is made, so only the latest upload's
		// dialog stays referenced. t is the sign echoed back to uiNetReturnData. Without a
		// network, nothing is sent and the values remain in the fields.
		if (MyNet.Available()) {
			if (dialog != null) dialog.dismiss();
			dialog =  new LoadingDialog(this,getResources().getString(R.string.data_Upload));
			dialog.show();
			MyNet.Post(json, t);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Scan results are not handled here; ConBlue selects devices from Conver.LeDevices instead.
	 */
	@Override
	public void uiDeviceFound(final BluetoothDevice device, final int rssi,
			final byte[] record) {
	}

	@Override
	public void uiDeviceConnected(final BluetoothGatt gatt,
			final BluetoothDevice device) {
		// The work is posted through runOnUiThread so views are touched on the main thread
		// whichever thread the wrapper calls from. Scanning stops once a device is connected.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				results.setText(R.string.connected);
				Log.e("test","连接到设备成功");
				BluetoothScan.Stop();
			}
		});
	}

	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt,
			BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				results.setText(R.string.disconnected);
				Log.e("test", "设备断开");
				// Restarts scanning and clears the address so the next ConBlue tick can find and
				// connect the device again.
				BluetoothScan.Start();
				mDeviceAddress = "";
			}
		});
	}

	@Override
	public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device,
			List<BluetoothGattService> services) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears the step counter and notify list before matching, so a repeat discovery
				// enables notifications from the start instead of appending duplicates.
				nownotfi = 0;
				mCharacteristics.clear();
				mBTServices = null;
				for (BluetoothGattService service : mBleWrapper
						.getCachedServices()) {
					// Only the first matching service is used, since each branch breaks out of the
					// loop; the stored service was reset above, so a repeat discovery uses it again.
					if (mBTServices == null || !mBTServices.equals(service)) {
						String uuid = service.getUuid().toString();
						if (service != null
								&& uuid.contains("0000fff0-0000-1000-8000")) {
							mBTServices = service;
							mBleWrapper
									.getCharacteristicsForService(mBTServices);
							// 16 registers a notify characteristic and 8 registers the write
							// characteristic; see setDevUUID.
							setDevUUID("0000fff1-0000-1000-8000-00805f9b34fb", 16);
							setDevUUID("0000fff2-0000-1000-8000-00805f9b34fb", 8);
							// SetNotfi writes this command after the last notification is enabled.
							bluetoothPass = "AA5504B10000B5";
							// Enables the first notification; each success callback then calls
							// SetNotfi again for the next one.
							SetNotfi();
							resendHandler.removeCallbacks(resend);
							// Only this service type starts the 3-second resend loop; it keeps
							// running until a FDFD06 or FDFDFB frame reaches displayData, or
							// onPause, removes it.
							resendHandler.postDelayed(resend, 3000);
							break;
						}
						// 血压计2
						else if (service != null
								&& uuid.contains("000018f0-0000-1000-8000")) {
							mBTServices = service;
							mBleWrapper
									.getCharacteristicsForService(mBTServices);
							// The second family uses a notify characteristic and a write
							// characteristic, a non-empty start command, and no resend loop.
							setDevUUID("00002af0-0000-1000-8000-00805f9b34fb", 16);
							setDevUUID("00002af1-0000-1000-8000-00805f9b34fb", 8);
							bluetoothPass = "0240DC01A13C";
							SetNotfi();
							break;
						}
						// 血压计3
						else if (service != null
								&& uuid.contains("0000fc00-0000-1000-8000")) {
							mBTServices = service;
							mBleWrapper
									.getCharacteristicsForService(mBTServices);
							// The third family records only a notify characteristic and has an
							// empty start command, so SetNotfi writes nothing after enabling it.
							setDevUUID("0000fca1-0000-1000-8000-00805f9b34fb", 16);
							bluetoothPass = "";
							SetNotfi();
							break;
						}else {
							System.out.println("uuid:" + uuid);
						}
					}
				}
			}

			// Any charType other than 8 is treated as a notify lookup, and it is kept only if it
			// has PROPERTY_NOTIFY. For type 8 the mask 12 is PROPERTY_WRITE_NO_RESPONSE (4) plus
			// PROPERTY_WRITE (8). If neither bit is set, mCharacteristicWrite keeps its earlier
			// value.
			private void setDevUUID(String uuidValue, int charType) {
				BluetoothGattCharacteristic temch = null;
				if (charType != 8) {
					temch = mBTServices.getCharacteristic(UUID
							.fromString(uuidValue));
					int charaProp = temch.getProperties();
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						mCharacteristics.add(temch);
					}
				} else {
					temch = mBTServices.getCharacteristic(UUID
							.fromString(uuidValue));
					int charaProp = temch.getProperties();
					if ((charaProp & (12)) > 0) {
						mCharacteristicWrite = temch;
					}
				}
			}
		});
	}

	@Override
	public void uiCharacteristicForService(final BluetoothGatt gatt,
			final BluetoothDevice device,  final BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Logs the property flags of characteristics that were not recorded for
				// notification; nothing else is changed.
				String uiCharacteristicForServicetem = "";
				for (BluetoothGattCharacteristic ch : chars) {
					if (!mCharacteristics.contains(ch)) {
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_BROADCAST]";
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_READ]";
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_WRITE_NO_RESPONSE]";
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_WRITE]";
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)// 00010000
							uiCharacteristicForServicetem += "[PROPERTY_NOTIFY]";
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)// 00100000
							uiCharacteristicForServicetem += "[PROPERTY_INDICATE]";
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_SIGNED_WRITE]";
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_EXTENDED_PROPS]";
						Log.e("ch.getUuid():", ch.getUuid().toString() + ":"
								+ uiCharacteristicForServicetem);
					}
				}
			}
		});
	}

	/**
	 * Notify characteristics of the matched service, in the order SetNotfi enables them. Only
	 * values from these reach displayData.
	 */
	private ArrayList<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Target for the start command, the fixed FDFDFE reply and the resend loop; it is null until a
	 * write-capable characteristic is found.
	 */
	private BluetoothGattCharacteristic mCharacteristicWrite = null;
	private String mLastUpdateTime = "";
	private boolean mNotificationEnabled = false;
	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
		mLastUpdateTime = "-";
		mNotificationEnabled = false;
	}

	@Override
	public void uiNewValueForCharacteristic(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic characteristic,
			final String strValue, final int intValue, final byte[] rawValue,
			final String timestamp) {
		// Values are dropped while no notify characteristic is recorded.
		if (mCharacteristics.size() > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					newValueForCharacteristic(characteristic, strValue,
							intValue, rawValue, timestamp);
				}
			});
		}
	}

	@Override
	public void uiGotNotification(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setNotificationEnabledForService(ch);
			}
		});
	}

	@Override
	public void uiSuccessfulWrite(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void uiFailedWrite(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void uiNewRssiAvailable(final BluetoothGatt gatt,
			final BluetoothDevice device, final int rssi) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDeviceRSSI = rssi + " db";
			}
		});
	}

	public void newValueForCharacteristic(BluetoothGattCharacteristic ch,
			String strVal, int intVal, byte[] rawValue, String timestamp) {
		// Values from characteristics outside the list are ignored. A null timestamp is stored as
		// "".
		if (mCharacteristics.contains(ch)) {
			displayData(strVal);
			mLastUpdateTime = timestamp;
			if (mLastUpdateTime == null) {
				mLastUpdateTime = "";
			}
		}
    }
	public void setNotificationEnabledForService(BluetoothGattCharacteristic ch) {
		if (mCharacteristics.contains(ch)) {
			if (!mNotificationEnabled) {
				mNotificationEnabled = true;
			}
		}
	}
	@Override
	public void uiNotificationForCharacteristicSuccess(UUID uuid, int status) {
		// Each confirmed notification advances SetNotfi, so only one enable request is outstanding
		// at a time.
		SetNotfi();
	}

	// 依次为各特征开启通知，全部开启后写入设备指令
	public void SetNotfi() {
		// With one characteristic, the first call moves nownotfi from 0 to 1 and enables index 0.
		// The success callback then moves it from 1 to 2, where 2-1 equals size, so the start
		// command is written if set. Any later call finds 2 > 1 and does nothing, which bounds the
		// counter at size+1.
		if (mCharacteristics.size() > 0 && nownotfi <= mCharacteristics.size()) {
			nownotfi++;
			if (nownotfi - 1 < mCharacteristics.size()) {
				mBleWrapper.setNotificationForCharacteristic(
						mCharacteristics.get(nownotfi - 1), true);
			} else if (nownotfi - 1 == mCharacteristics.size()
					&& bluetoothPass.length() > 0) {
				mBleWrapper.WriteHexString(mCharacteristicWrite,
						bluetoothPass);
			}
		}
	}
	/****************网络请求返回处理******************/
	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign)
	{
		// tSign picks the handler. Case 0 turns a "data" array into rows with id, type, time and
		// text and binds them to a new MyAdapter. A missing key throws JSONException, which is
		// printed, and the list stays unchanged.
		switch(tSign)
		{
			case 0:

				try {
					JSONObject jsonObject = new JSONObject(tData);
					if(jsonObject.getString("result").equals("success"))
					{
						if(jsonObject.getString("data") != null && !jsonObject.get("data").equals(""))
						{
							JSONArray numberList = jsonObject.getJSONArray("data");
							if(numberList != null && !numberList.equals("")){
								List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
								for (int i = 0; i < numberList.length(); i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", numberList.getJSONObject(i).getString("id"));
									map.put("type", "bpm");
									map.put("time",numberList.getJSONObject(i).getString("createdate"));

									map.put("text", numberList.getJSONObject(i).getString("dia")+" 舒张压 (mmHg)" +numberList.getJSONObject(i).getString("sys")+" 收缩压 (mmHg)" +numberList.getJSONObject(i).getString("pul")+" 心率(次/分钟)");
									list.add(map);
								}
								listdata =(ListView)findViewById(R.id.listdata);
								adapter=new MyAdapter(this,list,listdata);
								listdata.setAdapter(adapter);

							}
						}
					}  
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				  
				try {
					// A result of "success" shows the success toast. Any other result or
					// unparseable reply shows the failure toast, and the dialog created by
					// HttpPost is dismissed on every path.
					String res = new JSONObject(tData).getString("result");
					System.out.println("res:"+res);
					if(res.equals("success")){
						dialog.hide();
						dialog.dismiss();
						Toast.makeText(this,R.string.data_Upload_succeed,Toast.LENGTH_LONG).show();
					}else{
						dialog.hide();
						dialog.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_Upload_fault), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					dialog.hide();
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_Upload_fault), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				} 
				break;  
		}
	}

}
