/*
 * One-method listener through which a BTDevice reports that its connection has finished.
 */
package com.sylavo.lib.ble;

/**
 * Told by a BTDevice when its GATT connection has ended, while its BluetoothGatt is still set.
 */
public interface BTDeviceCallback {

	void onDisconnected(BTDevice btDevice);
}
