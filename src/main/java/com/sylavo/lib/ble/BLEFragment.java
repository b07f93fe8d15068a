/*
 * Keeps a retained, headless fragment that starts and binds BLEService and tracks one BLEHandler
 * per device address. The fragment talks to the service only through Messenger messages. Connect
 * requests made before the binding exists are held: handlers stay in arrayBTHandler and background
 * bundles wait in arrayBTBundle. onServiceConnected sends all of them, but first it registers the
 * reply messenger and asks the service to initialize. Service-wide replies reach
 * BLEServiceHandler, which calls the listener. Device replies go to each BLEHandler, which buffers
 * them while the fragment is detached and replays them from onStart.
 */
package com.sylavo.lib.ble;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class BLEFragment extends Fragment {

	private final static String TAG = BLEFragment.class.getSimpleName();

	/**
	 * Set only in onStart, so connectDevice and connectDeviceBackground do nothing before the
	 * first onStart.
	 */
	private boolean bBLEAvailable = false;

	/**
	 * Wraps BLEServiceHandler and is sent with MSG_SERVICE_BOUND, so the service's failure and
	 * device-list replies arrive here.
	 */
	public Messenger mBLEServiceMessenger;
	/**
	 * Null means not bound; sendServiceMessage then drops messages rather than queueing them.
	 */
	public Messenger boundLeService;

	private OnBLEFragmentInteractionListener mListener;

	private BLEServiceHandler mBLEServiceHandler;

	/**
	 * Holds at most one handler per address, because connectDevice refuses a second one.
	 */
	private ArrayList<BLEHandler> arrayBTHandler = new ArrayList<>();

	/**
	 * Background connect requests made while unbound; onServiceConnected sends them and empties
	 * the list.
	 */
	private ArrayList<Bundle> arrayBTBundle = new ArrayList<>();

	public static BLEFragment newInstance(OnBLEFragmentInteractionListener mListener) {
		BLEFragment fragment = new BLEFragment();
		fragment.mListener = mListener;
		return fragment;
	}

	/**
	 * The fragment is retained, so a recreated screen hands in its own listener.
	 */
	public void setListener(OnBLEFragmentInteractionListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across activity recreation, so onCreate, and with it
		// startService, runs once per instance.
		setRetainInstance(true);

		// A started service, unlike a only-bound one, keeps running after the unbind in onDestroy
		// until it calls stopSelf itself.
		startService();
	}

	@Override
	public void onStart() {
		super.onStart();

		bBLEAvailable = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		if (bBLEAvailable) {
			// The first start binds; later starts of the retained fragment replay messages
			// buffered while it was detached.
			if (boundLeService == null) {
				bindService();
			} else {
				// A copy of the list, since a replayed disconnection removes its handler.
				for (BLEHandler btHandler : new ArrayList<>(arrayBTHandler)) {
					btHandler.processPendingMessage();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (boundLeService != null) {
			// Must come before the unbind and the null assignment, since sendServiceMessage needs
			// boundLeService. Background devices stay connected in the service.
			disconnectAllForegroundDevice();

			// Unbinds through the application context, the same context bindService used.
			getActivity().getApplicationContext().unbindService(mServiceConnection);
			boundLeService = null;
		}
	}

	public void removeBTHandlerByAddress(String deviceAddress) {
		BLEHandler btHandler = findBTHandlerByAddress(deviceAddress);
		// When no handler matches, remove(null) removes nothing.
		arrayBTHandler.remove(btHandler);
	}

	/**
	 * Returns the first handler whose address equals the argument, or null.
	 */
	public BLEHandler findBTHandlerByAddress(String deviceAddress) {
		BLEHandler BTHandler = null;

		for (BLEHandler handler : arrayBTHandler) {
			if (handler.getDeviceAddress().equals(deviceAddress)) {
				BTHandler = handler;
				break;
			}
		}

		return BTHandler;
	}

	public final ArrayList<BLEHandler> getBTHandlerList() {
		// Returns the live list, so changes made by a caller alter this fragment's bookkeeping.
		return arrayBTHandler;
	}

	public void sendServiceMessage(int iMsg, Bundle BTBundle, Messenger replyTo) {
		if (boundLeService != null) {
			Message msg = Message.obtain(null, iMsg, 0, 0);
			msg.setData(BTBundle);
			// The service stores this messenger for MSG_SERVICE_BOUND and hands it to the device
			// for MSG_CONNECT_DEVICE.
			msg.replyTo = replyTo;
			try {
				boundLeService.send(msg);
			} catch (RemoteException e) {
				// A failed send is only logged, and the caller is not told.
				e.printStackTrace();
			}

		}
	}

	public void sendServiceMessage(int iMsg, Bundle BTBundle) {
		sendServiceMessage(iMsg, BTBundle, null);
	}

	public boolean isBLEAvailable() {
		return bBLEAvailable;
	}

	public void startService() {
		Intent gattServiceIntent = new Intent(getActivity(), BLEService.class);
		getActivity().getApplicationContext().startService(gattServiceIntent);

		Log.d(TAG, "Start BLE Service.");
	}

	private void bindService() {
		Intent gattServiceIntent = new Intent(getActivity(), BLEService.class);
		getActivity().getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		Log.d(TAG, "Bind BLE Service.");
	}

	/**
	 * Returns true only if BLE is available and no listed handler has the same address. For
	 * example, two calls with one address: the second returns false and sends nothing. While
	 * unbound, the handler is listed and sent later from onServiceConnected.
	 */
	public boolean connectDevice(BLEHandler BTHandler) {
		boolean bConnect = false;
		if (bBLEAvailable) {
			BLEHandler BTHandlerTemp = null;
			for (BLEHandler handler : arrayBTHandler) {
				if (handler.getDeviceAddress().equals(BTHandler.getDeviceAddress())) {
					BTHandlerTemp = handler;
				}
			}

			if (BTHandlerTemp == null) {
				arrayBTHandler.add(BTHandler);

				if (boundLeService == null) {
					bindService();
				} else {
					// The handler's own messenger is the reply target, so the device answers it
					// directly.
					sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, BTHandler.getBTBundle(), new Messenger(BTHandler));
				}

				bConnect = true;
			}
		}

		return bConnect;
	}

	public void connectDeviceBackground(Bundle bundle) {
		if (bBLEAvailable) {
			// Drops any foreground handler for this address from the list. The background request
			// carries no reply messenger.
			startService();

			removeBTHandlerByAddress(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));

			if (boundLeService == null) {
				arrayBTBundle.add(bundle);
				bindService();
			} else {
				sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, bundle);
			}
		}
	}

	public void disconnectAllForegroundDevice() {
		sendServiceMessage(BLEService.MSG_DISCONNECT_ALL_FOREGROUND_DEVICE, null);
	}

	public void disconnectAllDevice() {
		for (BLEHandler handler : arrayBTHandler) {
			// Only sends messages; each handler leaves the list when its disconnect message
			// arrives.
			disconnectDevice(handler);
		}
	}

	public void disconnectDevice(BLEHandler BTHandler) {
		if (BTHandler != null) {
			sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, BTHandler.getBTBundle());
		}
	}

	private void removeDevice(BLEHandler btHandler) {
		arrayBTHandler.remove(btHandler);
	}

	public interface OnBLEFragmentInteractionListener {

		void OnFailToConnectDevice(String deviceAddress, String deviceName);

		void OnGetConnectedDevice(ArrayList<String> deviceAddressList);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Wraps the binder returned by the service's onBind, its IncomingHandler messenger.
			boundLeService = new Messenger(iBinder);

			// Created on the first connection and reused on rebinds.
			if (mBLEServiceHandler == null) {
				mBLEServiceHandler = new BLEServiceHandler();
			}

			if (mBLEServiceMessenger == null) {
				mBLEServiceMessenger = new Messenger(mBLEServiceHandler);
			}

			// Messenger keeps the order of messages to one handler, so the service knows the reply
			// messenger before MSG_INITIALIZE_BLE can report failure. Connects, queued background
			// requests and the list request follow.
			sendServiceMessage(BLEService.MSG_SERVICE_BOUND, null, mBLEServiceMessenger);

			sendServiceMessage(BLEService.MSG_INITIALIZE_BLE, null);

			if (arrayBTHandler.size() != 0) {
				for (BLEHandler BTHandler : arrayBTHandler) {
					// Resends every listed handler, including ones connected before a rebind; the
					// service reuses an existing device for a known address.
					sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, BTHandler.getBTBundle(), new Messenger(BTHandler));
				}
			}

			// Background connections queued while the service was not yet bound
			if (arrayBTBundle.size() != 0) {
				Iterator<Bundle> iter = arrayBTBundle.iterator();
				while (iter.hasNext()) {
					sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, iter.next());
					iter.remove();
				}
			}

			// The answer, MSG_DEVICE_CONNECTED_LIST, reaches OnGetConnectedDevice.
			sendServiceMessage(BLEService.MSG_GET_DEVICE_CONNECTED, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only clears the messenger; listed handlers stay and are resent on the next binding.
			boundLeService = null;
		}
	};

	private final class BLEServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			switch (msg.what) {
				case BLEService.MSG_INITIALIZE_FAILURE:
					Log.e(TAG, "Unable to initialize Bluetooth");
					break;

				case BLEService.MSG_CONNECT_FAILURE:
					// The service echoes the bundle of the failed request, so its address finds
					// the handler. Background requests have no handler, so nothing is reported or
					// removed.
					BLEHandler handler = findBTHandlerByAddress(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));
					if (mListener != null && handler != null) {
						mListener.OnFailToConnectDevice(handler.getDeviceAddress(),handler.getDeviceName());
					}

					arrayBTHandler.remove(handler);
					break;

				case BLEService.MSG_DEVICE_CONNECTED_LIST:
					// The service reuses the address key to carry the whole address list.
					ArrayList<String> deviceAddressList = bundle.getStringArrayList(BLEService.BUNDLE_DEVICE_ADDRESS);
					if (mListener != null) {
						mListener.OnGetConnectedDevice(deviceAddressList);
					}
					break;

				default:
					super.handleMessage(msg);
			}
		}

	}

	/**
	 * The service sends device messages to instances of this class through the Messenger passed
	 * with the connect request. Subclasses get them in handleMessageWithBuffer.
	 */
	public abstract static class BLEHandler extends Handler {
		private LinkedList<Message> pendingMessageList = new LinkedList<>();

		private BLEFragment mBLEFragment = null;

		private boolean bDeviceConnected = false;
		/**
		 * Holds class name, address and name; only copies of it are sent out.
		 */
		private Bundle mBTBundle = new Bundle();

		/**
		 * Leaves the fragment null, so handleMessage drops every message until setBLEFragment is
		 * called.
		 */
		public BLEHandler() {
			super();
		}

		public BLEHandler(BLEFragment BLEFragment, String BTClassName) {
			mBLEFragment = BLEFragment;
			// The service loads this class by name and creates the device object from it.
			mBTBundle.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, BTClassName);
		}

		public BLEFragment getBLEFragment() {
			return mBLEFragment;
		}

		public void setBLEFragment(BLEFragment BLEFragment) {
			mBLEFragment = BLEFragment;
		}

		public String getDeviceName() {
			return mBTBundle.getString(BLEService.BUNDLE_DEVICE_NAME);
		}

		public void setDeviceName(String deviceName) {
			mBTBundle.putString(BLEService.BUNDLE_DEVICE_NAME, deviceName);
		}

		public String getDeviceAddress() {
			String deviceAddress = mBTBundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS);

			// Replaced by "" so the equals calls in the fragment never run on null.
			if (deviceAddress == null) {
				deviceAddress = "";
			}

			return deviceAddress;
		}

		public void setDeviceAddress(String deviceAddress) {
			mBTBundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, deviceAddress);
		}

		public Bundle getBTBundle() {
			return new Bundle(mBTBundle);
		}

		public boolean isDeviceConnected() {
			return bDeviceConnected;
		}

		protected void setDeviceConnected(boolean bConnected) {
			bDeviceConnected = bConnected;
		}

		@Override
		public void handleMessage(Message msg) {
			// Without a fragment the message is dropped.
			if (mBLEFragment != null) {
				if (mBLEFragment.isDetached()) {
					// The looper recycles msg after this call, so a copy is kept. add appends at the
					// tail and poll takes from the head, so buffered messages are replayed in order,
					// through this method and its disconnect handling.
					pendingMessageList.add(Message.obtain(msg));
				} else {
					// The handler takes itself off the fragment's list before the subclass sees
					// the disconnect, so connectDevice can add a new handler for the address.
					if (msg.what == BTDevice.MSG_ON_DEVICE_DISCONNECTED) {
						setDeviceConnected(false);

						mBLEFragment.removeDevice(this);
					}
					handleMessageWithBuffer(msg);
				}
			}
		}

		/**
		 * Called from the fragment's onStart to replay buffered messages through handleMessage.
		 */
		public void processPendingMessage() {
			while (!pendingMessageList.isEmpty()) {
				Message msg = pendingMessageList.poll();
				handleMessage(msg);
			}

		}

		/**
		 * Receives live messages and replayed ones, each in arrival order.
		 */
		public abstract void handleMessageWithBuffer(Message msg);

	}

}
