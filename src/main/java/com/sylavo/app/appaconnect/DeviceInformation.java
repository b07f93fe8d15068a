/*
 * Holds the name, address and support state of a device, with a copy constructor and an equality
 * test on name and address only.
 */
package com.sylavo.app.appaconnect;

public class DeviceInformation {
    public String deviceName;
    public String deviceAddress;
    public int mState;
    /**
     * These are the values for mState. Each constructor except the copy one starts at
     * STATE_UNKNOWN.
     */
    public static int STATE_UNKNOWN = 0;
    public static int STATE_SUPPORTED = 1;
    public static int STATE_NO_SUPPORT = 2;

    DeviceInformation() {
        deviceName = "";
        deviceAddress = "";
        mState = DeviceInformation.STATE_UNKNOWN;
    }

    DeviceInformation(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        mState = DeviceInformation.STATE_UNKNOWN;
    }

    DeviceInformation(DeviceInformation cloneInfo) {
        deviceName = cloneInfo.deviceName;
        deviceAddress = cloneInfo.deviceAddress;
        mState = cloneInfo.mState;
    }

    /**
     * Two entries are equal when name and address match, whatever their mState. A null argument,
     * or a null deviceName on this object, throws inside the try; the exception is caught and the
     * result is false.
     */
    @Override
    public boolean equals(Object o) {
        try {
            DeviceInformation info = (DeviceInformation) o;
            return (deviceName.equals(info.deviceName)) && (deviceAddress.equals(info.deviceAddress));
        } catch (NullPointerException except) {
            return false;
        }
    }
}
