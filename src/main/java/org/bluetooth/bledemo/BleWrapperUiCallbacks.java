/*
 * Declares what BleWrapper reports to the screen. Calls made from the GATT callback run on the
 * Bluetooth thread, while the notification-enabled result is posted to the main thread.
 */
package org.bluetooth.bledemo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/** BleWrapper 向界面报告的回调（可能在蓝牙线程调用） */
public interface BleWrapperUiCallbacks {
	void uiDeviceFound(BluetoothDevice device, int rssi, byte[] record);

	void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

	/**
	 * Called either directly from BleWrapper.diconnect on the caller's thread or from the GATT
	 * disconnect event.
	 */
	void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

	/**
	 * Called only after a successful service discovery.
	 */
	void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

	/**
	 * Called synchronously from getCharacteristicsForService with that service's characteristics.
	 */
	void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			List<BluetoothGattCharacteristic> chars);

	void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic);

	/** strValue：数据的大写十六进制文本（无空格）；intValue：首字节（无符号） */
	void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] rawValue, String timestamp);

	/**
	 * Sent just before the matching uiNewValueForCharacteristic for the same notification.
	 */
	void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic);

	void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description);

	/**
	 * The description ends with the numeric GATT status of the failed write.
	 */
	void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description);

	/**
	 * Arrives about once per RSSI_PERIOD while connected, and only for successful reads.
	 */
	void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);

	/** 特征的通知描述符(0x2902)写入成功 */
	void uiNotificationForCharacteristicSuccess(UUID uuid, int status);
}
