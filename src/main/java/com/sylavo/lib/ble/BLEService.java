/*
 * Keeps one BTDevice per address and runs every client request through IncomingHandler on
 * mMessenger. Requests arrive from bound clients or as a parceled Message in a start intent. The
 * messenger registered with MSG_SERVICE_BOUND receives the service-wide replies: initialization
 * failure, connect failure and the connected-address list. Messages with other codes are passed to
 * the device named by their address. A runnable repeats every DEFAULT_CHECK_RESPONSE_INTERVAL ms
 * and queues a disconnect for each device that has timed out. The service stops itself once a
 * disconnect leaves no device.
 */
package com.sylavo.lib.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class BLEService extends Service {

	/**
	 * Holds a single address in requests; MSG_DEVICE_CONNECTED_LIST reuses it for a list of
	 * addresses.
	 */
	public final static String BUNDLE_DEVICE_ADDRESS = "BLEDeviceAddress";
	public final static String BUNDLE_DEVICE_NAME = "BLEDeviceName";
	public final static String BUNDLE_BTDEVICE_CLASS_NAME = "BTDeviceClassName";

	/**
	 * Client-to-service codes are 257 to 264 and replies are 513 to 515. Any other code carrying
	 * an address is passed on to that device.
	 */
	public final static int MSG_SERVICE_BOUND = 257;
	public final static int MSG_INITIALIZE_BLE = 258;

	public final static int MSG_CONNECT_DEVICE = 259;
	public final static int MSG_CONNECT_DEVICE_BACKGROUND = 260;
	public final static int MSG_CONNECT_FAILURE = 514;
	public final static int MSG_DISCONNECT_DEVICE = 261;
	public final static int MSG_DISCONNECT_ALL_FOREGROUND_DEVICE = 262;
	public final static int MSG_DISCONNECT_ALL_DEVICE = 263;

	public final static int MSG_GET_DEVICE_CONNECTED = 264;
	public final static int MSG_DEVICE_CONNECTED_LIST = 515;

	public final static int MSG_INITIALIZE_FAILURE = 513;

	public final static String EXTRA_DEVICE_ADDRESS = "ExtraDeviceAddress";
	public final static String EXTRA_MESSAGE = "ExtraMessage";


	/**
	 * Milliseconds between response-timeout checks.
	 */
	private static final int DEFAULT_CHECK_RESPONSE_INTERVAL = 1000;

	/**
	 * Built with the service, so it handles messages one at a time on the main looper, and changes
	 * to arrayBTDevice never overlap.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private static final String TAG = BLEService.class.getSimpleName();

	private ArrayList<BTDevice> arrayBTDevice;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	private Handler mConnectionHandler;
	private Runnable mConnectionRunnable;

	/**
	 * Null until MSG_SERVICE_BOUND; replies are dropped until then. A later registration replaces
	 * the previous one.
	 */
	private Messenger mClientMessenger;

	@Override
	public void onCreate() {
		super.onCreate();

		mConnectionHandler = new Handler();

		if (arrayBTDevice == null) {
			arrayBTDevice = new ArrayList<>();
		}

		startConnectionCheck();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// A null intent throws NullPointerException here, and the exception is caught and
			// logged.
			String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
			if (deviceAddress != null) {
				Message msg = intent.getParcelableExtra(EXTRA_MESSAGE);
				// Goes through the bound clients' messenger, so it is handled in order with their
				// messages.
				mMessenger.send(msg);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stops the check first, because ConnectionRunnable iterates arrayBTDevice and the next
		// lines set it to null.
		stopConnectionCheck();

		if (arrayBTDevice != null) {
			for (BTDevice btDevice : arrayBTDevice) {
				btDevice.disconnectBTDevice();
			}
			arrayBTDevice = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	public boolean initialize() {

		// Runs only once. A later call reports the adapter found then without looking it up
		// again.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}

			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the Bluetooth LE device through a BTDevice object of the given class.
	 *
	 * @param address
	 *            The device address of the destination device.
	 * @return Return true if the connection is initiated successfully.
	 */
	public boolean connect(String address, Messenger clientMessenger, String BTClassName) {
		// Initializes lazily, so a connect sent before MSG_INITIALIZE_BLE still works.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "BluetoothAdapter not initialized.");
			if (!initialize()) {
				return false;
			}
		}

		BluetoothDevice device;
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address.
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Address is invalid.");
			return false;
		}

		// An existing device for the address is reused and connected again with the new client
		// messenger.
		BTDevice btDevice = findBTDeviceByAddress(address);
		if (btDevice == null) {
			try {
				// newInstance needs an accessible no-argument constructor; without one, the caught
				// exceptions make connect return false.
				Class<?> BTDeviceClass = Class.forName(BTClassName);
				btDevice = (BTDevice) BTDeviceClass.newInstance();

				arrayBTDevice.add(btDevice);

			} catch (ClassNotFoundException e) {
				Log.e(TAG, "BTDevice Class is not found. Can't create BTDevice object.");
				return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			} catch (InstantiationException e) {
				e.printStackTrace();
				return false;
			}
		}

		if (!btDevice.connectBTDevice(this, device, clientMessenger, mBTDeviceCallback)) {
			// Dropped on failure, even when the device was an existing one being reused.
			arrayBTDevice.remove(btDevice);
			return false;
		}

		return true;
	}

	/**
	 * Disconnects the device with the given address and stops the service when no device is left.
	 */
	public void disconnect(String deviceAddress) {

		BTDevice btDevice = findBTDeviceByAddress(deviceAddress);

		if (btDevice != null) {
			Log.i(TAG, "Disconnecting BT Device.");
			btDevice.disconnectBTDevice();

			arrayBTDevice.remove(btDevice);
		}

		// Runs even when the address matched nothing, so a disconnect on an empty list still stops
		// the service.
		if (arrayBTDevice.size() == 0) {
			stopSelf();
		}
	}

	public void disconnectForeground() {
		Iterator<BTDevice> iter = arrayBTDevice.iterator();

		while (iter.hasNext()) {
			BTDevice btDevice = iter.next();
			if (!btDevice.isBackgroundDevice()) {
				// Removes through the iterator before disconnecting, so the loop can keep going
				// over the list it is changing.
				iter.remove();
				btDevice.disconnectBTDevice();
			}
		}

		if (arrayBTDevice.size() == 0) {
			stopSelf();
		}
	}

	public void disconnectAll() {
		while (arrayBTDevice.size() != 0) {
			// Taking index 0 each pass empties the list in order.
			BTDevice btDevice = arrayBTDevice.get(0);

			btDevice.disconnectBTDevice();
			arrayBTDevice.remove(btDevice);
		}

		if (arrayBTDevice.size() == 0) {
			stopSelf();
		}
	}

	private BTDevice findBTDeviceByAddress(String deviceAddress) {
		// The list is null after onDestroy.
		if (deviceAddress == null || arrayBTDevice == null) {
			return null;
		}

		for (BTDevice btDev : arrayBTDevice) {
			if (btDev.getBluetoothGatt().getDevice().getAddress().equals(deviceAddress)) {
				return btDev;
			}
		}

		return null;
	}

	private final BTDeviceCallback mBTDeviceCallback = new BTDeviceCallback() {

		@Override
		public void onDisconnected(BTDevice btDevice) {
			// BTDevice reports its own disconnect here; the service drops it and stops if it was
			// the last one.
			BTDevice BTDevDelete = findBTDeviceByAddress(btDevice.getBluetoothGatt().getDevice().getAddress());
			if (BTDevDelete != null) {
				Log.i(TAG, "Disconnecting BT Device.");
				arrayBTDevice.remove(BTDevDelete);
			}

			if (arrayBTDevice == null || arrayBTDevice.size() == 0) {
				stopSelf();
			}
		}

	};

	private void startConnectionCheck() {
		if (mConnectionRunnable == null) {
			mConnectionRunnable = new ConnectionRunnable();

			// The first check runs after one interval; run then reposts itself.
			mConnectionHandler.postDelayed(mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
		}
	}

	private void stopConnectionCheck() {
		if (mConnectionRunnable != null) {
			mConnectionHandler.removeCallbacks(mConnectionRunnable);
			mConnectionRunnable = null;
		}
	}

	protected void sendServiceMessage(int iMsg, Bundle bundle) {
		if (mClientMessenger != null) {
			Message msg = Message.obtain(null, iMsg, 0, 0);
			if (bundle != null) {
				msg.setData(bundle);
			}
			try {
				mClientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Covers foreground and background devices alike.
	 */
	ArrayList<String> getDeviceAddressList() {
		ArrayList<String> deviceAddressList = new ArrayList<>();

		for (BTDevice btDevice : arrayBTDevice) {
			deviceAddressList.add(btDevice.getBluetoothGatt().getDevice().getAddress());
		}

		return deviceAddressList;
	}

	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			switch (msg.what) {
				case MSG_SERVICE_BOUND:
					mClientMessenger = msg.replyTo;
					break;
				case MSG_INITIALIZE_BLE:
					if (!initialize()) {
						// Replies with the incoming bundle, which is empty when the fragment sent
						// none.
						sendServiceMessage(MSG_INITIALIZE_FAILURE, bundle);
					}
					break;
				case MSG_CONNECT_DEVICE:
					// The handler's messenger from replyTo goes to the device; a failure echoes
					// the bundle so the client finds the handler by address.
					if (!connect(bundle.getString(BUNDLE_DEVICE_ADDRESS), msg.replyTo, bundle.getString(BUNDLE_BTDEVICE_CLASS_NAME))) {
						sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
					}
					break;
				case MSG_CONNECT_DEVICE_BACKGROUND:
					// Passes no client messenger to the device.
					if (!connect(bundle.getString(BUNDLE_DEVICE_ADDRESS), null, bundle.getString(BUNDLE_BTDEVICE_CLASS_NAME))) {
						sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
					}
					break;
				case MSG_DISCONNECT_DEVICE:
					disconnect(bundle.getString(BUNDLE_DEVICE_ADDRESS));
					break;
				case MSG_DISCONNECT_ALL_FOREGROUND_DEVICE:
					disconnectForeground();
					break;
				case MSG_DISCONNECT_ALL_DEVICE:
					disconnectAll();
					break;
				case MSG_GET_DEVICE_CONNECTED:
					// Writes the list into the request's own bundle and sends it back.
					bundle.putStringArrayList(BUNDLE_DEVICE_ADDRESS, getDeviceAddressList());
					sendServiceMessage(MSG_DEVICE_CONNECTED_LIST, bundle);
					break;
				default:
					// Forward any other message to the device it is addressed to
					if (bundle != null) {
						String deviceAddress = bundle.getString(BUNDLE_DEVICE_ADDRESS);

						if (deviceAddress != null) {
							BTDevice btDevice = findBTDeviceByAddress(deviceAddress);

							if (btDevice != null) {
								// The device receives the message exactly as it reached this
								// handler.
								btDevice.handleMessage(msg);
							}
						}
					}
			}

		}

	}

	class ConnectionRunnable implements Runnable {

		@Override
		public void run() {

			for (BTDevice btDevice : arrayBTDevice) {
				// Only queues disconnect messages, because disconnect removes from arrayBTDevice
				// and would break this loop if run in place.
				if (btDevice.isResponseTimeout()) {
					Bundle bundle = new Bundle();
					Message msg = Message.obtain(null, MSG_DISCONNECT_DEVICE, 0, 0);
					bundle.putString(BUNDLE_DEVICE_ADDRESS, btDevice.getBluetoothGatt().getDevice().getAddress());
					msg.setData(bundle);

					msg.replyTo = null;

					try {
						mMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			}
			// Reposts itself, so checks continue until stopConnectionCheck removes it.
			mConnectionHandler.postDelayed(mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
		}
	}

}
