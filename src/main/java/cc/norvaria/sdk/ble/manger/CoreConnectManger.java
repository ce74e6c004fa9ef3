/*
 * Holds a device, its DeviceInfo and a listener, builds a GattS02 on the first connect() and
 * forwards each command to it. Every command does nothing while no gatt exists, that is before the
 * first connect() or after destory(). The given context and listener are kept in final fields so
 * updateDevice() can restore the working copies that destory() clears. To reconnect after
 * destory(), call updateDevice() and then connect().
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cc.norvaria.sdk.ble.utils.DeviceInfo;

public class CoreConnectManger {
    private BluetoothDevice device;
    private Context mContext;
    private DeviceInfo deviceInfo;
    private GattNorvaRia gatt;
    /**
     * Package-private, so other classes in this package can reach it.
     */
    CoreConnectInterface listener;
    /**
     * One forwarder per manager, passed to every GattS02 this manager builds.
     */
    private GattCallBack callback = new GattCallbackForwarder(this);
    private final Context givenContext;
    private final CoreConnectInterface givenListener;

    public CoreConnectManger(Context context, BluetoothDevice device, DeviceInfo info, CoreConnectInterface connectInterface) {
        givenContext = context;
        givenListener = connectInterface;
        mContext = context;
        this.device = device;
        deviceInfo = info;
        listener = connectInterface;
    }

    /**
     * Does nothing while device is null. Otherwise a new GattS02 is built only when none exists,
     * and an existing one is repointed at the current device and info before connecting.
     */
    public void connect() {
        if (device != null) {
            if (gatt == null)
                gatt = new GattS02(mContext, device, deviceInfo, callback);
            else
                gatt.updateDevice(device, deviceInfo);
            gatt.connect(device);
        }
    }

    /**
     * Stores the values, and gives back the context and listener that destory() cleared; they reach
     * the gatt on the next connect().
     */
    public void updateDevice(BluetoothDevice device, DeviceInfo info){
        this.device = device;
        deviceInfo = info;
        mContext = givenContext;
        listener = givenListener;
    }

    /**
     * Closes the gatt's thread before disconnecting. Nulling gatt makes the next connect() build a
     * fresh GattS02. That call does nothing unless updateDevice() has first supplied a device.
     */
    public void destory() {
        mContext = null;
        listener = null;
        device = null;
        if (gatt != null) {
            gatt.closeThread();
            gatt.disconnect();
        }
        gatt = null;
        deviceInfo = null;
    }

    ////底下是各种都操作方法
    public void startDfu(String path) {
        // This null check, repeated in each command below, turns the call into a no-op before
        // connect() or after destory().
        if (gatt != null)
            gatt.startDfu(path);
    }

    public void startOta() {
        if (gatt != null)
            gatt.startOta();
    }

    public void switchMeasureChannel(boolean isOpen) {
        if (gatt != null)
            gatt.switchMeasureChannel(isOpen);
    }

    public void switchEcgChannel(boolean isOpen) {
        if (gatt != null)
            gatt.switchEcgChannel(isOpen);
    }

    public void switchDataChannel(boolean isOpen) {
        if (gatt != null)
            gatt.switchDataChannel(isOpen);
    }

    public void testReadCmd(short cmd) {
        if (gatt != null)
            gatt.testReadCmd(cmd);
    }

    public void testWriteCmd(short cmd, byte[] bytes) {
        if (gatt != null)
            gatt.testWriteCmd(cmd,bytes);
    }

    public void deviceReName(String name) {
        if (gatt != null)
            gatt.deviceReName(name);
    }

    public void setCoreMuscle() {
        if (gatt != null)
            gatt.setCoreMuscle();
    }

    public void fetchPowerLevel() {
        if (gatt != null)
            gatt.fetchPowerLevel();
    }

    public void getMuscleDetails() {
        if (gatt != null)
            gatt.getMuscleDetails();
    }

    public void fetchCoreMode() {
        if (gatt != null)
            gatt.fetchCoreMode();
    }
}
