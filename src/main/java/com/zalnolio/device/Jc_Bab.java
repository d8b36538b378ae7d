/*
 * Drives a live recording screen for a Bluetooth LE device of type "bab" and uploads the readings
 * to a server. A 10-second polling runnable picks the first online "bab" entry from
 * Conver.LeDevices and connects it through BleWrapper. When services arrive, the code finds the
 * notify and write characteristics, enables notifications one per success callback, and starts a
 * timed command loop. Each notification is XOR-decoded in displayData, which advances StepNum so
 * the loop can send its next command, and plots count values on babView. Readings build up in pvss
 * and are posted through Net, whose replies come back in uiNetReturnData keyed by the tag passed
 * to HttpPost.
 */
package com.zalnolio.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadano.zk.BluetoothScan;
import com.quadano.zk.Conver;
import com.quadano.zk.MyAdapter;
import com.quadano.zk.Net;
import com.quadano.zk.NetCallBacks;
import com.quadano.zk.model.UsersMod;
import com.quadano.zk.view.babView;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bluetooth.bledemo.BleWrapper;
import org.bluetooth.bledemo.BleWrapperUiCallbacks;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Jc_Bab extends Activity implements BleWrapperUiCallbacks, NetCallBacks {
	private static final String TAG = Jc_Bab.class.getSimpleName();
	private MyAdapter adapter;
	private LoadingDialog dialog;
	/**
	 * Passing this activity as the callback target means each Post reply comes back in
	 * uiNetReturnData.
	 */
	private Net MyNet = new Net(this, this);
	/**
	 * Index into Conver.LeDevices of the device last chosen by ConBlue, or -1 before any choice.
	 */
	private int mDeviceID = -1;
	private String mDeviceName = "";
	/**
	 * An address shorter than 2 characters tells ConBlue to pick and connect a device; onPause and
	 * disconnect reset it to empty.
	 */
	private String mDeviceAddress = "";
	private String mDeviceRSSI = "";
	/**
	 * Written to the write characteristic by SetNotfi only when it is non-empty once every
	 * notification has been enabled.
	 */
	private String bluetoothPass = "";
	/**
	 * Counts SetNotfi calls since the last service discovery; the characteristic at index nownotfi
	 * - 1 is the one being enabled.
	 */
	public int nownotfi = 0;
	public String NowDate = "";

	private TextView name;
	private ImageView touxiang;

	/**
	 * Notify-capable characteristics collected by setDevUUID; incoming values from any other
	 * characteristic are ignored.
	 */
	private ArrayList<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	private BluetoothGattCharacteristic mCharacteristicWrite = null;
	private String mLastUpdateTime = "";
	private boolean mNotificationEnabled = false;

	// UI
	public TextView results;
	private String allpvss = "";
	/**
	 * Comma-separated count values waiting to be uploaded, e.g. "60,61,59".
	 */
	private String pvss = "";
	/**
	 * Delay in milliseconds between command-loop retries and before the loop's first run.
	 */
	private int DTIME = 1000;
	/**
	 * Current step of the command loop in runnablebab, from 0 to 4.
	 */
	private int BL = 0;
	/**
	 * Highest reply step seen by displayData; runnablebab reads it to decide whether to advance BL
	 * or fall back one step.
	 */
	private int StepNum = 0;


	private babView babView = null;

	private BleWrapper mBleWrapper;
	Handler timehandler = new Handler();
	Runnable timerunnable = new Runnable() {
		@Override
		public void run() {
			ConBlue();
		}
	};

	String str = "";
	boolean b = false;
	Handler handleraa = new Handler();
	private BluetoothGattService mBTServices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jc_bab);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		NowDate = formatter.format(new Date());

		results = (TextView) findViewById(R.id.results);

		babView = (babView) findViewById(R.id.babview);
		// Makes the chart 300 dp tall and 3040 dp wide, converted to pixels for this screen.
		LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sp_params.height = new Conver().Dp2Px(Jc_Bab.this, 300.0F);
		sp_params.width = new Conver().Dp2Px(Jc_Bab.this, 3040.0F);
		babView.setLayoutParams(sp_params);
		babView.invalidate();

		ImageView mGifImage = (ImageView) findViewById(R.id.imageView1);
		mGifImage.setImageResource(R.drawable.probab);


		String _name = UsersMod.get_uName();
		String _touxiang = UsersMod.get_uImgLocal();
		name = (TextView) findViewById(R.id.uname);
		name.setText(_name);
		touxiang = (ImageView) findViewById(R.id.touxiang);
		// A thumbnail is loaded only for paths longer than 4 characters, and load errors are
		// ignored so the screen still opens without an avatar.
		if (_touxiang != null && _touxiang.length() > 4)
			try {
				touxiang.setImageBitmap(Conver.getImageThumbnail(_touxiang, 30, 30));
			} catch (Exception e) {
			}


		findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		// Requests the stored history chart; the reply is drawn by uiNetReturnData case 0.
		getpvinfo();
	}

	/**
	 * Connects only when no address is held or a scan is running, then always re-posts itself, so
	 * it polls every 10 seconds until onPause removes it.
	 */
	private void ConBlue() {
		if (mDeviceAddress.length() < 2 || BluetoothScan.IsStart)
		{
			// Compares Type against the "bab" literal, and breaks at the first online entry with a
			// non-null device, so at most one connect is issued per poll.
			for (int i = 0; i < Conver.LeDevices.size(); i++) {
				if (Conver.LeDevices.get(i).Type == "bab") {
					if (Conver.LeDevices.get(i).isOnline())
					{
						if (Conver.LeDevices.get(i).device != null)
						{
							mDeviceID = i;
							mDeviceAddress = (Conver.LeDevices.get(i)).device.getAddress();
							mDeviceName = (Conver.LeDevices.get(i)).device.getName();
							Log.e(TAG, "连接：" + mDeviceAddress);
							mBleWrapper.connect(mDeviceAddress);
							break;
						}
					}
				}
			}
		}

		timehandler.postDelayed(timerunnable, 10000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Scanning restarts on each resume; a failed BleWrapper.initialize stops the scan again,
		// but the polling runnable is still posted.
		BluetoothScan.IsAutoJump = false;
		BluetoothScan.Start();
		if (mBleWrapper == null) mBleWrapper = new BleWrapper(this, this);
		if (!mBleWrapper.initialize())
			BluetoothScan.Stop();
		// The first connection attempt runs 500 ms after resume; later attempts follow ConBlue's
		// own 10-second re-post.
		timehandler.postDelayed(timerunnable, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BluetoothScan.Stop();
		mBleWrapper.stopMonitoringRssiValue();
		mBleWrapper.diconnect();
		mBleWrapper.close();
		// Clearing the address makes ConBlue pick a device again after the next resume.
		mDeviceAddress = "";
		timehandler.removeCallbacks(timerunnable);
		handlerdobab.removeCallbacks(runnablebab);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BluetoothScan.IsAutoJump = true;
	}

	/**
	 * Expects a hex string, two characters per byte; after decoding, the first decoded byte must
	 * be "53" and the third byte selects the reply step.
	 */
	private void displayData(String data) {
		if (data != null) {

			Log.e(TAG, data);
			data = decodeByte(data);
			Log.e(TAG, data);
			// Each reply type sets StepNum to the value runnablebab waits for; the "4c" reply also
			// clears the chart, so a new session starts with an empty plot.
			if (data.substring(0, 2).equals("53") && data.substring(4, 6).equals("4c"))
			{
				results.setText("收到查询回复");
				StepNum = 1;
				babView.dataList.clear();
			}
			else if (data.substring(0, 2).equals("53") && data.substring(4, 6).equals("49"))
			{
				results.setText("收到ID");
				StepNum = 2;
			}
			else if (data.substring(0, 2).equals("53") && data.substring(4, 6).equals("45"))
			{
				results.setText("收到参数");
				StepNum = 3;
			}
			else if (data.substring(0, 2).equals("53") && data.substring(4, 6).equals("4d"))
			{
				// The fifth decoded byte is the count, e.g. "3c" is 60, which is shown, plotted
				// and appended to pvss.
				results.setText("心率计数：" + Integer.parseInt(data.substring(8, 10), 16)+ "");
				babView.setData(Integer.parseInt(data.substring(8, 10), 16));
				if(pvss.length() > 0)
					pvss +=",";
				pvss +=(Integer.parseInt(data.substring(8, 10), 16)+ "");
				// Once the list passes 2400 characters it is uploaded with tag 1 and restarted, so
				// a long session is sent in several chunks that share the same createdate.
				if (pvss.length() > 2400)
				{
					String action = "action=dobab&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"createdate\":\"" + NowDate + "\",\"fileurl\":\"" + pvss + "\"}";
					HttpPost(1, action);
					pvss = "";
				}
				StepNum = 4;
			}
			else if (!data.substring(0, 2).equals("53"))
			{
				results.setText("对码中");
			}

			str = "";
		}
	}
	/**
	 * Shows the upload dialog only when the network is available; the tag t is echoed back as
	 * tSign so uiNetReturnData can tell history (0) from upload (1).
	 */
	public void HttpPost(int t, String json) {
		if (MyNet.Available()) {
			dialog = new LoadingDialog(this, getResources().getString(R.string.data_Upload));
			dialog.show();
			MyNet.Post(json, t);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_load_ing), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Skipped when the user id is 0 or less, so no history request is sent without a logged-in
	 * user.
	 */
	private void getpvinfo() {
		if (UsersMod.get_uID()>0)
		{
			String action = "action=dogetview&data={\"tablename\":\"bab\",\"type\":\"day\",\"userid\":\"" + UsersMod.get_uID() + "\"}";
			HttpPost(0, action);
		}

	}

	@Override
	public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
	}

	@Override
	public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				results.setText(R.string.connected);
				Log.e("test","连接到设备成功");
				BluetoothScan.Stop();
			}
		});
	}

	/**
	 * On disconnect, pending values longer than 240 characters are uploaded; shorter ones stay in
	 * pvss and are sent with later data.
	 */
	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				results.setText(R.string.disconnected);
				Log.e("test","设备断开");
				if (pvss.length() > 240) {
					String action = "action=dobab&data={\"userid\":\"" + UsersMod.get_uID() + "\",\"createdate\":\"" + NowDate + "\",\"fileurl\":\"" + pvss + "\"}";
					HttpPost(1, action);
					pvss = "";
				}
				// Resetting both step counters and cancelling the loop makes the next connection
				// start the command sequence from BL 0.
				StepNum = 0;
				BL = 0;
				handlerdobab.removeCallbacks(runnablebab);
				BluetoothScan.Start();

				mDeviceAddress = "";
			}
		});
	}

	/**
	 * Picks the first service whose UUID contains the 0x1000-based string, skipping a service
	 * equal to the one already cached; other service UUIDs are only printed.
	 */
	@Override
	public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nownotfi = 0;
				mCharacteristics.clear();
				// loop all UUID
				List<BluetoothGattService> bluetoothGattServices = mBleWrapper.getCachedServices();
				for (BluetoothGattService gattService : bluetoothGattServices) {
						if (null != mBTServices && mBTServices.equals(gattService)) continue;
					String uuid = gattService.getUuid().toString();
					if (null != gattService && uuid.contains("00001000-0000-1000-8000-00805f9b34fb"))
					{
						mBTServices = gattService;
						mBleWrapper.getCharacteristicsForService(mBTServices);
						// Receiving (notify) characteristic; any chartype other than 8 takes the
						// notify path in setDevUUID.
						setDevUUID("00001002-0000-1000-8000-00805f9b34fb",16);//接收
						setDevUUID("00001001-0000-1000-8000-00805f9b34fb",8);//发送
						bluetoothPass = "";
						Log.e(TAG,bluetoothPass);
						// Resetting nownotfi to 0 before this call makes SetNotfi enable index 0
						// first; later entries follow from uiNotificationForCharacteristicSuccess.
						SetNotfi();
						handlerdobab.removeCallbacks(runnablebab);
						// Removing any pending run first keeps only one command loop alive if
						// services are reported twice.
						handlerdobab.postDelayed(runnablebab, DTIME);
						break;
					} else {
						System.out.println("uuid:" + uuid);
					}
				}
			}

			// A chartype of 8 keeps the characteristic as the write target only if it allows write
			// or write-without-response; any other chartype adds it to mCharacteristics only if it
			// can notify.
			private void setDevUUID(String uuidStr,int chartype) {
				BluetoothGattCharacteristic temch;
				switch (chartype) {
					case 8:
						temch = mBTServices.getCharacteristic(UUID.fromString(uuidStr));
						int charaProp = temch.getProperties();
						if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
							mCharacteristicWrite = temch;
						}
						break;
					default:
						temch = mBTServices.getCharacteristic(UUID
								.fromString(uuidStr));
						int charaProp2 = temch.getProperties();
						if ((charaProp2 & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
							mCharacteristics.add(temch);
						}
						break;
				}
			}
		});
	}

	/**
	 * Only logs the property flags of characteristics not tracked for notifications, e.g.
	 * "[PROPERTY_READ][PROPERTY_WRITE]".
	 */
	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, final List<BluetoothGattCharacteristic> chars) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String uiCharacteristicForServicetem = "";
				for (BluetoothGattCharacteristic ch : chars) {
					if (!mCharacteristics.contains(ch)) {
						uiCharacteristicForServicetem = "";

						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_BROADCAST]";
						}
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_READ]";
						}
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_WRITE_NO_RESPONSE]";
						}
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_WRITE]";
						}
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_NOTIFY]";
						}
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_INDICATE]";
						}
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_SIGNED_WRITE]";
						}
						if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
							uiCharacteristicForServicetem += "[PROPERTY_EXTENDED_PROPS]";
						}
						Log.e("ch.getUuid():", ch.getUuid().toString() + ":" + uiCharacteristicForServicetem);
					}
				}
			}

		});
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
		mLastUpdateTime = "-";
		mNotificationEnabled = false;
	}

	@Override
	public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic ch, String strValue,
			int intValue, byte[] rawValue, String timestamp) {
		// Values arriving before any notify characteristic is tracked are dropped; the rest are
		// handed to the UI thread, since displayData touches views.
		if (mCharacteristics.size() > 0) {
			final BluetoothGattCharacteristic characteristic = ch;
			final String strValue1 = strValue;
			final int intValue1 = intValue;
			final byte[] rawValue1 = rawValue;
			final String timestamp1 = timestamp;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					newValueForCharacteristic(characteristic, strValue1, intValue1, rawValue1, timestamp1);
				}
			});
		}
	}

	@Override
	public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
								  BluetoothGattCharacteristic ch) {
		final BluetoothGattCharacteristic ch1 = ch;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setNotificationEnabledForService(ch1);
			}
		});
	}

	@Override
	public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});

	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, final int rssi) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDeviceRSSI = rssi + " db";
			}
		});

	}

	/**
	 * Filters out characteristics not in mCharacteristics and stores a null timestamp as an empty
	 * string.
	 */
	public void newValueForCharacteristic(BluetoothGattCharacteristic ch, String strVal, int intVal,
			byte[] rawValue, String timestamp) {
		if (mCharacteristics.contains(ch)) {

			displayData(strVal);

			mLastUpdateTime = timestamp;
			if (mLastUpdateTime == null) {
				mLastUpdateTime = "";
			}
		}

	}

	/**
	 * Sets the flag only when the notification came from a tracked characteristic.
	 */
	public void setNotificationEnabledForService(BluetoothGattCharacteristic ch) {
		if (mCharacteristics.contains(ch)) {
			if (!mNotificationEnabled) {
				mNotificationEnabled = true;
			}
		}
	}

	/**
	 * Each confirmed notification triggers the next SetNotfi step, so enabling runs one
	 * characteristic at a time.
	 */
	@Override
	public void uiNotificationForCharacteristicSuccess(UUID charUuid, int status)
	{
		SetNotfi();
	}

	/**
	 * With one tracked characteristic, the first call (nownotfi 1) enables index 0, the second
	 * (nownotfi 2) writes bluetoothPass if set, and a third does nothing because 2 exceeds the
	 * size.
	 */
	public void SetNotfi() {
		if (mCharacteristics.size() > 0 && nownotfi <= mCharacteristics.size()) {
			nownotfi++;
			if (nownotfi - 1 < mCharacteristics.size()) {
				mBleWrapper.setNotificationForCharacteristic(mCharacteristics.get(nownotfi - 1), true);
				mBleWrapper.requestCharacteristicValue(mCharacteristics.get(nownotfi - 1));
			}
			else if (nownotfi - 1 == mCharacteristics.size() && bluetoothPass.length() > 0)
				mBleWrapper.WriteHexString(mCharacteristicWrite, bluetoothPass);
		}
	}

	private Handler handlerdobab = new Handler();
	/**
	 * Sends the command sequence one step per run, moving BL forward only when StepNum shows the
	 * matching reply and falling back one step otherwise; it stops re-posting if BleWrapper or the
	 * write characteristic is null.
	 */
	private Runnable runnablebab = new Runnable() {
		@Override
		public void run() {
			if (null != mBleWrapper && null != mCharacteristicWrite) {
				if (BL == 0) {
					String cmd = "54565408";
					Log.e(TAG, BL + "=" + cmd);
					BL = 1;
					mBleWrapper.WriteHexString(mCharacteristicWrite, cmd);
					handlerdobab.postDelayed(this, DTIME);
				}
				else
				if (BL == 1) {
					// Advancing needs the reply that set StepNum to 1; without it BL drops to 0
					// and the first command is resent after DTIME.
					if (StepNum == 1) {
						String cmd = "54565407";
						Log.e(TAG, BL + "=" + cmd);
						BL = 2;
						mBleWrapper.WriteHexString(mCharacteristicWrite, cmd);
						handlerdobab.postDelayed(this, 1000);
					} else {
						Log.e(TAG, BL + "--");
						// Going back one step means the earlier command is checked again on the
						// next run, so a lost reply is retried instead of stalling.
						BL = 0;
						handlerdobab.postDelayed(this, DTIME);
					}
				} else if (BL == 2) {
					if (StepNum == 2) {
						String cmd = "54565406";
						Log.e(TAG, BL + "=" + cmd);
						BL = 3;
						mBleWrapper.WriteHexString(mCharacteristicWrite, cmd);
						handlerdobab.postDelayed(this, 1000);
					} else {
						Log.e(TAG, BL + "--");
						BL = 1;
						handlerdobab.postDelayed(this, DTIME);
					}

				} else if (BL == 3) {
					if (StepNum == 3) {
						String cmd = "54565405";
						Log.e(TAG, BL + "=" + cmd);
						BL = 4;
						mBleWrapper.WriteHexString(mCharacteristicWrite, cmd);
						handlerdobab.postDelayed(this, 1000);
					} else {
						Log.e(TAG, BL + "--");
						BL = 2;
						handlerdobab.postDelayed(this, DTIME);
					}
				} else if (BL == 4) {
					// Final state: the same command is resent every 10 seconds until disconnect or
					// onPause removes the runnable.
					String cmd = "54565405";
					Log.e(TAG, BL + "=" + cmd);
					mBleWrapper.WriteHexString(mCharacteristicWrite, cmd);
					handlerdobab.postDelayed(this, 10000);
				}
			}
		}
	};
	// 设备数据解码：首字节与第三字节异或得到密钥
	public String decodeByte(String code) {
		// Sized for every byte of the input, but only indices 3 and up are filled, so the three
		// header bytes are dropped from the result.
		int[] mychar = new int[code.length()/2];
		int xor = Integer.parseInt(code.substring(0, 2), 16);
		int rand = Integer.parseInt(code.substring(4, 6), 16);
		int key = xor ^ rand;
		String rechar = "";
		// Example: a first byte of 0xA1 and a third byte of 0xB2 give key 0x13, so an input byte
		// 0xC3 decodes to 0xD0.
		for (int i = 6; i < code.length(); i+=2) {
			mychar[i/2] = Integer.parseInt(code.substring(i, i+2),16) ^ key;
		}
		// Each decoded byte is masked to 8 bits and turned into text by Conver.intToHex, in order,
		// from the fourth byte on.
		for (int j = 3; j < mychar.length; j++) {
			rechar += Conver.intToHex(mychar[j]&0xff);
		}
		return rechar;
	}

	/**
	 * tSign is the tag given to HttpPost: 0 draws history on the chart, 1 reports the upload
	 * result; JSON errors are only logged.
	 */
	@Override
	public void uiNetReturnData(String tUrl, String tData, int tSign) {
		switch (tSign)
		{
			case 0://获取历史数据
				try {
					dialog.hide();
					dialog.dismiss();
					JSONObject jsonObject = new JSONObject(tData);
					// Proceeds only when result is "success" and data is present and not an empty
					// string.
					if (jsonObject.getString("result").equals("success") && jsonObject.getString("data") != null && !jsonObject.get("data").equals(""))
					{
						JSONArray numberList = jsonObject.getJSONArray("data");
						if (numberList != null && !numberList.equals(""))
						{
							List<Integer> valistmp = new ArrayList<Integer>();
							// 只取第一条记录
							int i = 0;
							// The comma-separated fileurl values of that record are each parsed as
							// an integer and pushed to babView in order.
							if (i < numberList.length()) {
								String[] LineData = numberList.getJSONObject(i).getString("fileurl").split(",");

								for(int j=0;j< LineData.length;j++)
								{
									babView.setData(Integer.parseInt(LineData[j]));
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1://上传工作数据
				try {
					JSONObject jsonObject = new JSONObject(tData);
					String res = jsonObject.getString("result");
					System.out.println("res:" + res);
					// The dialog is dismissed on success, failure and parse error, so the loading
					// indicator never stays up after a reply.
					if (res.equals("success")) {
						dialog.hide();
						dialog.dismiss();
						Toast.makeText(this, R.string.data_Upload_succeed, Toast.LENGTH_LONG).show();
					} else {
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
