/*
 * Drives a Bluetooth LE multimeter over one custom GATT service. Notifications from the read
 * characteristic are fed into an APPAProtocol parser, and handleMessage turns client requests into
 * command writes on the write characteristic. Commands go out one at a time: each write is gated
 * on the protocol's waiting-for-response flag and starts a short countdown that isResponseTimeout
 * consumes. Each parsed reply either goes back to the client as a bundle message or advances one
 * of three jobs: live polling, downloading the meter's data log or auto-save memory into an SQLite
 * record through a ReadingReceiver, and app recording that stores the latest reading on a timer.
 * Downloads and app recordings share the record id, record name and notification fields, so
 * starting a download stops an app recording, and an app recording won't start during a download.
 */
package com.sylavo.app.appaconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceCallback;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver;
import com.sylavo.lib.protocol.DataLogReceiver;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.ReadingReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Overrides the BTDevice connection, GATT callback, message and background hooks, and reports
 * every result to the client through sendMessage.
 */
public class APPADMMDevice extends BTDevice {

    private static final String TAG = APPADMMDevice.class.getSimpleName();

    /**
     * Bundle keys for messages in both directions: requests carry names and intervals, and replies
     * carry model data, readings, recording progress and error codes.
     */
    public static final String STR_MODEL_NAME = "ModelName";
    public static final String STR_MODEL_ID = "ModelID";
    public static final String STR_SERIAL_NUMBER = "Serial";
    public static final String STR_FIRMWARE_REVISION = "FirmwareRevision";
    public static final String STR_MAIN_READING = "MainReading";
    public static final String STR_MAIN_UNIT = "MainUnit";
    public static final String STR_SUB_READING = "SubReading";
    public static final String STR_SUB_UNIT = "SubUnit";
    public static final String STR_FUNCTION = "Function";
    public static final String STR_RANGE = "Range";
    public static final String STR_ERROR_CODE = "ErrorCode";
    public static final String STR_BYTE_ARRAY = "ByteArray";
    public static final String STR_BLUETOOTH_NAME = "BluetoothName";
    public static final String STR_RECORDING_NAME = "RecordName";
    public static final String STR_DATALOG_RATE = "DataLogRate";
    public static final String STR_RECORD_EVERY = "RecordEvery";
    public static final String STR_RECORDING_ID = "RecordingID";
    public static final String STR_RECORDING_AMOUNT = "RecordingAmount";
    public static final String STR_RECORDING_COUNT = "RecordingCount";
    public static final String STR_HARMONICS = "Harmonics";
    public static final String STR_THD = "THD";

    /**
     * The meter must expose this service with both characteristics. onGattServicesDiscovered
     * reports MSG_ON_WRONG_DEVICE when any of the three is missing.
     */
    public static final UUID UUID_CUSTOM_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");


    /**
     * Client requests. Each of these ten codes has its own case in handleMessage.
     */
    public static final int MSG_GET_DMM_INFORMATION = 0x3001;//12289
    public static final int MSG_GET_READING = 0x3002;//12290
    public static final int MSG_GET_READING_CONTINUOUSLY = 0x3003;//12291
    public static final int MSG_STOP_READING_CONTINUOUSLY = 0x3004;//12292
    public static final int MSG_GET_DATA_LOG = 0x3005;//12293
    public static final int MSG_GET_AUTO_SAVE = 0x3006;//12294
    public static final int MSG_STOP_DOWNLOADING_RECORDING = 0x3007;//12295
    public static final int MSG_SET_BLUETOOTH_NAME = 0x3008;//12296
    public static final int MSG_START_RECORD_BY_APP = 0x3009;//12297
    public static final int MSG_STOP_RECORDING_BY_APP = 0x300A;//12298

    /**
     * Replies to the client. Most carry a bundle built from the keys above, but
     * MSG_ON_WRONG_DEVICE and MSG_ON_DMM_NAME_CHANGED are sent without data.
     */
    public static final int MSG_ON_DMM_INFORMATION = 0x4001;//16385
    public static final int MSG_ON_DMM_READING = 0x4002;//16386
    public static final int MSG_ON_WRONG_DEVICE = 0x4003;//16387
    public static final int MSG_ON_DMM_NAME_CHANGED = 0x4004;//16388
    public static final int MSG_ON_DMM_DATA_LOG = 0x4005;//16389
    public static final int MSG_ON_DATA_LOG_ERROR = 0x4006;//16390
    public static final int MSG_ON_DMM_AUTO_SAVE = 0x4007;//16391
    public static final int MSG_ON_AUTO_SAVE_ERROR = 0x4008;//16392
    public static final int MSG_ON_RECORDING_NEW_READING_BY_APP = 0x4009;//16393
    public static final int MSG_ON_STOP_RECORD_BY_APP = 0x400A;//16394
    public static final int MSG_ON_DMM_HARMONICS = 0x400B;//16395


    /**
     * Values placed under STR_ERROR_CODE by sendDownloadErrorMessage: the link dropped
     * mid-download, or the meter's memory held no readings.
     */
    public static final int ERROR_CODE_DISCONNECTED = 0x9001;
    public static final int ERROR_CODE_NO_DATA = 0x9002;

    /**
     * Non-null only while a download is running. Its presence alone makes isDownloadRecords true.
     * It is cleared when the transfer completes or finds no data, on disconnect, on cancel, and
     * when a live reading is requested.
     */
    private ReadingReceiver mReadingReceiver;
    private static final int DEFAULT_RESPONSE_TIMEOUT = 2;
    /**
     * Countdown that every command write restarts at DEFAULT_RESPONSE_TIMEOUT. A reply does not
     * reset it; only isResponseTimeout lowers it.
     */
    private int mWaitingResponse = 0;
    /**
     * Becomes true once the meter confirms that read notifications are enabled, and false on
     * disconnect. Reading, harmonics and download commands are not written while it is false, and
     * download requests made before then stay pending.
     */
    private boolean mTransmissionAvailable = false;
    private APPAProtocol mProtocol = new APPAProtocol();
    /**
     * Set from startWriteBluetoothName until the next characteristic write completes. While set,
     * the notification-disabled descriptor callback writes the name.
     */
    private boolean bIsSettingBluetoothName = false;
    /**
     * Live polling flag. While it is set, each reading reply triggers the next reading or
     * harmonics request.
     */
    private boolean bGetReadingContinuously = false;

    // Download records notification
    private Notification mDownloadNotification = null;
    /**
     * One builder shared by whichever notification is current, download or app recording.
     * startDownloadReading nulls it so each download starts a fresh notification.
     */
    private Notification.Builder mNotificationBuilder =  null;
    /**
     * Holds the current record id cast to int. It serves as both the notification id and the
     * PendingIntent request code, so each record gets its own notification.
     */
    private int mNotificationID = 0;
    /**
     * Mark a download that was requested but has not started yet. startDownloadReading clears both
     * flags once the receiver is ready.
     */
    private boolean mDataLogDownloadPending = false;
    private boolean mAutoSaveDownloadPending = false;
    /**
     * Database id of the record filled by the current download or app recording, or -1 when there
     * is none. createNewRecord also returns -1 on failure.
     */
    private long mRecordsListID = -1;
    private String mRecordsListName;
    private SQLiteDAO mSQLiteDAO = null;

    /**
     * Milliseconds between stored readings while app recording. startToRecord sets it to the
     * requested seconds times 1000.
     */
    private int mRecordByAppInterval = 1;
    /**
     * Created with the looper of the thread that constructs this device, so the recording runnable
     * runs on that thread. A non-null mRecordByAppRunnable means a recording is active.
     */
    private Handler mRecordByAppHandler = new Handler();
    private Runnable mRecordByAppRunnable;

    /**
     * Two-byte prefix that startWriteBluetoothName places before the name bytes.
     */
    private static final byte[] BLE_SET_BLUETOOTH_NAME_CMD = {(byte)0x87, (byte)0x00};
    private byte[] mSettingNameCmd;

    /**
     * Both stay null until service discovery finds them and notification setup succeeds. The
     * information, reading, harmonics and download writers check the write characteristic before
     * use.
     */
    BluetoothGattCharacteristic customReadCharacteristic;
    BluetoothGattCharacteristic customWriteCharacteristic;

    @Override
    public boolean connectBTDevice(Context context, BluetoothDevice device, Messenger targetMessenger,
                                   BTDeviceCallback callback) {

        // The DAO is created before the base connect runs, so the later callbacks that create,
        // fill or remove records find it in place.
        mSQLiteDAO = new SQLiteDAO(context);
        return super.connectBTDevice(context, device, targetMessenger, callback);
    }

    /**
     * Tears down every job when the link drops. An unfinished download is reported as an error and
     * gets a finished notification, and a download with no readings also loses its record. Then
     * app recording stops, live polling ends, and the protocol parser is reset so a later
     * connection starts from an empty buffer.
     */
    @Override
    protected void onGattDisconnected() {
        if ( mReadingReceiver != null ) {
            if ( !mReadingReceiver.isTransmissionCompleted() ) {
                // No data, remove it
                if ( mReadingReceiver.getReadingCount() == 0 )
                    mSQLiteDAO.removeRecord(mRecordsListID);
                // Both calls run while mReadingReceiver is still set, because they read its
                // counts. With a non-zero amount and an incomplete transfer, the notification
                // shows the disconnected text.
                createDownloadNotification(true);
                sendDownloadErrorMessage(ERROR_CODE_DISCONNECTED);
            }
            mReadingReceiver = null;
        }

        // stopRecording must run before mRecordsListID is cleared, because it sends that id in
        // MSG_ON_STOP_RECORD_BY_APP.
        stopRecording();

        mTransmissionAvailable = false;
        bGetReadingContinuously = false;

        mRecordsListID = -1;
        mProtocol.reset();
        super.onGattDisconnected();
    }

    @Override
    protected void onGattServicesDiscovered() {
        // A missing service, a missing characteristic, or a failed notification request all lead
        // to MSG_ON_WRONG_DEVICE with the characteristic fields left null.
        BluetoothGattService service = getBluetoothGatt().getService(UUID_CUSTOM_SERVICE);
        if (service != null) {
            customReadCharacteristic = service.getCharacteristic(UUID_CUSTOM_READ_CHARACTERISTIC);
            customWriteCharacteristic = service.getCharacteristic(UUID_CUSTOM_WRITE_CHARACTERISTIC);

            if (customReadCharacteristic != null && customWriteCharacteristic != null) {
                // setCharacteristicNotification only sends the request. Confirmation arrives later
                // in onGattDescriptorWrite, which is where transmission is opened.
                setDiscoveredServiceFlag(true);
                // Enabling Notification for Read Characteristic.
                if (!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
                    customReadCharacteristic = null;
                    customWriteCharacteristic = null;
                    sendMessage(MSG_ON_WRONG_DEVICE);
                }
            } else {
                customReadCharacteristic = null;
                customWriteCharacteristic = null;
                sendMessage(MSG_ON_WRONG_DEVICE);
            }
        } else {
            // Wrong Device.
            sendMessage(MSG_ON_WRONG_DEVICE);
        }
    }

    @Override
    protected void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Reads and notifications are parsed by the same routine, so partial frames from either
        // one accumulate in the same protocol buffer.
        processCharacteristic(characteristic);

        super.onGattCharacteristicRead(characteristic);
    }

    @Override
    protected void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        processCharacteristic(characteristic);

        super.onGattCharacteristicRead(characteristic);
    }

    @Override
    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {

        // Any write completing while a rename is in progress is taken as the name write. That ends
        // the rename and informs the client.
        if ( bIsSettingBluetoothName == true ) {
            endWriteBluetoothName();
        }

        super.onGattCharacteristicWrite(characteristic);
    }

    @Override
    protected void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        // Only descriptor writes on the read characteristic matter here. Enabling opens
        // transmission and sends the information request. In download mode, the reply to that
        // request also starts any download that was waiting.
        if ( descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC) ) {
            if ( descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ) {
                mTransmissionAvailable = true;

                writeDmmInformationCMD();

            } else if ( descriptor.getValue().equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) ) {
                // Disabling notifications is the first step of a rename. The name command is
                // written only after the meter confirms that step.
                if ( bIsSettingBluetoothName == true )
                    writeBluetoothName();
            }
        }
    }

    /**
     * Counts down once per call. After a write sets the counter to 2, the first call returns false
     * and lowers it to 1, and the second call returns true and lowers it to 0. Further calls
     * return false until the next write.
     */
    @Override
    public boolean isResponseTimeout() {
        if ( mWaitingResponse != 0 ) {
            mWaitingResponse--;
            if ( mWaitingResponse == 0 ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBackgroundDevice() {
        // The device stays in the background while a download is pending or running, or while an
        // app recording is active, in addition to the base class's own conditions.
        return super.isBackgroundDevice() || isDownloadRecords() || isRecordingByApp();
    }

    private boolean isDownloadRecords() {
        // True from the moment a download is requested until its receiver is dropped, because the
        // pending flags hand over to mReadingReceiver inside startDownloadReading.
        return mDataLogDownloadPending || mAutoSaveDownloadPending || mReadingReceiver != null;
    }

    private void sendMessage_OnDMMInformation(Bundle bundle) {
        // Adds the model data from the latest parsed information reply to the caller's bundle,
        // which may already hold other keys.
        bundle.putString(STR_MODEL_NAME, mProtocol.getModelName());
        bundle.putString(STR_SERIAL_NUMBER, mProtocol.getSerialNumber());
        bundle.putString(STR_FIRMWARE_REVISION, mProtocol.getFirmwareRevision());
        bundle.putInt(STR_MODEL_ID, mProtocol.getModelID());

        sendMessage(MSG_ON_DMM_INFORMATION, bundle);
    }

    /**
     * Every chunk from the read characteristic is first forwarded raw and then appended to the
     * protocol buffer. Only a complete frame moves on to dispatch by control code, using one of
     * two tables chosen by whether a download is pending or running.
     */
    private void processCharacteristic(BluetoothGattCharacteristic characteristic) {
        Bundle bundle = new Bundle();
        int result;

        if ( characteristic.getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC) ) {
            byte[] byteData = characteristic.getValue();

            // Forward the raw characteristic data
            bundle.putByteArray(STR_BYTE_ARRAY, characteristic.getValue());
            // Raw bytes go out before parsing, so the client sees every chunk even when the frame
            // is not yet complete.
            sendMessage(MSG_ON_CHARACTERISTIC_READ, bundle);

            mProtocol.pushDataToReceivingBuffer(byteData);
            result = mProtocol.analyzeReceivingBuffer();

            // Only STATUS_RECEIVED and STATUS_GET_EXTRA_DATA lead to dispatch. Bytes from other
            // results stay with the protocol and are not acted on here.
            if ( result == APPAProtocol.STATUS_RECEIVED || result == APPAProtocol.STATUS_GET_EXTRA_DATA ) {

                // During a download only information, reading and EEPROM replies are acted on, and
                // harmonics replies are ignored. This keeps live polling from interleaving with
                // the block requests.
                if ( isDownloadRecords() ) {
                    // Processing download process

                    switch ( mProtocol.getLastControlCode() ) {
                        case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION:
                            // There is no break here, so an information reply continues into the
                            // reading case. The reply to the first command after notifications are
                            // enabled therefore starts a pending download.
                            sendMessage_OnDMMInformation(bundle);
                        case APPAProtocol.APPACMD_CONTROL_CODE_READING:
                            if ( mDataLogDownloadPending || mAutoSaveDownloadPending ) {
                                // Any data log or auto-save request still pending is started here.
                                // startDownloadReading itself checks the pending flags again.
                                startDownloadReading();
                            }
                            break;
                        case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM:
                            // Each EEPROM block reply is stored by processReadEEPROMCMD, which
                            // also requests the next block.
                            processReadEEPROMCMD();
                            break;
                    }

                } else {
                    // Normal Process

                    switch ( mProtocol.getLastControlCode() ) {
                        case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION:
                            sendMessage_OnDMMInformation(bundle);
                            break;
                        case APPAProtocol.APPACMD_CONTROL_CODE_READING:
                            bundle.putParcelable(STR_MAIN_READING, mProtocol.getMainReadingInfo());
                            bundle.putParcelable(STR_SUB_READING, mProtocol.getSubReadingInfo());

                            // The next live request is chosen from this reply: when the main
                            // reading is a harmonics function, the loop switches to harmonics
                            // requests.
                            if (bGetReadingContinuously) {
                                ReadingInfo info = mProtocol.getMainReadingInfo();
                                if ( info.isHarmonicsFunc() ) {
                                    writeHarmonicsCMD();
                                } else
                                    writeReadingCMD();
                            }

                            sendMessage(MSG_ON_DMM_READING, bundle);
                            break;
                        case APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS:
                            float thd = mProtocol.getTHD();
                            float[] harmonics = mProtocol.getHarmonics();
                            // A THD of -1 or a null array sends nothing to the client and falls
                            // back to reading requests if live polling is on. A usable reply is
                            // sent and requests the next harmonics block whether or not polling is
                            // on.
                            if ( thd != -1 && harmonics != null ) {
                                bundle.putFloat(STR_THD, thd);
                                bundle.putFloatArray(STR_HARMONICS, harmonics);
                                sendMessage(MSG_ON_DMM_HARMONICS, bundle);

                                writeHarmonicsCMD();
                            } else if ( bGetReadingContinuously ) {
                                writeReadingCMD();
                            }
                            break;
                        case APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS_ERROR:
                            // A harmonics error always switches back to reading requests.
                            writeReadingCMD();
                            break;
                        case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM:
                            // An EEPROM reply outside a download only resumes live polling when it
                            // is on.
                            if (bGetReadingContinuously) {
                                writeReadingCMD();
                            }
                            break;

                    }
                }
            }

        }
    }

    /**
     * Handles one EEPROM reply during a download. The receiver parses the buffer, new readings are
     * appended to the record, the client gets progress, and the notification is updated. Then
     * either the next block is requested or the download ends. It does nothing when no receiver
     * exists.
     */
    private void processReadEEPROMCMD() {
        if ( mReadingReceiver != null ) {
            int size;

            mReadingReceiver.processEEPROMBuffer();
            size = mReadingReceiver.getReadingAmount();

            // A zero amount after parsing ends the download with ERROR_CODE_NO_DATA. The
            // notification and the error are produced while the receiver still exists, because
            // both read its counts. After that the receiver and its empty record are removed.
            if ( size == 0 ) {
                // No data, stop download
                createDownloadNotification(true);
                sendDownloadErrorMessage(ERROR_CODE_NO_DATA);

                mReadingReceiver = null;
                mSQLiteDAO.removeRecord(mRecordsListID);
                mRecordsListID = -1;

                // Disconnect if instrument is not in connected status
                if ( mMessenger == null )
                    disconnectBTDevice();

                return;
            } else {
                ArrayList<ReadingInfo> infos = mReadingReceiver.getReadings();

                // When a batch has no readings and the receiver is a data log, the log's rate is
                // stored as the record's time offset. An empty auto-save batch stores nothing.
                if ( infos.size() == 0 ) {
                    if ( mReadingReceiver instanceof DataLogReceiver ) {
                        DataLogReceiver receiver = (DataLogReceiver)mReadingReceiver;
                        mSQLiteDAO.updateRecordTimeOffset(mRecordsListID,
                                receiver.getDataLogRate());
                    }
                } else
                    mSQLiteDAO.attachRecordReading(mRecordsListID, infos);

                // Progress for the client. For example, amount 120 and count 40 means 40 of the
                // 120 stored readings have been received so far.
                Bundle bundle = new Bundle();
                bundle.putLong(STR_RECORDING_ID, mRecordsListID);
                bundle.putInt(STR_RECORDING_AMOUNT, mReadingReceiver.getReadingAmount());
                bundle.putInt(STR_RECORDING_COUNT, mReadingReceiver.getReadingCount());

                if ( mReadingReceiver instanceof DataLogReceiver ) {
                    bundle.putInt(STR_DATALOG_RATE, ((DataLogReceiver) mReadingReceiver).getDataLogRate());
                    sendMessage(MSG_ON_DMM_DATA_LOG, bundle);

                } else if ( mReadingReceiver instanceof AutoSaveReceiver ) {
                    sendMessage(MSG_ON_DMM_AUTO_SAVE, bundle);

                }

                // Passing the receiver's completion state either refreshes the progress bar or
                // switches the notification to its finished form.
                createDownloadNotification(mReadingReceiver.isTransmissionCompleted());
            }

            // Once the receiver is cleared, isBackgroundDevice can only be true through the base
            // class or a newly pending download. In that case the link is closed after the
            // transfer.
            if ( mReadingReceiver.isTransmissionCompleted() ) {
                mReadingReceiver = null;

                if (isBackgroundDevice() == true)
                    disconnectBTDevice();
            } else
                writeReadingReceivingCMD();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();

        // Each client request maps onto one of the command writers or job starters below. Requests
        // arrive from the bound client or from notification actions sent through the service.
        switch ( msg.what ) {
            case MSG_GET_DMM_INFORMATION:
                writeDmmInformationCMD();
                break;
            case MSG_GET_READING:
                // Asking for a live reading abandons any download receiver. The record and its
                // notification stay as they are.
                if ( mReadingReceiver != null )
                    mReadingReceiver = null;
                writeReadingCMD();
                break;
            case MSG_GET_READING_CONTINUOUSLY:
                if ( mReadingReceiver != null ) {
                    mReadingReceiver = null;
                }
                // Only the first request is written here. processCharacteristic keeps the loop
                // going from each reply until the flag is cleared.
                bGetReadingContinuously = true;

                writeReadingCMD();
                break;
            case MSG_STOP_READING_CONTINUOUSLY:
                bGetReadingContinuously = false;
                break;
            case MSG_GET_DATA_LOG:
                startDownloadDataLog(bundle.getString(STR_RECORDING_NAME));
                break;
            case MSG_GET_AUTO_SAVE:
                startDownloadAutoSave(bundle.getString(STR_RECORDING_NAME));
                break;
            case MSG_STOP_DOWNLOADING_RECORDING:
                // Cancel from the download notification drops the receiver, removes that
                // notification and switches to live polling. The partial record is kept.
                mReadingReceiver = null;
                bGetReadingContinuously = true;

                NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(mNotificationID);

                writeReadingCMD();
                break;
            case MSG_SET_BLUETOOTH_NAME:
                startWriteBluetoothName(bundle.getString(APPADMMDevice.STR_BLUETOOTH_NAME));
                break;
            case MSG_START_RECORD_BY_APP:
                startToRecord(bundle.getString(APPADMMDevice.STR_RECORDING_NAME),
                        bundle.getInt(APPADMMDevice.STR_RECORD_EVERY));
                break;
            case MSG_STOP_RECORDING_BY_APP:
                stopRecording();
                break;
        }
    }

    @Override
    public void disconnectBTDevice() {
        // A download still pending has no receiver, record or notification to finish yet.
        if ( mReadingReceiver != null )
            createDownloadNotification(true);

        super.disconnectBTDevice();
    }

    /**
     * Unlike the other writers, this one does not require mTransmissionAvailable. It writes
     * nothing while a reply is awaited.
     */
    private void writeDmmInformationCMD() {
        if (customWriteCharacteristic != null) {
            if ( mProtocol.isWaitingForResponse() == false ) {
                customWriteCharacteristic.setValue(APPAProtocol.getReadInformationCMD());
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

                mProtocol.setWaitingForResponse(true);
                mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
            }
        }
    }

    /**
     * The writers share one pattern: skip while a reply is awaited, otherwise write, mark the
     * protocol as waiting, and restart the countdown. The boolean tells the caller whether
     * anything was written.
     */
    private boolean writeReadingCMD() {
        boolean bSend = false;

        if ( customWriteCharacteristic != null && mTransmissionAvailable == true ) {
            if ( mProtocol.isWaitingForResponse() == false ) {
                customWriteCharacteristic.setValue(APPAProtocol.getReadReadingCMD());
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

                mProtocol.setWaitingForResponse(true);
                mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
                bSend = true;
            }
        }
        return bSend;
    }

    private boolean writeHarmonicsCMD() {
        boolean bSend = false;

        if ( customWriteCharacteristic != null && mTransmissionAvailable == true ) {
            if ( mProtocol.isWaitingForResponse() == false ) {
                customWriteCharacteristic.setValue(APPAProtocol.getReadHarmonicsCMD());
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

                mProtocol.setWaitingForResponse(true);
                mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
                bSend = true;
            }
        }
        return bSend;
    }

    /**
     * Asks the receiver for its next download command. A null command writes nothing and returns
     * false.
     */
    private boolean writeReadingReceivingCMD() {
        boolean bSend = false;

        if ( customWriteCharacteristic != null && mReadingReceiver != null && mTransmissionAvailable == true ) {
            if ( mProtocol.isWaitingForResponse() == false ) {
                byte[] byteData = mReadingReceiver.getProtocolCMD();

                if ( byteData != null ) {
                    customWriteCharacteristic.setValue(byteData);
                    mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

                    mProtocol.setWaitingForResponse(true);
                    mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
                    bSend = true;
                }
            }
        }
        return bSend;
    }

    /**
     * Renaming happens in three steps. Here notifications are disabled and the command is built.
     * onGattDescriptorWrite writes it once the disable is confirmed, and onGattCharacteristicWrite
     * reports completion. Nothing happens when the read characteristic is null.
     */
    private void startWriteBluetoothName(String name) {
        if (customReadCharacteristic != null) {
            bIsSettingBluetoothName = true;

            // Stop Read Characteristic notification
            if ( setCharacteristicNotification(UUID_CUSTOM_SERVICE,
                    UUID_CUSTOM_READ_CHARACTERISTIC, false) ) {
                Log.i(TAG, "Set Characteristic Notification disabled successfully.");
            }

            // Command length is the prefix plus one byte per char. For example, a five-char name
            // gives a seven-byte command.
            mSettingNameCmd = new byte[BLE_SET_BLUETOOTH_NAME_CMD.length + name.length()];
            mSettingNameCmd[0] = BLE_SET_BLUETOOTH_NAME_CMD[0];
            mSettingNameCmd[1] = BLE_SET_BLUETOOTH_NAME_CMD[1];
            for (int i=0; i<name.length(); i++) {
                // Each char is narrowed to byte, keeping only its low 8 bits.
                mSettingNameCmd[BLE_SET_BLUETOOTH_NAME_CMD.length+i] = (byte)name.charAt(i);
            }
        }
    }

    private void writeBluetoothName() {
        // Null until a rename has been started, in which case nothing is written.
        if ( mSettingNameCmd != null ) {
            customWriteCharacteristic.setValue(mSettingNameCmd);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);

            Log.i(TAG, "Set Bluetooth Name...");
        }
    }

    private void endWriteBluetoothName() {
        bIsSettingBluetoothName = false;

        sendMessage(MSG_ON_DMM_NAME_CHANGED, null);
    }

    /**
     * Records the name, using "NoName" for null or empty, stops live polling and marks the data
     * log as pending. The download starts now if notifications are active; otherwise it starts
     * when the information reply arrives after they are enabled.
     */
    private void startDownloadDataLog(String listName) {
        if ( listName == null || listName.equals("") )
            mRecordsListName =  "NoName";
        else
            mRecordsListName = listName;

        bGetReadingContinuously = false;
        mDataLogDownloadPending = true;

        if ( mTransmissionAvailable == true ) {
            startDownloadReading();
        } else {
            Log.i(TAG, "Data Log download is pending....");
        }
    }

    /**
     * Same flow as startDownloadDataLog, but for the auto-save memory.
     */
    private void startDownloadAutoSave(String listName) {
        if ( listName == null || listName.equals("") )
            mRecordsListName =  "NoName";
        else
            mRecordsListName = listName;

        bGetReadingContinuously = false;
        mAutoSaveDownloadPending = true;

        if ( mTransmissionAvailable == true ) {
            startDownloadReading();
        } else {
            Log.i(TAG, "Auto Save download is pending....");
        }
    }

    /**
     * Runs only when a download is pending and no reply is outstanding. A request made while a
     * command is in flight waits for a later information or reading reply to retry it.
     */
    private void startDownloadReading() {
        if ( (mDataLogDownloadPending || mAutoSaveDownloadPending) &&
                mProtocol.isWaitingForResponse() == false ) {

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT,
                    SystemReference.SQLITE_DATE_LOCALE);
            int sampleMode = SQLiteDAO.LIST_TYPE_APP_RECORDED;
            // The sample mode is the record's list type. If both flags are set, the data log wins.
            if ( mDataLogDownloadPending )
                sampleMode = SQLiteDAO.LIST_TYPE_DMM_DATA_LOG;
            else if ( mAutoSaveDownloadPending )
                sampleMode = SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE;

            // Live polling and app recording stop while the instrument memory is downloaded. The
            // recording is stopped before the new record takes over mRecordsListID.
            stopRecording();

            // record id for sqlite database
            mRecordsListID = mSQLiteDAO.createNewRecord(mRecordsListName,
                    sampleMode,
                    0,
                    sdf.format(c.getTime()) );

            // On failure MSG_ON_DATA_LOG_ERROR is sent and the pending flags stay set, so the next
            // information or reading reply tries again.
            if ( mRecordsListID == -1 ) {
                sendMessage(MSG_ON_DATA_LOG_ERROR);
            } else {
                // notification id  == records id
                mNotificationID = (int)mRecordsListID;
                // Each download's notification starts from a new builder.
                mNotificationBuilder = null;
                // The first notification may be posted before any receiver exists. The title then
                // comes from the pending flags and no count line is shown.
                createDownloadNotification(false);

                bGetReadingContinuously = false;

                // Old receiver is finished, or first time create receiver
                if ( mReadingReceiver == null ) {

                    if ( mDataLogDownloadPending )
                        mReadingReceiver = DataLogReceiver.newInstance(mProtocol);
                    else if ( mAutoSaveDownloadPending )
                        mReadingReceiver = AutoSaveReceiver.newInstance(mProtocol);
                }
                // prepareReceiveEEPROM runs on both new and reused receivers before the first
                // block command is requested.
                mReadingReceiver.prepareReceiveEEPROM();

                // The flags are cleared only after the receiver exists. From here on,
                // isDownloadRecords stays true through mReadingReceiver alone.
                mDataLogDownloadPending = false;
                mAutoSaveDownloadPending = false;

                writeReadingReceivingCMD();

                Log.i(TAG, "Start download reading....");
            }
        }
    }

    /**
     * Builds and posts the download notification under mNotificationID. A new builder is made on
     * first use and whenever the download finishes. The in-progress form carries a Cancel action,
     * and the finished form opens the main activity with text picked from the receiver's state.
     * Callers pass true only while mReadingReceiver is non-null, because the finished branch reads
     * its counts.
     */
    private void createDownloadNotification(boolean bFinish) {

        if ( mNotificationBuilder == null || bFinish == true ) {
            // Create notification for downloading
            mNotificationBuilder =  new Notification.Builder(mContext);

            String contentTitle = "";
            // The pending flags are checked as well as the receiver type, because the first
            // notification is built before the receiver exists.
            if ( mDataLogDownloadPending || (mReadingReceiver instanceof DataLogReceiver) )
                contentTitle = mContext.getString(R.string.downloading_data_log);
            // As for the sample mode and the receiver, the data log wins when both match.
            else if ( mAutoSaveDownloadPending || (mReadingReceiver instanceof AutoSaveReceiver) )
                contentTitle = mContext.getString(R.string.downloading_auto_save);

            // Notification Icon
            mNotificationBuilder.setContentTitle(contentTitle + " - " + mRecordsListName)
                    .setSmallIcon(R.drawable.app_icon)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(false);

            // Binding BLE service for stop downloading function
            if ( bFinish == false ) {
                // Add CANCEL button for stopping download process
                String bleDeviceAddress = mBluetoothGatt.getDevice().getAddress();

                // The stop request travels as a Message inside the service intent. The device
                // address is carried both in that message's bundle and as an intent extra.
                Message msg = Message.obtain(null, MSG_STOP_DOWNLOADING_RECORDING, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, bleDeviceAddress);
                msg.setData(bundle);

                Intent resultIntent = new Intent(mContext, BLEService.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.putExtra(BLEService.EXTRA_DEVICE_ADDRESS, bleDeviceAddress);
                resultIntent.putExtra(BLEService.EXTRA_MESSAGE, msg);

                // Using mNotificationID as the request code with FLAG_UPDATE_CURRENT gives one
                // PendingIntent per record and refreshes its extras on each rebuild.
                PendingIntent resultPendingIntent = PendingIntent.getService(mContext, mNotificationID, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT );

                mNotificationBuilder.addAction(
                        android.R.drawable.ic_notification_clear_all,
                        mContext.getString(android.R.string.cancel),
                        resultPendingIntent
                    );
            }
        }

        if ( bFinish == true ) {
            // For example, count 120 of amount 120 shows "120 / 120" with the completion text, a
            // full progress bar and auto-cancel.
            if ( mReadingReceiver.isTransmissionCompleted() ) {
                mNotificationBuilder.setContentText(Integer.toString(mReadingReceiver.getReadingCount()) +
                    " / " + Integer.toString(mReadingReceiver.getReadingAmount()) +
                    "  " + mContext.getString(R.string.download_completely))
                    .setAutoCancel(true);

                // Add start main activity
                Intent resultIntent = new Intent(mContext, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT );
                mNotificationBuilder.setContentIntent(resultPendingIntent);

                mNotificationBuilder.setProgress( mReadingReceiver.getReadingAmount(),
                        mReadingReceiver.getReadingCount(), false );

            } else if ( mReadingReceiver.getReadingAmount() == 0 ){
                mNotificationBuilder.setProgress( 0,
                        0, true )
                        .setContentText(Integer.toString(mReadingReceiver.getReadingCount()) +
                                " / " + Integer.toString(mReadingReceiver.getReadingAmount()) +
                                "  " + mContext.getString(R.string.no_recording_download_process_is_terminated))
                        .setAutoCancel(true);

                // Add start main activity
                Intent resultIntent = new Intent(mContext, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT );
                mNotificationBuilder.setContentIntent(resultPendingIntent);

            } else {
                // Any other unfinished state is treated as a disconnect. For example, 45 of 120
                // shows "45 / 120" with the disconnected text.
                mNotificationBuilder.setProgress( 0,
                        0, true )
                        .setContentText(Integer.toString(mReadingReceiver.getReadingCount()) +
                                " / " + Integer.toString(mReadingReceiver.getReadingAmount()) +
                                "  " + mContext.getString(R.string.the_instrument_disconnected))
                        .setAutoCancel(true);

                // Add start main activity
                Intent resultIntent = new Intent(mContext, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT );
                mNotificationBuilder.setContentIntent(resultPendingIntent);
            }

        } else if ( mReadingReceiver != null ) {
            // While running, 30 of 120 shows "30 / 120" with the bar at 30 of 120.
            mNotificationBuilder.setContentText(Integer.toString(mReadingReceiver.getReadingCount()) +
                    " / " + Integer.toString(mReadingReceiver.getReadingAmount()));

            mNotificationBuilder.setProgress( mReadingReceiver.getReadingAmount(),
                    mReadingReceiver.getReadingCount(), false );

        }

        // Posting with the same id replaces the earlier notification for this record.
        mDownloadNotification = mNotificationBuilder.build();

        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(mNotificationID, mDownloadNotification);
    }

    /**
     * Picks the error message by receiver type: a data log receiver gives MSG_ON_DATA_LOG_ERROR
     * and any other gives MSG_ON_AUTO_SAVE_ERROR. Nothing is sent without a receiver.
     */
    private void sendDownloadErrorMessage(int error_code) {

        if ( mReadingReceiver != null ) {
            int error_msg = MSG_ON_AUTO_SAVE_ERROR;

            if ( mReadingReceiver instanceof DataLogReceiver )
                error_msg = MSG_ON_DATA_LOG_ERROR;

            Bundle bundle = new Bundle();
            bundle.putLong(STR_RECORDING_ID, mRecordsListID);
            bundle.putInt(STR_RECORDING_AMOUNT, mReadingReceiver.getReadingAmount());
            bundle.putInt(STR_RECORDING_COUNT, mReadingReceiver.getReadingCount());
            bundle.putInt(STR_ERROR_CODE, error_code);

            sendMessage(error_msg, bundle);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Recording readings by APP
    private boolean isRecordingByApp() {
        return mRecordByAppRunnable != null;
    }

    /**
     * Replaces the shared builder with a recording notification. Tapping it opens the main
     * activity, and Cancel sends MSG_STOP_RECORDING_BY_APP to the service. The result is kept in
     * mDownloadNotification so each recording tick can repost it.
     */
    private void createRecordByAppNotification() {
        // Create notification for recording
        mNotificationBuilder =  new Notification.Builder(mContext);

        String contentTitle = mContext.getString(R.string.recording_readings);

        mNotificationBuilder.setContentTitle(contentTitle + " - " + mRecordsListName)
                .setSmallIcon(R.drawable.app_icon)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(false);

        // Add start main activity
        Intent resultIntent2 = new Intent(mContext, MainActivity.class);
        resultIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent2 = PendingIntent.getActivity(mContext, mNotificationID, resultIntent2,
                PendingIntent.FLAG_UPDATE_CURRENT );
        mNotificationBuilder.setContentIntent(resultPendingIntent2);

        String bleDeviceAddress = mBluetoothGatt.getDevice().getAddress();
        // Packed like the download Cancel action: a Message with the device address, wrapped in a
        // service intent.
        Message msg = Message.obtain(null, MSG_STOP_RECORDING_BY_APP, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, bleDeviceAddress);
        msg.setData(bundle);

        Intent resultIntent = new Intent(mContext, BLEService.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra(BLEService.EXTRA_DEVICE_ADDRESS, bleDeviceAddress);
        resultIntent.putExtra(BLEService.EXTRA_MESSAGE, msg);

        PendingIntent resultPendingIntent = PendingIntent.getService(mContext, mNotificationID, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationBuilder.addAction(
                android.R.drawable.ic_notification_clear_all,
                mContext.getString(android.R.string.cancel),
                resultPendingIntent
        );

        mDownloadNotification = mNotificationBuilder.build();

        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(mNotificationID, mDownloadNotification);
    }

    private void startToRecord(String listName, int every) {
        // Ignored while a recording or download is active. For example, every = 5 sets a 5000 ms
        // interval and passes 5 as the record's third argument.
        if ( mRecordByAppRunnable == null && isDownloadRecords() == false ) {
            mRecordByAppInterval = every * 1000;
            mRecordsListName =  listName;

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT,
                    SystemReference.SQLITE_DATE_LOCALE);

            mRecordsListID = mSQLiteDAO.createNewRecord(listName,
                    SQLiteDAO.LIST_TYPE_APP_RECORDED,
                    every,
                    sdf.format(c.getTime()) );

            // A failed insert is reported through MSG_ON_STOP_RECORD_BY_APP with id -1, and no
            // timer is started.
            if ( mRecordsListID == -1 ) {
                Bundle bundle = new Bundle();
                bundle.putLong(STR_RECORDING_ID, mRecordsListID);

                // Send a device error message......
                sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);
            } else {

                // notification id  == records id
                mNotificationID = (int) mRecordsListID;
                createRecordByAppNotification();

                // First reading is stored after one interval
                mRecordByAppRunnable = new RecordingRunnable();
                mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
            }
        }
    }

    /**
     * Does nothing when no recording is active, which lets onGattDisconnected and
     * startDownloadReading call it unconditionally. Otherwise it cancels the timer, tells the
     * client which record stopped, removes the notification and releases the record id.
     */
    private void stopRecording() {
        if ( mRecordByAppRunnable != null ) {

            mRecordByAppHandler.removeCallbacks(mRecordByAppRunnable);
            mRecordByAppRunnable = null;

            Bundle bundle = new Bundle();
            bundle.putLong(STR_RECORDING_ID, mRecordsListID);
            sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);

            NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(mNotificationID);

            mRecordsListID = -1;
        }
    }

    /**
     * Each tick appends the main reading most recently parsed by mProtocol, not a freshly
     * requested one. It then reposts the recording notification and schedules the next tick.
     */
    private class RecordingRunnable implements Runnable {

        @Override
        public void run() {

            // A cleared record id ends the chain, because no further post is made.
            if ( mRecordsListID != -1 ) {
                ReadingInfo info = mProtocol.getMainReadingInfo();
                mSQLiteDAO.attachRecordReading(mRecordsListID, info);

                Bundle bundle = new Bundle();
                bundle.putLong(STR_RECORDING_ID, mRecordsListID);
                sendMessage(MSG_ON_RECORDING_NEW_READING_BY_APP, bundle);

                NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(mNotificationID, mDownloadNotification);

                // Repetitive
                mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
            }
        }
    }
}
