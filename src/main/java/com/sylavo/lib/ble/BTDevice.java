/*
 * Manages one Bluetooth LE GATT connection to a peripheral: connecting, service discovery,
 * notification setup and a queue that runs characteristic reads one at a time. connectBTDevice
 * starts an asynchronous connectGatt bound to mGattCallback. That callback checks each status and
 * passes results to the protected onGatt* hooks, which subclasses can override. Events go out as
 * Message objects through an optional Messenger; without one the device counts as background, and
 * only the BTDeviceCallback disconnect notice reaches anyone. A failure status from discovery,
 * read, write or descriptor callbacks sends an error event and disconnects. The disconnect
 * callback then resets the state, clears the queue and closes the client.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class BTDevice
{
    /**
     * Standard client characteristic configuration descriptor, written by
     * setCharacteristicNotification to switch notifications on or off at the peripheral.
     */
    public static final UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Event codes placed in Message.what by sendMessage; connection and GATT events use 0x1001 to
     * 0x1007, and the error event is kept apart at 0x2001.
     */
    public static final int MSG_ON_DEVICE_CONNECTED = 0x1001;
    public static final int MSG_ON_DEVICE_DISCONNECTED = 0x1002;
    public static final int MSG_ON_SERVICE_DISCOVERED = 0x1003;
    public static final int MSG_ON_CHARACTERISTIC_READ = 0x1004;
    public static final int MSG_ON_CHARACTERISTIC_WRITE = 0x1005;
    public static final int MSG_ON_DESCRIPTOR_READ = 0x1006;
    public static final int MSG_ON_DESCRIPTOR_WRITE = 0x1007;
    public static final int MSG_ON_ERROR_OCCURRED = 0x2001;

    /**
     * Bundle keys: STR_ERROR holds the formatted text sent with MSG_ON_ERROR_OCCURRED,
     * STR_DEVICE_NAME the name sent with MSG_ON_DEVICE_CONNECTED.
     */
    public static final String STR_ERROR = "Error";
    public static final String STR_DEVICE_NAME = "DeviceName";

    private static final String TAG = BTDevice.class.getSimpleName();

    protected BluetoothGatt mBluetoothGatt;
    protected Context mContext;

    protected BTDeviceCallback mCallback;
    protected Messenger mMessenger;

    /**
     * QUEUE_READING while one readCharacteristic is outstanding; StartToReadCharacteristic does
     * nothing in that state, so at most one queued read is in flight.
     */
    protected int mReadQueueState = QUEUE_STOP;
    /**
     * Set by onGattServicesDiscovered and cleared in onGattDisconnected; while set, further
     * successful discovery callbacks are ignored.
     */
    private boolean bServiceDiscovered = false;

    protected static final int STATE_DISCONNECTED = 0;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2;

    /**
     * Moves to CONNECTING in connectBTDevice, CONNECTED in onDeviceConnected and DISCONNECTED in
     * onGattDisconnected.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Pending reads in FIFO order; ArrayDeque rejects null, so pushing a null characteristic
     * throws NullPointerException.
     */
    private Queue<BluetoothGattCharacteristic> readQueue = new ArrayDeque<BluetoothGattCharacteristic>();

    protected final static int QUEUE_STOP    = 0;
    protected final static int QUEUE_READING = 1;

    /**
     * 连接到指定设备
     * 若连接到的地址与当前连接的地址相同，返回true
     * 若连接到的地址不同，则断开当前连接，返回false
     * 若当前未连接，则建立新连接，返回true
     * 设备为空时返回false
     * @param context 上下文
     * @param bluetoothDevice 要连接的设备
     * @param messenger 接收事件的 Messenger，后台设备为 null
     * @param callback 设备类的信息回调
     * @return 连接是否成功
     */
    public boolean connectBTDevice(Context context, BluetoothDevice bluetoothDevice, Messenger messenger, BTDeviceCallback callback)
    {
        // A null device returns before any field is changed.
        if( bluetoothDevice == null )
        {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // 如果之前的连接好用，则直接仍然返回true
        mContext = context;
        // Skipped while still CONNECTING, so a second call in that state closes the pending
        // attempt below and starts a new one.
        if(
            (mConnectionState == STATE_CONNECTED) &&
            (mBluetoothGatt != null) )
        {
            // 如果之前的地址与要连接的地址相同
            if(mBluetoothGatt.getDevice().getAddress().equals(bluetoothDevice.getAddress() ))
            {
                // Same peer: no new connection is made; the new listeners replace the old ones and
                // get a fresh MSG_ON_DEVICE_CONNECTED.
                mCallback = callback;
                mMessenger = messenger;
                onDeviceConnected();

                return true;
            }
            else
            {
                // Different peer: only a disconnect is started, so the caller must call again once
                // onGattDisconnected has reset the state.
                Log.w(TAG, "The target address is different from the address that has been connected.");

                // 如果之前的地址与要连接的地址不相同，则断开之前的连接
                disconnectBTDevice();
                return false;
            }
        }

        mCallback = callback;
        mMessenger = messenger;

        // An attempt still connecting is closed, so its callbacks cannot close the new client.
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();

        // 连接到设备
        mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
        Log.i(TAG, "Trying to create a new connection.");

        // A true return means the request was issued, not that the link is up;
        // MSG_ON_DEVICE_CONNECTED arrives later through onConnectionStateChange.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * 断开当前连接，并清空读取队列。
     * 异步的，断开完成后会通过 GATT 回调通知
     */
    public void disconnectBTDevice()
    {
        // Asynchronous: the connection state stays as it is until onGattDisconnected runs.
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }

        // The queue is dropped at once, so reads pushed before the disconnect are never issued.
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
    }

    /**
     * 判断设备类型
     * 前台设备是有 Messenger 的，而后台没有
     * @return 是否为后台设备
     */
    public boolean isBackgroundDevice()
    {
        return (mMessenger == null);
    }

    /**
     * 获取当前的 GATT 连接
     * @return 当前的 GATT 连接，未连接时可能为 null
     */
    public final BluetoothGatt getBluetoothGatt()
    {
        return mBluetoothGatt;
    }

    /**
     * 是否已获取必须的服务信息
     * @return 是否已获取
     */
    protected boolean isRequiredServiceDiscovered()
    {
        return bServiceDiscovered;
    }

    protected void setDiscoveredServiceFlag(boolean bFlag)
    {
        bServiceDiscovered = bFlag;
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }

    /**
     * Always false in this class.
     */
    public boolean isResponseTimeout()
    {
        return false;
    }
    /**
     * 激活或取消Characteristic的通知，并写入对应的客户端配置描述符
     * @param serviceId 服务 ID
     * @param charId Characteristic的 id
     * @param bEnable 激活还是禁用
     * @return 设置及描述符写入是否成功发起
     */
    public boolean setCharacteristicNotification(UUID serviceId, UUID charId, boolean bEnable)
    {
        // Needs a live client whose discovered services include this service, characteristic and
        // its configuration descriptor; if any is missing, a NullPointerException is thrown here
        // or at the descriptor lines below.
        BluetoothGattCharacteristic characteristic =
            this.mBluetoothGatt.getService(serviceId).getCharacteristic(charId);

        // The local enable is done first; if it is refused, the descriptor is not written.
        if( !mBluetoothGatt.setCharacteristicNotification(characteristic, bEnable) )
            return false;

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor( UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION );
        descriptor.setValue( bEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                             BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Returns only whether the write was started; the result comes later in onDescriptorWrite.
        return( mBluetoothGatt.writeDescriptor(descriptor) );
    }

    /**
     * 将 Characteristic节点加入读取队列
     * @param characteristic 加入的 Characteristic
     */
    protected void pushReadCharacteristicQueue( BluetoothGattCharacteristic characteristic )
    {
        // If a read is already in flight, the entry waits until onGattCharacteristicRead restarts
        // the queue.
        readQueue.add( characteristic );
        StartToReadCharacteristic();
    }

    /**
     * 将 Characteristic节点集加入读取队列
     * @param characteristic 加入的 Characteristic集合
     */
    protected void pushReadCharacteristicQueue( Queue<BluetoothGattCharacteristic> characteristic )
    {
        readQueue.addAll(characteristic);
        StartToReadCharacteristic();
    }

    /**
     * 启动 Characteristic的读取
     */
    protected void StartToReadCharacteristic()
    {
        // Entries are polled until one read starts, and entries whose readCharacteristic returns
        // false are dropped. Example: queue [A, B, C], A refused and B accepted leaves A
        // discarded, B in flight, C waiting and the state QUEUE_READING. An empty queue leaves the
        // state QUEUE_STOP.
        if( mReadQueueState != QUEUE_STOP ) return;
        while(true)
        {
            if( readQueue.size() == 0 ) return;

            if(mBluetoothGatt.readCharacteristic( readQueue.poll() ))
                break;
        }

        mReadQueueState = QUEUE_READING;
    }

    /**
     * 发送事件
     * @param iMsg 事件的 id
     * @param bundle 任意参数
     */
    protected void sendMessage(int iMsg, Bundle bundle)
    {
        // 前台设备是有 Messenger 的，而后台没有
        if( mMessenger != null )
        {
            // The message has no target handler and its arg1 and arg2 are 0; only what and the
            // bundle carry data.
            Message msg = Message.obtain( null, iMsg, 0, 0 );
            try
            {
                msg.setData(bundle);
                mMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                // If the receiver is gone, the event is lost and only a stack trace is printed.
                e.printStackTrace();
            }
        }
    }


    /**
     * 发送事件
     * @param iMsg 事件的 id
     */
    protected void sendMessage(int iMsg)
    {
        sendMessage(iMsg, null);
    }

    public void handleMessage(Message msg)
    {
    }

    /**
     * 设备连接上后的处理：更新连接状态并发送设备名
     */
    protected void onDeviceConnected()
    {
        Bundle bundle = new Bundle();
        bundle.putString(STR_DEVICE_NAME, mBluetoothGatt.getDevice().getName());

        // Set before the message, so a listener that handles it sees the device as connected.
        mConnectionState = STATE_CONNECTED;
        sendMessage( MSG_ON_DEVICE_CONNECTED, bundle );
    }

    /**
     * GATT 连接建立后调用，通知连接并开始发现服务
     */
    protected void onGattConnected()
    {
        // The connect event is sent before discovery starts; the services are reported later
        // through onServicesDiscovered.
        onDeviceConnected();
        mBluetoothGatt.discoverServices();
    }

    /**
     * GATT 连接被中断后调用，异步的
     */
    protected void onGattDisconnected()
    {
        // State is reset before the notices, so listeners see the device disconnected and ready
        // for a new connectBTDevice.
        setDiscoveredServiceFlag(false);

        mConnectionState = STATE_DISCONNECTED;
        // A read left pending by the lost link is dropped, as disconnectBTDevice does.
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();

        sendMessage(MSG_ON_DEVICE_DISCONNECTED);

        if( mCallback != null )
            mCallback.onDisconnected( this );

        // After this, getBluetoothGatt returns null, and any method that uses the client must not
        // run until a new connection is made.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    protected void onGattServicesDiscovered()
    {
        setDiscoveredServiceFlag(true);
        sendMessage(MSG_ON_SERVICE_DISCOVERED);
    }

    /**
     * Characteristic 读完后，会调用这实现读取队列
     * @param characteristic 读取完成的 Characteristic
     */
    protected void onGattCharacteristicRead( BluetoothGattCharacteristic characteristic )
    {
        // Clears the in-flight marker and starts the next queued read; a subclass override must
        // call this to keep the queue moving.
        mReadQueueState = QUEUE_STOP;
        StartToReadCharacteristic();
    }

    /**
     * Empty hooks for subclasses; here they are called only after a success status, apart from
     * changes, which have no status.
     */
    protected void onGattCharacteristicChanged( BluetoothGattCharacteristic characteristic )
    {
    }

    protected void onGattCharacteristicWrite( BluetoothGattCharacteristic characteristic )
    {
    }

    protected void onGattDescriptorRead(BluetoothGattDescriptor descriptor)
    {
    }

    protected void onGattDescriptorWrite(BluetoothGattDescriptor descriptor)
    {
    }

    protected void onGattErrorOccurred( String id, int status, String strMsg )
    {
        Bundle bundle = new Bundle();
        // Example: strMsg "onCharacteristicRead error", id U and status 5 give
        // "onCharacteristicRead error: U, error code: 5.".
        String strBuf = String.format(Locale.getDefault(), "%s: %s, error code: %d.", strMsg, id, status);
        bundle.putString(STR_ERROR, strBuf);
        sendMessage( MSG_ON_ERROR_OCCURRED, bundle );

        // The reset and close happen later in onGattDisconnected, not here.
        mBluetoothGatt.disconnect();
    }

    protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Only newState is checked; status is ignored, and states other than connected and
            // disconnected cause no action.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                onGattConnected();
            }
            else if( newState == BluetoothProfile.STATE_DISCONNECTED )
            {
                onGattDisconnected();

                Log.i(TAG, "onConnectionStateChange, State: STATE_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // SUCCESS
            if( status == BluetoothGatt.GATT_SUCCESS)
            {
                // Repeated successful discoveries are ignored until a disconnect clears the flag.
                if( !bServiceDiscovered )
                    onGattServicesDiscovered();
            }
            else
            {
                Log.e(TAG, "onServicesDiscovered received: " + status);

                // A failed discovery sends the device address as the error id and ends the
                // connection.
                onGattErrorOccurred( gatt.getDevice().getAddress(), status, "onServicesDiscovered error");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Only a successful read advances the queue; after a failed read the state stays
                // QUEUE_READING until onGattDisconnected resets it.
                onGattCharacteristicRead( characteristic );
            }
            else
            {
                Log.e(TAG, "onCharacteristicRead received: " + status);

                onGattErrorOccurred( characteristic.getUuid().toString(), status, "onCharacteristicRead error");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            onGattCharacteristicChanged( characteristic );
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                onGattCharacteristicWrite( characteristic );
            }
            else
            {
                Log.e(TAG, "onCharacteristicWrite error: " + status);

                onGattErrorOccurred( characteristic.getUuid().toString(), status, "onCharacteristicWrite error");
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                onGattDescriptorRead( descriptor );
            }
            else
            {
                Log.e(TAG, "onDescriptorRead error: " + status);

                onGattErrorOccurred( descriptor.getUuid().toString(), status, "onDescriptorRead error");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                byte[] val = descriptor.getValue();
                // These checks only log which value was written; the hook below runs on every
                // successful write.
                if( Arrays.equals(val, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) )
                {
                    Log.i(TAG, "The notification of Descriptor is enabled.");
                }
                else if( Arrays.equals(val, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) )
                {
                    Log.i(TAG, "The indication of Descriptor is enabled.");
                }
                else if( Arrays.equals(val, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) )
                {
                    Log.i(TAG, "The notification and indication are disabled.");
                }

                onGattDescriptorWrite( descriptor );
            }
            else
            {
                Log.e(TAG, "onDescriptorWrite error: " + status);

                onGattErrorOccurred( descriptor.getUuid().toString(), status, "onDescriptorWrite error");
            }
        }
    };
}
