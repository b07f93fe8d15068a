/*
 * Runs the instrument screen: it scans for Bluetooth LE devices, lists them in a search fragment,
 * connects the chosen ones through a BLEFragment, and gives each connected device its own
 * DMMFragment, tagged with the device address. Messages from the BLE service arrive in the inner
 * BTDeviceHandler, which looks up the controller through the activity and calls the private
 * DMMFragment_* methods to update that address's fragment, or updates the instrument records in
 * SQLiteDAO. Scanning runs as a loop of two runnables on one handler: scan for SCAN_PERIOD, stop,
 * wait STOP_SCAN_PERIOD, then scan again. A list of addresses being recorded by the app drives a
 * single runnable that blinks the recording icon on those fragments. onCreate must run first,
 * because it sets the activity, the DAO, the fragments and the recording list that the other
 * lifecycle methods use.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sylavo.lib.ble.BLEFragment;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Implements the search, DMM and BLE fragment listener interfaces, so all three kinds of fragment
 * call back into this one controller.
 */
public class Instrument_FragController extends FragmentController implements
        SearchBLEFragment.OnSearchBLEFragmentInteractionListener,
        DMMFragment.OnDMMFragmentInteractionListener,
        BLEFragment.OnBLEFragmentInteractionListener{

    private final static String TAG_INSTRUMENT_CONTROLLER = Instrument_FragController .class.getSimpleName();
    private final static String TAG_BLE_FRAGMENT = BLEFragment.class.getSimpleName();
    private final static String TAG_SEARCH_BLE_FRAGMENT = SearchBLEFragment.class.getSimpleName();
    /**
     * Back-stack entry name added when the search list is shown, so connectDMM can pop exactly
     * that entry again.
     */
    private final static String BACK_STACK_SHOW_SEARCH_BLE_FRAG = "ShowSearchBLEFragment";
    /**
     * Bundle key for whether the search list was hidden, written in onSaveInstanceState and read
     * in onCreate.
     */
    private final static String HIDE_SEARCH_BLE_FRAGMENT = "HideSearchBLEFragment";
    /**
     * Bundle key under which the list of addresses recorded by the app survives activity
     * recreation.
     */
    private final static String VAR_RECORDING_ADDRESS = "RecordingAddress";
    /**
     * Half period of the recording-icon blink: the icon toggles every 500 ms, so one full on/off
     * cycle takes 1000 ms.
     */
    private static final int RECORDING_ICON_FLASH_TIMEBASE = 500; // ms
    private BLEFragment fragment_BLE;
    private SearchBLEFragment fragment_SearchBLE;
    /**
     * Shared by resumeRecording, pauseRecording and stopRecording, so each of them can cancel the
     * one pending blink runnable.
     */
    private Handler mRecordingIconHandler = new Handler();
    private Runnable mRecordingIconRunnable;
    /**
     * Addresses whose readings the app is recording. It is null until onCreate assigns it, and
     * onResume and onStop call size() on it.
     */
    private ArrayList<String> mRecordByAppAddress;
    /**
     * Defaults used until onCreate or onResume read the preferences.
     */
    private int mLineChartRefreshSpeed = 1;
    private int mRecordEvery = 1;
    private boolean mAutoReconnection = false;
    private Handler mScanningHandler = new Handler();
    /**
     * Together with STOP_SCAN_PERIOD this sets the scan loop: 2000 ms scanning plus 1000 ms pause,
     * so a new scan starts about every 3 seconds.
     */
    private static final long SCAN_PERIOD = 2000; // ms
    private static final long STOP_SCAN_PERIOD = 1000; // ms
    private Runnable mStartScanRunnable;
    private Runnable mStopScanRunnable;
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Every device seen so far, searched linearly by address. Supported instruments known to the
     * database go to the front with addFirst, and others are appended.
     */
    private LinkedList<DeviceInformation> mLeDevices = new LinkedList<>();

    /**
     * Actions offered in the device menu, kept in a list parallel to the menu labels so a dialog
     * index maps straight to an action.
     */
    private enum SEARCH_BLE_MENU_ACTION
    {
        CONNECT, DOWNLOAD_DATA_LOG, DOWNLOAD_AUTO_SAVE
    }

    /**
     * Returns the first cached entry whose address equals the argument, or null if there is none.
     * Callers use it both to avoid duplicates and to change a device's cached state.
     */
    DeviceInformation findDeviceInformation(String address)
    {
        DeviceInformation device = null;
        for(DeviceInformation deviceInformation : mLeDevices)
        {
            if(deviceInformation.deviceAddress.equals(address))
            {
                device = deviceInformation;
                break;
            }
        }
        return device;
    }

    /**
     * Called for every scan result. It updates the device cache and posts the list update to the
     * UI thread before touching the search fragment.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Any device which has a null pointer name won't be taken into accounting
            final String deviceName = device.getName();
            DeviceInformation newDevice = null;
            // Skips results whose rssi is 127, devices with a null or empty name, and results that
            // arrive while no activity is attached.
            if(rssi != 127 && deviceName != null && deviceName.length() > 0 && mActivity != null)
            {
                // Only the first sighting of an address queries the database. Later sightings
                // reuse the cached entry, including any state set by BTDeviceHandler.
                newDevice = findDeviceInformation(device.getAddress());
                if(newDevice == null) {
                    newDevice = new DeviceInformation(device.getName(), device.getAddress());
                    // A non-null result is read at index 0, so the first stored record for the
                    // address decides the name and status.
                    SQLiteDAO.Instrument[] instrument = mSQLiteDAO.getInstruments(device.getAddress());
                    if(instrument != null)
                    {
                        // A supported record replaces the advertised name with the stored name and
                        // moves the device to the front. Any other stored status marks it as not
                        // supported. Addresses with no record keep the state the DeviceInformation
                        // constructor gives them.
                        if(instrument[0].mStatus == SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED) {
                            newDevice.deviceName = instrument[0].mName;
                            newDevice.mState = DeviceInformation.STATE_SUPPORTED;
                            mLeDevices.addFirst(newDevice);
                        }
                        else
                        {
                            newDevice.mState = DeviceInformation.STATE_NO_SUPPORT;
                            mLeDevices.add(newDevice);
                        }
                    }
                    else
                        mLeDevices.add(newDevice);
                }
                // Devices marked not supported never reach the search list. Every other device is
                // handed to it again on each scan result.
                if(newDevice.mState != DeviceInformation.STATE_NO_SUPPORT)
                {
                    final DeviceInformation finalDevice = newDevice;
                    if(mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Checked again inside the runnable, because the activity or
                                // fragment may be cleared between posting and running.
                                if (mActivity != null && fragment_SearchBLE != null)
                                    fragment_SearchBLE.addDevice(finalDevice);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * The activity and DAO passed in here are not stored; onCreate receives them again and sets
     * the fields.
     */
    public static FragmentController newInstance(MainActivity activity, SQLiteDAO SQLiteDAO)
    {
        Instrument_FragController controller = new Instrument_FragController();
        return controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, MainActivity activity, SQLiteDAO SQLiteDAO) {

        mActivity = activity;
        mSQLiteDAO = SQLiteDAO;
        FragmentManager fm = mActivity.getFragmentManager();
        // On a fresh start the whole back stack is cleared, so no stale search-list entry is left
        // over.
        if(savedInstanceState == null)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Preferences hold the speeds as strings, hence Integer.valueOf. Only NullPointerException
        // is caught and logged, and any field not yet assigned at that point keeps its previous
        // value.
        try {
            mAutoReconnection = sharedPref.getBoolean(SystemReference.PREF_RECONNECTION, false);
            mLineChartRefreshSpeed = Integer.valueOf(sharedPref.getString(SystemReference.PREF_REFRESH_SPEED, "1"));
            mRecordEvery = Integer.valueOf(sharedPref.getString(SystemReference.PREF_RECORD_EVERY, "1"));
        }
        catch(NullPointerException e)
        {
            Log.d(TAG_INSTRUMENT_CONTROLLER, e.toString());
        }

        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Ask the user to enable Bluetooth if it is missing or turned off.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // The floating button reopens the device search list.
        FloatingActionButton fab = (FloatingActionButton)mActivity.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchBLEFragment();
            }
        });
        fab.setVisibility(View.VISIBLE);

        // Fresh start: both fragments are created and added in one transaction under fixed tags,
        // so a recreated activity can find them again in the else branch.
        if (savedInstanceState == null)
        {
            fragment_BLE = BLEFragment.newInstance(this);
            fragment_SearchBLE = new SearchBLEFragment();
            mRecordByAppAddress = new ArrayList<>();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.content_main, fragment_BLE, TAG_BLE_FRAGMENT);
            transaction.add(R.id.non_scroll_Layout, fragment_SearchBLE, TAG_SEARCH_BLE_FRAGMENT);
            transaction.commit();
        }
        else
        {
            fragment_BLE = (BLEFragment)fm.findFragmentByTag(TAG_BLE_FRAGMENT);
            // The restored BLEFragment still refers to the listener it had before, so it is
            // pointed at this controller instance.
            fragment_BLE.setListener(this);
            fragment_SearchBLE = (SearchBLEFragment)fm.findFragmentByTag(TAG_SEARCH_BLE_FRAGMENT);
            // Restores the hidden state and the recording list that onSaveInstanceState wrote.
            if(savedInstanceState.getBoolean(HIDE_SEARCH_BLE_FRAGMENT) == true)
                fm.beginTransaction().hide(fragment_SearchBLE).commit();
            mRecordByAppAddress = savedInstanceState.getStringArrayList(VAR_RECORDING_ADDRESS);
        }
    }

    @Override
    public void onResume(MainActivity activity)
    {
        // Takes the current activity and rereads the preferences, so changes made in settings
        // apply when the screen returns.
        mActivity = activity;

        FragmentManager fm = mActivity.getFragmentManager();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            mAutoReconnection = sharedPref.getBoolean(SystemReference.PREF_RECONNECTION, false);
            int speed = Integer.valueOf(sharedPref.getString(SystemReference.PREF_REFRESH_SPEED, "1"));
            // A new refresh speed is pushed only when it changed. For example, moving from 1 to 3
            // looks up each handler's DMMFragment by address and sets it to 3, skipping handlers
            // that have no fragment yet.
            if(mLineChartRefreshSpeed != speed) {
                mLineChartRefreshSpeed = speed;
                ArrayList<BLEFragment.BLEHandler> handlerList = fragment_BLE.getBTHandlerList();
                for (BLEFragment.BLEHandler handler : handlerList) {
                    DMMFragment frag = (DMMFragment) fm.findFragmentByTag(handler.getDeviceAddress());
                    if(frag != null)
                        frag.setLineChartRefreshSpeed(mLineChartRefreshSpeed);
                }
            }
            mRecordEvery = Integer.valueOf(sharedPref.getString(SystemReference.PREF_RECORD_EVERY, "1"));
        }
        catch(NullPointerException e)
        {
            Log.d(TAG_INSTRUMENT_CONTROLLER, e.toString());
        }
        // Scanning resumes if auto reconnection is on, or if the search list is still showing.
        if(mAutoReconnection)
            scanBLEDevice();
        else if(fragment_SearchBLE != null && !fragment_SearchBLE.isHidden())
        {
            fm.beginTransaction().show(fragment_SearchBLE).commit();
            scanBLEDevice();
        }

        // Restarts the icon blinking that onStop or onSaveInstanceState paused, but only while
        // some device is recorded.
        if(mRecordByAppAddress.size() != 0)
            resumeRecording();
    }

    @Override
    public void onStop()
    {
        // Pauses the blinking and ends the scan loop. Passing true means no new scan is scheduled.
        if(mRecordByAppAddress.size() != 0)
        {
            pauseRecording();
        }
        stopScanningBLEDevice(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu, which has the disconnect-all action, is inflated only while at least one
        // device handler exists. NewDMMFragment and RemoveDMMFragment invalidate the menu when
        // that count changes.
        if(mActivity == null)
            return false;
        if(fragment_BLE != null && fragment_BLE.getBTHandlerList().size() != 0) {
            MenuInflater inflater = mActivity.getMenuInflater();
            inflater.inflate(R.menu.menu_instrument, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean response = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_disconnect_all:
            {
                // Returns true only for the disconnect-all item, so the activity handles any other
                // item.
                fragment_BLE.disconnectAllDevice();
                response = true;
            }
            break;
        }
        return response;
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stops the blink loop before saving, and stores the hidden flag and the recording list
        // that onCreate reads back.
        pauseRecording();
        outState.putBoolean(HIDE_SEARCH_BLE_FRAGMENT, fragment_SearchBLE == null ? false:fragment_SearchBLE.isHidden());
        outState.putStringArrayList(VAR_RECORDING_ADDRESS, mRecordByAppAddress);
    }

    @Override
    public void onBLEDeviceSelected(final DeviceInformation device)
    {
        if(mActivity != null)
        {
            ArrayList<String> menuItem = new ArrayList<>();
            final ArrayList<SEARCH_BLE_MENU_ACTION> menuAction = new ArrayList<>();
            // A device in STATE_UNKNOWN connects at once. Any other state gets a three-item
            // dialog. Labels and actions are added in the same order, so tapping item 1 selects
            // DOWNLOAD_DATA_LOG.
            if(device.mState == DeviceInformation.STATE_UNKNOWN)
                connectDMM(device, false);
            else
            {
                menuItem.add(mActivity.getString(R.string.connect_device));
                menuAction.add(SEARCH_BLE_MENU_ACTION.CONNECT);
                menuItem.add(mActivity.getString(R.string.download_data_log));
                menuAction.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_DATA_LOG);
                menuItem.add(mActivity.getString(R.string.download_auto_save));
                menuAction.add(SEARCH_BLE_MENU_ACTION.DOWNLOAD_AUTO_SAVE);

                new AlertDialog.Builder(mActivity)
                        .setItems(menuItem.toArray(new String[menuItem.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (menuAction.get(which)) {
                                    case CONNECT:
                                        connectDMM(device, false);
                                        break;
                                    case DOWNLOAD_DATA_LOG:
                                        downloadDataLog(device.deviceAddress, device.deviceName);
                                        break;
                                    case DOWNLOAD_AUTO_SAVE:
                                        downloadAutoSave(device.deviceAddress, device.deviceName);
                                        break;
                                }
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void Destroy()
    {
        // Disconnects foreground devices first, then, if the activity is still alive, removes
        // every per-device fragment, the BLE fragment and the search fragment in one transaction.
        if(fragment_BLE != null)
            fragment_BLE.disconnectAllForegroundDevice();

        if(mActivity != null && !mActivity.isDestroyed())
        {
            FragmentManager fm = mActivity.getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            ArrayList<BLEFragment.BLEHandler> handlerList = (fragment_BLE != null) ?
                    fragment_BLE.getBTHandlerList() : new ArrayList<BLEFragment.BLEHandler>();
            for (BLEFragment.BLEHandler handler : handlerList)
            {
                // A handler whose connection is still in progress has no fragment yet.
                Fragment fragment = fm.findFragmentByTag(handler.getDeviceAddress());
                if (fragment != null)
                    transaction.remove(fragment);
            }

            if(fragment_BLE != null)
                transaction.remove(fragment_BLE);
            if(fragment_SearchBLE != null)
                transaction.remove(fragment_SearchBLE);
            transaction.commit();
            // Cleared so later callbacks that check these fields for null do nothing.
            fragment_BLE = null;
            fragment_SearchBLE = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Answer to the enable request: RESULT_OK starts scanning, RESULT_CANCELED shows a toast
        // and closes the activity, and any other result code is ignored.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                scanBLEDevice();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                final String message = mActivity.getString(R.string.please_turn_on_bluetooth);
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

                mActivity.finish();
            }
        }
    }

    @Override
    public void OnFailToConnectDevice(String deviceAddress, String deviceName)
    {
        // No dialog is shown in auto-reconnection mode, where StopScanRunnable tries the first
        // supported device again after each scan window.
        if(!mAutoReconnection)
        {
            if(mActivity != null) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(deviceName)
                        .setMessage(mActivity.getString(R.string.fail_to_connect_to_device))
                        .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                mActivity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void OnGetConnectedDevice(ArrayList<String> deviceList)
    {
        // Reattaches devices that are already connected, but only those with a database record,
        // using the stored name. The download flag is true, so the model message does not start
        // continuous reading for them.
        for(String address:deviceList)
        {
            SQLiteDAO.Instrument[] instrument = mSQLiteDAO.getInstruments(address);
            if(instrument != null)
                connectDMM(new DeviceInformation(instrument[0].mName, address), true);
        }
    }

    public void showSearchBLEFragment()
    {
        // The search list is shown with a back-stack entry so Back hides it again. The list is
        // emptied, and the scan loop restarts with a new scan after STOP_SCAN_PERIOD.
        if(fragment_SearchBLE != null && mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            fm.beginTransaction().show(fragment_SearchBLE).addToBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG).commit();
            fragment_SearchBLE.removeAllDevice();
            stopScanningBLEDevice(false);
        }
    }

    public void scanBLEDevice()
    {
        // A scan starts only if the adapter is not running classic discovery and either auto
        // reconnection is on or the search list is showing.
        if(mBluetoothAdapter.isDiscovering() == false
                && (mAutoReconnection || (fragment_SearchBLE != null && !fragment_SearchBLE.isHidden())))
        {
            if(mBluetoothAdapter.startLeScan(mLeScanCallback) == true)
            {
                if(fragment_SearchBLE != null)
                {
                    // A visible list is restarted, and a hidden one is emptied so it opens fresh.
                    if(fragment_SearchBLE.isVisible())
                        fragment_SearchBLE.restartListInstrument();
                    else
                        fragment_SearchBLE.removeAllDevice();
                }

                // The stop runnable is created once and reused, so removeCallbacks in
                // stopScanningBLEDevice can cancel it.
                if(mStopScanRunnable == null)
                    mStopScanRunnable = new StopScanRunnable();
                mScanningHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            }
        }
    }

    /**
     * Cancels both pending scan runnables and stops the LE scan. With stop false it schedules the
     * next scan after STOP_SCAN_PERIOD whenever auto reconnection is on or the search fragment
     * exists, which keeps the loop scan, 2 s, stop, 1 s, scan going. With stop true the loop ends.
     */
    private void stopScanningBLEDevice(boolean stop)
    {
        mScanningHandler.removeCallbacks(mStartScanRunnable);
        mScanningHandler.removeCallbacks(mStopScanRunnable);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if(fragment_SearchBLE != null && fragment_SearchBLE.isVisible())
            fragment_SearchBLE.clearInstrumentFoundPrevious();
        if(stop == false && (mAutoReconnection || fragment_SearchBLE != null))
        {
            if(mStartScanRunnable == null)
                mStartScanRunnable = new StartScanRunnable();
            mScanningHandler.postDelayed(mStartScanRunnable, STOP_SCAN_PERIOD);
        }
    }

    public void connectDMM(DeviceInformation device, boolean downloadMode)
    {
        if(fragment_BLE != null) {

            // Pauses the current scan before connecting. With false the loop still goes on after
            // STOP_SCAN_PERIOD.
            stopScanningBLEDevice(false);

            // Each connection gets a new handler carrying the download flag. BLEFragment keeps it,
            // and it can be found again by address.
            BTDeviceHandler handler = new BTDeviceHandler(fragment_BLE, APPADMMDevice.class.getName(), downloadMode);
            handler.setDeviceAddress(device.deviceAddress);
            handler.setDeviceName(device.deviceName);
            fragment_BLE.connectDevice(handler);
            // Hides the search list and pops its back-stack entry inclusively, so Back does not
            // bring the list back after a connect.
            if(fragment_SearchBLE != null)
            {
                FragmentManager fm = mActivity.getFragmentManager();
                fm.beginTransaction().hide(fragment_SearchBLE).commit();
                fm.popBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public void disconnectDMM(String address)
    {
        // Removes every entry equal to the address. iterator.remove avoids a
        // ConcurrentModificationException while iterating.
        for(Iterator<String> iterator = mRecordByAppAddress.iterator(); iterator.hasNext(); ) {
            String addr = iterator.next();
            if (address.equals(addr)) {
                // Remove the current element from the iterator and the list.
                iterator.remove();
            }
        }

        // Disconnects only if a handler is registered for the address.
        BLEFragment.BLEHandler handler = fragment_BLE.findBTHandlerByAddress(address);
        if(handler != null)
            fragment_BLE.disconnectDevice(handler);
    }

    /**
     * Asks for a recording name and then starts a data-log download. The name is prefilled as
     * device name, a dash, then the data-log label, for example "Meter1-DataLog". Confirming
     * reconnects in download mode if needed, and cancelling resumes scanning.
     */
    private void downloadDataLog(final String address, final String deviceName)
    {
        if(mActivity != null) {
            stopScanningBLEDevice(false);
            final EditText input = new EditText(mActivity);
            input.setSingleLine();
            final String text = String.format(Locale.getDefault(), "%s-%s",
                    deviceName, mActivity.getString(R.string.data_log));
            input.setText(text);
            new AlertDialog.Builder(mActivity)
                    .setTitle(deviceName)
                    .setMessage(mActivity.getString(R.string.enter_recording_name))
                    .setView(input)
                    .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The device leaves the search list once the download is confirmed.
                            if(fragment_SearchBLE != null)
                                fragment_SearchBLE.removeDevice(address);

                            stopScanningBLEDevice(false);

                            FragmentManager fm = mActivity.getFragmentManager();
                            DMMFragment fragment = (DMMFragment) fm.findFragmentByTag(address);
                            // An existing fragment for this device shows a preparing message until
                            // progress messages arrive.
                            if (fragment != null)
                                fragment.setDownloadMsg(mActivity.getString(R.string.prepare_to_download));

                            if (fragment_BLE != null) {
                                BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(address);
                                if(handler == null)
                                {
                                    // With no handler yet, the device is connected in download
                                    // mode. connectDevice registers the new handler, so it is
                                    // looked up again by address.
                                    connectDMM(new DeviceInformation(deviceName, address), true);
                                    handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(address);
                                }

                                handler.downloadDatalog(input.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        // Scanning stopped when the dialog opened, so both Cancel and Back restart
                        // it.
                        public void onClick(DialogInterface dialog, int which) {
                            scanBLEDevice();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            scanBLEDevice();
                        }
                    })
                    .show();
        }
    }

    /**
     * Works like downloadDataLog, but prefills the auto-save label and sends the auto-save
     * download request.
     */
    private void downloadAutoSave(final String address, final String deviceName)
    {
        if(mActivity != null) {

            stopScanningBLEDevice(false);

            final EditText input = new EditText(mActivity);
            input.setSingleLine();
            final String text = String.format(Locale.getDefault(), "%s-%s",
                    deviceName, mActivity.getString(R.string.auto_save));
            input.setText(text);
            new AlertDialog.Builder(mActivity)
                    .setTitle(deviceName)
                    .setMessage(mActivity.getString(R.string.enter_recording_name))
                    .setView(input)
                    .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (fragment_SearchBLE != null)
                                fragment_SearchBLE.removeDevice(address);

                            stopScanningBLEDevice(false);

                            FragmentManager fm = mActivity.getFragmentManager();
                            DMMFragment fragment = (DMMFragment) fm.findFragmentByTag(address);
                            if (fragment != null)
                                fragment.setDownloadMsg(mActivity.getString(R.string.prepare_to_download));

                            if (fragment_BLE != null) {
                                BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(address);
                                if (handler == null) {
                                    connectDMM(new DeviceInformation(deviceName, address), true);
                                    handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(address);
                                }

                                handler.downloadAutoSave(input.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            scanBLEDevice();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            scanBLEDevice();
                        }
                    })
                    .show();
        }
    }

    /**
     * Keeps one DMMFragment per address, using the address as its fragment tag. If one already
     * exists, only its name is updated. A handler count below 2 means the first device just
     * arrived, so the menu is rebuilt to show the disconnect action.
     */
    private void NewDMMFragment(String address, String deviceName, boolean downloadMode)
    {
        if(mActivity != null)
        {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(address);
            if(frag == null) {
                frag = DMMFragment.newInstance(address, deviceName, this, mLineChartRefreshSpeed, downloadMode);
                fm.beginTransaction().add(R.id.scroll_Layout, frag, address).commit();
            }
            else
                frag.setDeviceName(deviceName);
            if(fragment_BLE.getBTHandlerList().size() < 2 && mActivity != null)
                mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Removes the fragment tagged with the address. Once no handlers remain, the menu is rebuilt
     * without the disconnect action.
     */
    private void RemoveDMMFragment(String address)
    {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(address);
            if (fragment != null)
                fm.beginTransaction().remove(fm.findFragmentByTag(address)).commit();
            if(fragment_BLE.getBTHandlerList().size() == 0 && mActivity != null)
                mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void updateInstrumentName(String deviceAddress, String deviceName)
    {
        mSQLiteDAO.updateInstrumentName(deviceAddress, deviceName);
    }

    public void removeInstrumentInformation(String address)
    {
        mSQLiteDAO.removeInstrument(address);
    }

    @Override
    public void setBluetoothDeviceName(String address, String deviceName)
    {
        // Renames the handler locally and sends the new Bluetooth name to the service.
        BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(address);
        handler.setBluetoothDeviceName(deviceName);
    }
    
    /**
     * A live reading means the device left download mode, so the fragment switches back before it
     * shows the reading.
     */
    private void DMMFragment_SetReading(String address, ReadingInfo reading)
    {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(address);
            if (frag != null) {
                if (frag.isDownloadMode())
                    frag.switchToReadingMode();
                frag.setMainReading(reading);
            }
        }
    }

    /**
     * Shows progress for a data-log or auto-save download and switches the fragment into download
     * mode. With max 0 no text is set. With progress 40 and max 200 the message ends in " ...40 /
     * 200". When progress equals max, continuous readings restart and a completion dialog appears.
     */
    private void DMMFragment_SetDownloadProgress(String address, final long recordingID, final int max, final int progress, final boolean isDatalog)
    {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(address);
            if (frag != null) {
                if (!frag.isDownloadMode())
                    frag.switchToDownloadMode();
                frag.setDownloadProgress(max, progress);
                if (max != 0) {
                    String progressString = " ..." + Integer.toString(progress) + " / " + Integer.toString(max);
                    if (isDatalog)
                        frag.setDownloadMsg(mActivity.getString(R.string.downloading_data_log) + progressString);
                    else
                        frag.setDownloadMsg(mActivity.getString(R.string.downloading_auto_save) + progressString);
                    if (progress == max) {
                        frag.switchToReadingMode();
                        final BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(address);
                        // Clears the handler's download flag and asks the service for continuous
                        // readings again.
                        handler.getReadingContinuously();
                        
                        new AlertDialog.Builder(mActivity)
                                .setTitle(handler.getDeviceName())
                                .setMessage(mActivity.getString(R.string.download_completely))
                                .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Get an instance of the Notification manager
                                        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Dismiss the notification of this recording.
                                        notificationManager.cancel((int) recordingID);
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    }
    
    /**
     * Records an address once. A repeated message for the same address returns early, and the
     * first one starts the blink loop if it is not running.
     */
    private void DMMFragment_OnRecordingByApp(String deviceAddress, long recordingID)
    {
        for(int i = 0; i < mRecordByAppAddress.size(); i++) {
            if(deviceAddress.equals(mRecordByAppAddress.get(i))) {
                return;
            }
        }
        mRecordByAppAddress.add(deviceAddress);
        resumeRecording();
    }

    /**
     * Updates only the fragment's recording controls. The address stays in mRecordByAppAddress
     * until stopRecording removes it.
     */
    private void DMMFragment_OnStopRecordingByApp(String deviceAddress)
    {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(deviceAddress);
            if (frag != null) {
                frag.stopRecording();
            }
        }
    }
    
    /**
     * Harmonics, like readings, arrive only outside a download, so the fragment switches back to
     * reading mode first.
     */
    private void DMMFragment_SetHarmonics(String address, float thd, float harmonics[])
    {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(address);
            if (frag != null) {
                if (frag.isDownloadMode())
                    frag.switchToReadingMode();
                frag.setHarmonics(thd, harmonics);
            }
        }
    }

    
    /**
     * Passes the model ID reported by the device to its fragment, if one exists.
     */
    private void DMMFragment_SetModelID(String address, int modelID)
    {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(address);
            if (frag != null)
                frag.setDeviceModel(modelID);
        }
    }

    /**
     * Shows the error text on the device's fragment, if one exists.
     */
    private void DMMFragment_ShowErrMsg(String address, String msg)
    {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(address);
            if (frag != null) {
                frag.setErrorMsg(msg);
            }
        }
    }

    @Override
    public void stopDownloading(String deviceAddress) {
        if(mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(deviceAddress);
            if (frag != null) {
                frag.switchToReadingMode();
            }
            BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
            if(handler != null)
                handler.stopDownloadRecording();
        }
    }

    @Override
    public void stopGettingReading(String deviceAddress)
    {
        // Asks the service to stop continuous readings, if a handler exists for the address.
        BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if(handler != null)
            handler.stopGetReading();
    }

    @Override
    public void startDownloadDataLog(String address, String deviceName)
    {
        // Entry point for the same download prompt that the search-list menu opens.
        downloadDataLog(address, deviceName);
    }

    @Override
    public void startDownloadAutoSave(String address, String deviceName)
    {
        downloadAutoSave(address, deviceName);
    }

    @Override
    public void startToRecord(String deviceAddress, String recordingName)
    {
        // Ignores a second start for an address already recorded. The address is added before the
        // handler lookup, so the icon blinks even when no handler is found.
        for(int i = 0; i < mRecordByAppAddress.size(); i++) {
            if(deviceAddress.equals(mRecordByAppAddress.get(i))) {
                return;
            }
        }
        mRecordByAppAddress.add(deviceAddress);
        BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if(handler != null)
            handler.startToRecordByApp(recordingName);
        if(mRecordByAppAddress.size() != 0)
            resumeRecording();
    }

    /**
     * Starts the blink loop only if none exists, so repeated calls never create two loops that
     * toggle the icon against each other.
     */
    private void resumeRecording() {
        if(mRecordingIconRunnable == null) {
            mRecordingIconRunnable = new RecordingIconRunnable();
            mRecordingIconHandler.post(mRecordingIconRunnable);
        }
    }

    /**
     * Cancels the pending blink and clears the field, so the next resumeRecording can start a new
     * loop.
     */
    private void pauseRecording() {
        if(mRecordingIconRunnable != null) {
            mRecordingIconHandler.removeCallbacks(mRecordingIconRunnable);
            mRecordingIconRunnable = null;
        }
    }


    @Override
    public void stopRecording(String deviceAddress)
    {
        // Tells the service to stop, removes the address from the recording list, and ends the
        // blink loop once no address remains.
        BTDeviceHandler handler = (BTDeviceHandler) fragment_BLE.findBTHandlerByAddress(deviceAddress);
        if(handler != null)
            handler.stopRecordingByApp();

        for(int i = 0; i < mRecordByAppAddress.size(); i++) {
            if(deviceAddress.equals(mRecordByAppAddress.get(i))) {
                mRecordByAppAddress.remove(i);
            }
        }

        if(mRecordByAppAddress.size() == 0)
        {
            mRecordingIconHandler.removeCallbacks(mRecordingIconRunnable);
            mRecordingIconRunnable = null;
        }
    }

    /**
     * Toggles one shared visibility value on each run and applies it to the recording icon of
     * every recorded device's fragment, so all icons blink together. It reposts itself through the
     * field every 500 ms and stops rescheduling when the list is empty or no activity is attached.
     */
    private class RecordingIconRunnable implements Runnable {

        public int mIconShown = View.INVISIBLE;

        public void run() {
            if(mActivity != null && mRecordByAppAddress.size() != 0) {
                FragmentManager fm = mActivity.getFragmentManager();

                // Starts from INVISIBLE, so the first run shows the icon.
                mIconShown = (mIconShown == View.INVISIBLE) ? (View.VISIBLE):(View.INVISIBLE);

                for(int j = 0; j < mRecordByAppAddress.size(); j++)
                {
                    String address = mRecordByAppAddress.get(j);
                    DMMFragment frag = (DMMFragment) fm.findFragmentByTag(address);
                    if (frag != null) {
                        View recordingIcon = frag.getView().findViewById(R.id.recordingImage);
                        if(recordingIcon != null)
                            recordingIcon.setVisibility(mIconShown);
                    }
                }
                // Reposts through the field, not this, so pauseRecording and stopRecording can
                // cancel it with removeCallbacks.
                mRecordingIconHandler.postDelayed(mRecordingIconRunnable, RECORDING_ICON_FLASH_TIMEBASE);
            }
        }
    }

    /**
     * Scheduled by stopScanningBLEDevice to begin the next scan window.
     */
    private class StartScanRunnable implements Runnable {

        public void run() {
            scanBLEDevice();
        }
    }

    /**
     * Ends a scan window and schedules the next one. In auto-reconnection mode it then connects
     * the first supported device in the search list, if there is one.
     */
    class StopScanRunnable implements Runnable {

        public void run() {
            stopScanningBLEDevice(false);
            if(mAutoReconnection && fragment_SearchBLE != null)
            {
                DeviceInformation device = fragment_SearchBLE.getFirstSupportedDevice();
                if(device != null)
                    connectDMM(device, false);
            }
        }
    }

    /**
     * Per-device link to the BLE service. Commands go out through fragment_BLE.sendServiceMessage
     * with a bundle from getBTBundle, and replies come back in handleMessageWithBuffer.
     */
    private final class BTDeviceHandler extends BLEFragment.BLEHandler {

        boolean mIsAPPADMM;
        private int mModelID;
        /**
         * True while a download is requested. While it is true, the model-information message does
         * not start continuous reading.
         */
        private boolean mDownloadMode;

        BTDeviceHandler(BLEFragment fragment, String BTDeviceClassName, boolean downloadMode)
        {
            super(fragment, BTDeviceClassName);
            mIsAPPADMM = false;
            mModelID = 0;
            mDownloadMode = downloadMode;
        }

        public int getModelID()
        {
            return mModelID;
        }

        void getReadingContinuously()
        {
            // Leaving download mode here lets a later model message start readings again.
            mDownloadMode = false;
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_GET_READING_CONTINUOUSLY, getBTBundle());
        }

        void downloadDatalog(String recordingName)
        {
            mDownloadMode = true;
            Bundle bundle = getBTBundle();
            bundle.putString(APPADMMDevice.STR_RECORDING_NAME, recordingName);
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_GET_DATA_LOG, bundle);
        }
        void downloadAutoSave(String recordingName)
        {
            mDownloadMode = true;
            Bundle bundle = getBTBundle();
            bundle.putString(APPADMMDevice.STR_RECORDING_NAME, recordingName);
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_GET_AUTO_SAVE, bundle);
        }
        void stopDownloadRecording()
        {
            mDownloadMode = false;
            Bundle bundle = getBTBundle();
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_STOP_DOWNLOADING_RECORDING, bundle);
        }
        void stopGetReading()
        {
            Bundle bundle = getBTBundle();
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_STOP_READING_CONTINUOUSLY, bundle);
        }

        void startToRecordByApp(String recordingName)
        {
            Bundle bundle = getBTBundle();
            bundle.putString(APPADMMDevice.STR_RECORDING_NAME, recordingName);
            // Sends the record-every preference as it stood when recording started.
            bundle.putInt(APPADMMDevice.STR_RECORD_EVERY, mRecordEvery);
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_START_RECORD_BY_APP, bundle);
        }
        void stopRecordingByApp()
        {
            Bundle bundle = getBTBundle();
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_STOP_RECORDING_BY_APP, bundle);
        }
        void setBluetoothDeviceName(String deviceName)
        {
            setDeviceName(deviceName);
            Bundle bundle = getBTBundle();
            bundle.putString(APPADMMDevice.STR_BLUETOOTH_NAME, deviceName);
            fragment_BLE.sendServiceMessage(APPADMMDevice.MSG_SET_BLUETOOTH_NAME, bundle);
        }

        @Override
        public void handleMessageWithBuffer(android.os.Message msg)
        {
            // Gets the controller through the activity, so messages go to the current controller.
            // Some cases use this controller's own fields directly. Messages are dropped while no
            // activity or controller is available.
            Bundle bundle = msg.getData();
            MainActivity activity = (MainActivity)getBLEFragment().getActivity();
            if(activity != null) {
                Instrument_FragController controller = activity.getDMM_FragController();
                if (controller != null) {
                    switch (msg.what) {
                        case BTDevice.MSG_ON_DEVICE_CONNECTED: {
                            // On connect, an unknown address is stored as supported, the cached
                            // entry is created or marked supported, and a fragment is created if
                            // the address has none yet.
                            setDeviceConnected(true);
                            SQLiteDAO.Instrument[] instrument = mSQLiteDAO.getInstruments(getDeviceAddress());
                            if (instrument == null)
                                mSQLiteDAO.addInstrument(getDeviceAddress(), getDeviceName(), bundle.getInt(APPADMMDevice.STR_MODEL_ID), SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);

                            DeviceInformation device = findDeviceInformation(getDeviceAddress());
                            if(device == null)
                            {
                                device = new DeviceInformation(getDeviceName(), getDeviceAddress());
                                mLeDevices.add(device);
                            }
                            device.mState = DeviceInformation.STATE_SUPPORTED;

                            FragmentManager fm = mActivity.getFragmentManager();
                            DMMFragment frag = (DMMFragment) fm.findFragmentByTag(getDeviceAddress());
                            if (frag == null)
                                controller.NewDMMFragment(getDeviceAddress(), getDeviceName(), mDownloadMode);
                        }
                        break;

                        case BTDevice.MSG_ON_DEVICE_DISCONNECTED:
                        {
                            // On disconnect, the app recording for the device stops and its
                            // fragment is removed.
                            setDeviceConnected(false);
                            stopRecording(getDeviceAddress());
                            controller.RemoveDMMFragment(getDeviceAddress());
                        }
                        break;

                        case APPADMMDevice.MSG_ON_DMM_INFORMATION: // model identified
                            // Stores the model ID and shows it. Continuous reading starts only
                            // when no download was requested.
                            mIsAPPADMM = true;
                            mModelID = bundle.getInt(APPADMMDevice.STR_MODEL_ID);
                            controller.DMMFragment_SetModelID(getDeviceAddress(), mModelID);
                            if (!mDownloadMode)
                                getReadingContinuously();
                            break;

                        case APPADMMDevice.MSG_ON_DMM_READING:
                            controller.DMMFragment_SetReading(getDeviceAddress(), (ReadingInfo) bundle.getParcelable(APPADMMDevice.STR_MAIN_READING));
                            break;

                        case APPADMMDevice.MSG_ON_WRONG_DEVICE: // device not supported

                            // Marks the device not supported in the cache and in the database,
                            // inserting or updating the record, then disconnects it. Later scan
                            // results for the address are then kept out of the search list.
                            Toast.makeText(activity, activity.getString(R.string.this_device_is_not_supported), Toast.LENGTH_SHORT).show();

                            DeviceInformation device = findDeviceInformation(getDeviceAddress());
                            device.mState = DeviceInformation.STATE_NO_SUPPORT;

                            SQLiteDAO.Instrument[] instrument = mSQLiteDAO.getInstruments(getDeviceAddress());
                            if (instrument == null)
                                mSQLiteDAO.addInstrument(getDeviceAddress(), getDeviceName(), bundle.getInt(APPADMMDevice.STR_MODEL_ID), SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
                            else
                                mSQLiteDAO.updateInstrumentStatus(getDeviceAddress(), SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);

                            fragment_BLE.sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, getBTBundle());
                            break;

                        case APPADMMDevice.MSG_ON_DMM_NAME_CHANGED: // remove instrument
                            // The database record for the address is removed. The next connect
                            // message stores it again with the handler's name.
                            controller.removeInstrumentInformation(getDeviceAddress());
                            break;

                        case APPADMMDevice.MSG_ON_DMM_DATA_LOG:
                        case APPADMMDevice.MSG_ON_DMM_AUTO_SAVE: {
                            // Data-log and auto-save progress share one path. The last argument
                            // tells them apart for the message text.
                            controller.DMMFragment_SetDownloadProgress(getDeviceAddress(), bundle.getLong(APPADMMDevice.STR_RECORDING_ID), bundle.getInt(APPADMMDevice.STR_RECORDING_AMOUNT), bundle.getInt(APPADMMDevice.STR_RECORDING_COUNT), (msg.what == APPADMMDevice.MSG_ON_DMM_DATA_LOG));
                        }
                        break;

                        case APPADMMDevice.MSG_ON_DATA_LOG_ERROR:
                        case APPADMMDevice.MSG_ON_AUTO_SAVE_ERROR:
                        {
                            // Disconnection only shows a toast. No data resumes continuous reading
                            // and shows a toast. Any other code is ignored.
                            int error_code = bundle.getInt(APPADMMDevice.STR_ERROR_CODE);
                            switch (error_code) {
                                case APPADMMDevice.ERROR_CODE_DISCONNECTED:
                                    Toast.makeText(activity, activity.getString(R.string.the_instrument_disconnected), Toast.LENGTH_SHORT).show();
                                    break;
                                case APPADMMDevice.ERROR_CODE_NO_DATA:
                                    getReadingContinuously();
                                    Toast.makeText(activity, activity.getString(R.string.no_recording_download_process_is_terminated), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                        break;

                        case APPADMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP: // recording by app started
                            // Adds the address to the recording list the first time only, which
                            // starts the icon blinking.
                            controller.DMMFragment_OnRecordingByApp(getDeviceAddress(), bundle.getLong(APPADMMDevice.STR_RECORDING_ID));
                            break;

                        case APPADMMDevice.MSG_ON_STOP_RECORD_BY_APP:
                            controller.DMMFragment_OnStopRecordingByApp(getDeviceAddress());
                            break;

                        case APPADMMDevice.MSG_ON_DMM_HARMONICS:
                            controller.DMMFragment_SetHarmonics(getDeviceAddress(), bundle.getFloat(APPADMMDevice.STR_THD), bundle.getFloatArray(APPADMMDevice.STR_HARMONICS));
                            break;
                    }
                }
            }
        }

        /**
         * True once the model-information message has been received for this connection.
         */
        public boolean isAPPADMM()
        {
            return mIsAPPADMM;
        }
    }

}
