/*
 * Manages one BLE GATT connection at a time for an Activity. initialize must succeed before
 * connect, which reuses a live connection to the same address or else closes the old one and opens
 * a new one. The callback object turns connection changes, discovered services, reads,
 * notifications, writes, descriptor writes and RSSI readings into BleWrapperUiCallbacks calls.
 * mConnected, mGatt and mServices are shared between the public methods and those callbacks. A
 * main-looper Handler polls RSSI while connected and moves descriptor-write results to the main
 * thread.
 */
package org.bluetooth.bledemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * BLE GATT 连接的封装：连接、发现服务、开启通知、读写特征值，结果经 BleWrapperUiCallbacks 报告。
 */
@SuppressLint("NewApi")
public class BleWrapper {
	/** 客户端特征配置描述符（开启通知） */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Milliseconds between RSSI reads; also the delay before the first read after connecting.
	 */
	private static final int RSSI_PERIOD = 1000;

	private Activity mParent;
	private BleWrapperUiCallbacks mUi;
	private BluetoothAdapter mAdapter;
	private BluetoothDevice mDevice;
	private BluetoothGatt mGatt;
	private boolean mConnected = false;
	private List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public BleWrapper(Activity parent, BleWrapperUiCallbacks callback) {
		mParent = parent;
		mUi = callback;
	}

	/** 取得蓝牙适配器，没有蓝牙时返回 false */
	public boolean initialize() {
		if (mAdapter == null) {
			BluetoothManager manager = (BluetoothManager) mParent.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null)
				mAdapter = manager.getAdapter();
		}
		return mAdapter != null;
	}

	/** 连接指定地址的设备；之前的连接先关闭 */
	public boolean connect(String address) {
		if (mAdapter == null || address == null)
			return false;
		// Asking again for the address already connected returns true without reconnecting.
		if (mConnected && mGatt != null && address.equals(mDevice.getAddress()))
			return true;
		// Closing first releases any previous GATT, so its late events fail the gatt == mGatt
		// check below.
		close();
		mDevice = mAdapter.getRemoteDevice(address);
		// autoConnect false requests a direct connection; a non-null result only means the attempt
		// started, and onConnectionStateChange reports the outcome.
		mGatt = mDevice.connectGatt(mParent, false, mGattCallback);
		return mGatt != null;
	}

	/** 断开连接；系统的断开回调可能在随后的 close() 之后才到（届时已注销），所以这里直接报告 */
	public void diconnect() {
		if (mGatt == null)
			return;
		mGatt.disconnect();
		if (mConnected)
			disconnected(mGatt);
	}

	private void disconnected(BluetoothGatt gatt) {
		// Clearing the flag also ends a running mRssiRead loop, which checks mConnected before
		// each read.
		mConnected = false;
		stopMonitoringRssiValue();
		mUi.uiDeviceDisconnected(gatt, mDevice);
	}

	public void close() {
		stopMonitoringRssiValue();
		if (mGatt != null)
			mGatt.close();
		mGatt = null;
		mConnected = false;
		// A fresh list replaces the cache instead of clearing it, so a list returned earlier by
		// getCachedServices keeps its contents.
		mServices = new ArrayList<BluetoothGattService>();
	}

	public void stopMonitoringRssiValue() {
		mHandler.removeCallbacks(mRssiRead);
	}

	private Runnable mRssiRead = new Runnable() {
		@Override
		public void run() {
			if (mGatt != null && mConnected) {
				mGatt.readRemoteRssi();
				// The read reposts itself every RSSI_PERIOD, and the loop stops on its own once
				// mGatt is null or mConnected is false.
				mHandler.postDelayed(this, RSSI_PERIOD);
			}
		}
	};

	public List<BluetoothGattService> getCachedServices() {
		return mServices;
	}

	public void getCharacteristicsForService(BluetoothGattService service) {
		if (service != null)
			mUi.uiCharacteristicForService(mGatt, mDevice, service, service.getCharacteristics());
	}

	/** 开关特征的通知：本地登记后写 0x2902 描述符，写入成功时回调 uiNotificationForCharacteristicSuccess */
	public void setNotificationForCharacteristic(BluetoothGattCharacteristic ch, boolean enabled) {
		// If local registration fails nothing is written. If the characteristic has no 0x2902
		// descriptor, only the local setting changes and no success callback follows.
		if (mGatt == null || ch == null || !mGatt.setCharacteristicNotification(ch, enabled))
			return;
		BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mGatt.writeDescriptor(descriptor);
		}
	}

	public void requestCharacteristicValue(BluetoothGattCharacteristic ch) {
		if (mGatt != null && ch != null)
			mGatt.readCharacteristic(ch);
	}

	/** 把十六进制文本（如 "AA5504B10000B5"）按字节写入特征 */
	public void WriteHexString(BluetoothGattCharacteristic ch, String hex) {
		if (mGatt == null || ch == null || hex == null)
			return;
		// Only spaces are removed, an odd last digit is dropped, and a non-hex pair throws
		// NumberFormatException; "AA 55" becomes the two bytes 0xAA and 0x55.
		hex = hex.replace(" ", "");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		ch.setValue(data);
		mGatt.writeCharacteristic(ch);
	}

	private void newValue(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] raw) {
		if (raw == null)
			raw = new byte[0];
		StringBuilder sb = new StringBuilder();
		for (byte b : raw)
			sb.append(String.format("%02X", b & 0xFF));
		String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
		mUi.uiNewValueForCharacteristic(gatt, mDevice, ch.getService(), ch, sb.toString(),
				raw.length > 0 ? raw[0] & 0xFF : 0, raw, time);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				mUi.uiDeviceConnected(gatt, mDevice);
				// Removing any pending read first keeps a repeated connected event from starting a
				// second polling loop.
				mHandler.removeCallbacks(mRssiRead);
				mHandler.postDelayed(mRssiRead, RSSI_PERIOD);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
				disconnected(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Discovery runs after every connect; a failed discovery leaves the previous cache
				// in place.
				mServices = gatt.getServices();
				mUi.uiAvailableServices(gatt, mDevice, mServices);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				newValue(gatt, ch, ch.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			// Older platforms call this form, which takes the value from the characteristic and
			// shares the handling below.
			onCharacteristicChanged(gatt, ch, ch.getValue());
		}

		// Android 13 起系统调用这个带值的版本（它默认转到上面的旧版本，这里覆盖以免重复）
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
			// The notification event is reported before the decoded value.
			mUi.uiGotNotification(gatt, mDevice, ch.getService(), ch);
			newValue(gatt, ch, value);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				mUi.uiSuccessfulWrite(gatt, mDevice, ch.getService(), ch, "写入成功");
			else
				mUi.uiFailedWrite(gatt, mDevice, ch.getService(), ch, "写入失败：" + status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
			// Failed writes, and writes to any other descriptor, produce no callback.
			if (status != BluetoothGatt.GATT_SUCCESS || !CCCD.equals(descriptor.getUuid()))
				return;
			final UUID uuid = descriptor.getCharacteristic().getUuid();
			// 交给主线程：界面据此开启下一个通知（SetNotfi），不能在发起写入的调用里重入
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mUi.uiNotificationForCharacteristicSuccess(uuid, status);
				}
			});
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Failed RSSI reads are dropped without a report.
			if (status == BluetoothGatt.GATT_SUCCESS)
				mUi.uiNewRssiAvailable(gatt, mDevice, rssi);
		}
	};
}
