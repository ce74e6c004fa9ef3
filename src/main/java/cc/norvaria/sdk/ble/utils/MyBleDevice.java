/*
 * One scan hit, kept as a plain holder of getters and setters; it overrides no equals, so
 * DeviceAdapter's highlight matches only the same object, not another scan's entry for the same
 * core.
 */
package cc.norvaria.sdk.ble.utils;

import android.bluetooth.BluetoothDevice;

/**
 * One core found by a scan.
 */
public class MyBleDevice {
    private String deviceName;
    /**
     * Serial number; BleService keeps it as targetDeviceSn, and onTargetFound rebuilds the
     * DeviceInfo only when this differs from the stored serial.
     */
    private String deviceSn;
    /**
     * Signal strength, which DeviceAdapter shows in dBm.
     */
    private int rssi;
    private String macAddress;
    private BluetoothDevice bluetoothDevice;
    private boolean dfuStatus;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * True when the core advertised the DFU service, that is, it waits for a firmware update.
     */
    public boolean isDfuStatus() {
        return dfuStatus;
    }

    public void setDfuStatus(boolean dfuStatus) {
        this.dfuStatus = dfuStatus;
    }
}
