/*
 * Runs an Activity that takes a body temperature reading, either from a BLE thermometer or typed
 * in by the user, and uploads it to a server. onResume starts scanning and a 500 ms polling loop
 * (ConBlue). That loop picks an online "tem" entry from the shared Conver.LeDevices list and
 * connects to it through BleWrapper. The BleWrapper callbacks then choose a GATT service and
 * enable notifications one characteristic at a time through SetNotfi, then write a value specific
 * to that service. Each notified value is parsed in displayData, and each accepted reading goes
 * through HttpPost, whose reply arrives in uiNetReturnData. onPause tears the connection down and
 * stops the loop.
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
import com.quadano.zk.model.deviceBox;
import com.zalnolio.base.M;
import com.zalnolio.device.history.Jc_tem_history;
import com.zalnolio.sfd.R;
import com.zalnolio.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bluetooth.bledemo.BleWrapper;
import org.bluetooth.bledemo.BleWrapperUiCallbacks;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the BLE UI callbacks and the network callbacks, so the Bluetooth and upload
 * flows report back into this one object; most BLE callbacks hop onto the UI thread before
 * touching fields or views.
 */
@SuppressLint("NewApi")
public class Jc_Tem extends Activity implements BleWrapperUiCallbacks, NetCallBacks {
	/**
	 * Passes this Activity as both context and callback target, so Post results come back through
	 * uiNetReturnData with the sign given to HttpPost.
	 */
	private Net MyNet = new Net(this, this);
	/**
	 * Holds the loading dialog of the most recent upload; HttpPost replaces it, and onDestroy
	 * dismisses any dialog still open.
	 */
	private LoadingDialog dialog;
	private ListView listdata;

	private TextView name;
	private ImageView touxiang;

	private static final String TAG = Jc_Tem.class.getSimpleName();

	private Intent gattServiceIntent;
	
	/**
	 * Index into Conver.LeDevices of the connected thermometer; it stays -1 until ConBlue picks an
	 * entry, and displayData uses it for the auto-check bookkeeping.
	 */
	private int mDeviceID = -1;
	private String mDeviceName = "";
	/**
	 * An address shorter than 2 characters means no device is chosen, so ConBlue searches again;
	 * disconnect and onPause reset it to empty.
	 */
	private String mDeviceAddress = "";
	private String mDeviceRSSI = "";
	/**
	 * Set per matched service in uiAvailableServices, and written by SetNotfi only after the last
	 * notification has been enabled.
	 */
	private String bluetoothPass = "";// 打开notification需要写下的值
	/**
	 * Step counter for SetNotfi; uiAvailableServices resets it to 0 before each new chain of
	 * notification requests.
	 */
	public int nownotfi = 0;
	private MyAdapter adapter;
	/**
	 * Notify characteristics of the chosen service, in the order SetNotfi enables them; incoming
	 * values from any other characteristic are ignored.
	 */
	private ArrayList<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	private BluetoothGattCharacteristic mCharacteristicWrite = null;
	private BluetoothGattService mBTServices;
	private String mLastUpdateTime = "";
	private boolean mNotificationEnabled = false;

	public TextView results;
	private Button intring;
	private EditText et1;
	private Button savevalue;
	/**
	 * Last reading formatted with a " °C" suffix; in auto-check mode it is appended to the device
	 * entry's description.
	 */
	private String pvss = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jc_tem);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		results = (TextView) findViewById(R.id.results);
		savevalue = (Button) findViewById(R.id.savevalue);
		intring = (Button) findViewById(R.id.sdlr);
		findViewById(R.id.fanhui).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et1 = (EditText) findViewById(R.id.et1);

		// Toggles manual entry: the button's own label decides the state, showing the save button
		// and switching to the cancel label, or hiding it and restoring the entry label.
		intring.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (intring.getText().equals("取消")) {
					intring.setText("手动录入");
					savevalue.setVisibility(savevalue.GONE);
				} else {
					savevalue.setVisibility(savevalue.VISIBLE);

					intring.setText("取消");
				}
			}
		});
		savevalue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String _et1 = et1.getText().toString();
				// pvss is set even when the value is rejected below, so a rejected entry still
				// replaces the last formatted reading.
				pvss = _et1 + "" + " °C";
				// Builds a form-style body whose data parameter is a JSON object with the user id
				// and the raw typed text as temperature.
				String send = "action=dotem&data={\"userid\":\""
						+ UsersMod.get_uID() + "\",\"temperature\":\"" + _et1
						+ "\"}";

				// Accepts 30 to 45 inclusive; an empty or non-numeric field shows the toast instead.
				if (_et1.matches("\\d+\\.?\\d*|\\.\\d+") && !(Double.valueOf(_et1) < 30)
						&& !(Double.valueOf(_et1) > 45)) {
					HttpPost(1, send);
					// On a valid upload request, the form collapses back to its initial state.
					savevalue.setVisibility(savevalue.GONE);
					intring.setText("手动录入");
				} else {
					Toast.makeText(Jc_Tem.this, "体温不能低于30°高于45°", 1).show();
				}

			}
		});
	}

	/**
	 * Opens the history screen; FLAG_ACTIVITY_CLEAR_TOP reuses an existing history instance in the
	 * task instead of stacking a new one.
	 */
	public void toskip(View view) {
		Intent intent = new Intent(this, Jc_tem_history.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	public void consult(View arg0) {
		new AlertDialog.Builder(Jc_Tem.this).setMessage("体温正常值为36℃—37℃"
				+ " \n").setPositiveButton("确定", null).show();
	}

	Handler timehandler = new Handler();
	/**
	 * Re-entry point of the polling loop; ConBlue always re-posts this runnable, so it runs every
	 * 500 ms until onPause removes it.
	 */
	Runnable timerunnable = new Runnable() {
		public void run() {
			ConBlue();
		}
	};
	Handler handleraa = new Handler();

	private void ConBlue() {
		// Searches only while no device is chosen; the loop takes the first entry that is a "tem"
		// type, is online and has a device, and stops there.
		if (mDeviceAddress.length() < 2) {
			Log.e("进入识别设备",
					mDeviceAddress.length() + "|" + Conver.LeDevices.size()
							+ "|" + BluetoothScan.IsStart);
			for (int i = 0; i < Conver.LeDevices.size(); i++) {
				if (Conver.LeDevices.get(i).Type == "tem"
						&& Conver.LeDevices.get(i).isOnline()
						&& Conver.LeDevices.get(i).device != null) {
					// The address is recorded before the connection result is known, so later
					// ticks skip the search; a disconnect clears it and lets the search run again.
					mDeviceID = i;
					mDeviceAddress = Conver.LeDevices.get(i).device.getAddress();
					mDeviceName = Conver.LeDevices.get(i).device.getName();
					mBleWrapper.connect(mDeviceAddress);
					break;
				}
			}
		}
		timehandler.postDelayed(timerunnable, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// BLE work is limited to API level 18 and up; on older levels, neither scanning nor the
		// polling loop starts.
		if (Build.VERSION.SDK_INT >= 18) {
			// Turns off the scanner's auto-jump while this screen is shown; onDestroy turns it
			// back on.
			BluetoothScan.IsAutoJump = false;
			// 开始扫描
			BluetoothScan.Start();
			if (mBleWrapper == null)
				mBleWrapper = new BleWrapper(this, this);
			// If BleWrapper cannot initialize, the scan is stopped, but the polling loop below is
			// still posted.
			if (!mBleWrapper.initialize()) {
				BluetoothScan.Stop();
			}

			// automatically connect to the device upon successful start-up
			// initialization

			timehandler.postDelayed(timerunnable, 500);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= 18) {
			BluetoothScan.Stop();
			// Releases the BLE link in order (RSSI monitoring, disconnect, close), then clears the
			// address so the next onResume searches afresh.
			mBleWrapper.stopMonitoringRssiValue();
			mBleWrapper.diconnect();
			mBleWrapper.close();
			mDeviceAddress = "";
			// Removing the pending runnable ends the self-re-posting loop of ConBlue.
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
	 * Parses one notified value given as a hex string; two frame layouts are recognised, and
	 * anything else is ignored.
	 */
	private void displayData(String data) {
		if (data != null) {
			Log.d("test", "data=" + data);
			// byteArray is built from the same string and is only read in the 0x55 0xAA branch.
			byte[] byteArray = new M().getHexBytes(data);
			// In "FF" frames of at least 8 hex characters, characters 2 to 5 form a 16-bit value
			// in tenths of a degree; for example "FF016D.." gives 0x016D = 365, shown as 36.5 and
			// formatted by %4.1f as "36.5 °C".
			if (data.substring(0, 2).equals("FF")) {
				char[] cs = data.toCharArray();
				String hex = new String();
				if (data.length() > 7) {
					hex = "" + cs[2] + cs[3] + cs[4] + cs[5];
					Log.d("test", "parseInt=" + Integer.parseInt(hex, 16));
					float tenths = Integer.parseInt(hex, 16);
					pvss = String.format("%4.1f °C", tenths / 10);
					et1.setText(tenths / 10 + "");
					String send = "action=dotem&data={\"userid\":\""
							+ UsersMod.get_uID() + "\",\"temperature\":\""
							+ tenths / 10 + "\"}";
					HttpPost(1, send);
					// In auto-check mode, when the current device entry is marked as used (isUsed
					// == 1), the reading is appended to its description and the screen closes
					// after starting the upload.
					if (Conver.IsAutoCheck){
					    if (Conver.LeDevices != null
					            && mDeviceID < Conver.LeDevices.size()) {
                            if (Conver.LeDevices.get(mDeviceID).isUsed == 1) {
                                deviceBox p = Conver.LeDevices.get(mDeviceID);
                                p.Des+= ",上次检测结果是："+pvss;
                                finish();
                            }
                        }
                    }
				}
			} else if ((byteArray[0] & 0xff) == 0x55
					&& (byteArray[1] & 0xff) == 0xaa) {
				// When bytes 3 and 4 equal 0xB2 and 0xFE, the frame is answered with a fixed hex
				// command on the write characteristic instead of being read as a temperature.
				if ((byteArray[3] & 0xff) == 0xb2
						&& (byteArray[4] & 0xff) == 0xfe) {
					mBleWrapper.WriteHexString(mCharacteristicWrite,
							"AA5509C210050302080101EF");
				} else if ((byteArray[3] & 0xff) == 0xbb) {
					// Bytes 4 and 5 form a big-endian value in hundredths of a degree; for example
					// 0x0E and 0x42 give 14*256 + 66 = 3650, which is 36.5.
					double oc = (((byteArray[4] & 0xff) * 256) + (byteArray[5] & 0xff)) / 100.0;
					// A low byte of 0xFF or 0x99 shows the out-of-range message and skips the
					// upload.
					if ((byteArray[5] & 0xff) == 0xff
							|| (byteArray[5] & 0xff) == 0x99) {
						results.setText("超出测量范围！");
					} else {
						pvss = oc + "" + " °C";
						et1.setText(oc + "");
						String send = "action=dotem&data={\"userid\":\""
								+ UsersMod.get_uID()
								+ "\",\"temperature\":\"" + oc + "\"}";
						HttpPost(1, send);
						if (Conver.IsAutoCheck){
                            if (Conver.LeDevices != null
                                    && mDeviceID < Conver.LeDevices.size()) {
                                if (Conver.LeDevices.get(mDeviceID).isUsed == 1) {
                                    deviceBox p = Conver.LeDevices.get(mDeviceID);
                                    p.Des+= ",上次检测结果是："+pvss;
                                    finish();
                                }
                            }
                        }
					}

				}

			}
		}
	}

	/**
	 * Does not check the value; it only posts it. t is the sign echoed back to uiNetReturnData,
	 * and only 1 is handled there.
	 */
	public void HttpPost(int t, String send) {
		if (MyNet.Available()) {
			// Dismisses any earlier dialog first, so back-to-back uploads leave only one dialog on
			// screen.
			if (dialog != null) dialog.dismiss();
			dialog = new LoadingDialog(this, getResources().getString(
					R.string.data_Upload));
			dialog.show();
			MyNet.Post(send, t);
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.notify_no_network), 0)
					.show();
		}
	}

	@Override
	public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record) {

	}

	@Override
	public void uiDeviceConnected(final BluetoothGatt gatt,
			final BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stops scanning once connected; uiDeviceDisconnected restarts it.
				results.setText(R.string.connected);
				Log.e("test", "连接到设备成功");
				BluetoothScan.Stop();
			}
		});
	}

	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				results.setText(R.string.disconnected);
				Log.e("test", "设备断开");
				BluetoothScan.Start();
				// Clearing the address lets the next ConBlue tick pick a device and reconnect.
				mDeviceAddress = "";
			}
		});
	}

	/**
	 * Chooses the first cached service whose UUID contains one of two known fragments, collects
	 * its characteristics, sets bluetoothPass and starts the SetNotfi chain.
	 */
	@Override
	public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device,
			List<BluetoothGattService> services) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 获取通道
				nownotfi = 0;
				// Reset before each discovery so characteristics from an earlier connection are
				// not enabled or accepted again.
				mCharacteristics.clear();
				mBTServices = null;
				for (final BluetoothGattService service : mBleWrapper
						.getCachedServices()) {
					// The selected service was reset above, so a repeat discovery selects it
					// again; only the first matching service starts SetNotfi, because of the break.
					if (mBTServices==null || !mBTServices.equals(service)) {
						String uuid = service.getUuid().toString();
	                    Log.e("uuid", uuid);
						if (service != null
								&& service
										.getUuid()
										.toString()
										.contains("e7810a71-73ae-499d-8c15")) {
							mBTServices = service;
							// Requests the characteristic list, which arrives in
							// uiCharacteristicForService and is used there only for logging.
							mBleWrapper.getCharacteristicsForService(mBTServices);
							// 读数据的通道
							setDevUUID("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f",
									BluetoothGattCharacteristic.PROPERTY_NOTIFY);
							// 写数据的通道
							setDevUUID("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f",
									BluetoothGattCharacteristic.PROPERTY_WRITE);
							// With one notify characteristic, SetNotfi enables it on the first
							// call and writes this value on the second.
							bluetoothPass = "11";
							SetNotfi();
							break;
                        } else if (service!= null && service.getUuid().toString()
                                .contains("ba11f08c-5f14-0b0d-10d0")) {
                            mBTServices = service;
                            mBleWrapper.getCharacteristicsForService(mBTServices);
                            // 读数据
                            setDevUUID("0000cd01-0000-1000-8000-00805f9b34fb",
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                            // 读数据
                            setDevUUID("0000cd02-0000-1000-8000-00805f9b34fb",
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                            // 读数据
                            setDevUUID("0000cd03-0000-1000-8000-00805f9b34fb",
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                            // 读数据
                            setDevUUID("0000cd04-0000-1000-8000-00805f9b34fb",
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                            // 用于蓝牙写数据的通道
                            setDevUUID("0000cd20-0000-1000-8000-00805f9b34fb",
                                    BluetoothGattCharacteristic.PROPERTY_WRITE);

                            bluetoothPass = "AA5502B2B4";

                            SetNotfi();
                            break;
                        }else{
	                        System.out.println("uuid:"+uuid);
	                    }
					}
				}
			}

			// Looks up a characteristic by UUID in the chosen service; it is kept only if it has
			// the property bit needed for its role, so a mismatched characteristic is left out.
			private void setDevUUID(String string, int chartype) {
				if (chartype != BluetoothGattCharacteristic.PROPERTY_WRITE) {
					// 普通的可以获取值的通道
					BluetoothGattCharacteristic temch = mBTServices
							.getCharacteristic(UUID.fromString(string));
					int charaProp = temch.getProperties();
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						mCharacteristics.add(temch);
					}
				} else {
					// 写数据的通道
					BluetoothGattCharacteristic temch = mBTServices
							.getCharacteristic(UUID.fromString(string));
					int charaProp = temch.getProperties();
					// Either write type counts, so a characteristic that only supports
					// write-without-response is still used for commands.
					if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						mCharacteristicWrite = temch;
					}
				}
			}
		});
	}

	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String uiCharacteristicForServicetem = "";
				for (final BluetoothGattCharacteristic ch : chars) {
					// Logs the property flags of characteristics that were not selected, as a
					// diagnostic aid; it does not change any state.
					if (!mCharacteristics.contains(ch)) {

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
						Log.e("ch.getUuid():",
								ch.getUuid().toString() + ":"
										+ uiCharacteristicForServicetem);
					}
				}
			}
		});
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
		// Resets the update marker and the notification flag whenever characteristic details
		// arrive.
		mLastUpdateTime = "-";
		mNotificationEnabled = false;
	}

	@Override
	public void uiNewValueForCharacteristic(BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic characteristic,
			final String strValue, final int intValue, final byte[] rawValue,
			final String timestamp) {

		// Values that arrive before any characteristic is selected are dropped here, without
		// posting to the UI thread.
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
	public void uiGotNotification(BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only marks mNotificationEnabled; the SetNotfi chain is advanced by
				// uiNotificationForCharacteristicSuccess instead.
				setNotificationEnabledForService(ch);
			}
		});
	}

	@Override
	public void uiSuccessfulWrite(BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void uiFailedWrite(BluetoothGatt gatt, final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt,
			final BluetoothDevice device, final int rssi) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stored as text with a " db" suffix; nothing in this class displays it.
				mDeviceRSSI = rssi + " db";
			}
		});
	}

	// 蓝牙数据获取
	private BleWrapper mBleWrapper = null;

	// methods to manage the BLE UI
	public void newValueForCharacteristic(BluetoothGattCharacteristic ch,
			String strVal, int intVal, byte[] rawValue, String timestamp) {
		// Filters to selected characteristics, parses the value, then keeps the timestamp with
		// null replaced by an empty string.
		if (mCharacteristics.contains(ch)) {

			displayData(strVal);
			mLastUpdateTime = timestamp;
			if (mLastUpdateTime == null)
				mLastUpdateTime = "";
		}
	}

	public void setNotificationEnabledForService(BluetoothGattCharacteristic ch) {
		// The flag is set once and stays true until uiCharacteristicsDetails resets it.
		if (mCharacteristics.contains(ch) && !mNotificationEnabled) {
			mNotificationEnabled = true;
		}

	}

	@Override
	public void uiNotificationForCharacteristicSuccess(UUID uuid, int state) {
		// Each confirmed notification moves the chain on to the next characteristic or to the
		// final write.
		SetNotfi();
	}

	// 依次打开各通道的notification，全部打开后写入bluetoothPass
	public void SetNotfi() {
		// Each call advances one step. With 5 characteristics, calls 1 to 5 enable indexes 0 to 4,
		// call 6 (nownotfi=6) writes bluetoothPass, and later calls do nothing because 6 > 5.
		if (mCharacteristics.size() > 0 && nownotfi <= mCharacteristics.size()) {
			nownotfi++;

			if (nownotfi - 1 < mCharacteristics.size()) {
				mBleWrapper.setNotificationForCharacteristic(
						mCharacteristics.get(nownotfi - 1), true);
			} else if (nownotfi - 1 == mCharacteristics.size()
					&& bluetoothPass.length() > 0) {
				mBleWrapper.WriteHexString(mCharacteristicWrite, bluetoothPass);
			}
		}
	}

	@Override
	public void uiNetReturnData(String url, String result, int Sign) {
		// Only sign 1 (temperature upload) is handled; other signs are ignored and leave any
		// dialog open.
		switch (Sign) {
		case 1:
			try {
				// The reply must be JSON with a "result" string; "success" shows the success
				// toast, while any other value or a parse failure shows the failure toast, and the
				// dialog is closed in all three paths.
				JSONObject servermsg = new JSONObject(result);
				String Ures = servermsg.getString("result");
				System.out.println("res:" + Ures);
				if (Ures.equals("success")) {
					dialog.hide();
					dialog.dismiss();
					Toast.makeText(this, R.string.data_Upload_succeed, 1)
							.show();
				} else {
					dialog.hide();
					dialog.dismiss();
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.data_Upload_fault), 1).show();
				}
			} catch (JSONException e) {
				dialog.hide();
				dialog.dismiss();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.data_Upload_fault), 1)
						.show();
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}

}
