// Stand-in for a Bluetooth LE multimeter (a device), for the tests and the start command; see README.
package com.sylavo.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.sylavo.app.appaconnect.APPADMMDevice;
import com.sylavo.lib.ble.BTDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for a Bluetooth LE multimeter, a device no machine here has. It lives on Robolectric's
 * Bluetooth shadows: while in range it advertises to the app's LE scans; on connectGatt it offers
 * the meter service (0000fff0: fff1 notifies, fff2 takes commands), reads each command frame and
 * answers on fff1 in notifications of at most 20 bytes, from its own state: information, reading,
 * EEPROM memory (data log and auto save as the 150B and 506B layouts hold them), harmonics, and
 * the command that renames it. Its answers come after ANSWER_DELAY of the host's clock.
 */
public class StandInMeter implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final long ANSWER_DELAY = 100; // ms
    public static final long ADVERTISE_PERIOD = 500; // ms
    private static final int NOTIFICATION_SIZE = 20;
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final BluetoothDevice device;

    // What the meter is and shows
    public String modelName = "Multimeter";
    public String serialNumber = "12345678";
    public int modelId = 2;
    public int firmware = 102;
    public int function = 2;      // index of ReadingInfo's function table: DC V
    public int range = 0;
    public int reading = 12345;   // raw display value; from 0x700000 on a word code
    public int unit = 1;          // V
    public int scale = 3;         // decimals
    public int readingType = 0;
    public boolean overload = false;
    public int[] harmonics = new int[25];

    /** False makes a meter that lacks the meter service. */
    public boolean hasMeterService = true;
    /** False makes a meter that takes commands but never answers. */
    public boolean answering = true;
    /** Every command frame written to fff2, in order. */
    public final List<byte[]> commands = new ArrayList<>();

    private final byte[][] eeprom = new byte[4][0x10000];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public StandInMeter(String name, String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public String getName() {
        return device.getName();
    }

    public void enterRange() {
        if (!inRange) {
            inRange = true;
            handler.post(advertise);
        }
    }

    /** Out of range: no more advertising, and a connection drops. */
    public void leaveRange() {
        inRange = false;
        handler.removeCallbacks(advertise);
        dropConnection();
    }

    public void dropConnection() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                for (BluetoothAdapter.LeScanCallback callback :
                        new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    // Android hands a LeScanCallback the advertised scan record and a measured
                    // RSSI; here every advertisement brings an empty record and a fixed -60.
                    callback.onLeScan(device, -60, new byte[0]);
                }
            }
            handler.postDelayed(this, ADVERTISE_PERIOD);
        }
    };

    // ---- Memory ----------------------------------------------------------------------------

    /**
     * Fills the data-log memory with readings taken in the present function, unit and scale, one
     * every rate seconds.
     */
    public void storeDataLog(int rate, int... values) {
        byte[] records = records(values);
        if (modelId == 2) {
            put(0, 0x33, le16(values.length), le16(rate));
            putStream(records, 0x1400, 0xFFFF);
        } else {
            put(0, 0x0A, be16(rate), be16(values.length));
            putStream(records, 0x1000, 50000);
        }
    }

    /** Fills the auto-save memory with readings in the present function, unit and scale. */
    public void storeAutoSave(int... values) {
        byte[] records = records(values);
        if (modelId == 2) {
            put(0, 0x31, le16(values.length));
            putStream(records, 0x40, 0xFFFF);
        } else {
            put(0, 14, be16(values.length));
            putStream(records, 1280, 2500);
        }
    }

    private byte[] records(int[] values) {
        byte[] records = new byte[values.length * 5];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(reading(values[i], unit, scale, function, overload), 0, records, i * 5, 5);
        }
        return records;
    }

    private static byte[] reading(int value, int unit, int scale, int functionOrType, boolean overload) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) ((unit << 3) | scale), (byte) ((functionOrType & 0x7F) | (overload ? 0x80 : 0))};
    }

    private void put(int bank, int address, byte[]... parts) {
        for (byte[] part : parts) {
            System.arraycopy(part, 0, eeprom[bank], address, part.length);
            address += part.length;
        }
    }

    /** Records run on from the end of one bank's area into the same area of the next bank. */
    private void putStream(byte[] data, int start, int bankSize) {
        for (int k = 0; k < data.length; k++) {
            eeprom[k / bankSize][start + k % bankSize] = data[k];
        }
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] be16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    // ---- GATT ------------------------------------------------------------------------------

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        gatt = newGatt;
        appCallback = shadowOf(gatt).getGattCallback();
        // The stack reports each GATT event later, never inside the call that caused it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                handler.post(() -> appCallback.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                handler.post(() -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                handler.post(() -> appCallback.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue().clone();
                handler.post(() -> appCallback.onCharacteristicWrite(g, c, status));
                if (c.getUuid().equals(APPADMMDevice.UUID_CUSTOM_WRITE_CHARACTERISTIC)) {
                    command(written);
                }
            }
        });

        if (hasMeterService) {
            BluetoothGattService service = new BluetoothGattService(APPADMMDevice.UUID_CUSTOM_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyCharacteristic = new BluetoothGattCharacteristic(APPADMMDevice.UUID_CUSTOM_READ_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                    BTDevice.UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyCharacteristic);
            service.addCharacteristic(new BluetoothGattCharacteristic(APPADMMDevice.UUID_CUSTOM_WRITE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        } else {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(OTHER_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }

        handler.postDelayed(() -> {
            if (inRange && gatt == newGatt) {
                shadowOf(newGatt).notifyConnection(address);
            }
        }, ANSWER_DELAY);
    }

    private void command(byte[] cmd) {
        commands.add(cmd);
        if (!answering) {
            return;
        }
        if (cmd.length >= 2 && cmd[0] == (byte) 0x87 && cmd[1] == 0x00) {
            shadowOf(device).setName(new String(cmd, 2, cmd.length - 2, StandardCharsets.ISO_8859_1));
            return;
        }
        if (cmd.length < 5 || cmd[0] != 0x55 || cmd[1] != 0x55) {
            return;
        }
        switch (cmd[2]) {
            case 0x00:
                answer(0x00, information());
                break;
            case 0x01:
                byte[] params = new byte[12];
                params[0] = (byte) function;
                params[1] = (byte) range;
                System.arraycopy(reading(reading, unit, scale, readingType, overload), 0, params, 2, 5);
                answer(0x01, params);
                break;
            case 0x1A:
                int address = (cmd[5] & 0xFF) | ((cmd[6] & 0xFF) << 8);
                answer(0x1A, Arrays.copyOfRange(eeprom[cmd[4]], address, address + (cmd[7] & 0xFF)));
                break;
            case 0x1B:
                if (function == 57 || function == 59 || function == 61) {
                    byte[] amplitudes = new byte[harmonics.length * 2];
                    for (int i = 0; i < harmonics.length; i++) {
                        amplitudes[i * 2] = (byte) harmonics[i];
                        amplitudes[i * 2 + 1] = (byte) (harmonics[i] >> 8);
                    }
                    answer(0x1B, amplitudes);
                } else {
                    answer(0x70, new byte[0]);
                }
                break;
        }
    }

    private byte[] information() {
        byte[] params = new byte[52];
        byte[] name = modelName.getBytes(StandardCharsets.ISO_8859_1);
        byte[] serial = serialNumber.getBytes(StandardCharsets.ISO_8859_1);
        Arrays.fill(params, 0, 48, (byte) ' ');
        System.arraycopy(name, 0, params, 0, Math.min(32, name.length));
        System.arraycopy(serial, 0, params, 32, Math.min(16, serial.length));
        put(params, 48, le16(modelId));
        put(params, 50, le16(firmware));
        return params;
    }

    private static void put(byte[] to, int at, byte[] what) {
        System.arraycopy(what, 0, to, at, what.length);
    }

    /** Frame: 55 55, control code, length, parameters, checksum of all before it, 0D 0A. */
    private void answer(int code, byte[] params) {
        final byte[] frame = new byte[params.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) code;
        frame[3] = (byte) params.length;
        System.arraycopy(params, 0, frame, 4, params.length);
        int sum = 0;
        for (int i = 0; i < params.length + 4; i++) {
            sum += frame[i];
        }
        frame[params.length + 4] = (byte) sum;
        frame[params.length + 5] = 0x0D;
        frame[params.length + 6] = 0x0A;
        final BluetoothGatt answeringGatt = gatt;
        handler.postDelayed(() -> {
            for (int i = 0; i < frame.length; i += NOTIFICATION_SIZE) {
                if (gatt != answeringGatt || !isConnected() || !notifying()) {
                    return;
                }
                notifyCharacteristic.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + NOTIFICATION_SIZE)));
                appCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
            }
        }, ANSWER_DELAY);
    }

    private boolean notifying() {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifyCharacteristic
                .getDescriptor(BTDevice.UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION).getValue());
    }
}
