/*
 * A screen for measuring blood readings with a BLE meter that also accepts manual entry and
 * uploads each value through Net. onResume starts the shared BluetoothScan and a 500 ms ConBlue
 * poll. The poll connects to the first online "bua" device in Conver.LeDevices. Service discovery
 * picks the matching service and queues its notify characteristics, and SetNotfi enables them one
 * at a time, each success callback triggering the next, before writing bluetoothPass. Incoming
 * values reach displayData, which decodes the reading, shows it and posts it. uiNetReturnData
 * closes the loading dialog and reports the upload result. onPause tears the connection down and
 * clears the address so the next resume reconnects.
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
import com.zalnolio.device.history.Jc_bua_history;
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
 * Implements both the BLE wrapper callbacks and the network callbacks, so this activity is the
 * single receiver for device events and server replies.
 */
@SuppressLint("NewApi")
public class Jc_Bua extends Activity implements BleWrapperUiCallbacks, NetCallBacks{
	private final static String TAG = Jc_Bua.class.getSimpleName();
	/**
	 * Built with this activity as both context and callback target, so every Post result comes
	 * back to uiNetReturnData.
	 */
	private Net MyNet=new Net(Jc_Bua.this, this);
	private LoadingDialog dialog;
	private ListView listdata;
    private MyAdapter adapter;
    private EditText et1;
	private Button intring;
	private Button savevalue;
	private BleWrapper mBleWrapper;
	/**
	 * Index into Conver.LeDevices of the connected device, set by ConBlue; -1 until a device has
	 * been chosen.
	 */
	private int mDeviceID=-1;
	private String mDeviceName = "";
	/**
	 * An address shorter than 2 characters means "not connected"; ConBlue only searches while this
	 * is empty, and onPause and uiDeviceDisconnected reset it.
	 */
	private String mDeviceAddress = "";
	private String mDeviceRSSI = "";//蓝牙信号强度
	private String bluetoothPass = "";//蓝牙密码
	/**
	 * Position in the notification-enable chain driven by SetNotfi; reset to 0 on each service
	 * discovery.
	 */
	public int nownotfi = 0;

	/**
	 * Notify-capable characteristics of the chosen service, in the order setDevUUID added them;
	 * values from any other characteristic are ignored by newValueForCharacteristic.
	 */
	private ArrayList<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	private BluetoothGattService mBTServices;
	/**
	 * Characteristic that receives bluetoothPass after every notification has been enabled.
	 */
	private BluetoothGattCharacteristic mCharacteristicWrite = null;
	public TextView results;
	private String mLastUpdateTime = "";
	private boolean mNotificationEnabled = false;
	public TextView typeclass;
	public TextView ml;
	
	private String allpvss = "";
	private String pvss = "";
	
	Handler timehandler = new Handler();
	/**
	 * Self-rescheduling poll: ConBlue posts this runnable again each time it runs, so it repeats
	 * every 500 ms until onPause removes it.
	 */
	Runnable timerunnable = new Runnable() {
		public void run() {
			ConBlue();
		}
	};
	String str = "";
	boolean b = false;
	Handler handleraa = new Handler();

	private ImageView touxiang;
	private TextView name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jc_bua);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
		results = (TextView) findViewById(R.id.results);
		typeclass = (TextView) findViewById(R.id.typeclass);
		ml = (TextView) findViewById(R.id.ml);
		savevalue = (Button) findViewById(R.id.savevalue);
		intring = (Button) findViewById(R.id.sdlr);
		et1 = (EditText) findViewById(R.id.et1);
		
		
		//返回
		findViewById(R.id.fanhui).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
		
		
		
		//更改为用户名头像
		String _name = UsersMod.get_uName();
		String _touxiang = UsersMod.get_uImgLocal();

		name = (TextView) findViewById(R.id.uname);
		name.setText(_name);

		touxiang = (ImageView)findViewById(R.id.touxiang);
		// Paths of 4 characters or fewer are treated as no local avatar; a thumbnail failure
		// leaves the default image.
		if(_touxiang!=null && _touxiang.length()>4){
			try {
				touxiang.setImageBitmap(Conver.getImageThumbnail(_touxiang,30,30));
			} catch (Exception e) { }
		}
		
		
		findViewById(R.id.utx).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Jc_Bua.this, Activity_Cssz.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		//点击手动录入
		intring.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// One button toggles manual mode by its own label: the "取消" label means the submit
				// button is visible, and a press hides it again.
				if (intring.getText().equals("取消")) {
					intring.setText("手动录入");
					savevalue.setVisibility(View.GONE);
				} else {
					savevalue.setVisibility(View.VISIBLE);
					intring.setText("取消");
				}
			}
			
		});
		//点击提交
		savevalue.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String _et1 = et1.getText().toString();
				pvss = _et1;
				// The request body is built with the raw text before validation; it is only sent
				// if the checks below pass.
				String json = "action=dobua&data={\"userid\":\""+UsersMod.get_uID()+"\",\"bua\":\""+_et1+"\"}";
				// A blank or non-numeric entry only shows a prompt. Values above 1000 are refused,
				// and neither case uploads anything.
				if (_et1 != null && _et1.matches("\\d+\\.?\\d*|\\.\\d+")) {
					// Example: "12.5" matches the pattern and uploads, "1200" matches but is
					// refused here, and ".5" is accepted as 0.5.
					if(Double.valueOf(_et1) > 1000){
						Toast.makeText(Jc_Bua.this, "血酸不能高于1000", Toast.LENGTH_LONG).show();		
					}else{
						HttpPost(1, json);
						savevalue.setVisibility(View.GONE);
						intring.setText("手动录入");
					}
				}else{
					Toast.makeText(Jc_Bua.this, "请输入尿酸", Toast.LENGTH_LONG).show();
				}
			}
			
		});		
	}
	
	//数据记录
	public void toskip(View view) {
		Intent intent = new Intent(Jc_Bua.this, Jc_bua_history.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	//咨询
	public void consult(View arg0) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Jc_Bua.this);
        builder.setMessage("血酸正常值为90-420 umol/L \n胆固醇正常值为：2.8～5.17mmol/L").setPositiveButton("确定", null).show();
	}
	//当Type属性等于bua的时候尝试连接设备
	private void ConBlue(){
		// Only searches when no device is held; once connected, each poll just reschedules itself.
		if(mDeviceAddress.length()<2){
			for(int i=0;i<Conver.LeDevices.size();i++){
				// Takes the first device of this type that is online and has a BluetoothDevice,
				// and stops looking after one connect call.
				if(Conver.LeDevices.get(i).Type=="bua" && Conver.LeDevices.get(i).isOnline() && Conver.LeDevices.get(i).device!=null){
					mDeviceID=i;
					mDeviceAddress = Conver.LeDevices.get(i).device.getAddress();
					mDeviceName = Conver.LeDevices.get(i).device.getName();
					mBleWrapper.connect(mDeviceAddress);
					break;
				}				
			}
		}
		// Rescheduled unconditionally, so polling continues after a connection until onPause
		// removes the callback.
		timehandler.postDelayed(timerunnable, 500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// BLE APIs need API level 18, so below it the screen works only for manual entry and none
		// of the scan or poll setup runs.
		if(Build.VERSION.SDK_INT >= 18){
			BluetoothScan.IsAutoJump = false;
			BluetoothScan.Start();
			if (mBleWrapper == null)
				mBleWrapper = new BleWrapper(this, this);
			// If the wrapper cannot initialize, scanning is stopped, but the poll is still
			// scheduled below.
			if (mBleWrapper.initialize() == false)
				BluetoothScan.Stop();
			timehandler.postDelayed(timerunnable, 500);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(Build.VERSION.SDK_INT >= 18){
			BluetoothScan.Stop();
			// The order is to stop RSSI monitoring, disconnect and then close. Clearing the
			// address lets ConBlue search and connect again after the next onResume.
			mBleWrapper.stopMonitoringRssiValue();
			mBleWrapper.diconnect();
			mBleWrapper.close();
			mDeviceAddress = "";
			timehandler.removeCallbacks(timerunnable);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BluetoothScan.IsAutoJump = true;
		if (dialog != null) dialog.dismiss();
	}

	/**
	 * Decodes one notification string. Lengths of 25 characters or more are needed because
	 * characters up to index 23 are read. The first six characters select the reading type, and
	 * the value is assembled from hex digits at indexes 23, 20 and 21.
	 */
	private void displayData(String data) {
		if (data != null && data.length() > 24) {
			char[] chars = data.toCharArray();
			float value = 0;
			String adata = new String();
			Log.e(TAG, data);
			if (data.substring(0, 6).contains("064100")) {
				// Example: characters '1' at 23, 'A' at 20 and '5' at 21 give "1A5" = 421, so the
				// value is 4.21 mmol/L.
				value = Integer.parseInt("" + chars[23] + chars[20] + chars[21], 16) / 100f;
				typeclass.setText("血糖：");
				et1.setText(value + "");
				ml.setText(("mmol/L"));
				String json = "action=dobgm&data={\"userid\":\""+UsersMod.get_uID()+"\",\"bgmclass\":\"5\",\"glu\":\""+value+"\"}";
				HttpPost(1, json);
				//点击了自动检测
				if (com.quadano.zk.Conver.IsAutoCheck && com.quadano.zk.Conver.LeDevices!=null && mDeviceID<com.quadano.zk.Conver.LeDevices.size() && com.quadano.zk.Conver.LeDevices.get(mDeviceID).isUsed==1) {
					com.quadano.zk.Conver.LeDevices.get(mDeviceID).Des = adata + com.quadano.zk.Conver.LeDevices.get(mDeviceID).Des;
					finish();//关闭当前检测Activity
				}
			} else if (data.substring(0, 6).contains("065100")) {
				// This type is not divided: "1A5" gives 421 umol/L, posted as action dobua.
				value = Integer.parseInt("" + chars[23] + chars[20] + chars[21], 16);
				typeclass.setText("尿酸：");
				et1.setText(value + "");
				ml.setText("umol/L");
				String json = "action=dobua&data={\"userid\":\""+UsersMod.get_uID()+"\",\"bua\":\""+value+"\"}";
				HttpPost(1, json);
				//点击了自动检测
				if (com.quadano.zk.Conver.IsAutoCheck && com.quadano.zk.Conver.LeDevices!=null && mDeviceID<com.quadano.zk.Conver.LeDevices.size() && com.quadano.zk.Conver.LeDevices.get(mDeviceID).isUsed==1) {
					com.quadano.zk.Conver.LeDevices.get(mDeviceID).Des = adata + com.quadano.zk.Conver.LeDevices.get(mDeviceID).Des;
					finish();//关闭当前检测Activity
				}
			} else if (data.substring(0, 6).contains("066100")) {
				// Same scaling as the first type; only total cholesterol is sent, with the other
				// lipid fields set to -1.
				value = Integer.parseInt("" + chars[23] + chars[20] + chars[21], 16) / 100f;
				typeclass.setText("总胆固醇：");
				et1.setText(value + "");
				ml.setText("mmol/L");
				// The bound check on mDeviceID below keeps the LeDevices lookup in range when the
				// list has changed size.
				String json = "action=dobft&data={\"userid\":\""+UsersMod.get_uID()+"\",\"chol\":\""+value+"\",\"hdlc\":\"-1\",\"ldlc\":\"-1\",\"trig\":\"-1\"}";
				HttpPost(1, json);
				//点击了自动检测
				if (com.quadano.zk.Conver.IsAutoCheck  && com.quadano.zk.Conver.LeDevices!=null && mDeviceID<com.quadano.zk.Conver.LeDevices.size() && com.quadano.zk.Conver.LeDevices.get(mDeviceID).isUsed==1) {
					com.quadano.zk.Conver.LeDevices.get(mDeviceID).Des = adata + com.quadano.zk.Conver.LeDevices.get(mDeviceID).Des;
					finish();//关闭当前检测Activity
				}
			}
		}
	}
	
	/**
	 * Shows one loading dialog per upload, replacing any previous one, and sends json with tag t,
	 * which uiNetReturnData receives as tSign. Without a network it only shows a toast and nothing
	 * is queued.
	 */
	public void HttpPost(int t,String json){
		if(MyNet.Available()){
			/** 显示上传Loading */
			if (dialog != null) dialog.dismiss();
			dialog = new LoadingDialog(this, getResources().getString(R.string.data_Upload));
			dialog.show();
			MyNet.Post(json, t);
		}else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
		}
	}


	// Device scan callback.
	@Override
	public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {
	}

	@Override
	public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				results.setText(R.string.connected);
				Log.e("test", "连接到设备成功");
				// Scanning stops once connected and restarts in uiDeviceDisconnected.
				BluetoothScan.Stop();
			}
		});
	}

	@Override
	public void uiDeviceDisconnected(final BluetoothGatt gatt,
			final BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				results.setText(R.string.disconnected);
				Log.e("test", "设备断开");
				BluetoothScan.Start();
				// Clearing the address lets the next ConBlue poll reconnect to an online device.
				mDeviceAddress = "";
			}
		});
	}

	@Override
	public void uiAvailableServices(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final List<BluetoothGattService> services) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Resets the notification chain, the notify list and the chosen service before the
				// service is chosen again.
				nownotfi = 0;
				// Clearing these lets a repeat discovery rebuild the list instead of appending
				// duplicates to it.
				mCharacteristics.clear();
				mBTServices = null;
				for (BluetoothGattService service : mBleWrapper.getCachedServices()) {
					// The chosen service was reset above, so a repeat discovery chooses it again.
					if (mBTServices != null && mBTServices.equals(service))
						continue;
					String uuid = service.getUuid().toString();
					// Only the first cached service whose UUID contains this string is used; the
					// loop breaks after setting it up, and other UUIDs are just printed.
					if (service != null && (uuid.contains("00001808-0000-1000-8000-00805f9b34fb" ))) {
						mBTServices = service;
						mBleWrapper.getCharacteristicsForService(mBTServices);
						// Type 16 adds the characteristic to the notify list when it supports
						// notify; type 8 picks it as the write target when it supports either
						// write mode.
						setDevUUID("00002a18-0000-1000-8000-00805f9b34fb",16);
						setDevUUID("00002a34-0000-1000-8000-00805f9b34fb",16);
						setDevUUID("00002a51-0000-1000-8000-00805f9b34fb",16);
						setDevUUID("00002a52-0000-1000-8000-00805f9b34fb",8);
						bluetoothPass = "AA5504B10000B5";
						// Starts the enable chain; each later step is triggered from
						// uiNotificationForCharacteristicSuccess.
						SetNotfi();
						break;
					} else {
						System.out.println("uuid:"+uuid);
					}
					
				}
			}
			
			// Looks up one characteristic by UUID in mBTServices and files it by chartype.
			// Characteristics lacking the needed property are silently skipped, so the notify list
			// can be shorter than the four UUIDs requested.
			private void setDevUUID(String string, int chartype) {
				BluetoothGattCharacteristic temch;
				if(chartype != 8){
					temch = mBTServices.getCharacteristic(UUID.fromString(string));
					int prop = temch.getProperties();//获取这个特征的属性
					if((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
					{
						mCharacteristics.add(temch);
					}
				}else{
					temch = mBTServices.getCharacteristic(UUID.fromString(string));
					int prop = temch.getProperties();//获取这个特征的属性
					if((prop & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						{
						mCharacteristicWrite = temch;
					}
				}
			}
		});
	}

	@Override
	public void uiCharacteristicForService(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String uiCharacteristicForServicetem = "";
				for (BluetoothGattCharacteristic ch : chars) {
					// Only logs characteristics that are not already in the notify list, with a
					// bracketed tag for each property bit set; nothing else uses this string.
					if(!mCharacteristics.contains(ch))
					{
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_BROADCAST]";
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_READ]";
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_WRITE_NO_RESPONSE]";
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_WRITE]";
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_NOTIFY]";
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_INDICATE]";
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_SIGNED_WRITE]";
						if((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)
							uiCharacteristicForServicetem += "[PROPERTY_EXTENDED_PROPS]";
						Log.e("ch.getUuid():", ch.getUuid().toString()+":"+uiCharacteristicForServicetem);
					}
				}
			}
		});
	}

	@Override
	public void uiCharacteristicsDetails(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic characteristic) {
		// Resets the last-update and notification state whenever the wrapper reports
		// characteristic details.
		mLastUpdateTime = "-";
		mNotificationEnabled = false;
	}

	@Override
	public void uiNewValueForCharacteristic(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic ch,
			final String strValue,
			final int intValue,
			final byte[] rawValue,
			final String timestamp) {
		// Values are ignored until the notify list has been filled by service discovery.
		if(mCharacteristics.size()>0)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					newValueForCharacteristic(ch, strValue, intValue,rawValue, timestamp);
				}
			});
		}
	}

	@Override
	public void uiGotNotification(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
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
			final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void uiFailedWrite(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service, 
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
				// Stored with a " db" suffix but not shown anywhere in this class.
				mDeviceRSSI = rssi+" db";
			}
		});
	}

	public void newValueForCharacteristic(final BluetoothGattCharacteristic ch,
			final String strVal, final int intVal, final byte[] rawValue,
			final String timestamp) {
		// Filters to the listed notify characteristics so that other characteristics never reach
		// displayData.
		if (mCharacteristics.contains(ch)) {
			displayData(strVal);
			mLastUpdateTime = timestamp;
			// Keeps mLastUpdateTime non-null when the wrapper passes no timestamp.
			if(mLastUpdateTime==null)mLastUpdateTime="";
		}
	}

	public void setNotificationEnabledForService(final BluetoothGattCharacteristic ch) {
		// Only marks notifications enabled for characteristics in the notify list.
		if (mCharacteristics.contains(ch)) {
			if (mNotificationEnabled == false)
				mNotificationEnabled = true;
		}
	}
	
	@Override
	public void uiNotificationForCharacteristicSuccess(final UUID uuid,final int status) {
		// Each successful enable advances the chain by one step in SetNotfi.
		SetNotfi();
	}
	
	/**
	 * Each call performs at most one step. Example with 3 notify characteristics: calls 1 to 3
	 * enable items 0 to 2, call 4 sees nownotfi-1 == 3 and writes bluetoothPass, and later calls
	 * do nothing because nownotfi (4) exceeds the size.
	 */
	public void SetNotfi() {
		if(mCharacteristics.size()>0)
		{
			// The +1 before the checks makes nownotfi-1 the index of the item to handle in this
			// call.
			if(nownotfi <= mCharacteristics.size())
			{
				nownotfi +=1;
				if(nownotfi-1 < mCharacteristics.size())				
				{
					mBleWrapper.setNotificationForCharacteristic(mCharacteristics.get(nownotfi-1), true);
				}
				else if(nownotfi-1 == mCharacteristics.size() && bluetoothPass.length()>0)
				{
					// Sent only after every listed notification is enabled, and only when a
					// password was set during discovery.
					mBleWrapper.WriteHexString(mCharacteristicWrite, bluetoothPass);
				}
			}
		}
	}
	//网络返回
	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		// tSign is the tag given to HttpPost: 0 fills the history list and 1 reports an upload
		// result.
		switch (tSign) {
		case 0:
			try {
				JSONObject jsonObject = new JSONObject(tData);
				JSONArray numberList = null;
				// A missing "result" or "data" key throws JSONException and is caught below; a
				// failure result or empty data leaves the list unchanged.
				if(jsonObject.getString("result").equals("success") && jsonObject.getString("data")!= null && !jsonObject.get("data").equals("")){
					numberList = jsonObject.getJSONArray("data");
				}else{
					break;
				}
				if(numberList!=null && !numberList.equals("")){
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < numberList.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", numberList.getJSONObject(i).getString("id"));
						map.put("type", "bua");
						map.put("time", numberList.getJSONObject(i).getString("createdate"));
						map.put("text", numberList.getJSONObject(i).getString("bua")+"");
						list.add(map);
					}
					// Each record becomes a map with id, type "bua", createdate as time and the
					// bua value as text, and a new MyAdapter replaces any earlier one.
					listdata = (ListView) findViewById(R.id.listdata);
					adapter = new MyAdapter(this, list,listdata);
					listdata.setAdapter(adapter);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Closes the dialog opened by HttpPost and toasts success only when result equals
		// "success"; any other result or unparsable reply shows the failure message.
		case 1:
			try {
				JSONObject jsonObject = new JSONObject(tData);
				String res = jsonObject.getString("result");
				System.out.println("res:"+res);
			if(res.equals("success")){
				dialog.hide();
				dialog.dismiss();
				Toast.makeText(this, R.string.data_Upload_succeed, Toast.LENGTH_LONG).show();				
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
		default:
			break;
		}
	}
}
